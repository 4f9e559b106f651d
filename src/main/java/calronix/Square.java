package calronix;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

//
// represents one square on the game board 
//
public class Square extends Canvas {
    
    /**
     * -1 means empty. Only 0 and 1 are drawn.
     */
    public int piece = -1;
    public BoardPanel board;
    public Color background = new Color(220,220,220);    

    public int getPiece() {

	return(piece);

    }

    //
    // clear the square
    //
    public void reset() {

	// Restoring the background also undoes highlight().
	setBackground(background);

	piece = -1;
	repaint();
    }
    
    //
    // check whether the square is occupied
    //
    public boolean hasPiece() {
	if (piece == -1) {
	    return(false);
	} else {
	    return(true);
	}
    }

    //
    // place a piece on an empty square
    //
    public void setPiece(int color) {

	// An occupied square ignores the call, so reset() must come first to replace a piece.
	if (piece == -1) {
	    piece = color;
	    repaint();
	}

    }

    //
    // indicate square is a possible target for the next move
    //
    public void highlight() {
	setBackground(Color.green);
	repaint();	
    }

    //
    // extensions for layout manager
    //
   public Dimension minimumSize() {
      return(new Dimension(50, 50));
   }

   public Dimension preferredSize() {
      return(new Dimension(50, 50));
   }

    //
    // draw shape and show borders
    //
    public void paint(Graphics g) {

	//
	// draw piece
	//
	if ((piece >= 0)  && (piece <= 1)) {

	    // The image is centred. For example, a 30-pixel image in a 50-pixel square is drawn at
	    // offset 10.
	    g.drawImage(board.getMarkImage(piece), 
			(size().width - board.getMarkImage(piece).getWidth(this))/2,
			(size().height - board.getMarkImage(piece).getHeight(this))/2, this);

	}

	//
	// draw borders
	//
	g.setColor(Color.darkGray);
	// Dark bottom and right edges with white top and left edges give a raised look. The -1 keeps
	// the lines inside the square.
	g.drawLine(0, (size().height - 1), size().width, (size().height - 1));
	g.drawLine((size().width - 1), 0, (size().width - 1), size().height);
	g.setColor(Color.white);
	g.drawLine(0, 0, size().width, 0);
	g.drawLine(0, 0, 0, size().height);

    }

    //
    // constructors
    //
    public Square(BoardPanel ii) {
	setBackground(background);	
	board = ii;
    }

}
