/*
 * Shows two move lists side by side, own moves with their move numbers on the left and the
 * opponent's on the right, with up and down scroll images. addMove appends to one list and scrolls
 * so the newest rows stay in the 25 visible rows. paint draws everything into a fixed 170 by 439
 * offscreen image, then copies it to the screen. handleScrollClick and clearPressed change the
 * offset and the pressed-button image; the scroll limit depends on opponentCount and lastAdded,
 * which addMove keeps. setImages must be called before the first paint so the images exist.
 */
package calronix;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.util.Vector;

public class MoveListPanel extends Panel {
	public final Color listColor = new Color(0xeaeaea);
 	public Font font;
	public Vector myMoves;
	public Vector opponentMoves;
	public String rightHeader = "";
	public String leftHeader = "";
    public Image background;
    public Image[] pressedImages = new Image [2];
    public Image[] normalImages = new Image [2];
    public Image buffer;
    public Graphics bufferGraphics;
    public final int listLeft = 14;
    /**
     * Top y of the up (index 0) and down (index 1) scroll images.
     */
    public final int [] buttonYs = { 86, 402};
    public final int visibleRows = 25;
    /**
     * Index of the first own move drawn in the top row.
     */
    public int scrollOffset;
    public int pressedButton;
    /**
     * Number of rows that get an opponent cell; addMove sets it to the own list's size at that
     * moment.
     */
    public int opponentCount;
    /**
     * 0 if the last move added was own, 1 if it was the opponent's; used in the down-scroll limit.
     */
    public int lastAdded;
    
	public void setHeaders(String left, String right) {
		leftHeader = left;
		rightHeader = right;				
	}
	
	public void clear() {
		scrollOffset = 0;
		opponentCount = 0;
		lastAdded = 0;
      myMoves.removeAllElements();
      opponentMoves.removeAllElements();
      pressedButton = -1;
      repaint();
	}
	
	/**
	 * Expects at least five images: background, normal up, pressed up, normal down, pressed down.
	 */
	public void setImages(Image[] images) {
		background = images[0];
		normalImages[0] = images[1];
		normalImages[1] = images[3];
		pressedImages[0] = images[2];
		pressedImages[1] = images[4];	
	}

   public Dimension preferredSize() {
      return new Dimension(170, 439);
   }

   public Dimension minimumSize() {
      return new Dimension(170, 439);
   }
		    
	// participant 0 adds to the own column, 1 to the opponent's
	public void addMove(int participant, String move) {
		if (participant == 0) {
			myMoves.addElement(move);
			// With 26 own moves the offset becomes 1, so rows 2 to 26 are shown.
			if (myMoves.size() > visibleRows) {
    		scrollOffset = myMoves.size() - visibleRows;
			}
			lastAdded = 0;
		}
		else if (participant == 1) {
			opponentMoves.addElement(move);
			opponentCount = myMoves.size();
			if (opponentCount > visibleRows) {
    		scrollOffset = opponentCount - visibleRows;
			}
			lastAdded = 1;
		}
		repaint();
	}
		
	public MoveListPanel() {
		font = new Font("Helvetica", Font.PLAIN, 11);
      setBackground(Color.lightGray);
		myMoves = new Vector();
		opponentMoves = new Vector();
		// clear runs after the vectors are created because it empties them.
		clear();
	}
	
  	/**
  	 * Skips the default background clear, since paint redraws the whole buffer and copies it
  	 * without flicker.
  	 */
  	public void update(Graphics g) {
  	     paint(g);
  	}
  	
	public void paint(Graphics g) {
  		  // The buffer is created on the first paint and keeps its fixed size afterwards.
  		  if (buffer == null) {
   		   buffer = createImage(170, 439);
      	bufferGraphics = buffer.getGraphics();
      	}
      	bufferGraphics.drawImage(background, 27, 0, this);
  		  bufferGraphics.setColor(Color.white);
    	  bufferGraphics.fillRect(39, 85, 121, 329);
    	  bufferGraphics.setColor(listColor);
    	  bufferGraphics.fillRect(listLeft, 85, 25, 329);
    	  bufferGraphics.draw3DRect(listLeft - 1, 85, 147, 329, false);
    	  bufferGraphics.drawLine(listLeft + 85, 100, 99, 396);
    	  
			for (int ix = 0; ix <2; ix++) {
	   		bufferGraphics.drawImage(normalImages[ix], listLeft, buttonYs[ix], this);
	   	}
			if (pressedButton > -1) {
				bufferGraphics.drawImage(pressedImages[pressedButton], listLeft, buttonYs[pressedButton], this);
			}
			bufferGraphics.setColor(Color.black);
			bufferGraphics.setFont(font);
			bufferGraphics.drawString(leftHeader, 58, 80);
			bufferGraphics.drawString(rightHeader, 108, 80);
				
			int ix;
			int count = 0;
			// Each row is 12 pixels below the last, starting at y 110; with offset 5, move index 7
			// is drawn at y 134. The count check stops after 25 rows.
			for (ix = scrollOffset; ix < myMoves.size(); ix++) {
				bufferGraphics.drawString((ix + 1) + ".", listLeft + 3, 110 + ((ix - scrollOffset) * 12));
				bufferGraphics.drawString(myMoves.elementAt(ix).toString(), listLeft + 28, 110 + ((ix - scrollOffset) * 12));
				if (ix < this.opponentCount) {
					bufferGraphics.drawString(opponentMoves.elementAt(ix).toString(), 104, 110 + ((ix - scrollOffset) * 12));
				}
				count ++;
				if (count >= visibleRows) {
					break;
				}
			}	
  		  g.drawImage(buffer, 0, 0, this);
   }

	public void handleScrollClick(int x, int y) {
		// Hits need x between 14 and 160 and y inside the 11 pixels below a button's top, for
		// example y 87 to 97 for up.
		if ((x > listLeft) && (x < 160)){
			if ((y > buttonYs[0]) && (y < buttonYs[0] + 12)) {
				pressedButton = 0;
				// Up stops at the first row.
				scrollOffset --;
  	  		if (scrollOffset < 0) {
    	  		scrollOffset = 0;
    	  	}
				repaint();
			}
			else if ((y > buttonYs[1]) && (y < buttonYs[1] + 12)) {
				pressedButton = 1;
				scrollOffset ++;
  	  		// Down stops at the last own row, then at 0. That is opponentCount - visibleRows, plus
  	  		// 1 when the own move was added last: with 30 own moves the limit is 5.
  	  		if (scrollOffset > opponentCount - visibleRows) {
    	  		scrollOffset = opponentCount - visibleRows + 1 - lastAdded;
    	  		if (scrollOffset < 0) {
	    	  		scrollOffset = 0;
   	 	  		}
    	  	}
				repaint();
			}	
		}
	}
	
	/**
	 * The coordinates are ignored; any release clears the pressed image.
	 */
	public void clearPressed(int x, int y) {
		pressedButton = -1;
		repaint();
	}
}
