/*
 * Runs a Connect Four board panel: a grid of cols × rows cell values (drawing, hover and canDrop
 * assume 7 × 6), two 320 × 320 off-screen images built on first paint, and a background thread
 * that animates falling pieces. A move arrives as text through applyMove, which checks the column,
 * finds the landing row with canDrop and records the piece; checkWinningMove then tests that same
 * cell, and dropPiece starts the fall. column and row are shared fields written by canDrop and
 * applyMove and read by paint, dropPiece and checkWinningMove, so a canDrop between applyMove and
 * dropPiece changes where the piece lands. When a fall ends, the thread stamps the piece into
 * boardBuffer and calls game.passTurn.
 */
package calronix;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.image.FilteredImageSource;
import java.util.StringTokenizer;

public class Connect4Board extends Panel implements Runnable
{
	public Connect4 game;
	public int moveCount = 0;
	public int winner;
	/**
	 * column is the last column accepted by applyMove; row is the landing row from the most recent
	 * canDrop, -1 for a full column.
	 */
	public int column;
	public int row;
	/**
	 * frameBuffer composes each frame; boardBuffer keeps the grid drawing, every landed piece and
	 * any result text between frames.
	 */
	public Image frameBuffer;
	public Image boardBuffer;
	public Image boardImage;
	public Image pieces[];
	public Image shadowPieces[];
	public int hoverPiece = -1;
	public int hoverX;
	public Font font;
	public Color color;
	public Thread thread;
	public int frameDelay;
	public int dropY;
	public int dropX;
	public int dropTargetY;
	public int dropPieceIndex;
	/**
	 * Indexed [column][row] with row 0 at the top: 0 is empty, otherwise the value is 1 + the turn
	 * that placed the piece.
	 */
	public int grid[][];
	public int cols;
	public int rows;
	public boolean running;
	public boolean animating;
	public boolean showMessage;

	public void createBuffers()
	{
		// Built here rather than in the constructor because createImage(width, height) returns
		// null until the panel is displayable; paint calls this on first use.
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

	public void setImages(Image images[])
	{
		// images[0] is the board and images[1] and images[2] are the two pieces; each shadow is
		// made from its piece through AlphaFilter(128).
		boardImage = images[0];
		pieces[0] = images[1];
		pieces[1] = images[2];
		AlphaFilter filter = new AlphaFilter(128);
		shadowPieces[0] = createImage(new FilteredImageSource(pieces[0].getSource(), filter));
		shadowPieces[1] = createImage(new FilteredImageSource(pieces[1].getSource(), filter));
	}

	public void paint(Graphics g)
	{
		if (frameBuffer == null)
			createBuffers();
		Graphics graphics = frameBuffer.getGraphics();
		graphics.drawImage(boardBuffer, 0, 0, this);
		// hoverPiece holds the piece index to draw, or -1 for none. The shadow marks the landing
		// row found by the last canDrop.
		if (hoverPiece != -1) {
			graphics.drawImage(pieces[hoverPiece], hoverX, 21, this);
			graphics.drawImage(shadowPieces[hoverPiece], hoverX, 21 + 40 * (1 + row), this);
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
		// Calling paint directly skips the background clear of the default update; frameBuffer
		// already covers the whole panel.
		paint(g);
	}

	public void drawBoard()
	{
		if (boardBuffer == null)
			return;
		Graphics graphics = boardBuffer.getGraphics();
		graphics.drawImage(boardImage, 0, 0, this);
		graphics.setColor(new Color(0xaf5f08));
		// Horizontal lines at y = 60 to 300 and vertical lines at x = 20 to 300, every 40 pixels,
		// mark 7 × 6 cells whose top row starts at y = 60, below the hover strip.
		for (int i = 40; i < 281; i += 40)
			graphics.drawLine(20, 20 + i, 20 + 280, 20 + i);

		for (int j = 0; j < 281; j += 40)
			graphics.drawLine(20 + j, 60, 20 + j, 20 + 280);

		repaint();
	}

	public void applyMove(String move)
	{
		// Only the first '#' token is read, so "3#x" picks column 3; a non-numeric token throws
		// NumberFormatException and a string with no token throws NoSuchElementException.
		int col = Integer.parseInt(new StringTokenizer(move, "#").nextToken());
		if (col < 0 || col >= cols)
			return;
		column = col;
		if (!canDrop(column))
			return;
		moveCount++;
		grid[column][row] = 1 + game.getTurn();
	}

	public boolean hasDropRow()
	{
		return row > -1;
	}

	public boolean canDrop(int col)
	{
		// Columns above 6 are rejected even when cols is larger.
		if (col < 0 || col > 6 || col >= cols)
			return false;
		// Scans from the top; the cell above the first occupied one is the landing row. With
		// pieces in rows 4 and 5, r = 4 gives row 3; with row 0 filled, row is -1 and the column
		// is full.
		for (int r = 0; r < 6; r++)
			if (grid[col][r] != 0) {
				row = r - 1;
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
	 * piece is the cell value to match, and startCol and startRow are the cell. Each direction counts the
	 * placed piece plus matches on both sides, stopping at 4. Two to the right and one to the left
	 * give 1 + 2 + 1 = 4.
	 */
	public boolean checkFourInRow(int piece, int startCol, int startRow)
	{
		int stepX[] = {
			1, 0, 1, 1
		};
		int stepY[] = {
			0, 1, 1, -1
		};
		for (int dir = 0; dir < 4; dir++) {
			int x = startCol + stepX[dir];
			int y = startRow + stepY[dir];
			int count;
			for (count = 1; count != 4 && x >= 0 && y >= 0 && x < cols && y < rows && grid[x][y] == piece; count++) {
				x += stepX[dir];
				y += stepY[dir];
			}

			// The steps are negated in place to scan the opposite side; the arrays are rebuilt on
			// each call and this index is not read again, so later directions are unaffected.
			x = startCol + (stepX[dir] = -stepX[dir]);
			y = startRow + (stepY[dir] = -stepY[dir]);
			for (; count != 4 && x >= 0 && y >= 0 && x < cols && y < rows && grid[x][y] == piece; count++) {
				x += stepX[dir];
				y += stepY[dir];
			}

			if (count == 4)
				return true;
		}

		return false;
	}

	public boolean checkWinningMove(int player)
	{
		winner = -1;
		// grid stores 1 + turn, hence player + 1.
		if (checkFourInRow(player + 1, column, row))
			winner = player;
		// 42 moves fill all 7 × 6 cells: without a line the game ends with winner -1.
		return winner > -1 || moveCount >= 42;
	}

	public void startDrop(int col, int dropRow)
	{
		hoverPiece = -1;
		// dropTargetY = 61 + 40 × dropRow, e.g. 261 for row 5, the same position paint uses for
		// the shadow.
		dropX = 20 + col * 40 + 1;
		dropTargetY = 20 + dropRow * 40 + 1 + 40;
		dropPieceIndex = game.getTurn();
		animating = true;
	}

	public void setHover(int piece, int col)
	{
		if (col > -1 && col < 7) {
			hoverX = col * 40 + 20 + 1;
			hoverPiece = piece;
		} else {
			hoverPiece = -1;
		}
		repaint();
	}

	public int columnAt(int x)
	{
		if (x < 20)
			return -1;
		else
			return (x - 20) / 40;
	}

	public void run()
	{
		double t = 0.0;
		while (running) {
			try {
				Thread.sleep(frameDelay);
			}
			catch (InterruptedException e) {
			}
			if (animating) {
				// dropY = 21 + floor(1.5 t²). For target 261, t = 12 gives 237 and t = 13 gives
				// 274, so the fall ends on the fourteenth frame.
				dropY = 20 + 1 + (int)(1.5 * t * t);
				t += 1.0;
				repaint();
				if (dropY >= dropTargetY) {
					Graphics graphics = boardBuffer.getGraphics();
					// The piece is stamped at dropTargetY rather than the last dropY, so it sits
					// exactly in its cell; passTurn runs on this thread.
					graphics.drawImage(pieces[dropPieceIndex], dropX, dropTargetY, this);
					animating = false;
					game.passTurn();
					t = 0.0;
					dropY = 21;
				}
			}
		}
	}

	public void showResult(int result)
	{
		String text = "";
		// Drawn into boardBuffer, so the text stays on every frame until drawBoard redraws the
		// board.
		Graphics graphics = boardBuffer.getGraphics();
		graphics.setFont(font);
		graphics.setColor(color);
		switch (result) {
		case 0:
			text = game.winMessage;
			break;

		case 1:
			text = game.loseMessage;
			break;

		case 2:
			text = game.drawMessage;
			break;
		}
		graphics.drawString(text, (320 - getFontMetrics(font).stringWidth(text)) / 2, 150);
		repaint();
	}

	public Connect4Board(Connect4 game, int cols, int rows)
	{
		moveCount = 0;
		font = new Font("Helvetica", Font.BOLD, 26);
		color = new Color(0xf9c004);
		showMessage = true;
		this.game = game;
		this.cols = cols;
		this.rows = rows;
		grid = new int[cols][rows];
		pieces = new Image[2];
		shadowPieces = new Image[2];
		frameDelay = 30;
		setHover(-1, 0);
		animating = false;
		running = true;
		// The thread starts at once and loops while running is true; an interrupt only cuts one
		// sleep short.
		thread = new Thread(this);
		thread.start();
	}
}
