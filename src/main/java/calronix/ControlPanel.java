/*
 * Lays out the board, a status label and three buttons, turns mouse and button events into game
 * calls, and runs a ticker thread that paces the overflow animation. A release on the board
 * becomes a move string "x#y", or starts a new game when none is running. The ticker feeds an
 * eased progress value to BoardCanvas.startAnimation and stepAnimation, then commits the queued
 * moves, waits a pause and calls resolveTurn, ending the turn once the board no longer asks for
 * animation. The animating flag, set by the board through setAnimating, is the state the two
 * threads share.
 */
package calronix;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;

// Control panel for the Chain Reaction board.

public class ControlPanel extends Panel implements Runnable {

    public ChainReaction game;
    public BoardCanvas board;

    public Thread ticker;
    public Label statusLabel;
    public Button newGameButton;
    public Button helpButton;
    public Button giveUpButton;
    public Panel boardPanel;

    /**
     * Holds the Frame cursor code last shown.
     */
    public int cursorCode;
    public int mouseX;
    public int mouseY;
    /**
     * Last cell index seen under the pointer, -1 for none; a change updates the highlighted cell.
     */
    public int hoverOrb;
    /**
     * Milliseconds the ticker sleeps per tick.
     */
    public int frameDelay;
    public volatile boolean running;
    public boolean animating;
    /**
     * When false the ticker skips the board's animation calls and goes straight to committing the
     * moves.
     */
    public boolean useAnimation;
    public final double unitScale = 1.0;
    /**
     * Holds e^-1 for easeOut; set in the constructor before the ticker starts.
     */
    public double expMin;

    @Override
	public boolean handleEvent(Event evt) {
        // Board events record the pointer first, since updateCursor and the move string both read
        // mouseX and mouseY.
        if (evt.target == board) {
            mouseX = evt.x;
            mouseY = evt.y;
            // Moving, dragging and pressing only refresh the cursor.
            if (evt.id == Event.MOUSE_MOVE) {
                updateCursor();
                return true;
            }
            if (evt.id == Event.MOUSE_DRAG || evt.id == Event.MOUSE_DOWN) {
                updateCursor();
                return true;
            }
            if (evt.id == Event.MOUSE_UP) {
                if (game.gameInProgress()) {
                    // Builds the same "x#y" form that BoardCanvas.setMove splits on '#'.
                    game.doMove(mouseX + "#" + mouseY);
                } else {
                    game.startNewGame(true);
                }
                return true;
            }
        } else if (cursorCode != Frame.DEFAULT_CURSOR && evt.id != Event.ACTION_EVENT) {
            // Restore the default cursor once an event other than a button press comes from
            // outside the board.
            cursorCode = Frame.DEFAULT_CURSOR;
            game.setCursor(Frame.DEFAULT_CURSOR);
        } else if (evt.target == newGameButton) {
            if (evt.id == Event.ACTION_EVENT) {
                game.startNewGame(true);
            }
        } else if (evt.target == giveUpButton) {
            if (evt.id == Event.ACTION_EVENT) {
                game.giveUp();
            }
        } else if (evt.target == helpButton) {
            if (evt.id == Event.ACTION_EVENT) {
                game.help();
            }
        }
        // Returning false leaves the event unhandled, so AWT passes it on to the parent container.
        return false;
    }

    // Update the mouse cursor shape based on board hover state.
    public void updateCursor() {
        // findOrbAt must run before getHoverCursor, which reads the hovered cell that findOrbAt
        // stores.
        int orbIndex = board.findOrbAt(mouseX, mouseY);
        int cursor;

        if (game.ownMove()) {
            cursor = board.getHoverCursor();
        } else if (!game.gameInProgress()) {
            cursor = Frame.DEFAULT_CURSOR;
        } else {
            cursor = Frame.WAIT_CURSOR;
        }

        if (cursor != cursorCode) {
            game.showCursor(cursor);
            cursorCode = cursor;
            // Leaving this player's turn, or moving to a spot with the default cursor, also clears
            // the highlighted cell.
            if (!game.ownMove() || cursorCode == Frame.DEFAULT_CURSOR) {
                board.setSelectedOrb(-1);
                board.refresh();
            }
        }

        // The highlight follows the hovered cell only on this player's own move and only while the
        // cursor is not the default one.
        if (orbIndex != hoverOrb) {
            hoverOrb = orbIndex;
            if (game.ownMove() && cursorCode != Frame.DEFAULT_CURSOR) {
                board.setSelectedOrb(hoverOrb);
            } else {
                board.setSelectedOrb(-1);
            }
            board.refresh();
        }
    }

    public void setTurnButtons(boolean myTurn) {
        if (myTurn) {
            giveUpButton.disable();
            newGameButton.enable();
        } else {
            giveUpButton.enable();
            newGameButton.disable();
        }
    }

    public void setMessage(String text) {
        setStatusText(text);
    }

    public void setStatusText(String text) {
        statusLabel.setText(text);
    }

    public void setAnimating(boolean flag) {
        animating = flag;
    }

    public void setNewGameLabel(String label) {
        newGameButton.setLabel(label);
    }

    public void setHelpLabel(String label) {
        helpButton.setLabel(label);
    }

    public void setGiveUpLabel(String label) {
        giveUpButton.setLabel(label);
    }

    @Override
	public void run() {
        // prevVal is the raw progress, starting at 0.1 and rising by 0.08 per tick; 0.0 means no
        // pass is under way.
        int pause = 0;
        double prevVal = 0.0;
        int animFrame = -1;
        int currentDelay = frameDelay;

        while (running) {
            if (animating && pause == 0) {
                if (prevVal == 0.0) {
                    prevVal = 0.1;
                    animFrame = 0;
                    if (useAnimation) {
                        board.startAnimation(easeOut(prevVal), animFrame);
                    } else {
                        prevVal = 1.0;
                    }
                } else if (prevVal < 0.9) {
                    prevVal += 0.08;
                    animFrame++;
                    if (useAnimation) {
                        board.stepAnimation(easeOut(prevVal), animFrame);
                    }
                } else {
                    // At 0.9 or more the transfers are applied, then a pause of 12 ticks, or 25
                    // without animation, follows: at 40 ms per tick about 480 or 1000 ms before
                    // resolveTurn.
                    board.commitMoves();
                    board.finishAnimation();
                    if (useAnimation) {
                        pause = 12;
                    } else {
                        pause = 25;
                    }
                    prevVal = 0.0;
                }
            }

            try {
                Thread.sleep(currentDelay);
            } catch (InterruptedException e) {
                // ignored
            }

            // While pause counts down, the branch above cannot start a new pass, since it needs
            // pause at 0.
            if (pause > 0) {
                if (--pause == 0) {
                    board.resolveTurn();
                    // resolveTurn leaves animating true when cells still overflow, which starts
                    // the next pass; otherwise the turn ends here.
                    if (!animating) {
                        board.invalidateBackground();
                        board.endTurn();
                    }
                }
            }
        }
    }

    public void stop() {
        running = false;
        ticker.interrupt();
    }

    // Ease-out curve used to pace the marker overflow animation.
    private double easeOut(double t) {
        // Maps t in 0..1 onto 0..1, rising fast early: t 0 gives 0, t 1 gives 1, and t 0.5 gives 1
        // - (0.6065 - 0.3679) / 0.6321, about 0.62.
        return unitScale - (Math.exp(-1.0 * t) - expMin)
                / (unitScale - expMin);
    }

    public ControlPanel(ChainReaction game, BoardCanvas board) {
        this.game = game;
        this.board = board;

        statusLabel = new Label(".");
        newGameButton = new Button("----------");
        helpButton = new Button("----------");
        giveUpButton = new Button("----------");
        boardPanel = new Panel();

        boardPanel.setLayout(new BorderLayout(0, 0));
        boardPanel.add("South", statusLabel);
        boardPanel.add("North", this.board);
        setLayout(new BorderLayout(5, 5));
        add("North", boardPanel);
        add("Center", newGameButton);
        add("East", helpButton);
        add("West", giveUpButton);

        cursorCode = Frame.DEFAULT_CURSOR;
        mouseX = 0;
        mouseY = 0;
        hoverOrb = -1;
        frameDelay = 40;
        animating = false;
        running = true;
        expMin = Math.exp(-1.0);
        useAnimation = true;

        // The ticker starts last, after expMin, frameDelay and the flags it reads have been set.
        ticker = new Thread(this);
        ticker.start();
    }
}
