/*
 * Routes mouse events for a chess board and a side panel: events on the board drive hovering,
 * square picking and dragging, and others go to the side panel's scroll and press handling with x
 * shifted. A move is made in two clicks: the first stores pickedCol/pickedRow, a click on another
 * square goes to the game's handleClick, and clicking the picked square again cancels. In touch
 * mode the pointer instead chooses among rectangles added through addRegion, and a press passes
 * that index to promotePawn. updateCursor both sets the cursor and, through selectSquare and
 * commitMove, updates the board's highlight.
 */
package calronix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Panel;

public class GamePanel extends Panel {

    public SpinChess game;
    public ChessBoardPanel board;
    public MoveListPanel sidePanel;

    public int originX = 16;
    public int originY = 16;
    public int cellSize = 45;

    public int hoverCol = -1;
    public int hoverRow = -1;
    public int pickedCol = -1;
    public int pickedRow = -1;
    public int mouseX;
    public int mouseY;

    /**
     * 1 while the pointer is off the board, 0 while it is on it; a switch in either direction
     * updates the cursor.
     */
    public int state = 1;

    /**
     * Region corners for touch mode, with room for four; inRegion treats the edges as inside.
     */
    public int[] regionX1 = new int[4];
    public int[] regionY1 = new int[4];
    public int[] regionX2 = new int[4];
    public int[] regionY2 = new int[4];
    public int regionCount = 0;
    public int selectedRegion = -1;

    /**
     * True once a square is picked, so the next valid click names the target.
     */
    public boolean selected = false;
    public boolean interactive = false;
    public boolean dragging = false;
    public boolean touchMode = false;
    /**
     * Result of the last selectSquare call made from updateCursor.
     */
    public boolean moveOk = false;

    /**
     * Example: (10, 20, 30, 40) spans x 10 to 40 and y 20 to 60; at most four calls fit in the
     * arrays.
     */
    public void addRegion(int x, int y, int w, int h) {
        regionX1[regionCount] = x;
        regionY1[regionCount] = y;
        regionX2[regionCount] = x + w;
        regionY2[regionCount] = y + h;
        regionCount++;
    }

    private boolean inRegion(int i) {
        return mouseX >= regionX1[i]
                && mouseX <= regionX2[i]
                && mouseY >= regionY1[i]
                && mouseY <= regionY2[i];
    }

    @Override
	public boolean handleEvent(Event evt) {
        // mouseY is taken from every event, while mouseX is set per branch and shifted by 392 for
        // the side panel.
        mouseY = evt.y;

        if (evt.target == board) {
            if (state == 1) {
                state = 0;
                updateCursor();
            }
            mouseX = evt.x;

            if (touchMode) {
                // selectedRegion becomes the first region under the pointer, or -1 if none, and
                // the cursor changes only when that index changes.
                if (evt.id == Event.MOUSE_MOVE) {
                    int i;
                    for (i = 0; i < regionCount && !inRegion(i); i++) {
                        // find the region under the pointer
                    }
                    if (i == regionCount) {
                        i = -1;
                    }
                    if (i != selectedRegion) {
                        selectedRegion = i;
                        updateCursor();
                    }
                    return true;
                }
                // The chosen region index goes to promotePawn.
                if (evt.id == Event.MOUSE_DOWN && selectedRegion > -1) {
                    board.promotePawn(selectedRegion);
                }
            } else if (evt.id == Event.MOUSE_MOVE) {
                // Example: mouseX 116 with origin 16 and size 45 gives column (116 - 16) / 45 = 2.
                // The margin left of or above the board gives -1, no square.
                int col = Math.floorDiv(mouseX - originX, cellSize);
                // A square change updates the cursor, and with it the highlight, only while input
                // is enabled.
                int row = Math.floorDiv(mouseY - originY, cellSize);
                if (col != hoverCol || row != hoverRow) {
                    hoverCol = col;
                    hoverRow = row;
                    if (interactive) {
						updateCursor();
					}
                }
            } else if (evt.id == Event.MOUSE_DRAG) {
                int col = (mouseX - originX) / cellSize;
                int row = (mouseY - originY) / cellSize;
                if (dragging) {
                    board.moveDrag(mouseX, mouseY);
                    if (col != hoverCol || row != hoverRow) {
                        hoverCol = col;
                        hoverRow = row;
                        if (interactive) {
							updateCursor();
						}
                    }
                } else if (interactive) {
                    // A drag that begins on a square startDrag accepts clears the click pick, and
                    // later drag events move the dragged piece.
                    if (board.startDrag(col, row)) {
						pickedCol = -1;
						pickedRow = -1;
						dragging = true;
					}
                }
            } else if (evt.id == Event.MOUSE_DOWN) {
                if (interactive) {
					confirmSelection();
				}
            } else if (evt.id == Event.MOUSE_UP && dragging) {
                // Handled only after a drag was started.
                dragging = false;
                board.endDrag();
                if (interactive) {
					confirmSelection();
				}
            }

        } else {
            // Leaving the board drops the hover, the highlight and any pick.
            if (state == 0) {
                state = 1;
                hoverCol = -1;
                hoverRow = -1;
                updateCursor();
                board.clearSelected();
                selected = false;
            }

            mouseX = evt.x - 392;
            if (evt.id == Event.MOUSE_DOWN) {
                sidePanel.handleScrollClick(mouseX, mouseY);
            } else if (evt.id == Event.MOUSE_UP) {
                sidePanel.clearPressed(mouseX, mouseY);
            }
        }

        return true;
    }

    /**
     * Cursor codes are Frame constants: default, wait while it is not this player's turn, hand
     * where a click would pick or move.
     */
    public void updateCursor() {
        int shape = Frame.DEFAULT_CURSOR;

        if (state == 0 && game.isGameRunning()) {
            if (game.isMyTurn() && interactive) {
                if (touchMode) {
                    if (selectedRegion > -1) {
						shape = Frame.HAND_CURSOR;
					}
                } else {
                    // selectSquare gets the hovered square and whether a piece is already picked;
                    // commitMove then shows or clears the matching highlight.
                    moveOk = board.selectSquare(hoverCol, hoverRow, selected);
                    commitMove();
                    if (moveOk) {
						shape = Frame.HAND_CURSOR;
					}
                }
            } else {
                shape = Frame.WAIT_CURSOR;
            }
        }

        game.setCursor(shape);
    }

    /**
     * Turning input on clears the pick and turning it off sets selected; the cursor is recomputed
     * at once.
     */
    public void setInteractive(boolean flag) {
        interactive = flag;
        selected = !flag;
        updateCursor();
    }

    public void setTouchMode(boolean flag) {
        touchMode = flag;
    }

    /**
     * With a pick, the hovered square becomes or stops being the target; without one, it becomes
     * or stops being the selected square.
     */
    private void commitMove() {
        if (moveOk) {
            if (selected) {
                board.setTarget(hoverCol, hoverRow);
            } else {
                board.setSelected(hoverCol, hoverRow);
            }
        } else if (selected) {
            board.clearTarget();
        } else {
            board.clearSelected();
        }
    }

    /**
     * Clicking the picked square again cancels back to nothing picked, and any other square is
     * passed to the game; without a pick, a square that selectSquare accepts becomes the pick.
     */
    public void confirmSelection() {
        if (selected) {
            if (hoverCol == pickedCol && hoverRow == pickedRow) {
                board.clearTarget();
                selected = false;
                moveOk = false;
                return;
            }
            game.handleClick(hoverCol, hoverRow);
        } else if (board.selectSquare(hoverCol, hoverRow, false)) {
            selected = true;
            pickedCol = hoverCol;
            pickedRow = hoverRow;
        }
    }

    @Override
	public Dimension preferredSize() {
        return new Dimension(562, 438);
    }

    @Override
	public Dimension minimumSize() {
        return new Dimension(562, 438);
    }

    public GamePanel(SpinChess game,
                          ChessBoardPanel board,
                          MoveListPanel sidePanel) {
        this.game = game;
        this.board = board;
        this.sidePanel = sidePanel;

        setBackground(Color.lightGray);
        setLayout(new BorderLayout(0, 0));
        add("West", board);
        add("East", sidePanel);
    }
}
