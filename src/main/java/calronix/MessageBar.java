/*
 * Draws one line of coloured text in a sunken white bevel bar; setMessage stores the text and
 * colour and repaints, and paint draws black or empty text when either is null.
 */
package calronix;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

public class MessageBar extends BevelPanel {

   public String text = null;

   public Color color = null;

   public Font font = new Font("Helvetica", Font.PLAIN, 10);

   public Dimension preferredSize() {
      return(new Dimension(195,18));
   }

   public Dimension minimumSize() {
      return(new Dimension(195,18));
   }

   public void paint(Graphics g) {

      super.paint(g);

      g.setColor(color != null ? color : Color.black);
      // The baseline sits near the vertical middle; at the preferred height of 18 it is (18+10)/2
      // = 14.
      g.drawString(text != null ? text : "", 10, (size().height + 10)/2);


   }

   public void setMessage(String s, Color c) {

      text = s;
      color = c;
      repaint();

   }

   public MessageBar() {
      super(true, Color.white);
   }
}
