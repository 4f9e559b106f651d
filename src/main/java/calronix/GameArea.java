package calronix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;

//
// GameArea represents the board and operates
// the game mode.
//
public class GameArea extends Panel {

   public Reversi game;
   public BoardCanvas2 board;

   public Label statusLabel;
   public final String separator = "----------";

   public int mode = 1;

   public int mouseX = 0;
   public int mouseY = 0;

   public int cellX = -1;
   public int cellY = -1;

   public int boundary;

   public boolean dragging = false;

   public boolean locked = false;

   
   //
   // handle mouse event inside the board area
   //
   private boolean boardEvent(Event e) {
       // Mode 0 means the pointer is over the board and mode 1 means it is outside it. The cursor
       // is refreshed only when the mode changes.
       if (mode != 0) {
	   mode = 0;
	   updateCursor();
       }
       // Cells are 30 pixels square, so originX + 95 gives cell 3. The division rounds down, so
       // offsets of -1 to -30 in the margin give cell -1, which is no move.
       int newCellX = Math.floorDiv(mouseX - board.originX, 30);
       int newCellY = Math.floorDiv(mouseY - board.originY, 30);
       // The hovered cell is tracked only while unlocked. When locked, cellX and cellY keep their
       // last values.
       if (((cellX != newCellX) || (cellY != newCellY)) && !locked) {
	   cellX = newCellX;
	   cellY = newCellY;
	   updateCursor();
       }
       // A press plays a turn only while unlocked, and only then is the event reported as handled.
       if ((e.id == Event.MOUSE_DOWN) && !locked) {
	   game.playTurn();
	   return true;
       }
       return false;
   }

   //
   // handle mouse event not inside the board area
   //   
   private boolean outsideEvent (Event e) {
       boolean handled = false;
       if (mode != 1) {
	   mode = 1;
	   updateCursor();
       }
       if (!locked) {
	   if (e.id == Event.MOUSE_DOWN) {
	       if (board.isDialogHit(mouseX, mouseY)) {
		   dragging = true;
		   handled = true;
	       }
	   } else if (e.id == Event.MOUSE_DRAG) {
	       //
	       // check whether the pointer was dragged off the dialog
	       //
	       if (dragging && !board.isDialogHit(mouseX, mouseY)) {
		   dragging = false;
		   handled = true;
	       }
	   } else if ((e.id == Event.MOUSE_UP) && dragging) {
	       //
	       // released on the dialog
	       //
	       game.sendNoMove();
	       dragging = false;
	       handled = true;
	   }
       }
       return handled;
   }

   //   
   // handle all mouse events
   //
   public boolean handleEvent(Event e) {

      mouseX = e.x;
      mouseY = e.y;
      // Only x is tested, and x equal to the boundary still counts as the board.
      if (mouseX <= boundary) {
	  return boardEvent(e);
      } else {
	  return outsideEvent(e);
      }

   }


   public void updateCursor() {
       // The default cursor is shown when no other case applies.
       int newCursor = Frame.DEFAULT_CURSOR;
       if ((mode == 0) && game.isGameInProgress()) {
	   if (game.isMyTurn() && !locked) {
               board.setCursorCell(cellX,cellY);
	       if (board.isValidMove()) {
		   newCursor = Frame.HAND_CURSOR;
		   board.setMarker(cellX, cellY);
	       }
	   } else {
               newCursor = Frame.WAIT_CURSOR;
           }
       }
       // The move marker is cleared whenever the hand cursor is not shown, so no marker outlives a
       // valid hover.
       if (newCursor != Frame.HAND_CURSOR) {
	   board.setMarker(-1, -1);
       }
       game.setCursor(newCursor);
   }


   //
   // "Locked" modifies the board behavior so that
   // the user cannot move the pieces or interact with
   // the dialog.
   //
   public void setLocked(boolean flag) {
       locked = flag;
       updateCursor();
   }

   public void setStatus(String s) {
       statusLabel.setText(s);
       updateCursor();
   }

   //
   // constructor
   //
   public GameArea(Reversi g, BoardCanvas2 b) {

      game = g;
      board = b;
      
      statusLabel = new Label("",Label.CENTER);
      statusLabel.setFont(new Font("Helvetica", Font.PLAIN,10));
      statusLabel.setForeground(Color.black);
      statusLabel.setBackground(Color.white);

      setLayout(new BorderLayout());
      add("Center",board);
      add("South",statusLabel);

      // This is the right edge of 8 columns of 30 pixels. For example, originX 10 gives 250.
      boundary = board.originX + 8*30;


   }

}
