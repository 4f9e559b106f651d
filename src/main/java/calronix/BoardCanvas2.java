/*
 * Draws an 8x8 Reversi board into an off-screen buffer and animates flipped pieces on a background
 * thread. Board cells hold -1 for empty or a player index 0 or 1. legalMoves marks empty cells
 * next to a piece; computeFlips must still confirm them. A move goes through setCursorCell or
 * setMoveString, then isValidMove, which fills the shared flipX/flipY list, then drawMove. run
 * then plays animFrames over those cells and, at the end, recolours them, updates scores and calls
 * game.sendState. The stable flag chooses between painting the whole board and painting the frozen
 * moveBuffer with the current frame.
 */
package calronix;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.util.StringTokenizer;

public class BoardCanvas2 extends Canvas implements Runnable {
	public Graphics bufferGraphics;
	public Thread thread = new Thread(this);
	public Image buffer, boardImage, moveBuffer;
	public Image cellImage, moveMarker, leftBorder, rightBorder, topBorder, bottomBorder, dialogImage, selectorImage, hintImage, centerMark;
	public Image[] pieces;
	public GameArea logic;
	public Reversi game;
	/**
	 * Frames 0 and 17 double as the piece images of player 1 and player 0, so stepping between
	 * them shows a piece changing colour.
	 */
	public Image[] animFrames = new Image[18];
	public String moveString;
	public int cursorX, cursorY;
	public int[] neighborX = new int[8];
	public int[] neighborY = new int[8];
	public int[] flipX = new int[64];
	public int[] flipY = new int[64];
	public int markerX = -1, markerY = -1, originX = 10, originY = 5;
	public int neighborCount, flipCount;
	public int[] scores = new int[2];
	public int currentPlayer, frameIndex, frameStep, retries;
	public int delay = 200, selectedIndex = -1;
	public Color[] colors;
	public boolean[][] legalMoves;
	public int[][] board;
	public Font font = new Font("Helvetica", Font.BOLD, 14);
	public FontMetrics fontMetrics;
	public boolean firstPaint = true, moveReady, stable = true, running = true, showDialog = false, flipPending = false;
	public boolean showHint = true;
	public int dialogX, dialogY, dialogWidth, dialogHeight;

	public void stop() {
		running = false;
	}
	
	/**
	 * Starts the animation thread, so it may run only once, because Thread.start throws on a
	 * second call. The dialog hit box is 18 wider and 4 taller than its image, leaving the 9 and 2
	 * pixel margins isDialogHit uses.
	 */
	public void loadImages(Image[] sheet, Image[] animSheet, GameArea area) {
		logic = area;
		cellImage = sheet[0];
		moveMarker = sheet[1];
		leftBorder = sheet[2];
		rightBorder = sheet[3];
		topBorder = sheet[4];
		bottomBorder = sheet[5];
		dialogImage = sheet[6];
		selectorImage = sheet[7];
		hintImage = sheet[8];
		centerMark = sheet[9];
		animFrames = animSheet;
		pieces[0] = animSheet[17];
		pieces[1] = animSheet[0];
		
		dialogWidth = dialogImage.getWidth(this)+18;
		dialogHeight = dialogImage.getHeight(this)+4;
		originX = leftBorder.getWidth(this);
		originY = topBorder.getHeight(this);
		fontMetrics = getFontMetrics(font);
		thread.start();
	}

	/**
	 * Runs on the first paint and also creates moveBuffer, so startTurn and highlightPieces work
	 * only after one paint. Cells are 30 pixels, giving a 240-pixel grid, which places the right
	 * and bottom borders.
	 */
	private void buildBoardImage() {
		int col, row;
		boardImage = createImage(310, 271);
		Graphics g = boardImage.getGraphics();

		moveBuffer = createImage(310, 271);

		g.drawImage(leftBorder, 0, 0, this);
		g.drawImage(rightBorder, originX+240, 0, this);
		g.drawImage(topBorder, originX, 0, this);
		g.drawImage(bottomBorder, originX, originY+240, this);
		for (col=0;col<8;col++) {
			for (row=0;row<8;row++) {
				g.drawImage(cellImage, col*30+originX, row*30+originY, this);
			}
		}
	}

	public void newGame() {
		flipCount = 0;
		flipPending = false;
		showHint = false;
		initBoard(false, false);
		repaint();
	}

	/**
	 * With begin false the board stays empty. With begin true the centre gets two pieces of each
	 * colour, placed diagonally or, when flip is true, in matching rows, so placePiece leaves both
	 * scores at 2.
	 */
	public void initBoard(boolean begin, boolean flip) {
		int col, row;
		
		for (col=0;col<8;col++) {
			for (row=0;row<8;row++) {
				board[col][row] = -1;
				legalMoves[col][row] = false;
			}
		}
		scores[1] = scores[0] = 0;
		if (begin) {
			placePiece(3, 3, 1);
			placePiece(3, 4, 0);
			if (flip) {
				placePiece(4, 3, 1);
				placePiece(4, 4, 0);
			}
			else {
				placePiece(4, 3, 0);
				placePiece(4, 4, 1);
			}
		}
		dialogX = 276;
		dialogY = 207;
		retries = 3;
		repaint();
	}

	private void placePiece(int x, int y, int color) {
		int i;
		board[x][y] = color;
		legalMoves[x][y] = false;
		computeNeighbors(x, y);
		for (i=0;i<neighborCount;i++) {
			legalMoves[neighborX[i]][neighborY[i]] = (board[neighborX[i]][neighborY[i]] == -1) ? true : false;
		}
		scores[color]++;
	}

	/**
	 * Walks clockwise from the cell above (y grows downward) and keeps only on-board cells: 3 at a
	 * corner, 5 on an edge, 8 inside. The shared neighborX/neighborY arrays are overwritten by the
	 * next call.
	 */
	private void computeNeighbors(int x, int y) {
		neighborCount = 0;

		// collect valid neighbors
		if (inBounds(x, --y)) {
			neighborX[neighborCount] = x;
			neighborY[neighborCount++] = y;
		}
		if (inBounds(++x, y)) {
			neighborX[neighborCount] = x;
			neighborY[neighborCount++] = y;
		}
		if (inBounds(x, ++y)) {
			neighborX[neighborCount] = x;
			neighborY[neighborCount++] = y;
		}
		if (inBounds(x, ++y)) {
			neighborX[neighborCount] = x;
			neighborY[neighborCount++] = y;
		}
		if (inBounds(--x, y)) {
			neighborX[neighborCount] = x;
			neighborY[neighborCount++] = y;
		}
		if (inBounds(--x, y)) {
			neighborX[neighborCount] = x;
			neighborY[neighborCount++] = y;
		}
			
		if (inBounds(x, --y)) {
			neighborX[neighborCount] = x;
			neighborY[neighborCount++] = y;
		}
		if (inBounds(x, --y)) {
			neighborX[neighborCount] = x;
			neighborY[neighborCount++] = y;
		}
	}

	private boolean inBounds(int x, int y) {
		if (x<0 || x>=8 || y<0 || y>=8) return false;
		else return true;
	}

	/**
	 * color is the mover and newColor the opponent. For each neighbour holding an opponent piece,
	 * it walks outward and records the run if the run ends on the mover's piece. Example: mover 0
	 * at (2,3), player 1 at (3,3) and (4,3), and 0 at (5,3) give direction (1,0) and store two
	 * cells. Runs from all directions accumulate.
	 */
	private boolean computeFlips(int color) {
		int i, x0, y0, dx, dy;
 		int newColor;
		boolean scanning;
		boolean foundMore = false;
 
		newColor = 1-color;
		flipCount = 0;
		computeNeighbors(cursorX, cursorY);
		for (i=0;i<neighborCount;i++) {
			// is neighbor the other color?
			if (board[neighborX[i]][neighborY[i]] == newColor) {
				x0 = cursorX;
				y0 = cursorY;
				dx = neighborX[i]-cursorX;
				dy = neighborY[i]-cursorY;
				scanning = true;
				foundMore = false;
				// check for enclosure in given direction
				while (scanning) {
					x0+=dx;
					y0+=dy;
					// Is scan cell a real cell?
					if (inBounds(x0, y0)) {
						int color2 = board[x0][y0];
						if (color2 != newColor) {
							scanning = false;
							if (color2 == color) {
								foundMore = true;
							}
						}
					}
					else scanning = false;
				}
				// If so, store all enclosed cells of the other color.
				if (foundMore) {
					int px, py;
 
					foundMore = true;
					px = cursorX+dx;
					py = cursorY+dy;
					// store in enclosed region
					while (foundMore) {
						if (board[px][py] != newColor) foundMore = false;
						else {
							flipX[flipCount] = px;
							flipY[flipCount] = py;
							flipCount++;
							px+=dx;
							py+=dy;
						}
					}
				}
			}
		}
		return (flipCount > 0);
	}

	/**
	 * Clears the flipped cells, then paints while stable is still true, so moveBuffer holds the
	 * board without them. Player 0 runs frames 0 up to 17, and player 1 runs 17 down to 0, each
	 * ending on the mover's image. Clearing stable last releases run.
	 */
	private void startTurn() {
		int i;
		
		// wipe pieces that were there
		for (i=0;i<flipCount;i++) {
			board[flipX[i]][flipY[i]] = -1;
		}
		currentPlayer = game.getCurrentTurn();
		if (currentPlayer == 0) {
			frameIndex = 0;
			frameStep = 1;
		}
		else {
			frameIndex = 17;
			frameStep = -1;
		}
		markerX = -1;
		paint(moveBuffer.getGraphics());
		stable = false;
	}

	/**
	 * Restores the animated cells in currentPlayer's colour. Only with success true do flipCount
	 * points move from the opponent to the mover.
	 */
	private void applyFlips(boolean success) {
		int i;

		for (i=0;i<flipCount;i++) {
			board[flipX[i]][flipY[i]] = currentPlayer;
		}
		if (success) {
			scores[currentPlayer] += flipCount;
			scores[1-currentPlayer] -= flipCount;
		}
		repaint();
	}

	/**
	 * Lifts all of the winner's pieces off the board for animation, starting from the winner's own
	 * image. flipPending makes run bounce the frames before the pieces are put back.
	 */
	private void highlightPieces(int color) {
		int i, j;

		// Animate the winning pieces in their squares.
		
		flipCount = 0;
		// wipe pieces that were there
		for (i=0;i<8;i++) {
			for (j=0;j<8;j++) {
				if (board[i][j] == color) {
					flipX[flipCount] = i;
					flipY[flipCount] = j;
					flipCount++;
					board[i][j] = -1;
				}
			}
		}

		if (color == 1) {
			frameIndex = 0;
			frameStep = 1;
		}
		else {
			frameIndex = 17;
			frameStep = -1;
		}
		markerX = -1;
		paint(moveBuffer.getGraphics());
		flipPending = true;
		stable = false;	
	}

	/**
	 * Synchronized, so repaints driven by run and direct calls from startTurn or highlightPieces
	 * cannot interleave on the shared bufferGraphics.
	 */
	public synchronized void paint(Graphics g) {
		int i, col, row;

		if (firstPaint) {
			buffer = createImage(310, 271);
			bufferGraphics = buffer.getGraphics();
			buildBoardImage();
			firstPaint = false;
		}
		if (stable) {
			bufferGraphics.drawImage(boardImage, 0, 0, this);
			for (col=0;col<8;col++) {
				for (row=0;row<8;row++) {
					if (board[col][row] > -1) {
						bufferGraphics.drawImage(pieces[board[col][row]],
							col*30+originX-1, row*30+originY-1, this);
					}
				}
			}
			
			bufferGraphics.setFont(font);

			for (i=0;i<2;i++) {
				String text = ""+scores[i];
				bufferGraphics.setColor(colors[i]);
				bufferGraphics.drawString(text,
					292-fontMetrics.stringWidth(text), 82+i*23);
			}

			// draw selected move
			if (markerX > -1) {
				bufferGraphics.drawImage(moveMarker, markerX, markerY, this);
			}
			int x = originX+60-2, y = originY+60-2;
			bufferGraphics.drawImage(centerMark, x, y, this);
			bufferGraphics.drawImage(centerMark, x+120, y, this);
			bufferGraphics.drawImage(centerMark, x, y+120, this);
			bufferGraphics.drawImage(centerMark, x+120, y+120, this);
			// Draw dialog
			if (showDialog) {
				bufferGraphics.drawImage(dialogImage, dialogX, dialogY, this);
				bufferGraphics.drawImage(selectorImage, 262, 71+selectedIndex*23, this);
			}
			else if (showHint) {
				bufferGraphics.drawImage(hintImage, originX+60+2, originY+60+22, this);
			}
		}
		else {
			bufferGraphics.drawImage(moveBuffer, 0, 0, this);
			for (i=0;i<flipCount;i++) {
				bufferGraphics.drawImage(animFrames[frameIndex],
					flipX[i]*30+originX-1, flipY[i]*30+originY-1, this);
			}
		}
		g.drawImage(buffer, 0, 0, this);
	}

	public void update(Graphics g) {
		paint(g);
	}

	public void setSelectedIndex(int value) {
		selectedIndex = value;
		repaint();
	}

	/**
	 * Off-board cursors and non-candidate cells fail. A fresh cursor recomputes flips once, and
	 * later calls reuse flipCount until the cursor is set again.
	 */
	public boolean isValidMove() {
		boolean value = false;

		if (cursorX >=0 && cursorX<8 && cursorY >=0 && cursorY<8 && legalMoves[cursorX][cursorY]) {
			if (moveReady) {
				if (computeFlips(game.getCurrentTurn())) value = true;
				moveReady = false;
			}
			else if (flipCount > 0)	value = true;
		}
		return value;
	}

	public void drawMove() {
		placePiece(cursorX, cursorY, game.getCurrentTurn());
		startTurn();
	}

	/**
	 * True when no candidate flips anything. It leaves the cursor and flip list at the last
	 * candidate tested, so moveReady forces the next isValidMove to recompute.
	 */
	public boolean hasNoMoves(int color) {
		int x, y;
		boolean anySuccess = true;

		for (x=0;x<8;x++) {
			for (y=0;y<8;y++) {
				if (legalMoves[x][y]) {
					cursorX = x;
					cursorY = y;
					if (computeFlips(color)) anySuccess = false;
				}
			}
		}
		moveReady = true;
		return anySuccess;
	}
	
	/**
	 * Returns -1 on a tie. Only a winner equal to color starts the highlight, and currentPlayer is
	 * set so the pieces return in that colour.
	 */
	public int checkWinner(int color) {
		int result;
		
		result = -1;
		if (scores[0] > scores[1]) result = 0;
		else if (scores[1] > scores[0]) result = 1;
		if (result == color) {
			currentPlayer = color;
			highlightPieces(color);
		}
		return result;
	}

	public boolean isDialogHit(int mouseX, int mouseY) {

		int dx = dialogX-9;
		int dy = dialogY-2;
		return (showDialog && mouseX > dx && mouseX < dx+dialogWidth && mouseY > dy && mouseY < dy+dialogHeight);
	}
	
	public void setDialogVisible(boolean truth) {
		showDialog = truth;
		repaint();
	}
	
	public Dimension preferredSize() {
		return new Dimension(310, 271);
	}

    public Dimension minimumSize() {
        return new Dimension(310, 271);
    }

	public String getMoveString() {
		return moveString;
	}

	/**
	 * "3#5" puts the cursor on column 3, row 5. Input without two integer tokens throws from
	 * StringTokenizer or Integer.parseInt.
	 */
	public void setMoveString(String string) {
		int x, y;

		moveString = string;
		StringTokenizer parser = new StringTokenizer(string, "#");
		x = Integer.parseInt(parser.nextToken());
		y = Integer.parseInt(parser.nextToken());
		cursorX = x;
		cursorY = y;
		moveReady = true;
	}

	public void setCursorCell(int x, int y) {
		cursorX = x;
		cursorY = y;
		moveString = cursorX+"#"+cursorY;
		moveReady = true;
	}

	/**
	 * With the default origin 10,5, cell (2,1) maps to pixel (70,35).
	 */
	public void setMarker(int x, int y) {
		markerX = x * 30 + originX;
		markerY = y * 30 + originY;
		repaint();
	}

	public void run() {
		while (running) {
			// Polls stable every delay milliseconds: 200 while idle, 30 per animation frame. stop
			// ends the wait, and the loop, without drawing another frame.
			do {
				try {
					Thread.sleep(delay);
				}
				catch (InterruptedException e) {}
			} while (stable && running);
			if (!running) break;
			delay = 30;
			// Each wake shows one frame, and the pass ends once frameIndex reaches 17 going up or
			// 0 going down.
			frameIndex += frameStep;
			if (frameStep > 0) {
				if (frameIndex < 17) {
					repaint();
				}
				else stable = true;
			}
			else if (frameIndex > 0) { 
				repaint();
			}
			else stable = true;	

			// The winner animation reverses at each end while retries lasts. Starting from 3
			// retries, that makes four passes ending on the starting frame. applyFlips(false) then
			// restores the pieces without changing scores.
			if (stable) {
				if (flipPending) {
					stable = false;
					if (retries>0) {
						frameStep *= -1;
						retries--;
					}
					else {
						frameStep = 0;
						applyFlips(false);
						stable = true;
					}
				}
				else {
					// A normal move ends here: polling returns to 200 ms, flips are committed with
					// scores, and the game is told.
					delay = 200;
					if (flipCount > 0) {
						applyFlips(true);
						game.sendState();
					}
				}
			}
		}
	}

	public BoardCanvas2(Reversi creator) {
		game = creator;
		board = new int[8][8];
		legalMoves = new boolean[8][8];
		pieces = new Image[2];
		colors = new Color[2];
		colors[0] = Color.black;
		colors[1] = Color.white;
	}

}
