package calronix;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.util.StringTokenizer;

/** The chess board on which pieces are dragged */
public class ChessBoardPanel extends Panel {
	public SpinChess game;

	// The place where we show the promotion choices
	public GamePanel promotionPicker;

	public final int emptyPieceCode = 0;
	public final int pawnCode = 1;
	public final int knightCode = 1;
	public final int bishopCode = 2;
	public final int queenCode = 3;
	public final int kingCode = 4;
	public final int rookCode = 5;
	public final int maxPieceCode = 6; // offset of the pieces of side 1
	public final String[] fileNames = { "a", "b", "c", "d", "e", "f", "g", "h" };
	public final String[] rankNames = { "8", "7", "6", "5", "4", "3", "2", "1" };
	public String[] pieceLabels = new String[maxPieceCode * 2 + 1];

	// Board initialization
	// Piece types: 1 king, 2 queen, 3 bishop, 4 knight, 5 rook, 6 pawn
	public final int[][] initialBoard = { { 11, 10, 9, 8, 7, 9, 10, 11 },
			{ 12, 12, 12, 12, 12, 12, 12, 12 },
			{ 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 6, 6, 6, 6, 6, 6, 6, 6 }, { 5, 4, 3, 2, 1, 3, 4, 5 } };
	// The text "moves" are sent in the reverse direction for the black player

	// Drawing variables
	public final Color selectedColor = Color.red;
	public final Color targetColor = Color.green;
	public final Color lastFromColor = selectedColor.darker();
	public final Color lastToColor = targetColor.darker();
	public final int promoteX = 93;
	public final int promoteY = 169;
	public final int boardOffsetX = 16; // inset from edges of BoardPanel
	public final int boardOffsetY = 16;
	public final int squareSize = 45;
	public Image[] pieceImages = new Image[maxPieceCode * 2 + 1];
	public Image[] squareImages = new Image[2];
	public Image[] promoteImages = new Image[2];
	public Font labelFont = new Font("Helvetica", Font.BOLD, 12);
	public Image offscreenImage; // we only draw into directly the offscreen Image
	public Graphics offscreenGraphics; // and not onto the screen
	public Image boardImage; // a pre-drawn image containing the empty board
	public Image snapshotImage; // the offscreen image cached while dragging

	// Board variables
	public int[][] board = new int[8][8];
	public int[][] moveCounts = new int[8][8];
	public String statusText = "";
	public Color statusBarColor = new Color(0xeaeaea);
	/** x-offset for centering status text */
	public int statusTextX = 20;
	/** code for sound to play */
	public int pendingSound = -1;

	// Used to signal to the board what the latest move was
	public boolean hasLastMove;
	public int lastFromFile; // X of old piece
	public int lastFromRank; // Y of old piece
	public int lastToFile; // X of new square
	public int lastToRank; // Y of new square

	// Used to store the selected square and target square
	// during a move
	public boolean pieceSelected;
	public boolean targetIsOwn;
	public boolean targetSelected;
	public int fromFile; // X of piece
	public int fromRank; // Y of piece
	public int toFile; // X of new square
	public int toRank; // Y of new square
	public String moveString; // string of move, #-delimited
	public int captureRow; // of opponent piece
	public int captureCol; // of opponent piece
	public boolean enPassantPending;
	public boolean castlingPending;
	public boolean promotionRank;
	public boolean promoting;
	public String promotionDesc; // description built before the promoting move
	public int promotedPiece; // -1 if none
	public boolean checkmated;

	// Used for dragging pieces
	public boolean dragging;
	public int draggedPiece;
	public int dragX;
	public int dragY;

	// Used if board does not yet exist
	public boolean notReady = true;

	// Other drawing settings
	public boolean boardDirty = true; // board needs to be redrawn
	public boolean showCoordinates; // board needs to be drawn with coordinates
	public int statusCode = 0;

	/** Set up the initial values for the board */
	public void initBoard() {
		// Needs setImages and setPromotionPicker to have run first. AWT createImage returns null
		// until the panel is displayable.
		boardImage = createImage(392, 392);
		offscreenImage = createImage(392, 439);
		offscreenGraphics = offscreenImage.getGraphics();
		snapshotImage = createImage(392, 439);
		// Draw the promotion board
		for (int i = 0; i < 2; i++) {
			promoteImages[i] = createImage(205, 55);
			Graphics g = promoteImages[i].getGraphics();
			g.setColor(Color.lightGray);
			g.fill3DRect(0, 0, 205, 55, true);
			// Now draw all four pieces for each side
			for (int j = 0; j < 4; j++) {
				int xPos = 5 + (50 * j);
				g.drawImage(squareImages[0], xPos, 5, this);
				// Codes 2 to 5 (queen, bishop, knight, rook) for side 0, plus maxPieceCode for
				// side 1.
				g.drawImage(pieceImages[j + 2 + (maxPieceCode * i)],
						xPos, 5, this);

				// Add the active regions
				if (i == 0) {
					// Regions are added once, because both sides' pickers occupy the same place.
					// Example: j = 0 gives a 45x45 region at (98, 174).
					promotionPicker.addRegion(promoteX + xPos, promoteY + 5,
							45, 45);
				}
			}
		}
		drawBoard(false);
		notReady = false;
		repaint();
	}

	/** Provides a reference to an object that knows what the move that the user selected is. */
	public void setPromotionPicker(GamePanel picker) {
		promotionPicker = picker;
	}

	/** Set up the piece labels from a #-separated string */
	public void setPieceLabels(String labels) {
		// Needs at least 13 tokens, one per board code 0 to 12. A "?" token stands for an empty
		// label, and fewer tokens raise NoSuchElementException.
		StringTokenizer t = new StringTokenizer(labels, "#");
		int i;
		for (i = 0; i < maxPieceCode * 2 + 1; i++) {
			pieceLabels[i] = t.nextToken();
			if (pieceLabels[i].equals("?"))
				pieceLabels[i] = "";
		}
	}

	// Required AWT methods

	public Dimension preferredSize() {
		// 392 = 16 + 8 * 45 + 16. The extra height holds the status bar.
		return new Dimension(392, 439);
	}

	public Dimension minimumSize() {
		return new Dimension(392, 439);
	}

	/** Accepts new statuses for the board */
	public void setStatus(String newStatus) {
		statusText = newStatus;
		FontMetrics fm = getFontMetrics(labelFont);
		// Example: a 100-pixel text starts at x = 146. Text wider than 392 pixels gives a negative
		// x.
		statusTextX = (392 - fm.stringWidth(statusText)) / 2;
		repaint();
	}

	/** Reset the board to its initial position */
	public void resetBoard() {
		lastToRank = -1;
		lastToFile = -1;
		captureCol = -1;
		captureRow = -1;
		toRank = -1;
		toFile = -1;
		fromRank = -1;
		fromFile = -1;
		promoting = false;
		hasLastMove = false;
		checkmated = false;
		int x, y;
		for (x = 0; x < 8; x++) {
			for (y = 0; y < 8; y++) {
				// board is indexed [file][rank] while initialBoard is [row][column], hence the
				// swapped indices. For the non-white player the position is turned 180 degrees, so
				// the local side's pieces always sit at ranks 6 and 7, at the bottom of the panel.
				int s = initialBoard[y][x];
				if (game.isWhite())
					board[x][y] = s;
				else
					board[7 - x][7 - y] = s;
				moveCounts[x][y] = 0;
			}
		}
	}

	/** Returns any pending sound */
	public int takePendingSound() {
		// One-shot: the code is cleared, so each sound is handed out once.
		int retValue = pendingSound;
		pendingSound = -1;
		return retValue;
	}

	/** Returns whether the side last tested by checkForMate, either one, had no legal move */
	public boolean isCheckmated() {
		return checkmated;
	}

	/** Returns the side occupying a square or -1 if empty */
	public int sideAt(int x, int y) {
		// Codes 1 to 6 belong to side 0 and 7 to 12 to side 1; 0 or below is empty.
		int p = board[x][y];
		if (p > 0) {
			return ((p < 7) ? 0 : 1);
		} else {
			return -1;
		}
	}

	/** Returns the type of piece occupying a square */
	private int pieceTypeAt(int x, int y) {
		int p = board[x][y];
		// Maps side 1 codes onto 1 to 6; an empty square gives 0, which matches no case in
		// isLegalMove.
		int t = (p < 7) ? p : (p - maxPieceCode);
		return t;
	}

	/** Defines a move to reflect the move the opponent sent */
	public void setMove(String s) {
		moveString = s;
		StringTokenizer t = new StringTokenizer(s, "#");
		// Expects five #-separated integers: from file, from rank, to file, to rank and a promoted
		// code or -1. Fewer tokens raise NoSuchElementException.
		int newFromFile = Integer.parseInt(t.nextToken());
		int newFromRank = Integer.parseInt(t.nextToken());
		int newToFile = Integer.parseInt(t.nextToken());
		int newToRank = Integer.parseInt(t.nextToken());
		int newPromotedPiece = Integer.parseInt(t.nextToken());
		if (!isOnBoard(newFromFile) || !isOnBoard(newFromRank)
				|| !isOnBoard(newToFile) || !isOnBoard(newToRank)
				|| (newPromotedPiece != -1 && (newPromotedPiece < 1
						|| newPromotedPiece > maxPieceCode * 2))) {
			throw new NumberFormatException("Move out of range: " + s);
		}
		// Fields change only after the whole string passes the range check, but moveString is
		// already replaced.
		fromFile = newFromFile;
		fromRank = newFromRank;
		toFile = newToFile;
		toRank = newToRank;
		promotedPiece = newPromotedPiece;
		// Coordinates arrive in the sender's orientation and are turned 180 degrees for the black
		// player.
		if (game.isBlack()) {
			fromFile = 7 - fromFile;
			fromRank = 7 - fromRank;
			toFile = 7 - toFile;
			toRank = 7 - toRank;
		}
	}

	/** Returns whether a file or rank index lies on the board */
	private boolean isOnBoard(int index) {
		return index >= 0 && index < 8;
	}

	/** Copies the second board state to the first */
	private void copyBoardState(int[][] bCpy, int[][] mCpy, int[][] board,
			int[][] move) {
		// Destination arrays come first, source arrays last.
		int x, y;
		for (x = 0; x < 8; x++) {
			for (y = 0; y < 8; y++) {
				bCpy[x][y] = board[x][y];
				mCpy[x][y] = move[x][y];
			}
		}
	}

	/**
	 * Selects a square on the board If it contains a piece that is mine or is
	 * the target of a move, it gets selected
	 */
	public boolean selectSquare(int file, int rank, boolean tryMove) {
		boolean selected = false;
		targetIsOwn = false;
		if (file < 8 && file >= 0) {
			if (rank < 8 && rank >= 0) {
				// Clicking one of our own pieces always selects it, so a new piece can be picked
				// while another is selected.
				if (sideAt(file, rank) == game.getMySide()) {
					selected = true;
					targetIsOwn = true;
				} else {
					if (pieceSelected && tryMove) {
						// If we have friendly piece selected, we're
						// trying to move it to a square not occupied
						// by one of our own pieces
						selected = isLegalMove(fromFile, fromRank, file, rank,
								true);
					}
				}
			}
		}
		return selected;
	}

	/** Returns whether the move is legal (but does not select squares) */
	public boolean isLegalMove(int fromFile, int fromRank, int toFile,
			int toRank, boolean mine) {
		// Every call resets and then sets promotionRank, enPassantPending, castlingPending,
		// captureRow and captureCol. makeMove and movePiece read these afterwards, so the last
		// isLegalMove call decides what a move captures.
		boolean result = false;
		promotionRank = false;
		enPassantPending = false;
		castlingPending = false;
		int myPiece = pieceTypeAt(fromFile, fromRank);
		int targetPiece = board[toFile][toRank];
		int dx = toFile - fromFile;
		int dy = toRank - fromRank;
		int x = Math.abs(dx);
		int y = Math.abs(dy);
		captureRow = -1;
		captureCol = -1;
		// Pawn direction: the local side moves toward rank 0 (up the panel) and the other side
		// toward rank 7.
		int forward = 1;
		int forward2 = 2;
		if (mine) {
			forward = -1;
			forward2 = -2;
		}
		switch (myPiece) {
		case 1: // king
			if (pieceTypeAt(toFile, toRank) == rookCode
					&& sideAt(fromFile, fromRank) == sideAt(toFile, toRank)) {
				// Castling was requested
				if (canCastle(fromFile, fromRank, toFile, toRank)) {
					result = true;
					castlingPending = true;
				} else {
					result = false;
				}
			} else {
				if (x <= 1 && y <= 1) {
					result = true;
				}
			}
			break;
		case 2: // queen
			if (((x == y) || ((dx == 0) ^ (dy == 0)))
					&& isPathClear(fromFile, fromRank, toFile, toRank, false)) {
				result = true;
			}
			break;
		case 3: // bishop
			if (x == y && isPathClear(fromFile, fromRank, toFile, toRank, false)) {
				result = true;
			}
			break;
		case 4: // knight
			// Accepts exactly the (1, 2) and (2, 1) offsets.
			if (x != y && x > 0 && x <= 2 && y > 0 && y <= 2) {
				result = true;
			}
			break;
		case rookCode:
			if (pieceTypeAt(toFile, toRank) == 1
					&& sideAt(fromFile, fromRank) == sideAt(toFile, toRank)) {
				// Castling was requested
				if (canCastle(toFile, toRank, fromFile, fromRank)) {
					result = true;
					castlingPending = true;
				} else {
					result = false;
				}
			} else {
				if (((dx == 0) ^ (dy == 0))
						&& isPathClear(fromFile, fromRank, toFile, toRank,
								false)) {
					result = true;
				}
			}
			break;
		case 6: // pawn
			// Non-captures
			if (targetPiece == emptyPieceCode) {
				if (dx == 0) {
					// The double step needs an unmoved pawn and both squares ahead empty.
					if (dy == forward2 && moveCounts[fromFile][fromRank] == 0) {
						if (isPathClear(fromFile, fromRank, toFile, toRank,
								true))
							result = true;
					} else if (dy == forward) {
						result = true;
					}
				} else {
					// Check for en passant capture
					if (x == 1 && dy == forward
							&& pieceTypeAt(toFile, fromRank) == 6
							&& toFile == lastToFile && fromRank == lastToRank
							&& Math.abs(lastToRank - lastFromRank) == 2
							&& moveCounts[toFile][fromRank] == 1) {
						// Sneaky en passant capture
						result = true;
						// The captured pawn stands beside the mover, on the target file and the
						// starting rank, not on the empty target square.
						captureRow = toFile;
						captureCol = fromRank;
						enPassantPending = true;
					}
				}
			} else {
				// Capture with pawn moving the normal direction
				if (dy == forward && x == 1) {
					result = true;
					captureRow = toFile;
					captureCol = toRank;
				}
			}
			// Promotion is flagged when a pawn reaches the far rank in its direction: rank 0 for
			// the local side, rank 7 for the other.
			promotionRank = (forward == 1 && toRank == 7)
					|| (forward == -1 && toRank == 0);
			break;
		}
		// Pieces other than pawns capture whatever stands on the target square
		if (myPiece != 6 && board[toFile][toRank] != emptyPieceCode) {
			// Pieces other than pawns capture whatever stands on the target square.
			captureRow = toFile;
			captureCol = toRank;
		}
		return result;
	}

	/** True if the path between two squares is clear */
	private boolean isPathClear(int x1, int y1, int x2, int y2,
			boolean allowCap) {
		boolean result = true;
		// Both squares must share a rank, file or diagonal, or the unit-step walk below never
		// meets the target. Only the squares strictly between the endpoints are tested.
		int dx = x2 - x1;
		int dy = y2 - y1;
		// A move onto the same square has no path to check
		if (dx == 0) {
			if (dy == 0) {
				return true;
			}
		} else
			dx = dx / Math.abs(dx);
		// Reduce the direction to single steps
		if (dy != 0)
			dy = dy / Math.abs(dy);
		int x = x1 + dx;
		int y = y1 + dy;
		// Test all between tiles to determine if path is clear
		while (x != x2 || y != y2) {
			if (board[x][y] == emptyPieceCode) {
				// Square is clear, keep going
				x += dx;
				y += dy;
			} else {
				// We hit a piece, stop the test
				result = false;
				x = x2;
				y = y2;
			}
		}
		// With allowCap set, the target square must also be empty; the pawn double step relies on
		// this.
		if (allowCap) {
			// The target square itself must be empty too
			if (board[x2][y2] != emptyPieceCode)
				result = false;
		}
		return result;
	}

	/** Returns true if the side is under check */
	public boolean isInCheck(int side) {
		boolean inCheck = false;
		// swap sides, since we are seeing if the side we test is in check
		side = 1 - side;
		// isLegalMove overwrites these fields; they are restored at the end so a check test leaves
		// the pending move's state intact.
		int oldCaptureRow = captureRow;
		int oldCaptureCol = captureCol;
		boolean oldCastlingPending = castlingPending;
		boolean oldPromotionRank = promotionRank;
		// Pawn direction follows the attacker: true when the attacking side is the local one.
		boolean iAmWhite = (side == game.getMySide());
		int kingPiece = 1; // king
		int x = 0;
		int y = 0;
		boolean searching = true;
		// Find the king of the tested side
		if (side == 0)
			kingPiece += maxPieceCode;
		// Expects the tested side's king to be on the board.
		while (searching) {
			if (board[x][y] == kingPiece) {
				searching = false;
			} else {
				x++;
				if (x >= 8) {
					x = 0;
					y++;
					searching = !(y >= 8);
				}
			}
		}
		int kingFile = x;
		int kingRank = y;
		searching = true;
		// Scan all pieces
		x = y = 0;
		while (searching) {
			// Only check pieces that belong to the enemy
			if (sideAt(x, y) == side) {
				// See if piece can move to 'king' square
				if (isLegalMove(x, y, kingFile, kingRank, iAmWhite)) {
					searching = false;
					inCheck = true;
				}
			}
			if (searching) {
				x++;
				if (x >= 8) {
					x = 0;
					y++;
					if (y >= 8) {
						searching = false;
					}
				}
			}
		}
		// Replace the state of captures and stuff from isLegalMove
		captureRow = oldCaptureRow;
		captureCol = oldCaptureCol;
		castlingPending = oldCastlingPending;
		promotionRank = oldPromotionRank;
		return inCheck;
	}

	/** Returns whether the given side is in checkmate **/
	private boolean checkForMate(int side) {
		// Returns true whenever no legal move leaves the side out of check, including when it is
		// not in check at all. Callers tell the two cases apart with isInCheck.
		boolean mate = true;
		// What side are WE?
		boolean myTurn = (side == game.getMySide());
		int[][] boardCopy = new int[8][8];
		int[][] moveCopy = new int[8][8];
		for (int sx = 0; sx < 8; sx++) {
			for (int sy = 0; sy < 8; sy++) {
				// Piece of the tested side found, let's see where it can move
				if (sideAt(sx, sy) == side) {
					// Snapshot taken per piece, so every trial move below is undone from the same
					// position.
					copyBoardState(boardCopy, moveCopy, board, moveCounts);
					for (int tx = 0; tx < 8; tx++) {
						for (int ty = 0; ty < 8; ty++) {
							if (sideAt(tx, ty) != side) {
								// Is it a legal move?
								if (isLegalMove(sx, sy, tx, ty, myTurn)) {
									// If the side can block check or move
									// a king out of it, it isn't mated.
									movePiece(sx, sy, tx, ty, captureRow,
											captureCol);
									if (!isInCheck(side)) {
										// We found an escape
										mate = false;
										// Pushing all four loop variables to 8 leaves every loop
										// at once.
										sx = 8;
										sy = 8;
										tx = 8;
										ty = 8;
									}
									// Revert the move to calculate the next
									copyBoardState(board, moveCounts,
											boardCopy, moveCopy);
								}
							}
						}
					} // end search for valid target
				}
			}
		}
		// If no moves are available, then it's mate
		checkmated = mate;
		return mate;
	}

	/** Returns true if the castle move is legal */
	public boolean canCastle(int fromFile, int fromRank, int toFile, int toRank) {
		boolean result = true;
		// fromFile, fromRank are always the king
		// and to[] are always the rook.

		// Make sure both pieces are on home row and have not moved
		int side = sideAt(fromFile, fromRank);
		// The local side's home rank is 7 and the other side's is 0, matching the rotated layout
		// from resetBoard.
		int homeRank = (game.getMySide() == side) ? 7 : 0;
		result = (fromRank == homeRank && toRank == homeRank
				&& sideAt(toFile, toRank) == side
				&& moveCounts[fromFile][fromRank] == 0
				&& moveCounts[toFile][toRank] == 0 && isPathClear(fromFile,
				fromRank, toFile, toRank, false));

		// If still a maybe, check if we're in check -- and if the path is safe
		if (result) {
			// Move the king one square at a time and test for check
			// on each step, then restore the home row
			int kingXDir = -1; // left
			int n = 0;
			int kingX = fromFile;
			if (fromFile < toFile)
				kingXDir = 1; // right
			// The trial steps below overwrite what they pass, the rook included, so the home rank
			// is saved and restored in full.
			int[] origRow = new int[8];
			int[] origMoveRow = new int[8];
			// Create a copy of the king row
			for (int i = 0; i < 8; i++) {
				origRow[i] = board[i][homeRank]; // save in case we mess board
				origMoveRow[i] = moveCounts[i][homeRank];
			}

			// Tests the king's starting square and the next two squares toward the rook.
			while (n < 3) {
				result = !isInCheck(side);
				if (!result)
					n = 3; // the king passes through check, stop
				movePiece(kingX, fromRank, kingX + kingXDir, fromRank, -1, -1);
				kingX = kingX + kingXDir;
				n++;
			}
			// Restore rows
			for (int i = 0; i < 8; i++) {
				board[i][homeRank] = origRow[i]; // put back in case we messed
													// board
				moveCounts[i][homeRank] = origMoveRow[i];
			}
		}
		return result;
	}

	/** Returns whether piece selected castles */
	public boolean isCastleMove() {
		boolean result = false;
		if (fromFile >= 0 && fromRank >= 0 && toFile >= 0 && toRank >= 0) {
			if (sideAt(fromFile, fromRank) == sideAt(toFile, toRank)) {
				if ((pieceTypeAt(fromFile, fromRank) == rookCode && pieceTypeAt(
						toFile, toRank) == 1)
						|| (pieceTypeAt(fromFile, fromRank) == 1 && pieceTypeAt(
								toFile, toRank) == rookCode))
					result = true;
			}
		}
		return result;
	}

	/** Change the selected piece */
	public void setSelected(int x, int y) {
		fromFile = x;
		fromRank = y;
		pieceSelected = true;
		repaint();
	}

	/** Clear the selected square */
	public void clearSelected() {
		if (pieceSelected) {
			pieceSelected = false;
			repaint();
		}
	}

	/** Change the target square */
	public void setTarget(int x, int y) {
		toFile = x;
		toRank = y;
		targetSelected = true;
		repaint();
	}

	/** Clear the target square */
	public void clearTarget() {
		if (targetSelected) {
			targetSelected = false;
			repaint();
		}
	}

	/** Actually perform the move, return true if it was not completed */
	public boolean makeMove(boolean myTurn) {
		boolean result = false;
		// Legality is computed first because it sets castlingPending and the capture square. The
		// description is built before anything moves, since it reads the pieces on both squares.
		boolean mj = isLegalMove(fromFile, fromRank, toFile, toRank, myTurn);
		pendingSound = -1;
		targetSelected = false;
		// First, create the move description
		String moveDesc = describeMove(myTurn);
		if (castlingPending) {
			// If the from-piece is a rook, swap the squares
			// and then carry-on
			if (pieceTypeAt(fromFile, fromRank) == rookCode) {
				// After the swap, from is always the king and to the rook.
				int tempFile = toFile;
				toFile = fromFile;
				fromFile = tempFile;
				int tempRank = toRank;
				toRank = fromRank;
				fromRank = tempRank;
			}

			// Determine whether King-castle or Queen-castle
			if (Math.abs(fromFile - toFile) == 3) {
				// Then king-side
				moveDesc = "0-0";
			} else {
				moveDesc = "0-0-0";
			}

			int xDir = -1; // Move king LEFT
			if (fromFile < toFile)
				xDir = 1; // Move king RIGHT
			// The king moves two squares toward the rook, and the rook lands on the square it
			// crossed. Example: king on file 4, rook on file 7 gives king to 6 and rook to 5.
			movePiece(fromFile, fromRank, fromFile + (2 * xDir), fromRank, -1,
					-1);
			movePiece(toFile, toRank, fromFile + (xDir), toRank, -1, -1);
			pieceSelected = false;
		} else {
			if (mj == true) {
				if (myTurn) {
					// Make sure it doesn't leave our king in check
					int myTeam = sideAt(fromFile, fromRank);
					// Make a temp. copy of the values
					int[][] boardCopy = new int[8][8];
					int[][] moveCopy = new int[8][8];
					// The move is tried on the real board and undone from these copies if it
					// leaves our own king in check.
					int failCaptureRow = captureRow;
					int failCaptureCol = captureCol;
					for (int x = 0; x < 8; x++) {
						for (int y = 0; y < 8; y++) {
							boardCopy[x][y] = board[x][y];
							moveCopy[x][y] = moveCounts[x][y];
						}
					}
					// Try the move
					movePiece(fromFile, fromRank, toFile, toRank, captureRow,
							captureCol);
					boolean inCheck = isInCheck(myTeam);
					if (inCheck) {
						// reset board, play bad-move sound
						result = true;
						pendingSound = 14;
						captureRow = failCaptureRow;
						captureCol = failCaptureCol;
						// Copy the board values back from copy
						for (int x = 0; x < 8; x++) {
							for (int y = 0; y < 8; y++) {
								board[x][y] = boardCopy[x][y];
								moveCounts[x][y] = moveCopy[x][y];
							}
						}
					} else {
						pieceSelected = false;
						// The pawn stays on the target square and true is returned so the turn
						// does not end. promotePawn finishes the move once a piece is picked.
						if (promotionRank) {
							// Keep last move, but don't send
							promoting = true;
							promotionDesc = moveDesc;
							promotionPicker.setTouchMode(true);
							result = true;
							pendingSound = 20;
						} else {
							// Test whether the enemy is in checkmate
							boolean mate = checkForMate(1 - game.getMySide());
							// One "+" marks check; a second marks mate.
							if (isInCheck(1 - game.getMySide())) {
								moveDesc += "+";
								if (mate) {
									moveDesc += "+";
								}
							} else if (mate) {
								pendingSound = 22;
							}
						}
					}
				} else {
					// make move for enemy
					int enemySide = game.getMySide();
					pieceSelected = false;
					movePiece(fromFile, fromRank, toFile, toRank, captureRow,
							captureCol);
					// The promoted code arrives already in board coding from setMove and replaces
					// the pawn.
					if (promotedPiece != -1) {
						board[toFile][toRank] = promotedPiece;
						moveCounts[toFile][toRank] = 0;
						moveDesc += pieceLabels[promotedPiece];
					}
					boolean mate = checkForMate(game.getMySide());
					if (isInCheck(game.getMySide())) {
						// **** Play Check sound
						pendingSound = 11;
						moveDesc += "+";
						if (mate) {
							moveDesc += "+";
							pendingSound = 12;
						}
					} else if (mate) {
						// **** Play checkmate sound
						pendingSound = 21;
					}

				}
			} else {
				// bad move, illegal place
				result = true;
				pendingSound = 15;
			}
		}
		// Only a completed move is recorded as the last move and ends the turn.
		if (!result) {
			// Save the last move for later
			game.showInfo(game.getCurrentTurn(), moveDesc);
			promotedPiece = -1;
			hasLastMove = true;
			lastFromFile = fromFile;
			lastFromRank = fromRank;
			lastToFile = toFile;
			lastToRank = toRank;
			game.endTurn();
		}
		repaint();
		return result;
	}

	/** Move a piece and perform any needed conversions */
	private void movePiece(int fromFile, int fromRank, int toFile, int toRank,
			int captureRow, int captureCol) {
		if (captureRow > -1 || captureCol > -1) {
			// Capture or en passant
			board[captureRow][captureCol] = emptyPieceCode;
			moveCounts[captureRow][captureCol] = 0;
		}
		// The capture square is cleared first, so en passant removes the pawn beside the target.
		// The moved piece's count increases by one; an unmoved pawn arrives with count 1, which
		// the en passant test looks for.
		board[toFile][toRank] = board[fromFile][fromRank];
		board[fromFile][fromRank] = emptyPieceCode; // vacate
		// The moved piece carries its move count plus one
		moveCounts[toFile][toRank] = ++moveCounts[fromFile][fromRank];
		moveCounts[fromFile][fromRank] = 0;
	}

	/** Promote the pawn at toFile, toRank (its target) */
	public void promotePawn(int whichPiece) {
		String descBuffer = promotionDesc;
		// whichPiece 0 to 3 maps to codes 2 to 5, the order in which initBoard draws the picker;
		// side 1 adds maxPieceCode.
		int piece = whichPiece + 2;
		if (sideAt(toFile, toRank) == 1) {
			// The pawn belongs to side 1
			piece = piece + maxPieceCode;
		}
		board[toFile][toRank] = piece;
		moveCounts[toFile][toRank] = 0;
		promotedPiece = piece;
		descBuffer += pieceLabels[piece];
		boolean mate = checkForMate(1 - game.getMySide());
		if (isInCheck(1 - game.getMySide())) {
			descBuffer += "+";
			if (mate) {
				descBuffer += "+";
			}
		} else if (mate) {
			// **** play checkmate sound
			pendingSound = 22;
		}
		game.showInfo(game.getCurrentTurn(), descBuffer);
		// With lastToFile at -1, no en passant test can match against this move.
		lastToRank = -1;
		lastToFile = -1;
		promoting = false;
		promotionPicker.setTouchMode(false);
		game.endTurn();
		repaint();
	}

	/** Returns a description of the last move */
	public String describeMove(boolean mine) {
		int vfrom = fromFile;
		int vfromRank = fromRank;
		int vto = toFile;
		int vtoRank = toRank;
		// Board coordinates are display coordinates, so the black player's are turned back before
		// naming. Example: with empty labels for pawn and empty square, file 4 rank 6 to file 4
		// rank 4 as white reads "e2 e4".
		if (game.isBlack()) {
			vfrom = 7 - fromFile;
			vfromRank = 7 - fromRank;
			vto = 7 - toFile;
			vtoRank = 7 - toRank;
		}
		String capturePrefix = " ";
		if (captureRow > -1 && captureCol > -1) {
			// Capture or en passant
			capturePrefix = "x";
		}
		String mdb = pieceLabels[board[fromFile][fromRank]] + fileNames[vfrom]
				+ rankNames[vfromRank] + capturePrefix
				+ pieceLabels[board[toFile][toRank]] + fileNames[vto]
				+ rankNames[vtoRank];
		if (enPassantPending) {
			mdb += " e.p.";
		}
		return mdb;
	}

	/** Returns the move as a #-separated string */
	public String serializeMove() {
		// This is the inverse of setMove: the non-white player's coordinates are turned back, so
		// file 1 is sent as 6.
		if (game.isWhite()) {
			moveString = String.valueOf(fromFile) + "#" + String.valueOf((fromRank))
					+ "#" + String.valueOf(toFile) + "#" + String.valueOf(toRank)
					+ "#" + String.valueOf(promotedPiece);
		} else {
			moveString = String.valueOf(7 - fromFile) + "#"
					+ String.valueOf(7 - (fromRank)) + "#"
					+ String.valueOf((7 - toFile)) + "#"
					+ String.valueOf((7 - toRank)) + "#"
					+ String.valueOf(promotedPiece);
		}
		return moveString;
	}

	/** Set the images used by the BoardPanel */
	public void setImages(Image[] images) {
		// images[1..12] are the pieces by board code, and images[13] and images[14] the two square
		// images; index 0 is not read.
		for (int i = 1; i < maxPieceCode * 2 + 1; i++) {
			pieceImages[i] = images[i];
		}
		squareImages[0] = images[maxPieceCode * 2 + 1];
		squareImages[1] = images[maxPieceCode * 2 + 2];
	}

	public void update(Graphics currentGraphics) {
		// Painting without AWT's default clear, since the whole panel is drawn from the offscreen
		// image.
		paint(currentGraphics);
	}

	// Try not to mess with 'currentGraphics' since it's the canvas!
	public synchronized void paint(Graphics currentGraphics) {
		if (notReady) {
			return;
		}
		int x, y;
		if (dragging) {
			// If dragging, just copy the Image
			offscreenGraphics.drawImage(snapshotImage, 0, 0, this);
		} else {
			// Repaint the whole thing, blank it out
			offscreenGraphics.setColor(Color.lightGray);
			offscreenGraphics.fillRect(0, 0, 392, 439);

			// Redraw the board if necessary
			if (boardDirty) {
				offscreenGraphics.drawImage(boardImage, 0, 0, this);
			}

			// Draw the pieces
			if (showCoordinates) {
				for (x = 0; x < 8; x++) {
					for (y = 0; y < 8; y++) {
						if (board[x][y] > 0) {
							offscreenGraphics.drawImage(pieceImages[board[x][y]],
									boardOffsetX + x * squareSize, boardOffsetY
											+ y * squareSize, this);
						}
					}
				}
			}

			// Draw the last move (if any)
			if (hasLastMove) {
				offscreenGraphics.setColor(lastFromColor);
				drawSquareOutline(boardOffsetX + lastFromFile * squareSize,
						boardOffsetY + lastFromRank * squareSize,
						squareSize - 2, squareSize - 2, offscreenGraphics);
				offscreenGraphics.setColor(lastToColor);
				drawSquareOutline(boardOffsetX + lastToFile * squareSize,
						boardOffsetY + lastToRank * squareSize, squareSize - 2,
						squareSize - 2, offscreenGraphics);
			}

			// Draw selected square
			x = boardOffsetX + fromFile * squareSize;
			y = boardOffsetY + fromRank * squareSize;
			if (pieceSelected) {
				offscreenGraphics.setColor(selectedColor);
				drawSquareOutline(x, y, squareSize - 2, squareSize - 2,
						offscreenGraphics);
			} else {
				if (!boardDirty) {
					// Remove selection without redrawing the whole board
					offscreenGraphics.drawImage(
							squareImages[(fromFile ^ fromRank) & 1], x, y, this);
					// Mark boardDirty
					boardDirty = true;
					if (showCoordinates && board[fromFile][fromRank] > 0) {
						// Redraw the piece in the square
						offscreenGraphics.drawImage(pieceImages[board[fromFile][fromRank]],
								x, y, this);
					}
				}
			}

			// Draw the statusbar
			offscreenGraphics.setColor(statusBarColor);
			offscreenGraphics.fillRect(0, 394, 391, 20);
			offscreenGraphics.setColor(Color.lightGray);
			offscreenGraphics.draw3DRect(0, 394, 391, 20, false);
			offscreenGraphics.setColor(Color.black);
			offscreenGraphics.setFont(labelFont);
			offscreenGraphics.drawString(statusText, statusTextX, 409);

			// If promoting, draw the piece options to choose from
			if (promoting) {
				// Indexes by side, so getMySide must return 0 or 1.
				offscreenGraphics.drawImage(promoteImages[game.getMySide()], promoteX,
						promoteY, this);

				// Draw the target in the Board (On top of everything)
				offscreenGraphics.setColor(targetColor);
				offscreenGraphics.drawRect(boardOffsetX + toFile * squareSize,
						boardOffsetY + toRank * squareSize, squareSize - 2,
						squareSize - 2);
			}
		}
		// Draw selected target square
		x = boardOffsetX + toFile * squareSize;
		y = boardOffsetY + toRank * squareSize;
		if (targetSelected) {
			if (targetIsOwn) {
				offscreenGraphics.setColor(selectedColor);
			} else {
				offscreenGraphics.setColor(targetColor);
			}
			drawSquareOutline(x, y, squareSize - 2, squareSize - 2,
					offscreenGraphics);
		} else {
			if (!boardDirty) {
				// Remove selection without redrawing the whole board
				offscreenGraphics
						.drawImage(squareImages[(toFile ^ toRank) & 1], x, y, this);
				// Mark boardDirty
				boardDirty = true;
				if (showCoordinates && board[fromFile][fromRank] > 0) {
					// Redraw the piece in the square
					offscreenGraphics.drawImage(pieceImages[board[fromFile][fromRank]],
							x, y, this);
				}
			}
		}
		// Draw picked-up piece
		if (dragging) {
			offscreenGraphics.drawImage(pieceImages[draggedPiece], dragX, dragY,
					this);
		}
		currentGraphics.drawImage(offscreenImage, 0, 0, this);
	}

	/**
	 * The inner rectangle gives a two-pixel border. drawRect covers width + 1 pixels, so 43 fits
	 * inside a 45-pixel square.
	 */
	private void drawSquareOutline(int x, int y, int width, int height,
			Graphics g) {
		// Draws a two-pixel 'border' in g at specified position
		g.drawRect(x, y, width, height);
		g.drawRect(x + 1, y + 1, width - 2, height - 2);
	}

	/** Draws the empty board in cache */
	public void drawBoard(boolean redrawPieces) {
		showCoordinates = redrawPieces;
		Graphics g = boardImage.getGraphics();
		g.setColor(new Color(0x808080));
		g.fillRect(0, 0, 392, 392);
		g.setColor(Color.black);
		g.setFont(labelFont);
		// Draw squares
		for (int xT = 0; xT < 8; xT++) {
			for (int yT = 0; yT < 8; yT++) {
				int sx = xT*squareSize+boardOffsetX;
				int sy = yT*squareSize+boardOffsetY;
				// The parity of file + rank picks the square image; (0, 0) uses index 0.
				g.drawImage(squareImages[(xT ^ yT) & 1], sx, sy, this);
			}
			if (redrawPieces) {
				if (game.isWhite()) {
					g.drawString(rankNames[xT], 5, boardOffsetX + 26 + xT * squareSize);
					g.drawString(fileNames[xT], boardOffsetX + 20 + xT * squareSize,
							387);
				} else {
					// For the black player the labels run in reverse, on the opposite edges.
					g.drawString(rankNames[7 - xT], 381, boardOffsetX + 26 + xT
							* squareSize);
					g.drawString(fileNames[7 - xT], boardOffsetX + 20 + xT
							* squareSize, 11);
				}
			}
		}
		repaint();
	}

	/** Start a piece drag */
	public boolean startDrag(int file, int rank) {
		if (sideAt(file, rank) == game.getMySide()) {
			showCoordinates = true;
			boardDirty = true;
			// Take a snapshot of the current offscreenImage
			Graphics snapshot = snapshotImage.getGraphics();
			paint(snapshot);
			snapshot.dispose();
			draggedPiece = board[file][rank];
			return true;
		} else {
			return false;
		}
	}

	/** Continue dragging the piece */
	public void moveDrag(int x, int y) {
		// 22 is half of the 45-pixel piece, which centres the piece under the pointer.
		dragX = x - 22;
		dragY = y - 22;
		dragging = true;
		repaint();
	}

	/** Stop a piece drag */
	public void endDrag() {
		dragging = false;
		repaint();
	}

	// Board panel constructor
	public ChessBoardPanel(SpinChess parentGame) {
		game = parentGame;

		// -1 means no square, so isCastleMove returns false before anything is selected.
		toRank = -1;
		toFile = -1;
		fromRank = -1;
		fromFile = -1;
		setBackground(Color.lightGray);
	}

}
