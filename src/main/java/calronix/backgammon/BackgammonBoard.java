/*
 * Draws and runs a two-player backgammon board inside an AWT panel. The position lives in a 2×28
 * array of checker counts and owning colors. The local player drags checkers or the cube with the
 * mouse; those moves are checked against the dice and reported through game's send methods. Moves,
 * rolls, doubles, resignations and new-game requests from the other side arrive through the public
 * request* methods. While the other side's move is animated on a worker thread, queueing is true
 * and further requests wait in pendingEvents as negative codes plus arguments; handlers finish by
 * posting a private ACTION_EVENT with when == -1, and action() then replays the next queued
 * request or clears queueing. Rendering uses two off-screen images: update() redraws the whole
 * board into boardBuffer, and paint() lays a dragged or animated sprite over it through
 * drawBuffer.
 */
package calronix.backgammon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.net.URL;
import java.util.Vector;

/**
 * Runnable is used only by startMove(), which starts run() on a new Thread to animate the other
 * side's move.
 */
public class BackgammonBoard extends Panel
    implements java.lang.Runnable
{
    /**
     * Added to panelHeight by all three size methods; being static, it applies to every board
     * instance.
     */
    public static int extraHeight = 0;

    /**
     * Indexed by the state constants below, so the order must match their values, END at 0 through
     * ROLL at 11.
     */
    public String[] stateNames =
    {
	"END", "RUN", "START", "RESTART", "STOP", "TURN", "WAIT_RESTART",
	"WAIT", "END_WAIT", "ROLLOUT", "REQUEST", "ROLL"
    };

    public final static int END = 0;
    public final static int RUN = 1;
    public final static int START = 2;
    public final static int RESTART = 3;
    public final static int STOP = 4;
    public final static int TURN = 5;
    public final static int WAIT_RESTART = 6;
    public final static int WAIT = 7;
    public final static int END_WAIT = 8;	// Restores the previous state
    public final static int ROLLOUT = 9;
    public final static int REQUEST = 10;
    public final static int ROLL = 11;

    /**
     * Current phase, normally changed through setState(); startTurn() and offerResign() assign it
     * directly and so skip setState()'s menu and cursor updates.
     */
    public int state = WAIT;
    /**
     * Saved by setState(WAIT) and by offerResign(); setState(END_WAIT) switches back to it.
     */
    public int previousState = 0;

    public boolean showDice = true;
    public boolean humanTurn = false;
    public boolean rollDelay = false;			// True while showing a roll that has no legal move
    /**
     * Pixel geometry shared by drawing, hit-testing and animation; checkerSize, cubeSize and
     * dieSize must also match the cell sizes cut from the sprite sheet in initialize().
     */
    public int checkerSize = 32;
    public int cubeSize = 10;
    public int dieSize = 26;
    public int pointSpacing = 33;
    public int quadrantHeight = 160;
    public int barGap = 38;
    public int borderGap = 30;
    /**
     * With the defaults this is 12*33+38 = 434 pixels: twelve point columns plus the bar.
     */
    public int boardWidth = 12 * pointSpacing + barGap;
    public int boardHeight = 360;
    public int offsetX = 66;
    public int offsetY = 20;
    public int trayWidth = 66;
    public int textX = 8;
    public int textY = 420;

    /**
     * When true the board is drawn rotated: drawing and pointAt() translate indices through
     * flipMap, and the dice and cube tray change sides.
     */
    public boolean flipped = false;
    public boolean spreadStacks = true;
    public boolean autoRoll = true;

    /**
     * Logical index the dragged checker was lifted from; while dragging, its count in points is
     * already one lower.
     */
    public int fromPoint = 0;

    public boolean dragging = false;
    public boolean animating = false;
    public int animX, animY;
    public int moveFrom, moveTo;
    public int movingSide;
    /**
     * Milliseconds slept per animation frame, clamped 0 to 100 by setSpeed(); 0 turns off move
     * animation, and the value also scales the no-move pause in startTurn().
     */
    public int animSpeed = 8;
    /**
     * True from startMove() until action() finds pendingEvents empty; while set, the request*
     * methods store their calls instead of running them.
     */
    public boolean queueing = false;

    /**
     * When true, promptRoll() requests the roll at once if the cube cannot be used, instead of
     * waiting for a click.
     */
    public boolean waitForOpponent = true;

    public int panelWidth = 566;
    public int panelHeight = 430;

    public Color boardColor = Color.black;
    public Color textColor = Color.lightGray;

    /**
     * Row 0 holds checker counts and row 1 the owning color for each index: 0 to 23 are board
     * points, 24 and 25 the bars of colors 0 and 1, 26 and 27 their borne-off trays. Color 0 moves
     * toward higher indices, color 1 toward lower.
     */
    public int points[][] = new int[2][28];

    /**
     * Copied into points by resetBoard(); each color totals 15 checkers, e.g. color 0 has 2+5+3+5
     * on points 0, 11, 16 and 18.
     */
    public int initialPoints[][] = {
	{2, 0, 0, 0, 0, 5,
	 0, 3, 0, 0, 0, 5,
	 5, 0, 0, 0, 3, 0,
	 5, 0, 0, 0, 0, 2,
	 0, 0, 0, 0},
	{0, 0, 0, 0, 0, 1,
	 0, 1, 0, 0, 0, 0,
	 1, 0, 0, 0, 0, 0,
	 0, 0, 0, 0, 0, 1,
	 0, 1, 0, 1}
    };
    /**
     * Swaps the two rows of points (0 to 11 with 12 to 23), the two bars and the two trays. It is
     * its own inverse, so the same table maps logical to screen indices and back.
     */
    public int[] flipMap = {12, 13, 14, 15, 16, 17,
			    18, 19, 20, 21, 22, 23,
			    0, 1, 2, 3, 4, 5,
			    6, 7, 8, 9, 10, 11,
			    25, 24, 27, 26};

    public Backgammon game;
    public Image backgroundImage;
    public Image checkerImages[] = new Image[2];
    public Image barImages[] = new Image[2];
    /**
     * Die faces per color, read as countImages[color][face-1]; cubeImages holds the six cube
     * faces, indexed by cubeLevel-1.
     */
    public Image countImages[][] = new Image[2][6];
    public Image cubeImages[] = new Image[6];
    public Image dragImage;
    public int dragOwner;
    /**
     * Position and size of the dragged sprite: a checker is checkerSize square, the cube dieSize
     * square.
     */
    public int dragX, dragY, dragW, dragH;
    public final int upperBound = 6;
    public final int lowerBound = 0;
    /**
     * Number of doublings, so the stake is 2 to this power; raiseCube() and lowerCube() keep it
     * between lowerBound and upperBound.
     */
    public int cubeLevel = 0;
    /**
     * Color allowed to double next: 2 means centered and either side may double; -1 means the cube
     * has reached upperBound and nobody may.
     */
    public int cubeOwner = 2;
    public boolean cubeEnabled = true;
    public int dice[] = {0, 0};
    /**
     * Row 0 holds up to four die values (four only for doubles); row 1 holds a flag that is 1
     * while that die is still unplayed.
     */
    public int diceUsed[][] = new int[2][4];
    /**
     * Set in startTurn() for unequal dice and cleared there if no exact move of the larger die
     * exists.
     */
    public boolean higherDiePlayable;
    public int scores[] = {0, 0};
    /**
     * Indexed by win multiplier minus one, so awardPoints() needs a multiplier of 1 to 3.
     */
    public String[] multiplierNames = {"", " (Gammon)", " (Backgammon)"};
    public int myColor = 1;
    public int opponentColor = 0;
    public String message = "";
    public Font textFont;
    /**
     * Queued requests: a negative code followed by zero to two Integer arguments, whose number
     * depends on the code, consumed in order by action().
     */
    public Vector pendingEvents = new Vector();
    public Thread worker;
    public QuestionDialog dialog = null;
    public LogWindow moveLog;

    /**
     * boardBuffer holds the full static board. drawBuffer is a copy on which the moving sprite is
     * drawn, so the sprite can be erased by copying back from boardBuffer.
     */
    public Image boardBuffer = null;
    public Image drawBuffer = null;
    /**
     * Where the animated (prev) and dragged (last) sprites were last drawn, so paint() can erase
     * exactly those rectangles.
     */
    public int prevDragX = 0;
    public int prevDragY = 0;
    public int lastDragX = 0;
    public int lastDragY = 0;
    /**
     * Set after each full redraw so paint() refreshes all of drawBuffer once before the next
     * sprite frame.
     */
    public boolean boardDirty = true;
    /**
     * Ensures the parent is asked to pack at most once, on the first paint whose clip is shorter
     * than the panel.
     */
    public boolean packed = false;
    public boolean overChecker = false;
    public boolean waitCursorSet = false;

    public boolean boardEnabled = true;
    /**
     * Set by receiveDice() so the following startTurn() neither logs the roll again nor hides the
     * opening dice.
     */
    public boolean suppressRoll = false;

    /**
     * Question codes handed to QuestionDialog and dispatched back in handleDialogAnswer().
     */
    public final int cubeOptionQuestion = 1;
    public final int doubleQuestion = 2;
    public final int resignQuestion = 3;
    public final int newGameQuestion = 4;
    /**
     * Resign value last offered, used as the win multiplier if the offer is accepted.
     */
    public int offerValue;
    /**
     * 1 to turn the cube on, 0 to turn it off, as proposed by setDoubleCubeOption() or received in
     * askCubeOption().
     */
    public int cubeOption;

    /**
     * Color 1 always gets the flipped view; for color 0 flipped keeps whatever value it had.
     */
    public void setPlayer(int player) {
	myColor = player;
	if (myColor == 1) {
	    flipped = true;
	    opponentColor = 0;
	} else {
	    opponentColor = 1;
	}
    }

    /**
     * Repaints only when the value changes but always syncs the menu check item, which is the only
     * effect of initialize()'s call setFlipped(flipped).
     */
    public void setFlipped(boolean flip) {
	if (flip != flipped) {
	    flipped = flip;
	    this.repaint();
	}
	game.rotateItem.setState(flip);
    }

    public void setCubeEnabled(boolean show) {
	cubeEnabled = show;
	this.repaint();
	game.doubleItem.setState(show);
    }

    public void setWaitForOpponent(boolean waitCheckState) {
	waitForOpponent = waitCheckState;
	game.autoRollItem.setState(waitCheckState);
    }

    public void setLogVisible(boolean show) {
	if (show) {
	    moveLog.show();
	} else {
	    moveLog.hide();
	}

	game.logItem.setState(show);
    }

    /**
     * Preferred, minimum and maximum sizes are the same fixed size, so a layout cannot stretch the
     * panel.
     */
    public Dimension preferredSize() {
	return new Dimension(panelWidth, panelHeight+BackgammonBoard.extraHeight);
    }

    public Dimension minimumSize() {
	return new Dimension(panelWidth, panelHeight+BackgammonBoard.extraHeight);
    }

    public Dimension maximumSize() {
	return new Dimension(panelWidth, panelHeight+BackgammonBoard.extraHeight);
    }

    /**
     * Must run before any painting or request: it sets game, loads and cuts the images, resets the
     * board and creates moveLog. If building an image URL throws, it prints the trace and returns
     * early, leaving the board unreset and moveLog null.
     */
    public void initialize(Backgammon master) {
	game = master;
	setState(WAIT);

	boardColor = new Color(50, 50, 50);
	textColor = Color.black;
	textFont = new Font("SansSerif", Font.PLAIN, 12);

	// Begin extraction of field elements
	Toolkit toolkit = this.getToolkit();
	Image spriteImage;
	try {
	    URL imageUrl = new URL(master.getModuleUrl(), "image/background.jpg");
	    backgroundImage = toolkit.getImage(imageUrl);
	    imageUrl = new URL(master.getModuleUrl(), "image/stones.gif");
	    spriteImage = toolkit.getImage(imageUrl);
	} catch (java.lang.Exception e) {
	    e.printStackTrace();
	    return;
	}

	// Group 0 waits for the two source images so cropping starts from loaded pixels; group 1 below
	// waits for the cropped sprites.
	MediaTracker imageTracker = new MediaTracker(master);
	imageTracker.addImage(backgroundImage, 0);
	imageTracker.addImage(spriteImage, 0);
	try {
	    imageTracker.waitForID(0);
	} catch (java.lang.InterruptedException e) {
	    System.out.println("BackgammonField: Loading images failed.");
	    e.printStackTrace();
	}
	ImageProducer spriteProducer = spriteImage.getSource();

	// Checkers are 32×32 cells down the sheet's first column, color i at y = i*32.
	for (int i = 0; i < 2; i++) {
	    checkerImages[i] = createImage(new FilteredImageSource(spriteProducer,
								   new CropImageFilter(0,
										       i * checkerSize,
										       checkerSize,
										       checkerSize)));
	    imageTracker.addImage(checkerImages[i], 1);
	}

	// Borne-off slivers are checkerSize wide and cubeSize tall, stacked below the two checkers at
	// y = 64 and 74.
	for (int i = 0; i < 2; i++) {
	    barImages[i] = createImage(new FilteredImageSource(spriteProducer,
							       new CropImageFilter(0,
										   checkerSize * 2 + i * cubeSize,
										   checkerSize,
										   cubeSize)));
	    imageTracker.addImage(barImages[i], 1);
	}

	// Faces sit in a grid of 26-pixel cells to the right of the checkers, three per column: face i
	// is in column i/3 and row i%3, so face 5 (i = 4) of color 0 is at x = 32+26 = 58, y = 26.
	// Color 1 uses columns 2 and 3, the cube columns 4 and 5.
	for (int i = 0; i < 6; i++) {
	    countImages[0][i] = createImage(new FilteredImageSource(spriteProducer,
								    new CropImageFilter(checkerSize + (i / 3) * dieSize,
											dieSize * (i % 3),
											dieSize,
											dieSize)));
	    imageTracker.addImage(countImages[0][i], 1);
	}

	for (int i = 0; i < 6; i++) {
	    countImages[1][i] = createImage(new FilteredImageSource(spriteProducer,
								    new CropImageFilter(checkerSize + (i / 3 + 2) * dieSize,
											dieSize * (i % 3),
											dieSize,
											dieSize)));
	    imageTracker.addImage(countImages[1][i], 1);
	}

	for (int i = 0; i < 6; i++) {
	    cubeImages[i] = createImage(new FilteredImageSource(spriteProducer,
								new CropImageFilter(checkerSize + (i / 3 + 4) * dieSize,
										    dieSize * (i % 3),
										    dieSize,
										    dieSize)));
	    imageTracker.addImage(cubeImages[i], 1);
	}

	// Finish loading
	try {
	    imageTracker.waitForID(1);
	} catch (java.lang.InterruptedException e) {
	    e.printStackTrace();
	}

	this.resetBoard();

	// Finish initialisation
	message = master.getText("welcome");
	moveLog = new LogWindow(this, master);
	setWaitForOpponent(true);
	setCubeEnabled(true);
	setFlipped(flipped);
	// END leaves the start menu item enabled until a game is requested.
	this.idle();
    }

    /**
     * On first paint, creates both buffers at the fixed panel size and fills boardBuffer through
     * update(). During a drag or animation it erases the sprite's previous rectangle in drawBuffer
     * by copying that area from boardBuffer, draws the sprite at its new place and shows
     * drawBuffer; otherwise it shows boardBuffer directly.
     */
    public void paint(Graphics g) {
	int localX = panelWidth;
	int localY = panelHeight;

	if (boardBuffer == null) {
	    boardBuffer = createImage(localX, localY);
	    drawBuffer = createImage(localX, localY);

	    if (!packed) {
		Rectangle clip = g.getClipRect();
		if (clip != null) {
		    packed = true;
		    if (clip.height < panelHeight) {
			game.pack();
		    }
		}
	    }

	    update(boardBuffer.getGraphics());	// Force complete draw
	}

	// After a full redraw the whole of drawBuffer is refreshed once; later frames touch only the
	// sprite's old rectangle.
	if ((animating || dragging) && boardDirty) {
	    drawBuffer.getGraphics().drawImage(boardBuffer, 0, 0, this);
	    boardDirty = false;
	}

	if (animating) {
	    Graphics dg = drawBuffer.getGraphics();
	    dg.clipRect(prevDragX, prevDragY, checkerSize, checkerSize);
	    dg.drawImage(boardBuffer, 0, 0, this);
	}

	if (dragging) {
	    Graphics dg = drawBuffer.getGraphics();
	    dg.clipRect(lastDragX, lastDragY, checkerSize, checkerSize);
	    dg.drawImage(boardBuffer, 0, 0, this);
	}

	if (animating) {
	    drawBuffer.getGraphics().drawImage(checkerImages[movingSide],
					       animX, animY, this);
	    // Remembered so the next frame can erase this position.
	    prevDragX = animX;
	    prevDragY = animY;
	}

	if (dragging) {
	    drawBuffer.getGraphics().drawImage(dragImage, dragX, dragY, this);
	    lastDragX = dragX;
	    lastDragY = dragY;
	}

	if (dragging || animating) {
	    g.drawImage(drawBuffer, 0, 0, this);
	} else {
	    g.drawImage(boardBuffer, 0, 0, this);
	}
    }

    /**
     * Limits repainting to the box covering both the old and new sprite rectangles. Example: old
     * (100,50), new (110,45) and size 32 give a clip at x 100, y 45, width 42, height 37.
     */
    public void paintClip(Graphics g, int lastX, int lastY, int dragX, int dragY,
			  int dragWidth, int dragHeight) {
	g.clipRect(Math.min(lastX, dragX), Math.min(lastY, dragY),
		   Math.abs(lastX - dragX) + dragWidth,
		   Math.abs(lastY - dragY) + dragHeight);
	paint(g);
    }

    /**
     * Rebuilds the whole board image: background, every point (through flipMap when flipped),
     * dice, cube and message, then marks boardDirty and paints. Does nothing until paint() has
     * created boardBuffer.
     */
    public void update(Graphics g) {
	if (boardBuffer == null) {
	    return;
	}

	Graphics bg = boardBuffer.getGraphics();
	bg.drawImage(backgroundImage, 0, 0, this);
	int pi;

	for (int i = 0; i < 28; i++) {
	    pi = i;
	    if (flipped) pi = flipMap[i];
	    drawPoint(bg, pi, points[0][i], points[1][i]);
	}

	// Dice show only in RUN, WAIT and REQUEST. During the opening roll, showDice draws the first
	// die in this side's color and the second in the opponent's; otherwise both take the color of
	// whoever is moving, and rollDelay counts as this side.
	if (state == RUN || state == WAIT || state == REQUEST) {
	    // Draw the dice
	    if (showDice) {
		drawDiceStack(bg, myColor, dice[0], opponentColor, dice[1]);
	    } else if (humanTurn || rollDelay) {
		drawDiceStack(bg, myColor, dice[0], myColor, dice[1]);
	    } else {
		drawDiceStack(bg, opponentColor, dice[0], opponentColor, dice[1]);
	    }
	}

	// Draw cube?
	if (cubeEnabled &&
	    (state != ROLL ||	// Not doing a roll, so draw cube
	     !dragging)) {	// Or doing a roll and not dragging
	    // The cube is skipped only while it is being dragged at the roll prompt, because the
	    // dragged sprite stands in for it.
	    drawCube(bg, cubeOwner, cubeLevel);
	}

	// Draw message text
	bg.setFont(textFont);
	bg.setColor(textColor);
	bg.drawString(message, textX, textY);

	boardDirty = true;
	paint(g);
    }

    /**
     * Centers two dice side by side in the middle band of the right half, or the left half when
     * flipped. With the defaults mx = 66+236 = 302 unflipped and my = 20+160+7 = 187, and the dice
     * land at mx+66 and mx+105. A value of 0 draws nothing.
     */
    private void drawDiceStack(Graphics g, int topColor, int topValue,
			       int bottomColor, int bottomValue) {
	int mx = offsetX + (flipped ? 0 : 6 * pointSpacing + barGap);
	int my = offsetY + quadrantHeight +
	    (boardHeight - 2 * quadrantHeight - dieSize) / 2;
	if (topValue > 0) {
	    g.drawImage(countImages[topColor][topValue - 1],
			mx + (6 * pointSpacing - dieSize * 5 / 2) / 2, my, this);
	}
	if (bottomValue > 0) {
	    g.drawImage(countImages[bottomColor][bottomValue - 1],
			mx + (6 * pointSpacing + dieSize / 2) / 2, my, this);
	}
    }

    /**
     * Places the cube in the tray column: centered when owner is 2, otherwise shifted
     * quadrantHeight/2+dieSize = 106 pixels. Owner 0 moves down unless flipped, owner 1 moves down
     * when flipped, and any other owner moves up. Level 0 shows the sixth face.
     */
    private void drawCube(Graphics g, int owner, int value) {
	int mx = 1 + (trayWidth - dieSize) / 2 +
	    (flipped ? 12 * pointSpacing + barGap + trayWidth : 0);
	int my = 1 + offsetY + quadrantHeight +
	    (boardHeight - 2 * quadrantHeight - dieSize) / 2;
	if ((owner == 0 && !flipped) || (owner == 1 && flipped)) {
	    my += quadrantHeight / 2 + dieSize;
	} else if (owner != 2) {
	    my -= quadrantHeight / 2 + dieSize;
	}
	g.drawImage(cubeImages[value == 0 ? 5 : value - 1], mx, my, this);
    }

    /**
     * Draws one stack at a screen index, already passed through flipMap. Indices 0 to 11 run right
     * to left along the top edge and stack downward; 12 to 23 run left to right along the bottom
     * edge and stack upward; 24 and 25 sit in the bar; 26 and 27 in the tray. Columns past the
     * sixth are pushed right by barGap.
     */
    private void drawPoint(Graphics g, int pointNo, int numCheckers, int player) {
	if (numCheckers <= 0) {
	    return;
	}

	// Draw loaded checkers
	int px = 0;
	int py = 0;
	if (pointNo >= 0 && pointNo < 12) {
	    // Draw bottom points
	    px = 11 - pointNo;
	    py = 0;
	    // Example: index 0 gives column 11, x = 1+11*33+38 = 402; index 11 gives x = 1.
	    px = 1 + px * pointSpacing + (px >= 6 ? barGap : 0);
	} else if (pointNo >= 12 && pointNo < 24) {
	    // Draw top points
	    px = pointNo - 12;
	    py = boardHeight - checkerSize;
	    px = 1 + px * pointSpacing + (px < 6 ? 0 : barGap);
	} else if (pointNo == 24 || pointNo == 25) {
	    // Draw bar points
	    px = 6 * pointSpacing + (barGap - checkerSize) / 2;
	    py = (pointNo == 24 ? 0 : boardHeight - checkerSize);
	} else {
	    // Draw tray point
	    px = 1 + (flipped ? -offsetX : boardWidth) +
		(trayWidth - checkerSize) / 2;
	    py = (pointNo == 27 ? 0 : boardHeight - cubeSize);
	}
	// Without spreading, five or more checkers are squeezed into five checker heights, e.g. 8
	// checkers step 5*32/8 = 20 pixels; trays always step cubeSize.
	int diff = (numCheckers < 5 ? checkerSize : 5 * checkerSize / numCheckers);
	double spreadFactor = 1;
	if (pointNo >= 26) {
	    diff = cubeSize;
	}

	for (int i = 0; i < numCheckers; i++) {
	    g.drawImage((pointNo >= 26 ? barImages[player] : checkerImages[player]), offsetX + px, offsetY + py, this);
	    // Spreading lays checkers in rows of 5, 4, 3, 2 and 1, each row starting half a checker
	    // further in: offsets 0 to 128, then 16 to 112, 32 to 96, 48 to 80, and 64 for the
	    // fifteenth checker.
	    if (spreadStacks && pointNo < 26) {
		if (i == 4) {
		    spreadFactor = -3.5;
		} else if (i == 8) {
		    spreadFactor = -2.5;
		} else if (i == 11) {
		    spreadFactor = -1.5;
		} else if (i == 13) {
		    spreadFactor = -0.5;
		} else {
		    spreadFactor = 1.0;
		}
		// The compound += truncates the double step back to int; top-edge indices grow downward
		// and bottom ones upward.
		py += spreadFactor * (pointNo >= 12 && pointNo != 24 ? -checkerSize : checkerSize);
	    } else {
		py += (pointNo >= 12 && pointNo != 24 && pointNo != 27 ? -diff : diff);
	    }
	}
    }

    /**
     * Same column arithmetic as drawPoint(), giving the absolute x of the numCheckers-th checker
     * on a screen index; returns offsetX alone when numCheckers is 0 or less.
     */
    private int pointX(int pointNo, int numCheckers) {
	int px = 0;

	if (numCheckers > 0) {
	    if (pointNo >= 0 && pointNo < 12) {
		// Draw bottom points
		px = 11 - pointNo;
		px = 1 + px * pointSpacing + (px >= 6 ? barGap : 0);
	    } else if (pointNo >= 12 && pointNo < 24) {
		// Draw top points
		px = pointNo - 12;
		px = 1 + px * pointSpacing + (px < 6 ? 0 : barGap);
	    } else if (pointNo == 24 || pointNo == 25) {
		// Draw bar points
		px = 6 * pointSpacing + (barGap - checkerSize) / 2;
	    } else {
		// Draw tray point
		px = 1 + (flipped ? -offsetX : boardWidth) + (trayWidth - checkerSize) / 2;
	    }
	}

	return offsetX + px;
    }

    /**
     * Replays drawPoint()'s stacking for numCheckers-1 steps, giving the y at which the last
     * checker of such a stack is drawn; animateMove() uses it to aim at a specific slot.
     */
    private int pointY(int pointNo, int numCheckers) {
	int py = 0;

	if (numCheckers > 0) {
	    if (pointNo >= 0 && pointNo < 12) {
		// Draw bottom points
		py = 0;
	    } else if (pointNo >= 12 && pointNo < 24) {
		// Draw top points
		py = boardHeight - checkerSize;
	    } else if (pointNo == 24 || pointNo == 25) {
		// Draw bar points
		py = (pointNo == 24 ? 0 : boardHeight - checkerSize);
	    } else {
		// Draw tray point
		py = (pointNo == 27 ? 0 : boardHeight - cubeSize);
	    }

	    int diff = (numCheckers < 5 ? checkerSize : 5 * checkerSize / numCheckers);
	    double spreadFactor = 1;
	    if (pointNo >= 26) {
		diff = cubeSize;
	    }

	    for (int i = 0; i < numCheckers - 1; i++) {
		if (spreadStacks && pointNo < 26) {
		    if (i == 4) {
			spreadFactor = -3.5;
		    } else if (i == 8) {
			spreadFactor = -2.5;
		    } else if (i == 11) {
			spreadFactor = -1.5;
		    } else if (i == 13) {
			spreadFactor = -0.5;
		    } else {
			spreadFactor = 1.0;
		    }
		    py += spreadFactor * (pointNo >= 12 && pointNo != 24 ? -checkerSize : checkerSize);
		} else {
		    py += (pointNo >= 12 && pointNo != 24 && pointNo != 27 ? -diff : diff);
		}
	    }
	}

	return offsetY + py;
    }

    /**
     * On the human's turn, lifts one checker from a logical point the player owns and removes it
     * from the board count at once; while any of this player's checkers are on the bar, only the
     * bar may be picked. At the roll prompt with cube rights, pressing the cube's tray section
     * starts a cube drag. Always returns true, consuming the event.
     */
    public boolean mouseDown(Event ev, int x, int y) {
	overChecker = false;

	if (state == RUN && humanTurn) {
	    int fromPoint = pointAt(x, y);

	    if (fromPoint < 0 || fromPoint >= 26) {
		return true;
	    } else if (points[0][fromPoint] <= 0 ||
		       points[1][fromPoint] != myColor) {
		return true;
	    } else if (points[0][24 + myColor] != 0 &&
		       fromPoint != 24 + myColor) {
		return true;
	    }

	    // The checker is now in hand; mouseUp() puts it back on failure, and allInHome() and
	    // highestLegalPoint() count it back in temporarily.
	    points[0][fromPoint]--;
	    this.fromPoint = fromPoint;
	    dragOwner = points[1][fromPoint];
	    dragX = x - checkerSize / 2;
	    dragY = y - checkerSize / 2;
	    dragW = checkerSize;
	    dragH = checkerSize;
	    dragImage = checkerImages[dragOwner];
	    dragging = true;
	    this.repaint();
	} else if (canRespondToDouble()) {
	    if (isTrayTarget(x, y)) {
		dragX = x - dieSize / 2;
		dragY = y - dieSize / 2;
		dragW = dieSize;
		dragH = dieSize;
		dragImage = cubeImages[cubeLevel];
		dragging = true;
		this.repaint();
	    }
	}

	return true;
    }

    /**
     * Keeps the sprite centered on the pointer and repaints only the area between its last drawn
     * and new positions.
     */
    public boolean mouseDrag(Event ev, int x, int y) {
	if (dragging) {
	    dragX = x - dragW / 2;
	    dragY = y - dragH / 2;

	    paintClip(this.getGraphics(), lastDragX, lastDragY,
		      dragX, dragY, dragW, dragH);
	}
	return true;
    }

    /**
     * Gives cursor feedback using the same tests as mouseDown(): a hand over a checker that could
     * be picked, or over the cube when it may be dragged, and the default cursor elsewhere. In RUN
     * when it is not the human's turn, the wait cursor is set once, guarded by waitCursorSet.
     */
    public boolean mouseMove(Event ev, int x, int y) {
	int fromPoint = 0;

	if (state == RUN && humanTurn) {
	    if (dragging) {
		dragX = x - checkerSize / 2;
		dragY = y - checkerSize / 2;

		paint(this.getGraphics());
	    } else {
		fromPoint = pointAt(x, y);

		if (fromPoint >= 0 && fromPoint < 26) {
		    if (points[0][fromPoint] > 0 &&
			points[1][fromPoint] == myColor) {
			if (points[0][24 + myColor] == 0 ||
			    fromPoint == 24 + myColor) {
			    if (!overChecker) {
				game.setCursor(Frame.HAND_CURSOR);
			    }
			    overChecker = true;
			} else {
			    game.setCursor(Frame.DEFAULT_CURSOR);
			    overChecker = false;
			}
		    } else {
			game.setCursor(Frame.DEFAULT_CURSOR);
			overChecker = false;
		    }
		} else {
		    game.setCursor(Frame.DEFAULT_CURSOR);
		    overChecker = false;
		}
	    }
	} else if (state == RUN && !waitCursorSet) {
	    game.setCursor(Frame.WAIT_CURSOR);
	    waitCursorSet = true;
	} else if (canRespondToDouble()) {
	    if (isTrayTarget(x, y)) {
		if (!overChecker) {
		    game.setCursor(Frame.HAND_CURSOR);
		}
		overChecker = true;
	    } else {
		if (overChecker) {
		    game.setCursor(Frame.DEFAULT_CURSOR);
		}
		overChecker = false;
	    }
	}

	return true;
    }

    /**
     * True at the roll prompt when the cube is enabled and either this side owns it or it is
     * centered, i.e. when doubling is allowed before rolling.
     */
    private boolean canRespondToDouble() {
	return (state == ROLL &&
		cubeEnabled && (cubeOwner == myColor ||
				cubeOwner == 2));
    }

    /**
     * Hit-tests the cube tray column, at x 0 to 65 unflipped or from x 500 when flipped. It
     * returns a color for the upper or lower section, 2 for the middle and -1 outside. The mapping
     * mirrors drawCube(), so the result compares directly with a cube owner.
     */
    private int trayAt(int x, int y) {
	int left = (flipped ? 12 * pointSpacing + barGap + trayWidth : 0);
	int top = offsetY;

	if (x < left || x >= left + trayWidth ||
	    y <= top || y >= top + boardHeight) {
	    return -1;
	}

	if (y < quadrantHeight) {
	    return (flipped ? 0 : 1);
	} else if (y > offsetY + boardHeight - quadrantHeight) {
	    return (flipped ? 1 : 0);
	} else {
	    return 2;
	}
    }

    /**
     * True when the pointer is on the tray section where the cube currently sits.
     */
    private boolean isTrayTarget(int x, int y) {
	return (trayAt(x, y) != -1 && trayAt(x, y) == cubeOwner);
    }

    /**
     * Completes the three gestures started by mouseDown(). A click on the board at the roll prompt
     * requests the roll. Releasing the cube over the opponent's tray section doubles. Releasing a
     * checker checks the move against the unplayed dice, applies and reports it, and ends the turn
     * when no die is left playable.
     */
    public boolean mouseUp(Event ev, int x, int y) {
	if (state == ROLL && !dragging && isInsideBoard(x, y)) {
	    setState(RUN);
	    game.setCursor(Frame.WAIT_CURSOR);
	    game.sendRollRequest();
	} else if (state == ROLL && dragging && cubeEnabled &&
		   (cubeOwner == myColor || cubeOwner == 2)) {
	    if (trayAt(x, y) == opponentColor) {
		this.doubleCube();
	    }

	    dragging = false;
	    game.setCursor(Frame.DEFAULT_CURSOR);
	    this.repaint();
	} else if (dragging && state == RUN) {
	    int die = 0;
	    boolean allHome = this.allInHome(dragOwner);
	    int toPoint = pointAt(x, y);
	    int pipDist = pipDistance(dragOwner, fromPoint, toPoint);

	    // Find suitable dice > point, but prefer smaller dice
	    while (die < 4) {
		// Only an unplayed die whose value equals the distance counts here; die stays 4 when none
		// does.
		if (diceUsed[1][die] == 1 && diceUsed[0][die] == pipDist) {
		    break;		// Exact match
		}
		die++;
	    }

	    // Without an exact die, only bearing off may use a larger one, and only with all checkers
	    // home; the smallest larger unplayed die is chosen. Example: with dice 6 and 4 and 3 pips
	    // to the tray, the 4 is picked.
	    if (die == 4) {
		if (toPoint == this.homePoint(dragOwner) && allHome) {
		    for (int dv = 0; (dv < 4); dv++) {
			if (diceUsed[1][dv] == 1 && diceUsed[0][dv] > pipDist) {
			    if (die == 4 || diceUsed[0][dv] < diceUsed[0][die]) {
				die = dv;
			    }
			}
		    }

		    // Check that higher rolls are available
		    if (die == 4) {
			toPoint = -1;
		    } else if (highestLegalPoint(dragOwner, diceUsed[0][die]) > pipDist) {
			// A larger die is refused if some exact move longer than pipDist exists up to that
			// die's value. Example: die 6, pipDist 3 and a checker five pips out give
			// highestLegalPoint 5, so the drop fails.
			message = game.getText("max_first");
			toPoint = -1;
		    }
		} else {
		    toPoint = -1;
		}
	    }

	    boolean success = false;
	    boolean hitCheckers = false;
	    int nextPoint = toPoint;

	    // Accepted when the distance is forward and the target is a board point that is empty,
	    // holds one checker or belongs to the mover, or when the target is the mover's tray with
	    // all checkers home.
	    if (pipDist > 0 &&
		((toPoint >= 0 && toPoint < 24 &&
		(points[0][toPoint] <= 1 ||
		 points[1][toPoint] == dragOwner)) ||
		(toPoint == this.homePoint(dragOwner) && allHome))) {
		success = true;
		if (points[1][toPoint] != dragOwner && points[0][toPoint] == 1) {
		    hitCheckers = true;
		}
	    }

	    dragging = false;
	    if (success) {
		points[1][toPoint] = dragOwner;
		if (hitCheckers) {
		    // A hit keeps the target count at 1, because the opponent's single checker is
		    // replaced, and adds one to the opponent's bar: 25 when color 0 hits, 24 when color 1
		    // hits.
		    points[0][dragOwner == 0 ? 25 : 24] += 1;	// Take to bar
		} else {
		    points[0][toPoint] += 1;
		}
		diceUsed[1][die] = 0;	// Dice used, disable display

		// Check if any moves are left
		die = 0;
		// Looks for any unplayed, nonzero die that still has a legal move; die reaches 4 when none
		// remains.
		while (die < 4 &&
		       (diceUsed[0][die] <= 0 || diceUsed[1][die] != 1 ||
			!this.canMove(myColor, diceUsed[0][die]))) {
		    die++;
		}

		if (success) {
		    moveLog.logMove(dragOwner, fromPoint, toPoint, hitCheckers);

		    if (hitCheckers && animSpeed > 0) {
			// The bar count is lowered during the animation so pointX() and pointY() aim at the
			// free slot, then restored; animating is reset because animateMove() leaves it set.
			points[0][dragOwner == 0 ? 25 : 24] -= 1;
			animateMove((myColor == 0 ? 1 : 0), toPoint, this.barPoint(myColor == 0 ? 1 : 0), 0, 1);
			points[0][dragOwner == 0 ? 25 : 24] += 1;
			animating = false;
		    }

		    game.sendMove(fromPoint, toPoint);

		    // All 15 checkers borne off ends the game before the turn could pass.
		    if (points[0][this.homePoint(myColor)] == 15) {
			this.finishGame();
		    } else if (die == 4) {
			// No more moves, turn over
			this.endMove();
		    }
		}
	    }

	    // Returns the lifted checker to its point when the drop was refused.
	    if (!success) {
		points[0][fromPoint] += 1;
	    }

	    this.repaint();
	} else if (state == END) {
	    message = game.getText("end");
	    this.repaint();
	}

	return true;
    }

    /**
     * Strict bounds, so the board's outer edge pixels and both trays count as outside.
     */
    public boolean isInsideBoard(int x, int y) {
	if (x > offsetX && x < offsetX + boardWidth &&
	    y > offsetY && y < offsetY + boardHeight) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Maps a pointer position to a logical index, or -1. Only the two quadrant strips count, not
     * the middle band. Left of the bar p = ix/33, right of it p = (ix-38)/33, and over the bar p
     * stays 13, which becomes 24 on top (11-13 < 0) and 25 below. Example, unflipped: (120, 100)
     * gives ix 54, iy 80, p 1 and point 10.
     */
    public int pointAt(int x, int y) {
	int pointNo = -1;
	int ix = x - offsetX;
	int iy = y - offsetY;

	if (ix > 0 && iy > 0 && ix < boardWidth + trayWidth &&
	    iy < boardHeight && (iy < quadrantHeight ||
				 iy > boardHeight - quadrantHeight)) {
	    int p = 13;

	    if (ix < 6 * pointSpacing) {
		p = ix / pointSpacing;
	    } else if (ix > 6 * pointSpacing + barGap) {
		p = (ix - barGap) / pointSpacing;
	    }

	    if (iy < quadrantHeight) {
		pointNo = 11 - p;
	    } else {
		pointNo = 12 + p;
	    }

	    if (pointNo < 0) {
		pointNo = 24;
	    }

	    // Past the board's right edge lies the tray when unflipped (27 on top, 26 below); when
	    // flipped the tray is left of the board and is handled by the branch below.
	    if (flipped) {
		if (ix >= boardWidth) {
		    pointNo = -1;
		}
	    } else {
		if (ix >= boardWidth && iy < quadrantHeight) {
		    pointNo = 27;
		} else if (ix >= boardWidth) {
		    pointNo = 26;
		}
	    }
	} else if (flipped && iy < boardHeight && (iy < quadrantHeight ||
						   iy > boardHeight - quadrantHeight)) {
	    if (ix > -offsetX && iy < quadrantHeight) {
		pointNo = 27;
	    } else if (ix > -offsetX) {
		pointNo = 26;
	    }
	}

	if (pointNo > 27) {
	    pointNo = -1;
	}

	// flipMap is its own inverse, so this turns the screen index back into a logical one.
	if (flipped && pointNo >= 0) {
	    pointNo = flipMap[pointNo];
	}

	return pointNo;
    }

    /**
     * Clears the dice, switches to the opponent's turn and reports the finished turn through game.
     */
    private void endMove() {
	showDice = false;
	dice[0] = dice[1] = 0;
	this.setOpponentTurn();

	game.sendThrow();
    }

    /**
     * Each request* entry point runs its handler at once, or while queueing appends a code (-10
     * here) and its arguments to pendingEvents for action() to replay in order.
     */
    public void requestRoll() {
	if (queueing) {
	    pendingEvents.addElement(new Integer(-10));
	} else {
	    this.promptRoll();
	}
    }

    /**
     * Starts this side's roll. With waitForOpponent set and no cube rights, it requests the roll
     * at once; otherwise it shows the prompt and waits for mouseUp(). Both paths post the
     * completion event that action() waits for.
     */
    private void promptRoll() {
	setState(ROLL);
	dice[0] = dice[1] = 0;

	if (waitForOpponent && !canRespondToDouble()) {
	    // Skip the roll request
	    setState(RUN);
	    message = game.getText("wait");
	    game.setCursor(Frame.WAIT_CURSOR);
	    this.repaint();
	    game.sendRollRequest();
	} else {
	    game.setCursor(Frame.DEFAULT_CURSOR);
	    if (cubeEnabled) {
		message = game.getText("rollndouble");
	    } else {
		message = game.getText("roll");
	    }
	    this.repaint();
	}

	// Post a private event to signal that request is accomplished
	postEvent(new Event(this, -1, Event.ACTION_EVENT, 0, 0, 0, 0));
    }

    public void requestDiceRoll() {
	if (queueing) {
	    pendingEvents.addElement(new Integer(-9));
	} else {
	    rollDice();
	}
    }

    /**
     * Rolls for the opponent: the result is logged under opponentColor and passed on through game;
     * (int)(random*6+1) yields 1 to 6.
     */
    private void rollDice() {
	dice[0] = (int) (Math.random() * 6d + 1);
	dice[1] = (int) (Math.random() * 6d + 1);

	this.repaint();
	moveLog.logRolls(opponentColor, dice[0], dice[1]);
	game.sendDice(dice[0], dice[1]);

	// Post a private event to signal that request is accomplished
	postEvent(new Event(this, -1, Event.ACTION_EVENT, 0, 0, 0, 0));
    }

    /**
     * Values outside 1 to 6 are dropped before anything is queued.
     */
    public void requestTurnWithDice(int die1, int die2) {
	if (!isDieValue(die1) || !isDieValue(die2)) {
	    return;
	}

	if (queueing) {
	    pendingEvents.addElement(new Integer(-2));
	    pendingEvents.addElement(new Integer(die1));
	    pendingEvents.addElement(new Integer(die2));
	} else {
	    this.startTurn(die1, die2);
	}
    }

    /**
     * Loads diceUsed for this side's turn: doubles fill all four slots, other rolls use two and
     * zero the rest, and all four flags are set to 1 (zero slots never match, since a move needs a
     * positive distance). If neither die can move, the roll is shown for 300*animSpeed ms, 2400 ms
     * at speed 8, and the turn passes.
     */
    public void startTurn(int die1, int die2) {
	state = RUN;
	dice[0] = die1;
	dice[1] = die2;
	diceUsed[0][0] = die1;
	diceUsed[0][1] = die2;

	if (die1 == die2) {
	    diceUsed[0][3] = die1;
	    diceUsed[0][2] = die1;
	    higherDiePlayable = false;
	} else {
	    diceUsed[1][3] = diceUsed[1][2] = 0;
	    diceUsed[0][3] = diceUsed[0][2] = 0;
	    higherDiePlayable = true;
	}
	diceUsed[1][3] = diceUsed[1][2] = diceUsed[1][1] = diceUsed[1][0] = 1;

	if (!suppressRoll) {
	    showDice = false;
	    moveLog.logRolls(myColor, dice[0], dice[1]);
	} else {
	    suppressRoll = false;
	}

	// See if any moves can be made
	if (this.canMove(myColor, die1) ||
	    this.canMove(myColor, die2)) {
	    // With two different dice, check whether the higher one can be moved
	    if (higherDiePlayable && !this.checkMove(myColor, die1 > die2 ? die1 : die2, true)) {
		higherDiePlayable = false;
	    }

	    this.setOwnTurn();
	} else {
	    // Show the roll briefly before passing the turn

	    rollDelay = true;
	    // Drawn synchronously so the roll is visible before the thread sleeps.
	    this.update(this.getGraphics());
	    try {
		Thread.sleep(300 * animSpeed);
	    } catch (java.lang.InterruptedException e) {
		// Do nothing
	    }

	    rollDelay = false;
	    this.endMove();
	}

	// Post a private event to signal that request is accomplished
	postEvent(new Event(this, -1, Event.ACTION_EVENT, 0, 0, 0, 0));
    }

    /**
     * Counts down from start to the largest distance that has an exact move for player, or 0 if
     * none, with the dragged checker counted back in meanwhile.
     */
    public int highestLegalPoint(int player, int start) {
	if (dragging) {
	    points[0][fromPoint]++;	// Point not contributing
	}

	int end = start;
	while (end > 0 && !this.checkMove(player, end, true)) {
	    end--;
	}

	if (dragging) {
	    points[0][fromPoint]--;
	}

	return end;
    }

    public boolean canMove(int player, int dist) {
	return this.checkMove(player, dist, false);
    }

    /**
     * Reports whether player has any legal move of dist. Off the bar, it first looks for a move
     * that stays on the board. If there is none and all checkers are home, the loose form allows
     * bearing off any checker within dist of the tray; the exact form accepts only a checker
     * exactly dist away (point 24-dist for color 0, dist-1 for color 1). With checkers on the bar,
     * only the entry point is tested: dist-1 for color 0, 24-dist for color 1.
     */
    public boolean checkMove(int player, int dist, boolean exact) {
	boolean moves = false;
	int dirn = (player == 0 ? 1 : -1);

	if (this.barCount(player) <= 0) {
	    // Sources are limited so the target stays on the board: color 0 from 0 to 23-dist, color 1
	    // from dist to 23.
	    int from = (player == 0 ? 0 : dist);	// Start point
	    int to = (player == 0 ? 24 - dist : 24);	// End point
	    int target;
	    int i;

	    for (i = from; i < to; i++) {
		if (points[0][i] > 0 && points[1][i] == player) {
		    target = i + dist * dirn;
		    if ((points[1][target] == player) ||
			(points[0][target] <= 1)) {
			moves = true;
			break;
		    }
		}
	    }

	    // Check for bearing off
	    if (!exact && i == to && this.allInHome(player)) {
		int multFrom = (player == 0 ? 24 - dist : 0);
		int multTo = (player == 0 ? 24 : dist);
		for (int j = multFrom; j < multTo; j++) {
		    if (points[0][j] > 0 && points[1][j] == player) {
			return true;
		    }
		}
	    } else {
		// Check for exact bear off
		if (exact && points[0][(player == 0 ? 24 - dist : dist -1)] > 0 &&
		    points[1][(player == 0 ? 24 - dist : dist -1)] == player) {
		    moves = true;
		}
	    }
	} else {
	    // Check for possible bar move
	    if ((player == 0 && (points[1][dist - 1] == 0 ||	// Own point
				 points[0][dist - 1] <= 1)) ||		// Empty or single checker
		(player == 1 && (points[1][24 - dist] == 1 ||	// Own point
				 points[0][24 - dist] <= 1))) {	// Empty or single checker
		moves = true;
	    }
	}

	return moves;
    }

    /**
     * Bars sit at 24 and 25, so 24+player is this player's bar.
     */
    public int barCount(int player) {
	return points[0][24 + player];
    }

    public int barPoint(int player) {
	return player == 0 ? 24 : 25;
    }

    public int homePoint(int player) {
	return player == 0 ? 26 : 27;
    }

    /**
     * Checks that none of player's checkers sit outside the home board (color 0: points 0 to 17;
     * color 1: 6 to 23), counting the dragged checker at its source.
     */
    public boolean allInHome(int player) {
	boolean home = true;

	if (dragging) {
	    points[0][fromPoint]++;	// Point not contributing
	}

	// Points outside the player's home board
	int outsideEnd = (player == 0 ? 18 : 24);
	int outsideStart = (player == 0 ? 0 : 6);

	for (int i = outsideStart; i < outsideEnd; i++) {
	    if (points[0][i] > 0 && points[1][i] == player) {
		home = false;
		break;
	    }
	}

	if (dragging) {
	    points[0][fromPoint]--;	// Put checker back
	}

	return home;
    }

    /**
     * Distance in the player's direction of travel, after mapping a bar to the spot just before
     * the first board point and a tray to the spot just past the last; only one end is remapped.
     * Example: color 1 from bar 25 to 20 gives source 24 and -1*(20-24) = 4; color 0 from 20 to
     * tray 26 gives 24-20 = 4. Backward moves give zero or less.
     */
    public int pipDistance(int player, int from, int to) {
	// Fix points on the bar
	int source = from;
	int dest = to;

	if (from == 24 && player == 0) {
	    source = -1;
	} else if (from == 25 && player == 1) {
	    source = 24;
	} else if (to == 26 && player == 0) {
	    dest = 24;
	} else if (to == 27 && player == 1) {
	    dest = -1;
	}

	return (player == 1 ? -1 : 1) * (dest - source);
    }

    private boolean isDieValue(int value) {
	return value >= 1 && value <= 6;
    }

    /**
     * Accepts 0 to 27, the full index range of points.
     */
    private boolean isPointIndex(int pointNo) {
	return pointNo >= 0 && pointNo < points[0].length;
    }

    public void requestMove(int from, int to) {
	if (!isPointIndex(from) || !isPointIndex(to)) {
	    return;
	}

	if (queueing) {
	    pendingEvents.addElement(new Integer(-1));
	    pendingEvents.addElement(new Integer(from));
	    pendingEvents.addElement(new Integer(to));
	} else {
	    this.startMove(from, to);
	}
    }

    public void notifyLeave() {
	if (queueing) {
	    pendingEvents.addElement(new Integer(-5));
	} else {
	    this.handleOpponentLeave();
	}
    }

    /**
     * Closes any open dialog and returns to WAIT. It posts no completion event, so action()'s
     * queue path clears queueing itself before calling it.
     */
    private void handleOpponentLeave() {
	if (dialog != null) {
	    dialog.hide();
	}
	dialog = null;
	humanTurn = false;
	setState(WAIT);
	humanTurn = false;
	message = game.getText("oleave");
	this.repaint();
    }

    /**
     * Applies a move from the other side. It logs whether the move hits a lone checker of this
     * side, then sets queueing and runs run() on a new thread, so later requests wait in
     * pendingEvents until run() posts its completion event.
     */
    private void startMove(int from, int to) {
	this.moveFrom = from;
	this.moveTo = to;
	movingSide = (myColor == 0 ? 1 : 0);

	moveLog.logMove(movingSide, from, to, points[1][to] == myColor && points[0][to] == 1);
	humanTurn = false;
	game.setResignEnabled(false);

	// Call run() in separate thread
	queueing = true;
	worker = new Thread(this);
	worker.start();
    }

    /**
     * Draws one frame, either in full through update() or only over the sprite's old and new
     * areas, then sleeps base*animSpeed ms; an interrupt ends the pause early.
     */
    private void animate(long base, boolean full) {
	if (full) {
	    update(this.getGraphics());
	} else {
	    this.paintClip(this.getGraphics(), prevDragX, prevDragY,
			   animX, animY, checkerSize, checkerSize);
	}

	if (animSpeed > 0) {
	    try {
		Thread.sleep(base * (long) animSpeed);
	    } catch (java.lang.InterruptedException e) {
		return;
	    }
	}
    }

    /**
     * Slides a checker of color between two logical points, aiming at stack slots given by the
     * current counts plus srcDepth and destDepth. Leaves animating true and animX/animY at the
     * target.
     */
    private void animateMove(int color, int from, int to, int srcDepth, int destDepth) {
	movingSide = color;

	int sx = this.pointX((flipped ? flipMap[from] : from),
			     points[0][from] + srcDepth);
	int sy = this.pointY((flipped ? flipMap[from] : from),
			     points[0][from] + srcDepth);
	int dx = this.pointX((flipped ? flipMap[to] : to),
			     points[0][to] + destDepth) - sx;
	int dy = this.pointY((flipped ? flipMap[to] : to),
			     points[0][to] + destDepth) - sy;
	animX = sx;
	animY = sy;

	animating = true;
	this.animate(1L, true);

	// Frames are about two pixels apart: a 300 by 400 pixel trip takes 500/2 = 250 frames, about 2
	// s at speed 8.
	int steps = (int) (Math.sqrt(dx * dx + dy * dy) / 2);
	for (int i = 0; i < steps; i++) {
	    animX = sx + dx * i / steps;
	    animY = sy + dy * i / steps;
	    this.animate(1L, false);
	}
	animX = sx + dx;
	animY = sy + dy;
    }

    /**
     * Runs on the worker thread. The source count drops first, so srcDepth 1 aims at the slot the
     * checker left. If the target holds one of this side's checkers alone, the opponent's checker
     * lands there (destDepth 0, the count stays 1) and ours is animated to our bar; otherwise it
     * lands on the next slot. Ends with a full redraw, a game-end check and the completion event.
     */
    public void run() {
	points[0][moveFrom]--;

	if (points[0][moveTo] == 1 && points[1][moveTo] == myColor) {
	    if (animSpeed > 0) {
		animateMove(movingSide, moveFrom, moveTo, 1, 0);
	    }
	    points[1][moveTo] = movingSide;
	    if (animSpeed > 0) {
		animateMove(myColor, moveTo, this.barPoint(myColor), 0, 1);
	    }
	    points[0][this.barPoint(myColor)]++;
	} else {
	    if (animSpeed > 0) {
		animateMove(movingSide, moveFrom, moveTo, 1, 1);
	    }
	    points[0][moveTo]++;
	    points[1][moveTo] = movingSide;
	}

	animating = false;
	this.animate(1L, true);

	if (points[0][this.homePoint(myColor == 0 ? 1 : 0)] == 15) {
	    this.finishGame();
	}

	// Post a private event to signal that request is accomplished
	postEvent(new Event(this, -1, Event.ACTION_EVENT, 0, 0, 0, 0));
    }

    /**
     * Handles only this panel's private ACTION_EVENTs, recognized by when == -1, each marking the
     * end of one request. The next queued code is dequeued with its arguments and run; the
     * handlers run from here, or run() for moves, post the next such event, so the chain continues
     * until the queue is empty and queueing is cleared. Any other code, such as -5, is treated as
     * the opponent leaving.
     */
    public boolean action(Event ev, Object args) {
	if (ev.id == Event.ACTION_EVENT && ev.target == this &&
	    ev.when == -1) {
	    if (pendingEvents.isEmpty()) {
		queueing = false;
	    } else {
		Integer entry  = (Integer) pendingEvents.firstElement();
		pendingEvents.removeElementAt(0);

		if (entry.intValue() == -3) {
		    showDialog();
		} else if (entry.intValue() == -4) {
		    Integer newEntry = (Integer) pendingEvents.firstElement();
		    pendingEvents.removeElementAt(0);
		    handleNewGameAnswer(newEntry.intValue());
		} else if (entry.intValue() == -1) {
		    Integer first = (Integer) pendingEvents.firstElement();
		    pendingEvents.removeElementAt(0);
		    Integer second = (Integer) pendingEvents.firstElement();
		    pendingEvents.removeElementAt(0);

		    startMove(first.intValue(), second.intValue());
		} else if (entry.intValue() == -2) {
		    Integer first = (Integer) pendingEvents.firstElement();
		    pendingEvents.removeElementAt(0);
		    Integer second = (Integer) pendingEvents.firstElement();
		    pendingEvents.removeElementAt(0);

		    startTurn(first.intValue(), second.intValue());
		} else if (entry.intValue() == -6) {
		    Integer first = (Integer) pendingEvents.firstElement();
		    pendingEvents.removeElementAt(0);
		    Integer second = (Integer) pendingEvents.firstElement();
		    pendingEvents.removeElementAt(0);

		    receiveDice(first.intValue(), second.intValue());
		} else if (entry.intValue() == -7) {
		    Integer newEntry = (Integer) pendingEvents.firstElement();
		    pendingEvents.removeElementAt(0);

		    offerResign(newEntry.intValue());
		} else if (entry.intValue() == -8) {
		    Integer newEntry = (Integer) pendingEvents.firstElement();
		    pendingEvents.removeElementAt(0);

		    handleResignAnswer(newEntry.intValue());
		} else if (entry.intValue() == -13) {
		    Integer newEntry = (Integer) pendingEvents.firstElement();
		    pendingEvents.removeElementAt(0);
		    askCubeOption(newEntry);
		} else if (entry.intValue() == -14) {
		    Integer newEntry = (Integer) pendingEvents.firstElement();
		    pendingEvents.removeElementAt(0);
		    handleCubeOptionReply(newEntry.intValue());
		} else if (entry.intValue() == -11) {
		    offerDouble();
		} else if (entry.intValue() == -12) {
		    Integer newEntry = (Integer) pendingEvents.firstElement();
		    pendingEvents.removeElementAt(0);
		    handleDoubleAnswer(newEntry.intValue());
		} else if (entry.intValue() == -9) {
		    this.rollDice();
		} else if (entry.intValue() == -10) {
		    this.promptRoll();
		} else {
		    queueing = false;
		    handleOpponentLeave();
		}
	    }
	} else {
	    // Returning false leaves every other event unhandled here, so AWT passes it on.
	    return false;
	}

	return true;
    }

    /**
     * Returns 0 while nobody has 15 off. Otherwise it returns 1 if the loser has borne off any
     * checker, 3 if none are off and one is on the bar, and 2 otherwise, raised to 3 when the
     * loser still has a checker in the winner's home board.
     */
    private int winMultiplier() {
	int loser;
	int multiplier = 0;

	if (points[0][this.homePoint(0)] == 15) {
	    loser = 1;
	} else if (points[0][this.homePoint(1)] == 15) {
	    loser = 0;
	} else {
	    return 0;
	}

	if (points[0][this.homePoint(loser)] != 0) {
	    // Loser has borne off checkers: normal win
	    multiplier = 1;
	} else if (points[0][this.barPoint(loser)] > 0) {
	    // None borne off and a checker on the bar: backgammon
	    multiplier = 3;
	} else {
	    // No checkers borne off: gammon, or backgammon with one left in the winner's home board
	    multiplier = 2;
	    // Winner's home board: points 0 to 5 when color 0 lost, 18 to 23 when color 1 lost.
	    int min = loser == 0 ? 0 : 18;
	    int max = loser == 0 ? 6 : 24;
	    for (int i = min; i < max; i++) {
		if (points[1][i] == loser && points[0][i] > 0) {
		    // Loser checkers left in the winner's home board
		    multiplier = 3;
		    break;
		}
	    }
	}

	return multiplier;
    }

    /**
     * The winner is the side with all 15 checkers in its tray.
     */
    private void finishGame() {
	awardPoints((points[0][this.homePoint(myColor)] == 15 ?
											  myColor : opponentColor),
											 this.winMultiplier());
    }

    /**
     * Ends the game and credits multiplier * 2^cubeLevel. Example: a gammon with the cube at level
     * 2 scores 2*4 = 8. The local points shadows the board array in this method. The log receives
     * -1 as cube level when the cube is off.
     */
    private void awardPoints(int winner, int multiplier) {
	humanTurn = false;
	game.setResignEnabled(false);
	game.setStartEnabled(true);

	setState(END);
	dice[0] = dice[1] = 0;

	int points = multiplier * this.power(2, cubeLevel);
	scores[winner] += points;

	if (winner == myColor) {
	    message = game.getText("win1") + " ";
	} else {
	    message = game.getText("lose1") + " ";
	}

	if (cubeEnabled) {
	    message += this.power(2, cubeLevel) + " * " + multiplier + " = ";
	}
	message += points + multiplierNames[multiplier - 1] + " " +
	    game.getText(points > 1 ? "points" : "point") +
	    game.getText("winlose2") + " (" + game.getText("score") + " " +
	    scores[myColor] + ":" + scores[opponentColor] + ")";

	moveLog.logWin(winner, multiplier, (cubeEnabled ? cubeLevel : -1),
					scores[0], scores[1]);
	this.repaint();
    }

    /**
     * Repeated multiplication: power(2, 6) = 64. Negative exponents return -1, and results too
     * large for int overflow silently.
     */
    public int power(int value, int times) {
	if (times < 0) {
	    return -1;
	} else if (times == 0) {
	    return 1;
	} else {
	    int result = 1;
	    for (int i = 0; i < times; i++) {
		result *= value;
	    }

	    return result;
	}
    }

    private void setOwnTurn() {
	humanTurn = true;
	game.setResignEnabled(true);
	game.setCursor(Frame.DEFAULT_CURSOR);
	message = game.getText("uturn");
	this.repaint();
    }

    private void setOpponentTurn() {
	humanTurn = false;
	game.setResignEnabled(false);
	game.setCursor(Frame.WAIT_CURSOR);
	message = game.getText("oturn");
	this.repaint();
    }

    public void requestOpeningDice(int dice1, int dice2) {
	if (!isDieValue(dice1) || !isDieValue(dice2)) {
	    return;
	}

	if (queueing) {
	    pendingEvents.addElement(new Integer(-6));
	    pendingEvents.addElement(new Integer(dice1));
	    pendingEvents.addElement(new Integer(dice2));
	} else {
	    this.receiveDice(dice1, dice2);
	}
    }

    /**
     * Records the opening roll on both sides. When dice[0] is lower, the turn goes to the
     * opponent; when it is higher, this side starts its turn with both dice, and suppressRoll
     * keeps the opening roll from being logged twice. Color 1 sends the pair back in swapped
     * order. The turn goes through requestTurnWithDice(), so when a queue is active it waits
     * behind this handler.
     */
    private void receiveDice(int dice1, int dice2) {
	// Record opening roll
	dice[0] = dice1;
	dice[1] = dice2;
	moveLog.logOpeningRoll((myColor == 0 ? dice[0] : dice[1]),
						   (myColor == 0 ? dice[1] : dice[0]));
	showDice = true;
	setState(RUN);

	if (dice[0] < dice[1]) {
	    setOpponentTurn();
	    this.repaint();
	}

	// Send the roll back, swapped
	if (myColor != 0) {
	    game.sendOpeningDice(dice2, dice1);
	}

	if (dice[0] > dice[1]) {
	    suppressRoll = true;
	    requestTurnWithDice(dice[0], dice[1]);
	}

	// Post a private event to signal that request is accomplished
	postEvent(new Event(this, -1, Event.ACTION_EVENT, 0, 0, 0, 0));
    }

    private void resetBoard() {
	dice[0] = dice[1] = 0;
	cubeLevel = 0;
	cubeOwner = 2;
	for (int i = 0; i < 2; i++) {
	    for (int j = 0; j < 28; j++) {
		points[i][j] = initialPoints[i][j];
	    }
	}
	this.repaint();
    }

    public void idle() {
	setState(END);
    }

    /**
     * Only color 0 rolls the opening dice; color 1 waits for them through requestOpeningDice().
     */
    public void startNewGame() {
	this.resetBoard();
	setState(ROLLOUT);
	if (myColor == 0) {
	    this.rollOpeningDice();
	}
    }

    /**
     * A new game can be proposed only from END; the board is reset while the answer is awaited.
     */
    public void requestNewGame() {
	if (state == END) {
	    setState(RESTART);
	    game.sendStart();
	    message = game.getText("wait_accept");
	    this.resetBoard();
	    this.repaint();
	}
    }

    public void requestDialog() {
	if (queueing) {
	    pendingEvents.addElement(new Integer(-3));
	} else {
	    showDialog();
	}
    }

    public void showDialog() {
	setState(REQUEST);
	message = game.getText("request");
	this.repaint();

	dialog = new QuestionDialog(game);
	dialog.showQuestion(this, game, game.getText("request") + " " + game.getText("req_ask"), newGameQuestion);

	// Post a private event to signal that request is accomplished
	postEvent(new Event(this, -1, Event.ACTION_EVENT, 0, 0, 0, 0));
    }

    /**
     * On acceptance, color 1 resets before replying, while color 0 replies first, so the answer
     * goes out before the opening dice that its startNewGame() sends.
     */
    public void handleRequestAnswer(int answer) {
	if (answer == 1) {
	    // Handle myself only if can go first
	    if (myColor == 1) {
		startNewGame();
	    }
	    game.sendNewGameAnswer(answer);
	    if (myColor == 0) {
		startNewGame();
	    }
	} else {
	    setState(END);
	    message = game.getText("end");
	    this.repaint();
	    game.sendNewGameAnswer(answer);
	}
    }

    public void requestNewGameAnswer(int answer) {
	if (queueing) {
	    pendingEvents.addElement(new Integer(-4));
	    pendingEvents.addElement(new Integer(answer));
	} else {
	    handleNewGameAnswer(answer);
	}
    }

    public void handleNewGameAnswer(int answer) {
	if (answer == 1) {
	    this.startNewGame();
	} else {
	    message = game.getText("odeclined");
	    setState(END);
	    this.repaint();
	}

	// Post a private event to signal that request is accomplished
	postEvent(new Event(this, -1, Event.ACTION_EVENT, 0, 0, 0, 0));
    }

    /**
     * Rerolls until the dice differ, so the opening roll can never tie.
     */
    private void rollOpeningDice() {
	if (myColor == 0) {
	    int dice1 = 0;
	    int dice2 = 0;

	    do {
		dice1 = (int) (Math.random() * 6d + 1);
		dice2 = (int) (Math.random() * 6d + 1);
	    } while (dice1 == dice2);
	    game.sendOpeningDice(dice1, dice2);
	}
    }

    /**
     * Clamps to 0..100; 0 disables animation.
     */
    public void setSpeed(int speed) {
	if (speed <= 0) {
	    animSpeed = 0;
	} else if (speed > 100) {
	    animSpeed = 100;
	} else {
	    animSpeed = speed;
	}
    }

    /**
     * Applies menu and cursor settings for the new state. The double menu item is disabled first
     * and re-enabled only for END. END_WAIT is replaced by previousState, and WAIT saves the state
     * it replaces, which is what END_WAIT later restores.
     */
    private void setState(int st) {
	if (st == END_WAIT) {
	    st = previousState;
	}

	game.setDoubleEnabled(false);

	switch (st) {
	case END:
	    game.setCursor(Frame.DEFAULT_CURSOR);
	    game.setStartEnabled(true);
	    game.setResignEnabled(false);
	    game.setDoubleEnabled(true);
	    break;
	case RUN:
	case ROLLOUT:
	    game.setStartEnabled(false);
	    break;
	case RESTART:
	    game.setCursor(Frame.WAIT_CURSOR);
	    game.setStartEnabled(false);
	    break;
	case WAIT:
	    game.setResignEnabled(false);
	    game.setStartEnabled(false);
	    game.setCursor(Frame.WAIT_CURSOR);
	    previousState = state;
	    break;
	case REQUEST:
	    game.setResignEnabled(false);
	    game.setStartEnabled(false);
	    break;
	default:
	    break;
	}

	state = st;
    }

    /**
     * Closes and drops the dialog, then dispatches by question type; none of the reply handlers
     * reached here post a completion event.
     */
    public void handleDialogAnswer(int msgType, int answer) {
	dialog.hide();
	dialog = null;
	switch (msgType) {
	case newGameQuestion:
	    this.handleRequestAnswer(answer);
	    break;
	case resignQuestion:
	    this.handleResignReply(answer);
	    break;
	case doubleQuestion:
	    this.handleDoubleReply(answer);
	    break;
	case cubeOptionQuestion:
	    this.handleCubeOptionAnswer(answer);
	    break;
	default:
	    break;
	}
    }

    public void requestResign(int pips) {
	if (queueing) {
	    pendingEvents.addElement(new Integer(-7));
	    pendingEvents.addElement(new Integer(pips));
	} else {
	    offerResign(pips);
	}
    }

    public void requestResignAnswer(int answer) {
	if (queueing) {
	    pendingEvents.addElement(new Integer(-8));
	    pendingEvents.addElement(new Integer(answer));
	} else {
	    handleResignAnswer(answer);
	}
    }

    /**
     * Shows the other side's resign offer and keeps the prior state in previousState, assigning
     * state directly and so bypassing setState(). pips selects the message text and, if accepted,
     * the multiplier.
     */
    public void offerResign(int pips) {
	previousState = state;
	state = REQUEST;
	message = game.getText("oresign");
	moveLog.logResignOffer(opponentColor, pips);
	this.repaint();
	offerValue = pips;

	// Ask whether to resign or not
	dialog = new QuestionDialog(game);
	dialog.showQuestion(this, game, game.getText("offerwin")+ " " +
			    game.getText("offerwin." + pips) + " " +
			    game.getText("req_ask"),
			    resignQuestion);

	// Post a private event to signal that request is accomplished
	postEvent(new Event(this, -1, Event.ACTION_EVENT, 0, 0, 0, 0));
    }

    /**
     * Accepting gives this side offerValue times the cube stake. Declining returns to RUN with the
     * wait cursor, since play stays with the opponent.
     */
    public void handleResignReply(int answer) {
	moveLog.logResignAnswer(myColor, answer);

	if (answer == 1) {
	    game.sendResignAnswer(answer);
	    awardPoints(myColor, offerValue);
	} else {
	    setState(RUN);
	    game.setCursor(Frame.WAIT_CURSOR);
	    message = game.getText("oturn");
	    this.repaint();
	    game.sendResignAnswer(answer);
	}
    }

    /**
     * Allowed only during the human's own turn; the game waits in WAIT for the answer.
     */
    public void resign(int pips) {
	if (state == RUN && humanTurn) {
	    setState(WAIT);

	    // Request resignation
	    offerValue = pips;
	    moveLog.logResignOffer(myColor, pips);
	    game.sendResignOffer(pips);
	    this.repaint();
	    message = game.getText("uresign") + " " +
					game.getText("offerwin." + pips);
	}
    }

    public void handleResignAnswer(int answer) {
	moveLog.logResignAnswer(opponentColor, answer);

	if (answer == 1) {
	    awardPoints(opponentColor, offerValue);
	} else {
	    setState(RUN);
	    game.setResignEnabled(true);
	    game.setCursor(Frame.DEFAULT_CURSOR);
	    message = game.getText("odeclined") + " " + game.getText("uturn");
	    this.repaint();
	}

	// Post a private event to signal that request is accomplished
	postEvent(new Event(this, -1, Event.ACTION_EVENT, 0, 0, 0, 0));
    }

    /**
     * Raising the cube for this side hands ownership to the opponent while the answer is awaited.
     */
    private void doubleCube() {
	if (state == ROLL && cubeEnabled &&
	    (cubeOwner == myColor || cubeOwner == 2)) {
	    setState(WAIT);
	    moveLog.logDoubleOffer(myColor);

	    message = game.getText("udouble");
	    this.raiseCube(myColor);
	    this.repaint();
	    game.sendDoubleOffer();
	}
    }

    public void requestDoubleAnswer(int answer) {
	if (queueing) {
	    pendingEvents.addElement(new Integer(-12));
	    pendingEvents.addElement(new Integer(answer));
	} else {
	    handleDoubleAnswer(answer);
	}
    }

    /**
     * A refusal (0) first undoes the raise made in doubleCube(), so the win is worth the stake
     * before the double: from level 0 the cube rose to 1, falls back to 0 and scores 1*2^0 = 1. An
     * acceptance goes straight back to the roll prompt.
     */
    public void handleDoubleAnswer(int answer) {
	moveLog.logDoubleAnswer(opponentColor, answer);
	if (answer == 0) {
	    this.lowerCube(opponentColor);
	    awardPoints(myColor, 1);
	} else {
	    this.promptRoll();
	}

	// Post a private event to signal that request is accomplished
	postEvent(new Event(this, -1, Event.ACTION_EVENT, 0, 0, 0, 0));
    }

    /**
     * Accepting raises the cube on the opponent's behalf, which gives this side ownership.
     */
    public void handleDoubleReply(int answer) {
	moveLog.logDoubleAnswer(myColor, answer);
	if (answer == 0) {
	    game.sendDoubleAnswer(answer);
	    awardPoints(opponentColor, 1);
	} else {
	    this.raiseCube(opponentColor);
	    setState(RUN);
	    game.setCursor(Frame.WAIT_CURSOR);
	    message = game.getText("oturn");
	    this.repaint();
	    game.sendDoubleAnswer(answer);
	}
    }

    /**
     * The color that doubles gives the cube to the other color; at upperBound (a 64-fold stake)
     * nobody holds it.
     */
    private void raiseCube(int player) {
	if (cubeLevel < upperBound) {
	    cubeOwner = (player == 0 ? 1 : 0);
	    cubeLevel++;
	    if (cubeLevel == upperBound) {
		cubeOwner = -1;
	    }
	}
    }

    /**
     * Gives the cube to the color other than player and lowers the level; reaching lowerBound
     * recenters it with owner 2.
     */
    private void lowerCube(int player) {
	if (cubeLevel > lowerBound) {
	    cubeOwner = (player == 0 ? 1 : 0);
	    cubeLevel--;
	    if (cubeLevel == lowerBound) {
		cubeOwner = 2;
	    }
	}
    }

    public void requestCubeOption(int option) {
	if (queueing) {
	    pendingEvents.addElement(new Integer(-13));
	    pendingEvents.addElement(new Integer(option));
	} else {
	    askCubeOption(option);
	}
    }

    private void askCubeOption(int option) {
	setState(REQUEST);
	cubeOption = option;
	message = game.getText("ouse_d." + option);
	this.repaint();

	dialog = new QuestionDialog(game);
	dialog.showQuestion(this, game, game.getText("ouse_d."+option) + " " +
			    game.getText("req_ask"), cubeOptionQuestion);

	// Post a private event to signal that request is accomplished
	postEvent(new Event(this, -1, Event.ACTION_EVENT, 0, 0, 0, 0));
    }

    /**
     * If accepted, applies the proposed setting (cubeOption 0 turns the cube off); then returns to
     * END and sends the answer.
     */
    public void handleCubeOptionAnswer(int answer) {
	if (answer == 1) {
	    setCubeEnabled(cubeOption != 0);
	}

	setState(END);
	message = game.getText("end");
	this.repaint();
	game.sendCubeOptionAnswer(answer);
    }

    public void requestCubeOptionReply(int answer) {
	if (queueing) {
	    pendingEvents.addElement(new Integer(-14));
	    pendingEvents.addElement(new Integer(answer));
	} else {
	    handleCubeOptionReply(answer);
	}
    }

    public void handleCubeOptionReply(int answer) {
	if (answer == 1) {
	    setCubeEnabled(cubeOption != 0);
	    message = game.getText("end");
	} else {
	    message = game.getText("odeclined");
	}

	setState(END);
	this.repaint();

	// Post a private event to signal that request is accomplished
	postEvent(new Event(this, -1, Event.ACTION_EVENT, 0, 0, 0, 0));
    }

    /**
     * A change can be proposed only in END. The menu item is always reset to the current
     * cubeEnabled, so it shows the old setting until the other side agrees.
     */
    public void setDoubleCubeOption(boolean active) {
	if (state == END) {
	    cubeOption = (active ? 1 : 0);
	    setState(WAIT);
	    message = game.getText("uuse_d." + cubeOption);
	    this.repaint();
	    game.sendCubeOption(cubeOption);
	}

	game.doubleItem.setState(cubeEnabled);
    }

    public void requestDoubleOffer() {
	if (queueing) {
	    pendingEvents.addElement(new Integer(-11));
	} else {
	    offerDouble();
	}
    }

    /**
     * Shows the opponent's double offer and waits for the answer in REQUEST.
     */
    private void offerDouble() {
	setState(REQUEST);
	message = game.getText("odouble");
	moveLog.logDoubleOffer(opponentColor);
	this.repaint();

	dialog = new QuestionDialog(game);
	dialog.showQuestion(this, game, game.getText("odouble") + " " +
			    game.getText("req_ask"), doubleQuestion);

	// Post a private event to signal that request is accomplished
	postEvent(new Event(this, -1, Event.ACTION_EVENT, 0, 0, 0, 0));
    }
}
