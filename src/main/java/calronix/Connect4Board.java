package calronix;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.image.FilteredImageSource;
import java.util.StringTokenizer;

/**
 * Panel for a 7 × 6 grid of 40-pixel cells starting at (20, 20), with an open strip above it for
 * the hovering piece. A thread started by the constructor animates each drop. grid is indexed
 * [column][row] with row 0 at the top, and holds 0 for empty or 1 + turn.
 */
public class Connect4Board extends Panel implements Runnable
{
	public Connect4 game;
	public int moveCount = 0;
	public int winner;
	public int column;
	public int row;
	public Image frameBuffer;
	public Image boardBuffer;
	public Image boardImage;
	public Image pieces[];
	public Image shadowPieces[];
	public int hoverColumn = -1;
	public int hoverX;
	public Font font;
	public Color color;
	public Thread thread;
	public int frameDelay;
	public int dropY;
	public int dropX;
	public int dropTargetY;
	public int dropPieceIndex;
	public int grid[][];
	public int cols;
	public int rows;
	public boolean running;
	public boolean animating;
	public boolean showMessage;

	/**
	 * Called from paint, because createImage returns null until the panel is displayable.
	 */
	public void createBuffers()
	{
		boardBuffer = createImage(320, 320);
		frameBuffer = createImage(320, 320);
		clearGrid();
	}

	public void clearGrid()
	{
		moveCount = 0;
		for (int i = 0; i < cols; i++) {
			for (int j = 0; j < rows; j++)
				grid[i][j] = 0;

		}

		drawBoard();
	}

	public Dimension preferredSize()
	{
		return new Dimension(320, 320);
	}

	public Dimension minimumSize()
	{
		return new Dimension(320, 320);
	}

	public void setImages(Image aimage[])
	{
		boardImage = aimage[0];
		pieces[0] = aimage[1];
		pieces[1] = aimage[2];
		AlphaFilter alphafilter = new AlphaFilter(128);
		FilteredImageSource filteredimagesource = new FilteredImageSource(pieces[0].getSource(), alphafilter);
		shadowPieces[0] = createImage(filteredimagesource);
		FilteredImageSource filteredimagesource1 = new FilteredImageSource(pieces[1].getSource(), alphafilter);
		shadowPieces[1] = createImage(filteredimagesource1);
	}

	public void paint(Graphics g)
	{
		// Everything is composed in frameBuffer and copied once, and update skips the clear, so
		// frames do not flicker.
		if (frameBuffer == null)
			createBuffers();
		Graphics graphics = frameBuffer.getGraphics();
		graphics.drawImage(boardBuffer, 0, 0, this);
		// hoverColumn holds the piece index to draw, or -1 for none. The shadow marks the landing
		// row found by the last canDrop.
		if (hoverColumn != -1) {
			graphics.drawImage(pieces[hoverColumn], hoverX, 21, this);
			graphics.drawImage(shadowPieces[hoverColumn], hoverX, 21 + 40 * (1 + row), this);
		}
		if (animating)
			graphics.drawImage(pieces[dropPieceIndex], dropX, dropY, this);
		if (showMessage) {
			graphics.setColor(color);
			graphics.setFont(font);
			graphics.drawString(game.title, (320 - getFontMetrics(font).stringWidth(game.title)) / 2, 150);
		}
		g.drawImage(frameBuffer, 0, 0, this);
	}

	public void setMessageVisible(boolean flag)
	{
		showMessage = flag;
		repaint();
	}

	public void update(Graphics g)
	{
		paint(g);
	}

	public void drawBoard()
	{
		if (boardBuffer == null)
			return;
		Graphics graphics = boardBuffer.getGraphics();
		graphics.drawImage(boardImage, 0, 0, this);
		graphics.setColor(new Color(0xaf5f08));
		// Horizontal lines run from y = 60 to 300 and vertical ones from x = 20 to 300, leaving
		// the strip from y = 20 to 60 for the hovering piece.
		for (int i = 40; i < 281; i += 40)
			graphics.drawLine(20, 20 + i, 20 + 280, 20 + i);

		for (int j = 0; j < 281; j += 40)
			graphics.drawLine(20 + j, 60, 20 + j, 20 + 280);

		repaint();
	}

	/**
	 * Only the text before the first '#' is read, and a non-number throws NumberFormatException.
	 * An out-of-range or full column is ignored and does not count as a move.
	 */
	public void applyMove(String s)
	{
		StringTokenizer stringtokenizer = new StringTokenizer(s, "#");
		String s1 = stringtokenizer.nextToken();
		int i = Integer.parseInt(s1);
		if (i < 0 || i >= cols)
			return;
		column = i;
		if (!canDrop(column))
			return;
		moveCount++;
		grid[column][row] = 1 + game.getTurn();
	}

	public boolean hasDropRow()
	{
		return row > -1;
	}

	/**
	 * Sets row as a side effect: the cell just above the topmost piece, 5 for an empty column, or
	 * -1 for a full one.
	 */
	public boolean canDrop(int i)
	{
		if (i < 0 || i > 6 || i >= cols)
			return false;
		for (int j = 0; j < 6; j++)
			if (grid[i][j] != 0) {
				row = j - 1;
				return row > -1;
			}

		row = 5;
		return row > -1;
	}

	public void dropPiece()
	{
		startDrop(column, row);
	}

	public void checkResult()
	{
		if (game.getPlayerIndex() == winner)
			showResult(0);
		else if (winner > -1)
			showResult(1);
		else
			showResult(2);
	}

	/**
	 * i is the cell value to match, and j and k are the column and row. Each direction counts the
	 * placed piece plus matches on both sides, stopping at 4. Two to the right and one to the left
	 * give 1 + 2 + 1 = 4.
	 */
	public boolean checkFourInRow(int i, int j, int k)
	{
		int ai[] = {
			1, 0, 1, 1
		};
		int ai1[] = {
			0, 1, 1, -1
		};
		int l2 = 4;
		for (int l = 0; l < l2; l++) {
			int i1 = j + ai[l];
			int j1 = k + ai1[l];
			int k1;
			for (k1 = 1; k1 != 4 && i1 >= 0 && j1 >= 0 && i1 < cols && j1 < rows && grid[i1][j1] == i; k1++) {
				i1 += ai[l];
				j1 += ai1[l];
			}

			// Negates the step so the second loop walks the other way. The arrays are rebuilt on
			// each call.
			i1 = j + (ai[l] = -ai[l]);
			j1 = k + (ai1[l] = -ai1[l]);
			for (; k1 != 4 && i1 >= 0 && j1 >= 0 && i1 < cols && j1 < rows && grid[i1][j1] == i; k1++) {
				i1 += ai[l];
				j1 += ai1[l];
			}

			if (k1 == 4)
				return true;
		}

		return false;
	}

	public boolean checkWinningMove(int i)
	{
		winner = -1;
		// grid stores 1 + turn, hence i + 1.
		if (checkFourInRow(i + 1, column, row))
			winner = i;
		// 42 moves fill all 7 × 6 cells: without a line the game ends with winner -1.
		return winner > -1 || moveCount >= 42;
	}

	public void startDrop(int i, int k)
	{
		boardBuffer.getGraphics();
		hoverColumn = -1;
		// Column 3, row 5 gives dropX = 141 and dropTargetY = 261. The extra 40 skips the hover
		// strip.
		dropX = 20 + i * 40 + 1;
		dropTargetY = 20 + k * 40 + 1 + 40;
		dropPieceIndex = game.getTurn();
		animating = true;
	}

	public void setHover(int i, int j)
	{
		int k = 0;
		int l = j * 40 + 20 + 1;
		if (j > -1 && j < 7) {
			hoverX = l;
			k = i;
		} else {
			k = -1;
		}
		hoverColumn = k;
		repaint();
	}

	/**
	 * Returns (x - 20) / 40 even past the right edge, so x = 345 gives 8, which canDrop rejects.
	 */
	public int columnAt(int i)
	{
		if (i < 20)
			return -1;
		else
			return (i - 20) / 40;
	}

	public void run()
	{
		double d = 0.0D;
		while (running) {
			try {
				Thread.sleep(frameDelay);
			}
			catch (InterruptedException interruptedexception) {
			}
			if (animating) {
				// y = 21 + 1.5 t² per frame. For row 5 the piece passes 261 at frame 13, at y =
				// 274.
				dropY = 20 + 1 + (int)(1.5D * d * d);
				d += 1.0D;
				repaint();
				if (dropY >= dropTargetY) {
					Graphics graphics = boardBuffer.getGraphics();
					// Stamped at dropTargetY rather than dropY, so the overshoot never shows.
					graphics.drawImage(pieces[dropPieceIndex], dropX, dropTargetY, this);
					animating = false;
					game.passTurn();
					d = 0.0D;
					dropY = 21;
				}
			}
		}
	}

	public void showResult(int i)
	{
		String s = "";
		// Drawn into boardBuffer, so the text stays until the board is redrawn. 0 is a win, 1 a
		// loss and 2 a draw.
		Graphics graphics = boardBuffer.getGraphics();
		graphics.setFont(font);
		graphics.setColor(color);
		switch (i) {
		case 0:
			s = game.winMessage;
			break;

		case 1:
			s = game.loseMessage;
			break;

		case 2:
			s = game.drawMessage;
			break;
		}
		graphics.drawString(s, (320 - getFontMetrics(font).stringWidth(s)) / 2, 150);
		repaint();
	}

	public Connect4Board(Connect4 connect4, int i, int j)
	{
		moveCount = 0;
		font = new Font("Helvetica", 1, 26);
		color = new Color(0xf9c004);
		showMessage = true;
		game = connect4;
		cols = i;
		rows = j;
		grid = new int[cols][rows];
		pieces = new Image[2];
		shadowPieces = new Image[2];
		frameDelay = 30;
		setHover(-1, 0);
		animating = false;
		running = true;
		thread = new Thread(this);
		thread.start();
	}
}
