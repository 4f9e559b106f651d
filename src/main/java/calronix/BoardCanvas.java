/*
 * Draws and animates a grid of cells, each a MarkerTrail, for the chain-reaction game, and applies
 * moves to them. The constructor sizes the panel at 50 pixels per cell and leaves it suspended.
 * setImages must then supply the images before initBoard lays out and links the cells, builds two
 * filtered player images and starts the animator thread, after which painting is allowed. A move
 * arrives as an "x#y" string through setMove and is applied by applyMove. Overflowing cells are
 * handled through the moveFrom/moveTo pairs that resolveTurn queues and commitMoves applies, while
 * ControlPanel drives the animation steps and the animator thread sleeps, times the flash and
 * repaints.
 */
package calronix;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.image.FilteredImageSource;
import java.util.StringTokenizer;

public class BoardCanvas extends Panel implements Runnable {

    public ChainReaction game;
    public ControlPanel controller;

    public Thread animator;
    public Image buffer;
    public Image background;
    public int width;
    public int height;
    /**
     * One MarkerTrail per cell in row-major order, so cell (r, c) sits at index r * cols + c; the
     * array is sized in the constructor and filled in initBoard.
     */
    public MarkerTrail[] orbs;
    public int orbCount;
    public int marginX;
    public int marginY;
    public int cols;
    public int rows;
    /**
     * Parallel arrays of queued transfers: entry i moves one marker from cell moveFrom[i] to cell
     * moveTo[i], and moveCount is the number of live entries, reset by clearMoves and resetBoard.
     */
    public int[] moveFrom;
    public int[] moveTo;
    public int moveCount;
    /**
     * Fraction of the way, from 0 to 1, that each queued marker has travelled; set by
     * stepAnimation and read in paint.
     */
    public double animProgress;
    /**
     * Index into effectImages for the current step, or -1 when no effect image is drawn.
     */
    public int animFrame;
    public boolean backgroundValid;

    public Color frameColor;
    public Color textColor;
    public Color backgroundColor;
    public Color[] playerColors;

    public FontMetrics fontMetrics;
    public Image orbImage;
    public Image overlayImage;
    public Image[] playerImages;
    public Image[] filteredImages;
    public Image[] effectImages;
    public Image statusImage;
    public Image titleImage;
    public Image hoverImage;

    public int hoverX;
    public int hoverY;
    public int playerMarkerY;
    /**
     * Cell outlined after a placement, -1 for none; the animator thread clears it once delayMillis
     * runs out.
     */
    public int flashOrb;
    public int selectedOrb;
    public int hoveredOrb;

    public String moveInput;
    public boolean isRemote;
    public int turnCount;
    public int inputX;
    public int inputY;
    public int inputOrb;
    public int sleepMillis;
    public int delayMillis;
    public int animStopFrame;
    public boolean animating;
    /**
     * Handshake with the animator thread: stepAnimation accepts a step only while this is true and
     * then clears it, and run sets it back after repainting.
     */
    public boolean stepReady;
    /**
     * True from construction until initBoard finishes; paint and renderBackground return at once
     * meanwhile.
     */
    public boolean suspended;
    public volatile boolean running;

    /**
     * Requires setImages to have run, since it reads orbImage, overlayImage and playerImages, and
     * must be called only once because it starts the animator thread.
     */
    public void initBoard(ControlPanel controller) {
        this.controller = controller;
        backgroundValid = false;
        animating = false;
        playerMarkerY = -1;

        // Create orb objects and wire up the board layout.
        for (int i = 0; i < orbCount; i++) {
            orbs[i] = new MarkerTrail(this, 0);
        }
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int idx = r * cols + c;

                // The orientation value depends on the cell's edge or corner position.
                int corner;
                // Example of the value chosen: in the top row the first and middle cells get 1 and
                // the last gets 2; in the bottom row the first gets 0 and the rest 3; in other
                // rows the first column gets 0 and the rest 2.
                if (r == 0) {
                    if (c == 0) {
                        corner = 1;
                    } else {
                        corner = (c == cols - 1) ? 2 : 1;
                    }
                } else if (r == rows - 1) {
                    if (c == 0) {
                        corner = 0;
                    } else {
                        corner = 3;
                    }
                } else {
                    if (c == 0) {
                        corner = 0;
                    } else {
                        corner = 2;
                    }
                }

                // Each cell is 50 pixels square, offset by the margins; cell row 2, column 3 with
                // margins 1 and 60 starts at (151, 160).
                orbs[idx].setCorners(marginX + 50 * c, marginY + 50 * r, corner);

                // Connect to adjacent orbs.
                if (c - 1 > 0) {
                    orbs[idx].addId(idx - 1);
                    orbs[idx - 1].addId(idx);
                }
                if (c + 1 < cols) {
                    orbs[idx].addId(idx + 1);
                    orbs[idx + 1].addId(idx);
                }
                if (r - 1 > 0) {
                    orbs[idx].addId(idx - cols);
                    orbs[idx - cols].addId(idx);
                }
                if (r + 1 < rows) {
                    orbs[idx].addId(idx + cols);
                    orbs[idx + cols].addId(idx);
                }

                orbs[idx].setImages(orbImage, marginX + 50 * c, marginY + 50 * r, overlayImage);
            }
        }

        moveFrom = new int[orbCount * 4];
        moveTo = new int[orbCount * 4];
        moveCount = 0;
        animProgress = 0.0;
        flashOrb = -1;
        selectedOrb = -1;

        // MarkerTrail serves here as the ImageFilter for FilteredImageSource, and the same filter
        // instance produces both filtered player images.
        MarkerTrail filter = new MarkerTrail(this, 128);
        FilteredImageSource src = new FilteredImageSource(playerImages[0].getSource(), filter);
        filteredImages[0] = createImage(src);

        FilteredImageSource src2 = new FilteredImageSource(playerImages[1].getSource(), filter);
        filteredImages[1] = createImage(src2);

        animator.start();
        // suspended is cleared last, so paint stays a no-op until every cell and image is ready.
        suspended = false;
    }

    @Override
	public Dimension preferredSize() {
        return new Dimension(width, height);
    }

    @Override
	public Dimension minimumSize() {
        return new Dimension(width, height);
    }

    /**
     * Expects at least 15 images in a fixed order: cell image at 0, player markers at 1 and 2,
     * seven effect frames at 3 to 9, status at 10, overlay at 12 and title at 14.
     */
    public void setImages(Image[] images) {
        orbImage = images[0];
        playerImages[0] = images[1];
        playerImages[1] = images[2];
        effectImages[0] = images[3];
        effectImages[1] = images[4];
        effectImages[2] = images[5];
        effectImages[3] = images[6];
        effectImages[4] = images[7];
        effectImages[5] = images[8];
        effectImages[6] = images[9];
        statusImage = images[10];
        overlayImage = images[12];
        titleImage = images[14];
    }

    @Override
	public void paint(Graphics gfx) {
        if (suspended) {
            return;
        }

        // Create the off-screen double buffer on first paint.
        if (buffer == null) {
            buffer = createImage(width, height);
        }
        Graphics backBuffer = buffer.getGraphics();

        // Rebuild the static background if it has been invalidated.
        if (!backgroundValid) {
            renderBackground();
        }
        backBuffer.drawImage(background, 0, 0, this);

        // Draw the orb‑transfer animation overlay.
        if (animating) {
            for (int i = 0; i < moveCount; i++) {
				// Each marker is placed linearly between its source and target centres; example:
				// source x 26, target x 76 and animProgress 0.5 give 26 + (int) (50 * 0.5) = 51.
				int dx = orbs[moveTo[i]].centerX - orbs[moveFrom[i]].centerX;
                int dy = orbs[moveTo[i]].centerY - orbs[moveFrom[i]].centerY;
                int x = orbs[moveFrom[i]].centerX + (int) (dx * animProgress);
                int y = orbs[moveFrom[i]].centerY + (int) (dy * animProgress);
                orbs[moveFrom[i]].drawFrame(x, y, backBuffer);
                if (animFrame != -1) {
					// The effect image is drawn with its corner 25 pixels up and left of the
					// source cell's centre.
					backBuffer.drawImage(effectImages[animFrame],
                        orbs[moveFrom[i]].centerX - 25,
                        orbs[moveFrom[i]].centerY - 25, this);
				}
            }
        }

        if (hoverImage != null) {
			backBuffer.drawImage(hoverImage, hoverX, hoverY, this);
		}
        // Only positive values draw, and hidePlayerMarker sets -1; the marker is scaled to 20 by
        // 20 and chosen by the current player number, 1 or 2, minus one.
        if (playerMarkerY > 0) {
			backBuffer.drawImage(playerImages[game.getPlayer() - 1], 15, playerMarkerY, 20, 20, this);
		}

        // Flash the most recently placed orb.
        if (flashOrb > -1) {
            // Red when the flashed cell reports isDone, the state that triggers an overflow, and
            // blue otherwise.
            if (orbs[flashOrb].isDone()) {
                orbs[flashOrb].drawOutline(new Color(0xff, 0x00, 0x00), backBuffer);
            } else {
                orbs[flashOrb].drawOutline(new Color(0x00, 0x00, 0xff), backBuffer);
            }
        }

        if (selectedOrb > -1) {
			orbs[selectedOrb].drawCurrentMarker(backBuffer, game.getPlayer() - 1);
		}

        backBuffer.dispose();
        gfx.drawImage(buffer, 0, 0, this);
    }

    @Override
	public void update(Graphics gfx) {
        paint(gfx);
    }

    public synchronized void refresh() {
        repaint();
    }

    /**
     * Marks the cached background stale so the next paint rebuilds it, then asks for that paint.
     */
    public void invalidateBackground() {
        backgroundValid = false;
        refresh();
    }

    public void setHoverImage(Image img, int x, int y) {
        hoverImage = img;
        hoverX = x;
        hoverY = y;
    }

    /**
     * Rebuilds the cached background in order: fill, cells, their trails, title, a status image
     * while no game is running, and the scores. While suspended it does nothing and
     * backgroundValid stays false, so a later paint tries again.
     */
    public void renderBackground() {
        if (suspended) {
            return;
        }
        if (background == null) {
            background = createImage(width, height);
        }
        if (fontMetrics == null) {
            fontMetrics = getFontMetrics(getFont());
        }

        Graphics gfx = background.getGraphics();
        int ascent = fontMetrics.getMaxAscent();

        gfx.setColor(backgroundColor);
        gfx.fillRect(0, 0, width, height);

        for (int i = 0; i < orbCount; i++) {
            orbs[i].paint(gfx);
        }
        backgroundValid = true;

        // Draw the orb color layers on top of the grid.
        for (int i = 0; i < orbCount; i++) {
            orbs[i].drawTrail(gfx);
        }

        gfx.drawImage(titleImage, 100, 0, this);

        if (!game.gameInProgress()) {
            gfx.drawImage(statusImage, 0, 39, this);
        }

        // Draw the score display.
        String scoreStr = game.getTextScore();
        gfx.setColor(textColor);
        gfx.drawString(scoreStr, 52, 2 + ascent);

        // Both scores are right-aligned at x 95, so a string 12 pixels wide starts at x 83; the
        // three text lines sit one ascent apart from the top.
        String score1 = "" + game.getScore(0);
        gfx.setColor(playerColors[0]);
        gfx.drawString(score1, 95 - fontMetrics.stringWidth(score1), 4 + 2 * ascent);

        String score2 = "" + game.getScore(1);
        gfx.setColor(playerColors[1]);
        gfx.drawString(score2, 95 - fontMetrics.stringWidth(score2), 5 + 3 * ascent);
        gfx.dispose();
    }

    /**
     * Reads hoveredOrb, so findOrbAt must run first. An empty cell (progress 0) gives a hand; a
     * cell in the current player's colour gives a crosshair when isLast holds and a hand
     * otherwise; an opponent's cell or no cell gives the default cursor.
     */
    public int getHoverCursor() {
        if (hoveredOrb == -1) {
            return Frame.DEFAULT_CURSOR;
        }
        if (orbs[hoveredOrb].progress == 0) {
            return Frame.HAND_CURSOR;
        }
        if (orbs[hoveredOrb].frame == game.getPlayer() - 1) {
            return orbs[hoveredOrb].isLast() ? Frame.CROSSHAIR_CURSOR : Frame.HAND_CURSOR;
        }
        return Frame.DEFAULT_CURSOR;
    }

    /**
     * Returns the first cell containing the point, or -1, and also stores it in hoveredOrb;
     * setting i to orbCount ends the loop at the first hit.
     */
    public int findOrbAt(int x, int y) {
        hoveredOrb = -1;
        for (int i = 0; i < orbCount; i++) {
            if (orbs[i].containsPoint(x, y)) {
                hoveredOrb = i;
                i = orbCount;
            }
        }
        return hoveredOrb;
    }

    /**
     * A point is legal when it lies on a cell that is empty or already holds the current player's
     * colour, where colour index is the player number minus one.
     */
    public boolean isLegalTarget() {
        inputOrb = findOrbAt(inputX, inputY);

        if (inputOrb == -1) {
            return false;
        }
        if (orbs[inputOrb].progress != 0 && orbs[inputOrb].frame != game.getPlayer() - 1) {
            return false;
        }
        return true;
    }

    /**
     * Parses pixel coordinates from "x#y", for example "120#85" gives inputX 120 and inputY 85; a
     * missing token throws NoSuchElementException and a non-numeric one NumberFormatException.
     */
    public void setMove(String moveStr, boolean remote) {
        moveInput = moveStr;
        isRemote = remote;
        StringTokenizer tok = new StringTokenizer(moveStr, "#");
        inputX = Integer.parseInt(tok.nextToken());
        inputY = Integer.parseInt(tok.nextToken());
        inputOrb = findOrbAt(inputX, inputY);
    }

    /**
     * Needs inputOrb to name a cell. isRemote is true for this side's own move (doMove passes
     * true, receive false), so colour 0 goes to player 1's moves and colour 1 to player 2's. A
     * cell reaching critical mass starts the overflow animation; otherwise the turn ends at once.
     */
    public void applyMove() {
        if ((isRemote && game.getPlayer() == 1) || (!isRemote && game.getPlayer() == 2)) {
            claimOrb(0);
            turnCount++;
        } else {
            claimOrb(1);
            turnCount++;
        }

        // Setting the panel's animating flag hands control to ControlPanel.run, which later calls
        // resolveTurn and ends the turn once no cell overflows.
        if (orbs[inputOrb].isDone()) {
            controller.setAnimating(true);
        } else {
            endTurn();
        }
    }

    public void endTurn() {
        game.endTurn();
    }

    // Place a marker of the given color on the selected orb.
    public void claimOrb(int color) {
        orbs[inputOrb].advance(1, color);
        flashOrb(inputOrb, 1000);
        selectedOrb = -1;
        invalidateBackground();
    }

    public void clearMoves() {
        moveCount = 0;
    }

    /**
     * Appends one transfer after the live entries; moveCount must stay below the arrays' length of
     * orbCount * 4.
     */
    public void queueMove(int from, int to) {
        moveFrom[moveCount] = from;
        moveTo[moveCount] = to;
        moveCount++;
    }

    // Advance every queued source orb once more in its own color.
    public void undoMoves() {
        for (int i = 0; i < moveCount; i++) {
			orbs[moveFrom[i]].advance(1, orbs[moveFrom[i]].frame);
		}
    }

    /**
     * Transfers apply in queue order: each target gains one marker in its source's colour, then
     * the target's colour is credited with getLastProgress.
     */
    public void commitMoves() {
        for (int i = 0; i < moveCount; i++) {
            orbs[moveTo[i]].advance(1, orbs[moveFrom[i]].frame);
            game.addScore(orbs[moveTo[i]].frame, orbs[moveTo[i]].getLastProgress());
        }
    }

    // Queues the outgoing moves of orbs at critical mass and
    // declares a winner once only one color is left on the board.
    public synchronized void resolveTurn() {
        int players = 2;
        // Number of occupied cells per colour, index 0 and 1.
        int[] colors = new int[players];

        for (int i = 0; i < players; i++) {
			colors[i] = 0;
		}

        // Clear any leftover animation commands from the previous turn.
        clearMoves();

        // Detect critical-mass orbs and queue their outgoing moves.
        boolean criticalMass = false;
        for (int i = 0; i < orbCount; i++) {
            if (!orbs[i].isStart()) {
                colors[orbs[i].frame]++;
                if (orbs[i].isDone()) {
                    criticalMass = true;
                    int target = 0;
                    // takeProgress gives how many markers leave; they go round-robin over the
                    // neighbour list, so 3 markers with 2 neighbours go to ids[0], ids[1], ids[0].
                    int queueCount = orbs[i].takeProgress();
                    for (int j = 0; j < queueCount; j++) {
                        queueMove(i, orbs[i].ids[target]);
                        target++;
                        if (target >= orbs[i].idCount) {
							target = 0;
						}
                    }
                }
            }
        }

        int single = 0;
        for (int i = 0; i < players; i++) {
			if (colors[i] > 0) {
				single++;
			}
		}

        // 0 while both colours are on the board, 1 when at most one is.
        int winner = (single > 1) ? 0 : 1;

        // Requiring turnCount above 2 keeps the game going through the first placements, when only
        // one colour can be on the board.
        if (winner != 0 && turnCount > 2) {
            controller.setAnimating(false);
            undoMoves();
            if (colors[0] > 0) {
                game.winner(1);
            } else {
                game.winner(2);
            }
        } else {
            // The panel keeps animating only if some cell overflowed in this pass; otherwise
            // ControlPanel ends the turn.
            controller.setAnimating(criticalMass);
        }
    }

    @Override
	public void run() {
        // Sleeps in sleepMillis steps while stepReady holds. A flash timeout or stepAnimation
        // clears stepReady, which ends the inner loop, repaints once and re-arms it. stop ends
        // both loops.
        while (running) {
            while (stepReady && running) {
                try {
                    Thread.sleep(sleepMillis);
                } catch (InterruptedException ie) {
                    // ignore
                }
                // Counts down the flash; at 20 ms per sleep a 1000 ms delay ends the inner loop
                // after 50 sleeps.
                if (delayMillis > 0) {
                    delayMillis -= sleepMillis;
                    if (delayMillis <= 0) {
                        flashOrb = -1;
                        delayMillis = 0;
                        stepReady = false;
                    }
                }
            }
            // A repaint follows only once stepReady has been cleared, by an accepted animation
            // step or a flash timeout.
            refresh();
            stepReady = true;
        }
    }

    /**
     * The background is rebuilt on the next paint; like any step, the first one is dropped if the
     * previous step has not been painted yet.
     */
    public synchronized void startAnimation(double progress, int frame) {
        animating = true;
        backgroundValid = false;
        stepAnimation(progress, frame);
    }

    /**
     * A step arriving while stepReady is false is dropped, not queued; the caller's progress keeps
     * advancing, so the next accepted step jumps ahead. Frames at or beyond animStopFrame, 7, draw
     * no effect image.
     */
    public synchronized void stepAnimation(double progress, int frame) {
        if (!stepReady) {
            // still waiting for the animation thread to catch up
        } else {
            if (frame < animStopFrame) {
                animFrame = frame;
            } else {
                animFrame = -1;
            }
            animProgress = progress;
            stepReady = false;
        }
    }

    /**
     * Re-arms stepReady so the next startAnimation is accepted at once, and rebuilds the
     * background to show the committed cells.
     */
    public void finishAnimation() {
        animating = false;
        stepReady = true;
        invalidateBackground();
    }

    public void showPlayerMarker() {
        playerMarkerY = 25;
    }

    public void hidePlayerMarker() {
        playerMarkerY = -1;
    }

    public void flashOrb(int orbIndex, int delay) {
        flashOrb = orbIndex;
        delayMillis = delay;
    }

    public void setSelectedOrb(int orbIndex) {
        selectedOrb = orbIndex;
    }

    /**
     * interrupt wakes the thread from its sleep, so it sees running false without waiting out the
     * interval.
     */
    public void stop() {
        running = false;
        animator.interrupt();
    }

    public void resetBoard() {
        for (int i = 0; i < orbCount; i++) {
			orbs[i].reset();
		}
        moveCount = 0;
    }

    public String getMoveInput() {
        return moveInput;
    }

    /**
     * Example: 6 columns and 9 rows give a 302 by 530 panel, from 50 * 6 + 1 + 1 and 50 * 9 + 60 +
     * 20. The animator thread is created here but started only by initBoard.
     */
    public BoardCanvas(ChainReaction game, int cols, int rows) {
        this.game = game;
        this.cols = cols;
        this.rows = rows;
        marginX = 1;
        marginY = 60;
        width = 50 * this.cols + marginX + 1;
        height = 50 * this.rows + marginY + 20;

        frameColor = new Color(0x4e7caa);
        textColor = new Color(0x052e51);
        backgroundColor = new Color(0xf2f9fb);

        playerImages = new Image[2];
        filteredImages = new Image[2];
        effectImages = new Image[7];
        playerColors = new Color[2];

        playerColors[0] = new Color(0x000000); // black
        playerColors[1] = new Color(0xff0000); // red

        orbCount = this.cols * this.rows;
        orbs = new MarkerTrail[orbCount];
        animator = new Thread(this);
        sleepMillis = 20;
        animStopFrame = 7;
        delayMillis = 0;
        animating = false;
        stepReady = true;
        running = true;
        suspended = true;
    }
}
