package calronix;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

//
// a PieceRack displays the pieces as
// 3 ovals per row
//
public class PieceRack extends BevelPanel {

   public int count;
   public Color color;

   //
   //  resize stuff
   //
   public Dimension preferredSize() {
      return(new Dimension(45,45));
   }

   public Dimension minimumSize() {
      return(new Dimension(45,45));
   }

   //
   // draw the pieces
   //
   private void drawPieces(Graphics g) {

	int d = 3;
	// Three pieces share the height with four gaps of 3 pixels. For example, a height of 45 gives
	// (45 - 12) / 3 = 11.
	int pieceSize = (size().height - (4 * d))/3;

	g.setColor(color);

   	int x = 0;
   	int y = d;

	for (int i=0; i<count ; i++) {

           g.fillOval(x*(pieceSize + d)+ d,y,pieceSize,pieceSize);
           x++;

           //
           // three per row
           //
           if ((x%3 == 0) && (i != 0)) {
              x = 0;
              y = y + pieceSize + d;
           }

	}

   }

   public void setCount(int c) {

      count = c;
      repaint();

   }

   public void increment() {

      count++;
      repaint();

   }

   public void decrement() {

      // There is no lower bound. A count of zero or less draws nothing.
      count--;
      repaint();

   }
   //
   // draw the bevel and pieces
   //
   public void paint (Graphics g) {

      //
      // use standard BevelPanel to paint the background
      //
      super.paint(g);

      //
      // pieces in the middle
      //
      drawPieces(g);

   }

   //
   // the "wells" are sunken
   //
   public PieceRack(Color c) {
      super(true, Color.lightGray);
      color = c;
   }

}
