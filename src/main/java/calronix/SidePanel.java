/*
 * Builds a raised light-gray panel with the white rack, the message bar over a button row, and the
 * black rack, and passes count, piece and message updates to those children. Button presses call
 * the controller, which also supplies the button labels through getConfig.
 */
package calronix;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Panel;

//
// SidePanel contains the wells, message bar, and buttons
//
public class SidePanel extends BevelPanel {

   public PieceRack wells[];
   public MessageBar message;
   public Panel buttonPanel;
   public Panel content;

   public Button helpButton;
   public Button resignButton;

   public Mle controller;
   
   public void setMessage(String m, Color c) {
      message.setMessage(m, c);
   }

   /**
    * The index picks the rack: 0 is white and 1 is black; any other value throws
    * ArrayIndexOutOfBoundsException.
    */
   public void setCount(int index, int n) {
      wells[index].setCount(n);
   }

   public void addPiece(int index) {
      wells[index].increment();
   }

   public void removePiece(int index) {
      wells[index].decrement();
   }

    public boolean handleEvent(Event e) {

	if (e.id == Event.ACTION_EVENT) {

	    //
	    // user pressed a button
	    //
	    if (e.target == helpButton) {
		controller.help();
	    } else if (e.target == resignButton) {
		controller.sendReset();
	    }

	    // Every action event reaching this panel is reported handled, even one whose target is
	    // neither button.
	    return(true);

	} else {
	    return(false);
	}

    }

   public SidePanel(Mle c) {

      super(false, Color.lightGray);

      controller = c;
      setBackground(Color.lightGray);
      setLayout(new FlowLayout(FlowLayout.CENTER,2,2));

      wells = new PieceRack[2];
      wells[0] = new PieceRack(Color.white);
      wells[1] = new PieceRack(Color.black);

      buttonPanel = new Panel();
      content = new Panel();

      buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER,2,2));
      resignButton = new Button(c.getConfig("iresign"));
      buttonPanel.add(resignButton);
      helpButton = new Button(c.getConfig("help"));
      buttonPanel.add(helpButton);

      content.setLayout(new BorderLayout(2,2));
      message = new MessageBar();
      content.add("Center", message);
      content.add("South", buttonPanel);

      // FlowLayout places children in the order they are added, so the white rack is left and the
      // black rack right.
      add(wells[0]);
      add(content);
      add(wells[1]);

   }

}
