/*
 * Draws the mancala board, turns clicks on the local player's pits into moves and plays each
 * sowing on its own thread, one move at a time. `init` loads one image strip, cuts it into digit,
 * stone, marker and store-overlay images, and then starts a game. `beginSow` fills the move fields
 * and starts `run`, which changes `pits` and `pitStates` step by step and repaints between steps.
 * When `run` finishes it posts an action event, and `action` handles that on the AWT event thread.
 * While `busy` is set, `oppMove`, `restart` and `oppExit` queue their work in `pendingMoves`, so
 * one animation never overlaps another. `action` then takes the queued entries one by one.
 */
package calronix.mancala;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.net.URL;
import java.util.Vector;

/**
 * This class represents the game board of the mancala game.
 * 
 */
public class MancalaBoard extends Panel implements Runnable {
    // game states
    public static final int RUN = 0;
    /**
     * RESTART means a new game has been requested, either by this side or by the opponent; `turn`
     * tells which side asked.
     */
    public static final int RESTART = 1;
    public static final int END = 2;
    public static final int STOP = 3;

    /**
     * These values are stored in `pitStates` as indices into `markerImages` and `bigPitImages`,
     * each of which holds three images.
     */
    public static final int MOVE_GAME_OVER = 0;
    public static final int MOVE_AGAIN = 1;
    public static final int MOVE_END = 2;

    /**
     * Starts as END, but `init` calls `startGame`, which sets RUN.
     */
    public int state = END;

    /* pitStates and pits:
     * 0-5:  pits of the local player
     *  6:  bigPit of the local player
     * 7-12: pits of the opponent
     *  13:  bigPit of the opponent
     */
    public boolean turn = true; // turn == true: the local player may move

    // animation and structure management parameters
    public int pitTopOffset = 13;
    /**
     * Pixel layout shared by `update` and the hit tests in `mouseMove` and `mouseUp`. A change
     * here has to suit both, or clicks will land on the wrong pit.
     */
    public int originX = 38;
    public int originY = 65;
    public int storeGap = 11;
    public int pitSpacingX = 7;
    public int pitSpacingY = 10;
    public int pitSize = 38;
    public int stoneSize = 25;
    public int digitWidth = 11;
    public int digitHeight = 15;
    public int storeWidth = 44;
    public int storeHeight = 87;
    public int markerSize = 44;
    public int bigPitWidth = 47;
    public int bigPitHeight = 90;
    public int spacer = 14 + 6;
    /**
     * Multiplier for `pause`. With the default 10, `pause(40)` sleeps 400 ms. A value of 0 skips
     * both the sleep and the in-between repaint. The menu sets 0, 5, 10 or 15.
     */
    public int animDelay = 10;
    /**
     * True from `beginSow` until `action` finds `pendingMoves` empty. While it is true, opponent
     * messages are queued instead of applied.
     */
    public boolean busy = false;

    public int panelWidth = 450;
    public int panelHeight = 239;

    public Color bgColor = Color.black;
    public Color textColor = Color.lightGray;
    public int initialStones = 6;
    public int[] pits = new int[14];

    // states: -1: unmarked, otherwise the index of the marker image
    public int[] pitStates = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

    // player's perspective: seatPits[player][boardIndex]
    public int seatPits[][] = {
        { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 },
        { 7, 8, 9, 10, 11, 12, 13, 0, 1, 2, 3, 4, 5, 6 }
    };

    /**
     * All three sizes are the same fixed panel size, and the frame is made non-resizable to match.
     */
    public Dimension preferredSize() { return new Dimension(panelWidth, panelHeight); } 
    public Dimension minimumSize() { return new Dimension(panelWidth, panelHeight); }
    public Dimension maximumSize() { return new Dimension(panelWidth, panelHeight); }


    //resources
    public Mancala owner;
    public Image background;
    public Image[] digitImages = new Image[10];
    public Image[] stoneImages = new Image[7];
    public Image[] markerImages = new Image[3];
    public Image[] bigPitImages = new Image[3];
    public String statusText = "";
    public Font font;

    /**
     * Holds Integers: 0–5 for an opponent move, 10 for a restart message and 11 for the opponent
     * leaving.
     */
    public Vector pendingMoves = new Vector();

    public Thread animThread;
    public Image backBuffer = null;

    /// Load all needed images.
    public void init(Mancala putOwner) {
        // `owner` must already have its client set, because `modUrl` and `translate` use it.
        owner = putOwner;
        bgColor = new Color(50, 50, 50);
        textColor = Color.black;
        font = new Font("SansSerif", Font.PLAIN, 12);
        Toolkit toolkit = getToolkit();
        Image stonesImg;

        // If either URL cannot be built, init returns before `startGame`, so `state` stays END.
        try {
            // load Images
            background = toolkit.getImage(new URL(owner.modUrl(), "image/mancala.jpg"));
            stonesImg = toolkit.getImage(new URL(owner.modUrl(), "image/stones.gif"));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Group 0 waits until both source images are fully loaded, because the crops below are
        // taken from the strip.
        MediaTracker mt = new MediaTracker(owner);

        mt.addImage(background, 0);
        mt.addImage(stonesImg, 0);

        try {
            mt.waitForID(0);
        } catch (InterruptedException e) {
            System.out.println("MancalaField: Loading images failed.");
            e.printStackTrace();
        }

        // Layout of the strip: stones in the top row, digits below them at y=stoneSize, markers
        // under the digits, and store overlays under the markers.
        ImageProducer ip = stonesImg.getSource();

        for (int i =0; i < 10; i++) {
            digitImages[i] = createImage( new FilteredImageSource( ip,
                new CropImageFilter(i * digitWidth-1, stoneSize, digitWidth, digitHeight)));
            mt.addImage(digitImages[i], 1);
        }

        // Image i shows i+1 stones, and index 6 stands for seven or more. `drawPit` depends on
        // this.
        for (int i = 0; i < 7; i++) {
            stoneImages[i] = createImage( new FilteredImageSource( ip,
                new CropImageFilter(i * stoneSize, 0, stoneSize, stoneSize)));
            mt.addImage(stoneImages[i], 1);
        }

        for (int i = 0; i < 3; i++) {
            markerImages[i] = createImage( new FilteredImageSource( ip,
                new CropImageFilter(i*markerSize, stoneSize + digitHeight, markerSize,markerSize)));
            mt.addImage(markerImages[i], 1);

            bigPitImages[i] = createImage( new FilteredImageSource( ip,
                new CropImageFilter(i*bigPitWidth, stoneSize + digitHeight + markerSize, bigPitWidth,bigPitHeight)));
            mt.addImage(bigPitImages[i], 1);
        }

        try {
            mt.waitForID(1);
        } catch(InterruptedException e) {
            e.printStackTrace();
        }

        startGame();
        statusText = owner.translate("click");
    }

    /// Draw the back buffer, creating it on first use.
    public void paint(Graphics g) {
        // On the first call the buffer is created and drawn through `update`. Later calls only
        // copy the buffer. `update` cannot start the first drawing itself, because it returns
        // while `backBuffer` is null.
        int x = panelWidth;
        int y = panelHeight;

        if(backBuffer == null) {
            backBuffer = createImage(x, y);
            update(backBuffer.getGraphics());
        }

    g.drawImage(backBuffer, 0, 0, this);
}

    /**
     * Redraws the whole board into the back buffer and then calls `paint` to copy it to `g`.
     */
    public void update(Graphics g) {
        if (backBuffer == null) {
            return;
        }
        Graphics offg = backBuffer.getGraphics();

        offg.drawImage(background, 0, 0, this);

        // Row 0 is the top row and shows opponent pits 12 down to 7 from left to right. Row 1
        // shows the local pits 0 to 5, so the sowing order runs counter-clockwise on screen.
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 6; x++) {
                drawPit(offg, originX + storeWidth + storeGap + x*(pitSize+pitSpacingX),
                    originY + y*(pitSize+pitSpacingY), pitSize, pitSize,
                    pits[ (y==0) ? 12-x : x],
                    pitStates[ (y==0) ? 12-x : x]);
            }
        }

        // The left store is the opponent's (13). Stores are drawn with marker -1 and get the
        // larger overlay from `bigPitImages` instead.
        drawPit(offg, originX, originY, storeWidth, storeHeight, pits[13], -1);
        if(pitStates[13] != -1) {
            offg.drawImage(bigPitImages[pitStates[13]], originX-1, originY-1, this);
        }

        // This x is 38+44+22+35+228 = 367, just to the right of the sixth pit column.
        drawPit(offg, originX + storeWidth + 2*storeGap + 5*pitSpacingX + 6*pitSize, originY, storeWidth, storeHeight, pits[6], -1);
        if(pitStates[6] != -1) {
            offg.drawImage(bigPitImages[pitStates[6]], originX + storeWidth + 2*storeGap + 5*pitSpacingX + 6*pitSize-1, originY-1, this);
        }

        offg.setFont(font);
        offg.setColor(textColor);
        offg.drawString(statusText, originX + storeWidth-11, originY + storeHeight + pitSize + 19);
        offg.dispose();
        paint(g);
    }

    /**
     * One stone image is drawn, capped at six stones. Counts above six are printed as digits over
     * it. For 23, image 6 is drawn, the digit 3 starts at the pit's centre and the digit 2 is
     * drawn just to its left. Counts from 7 to 9 show one centred digit.
     */
    private void drawPit(Graphics g, int putX, int putY, int putWidth, int putHeight, int stones, int marker) {
        if (stones != 0) {
            // place image with either 6 or less stones
            g.drawImage(stoneImages[ (stones < 7) ? stones-1 : 6],
                putX + (putWidth - stoneSize + 1) / 2, 
                putY + (putHeight - stoneSize + 1) / 2, this);
            if (stones > 6) {
                // print the last digit of the count
                g.drawImage(digitImages[stones % 10],
                    (stones > 9) ? putX+putWidth/2 : putX + (putWidth-digitWidth+1) / 2,
                    putY + (putHeight - digitHeight + 1) / 2, this);
                if (stones > 9) {
                    // print the tens digit
                    g.drawImage(digitImages[stones / 10], putX+putWidth/2-digitWidth,
                        putY + (putHeight - digitHeight + 1) / 2, this);
                }
            }
        }

        // draw marker if pit should be marked
        if(marker != -1) {
            g.drawImage(markerImages[marker], putX-3, putY-2, this);
        }
    }

    /**
     * Tests the bottom row only. With the defaults, y must lie between 113 and 151, the column is
     * (x-93)/45, and a remainder of 38 or more falls in a gap. For example, x=200 gives 107/45=2
     * with remainder 17, so pit 2. The hand cursor appears only on a pit that holds stones.
     */
    public boolean mouseMove(Event e, int x, int y) {
        if(turn) {
            if (y > originY+pitSize+pitSpacingY && y < originY+pitSize+pitSpacingY+pitSize &&
                x > originX+storeWidth + storeGap &&
                x < (originX+storeWidth+storeGap+5*(pitSize+pitSpacingX)+pitSize) &&
                ( (x - (originX+storeWidth+storeGap) ) %  (pitSize+pitSpacingX)) < pitSize) {
                int mouseInPit = (x - (originX+storeWidth+storeGap)) / (pitSize+pitSpacingX);
                if (pits[mouseInPit] != 0) {
                    owner.setCursor(Frame.HAND_CURSOR);
                } else {
                    owner.setCursor(Frame.DEFAULT_CURSOR);
                }
            } else {
                owner.setCursor(Frame.DEFAULT_CURSOR);
            }
        }
        return true;
    }

    /// A mouse button was released over the mancala field.
    public boolean mouseUp(Event e, int x, int y) {
        // check if a pit of the player was clicked:
        if(state == RUN) {
            // Uses the same hit test as `mouseMove`. `beginSow` clears `turn` before the move is
            // sent, so a second click during the animation is ignored.
            if(turn) { //only when it is the player's turn:
                if (y > originY+pitSize+pitSpacingY && y < originY+pitSize+pitSpacingY+pitSize &&
                    x > originX+storeWidth + storeGap &&
                    x < (originX+storeWidth+storeGap+5*(pitSize+pitSpacingX)+pitSize) &&
                    ( (x - (originX+storeWidth+storeGap) ) %  (pitSize+pitSpacingX)) < pitSize) {
                    int mouseInPit = (x - (originX+storeWidth+storeGap)) / (pitSize+pitSpacingX);
                    if (pits[mouseInPit] != 0) {
                        beginSow(mouseInPit, 0);
                        owner.sendMove(mouseInPit);
                    }
                }
            }
        } else if(state == END) {
            // game is over: ask opponent for restart
            turn = true;
            // Setting `turn` to true marks this side as the one asking for a restart. A later
            // click in RESTART then does nothing, and the opponent's "s" reaches the `startGame`
            // branch of `restart`.
            state = RESTART;
            owner.sendRestart();
            statusText = owner.translate("wait_accept");
            repaint();
        } else if(state == RESTART) {
            // if opponent requested restart think about answer
            if(!turn) {
                // accept and let the opponent begin:
                owner.sendRestart();
                // The opponent asked for the new game, so this click accepts it, starts the board,
                // and the opponent moves first.
                startGame();
                showOppTurn();
                repaint();
            }
        }
        return true;
    }

    /// The opponent made a move. It is queued while an animation runs.
    public void oppMove(int move) {
        // Only pit indices 0–5 are valid moves; anything else is dropped. A move that arrives
        // during an animation waits in the queue until that animation ends.
        if (move < 0 || move > 5) {
            return;
        }
        if (busy) {
            pendingMoves.addElement(new Integer(move));
        } else {
            beginSow(move, 1);
        }
    }

    public void oppExit() {
        if (busy) {
            // Code 11 makes `action` call `oppExit` once the current animation has finished.
            pendingMoves.addElement(new Integer(11));
        } else {
            state = STOP;
            turn = false;
            statusText = owner.translate("oleave");
            repaint();
        }
    }

    // variables for animating the move
    public int seedsInHand, sowPos, player, startPit;

    /**
     * Takes the seed count from the board pit seen from `player`'s side. Clearing `turn` blocks
     * clicks until `run` calls `showMyTurn`.
     */
    private void beginSow(int startPit, int player) {
        this.startPit = startPit;
        seedsInHand = pits[seatPits[player][startPit]];
        sowPos = startPit;
        this.player = player;
        turn = false;
        busy = true;
        animThread = new Thread(this);
        animThread.start();
    }

    /**
     * Repaints directly through the component's graphics instead of `repaint`, so every step is
     * visible while this thread sleeps.
     */
    private void pause(long delay) {
        if (animDelay > 0) {
            Graphics g = getGraphics();
            update(g);
            g.dispose();
            try {
                Thread.sleep(delay * animDelay);
            } catch (InterruptedException ignore) {
            }
        }
    }

    /// Animate the sowing.
    public void run() {
        // Marks the start pit with marker 0 and then empties it. `seedsInHand` was already read in
        // `beginSow`.
        pitStates[seatPits[player][startPit]] = MOVE_GAME_OVER;
        pause(40);
        pits[seatPits[player][startPit]] = 0;
        pause(20);

        // `sowPos` is relative to the moving player. Wrapping at 13 feeds that player's own store
        // (6) but never the other store. Example: player 0 plays pit 4 with 6 seeds, which land in
        // 5, 6, 7, 8, 9 and 10.
        while (seedsInHand > 0) {
            sowPos ++;
            // the opponent's big pit (position 13) is skipped
            if (sowPos == 13) sowPos = 0;

            pits[seatPits[player][sowPos]] ++;
            seedsInHand --;
            // show only most current pit
            pitStates[seatPits[player][sowPos]] = MOVE_AGAIN;
            pause(40);

            // When a long move passes over the start pit, it keeps its start marker instead of
            // being cleared.
            if (seatPits[player][sowPos] != seatPits[player][startPit]) {
                pitStates[seatPits[player][sowPos]] = -1;
            } else {
                // mark startPit
                pitStates[seatPits[player][sowPos]] = MOVE_GAME_OVER;
            }
        }

        // test if you can steal from opponent
        if (sowPos < 6 && pits[seatPits[player][sowPos]] == 1) {
            // Capture: the last seed landed in an empty pit on the mover's side, which now holds
            // exactly 1. The opposite pit is 12-sowPos, so pit 2 faces pit 10.
            pitStates[seatPits[player][sowPos]] = MOVE_END;
            pitStates[seatPits[player][12 - sowPos]] = MOVE_END;
            pause(60);
            // The prize is the opposite pit plus the capturing seed itself, so capturing an empty
            // opposite pit still moves 1 stone to the store.
            int prize = pits[seatPits[player][12 - sowPos]];
            prize += 1;
            pits[seatPits[player][sowPos]] = 0;
            pits[seatPits[player][12 - sowPos]] = 0;
            pause(40);
            pitStates[seatPits[player][6]] = MOVE_END;
            pits[seatPits[player][6]] += prize;
            pause(60);
            pitStates [seatPits[player][sowPos]] = -1;
            pitStates [seatPits[player][12 - sowPos]] = -1;
            pitStates [seatPits[player][6]] = -1;
        }
        pitStates[seatPits[player][startPit]] = -1;
        pause(50);
        // Counts the stones left on each side, in board terms for both players, to check whether
        // the game is over.
        int myStones = 0, oppStones = 0;

        for (int i = 0; i < 6; i++) {
            myStones += pits[seatPits[0][i]];
            oppStones += pits[seatPits[1][i]];
        }

        // test for end
        if (myStones == 0 || oppStones ==0) {
            // When either side is empty, each side's remaining stones go into that side's own
            // store.
            pause(50);
            // move the remaining stones into the big pits
            for (int i = 0; i < 6; i++) {
                if (pits[seatPits[0][i]] != 0)
                    pitStates[seatPits[0][i]] = MOVE_END;
                if (pits[seatPits[1][i]] != 0)
                    pitStates[seatPits[1][i]] = MOVE_END;
            }
            pause(80);

            for (int i = 0; i < 6; i++) {
                pits[seatPits[0][i]] = 0;
                pits[seatPits[1][i]] = 0;
            }
            pause(40);

            if (myStones > 0) {
                pits[seatPits[0][6]] += myStones;
                pitStates[seatPits[0][6]] = MOVE_END;
            }
            if (oppStones > 0) {
                pits[seatPits[1][6]] += oppStones;
                pitStates[seatPits[1][6]] = MOVE_END;
            }
            pause(60);
            for (int i = 0; i < 14; i++) pitStates[i] = -1;
            showResult();
        } else if ( (sowPos == 6 && player == 0) || (sowPos != 6 && player == 1) ) {
            // For player 0, ending in the own store (6) gives another turn. For player 1, any
            // other end hands the turn back to the local player.
            showMyTurn();
        } else {
            showOppTurn();
        }
        // An action event with when=-1 marks completion. It is handled on the AWT event thread in
        // action(), which drains the queue.
        postEvent(new Event(this, -1, Event.ACTION_EVENT, 0, 0, 0, 0));
    }

    /**
     * Runs on the event thread after each sowing ends. It either clears `busy` or starts the next
     * queued entry. After a queued move, `busy` stays true because `beginSow` starts another
     * animation that posts its own completion event.
     */
    public boolean action(Event evt, Object what) {
        if (evt.id == Event.ACTION_EVENT && evt.target == this && evt.when == -1) {
            if (pendingMoves.isEmpty()) {
                busy = false;
            } else {
                Integer move = (Integer) pendingMoves.firstElement();
                pendingMoves.removeElementAt(0);
                if (move.intValue() == 10) {
                    // busy must be cleared first, otherwise restart() and oppExit() would queue
                    // their code again. A message queued after the restart is taken next.
                    busy = false;
                    restart();
                    if (!pendingMoves.isEmpty()) {
                        busy = true;
                        postEvent(new Event(this, -1, Event.ACTION_EVENT, 0, 0, 0, 0));
                    }
                } else if (move.intValue() != 11) {
                    beginSow(move.intValue(), 1);
                } else {
                    // `busy` is cleared first so that `oppExit` acts now instead of queueing code
                    // 11 again.
                    busy = false;
                    oppExit();
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares the local store (6) with the opponent's store (13).
     */
    private void showResult() {
        turn = false;
        state = END;
        owner.setCursor(Frame.DEFAULT_CURSOR);
        if (pits[6] > pits[13]) {
            statusText = owner.translate("win");
        } else if (pits[6] == pits[13]) {
            statusText = owner.translate("remis");
        } else {
            statusText = owner.translate("lose");
        }
        repaint();
    }

    private void showMyTurn() {
        turn = true;
        owner.setCursor(Frame.DEFAULT_CURSOR);
        statusText = owner.translate("uturn");
        repaint();
    }

    private void showOppTurn() {
        turn = false;
        owner.setCursor(Frame.WAIT_CURSOR);
        statusText = owner.translate("oturn");
        repaint();
    }

    /**
     * The opponent's "s" means different things by state. At END it is a request that waits for
     * the local player's click. Otherwise it is the answer to this side's own request.
     */
    public void restart() {
        if (busy) {
            pendingMoves.addElement(new Integer(10));
        } else {
            if (state == END) {
                // finished game: the opponent requests a new one
                state = RESTART;
                statusText = owner.translate("request");
            } else {
                // the opponent accepted our request
                startGame();
                showMyTurn();
            }
            repaint();
        }
    }

    /**
     * Puts 6 stones in each of the 12 pits, 72 in all, and empties both stores. `turn` is set
     * separately by the caller.
     */
    public void startGame() {
        for (int i = 0; i < 14; i++) {
            pitStates[i] = -1;
            pits[i] = initialStones;
        }
        pits[13] = pits[6] = 0;
        state = RUN;
    }

    /**
     * Clamps the speed to the range 0–100, where 0 turns animation off.
     */
    public void setAnimSpeed(int newSpeed) {
        if (newSpeed <= 0) animDelay = 0;
        else if (newSpeed > 100) animDelay = 100;
        else animDelay = newSpeed;
    }
}
