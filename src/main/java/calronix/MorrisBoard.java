/*
 * Runs a two-player mill game on a 24-point board: it keeps the board in parallel per-point arrays
 * (owners, highlights, removable flags) plus per-player stone counts, and draws it through an
 * off-screen buffer. Mouse clicks go through handleEvent to placePiece, removePiece, toggleSelect
 * and moveSelected, and each reports the action to the Mle listener. Moves are animated on a
 * separate thread whose run method slides the stone, then sets its new owner, updates the mill
 * flags and passes the turn. Completing a mill flags its points and holds the turn until an
 * opposing stone is removed. A side reduced to two stones with none left in hand loses.
 */
package calronix;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

/**
 * The canvas is also the Runnable of its own animation thread, so run shares every field with the
 * event-handling methods.
 */
public class MorrisBoard extends Canvas implements Runnable {

    // constants
    static final int BOARD_SIZE = 295;
    /**
     * VOID (-1) marks an empty owner cell or an unhighlighted point, and it pads the neighbor
     * rows.
     */
    static final int VOID = -1;
    static final int PIECE_SIZE = 30;
    /**
     * Repaints and click hit-tests use a PIECE_SIZE square centred on a point; for example, point
     * 12 at (147,30) covers x from 132 to 162.
     */
    static final int PIECE_OFFSET = PIECE_SIZE / 2;
    static final int HINT_SIZE = 6;
    static final int MAX_PIECES = 9;
    static final int MAX_PLAYERS = 2;
    /**
     * Number of pixels the stone advances on each animation step in run.
     */
    static final int FLYING_RATE = 2;
    static final int COORDS_PER_MILL = 3;
    static final int MILLS_PER_POS = 2;
    /**
     * EMPTY and RED (0 and 1) are the two player ids, indices into placed, piecesLeft and
     * animFrames, and the stone images in pieceImages; EMPTY also serves as a plain zero for the
     * frame index.
     */
    static final int EMPTY = 0;
    static final int RED = 1;
    /**
     * REMOVABLE, HIGHLIGHT_EMPTY, SELECTED and SPARK are further pieceImages indices; highlights
     * stores HIGHLIGHT_EMPTY and SELECTED directly, so paint draws pieceImages[highlights[i]].
     */
    static final int REMOVABLE = 4;
    static final int HIGHLIGHT_EMPTY = 2;
    static final int SELECTED = 3;
    static final int SPARK = 5;
    /**
     * FIRST_MILL and SECOND_MILL pick a partner within a mills pair and are also columns 0 and 1
     * of a findMills row, with column 2 written as SECOND_MILL + 1.
     */
    static final int FIRST_MILL = 0;
    static final int SECOND_MILL = 1;

    // constants
    public static final int[][] neighbors = {
        {12, 18, -1, -1}, {13, 19, -1, -1},
        {14, 20, -1, -1}, {15, 21, -1, -1},
        {16, 22, -1, -1}, {17, 23, -1, -1},
        {12, 23, -1, -1}, {13, 22, -1, -1},
        {14, 21, -1, -1}, {15, 20, -1, -1},
        {16, 19, -1, -1}, {17, 18, -1, -1},
        {0, 6, 13, -1}, {1, 7, 12, 14},
        {2, 8, 13, -1}, {3, 9, 16, -1},
        {4, 10, 15, 17}, {5, 11, 16, -1},
        {0, 11, 19, -1}, {1, 10, 18, 20},
        {2, 9, 19, -1}, {3, 8, 22, -1},
        {4, 7, 21, 23}, {5, 6, 22, -1}
    };

    // constants
    public static final int[][] positions = {
        {30, 30}, {69, 69}, {108, 108}, {186, 186},
        {225, 225}, {264, 264}, {264, 30}, {225, 69},
        {186, 108}, {108, 186}, {69, 225}, {30, 264},
        {147, 30}, {147, 69}, {147, 108}, {147, 186},
        {147, 225}, {147, 264}, {30, 147}, {69, 147},
        {108, 147}, {186, 147}, {225, 147}, {264, 147}
    };

    // constants
    public static final int[][][] mills = {
        {{6, 12}, {11, 18}}, {{10, 19}, {7, 13}},
        {{9, 20}, {8, 14}}, {{9, 15}, {8, 21}},
        {{10, 16}, {7, 22}}, {{11, 17}, {6, 23}},
        {{5, 23}, {0, 12}}, {{1, 13}, {4, 22}},
        {{2, 14}, {3, 21}}, {{2, 20}, {3, 15}},
        {{1, 19}, {4, 16}}, {{5, 17}, {0, 18}},
        {{0, 6}, {13, 14}}, {{1, 7}, {12, 14}},
        {{2, 8}, {12, 13}}, {{3, 9}, {16, 17}},
        {{4, 10}, {15, 17}}, {{5, 11}, {15, 16}},
        {{0, 11}, {19, 20}}, {{1, 10}, {18, 20}},
        {{2, 9}, {18, 19}}, {{3, 8}, {22, 23}},
        {{4, 7}, {21, 23}}, {{5, 6}, {21, 22}}
    };

    // game data
    public int player;
    /**
     * player is the local side and opponent the other; reset makes them 0 and 1, and
     * selectPlayerOne swaps them.
     */
    public int opponent;
    public boolean myTurn;
    /**
     * True while run animates a stone; handleEvent ignores clicks during that time.
     */
    public boolean moving;
    /**
     * Set once the local side has no stones left in hand; from then on clicks select and move
     * stones instead of placing them.
     */
    public boolean allPlaced;
    /**
     * Set only for mills of the local side; while it is set, clicks can only remove opponent
     * stones, and removePiece clears it.
     */
    public boolean millFormed;
    /**
     * False after a loss; paint then shows the end message, and the next click on a point restarts
     * the game.
     */
    public boolean running;

    /**
     * placed counts stones on the board, while piecesLeft counts uncaptured stones starting at 9,
     * so their difference is the number still in hand; after placing 4 and losing 1, placed is 3,
     * piecesLeft is 8 and 5 remain in hand.
     */
    public int[] placed;
    public int[] piecesLeft;
    public int[] highlights;
    public int[] owners;
    /**
     * Flags points that lie in a complete mill; such stones can't be removed while their owner
     * still has unflagged stones.
     */
    public boolean[] removable;

    /**
     * Move state shared with the animation thread; frame cycles through animFrames[movingPlayer].
     */
    public int movingPlayer;
    public int fromPoint;
    public int toPoint;
    public int frame;

    // resources
    public Mle listener;

    public Image[] pieceImages;
    public Image[][] animFrames;
    /**
     * A Thread can be started only once, so run replaces this with a fresh one when each move
     * ends.
     */
    public Thread animThread;
    /**
     * Created lazily by the first paint through createBuffer.
     */
    public Image buffer;
    public Graphics g;

    // animation data
    public float animX;
    /**
     * animX and animY hold the current float centre of the sliding stone; targetX and targetY hold
     * its destination centre.
     */
    public float animY;
    public float targetX;
    public float targetY;

    public MorrisBoard(Image[] pieceImages, Image[][] animFrames, Mle listener) {
        super();

        this.listener = listener;
        this.pieceImages = pieceImages;
        this.animFrames = animFrames;

        placed = new int[MAX_PLAYERS];
        piecesLeft = new int[MAX_PLAYERS];
        highlights = new int[positions.length];
        owners = new int[positions.length];
        removable = new boolean[positions.length];

        // The thread is created here but started only by startAnimation.
        animThread = new Thread(this);

        // The arrays must exist before reset, because reset fills them.
        reset();
    }

    public void reset() {
        player = EMPTY;
        opponent = RED;
        myTurn = true;
        moving = false;
        allPlaced = false;
        millFormed = false;
        frame = EMPTY;

        fillArray(highlights, VOID);
        fillArray(owners, VOID);
        fillArray(placed, EMPTY);
        fillArray(piecesLeft, MAX_PIECES);

        for (int index = 0; index < removable.length; index++) {
            removable[index] = false;
        }
    }

    /**
     * With swap set, the local side becomes RED and myTurn flips to false, so the other side moves
     * first.
     */
    public void restart(boolean swap) {
        reset();

        if (swap) {
            selectPlayerOne();
            toggleTurn();
        }

        running = true;

        repaint();
    }

    /**
     * Create back-buffer.
     */
    public void createBuffer() {
        // create buffer
        buffer = createImage(BOARD_SIZE, BOARD_SIZE);

        // set graphics
        if (buffer != null) {
            // createImage returns null while the canvas is not displayable; g then stays null and
            // the next paint tries again.
            g = buffer.getGraphics();
        }
    }

    /**
     * Returns mills that stone belongs to or null if not found.
     */
    public int[][] findMills(int player, int point) {
        int[][] foundMills = null;

        // mills[point] lists the two partner pairs that complete the point's two mills; point 0
        // (30,30) pairs with 6 (264,30) and 12 (147,30) along the top row, and with 11 and 18 down
        // the left column.
        for (int index = 0; index < mills[point].length; index++) {
            if (owners[point] == player
                    && owners[mills[point][index][FIRST_MILL]] == player
                    && owners[mills[point][index][SECOND_MILL]] == player) {
                if (foundMills == null) {
                    // The result is allocated only on the first complete mill, so null means the
                    // point is in no mill.
                    foundMills = new int[MILLS_PER_POS][COORDS_PER_MILL];
                }

                // The row index matches the mill index, so when only one mill is complete the
                // other row stays all zeros.
                foundMills[index][FIRST_MILL] = point;
                foundMills[index][SECOND_MILL] = mills[point][index][FIRST_MILL];
                foundMills[index][(SECOND_MILL + 1)] = mills[point][index][SECOND_MILL];
            }
        }

        return foundMills;
    }

    /**
     * Scans for mills a given player has at the given point and marks all
     * points in the mills as removable.
     */
    public boolean claimMills(int player, int point) {
        int[][] addedMills;

        if ((addedMills = findMills(player, point)) != null) {
            // Only the local side sets millFormed; for the other side the true result still keeps
            // placePiece and run from passing the turn, so the turn passes in removePiece.
            if (player == this.player) {
                millFormed = true;

                listener.showGoodCombination();
            }

            for (int index = 0; index < addedMills.length; index++) {
                // Rows of incomplete mills stay zero-filled; a filled row has two distinct partners.
                if (addedMills[index][SECOND_MILL] != addedMills[index][(SECOND_MILL + 1)]) {
                    markMillPoints(player, addedMills[index][FIRST_MILL], addedMills[index][SECOND_MILL],
                            addedMills[index][(SECOND_MILL + 1)]);
                }
            }

            return true;
        }

        return false;
    }

    public void endGame() {
        running = false;

        repaint();
    }

    /**
     * Checks whether given player has only stones in mills left on the board.
     */
    public boolean hasOnlyMarked(int player) {
        // This also returns true when the player has no stones on the board.
        for (int index = 0; index < owners.length; index++) {
            if (owners[index] == player && !removable[index]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Places a new piece of a specified player at the given position.
     */
    public void placePiece(int player, int position) {
        owners[position] = player;
        placed[player]++;

        // Only local placements can set this; placed reaching piecesLeft means no stones remain in
        // hand.
        if (placed[this.player] >= piecesLeft[this.player]
                && player == this.player) {
            allPlaced = true;
        }

        // marks mills
        if (!claimMills(player, position)) {
            // The turn passes only when the new stone completes no mill.
            toggleTurn();

            if (player == this.player) {
                listener.showOpponentTurn();
            } else {
                listener.showYourTurn();
            }
        }

        repaint(positions[position][0] - PIECE_OFFSET, positions[position][1] - PIECE_OFFSET, PIECE_SIZE, PIECE_SIZE);
    }

    /**
     * Removes a piece of the specified player if it is not marked or no other
     * pieces are available.
     */
    public boolean removePiece(int player, int position) {
        // A stone flagged in a mill is protected unless every stone its owner has is flagged.
        if (owners[position] != player || (removable[position] && !hasOnlyMarked(player))) {
            return false;
        }

        owners[position] = VOID;

        // Both counts drop together, so the number of stones in hand stays the same.
        placed[player]--;
        piecesLeft[player]--;

        if (player == this.player) {
            listener.showLostStone();
        }

        // The turn passes only when neither side has lost; removing a local stone means the other
        // side just acted, so the local side plays next.
        if (!checkLoss(this.player) && !checkLoss(this.opponent)) {
            toggleTurn();

            if (player == this.player) {
                listener.showYourTurn();
            } else {
                listener.showOpponentTurn();
            }
        }

        // owners[position] is already VOID here, so findMills no longer sees the mills through
        // this point as complete.
        if (removable[position]) {
            unmarkMill(player, position);
        }

        millFormed = false;

        repaint(positions[position][0] - PIECE_OFFSET, positions[position][1] - PIECE_OFFSET, PIECE_SIZE, PIECE_SIZE);

        return true;
    }

    public int getCurrentPlayer() {
        return player;
    }

    public int  getOpponent() {
        return opponent;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Removes all highlighted neighbours of a specified point.
     */
    public void clearHighlights(int point) {
        // Neighbor rows are padded with -1 and the loop stops at the first pad; only hint marks
        // are cleared, and a selection mark stays.
        for (int index = 0; index < neighbors[point].length && neighbors[point][index] != -1; index++) {
            if (highlights[neighbors[point][index]] == HIGHLIGHT_EMPTY) {
                highlights[neighbors[point][index]] = -1;

                repaint(positions[neighbors[point][index]][0] - PIECE_OFFSET, positions[neighbors[point][index]][1] - PIECE_OFFSET, PIECE_SIZE, PIECE_SIZE);
            }
        }
    }

    /**
     * Highlights all empty neighbours of a specified point.
     */
    public void highlightNeighbors(int point) {
        for (int index = 0; index < neighbors[point].length && neighbors[point][index] != -1; index++) {
            if (highlights[neighbors[point][index]] != SELECTED
                    && owners[neighbors[point][index]] == VOID) {
                highlights[neighbors[point][index]] = HIGHLIGHT_EMPTY;

                repaint(positions[neighbors[point][index]][0] - PIECE_OFFSET, positions[neighbors[point][index]][1] - PIECE_OFFSET, PIECE_SIZE, PIECE_SIZE);
            }
        }
    }

    /**
     * Initializes a move of a specified player to a specified point.
     */
    public void moveSelected(int player, int position) {
        // The first SELECTED point is the source; if nothing is selected, nothing moves and
        // nothing is sent.
        for (int index = 0; index < highlights.length; index++) {
            if (highlights[index] == SELECTED) {
                beginMove(player, index, position);

                listener.sendMove(index, position);

                break;
            }
        }
    }

    /**
     * Sets up and starts the move animation.
     */
    public void beginMove(int player, int fromPoint, int toPoint) {
        // setAnimSource must come first, because it sets both ends of the move to the source, and
        // startAnimation then overwrites the target.
        setAnimSource(fromPoint);
        clearSelection();

        this.movingPlayer = player;

        startAnimation(toPoint);
    }

    /**
     * Selects or deselects a piece at the specified point.
     */
    public void toggleSelect(int position) {
        if (highlights[position] != SELECTED) {
            clearSelection();

            highlights[position] = SELECTED;

            // with three or fewer pieces a piece may fly to any empty point
            if (placed[player] > 3) {
                highlightNeighbors(position);
            } else {
                highlightEmpty();
            }
        } else {
            // Deselecting undoes whichever highlighting the selection used: neighbor hints, or
            // every hint when flying.
            if (placed[player] > 3) {
                clearHighlights(position);
            } else {
                clearSelection();
            }

            highlights[position] = -1;
        }

        repaint(positions[position][0] - PIECE_OFFSET, positions[position][1] - PIECE_OFFSET, PIECE_SIZE, PIECE_SIZE);
    }

    /**
     * Highlights all empty places.
     */
    public void highlightEmpty() {
        for (int index = 0; index < highlights.length; index++) {
            if (highlights[index] != SELECTED && owners[index] == VOID) {
                highlights[index] = HIGHLIGHT_EMPTY;

                repaint(positions[index][0] - PIECE_OFFSET, positions[index][1] - PIECE_OFFSET, PIECE_SIZE, PIECE_SIZE);
            }
        }
    }

    /**
     * Unmarks the mills through the given point, keeping points that are
     * still part of another mill.
     */
    public void unmarkMill(int player, int point) {
        // A mill is unmarked only while all three of its points are still flagged. A partner point
        // stays flagged if findMills still finds a complete mill through it. The point itself is
        // unflagged after both of its mills are checked.
        for (int index = 0; index < mills[point].length; index++) {
            // Callers clear owners[point] before this runs, either in removePiece or at the start
            // of run, so mills through the point no longer count as complete.
            if (removable[point]
                    && removable[mills[point][index][FIRST_MILL]]
                    && removable[mills[point][index][SECOND_MILL]]) {
                // check for other mills
                if (findMills(player, mills[point][index][FIRST_MILL]) == null) {
                    removable[mills[point][index][FIRST_MILL]] = false;
                }

                // check for other mills
                if (findMills(player, mills[point][index][SECOND_MILL]) == null) {
                    removable[mills[point][index][SECOND_MILL]] = false;
                }

                // repaint canvas
                repaint(positions[point][0] - PIECE_OFFSET, positions[point][1] - PIECE_OFFSET, PIECE_SIZE, PIECE_SIZE);
                repaint(positions[mills[point][index][FIRST_MILL]][0] - PIECE_OFFSET, positions[mills[point][index][FIRST_MILL]][1] - PIECE_OFFSET, PIECE_SIZE, PIECE_SIZE);
                repaint(positions[mills[point][index][SECOND_MILL]][0] - PIECE_OFFSET, positions[mills[point][index][SECOND_MILL]][1] - PIECE_OFFSET, PIECE_SIZE, PIECE_SIZE);
            }
        }

        // make point unremovable
        removable[point] = false;
    }

    /**
     * Sets the player number to RED and the opponent number to EMPTY.
     */
    public void selectPlayerOne() {
        player = RED;
        opponent = EMPTY;
    }

    /**
     * Initializes the animation source.
     */
    public void setAnimSource(int point) {
        // reset animation data
        fromPoint = point;
        // With the source and target equal, the move vector has zero length until startAnimation
        // sets the real target.
        toPoint = point;
        targetX = animX = positions[toPoint][0];
        targetY = animY = positions[toPoint][1];
    }

    /**
     * Starts the animation of a move to a given point.
     */
    public void startAnimation(int point) {
        toPoint = point;
        targetX = positions[toPoint][0];
        targetY = positions[toPoint][1];

        // Starting the same Thread twice throws IllegalThreadStateException, so a new move must
        // wait until run has replaced animThread.
        animThread.start();
    }

    /**
     * Stops the animation.
     */
    public void stopAnimation() {
        if (animThread != null) {
            // An interrupt makes Thread.sleep in run throw, and run's catch absorbs it, so the
            // loop stops before the stone is set down at its target.
            animThread.interrupt();
        }
    }

    /**
     * Toggles player turn.
     */
    public void toggleTurn() {
        myTurn = !myTurn;
    }

    /**
     * Clears all selected highlights.
     */
    public void clearSelection() {
        fillArray(highlights, VOID);
    }

    /**
     * Marks all mill points in the mill at the given points as removable, if
     * they contain "player's" pieces.
     */
    public void markMillPoints(int player, int p1, int p2, int p3) {
        // Only the given player's stones are flagged; points holding other stones stay as they
        // are.
        if (owners[p1] == player) {
            removable[p1] = true;

            repaint(positions[p1][0] - PIECE_OFFSET, positions[p1][1] - PIECE_OFFSET, PIECE_SIZE, PIECE_SIZE);
        }

        if (owners[p2] == player) {
            removable[p2] = true;

            repaint(positions[p2][0] - PIECE_OFFSET, positions[p2][1] - PIECE_OFFSET, PIECE_SIZE, PIECE_SIZE);
        }

        if (owners[p3] == player) {
            removable[p3] = true;

            repaint(positions[p3][0] - PIECE_OFFSET, positions[p3][1] - PIECE_OFFSET, PIECE_SIZE, PIECE_SIZE);
        }
    }

    /**
     * Fills specified array with new value.
     */
    public void fillArray(int[] array, int value) {
        // The array index doubles as a point index for the repaint, so only arrays up to 24 long
        // fit; for placed and piecesLeft it repaints the cells of points 0 and 1.
        for (int index = 0; index < array.length; index++) {
            if (array[index] != value) {
                array[index] = value;

                repaint(positions[index][0] - PIECE_OFFSET, positions[index][1] - PIECE_OFFSET, PIECE_SIZE, PIECE_SIZE);
            }
        }
    }

    /**
     * Always reports no stalemate.
     */
    public boolean checkStalemate(int player) {
        // Because this returns false, run's final repaint of the target cell always happens.
        return false;
    }

    /**
     * Checks whether the one of the players loses a game.
     */
    public boolean checkLoss(int player) {
        // A loss needs no stones in hand and exactly two on the board; placed 2 with piecesLeft 2
        // loses, but placed 2 with piecesLeft 5 during placement does not.
        if (placed[player] != piecesLeft[player] || placed[player] != MILLS_PER_POS) {
            return false;
        } else if (player != this.player) {
            listener.showWin();
        } else {
            listener.showLoss();
        }

        endGame();

        return true;
    }

    public Dimension preferredSize() {
        return new Dimension(BOARD_SIZE, BOARD_SIZE);
    }

    public Dimension minimumSize() {
        return new Dimension(BOARD_SIZE, BOARD_SIZE);
    }

    public void update(Graphics g) {
        // Painting directly without the default background clear lets the buffer cover the whole
        // canvas.
        paint(g);
    }

    public void paint(Graphics screen) {
        // The buffer is made on the first paint, because before that the canvas may not be
        // displayable.
        if (g == null) {
            createBuffer();
        }

        // draw background
        g.drawImage(pieceImages[SPARK], 0, 0, this);

        // find pieces
        for (int index = 0; index < positions.length; index++) {
            // draw marked sign
            if (removable[index]) {
                // Each image is centred on the point by subtracting half its width and height.
                g.drawImage(pieceImages[REMOVABLE], positions[index][0]
                        - pieceImages[REMOVABLE].getWidth(this) / 2, positions[index][1]
                        - pieceImages[REMOVABLE].getHeight(this) / 2, this);
            }

            // draw stone
            if (owners[index] != -1) {
                g.drawImage(pieceImages[owners[index]], positions[index][0]
                        - pieceImages[owners[index]].getWidth(this) / 2, positions[index][1]
                        - pieceImages[owners[index]].getHeight(this) / 2, this);
            }

            // The highlight value is itself the image index, either the target hint or the
            // selection mark.
            if (highlights[index] != -1) {
                g.drawImage(pieceImages[highlights[index]], positions[index][0]
                       - pieceImages[highlights[index]].getWidth(this) / 2, positions[index][1]
                       - pieceImages[highlights[index]].getHeight(this) / 2, this);
            }

            // The sliding stone is drawn at its float position, truncated to int, using the
            // current animation frame.
            if (moving) {
                g.drawImage(animFrames[movingPlayer][frame], (int) (animX)
                        - animFrames[movingPlayer][frame].getWidth(this) / 2, (int) (animY)
                        - animFrames[movingPlayer][frame].getHeight(this) / 2, this);
            }

            if (!running) {
                java.awt.Font myFont = new java.awt.Font("Helvetica", Font.BOLD, 16);

                g.setFont(myFont);

                FontMetrics fontMetrics = g.getFontMetrics();

                String text = listener.getConfig("mle.msg.gameend");

                g.setColor(Color.red);
                g.drawString(text, (size().width - fontMetrics.stringWidth(text)) / 2, size().height - 5);
            }

            // The copy to the screen runs inside the per-point loop, so the last pass shows the
            // complete board.
            screen.drawImage(buffer, 0, 0, this);
        }
    }

    public boolean handleEvent(Event evt) {
        if (evt.id == Event.MOUSE_UP) {
            for (int index = 0; index < positions.length; index++) {
                // The bounds are strict, so a click exactly on a cell edge misses that point.
                if (positions[index][0] - PIECE_OFFSET < evt.x
                        && positions[index][0] + PIECE_OFFSET > evt.x
                        && positions[index][1] - PIECE_OFFSET < evt.y
                        && positions[index][1] + PIECE_OFFSET > evt.y) {

                    // After a restart the same click goes on to be handled as a move in the new
                    // game.
                    if (!running) {
                        restart(false);
                        listener.sendStartGame();
                    }

                    if (moving) {
                        return false;
                    } else if (millFormed && owners[index] == opponent) {
                        if (removePiece(opponent, index)) {
                            listener.sendRemovedStone(index);
                        }
                    } else if (!allPlaced) {
                        if (owners[index] == -1 && myTurn && !millFormed) {
                            placePiece(player, index);

                            listener.sendMarkedStone(index);
                        }
                    } else {
                        // In the moving phase, clicking your own stone toggles its selection, and
                        // clicking a hinted empty point moves the selected stone there.
                        if (owners[index] == player && myTurn && !millFormed) {
                            toggleSelect(index);
                        } else {
                            if (highlights[index] == HIGHLIGHT_EMPTY && myTurn && !millFormed) {
                                moveSelected(player, index);
                            }
                        }
                    }

                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    public void run() {
        try {
            moving = true;
            // The source cell is cleared at once, so paint draws only the sliding stone and not a
            // copy left at the source.
            owners[fromPoint] = VOID;

            float vectorX = (float) (targetX - animX);
            float vectorY = (float) (targetY - animY);
            float length = (float) (Math.sqrt(vectorX * vectorX + vectorY * vectorY));

            while (Math.abs(length) > 2) {
                // Dividing the remaining vector by its length gives a unit step, so each pass
                // moves FLYING_RATE pixels; from point 0 to point 12 (117 pixels) that takes about
                // 58 steps.
                animX += ((targetX - animX) * (FLYING_RATE / length));
                animY += ((targetY - animY) * (FLYING_RATE / length));

                vectorX = (float) (targetX - animX);
                vectorY = (float) (targetY - animY);
                length = (float) (Math.sqrt(vectorX * vectorX + vectorY * vectorY));

                // The frame index wraps to zero after the player's last animation image.
                if (frame + 1 >= animFrames[movingPlayer].length) {
                    frame = EMPTY;
                } else {
                    frame++;
                }

                int imageWidth = pieceImages[movingPlayer].getWidth(this);
                int imageHeight = pieceImages[movingPlayer].getHeight(this);

                // The repaint rectangle adds a HINT_SIZE margin on every side, which also covers
                // the area the stone just left.
                repaint((int) (animX - (imageWidth / 2 + HINT_SIZE)), (int) (animY
                        - (imageHeight / 2 + HINT_SIZE)), imageWidth + 2 * HINT_SIZE, imageHeight + 2
                        * HINT_SIZE);

                // The delay grows as the stone nears its target: 295/(117+6) truncates to 2 ms at
                // the start, and 295/(3+6) to 32 ms near the end.
                Thread.sleep((long) (BOARD_SIZE / (length + HINT_SIZE)));

                Thread.yield();
            }

            // The stone snaps onto the exact target, because the loop stops within 2 pixels of it.
            animX = targetX;
            animY = targetY;
            frame = EMPTY;

            owners[toPoint] = movingPlayer;

            // Mills broken by leaving the source are unflagged before any new mill at the target
            // is claimed.
            unmarkMill(movingPlayer, fromPoint);

            if (!claimMills(movingPlayer, toPoint)) {
                toggleTurn();

                if (movingPlayer == player) {
                    listener.showOpponentTurn();
                } else {
                    listener.showYourTurn();
                }
            }

            if (!checkStalemate(player) && !checkStalemate(opponent)) {
                repaint((int) animX - PIECE_OFFSET, (int) animY - PIECE_OFFSET, PIECE_SIZE, PIECE_SIZE);
            }

            moving = false;

            // Moving ends before the new thread is made, so that the next startAnimation has a
            // thread that has not yet been started.
            animThread = new Thread(this);
        } catch (Exception error) {
        }
    }

}

// ------------------------------- end of file --------------------------------
