/*
 * Control panel for a Connect Four game: a status label and the column bar on top, with three
 * buttons below. Mouse events over the column bar move the game's column cursor and, on release,
 * play the move. Leaving the bar clears the cursor once. Button actions go to the game as a
 * new-game request, a resignation or a help call. The inColumn and selectedColumn fields carry
 * pointer state from one event to the next.
 */
package calronix;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Label;
import java.awt.Panel;

public class Connect4Controls extends Panel {
	public Connect4 game;
	public Connect4Board columnBar;
	
	public Button primaryButton;
	public Button resignButton;
	public Button secondaryButton;
	public Label statusLabel;
	public Panel northPanel;
	public Panel buttonPanel;
	public int mouseX;
	/**
	 * 0 while the pointer was last over the column bar, 1 once it has been seen elsewhere.
	 */
	public int inColumn = 0;
	public int selectedColumn = 0;
	
	
	public boolean handleEvent(java.awt.Event evt) {
	   mouseX = evt.x;
      	
      if (evt.target == columnBar) {
         int column = columnBar.columnAt(mouseX);
				
         // The cursor is sent again only when the column changed or the pointer has just come back
         // onto the bar, so repeated events inside one column do not call clickColumn each time.
         if ((selectedColumn != column) || (inColumn != 0)) {
            selectedColumn = column;
            game.clickColumn(selectedColumn);
            inColumn = 0;
         }
         if (evt.id == java.awt.Event.MOUSE_UP) {
            // Only columns 0 to 6 are played; any other value from columnAt updates the cursor but
            // sends no move. The column goes to the game as its decimal text, so column 3 becomes
            // "3".
            if ((selectedColumn > -1) && (selectedColumn < 7)) {
               game.playMove(selectedColumn + "");
            }
            return true;
         }
         return true;
      }
      else {
         // Any event from another component, including button events, hides the cursor with -1.
         // The flag makes this happen only on the first such event.
         if (inColumn != 1) {
            game.clickColumn(-1);
            inColumn = 1;
         }
      }
      if (evt.id == java.awt.Event.ACTION_EVENT) {
         if (evt.target == primaryButton) {
            game.requestGame(true);
            return true;
         }
         else if (evt.target == resignButton) {
            game.giveUp(true);
            return true;
         }
         else if (evt.target == secondaryButton) {
            game.help();
            return true;
         }
      }
      return false;
   }  
	
	public void updateCursor() {
		game.clickColumn(selectedColumn);		
	}
	
	public void setPrimaryLabel(String label) {
		primaryButton.setLabel(label);
	}
	
	public void setSecondaryLabel(String label) {
		secondaryButton.setLabel(label);
	}
	
	public void setResignLabel(String label) {
		resignButton.setLabel(label);
	}
	
	/**
	 * On the player's turn the primary button is enabled and resign disabled; otherwise the
	 * reverse.
	 */
	public void setTurnButtons(boolean isPlayerTurn) {
		if (isPlayerTurn) {
			primaryButton.enable();
			resignButton.disable();
		}
		else {
			primaryButton.disable();
			resignButton.enable();
		}
	}
	
	public void setStatusText(String status) {
		statusLabel.setText(status);
	}
	
	public Connect4Controls(Connect4 aGame, Connect4Board aColumnBar) {
		game = aGame;
		columnBar = aColumnBar;
		statusLabel = new Label();
		primaryButton = new Button("---------");
		secondaryButton = new Button("--------");
		resignButton = new Button("-aufgeben-");
		
		northPanel = new Panel();
		northPanel.setLayout(new BorderLayout(0, 0));
		northPanel.add("North", statusLabel);
		northPanel.add("South", columnBar);
		buttonPanel = new Panel();
		buttonPanel.add(primaryButton);
		buttonPanel.add(resignButton);
		// Resign starts disabled until setTurnButtons enables it.
		resignButton.disable();
		buttonPanel.add(secondaryButton);
		setLayout(new BorderLayout(5, 5));
		add("North", northPanel);
		add("South", buttonPanel);
	}
}
