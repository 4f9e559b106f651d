/*
 * Runs a turn-based artillery game on a 500 by 341 AWT panel: a 500 by 300 board with a height-map
 * terrain, and a 41-pixel button bar beneath it. A background thread ticks every 40 ms and
 * advances a state machine held in the stateFlags bits. It drives a tank, charges power, simulates
 * and animates a shot, carves and repaints ground, then lets tanks fall and slide until the flags
 * clear and the shot is reported to the Tanks object. Local clicks arrive through selectArea, and
 * a remote player's shot arrives as a '#'-separated string through applyAim, which is replayed
 * with the sender's impact point. paint composites everything in an off-screen buffer and shares
 * frameIndex with the thread through the object monitor.
 */
package calronix;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.image.FilteredImageSource;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Setup order follows from the code. The constructor sizes the per-player arrays. setView must
 * precede setImages, which registers hit areas on the panel. setColors must precede setImages and
 * init, since both tint sprites with playerColors. init comes last, because buildBuffers tiles the
 * background with tileImage and init then starts the thread.
 */
public class TankGame extends Panel implements Runnable
{
	// steepest slope a tank holds on without sliding, per type
	public static final int maxSlope[] = {2, 1};

	// unit-dependant constants
	public static final int initialAmmo[][] = {{30, 20, 10, 5, 1}, {40, 15, 5, 15, 1}};
	/**
	 * Rows are tank types and columns are slope states 0 to 2; added to the tank position to find
	 * the barrel root.
	 */
	public static final int barrelOffsetX[][] = {{-1, -7, 4}, {-1, -6, 3}};
	public static final int barrelOffsetY[][] = {{-11, -10, -10}, {-11, -10, -10}};
	/**
	 * Scales damage taken in applyScores by tank type, e.g. a score of 20 costs type 1 only 15
	 * health.
	 */
	public static final double speedFactors[] = {1.0, 0.75};

	// event-thread variables
	public Tanks game;
	/**
	 * Created with the panel but started only by init.
	 */
	public Thread thread = new Thread(this);
	/**
	 * Bits: 1 drive tank, 2 new round, 4 shot, 16 settle, 32 fall, 64 charge power, 128 pause, 256
	 * post-shot repaint. The 2, 4, 64 and 256 branches in run test for equality, so each waits
	 * until no other bit is set, which sequences the phases.
	 */
	public int stateFlags = 0;
	public Random random;
	/**
	 * Last locally simulated shot as nine '#' fields in the order applyAim parses them; handed out
	 * by getAim.
	 */
	public String serialized;
	public Image buffer;
	public Graphics bufferGraphics;
	public Font smallFont = new Font("Helvetica", Font.PLAIN, 9);
	public Font boldFont = new Font("Helvetica", Font.BOLD, 12);
	public Font largeFont = new Font("Helvetica", Font.BOLD, 20);
	public Hashtable scores;
	public Image bannerImage;
	public Image hintImage;
	public String message;
	public int messageX, messageY;

	// image pre-calculation
	public Image tileImage;
	/**
	 * Sky colour for each board row, painted over ground wherever terrain is removed.
	 */
	public Color gradient[] = new Color[300];
	/**
	 * Tank type picked on the lobby bar and highlighted there, separate from the per-player
	 * tankTypes.
	 */
	public int tankType = 0;
	/**
	 * Its decimal digits set the harmonic phases and the wind in generateTerrain.
	 */
	public long seed;

	// thread-variables for terrain
	public Image backgroundImage;
	/**
	 * Two terrain pictures written alternately by renderTerrain; paint shows frames[frameIndex]
	 * while the other is rebuilt.
	 */
	public Image frames[] = new Image[2];
	public Image animImage;
	/**
	 * Board picture without tanks, captured for mode 4 and pasted back by redrawTrail, which
	 * erases the smoke drawn during flight.
	 */
	public Image snapshotImage;
	/**
	 * Per frame and column, the row down to which sky has already been painted in that frame, so
	 * renderTerrain paints only the new strip.
	 */
	public int tops[][] = new int[2][500];
	public int frameIndex;

	// tank variables
	public int tankCount;
	public Color playerColors[];
	/**
	 * Indexed [type][slope state][pose], matching how drawTank picks tintedTanks.
	 */
	public Image tankSprites[][][] = new Image[2][3][3];
	public Image tintedTanks[][][];
	public Image dotImages[];
	public Image aimImage;
	public Image windBodyLeft;
	public Image windTipLeft;
	public Image windBodyRight;
	public Image windTipRight;
	public Image bottomBar;
	public Image turnBar;
	public Image puffImage;
	public Image smokeImages[] = new Image[7];
	public Image blastImages[] = new Image[7];
	/**
	 * Up to 40 effect positions; all of them show the same effectImages frame.
	 */
	public int effectCount = 0;
	/**
	 * -1 when no effect plays; otherwise the frame 0 to 6 that run advances each tick.
	 */
	public int effectFrame = -1;
	public Image effectImages[];
	public int effectX[] = new int[40];
	public int effectY[] = new int[40];
	public int deadFrame = 0;
	public Image deadImages[] = new Image[9];
	public int shotFrame = 0;
	public Image shotImages[] = new Image[6];
	/**
	 * Marks left by mode 3 shots: position, remaining lives, and owning player; markCount entries
	 * are live.
	 */
	public int markX[] = new int[10];
	public int markY[] = new int[10];
	public int markLife[] = new int[10];
	public int markOwner[] = new int[10];
	public int markCount = 0;
	/**
	 * Hit masks [type][slope][x][y] over the 25 by 25 sprite box; true where the sprite is opaque.
	 */
	public boolean tankMasks[][][][] = new boolean[2][3][25][25];
	/**
	 * Surface row of each column; larger values are lower ground, so removing earth increases
	 * them.
	 */
	public int terrain[] = new int[500];
	/**
	 * Leftmost and rightmost columns touched by the latest marking pass, scanned by applyHits.
	 */
	public int rangeStart, rangeEnd;
	/**
	 * Twice the largest step between neighbouring columns of the fresh terrain. A drop under a
	 * tank larger than this makes it fall instead of slide.
	 */
	public int fallLimit;
	/**
	 * Indexed [x][y]; pixels set by the marking passes, turned into terrain loss by applyHits and
	 * cleared by redrawTrail.
	 */
	public boolean hitMap[][] = new boolean[500][300];
	public int tankTypes[];
	/**
	 * 0 on flat ground, 1 where slopeOf is negative, 2 where it is positive; selects sprite row,
	 * mask, barrel offset and aiming limits.
	 */
	public int slopeStates[];
	/**
	 * sines holds the negated sine because screen y grows downward, so adding 13 * sines moves the
	 * barrel tip up for upward angles.
	 */
	public double angles[], cosines[], sines[];
	public int tankX[], tankY[];
	public int poses[];
	public int health[];
	public int fallTicks[];
	/**
	 * Tank whose driving or shot is in progress.
	 */
	public int activeTank;
	/**
	 * -1 while the local player drives with the arrow buttons; otherwise the x a remote tank is
	 * driven to before it fires.
	 */
	public int aimX;

	// physics-related
	public double timeStep;
	public double shotX, velX, accelX, steerX;
	public double shotY, velY, accelY, steerY;
	/**
	 * -1 when nothing is locked; otherwise a tank index, or a mark index with bit 0x80 set.
	 */
	public int lockTarget;
	public int projX, projY;
	/**
	 * Impact point sent by the shooter; it replaces the locally simulated one on other clients.
	 */
	public int replayX, replayY;
	public int trailSavedX, trailSavedY;
	public int windSpeed;
	public int power;
	public double launchCos, launchSin;
	/**
	 * Weapon index copied from selectedWeapon. 1 scores a narrow cone, 2 homes in, 3 leaves a mark
	 * without cutting ground, 4 may use the trail area, and any other value uses a plain blast.
	 */
	public int mode;
	/**
	 * One spare slot beyond the 512 points isAirborne allows.
	 */
	public int trailX[] = new int[513];
	public int trailY[] = new int[513];
	public int trailFrames[] = new int[513];
	public int trailLength;
	/**
	 * -1 when no shot is animated; otherwise the trail point shown this tick.
	 */
	public int trailIndex = -1;
	/**
	 * Set only in mode 4: trail index where the shell was last more than 150 pixels above the
	 * ground, or -1.
	 */
	public int trailStart;
	/**
	 * Tank whose mask the shell struck, or -1.
	 */
	public int hitTank;

	// gui-variables
	public int selectedWeapon;
	public int hoverButton = -1;
	public int ammo[] = new int[5];
	public int fireButton, leftButton, rightButton, helpButton, restartButton;
	public int weaponButtons[] = new int[5];
	public int heavyTankButton, lightTankButton, startButton;
	public ControlPanel2 panel;
	public int fontAscent;

	// state flags
	public int blinkTimer = 0;
	public boolean running = true;
	public boolean scoresVisible = true;
	/**
	 * While true, paint returns at once; cleared by init and set again by stopGame.
	 */
	public boolean initPending = true;
	public boolean roundOver = false;
	public boolean boardReady = false;
	public boolean animating = false;
	public boolean snapshotPending;
	public boolean showTanks = true;
	/**
	 * Turns false when the shell leaves the board sideways, which skips marking, scoring and
	 * crater repaint.
	 */
	public boolean projectileActive = false;
	/**
	 * Cleared when charging starts and set again only by refresh; driving the tank requires it.
	 */
	public boolean fireReady = true;
	/**
	 * While true, run calls sendLeave every 40 ticks as long as no game is active.
	 */
	public boolean waiting = false;

	// end of instance-specific variables

	// painting and tools
	public void setStartTime(long seed)
	{
		// Ignored during a game. Otherwise the setup is left to the thread, which starts it only
		// when stateFlags equals exactly 2.
		if(game.isGameActive()) return;
		this.seed = seed;
		for(int z = 0; z < 5; z++)
			ammo[z] = initialAmmo[tankTypes[game.getMyIndex()]][z];
		stateFlags |= 2;
	}

	public Dimension preferredSize()
	{
		return new Dimension(500, 341);
	}

	public Dimension minimumSize()
	{
		return new Dimension(500, 341);
	}

	public void setView(ControlPanel2 panel)
	{
		this.panel = panel;
	}

	public void init(Random random, Hashtable scores)
	{
		this.random = random;
		this.scores = scores;
		// Same size as preferredSize; every paint pass draws here first and blits the result once.
		buffer = createImage(500, 341);
		bufferGraphics = buffer.getGraphics();
		fontAscent = getFontMetrics(bufferGraphics.getFont()).getMaxAscent();
		buildBuffers();
		initPending = false;
		// timeStep must be set before the thread starts, since stepProjectile reads it.
		timeStep = 0.01;
		thread.start();
	}

	// tank-related stuff
	private int randomInt(int max)
	{
		// Scales nextDouble into 0 to max-1, e.g. max 40 gives a slot index for spawnEffect.
		return(int)(random.nextDouble() * max);
	}

	public void resetTanks()
	{
		markCount = 0;
		for(int z = 0; z < tankCount; z++)
		{
			health[z] = 100;
			fallTicks[z] = 0;
			// π/4, a 45-degree barrel; sines is stored negated like everywhere else.
			angles[z] = 0.785398163;
			cosines[z] = Math.cos(angles[z]);
			sines[z] = -Math.sin(angles[z]);
			tankY[z] = -10;
			// Spreads tanks evenly between 80 and 420, e.g. three tanks at 80, 250 and 420. The
			// tankY of -10 is replaced by the surface row when startSettling calls updateSlopes.
			tankX[z] = 80 + ((z * 340) / (tankCount - 1));
		}
		lockTarget = -1;
		selectedWeapon = 0;
		windSpeed = 0;
	}

	public void refresh()
	{
		fireReady = true;
	}

	public void setEnabled(boolean waiting)
	{
		this.waiting = waiting;
	}

	private void spawnEffect(Image images[], int x, int y)
	{
		// One image set serves every slot, so the latest caller's images replace earlier ones.
		effectImages = images;
		// Positions are shifted 25 pixels up and left to centre the effect; once 40 exist, a
		// random slot is overwritten instead.
		if(effectCount < 40)
		{
			effectX[effectCount] = x - 25;
			effectY[effectCount] = y - 25;
			effectCount++;
		}
		else
		{
			int z = randomInt(40);
			effectX[z] = x - 25;
			effectY[z] = y - 25;
		}
	}

	public void shiftWind(int delta)
	{
		// Clamped to -4 to 4; drawWindIndicator draws one arrow segment per unit.
		windSpeed += delta;
		if(windSpeed > 4) windSpeed = 4;
		else if(windSpeed < -4) windSpeed = -4;
	}

	public int getHealth(int index)
	{
		return health[index];
	}

	public void setColors(int colors[])
	{
		for(int z = 0; z < tankCount; z++) playerColors[z] = new Color(colors[z]);
	}

	public void setImages(Image images[], Image puffImages[], Image shotImages[],
			Image dotImages[], Image smokeImages[], Image blastImages[])
	{
		int masks[][] = new int[25][25];
		hintImage = images[35];
		tileImage = images[37];
		aimImage = images[20];
		windBodyLeft = images[32];
		windTipLeft = images[33];
		windBodyRight = images[30];
		windTipRight = images[31];
		bannerImage = images[34];
		int n = 2;
		// Sprites come from images[2] to images[19], ordered by type, then slope state, then pose.
		for(int z = 0;z < 2;z++) for(int z2 = 0;z2 < 3;z2++) for(int z3 = 0;z3 < 3;z3++)
		{
			tankSprites[z][z2][z3] = images[n];
			n++;
		}
		puffImage = filterImage(images[38], 0xFFCECDAF);
		for(int z = 0;z < 9;z++) deadImages[z] = filterImage(puffImages[z], 0xFF000000);
		for(int z = 0;z < 7;z++)
		{
			this.blastImages[z] = filterImage(blastImages[z], 0xFFBFBFBF);
			this.smokeImages[z] = filterImage(smokeImages[z], 0xFFEFBA70);
		}
		this.shotImages = shotImages;
		this.dotImages = dotImages;
		for(int z = 0;z < 2;z++) for(int z2 = 0;z2 < 3;z2++)
		{
			// One mask per type and slope, taken from the sprite whose third index equals the
			// type.
			computeMask(masks, tankSprites[z][z2][z]);
			for(int z3 = 0; z3 < 25; z3++) for(int z4 = 0; z4 < 25; z4++)
			{
				// A pixel counts as solid for collisions when any alpha bit is set.
				tankMasks[z][z2][z4][z3] = ((masks[z4][z3] & 0xFF000000) != 0);
			}
		}
		// Hit areas added after setSide(1) belong to the lobby bar; those after setSide(0) belong
		// to the game bar. Both bars are drawn at y = 300, so the areas use y = 300.
		panel.setSide(1);
		turnBar = createImage(500, 41);
		Graphics turnGraphics = turnBar.getGraphics();
		turnGraphics.setColor(Color.black);
		turnGraphics.fillRect(0, 0, 500, 41);
		turnGraphics.drawImage(images[29], 465, 0, this);
		helpButton = panel.addHitArea(465, 300, images[29].getWidth(this), images[29].getHeight(this));
		// Tank 0 is posed flat at a fixed spot only to draw the two tank-type previews on the
		// lobby bar; resetTanks later places it for real.
		cosines[0] = 1.0;
		sines[0] = 0.0;
		tankX[0] = tankY[0] = 25;
		// Overwrites tank 0's tinted sprite for the preview; buildBuffers re-tints every player's
		// sprites before a round.
		tintedTanks[0][0][0] = tintTank(0, 0, 0, playerColors[0]);
		drawTank(0, false, turnGraphics);
		lightTankButton = panel.addHitArea(5, 300, 40, 40);
		tankX[0] = 70;
		tintedTanks[0][0][0] = tintTank(1, 0, 0, playerColors[0]);
		drawTank(0, false, turnGraphics);
		heavyTankButton = panel.addHitArea(50, 300, 40, 40);
		startButton = panel.addHitArea(192, 245, hintImage.getWidth(this) + 10, hintImage.getHeight(this) + 10);
		panel.setSide(0);
		bottomBar = createImage(500, 41);
		Graphics bottomGraphics = bottomBar.getGraphics();
		bottomGraphics.setColor(Color.black);
		bottomGraphics.fillRect(0, 0, 500, 41);
		bottomGraphics.drawImage(images[0], 0, 32, this);
		bottomGraphics.drawImage(images[29], 465, 0, this);
		// helpButton is registered on both bars; this second id is the one selectArea compares
		// against.
		helpButton = panel.addHitArea(465, 300, images[29].getWidth(this), images[29].getHeight(this));
		bottomGraphics.drawImage(images[1], 420, 0, this);
		restartButton = panel.addHitArea(420, 300, images[1].getWidth(this), images[1].getHeight(this));
		bottomGraphics.drawImage(images[21], 0, 0, this);
		fireButton = panel.addHitArea(0, 300, images[21].getWidth(this), images[21].getHeight(this));
		bottomGraphics.drawImage(images[22], 110, 0, this);
		leftButton = panel.addHitArea(110, 300, images[22].getWidth(this), images[22].getHeight(this));
		bottomGraphics.drawImage(images[23], 145, 0, this);
		rightButton = panel.addHitArea(145, 300, images[23].getWidth(this), images[23].getHeight(this));
		bottomGraphics.drawImage(images[24], 200, 0, this);
		weaponButtons[0] = panel.addHitArea(200, 300, images[24].getWidth(this), images[24].getHeight(this));
		bottomGraphics.drawImage(images[25], 240, 0, this);
		weaponButtons[1] = panel.addHitArea(240, 300, images[25].getWidth(this), images[25].getHeight(this));
		bottomGraphics.drawImage(images[26], 280, 0, this);
		weaponButtons[2] = panel.addHitArea(280, 300, images[26].getWidth(this), images[26].getHeight(this));
		bottomGraphics.drawImage(images[27], 320, 0, this);
		weaponButtons[3] = panel.addHitArea(320, 300, images[27].getWidth(this), images[27].getHeight(this));
		bottomGraphics.drawImage(images[28], 360, 0, this);
		weaponButtons[4] = panel.addHitArea(360, 300, images[28].getWidth(this), images[28].getHeight(this));
	}

	public void showMessage(String message, int y)
	{
		this.message = message;
		messageY = y;
		if(message != null)
		{
			bufferGraphics.setFont(largeFont);
			// Centres the text using the large font, the same font paint draws it with; a null
			// message only clears it.
			messageX = (500 - bufferGraphics.getFontMetrics().stringWidth(message)) / 2;
		}
		repaint();
	}

	public void setTankType(int player, int type)
	{
		tankTypes[player] = type;
	}

	public void setScoresVisible(boolean visible)
	{
		scoresVisible = visible;
		hoverButton = -1;
		// Restarts the blink cycle so the start button highlight begins from a known phase.
		blinkTimer = 40;
		repaint();
	}

	private TintFilter computeMask(int masks[][], Image image)
	{
		// Blocks until the filtered image has been produced, so the masks array passed to the
		// filter is complete before the caller reads it.
		MediaTracker tracker = new MediaTracker(this);
		TintFilter tintFilter = new TintFilter(masks, 0x00000000);
		tracker.addImage(createImage(new FilteredImageSource(image.getSource(), tintFilter)), 0);
		try { tracker.waitForID(0); } catch(Exception x) { }
		return tintFilter;
	}

	private Image tintTank(int type, int pose, int facing, Color color)
	{
		int masks[][] = new int[25][25];
		MediaTracker tracker = new MediaTracker(this);
		// Alpha is stripped from the player colour before it is handed to the filter.
		TintFilter tintFilter = new TintFilter(masks, color.getRGB() & 0x00FFFFFF);
		Image image = createImage(new FilteredImageSource(tankSprites[type][pose][facing].getSource(), tintFilter));
		tracker.addImage(image, 0);
		try { tracker.waitForID(0); } catch(Exception x) { }
		return image;
	}

	private Image filterImage(Image image, int key)
	{
		// The masks array is sized to the source image.
		int masks[][] = new int[image.getWidth(this)][image.getHeight(this)];
		MediaTracker tracker = new MediaTracker(this);
		TintFilter tintFilter = new TintFilter(masks, key);
		Image image2 = createImage(new FilteredImageSource(image.getSource(), tintFilter));
		tracker.addImage(image2, 0);
		try { tracker.waitForAll(); } catch(Exception x) { }
		return image2;
	}

	private void buildBuffers()
	{
		if(initPending)
		{
			for(int z = 0; z < 300; z++)
			{
				// Rows run from (12, 81, 229) at the top to about (129, 189, 229) at row 299.
				gradient[z] = new Color(12 + (int)(0.393333333 * z), 81 + (int)(0.363333333 * z), 229);
			}
			for(int z = 0; z < 2; z++) frames[z] = createImage(500, 300);
			animImage = createImage(500, 300);
			snapshotImage = createImage(500, 300);
			backgroundImage = createImage(500, 300);
			Graphics g = backgroundImage.getGraphics();
			for(int ox = 0; ox < 5; ox++) for(int oy = 0; oy < 3; oy++)
			{
				// Five by three 100-pixel tiles cover the 500 by 300 board.
				g.drawImage(tileImage, ox * 100, oy * 100, this);
			}
		}
		// Each round resets both frames to bare ground and their tops to 0, so renderTerrain
		// repaints the whole sky, and re-tints sprites because tank types may have changed.
		for(int z = 0; z < 2; z++) frames[z].getGraphics().drawImage(backgroundImage, 0, 0, this);
		for(int z = 0;z < 500;z++) tops[0][z] = tops[1][z] = 0;
		for(int z = 0;z < tankCount;z++) for(int z2 = 0;z2 < 3;z2++) for(int z3 = 0;z3 < 3;z3++)
		{
			tintedTanks[z][z2][z3] = tintTank(tankTypes[z], z2, z3, playerColors[z]);
		}
	}

	private void renderTerrain()
	{
		// Draws into the frame not on screen.
		int opposite = 1 - frameIndex;
		Graphics g = frames[opposite].getGraphics();
		int counter = 1000;
		for(int z = 0;z < 500;z++)
		{
			int n1 = terrain[z];
			// Paints only from that frame's previous top down to the new surface.
			for(int z2 = tops[opposite][z];z2 < n1;z2++)
			{
				g.setColor(gradient[z2]);
				g.drawLine(z, z2, z, z2);
				// After every 1000 pixels it yields 40 ms. Outside a game it reports progress,
				// e.g. frame 1 at column 480 gives (500 + 480) / 10 = 98.
				if(--counter == 0)
				{
					try { Thread.sleep(40); } catch(Exception x) { }
					counter = 1000;
					if(!game.isGameActive() && z % 8 == 0) game.showProgress((opposite * 500 + z) / 10);
				}
			}
			tops[opposite][z] = terrain[z];
		}
		// Only the switch to the new frame waits for paint, which meanwhile shows the other frame.
		synchronized(this) { frameIndex = opposite; }
	}

	private void startSettling()
	{
		updateSlopes();
		// Tanks are snapped to the surface and tilted first, then bit 16 lets run slide any that
		// stand too steep.
		stateFlags |= 16;
	}

	private void updateSlopes()
	{
		for(int z = 0;z < tankCount;z++)
		{
			// Also snaps the tank onto the surface, which is why settleTanks and nudgeTank call it
			// after moving a tank.
			tankY[z] = terrain[tankX[z]];
			int slope = slopeOf(z);
			int newSlope;
			if(slope == 0) newSlope = 0;
			else if(slope < 0) newSlope = 1;
			else newSlope = 2;
			if(newSlope != slopeStates[z])
			{
				// Undoes the old tilt and applies the new one. For type 0 going from state 1 to
				// state 2, theta = -1 - 1 = -2, turning the barrel by -70 degrees, since
				// 0.610865238 rad is 35° and 0.453785605 rad is 26°.
				double theta = 0.0;
				int oldSlope = slopeStates[z];
				if((oldSlope & 1) != 0) theta -= 1.0;
				else if((oldSlope & 2) != 0) theta += 1.0;
				if((newSlope & 1) != 0) theta += 1.0;
				else if((newSlope & 2) != 0) theta -= 1.0;
				if(tankTypes[z] == 0) angles[z] += theta * 0.610865238;
				else angles[z] += theta * 0.453785605;
				cosines[z] = Math.cos(angles[z]);
				sines[z] = 0.0 - Math.sin(angles[z]);
			}
			slopeStates[z] = newSlope;
		}
	}

	private void applyHits()
	{
		// Each column in the range sinks by its count of marked pixels below the surface, e.g. 6
		// marked pixels move terrain[x] from 150 to 156.
		for(int x = rangeStart;x <= rangeEnd;x++)
			for(int y = terrain[x];y < 300;y++) if(hitMap[x][y]) terrain[x]++;
		for(int z = 0;z < markCount;z++)
		{
			// Marks in the touched columns get a life of -1, so applyScores removes them.
			if(markX[z] >= rangeStart && markX[z] <= rangeEnd) markLife[z] = -1;
		}
	}

	/**
	 * A three-column window slides across the board. A middle column lying more than 1 below both
	 * neighbours is raised in steps of 2, and one standing more than 1 above both is lowered. For
	 * example, 100, 106, 101 becomes 100, 102, 101.
	 */
	private void smoothTerrain()
	{
		int left = 0;
		int middle = 1;
		int right = 2;
		while(right < 500)
		{
			while(terrain[middle] - terrain[left] > 1 && terrain[middle] - terrain[right] > 1)
			{
				terrain[middle] -= 2;
			}
			while(terrain[left] - terrain[middle] > 1 && terrain[right] - terrain[middle] > 1)
			{
				terrain[middle] += 2;
			}
			left++;
			middle++;
			right++;
		}
	}

	private void generateTerrain(long seed)
	{
		final double frequency = 0.006283185308;
		final double phaseScale = 6.2836;
		int harmonics = 12;
		double min = 1000.0, max = -1000.0;
		double heights[] = new double[500];
		for(int z = 0;z < 500;z++)
		{
			heights[z] = 0.0;
			// Each of the 12 odd harmonics, with amplitude 1/h, takes its phase from one decimal
			// digit of the seed, lowest digit first. The base frequency is 2π/1000, so the board
			// spans half its period.
			long digits = seed;
			for(int z2 = 0;z2 < harmonics;z2++)
			{
				int harmonic = 2 * z2 + 1;
				heights[z] += (1.0 / harmonic) * Math.sin(frequency * (z * harmonic) + phaseScale * (digits % 10) / 10.0);
				digits = digits / 10;
			}
			if(min > heights[z]) min = heights[z];
			if(max < heights[z]) max = heights[z];
		}
		double distance = max - min;
		// Rescales heights so the lowest sample maps to row 80 and the highest to row 200.
		for(int z = 0;z < 500;z++) terrain[z] = 80 + (int)((heights[z] - min) * (120.0 / distance));
		int maxDistance = 0;
		for(int z = 1;z < 500;z++)
		{
			if(terrain[z] - terrain[z - 1] > maxDistance) maxDistance = terrain[z] - terrain[z - 1];
			if(terrain[z - 1] - terrain[z] > maxDistance) maxDistance = terrain[z - 1] - terrain[z];
		}
		fallLimit = 2 * maxDistance;
		// Uses the last digit, so 7 gives 7 / 2 - 2 = 1; non-negative seeds give -2 to 2.
		windSpeed = (int)((seed % 10) / 2) - 2;
		// With frameIndex at 1, the first pass fills frame 0 and shows it, and the second fills
		// frame 1, so both frames hold the new terrain.
		frameIndex = 1;
		renderTerrain();
		boardReady = true;
		repaint();
		renderTerrain();
	}

	public synchronized void paint(Graphics g)
	{
		if(initPending) return;
		bufferGraphics.setFont(smallFont);
		if(boardReady)
		{
			if(!animating)
			{
				// Idle board: the shown frame and bar, a red power bar power pixels wide while
				// charging, the wind, the selected weapon and the ammo counts.
				bufferGraphics.drawImage(frames[frameIndex], 0, 0, this);
				bufferGraphics.drawImage(bottomBar, 0, 300, this);
				if((stateFlags & 64) != 0)
				{
					bufferGraphics.setColor(Color.red);
					bufferGraphics.fillRect(2, 334, power, 5);
				}
				drawWindIndicator(bufferGraphics);
				panel.drawHitArea(weaponButtons[selectedWeapon], Color.white, bufferGraphics);
				int y = 328 + fontAscent;
				for(int z = 0;z < 5;z++) bufferGraphics.drawString("" + ammo[z], 215 + 40 * z, y);
			}
			else
			{
				// During a shot the board comes from animImage. A white dot on the top edge
				// follows the shell's x, and a 100 by 60 box at one-fifth scale shows its
				// position.
				bufferGraphics.drawImage(animImage, 0, 0, this);
				if(trailIndex > -1)
				{
					int x = trailX[trailIndex];
					int y = trailY[trailIndex];
					bufferGraphics.setColor(Color.white);
					bufferGraphics.drawLine(x, 0, x, 0);
					int x2 = 200 + x / 5;
					int y2 = 239 + y / 5;
					bufferGraphics.drawRect(200, 239, 100, 60);
					bufferGraphics.drawLine(x2, y2, x2 + 1, y2);
					if(mode == 3) bufferGraphics.drawImage(shotImages[shotFrame], x - 12, y - 15, this);
					else
					{
						bufferGraphics.drawImage(dotImages[trailFrames[trailIndex]], x - 5, y - 5, this);
						// In mode 4, after trailStart, four smoke puffs are drawn permanently into
						// animImage with a spread of 8 * sqrt(steps since trailStart), flipped on
						// odd blinkTimer. For example, 4 steps give n = 16, placing puffs at x-25,
						// x-9, x+7 and x+23.
						if(trailStart > -1 && trailIndex >= trailStart)
						{
							Graphics g2 = animImage.getGraphics();
							int n = (int)(8 * Math.sqrt(trailIndex - trailStart));
							if((blinkTimer & 1) == 0) n = -n;
							for(int z = 0;z < 4;z++)
							{
								int x3 = x - 25 + n * z;
								int y3 = y - 25 - randomInt(30) - z * 5;
								g2.drawImage(puffImage, x3, y3, this);
								spawnEffect(smokeImages, x3, y3);
							}
						}
					}
				}
			}
			if(showTanks)
			{
				// The local player's own health is printed above its tank.
				int index = game.getMyIndex();
				bufferGraphics.drawString("" + health[index], tankX[index] - 14, tankY[index] - 45);
				int currentTank = game.getCurrentIndex();
				// The current tank is drawn after the others so it sits on top, with the aim cross
				// only when it is the local player's turn.
				for(int z = 0;z < tankCount;z++) if(z != currentTank)
				{
					drawTank(z, false, bufferGraphics);
					drawHealthBar(z, bufferGraphics);
					if(health[z] <= 0)
					{
						bufferGraphics.drawImage(deadImages[deadFrame], tankX[z] - 15, tankY[z] - 55, this);
					}
				}
				if(currentTank > -1)
				{
					drawHealthBar(currentTank, bufferGraphics);
					bufferGraphics.setColor(Color.white);
					drawTank(currentTank, game.isMyTurn(), bufferGraphics);
					if(health[currentTank] <= 0)
					{
						bufferGraphics.drawImage(deadImages[deadFrame], tankX[currentTank] - 15, tankY[currentTank] - 55, this);
					}
				}
			}
			if(markCount > 0)
			{
				bufferGraphics.setColor(Color.orange);
				for(int z = 0;z < markCount;z++) bufferGraphics.drawImage(shotImages[shotFrame], markX[z] - 12, markY[z] - 12, this);
			}
			if(lockTarget != -1)
			{
				// Bit 0x80 tells a locked mark from a locked tank.
				if((lockTarget & 0x80) == 0) bufferGraphics.drawImage(aimImage, tankX[lockTarget] - 12, tankY[lockTarget] - 12, this);
				else bufferGraphics.drawImage(aimImage, markX[lockTarget & 0x7F] - 12, markY[lockTarget & 0x7F] - 12, this);
			}
			if(effectFrame > -1) for(int z = 0;z < effectCount;z++)
				bufferGraphics.drawImage(effectImages[effectFrame], effectX[z], effectY[z], this);
		}
		else
		{
			bufferGraphics.drawImage(backgroundImage, 0, 0, this);
		}
		// The lobby bar and banner cover the board whenever no game is active and the panel is not
		// waiting to leave.
		if(!waiting && !game.isGameActive())
		{
			bufferGraphics.drawImage(turnBar, 0, 300, this);
			bufferGraphics.drawImage(bannerImage, 162, 100, this);
			if(tankType == 0) panel.drawHitArea(lightTankButton, Color.white, bufferGraphics);
			else if(tankType == 1) panel.drawHitArea(heavyTankButton, Color.white, bufferGraphics);
			if(scoresVisible)
			{
				bufferGraphics.drawImage(hintImage, 197, 250, this);
				// Highlighted during the lower half of blinkTimer's 40-tick cycle.
				if(blinkTimer < 20) panel.drawHitArea(startButton, Color.white, bufferGraphics);
				int num = 0;
				Enumeration keys = scores.keys();
				bufferGraphics.setFont(boldFont);
				while(keys.hasMoreElements())
				{
					int y = 70 + 20 * num;
					String name = (String)keys.nextElement();
					bufferGraphics.setColor(Color.black);
					bufferGraphics.drawString(name, 10, y);
					bufferGraphics.setColor(Color.white);
					bufferGraphics.drawString("" + scores.get(name), 120, y);
					num++;
				}
			}
		}
		if(hoverButton > -1) panel.drawHitArea(hoverButton, Color.white, bufferGraphics);
		if(message != null)
		{
			bufferGraphics.setColor(Color.black);
			bufferGraphics.setFont(largeFont);
			bufferGraphics.drawString(message, messageX, messageY);
		}
		g.drawImage(buffer, 0, 0, this);
	}

	public void update(Graphics g)
	{
		paint(g);
	}

	// instance-specific stuff
	public int scoreDirect(int index)
	{
		// A direct hit scores 30. Otherwise the score is 30 / (d² / 400 + 1) within 30 pixels,
		// e.g. d = 20 gives 15.
		if(hitTank == index) return 30;
		double distance = distance(projX, projY, tankX[index], tankY[index]);
		if(distance <= 30.0) return (int)(30 / ((distance * distance) / 400.0 + 1));
		else return 0;
	}

	/**
	 * Marks ground pixels within 15 pixels of the impact (15² = 225) and records their column
	 * range.
	 */
	public void markBlastArea()
	{
		rangeStart = 499;
		rangeEnd = 0;
		for(int x = 0;x < 500;x++) for(int y = terrain[x];y < 300;y++)
		{
			if(((x - projX) * (x - projX) + (y - projY) * (y - projY)) < 225)
			{
				hitMap[x][y] = true;
				if(rangeStart > x) rangeStart = x;
				if(rangeEnd < x) rangeEnd = x;
			}
		}
		spawnEffect(blastImages, projX, projY);
	}

	private int scoreAim(int index)
	{
		int x = tankX[index];
		int y = tankY[index];
		if(hitTank == index) return 49;
		// Cosine of the angle between the shell's velocity and the direction to the tank.
		double dot = (velX * (x - projX) + velY * (y - projY)) /
			(Math.sqrt(velX * velX + velY * velY) * distance(projX, projY, x, y));
		if(dot > 0.96)
		{
			double distance = distance(projX, projY, x, y);
			// Only tanks within about 16 degrees of the flight line (cosine 0.96) and 40 pixels
			// score, e.g. d = 10 gives 49 / 2 = 24.
			if(distance <= 40.0) return (int)(49 / (1 + (distance / 10.0)));
			else return 0;
		}
		else return 0;
	}

	private void markAimCone()
	{
		rangeStart = 499;
		rangeEnd = 0;
		for(int x = 0;x < 500;x++) for(int y = terrain[x];y < 300;y++)
		{
			double dot = (velX * (x - projX) +
				velY * (y - projY)) /
				(Math.sqrt(velX * velX + velY * velY) * distance(projX, projY, x, y));
			// Marks a narrow cone of about 8 degrees (cosine 0.99) up to 40 pixels ahead. The
			// impact pixel itself gives 0/0, which is NaN, so it fails the test and is not marked.
			if(dot > 0.99 && distance(projX, projY, x, y) <= 40.0)
			{
				hitMap[x][y] = true;
				if(rangeStart > x) rangeStart = x;
				if(rangeEnd < x) rangeEnd = x;
			}
		}
	}

	private int dangerScore(int index)
	{
		int score = 0;
		int x = tankX[index];
		int y = tankY[index];
		// Adds 5 for every mark within 20 pixels of the tank.
		for(int z = 0;z < markCount;z++) if(distance(x, y, markX[z], markY[z]) < 20.0) score += 5;
		return score;
	}

	private void addMark(int owner)
	{
		markX[markCount] = projX;
		markY[markCount] = projY;
		markLife[markCount] = 3;
		markOwner[markCount] = owner;
		markCount++;
	}

	private void removeMark(int index)
	{
		// Closes the gap by shifting later entries down one slot.
		markCount--;
		for(int z = index;z < markCount;z++)
		{
			markX[z] = markX[z + 1];
			markY[z] = markY[z + 1];
			markLife[z] = markLife[z + 1];
			markOwner[z] = markOwner[z + 1];
		}
	}

	public int scoreChase(int index)
	{
		int score = 0;
		if(trailStart > -1)
		{
			// For example, 4 trail points after trailStart give reach = 25 + 32 * 2 = 89.
			int reach = 25 + 32 * (int)Math.sqrt(trailLength - trailStart);
			int left, right;

			// Center of this range on trail X, and get absolute bounds
			left = trailX[trailStart] - reach;
			right = trailX[trailStart] + reach;

			// Stretch the range to reach around the impact point
			if(right < (projX + reach)) right = (projX + reach);
			// The right side reduces to projX - reach.
			if(left > (projX + reach - (reach << 1))) left = (projX + reach - (reach << 1));

			// Center is the mean trail X from the start point, at the start point's Y
			int cx = 0;
			for(int z = trailStart;z < trailLength;z++) cx += trailX[z];
			cx = cx / (trailLength - trailStart);
			int cy = trailY[trailStart];

			// Radius derived from the range width
			double width = ((right - left) * 51) / 100;
			double r = distance(cx, cy, tankX[index], tankY[index]);
			// With width 116 and r = 116, score = 20 * 13456 / (13456 + 116) = 19; standing inside
			// [left, right] adds 10.
			score = (int)((20 * width * width) / (r * r + width));
			if(tankX[index] >= left && tankX[index] <= right) score += 10;

			// Move target closer along line passing from (cx, cy) to (tankX, tankY)
			double xp = (tankX[index] - cx) * score / r;
			tankX[index] = tankX[index] - (int)xp;
			double yp = (tankY[index] - cy) * score;
			tankY[index] = tankY[index] - (int)(width * yp / (r * r));

			// Put back on the surface if it went underground
			if(tankY[index] > terrain[tankX[index]]) tankY[index] = terrain[tankX[index]];
		}
		else
		{
			if(hitTank == index) score = 50;
			else
			{
				double distance = distance(projX, projY, tankX[index], tankY[index]);
				// Without a high phase, a direct hit scores 50, and within 40 pixels the score is
				// 50 / (d² / 2000 + 1), e.g. d = 40 gives 27.
				if(distance <= 40.0) return (int)(50 / (((distance * distance) / 2000.0) + 1.0));
				else return 0;
			}
		}
		return score;
	}

	private void markChaseArea()
	{
		// This branch leaves rangeStart and rangeEnd at the full width set by markTargets, so
		// applyHits scans every column.
		if(trailStart > -1)
		{
			int reach = 25 + 32 * (int)Math.sqrt(trailLength - trailStart);
			int left, right;

			// Center of this range on trail X, and get absolute bounds
			left = trailX[trailStart] - reach;
			right = trailX[trailStart] + reach;

			// Stretch the range to reach around the impact point
			if(right < (projX + reach)) right = (projX + reach);
			if(left > (projX + reach - (reach << 1))) left = (projX + reach - (reach << 1));

			// Center is the mean trail X from the start point, at the start point's Y
			int cx = 0;
			for(int z = trailStart;z < trailLength;z++) cx += trailX[z];
			cx = cx / (trailLength - trailStart);
			int cy = trailY[trailStart];

			// Radius derived from the range width
			int width = ((right - left) * 51) / 100;
			int width2 = width * width;

			// Normalize positions on edges of game board
			if(left < 0) left = 0;
			if(right >= 500) right = 500;

			// Mark ground within the radius, down to 30 pixels below the surface
			for(int x = left;x < right;x++)
			{
				// Only the band down to 30 pixels below the surface, inside the radius around (cx,
				// cy), is marked.
				int bottom = terrain[x] + 30;
				if(bottom > 300) bottom = 300;
				for(int y = terrain[x];y < bottom;y++)
				{
					if(((x - cx) * (x - cx) + (y - cy) * (y - cy)) < width2)
						hitMap[x][y] = true;
				}
			}
		}
		else
		{
			rangeStart = 499;
			rangeEnd = 0;
			for(int x = 0;x < 500;x++) for(int y = terrain[x];y < 300;y++)
			{
				// Falls back to a 25-pixel radius (625 = 25²) around the impact, with smoke
				// instead of a blast.
				if(((x - projX) * (x - projX) + (y - projY) * (y - projY)) < 625)
				{
					hitMap[x][y] = true;
					if(rangeStart > x) rangeStart = x;
					if(rangeEnd < x) rangeEnd = x;
				}
			}
			spawnEffect(smokeImages, projX, projY);
		}
	}

	private void applyScores()
	{
		for(int z = 0;z < tankCount;z++)
		{
			int score = 0;
			if(mode == 1) score = scoreAim(z);
			else if(mode == 4) score = scoreChase(z);
			else if(mode != 3) score = scoreDirect(z);
			score += dangerScore(z);
			// Weapon score plus mark danger is scaled by tank type, and health floors at 0.
			health[z] -= (int)(speedFactors[tankTypes[z]] * score);
			if(health[z] < 0) health[z] = 0;
			fallTicks[z] = 0;
		}
		// Walks backward because removeMark shifts the later entries down.
		for(int z = markCount - 1;z >= 0;z--)
		{
			// Only marks owned by the player whose turn it is lose a life.
			if(markOwner[z] == game.getCurrentIndex()) markLife[z]--;
			if(markLife[z] <= 0) removeMark(z);
		}
	}

	private void markTargets()
	{
		// Defaults to the whole board; only the blast, cone and fallback chase markers narrow it.
		rangeEnd = 499;
		rangeStart = 0;
		if(mode == 1) markAimCone();
		else if(mode == 4) markChaseArea();
		else if(mode != 3) markBlastArea();
		// Mode 3 leaves the terrain untouched.
		if(mode != 3) applyHits();
	}

	private double distance(int x1, int y1, int x2, int y2)
	{
		double dx = x1 - x2;
		double dy = y1 - y2;
		return Math.sqrt(dx * dx + dy * dy);
	}

	private void drawWindIndicator(Graphics g)
	{
		if(windSpeed == 0) return;
		if(windSpeed > 0)
		{
			g.drawImage(windTipRight, 235, 15, this);
			// Positive wind draws the tip at 235 and segments leftward, e.g. wind 3 at 225, 219
			// and 213. Negative wind draws the tip at 220 and segments rightward from 250.
			for(int z = 0;z < windSpeed;z++) g.drawImage(windBodyRight, 225 - 6 * z, 15, this);
		}
		else
		{
			g.drawImage(windTipLeft, 220, 15, this);
			for(int z = 0;z > windSpeed;z--) g.drawImage(windBodyLeft, 250 - 6 * z, 15, this);
		}
	}

	private int muzzleX(int tankIndex)
	{
		return tankX[tankIndex] + barrelOffsetX[tankTypes[tankIndex]][slopeStates[tankIndex]];
	}

	private int muzzleY(int tankIndex)
	{
		return tankY[tankIndex] + barrelOffsetY[tankTypes[tankIndex]][slopeStates[tankIndex]];
	}

	private void drawTank(int index, boolean aiming, Graphics g)
	{
		// The sprite corner offset (-13, -17) is the same box isAirborne tests against the mask.
		g.drawImage(tintedTanks[index][slopeStates[index]][poses[index]], tankX[index] - 13, tankY[index] - 17, this);
		g.setColor(playerColors[index]);
		int barrelX = muzzleX(index);
		int barrelY = muzzleY(index);
		// The barrel is 13 pixels long; fireShot starts the shell at its tip.
		g.drawLine(barrelX, barrelY,
			barrelX + (int)(13.0 * cosines[index]), barrelY + (int)(13.0 * sines[index]));
		if(aiming) g.drawImage(aimImage, barrelX - 12 + (int)(50.0 * cosines[index]),
			barrelY - 12 + (int)(50.0 * sines[index]), this);
	}

	private void drawHealthBar(int index, Graphics g)
	{
		int barX = tankX[index] - 14;
		int y = tankY[index] - 40;
		g.setColor(Color.white);
		g.drawRect(barX, y, 26, 4);
		g.setColor(Color.yellow);
		// Health shifted right by 2 gives at most 25 pixels, filling the 26-wide frame at 100
		// health.
		g.fillRect(barX + 1, y + 1, health[index] >> 2, 3);
	}

	private double angleFor(double cos, double minusSin)
	{
		// Widens asin's -90 to 90 degree result by mirroring for negative cosines, e.g. cos -0.6
		// and sin 0.8 give π - 0.927 = 2.214.
		double result = Math.asin(minusSin);
		if(cos < 0.0) result = (3.141592654 - result);
		return result;
	}

	public boolean placeAt(int index, int x, int y, boolean draw)
	{
		int barrelX = muzzleX(index);
		int barrelY = muzzleY(index);
		double dx = x - barrelX;
		double dy = y - barrelY;
		double distance = Math.sqrt(dx * dx + dy * dy);
		// Points 75 pixels or more from the barrel root are rejected with false.
		if(distance < 75.0)
		{
			double newCos = dx / distance;
			double newSin = -dy / distance;
			double theta = angleFor(newCos, newSin);
			// The aim is clamped to a half-turn tilted with the tank: 0 to π when flat, [t, π+t]
			// in state 1 and [-t, π-t] in state 2, where t is 35 or 26 degrees. A point left of
			// and slightly below a flat tank gives just over π and clamps to π.
			if(slopeStates[index] == 0)
			{
				if(theta > 3.141592654) theta = 3.141592654;
				if(theta < 0.0) theta = 0.0;
			}
			else if(slopeStates[index] == 1)
			{
				if(tankTypes[index] == 0)
				{
					if(theta > (3.7524578920000002)) theta = (3.7524578920000002);
					if(theta < (0.610865238)) theta = (0.610865238);
				}
				else
				{
					if(theta > (3.5953782590000003)) theta = (3.5953782590000003);
					if(theta < (0.453785605)) theta = (0.453785605);
				}
			}
			else
			{
				if(tankTypes[index] == 0)
				{
					if(theta > (2.530727416)) theta = (2.530727416);
					if(theta < (-0.610865238)) theta = (-0.610865238);
				}
				else
				{
					if(theta > (2.687807049)) theta = (2.687807049);
					if(theta < (-0.453785605)) theta = (-0.453785605);
				}
			}
			// With draw false, the call only reports whether the point is in range.
			if(draw)
			{
				angles[index] = theta;
				cosines[index] = Math.cos(angles[index]);
				sines[index] = -Math.sin(angles[index]);
				repaint();
			}
			return true;
		}
		else return false;
	}

	private void fireShot()
	{
		if(!game.isMyTurn())
		{
			// On another player's turn, the barrel is set from the received launch vector.
			angles[activeTank] = angleFor(launchCos, -launchSin);
			cosines[activeTank] = launchCos;
			sines[activeTank] = launchSin;
		}
		effectCount = 0;
		accelX = 0.0;
		accelY = 200.0;
		// Muzzle speed grows with the square root of power, e.g. power 25 gives 300.
		double speed = 60.0 * Math.sqrt(power);
		velX = cosines[activeTank] * speed;
		velY = sines[activeTank] * speed;
		shotX = muzzleX(activeTank) + 13.0 * cosines[activeTank];
		projX = (int)shotX;
		shotY = muzzleY(activeTank) + 13.0 * sines[activeTank];
		projY = (int)shotY;
		projectileActive = true;
	}

	public String getAim()
	{
		return serialized;
	}

	private void stepProjectile()
	{
		// Drag pulls horizontal velocity toward 100 times the wind, e.g. wind 2 and velX 0 give
		// accelX = 20.
		accelX = (100.0 * windSpeed - velX) * 0.1 + steerX;
		velX += accelX * timeStep;
		shotX += velX * timeStep;
		projX = (int)shotX;
		// 200 is gravity, and the y drag works like the x drag; steerY is nonzero only for a
		// homing lock.
		accelY = -velY * 0.1 + 200.0 + steerY;
		velY += accelY * timeStep;
		shotY += velY * timeStep;
		projY = (int)shotY;
	}

	private void simulateShot()
	{
		// The whole flight is computed before animation starts; run then plays the stored trail
		// back.
		trailLength = 1;
		hitTank = -1;
		steerX = 0.0;
		steerY = 0.0;
		lockTarget = -1;
		trailStart = -1;
		int saveStep = 0;
		trailX[0] = projX;
		trailY[0] = projY;
		double speed = Math.sqrt(velX * velX + velY * velY);
		// Each trail frame stores the flight direction in 30-degree (π/6) steps, offset by 3.
		trailFrames[0] = 3 + (int)(angleFor(-velY / speed, -velX / speed) / 0.523598775);
		while(isAirborne())
		{
			stepProjectile();
			// A point is stored after the first step and then every 5th step.
			if(--saveStep <= 0)
			{
				trailX[trailLength] = projX;
				trailY[trailLength] = projY;
				double s = Math.sqrt(velX * velX + velY * velY);
				trailFrames[trailLength] = 3 + (int)(angleFor(-velY / s, -velX / s) / 0.523598775);
				trailLength++;
				saveStep = 5;
			}
			if(mode == 2) steerToTarget();
			else if(mode == 4 && projX > -1 && projX < 500 && terrain[projX] - projY > 150) trailStart = trailLength;
		}
		shotX = muzzleX(activeTank);
		shotY = muzzleY(activeTank);
		if(game.isMyTurn())
		{
			// Field order must match the parse in applyAim.
			serialized = power + "#" + mode + "#" + cosines[activeTank] + "#" +
			sines[activeTank] + "#" + tankX[activeTank] + "#" + projX + "#" + projY;
			if(trailStart > -1) serialized += "#" + trailX[trailStart] + "#" + trailY[trailStart];
			else serialized += "#0#0";
			game.sendAim();
		}
		else
		{
			// The shooter's impact point and trail start replace the local result, so both sides
			// mark the same ground.
			projX = replayX;
			projY = replayY;
			if(trailStart > -1)
			{
				trailX[trailStart] = trailSavedX;
				trailY[trailStart] = trailSavedY;
			}
		}
	}

	private void steerToTarget()
	{
		// A target is chosen only once; the lock holds for the rest of the flight.
		if(lockTarget == -1)
		{
			double bestDot = -1.0;
			int bestTarget = -1;
			for(int z = 0;z < tankCount;z++)
			{
				int x = tankX[z];
				int y = tankY[z];
				double dot = (velX * (x - projX) + velY * (y - projY)) /
					(Math.sqrt(velX * velX + velY * velY) * distance(projX, projY, x, y));
				// Accepts targets within about 25 degrees of the velocity (cosine 0.906).
				if(dot > 0.906 && dot > bestDot)
				{
					bestDot = dot;
					bestTarget = z;
				}
			}
			for(int z = 0;z < markCount;z++)
			{
				int x = markX[z];
				int y = markY[z];
				double dot = (velX * (x - projX) + velY * (y - projY)) /
					(Math.sqrt(velX * velX + velY * velY) * distance(projX, projY, x, y));
				if(dot > 0.906 && dot > bestDot)
				{
					bestDot = dot;
					// Marks are tested after tanks and must beat the best dot strictly, so a tank
					// wins a tie.
					bestTarget = (z | 0x80);
				}
			}
			if(bestTarget != -1) lockTarget = bestTarget;
		}
		if(lockTarget != -1)
		{
			int x, y;
			if((lockTarget & 0x80) != 0)
			{
				x = markX[lockTarget & 0x7F];
				y = markY[lockTarget & 0x7F];
			}
			else
			{
				x = tankX[lockTarget];
				y = tankY[lockTarget];
			}
			double distance = distance(projX, projY, x, y);
			// Accelerates 600 toward the target; the -200 cancels the gravity stepProjectile adds.
			steerX = 600.0 * (x - projX) / distance;
			steerY = 600.0 * (y - projY) / distance - 200.0;
		}
	}

	private boolean isAirborne()
	{
		if(trailLength < 1) return true;
		// 512 stored points ends the flight and keeps within the 513-slot trail arrays.
		if(trailLength >= 512) return false;
		// Leaving the board sideways ends the flight as inactive, unless a homing shot is locked
		// on.
		if(!((projX >= 0 && projX < 500) || (mode == 2 && lockTarget != -1)))
		{
			projectileActive = false;
			return false;
		}
		if(projX >= 0 && projX < 500)
		{
			if(projY >= terrain[projX]) return false;
			// Mode 3 passes through tanks and stops only on ground.
			if(mode != 3) for(int z = 0;z < tankCount;z++)
			{
				int left = tankX[z] - 13;
				int top = tankY[z] - 17;
				if(projX >= left && projX < left + 25 &&
					projY >= top && projY < top + 25)
				{
					// The mask is read at [x][y] relative to the sprite corner.
					if(tankMasks[tankTypes[z]][slopeStates[z]][projX - left][projY - top])
					{
						hitTank = z;
						return false;
					}
				}
			}
		}
		return true;
	}

	private void nudgeTank(int index, int dir)
	{
		if(dir == 1)
		{
			// The pose cycles 0, 1, 2 in either direction even when the move itself is refused.
			poses[index]++;
			if(poses[index] >= 3) poses[index] = 0;
		}
		else if(dir == -1)
		{
			poses[index]--;
			if(poses[index] <= -1) poses[index] = 2;
		}
		// No motion while bits 16 or 32 (settling or falling) are set.
		if((stateFlags & 0x30) != 0) return;
		// On ground too steep for the tank, driving turns into settling instead of a step.
		if(stepDirection(index) != 0) stateFlags |= 16;
		else
		{
			// Keeping x within 13 to 487 keeps slopeOf's reads two columns away inside the terrain
			// array.
			if(dir == 1 && tankX[index] < 487) tankX[index]++;
			else if(dir == -1 && tankX[index] > 13) tankX[index]--;
			updateSlopes();
		}
		repaint();
	}

	public void applyAim(String shotData, int player)
	{
		StringTokenizer tok = new StringTokenizer(shotData, "#");
		int newPower = Integer.parseInt(tok.nextToken());
		int newMode = Integer.parseInt(tok.nextToken());
		double newCos = new Double(tok.nextToken()).doubleValue();
		double newSin = new Double(tok.nextToken()).doubleValue();
		int newAimX = Integer.parseInt(tok.nextToken());
		int newReplayX = Integer.parseInt(tok.nextToken());
		int newReplayY = Integer.parseInt(tok.nextToken());
		int newTrailX = Integer.parseInt(tok.nextToken());
		int newTrailY = Integer.parseInt(tok.nextToken());
		// Missing or non-numeric fields throw during parsing, and out-of-range values throw here,
		// both before any field is assigned.
		if(player < 0 || player >= tankCount
			|| newPower < 1 || newPower > 100
			|| newMode < 0 || newMode >= ammo.length
			|| Double.isNaN(newCos) || Double.isInfinite(newCos)
			|| Double.isNaN(newSin) || Double.isInfinite(newSin)
			|| newAimX < 0 || newAimX >= terrain.length
			|| newTrailX < 0 || newTrailX >= terrain.length)
			throw new IllegalArgumentException(shotData);
		activeTank = player;
		power = newPower;
		mode = newMode;
		launchCos = newCos;
		launchSin = newSin;
		aimX = newAimX;
		replayX = newReplayX;
		replayY = newReplayY;
		trailSavedX = newTrailX;
		trailSavedY = newTrailY;
		// Bits 1 and 4: the tank is first driven to aimX, and the shot branch waits because it
		// requires stateFlags to equal 4.
		stateFlags |= 5;
	}

	private int slopeOf(int index)
	{
		// Compares the surface two columns right with two left; positive means the ground falls
		// away to the right. For example, 150 and 147 give 3, folded to 2.
		int difference = terrain[tankX[index] + 2] - terrain[tankX[index] - 2];
		switch(difference)
		{
			case(4):
			{
				difference = 2;
				break;
			}
			case(3):
			{
				difference = 2;
				break;
			}
			case(2):
			{
				difference = 1;
				break;
			}
			case(1):
			{
				difference = 0;
				break;
			}
			case(-1):
			{
				difference = 0;
				break;
			}
			case(-2):
			{
				difference = -1;
				break;
			}
			case(-3):
			{
				difference = -2;
				break;
			}
			case(-4): difference = -2;
		}
		return difference;
	}

	private int stepDirection(int index)
	{
		int slope = slopeOf(index);
		// Tanks at the edges never slide.
		if(tankX[index] < 13 || tankX[index] > 487) return 0;
		// Slides one column downhill when the slope exceeds the type's limit.
		if(slope > maxSlope[tankTypes[index]]) return 1;
		else if(slope < -maxSlope[tankTypes[index]]) return -1;
		else return 0;
	}

	private boolean settleTanks()
	{
		boolean settled = true;
		for(int z = 0;z < tankCount;z++)
		{
			int step = stepDirection(z);
			if(step != 0)
			{
				tankX[z] += step;
				// The board counts as unsettled while a tank still needs to move after its step,
				// but a reversed direction counts as settled, which stops back-and-forth
				// oscillation.
				if(step + stepDirection(z) != 0) settled = false;
			}
			// A drop beneath a tank larger than fallLimit ends sliding and starts falling through
			// bit 32.
			if(terrain[tankX[z]] - tankY[z] > fallLimit)
			{
				settled = true;
				stateFlags |= 32;
			}
		}
		// Re-snaps moved tanks onto the surface and updates their tilt.
		if(!settled) updateSlopes();
		return settled;
	}

	private boolean fallTanks()
	{
		boolean landed = true;
		for(int z = 0;z < tankCount;z++)
		{
			if(tankY[z] < terrain[tankX[z]])
			{
				landed = false;
				// Airborne tanks drop 3 pixels per tick. On landing they lose one health point per
				// tick in the air, e.g. a 30-pixel drop costs 10.
				tankY[z] += 3;
				fallTicks[z]++;
			}
			else
			{
				health[z] -= fallTicks[z];
				fallTicks[z] = 0;
				if(health[z] < 0) health[z] = 0;
			}
		}
		return landed;
	}

	private void redrawTrail()
	{
		Graphics g = animImage.getGraphics();
		int counter = 1000;
		// Pastes back the mode 4 snapshot, wiping the smoke drawn during flight.
		if(snapshotPending)
		{
			g.drawImage(snapshotImage, 0, 0, this);
			snapshotPending = false;
		}
		// Scans from the shown frame's top rows, paints each marked pixel sky-coloured and clears
		// it, so the next shot starts with an empty hitMap.
		for(int z = 0;z < 500;z++) for(int z2 = tops[frameIndex][z];z2 < 300;z2++)
		{
			if(hitMap[z][z2])
			{
				g.setColor(gradient[z2]);
				g.drawLine(z, z2, z, z2);
				hitMap[z][z2] = false;
				if(--counter == 0)
				{
					try { Thread.sleep(40); } catch(Exception x) { }
					counter = 1000;
				}
			}
		}
		// Tanks are redrawn on top of the repaired picture.
		for(int z = 0;z < tankCount;z++) drawTank(z, false, g);
	}

	public void run()
	{
		int damageStep = 0;
		int pauseDelay = 0;
		int moveDelay = 0;
		int settleDelay = 0;
		int blinkCounter = 0;
		int leaveStep = 0;
		trailIndex = -1;
		while(running)
		{
			boolean needsRepaint = false;
			// One tick is 40 ms; all delays below are counted in ticks.
			try { Thread.sleep(40); } catch(Exception x) { }
			if(blinkTimer <= 0)
			{
				blinkTimer = 40;
				needsRepaint = true;
			}
			// Dead-tank and mark animations advance every 4th tick.
			if(blinkCounter == 0)
			{
				deadFrame++;
				if(deadFrame >= 9) deadFrame = 0;
				shotFrame++;
				if(shotFrame >= 6) shotFrame = 0;
				blinkCounter = 3;
				needsRepaint = true;
			}
			else blinkCounter--;
			if(blinkTimer == 20) needsRepaint = true;
			blinkTimer--;
			if(waiting)
			{
				// leaveStep starts at 0, so the first waiting tick acts at once and then every 40
				// ticks.
				if(--leaveStep <= 0)
				{
					if(!game.isGameActive()) game.sendLeave();
					else waiting = false;
					leaveStep = 40;
				}
			}
			if(effectFrame > -1)
			{
				// The effect plays frames 0 to 6, then all slots are dropped.
				if(effectFrame < 6) effectFrame++;
				else
				{
					effectCount = 0;
					effectFrame = -1;
				}
				repaint();
			}
			if(stateFlags != 0)
			{
				if(stateFlags == 2)
				{
					// The round setup order matters: tanks are reset, buffers rebuilt and tinted,
					// terrain generated and drawn, then settling begins.
					game.showProgress(0);
					resetTanks();
					buildBuffers();
					generateTerrain(seed);
					startSettling();
					panel.setSide(0);
					stateFlags &= ~2;
					game.resetGame();
				}
				if((stateFlags & 1) != 0)
				{
					if(moveDelay <= 0)
					{
						// Driving steps every 2nd tick: held-button moves while the pointer stays
						// on an arrow, remote moves until the tank reaches aimX.
						if(aimX == -1)
						{
							if(hoverButton == leftButton) nudgeTank(activeTank, -1);
							else if(hoverButton == rightButton) nudgeTank(activeTank, 1);
							else stateFlags &= ~1;
						}
						else
						{
							if(aimX == tankX[activeTank]) stateFlags &= ~1;
							else if(aimX < tankX[activeTank]) nudgeTank(activeTank, -1);
							else if(aimX > tankX[activeTank]) nudgeTank(activeTank, 1);
						}
						moveDelay = 1;
					}
					else moveDelay--;
				}
				if(stateFlags == 4)
				{
					if(trailIndex == -1)
					{
						fireShot();
						roundOver = true;
						projectileActive = true;
						simulateShot();
						// In mode 4 the tanks are hidden only while the starting picture is
						// captured for the snapshot.
						if(mode == 4) showTanks = false;
						// animating is still false here, so this renders the idle board into
						// animImage as the base for the animation.
						paint(animImage.getGraphics());
						animating = true;
						if(mode == 4)
						{
							snapshotImage.getGraphics().drawImage(animImage, 0, 0, this);
							snapshotPending = true;
							showTanks = true;
						}
						trailIndex = 0;
						// The ground is cut at once, but it is only repainted once the animation
						// ends.
						if(projectileActive)
						{
							markTargets();
							damageStep = 1;
						}
						else game.showWaiting();
					}
					else
					{
						// One stored trail point is shown per tick.
						trailIndex++;
						if(trailIndex >= trailLength)
						{
							trailIndex = -1;
							if(projectileActive) applyScores();
							if(mode == 3 && projectileActive) addMark(game.getCurrentIndex());
							stateFlags &= ~4;
							stateFlags |= 256;
						}
					}
				}
				if(stateFlags == 256)
				{
					// The first pass repaints the craters and starts a 12-tick pause for
					// non-mode-3 shots. The second pass, once bit 128 clears, smooths and redraws
					// the terrain and starts falling.
					if(damageStep != 0)
					{
						damageStep = 0;
						if(projectileActive) redrawTrail();
						if(mode != 3) stateFlags |= 128;
						if(effectCount > 0) effectFrame = 0;
					}
					else
					{
						smoothTerrain();
						renderTerrain();
						animating = false;
						stateFlags &= ~256;
						stateFlags |= 32;
					}
				}
				if((stateFlags & 32) != 0)
				{
					// Settling starts only after every tank has landed.
					if(fallTanks())
					{
						stateFlags &= ~32;
						stateFlags |= 16;
						settleDelay = 2;
					}
				}
				if((stateFlags & 16) != 0)
				{
					if(settleDelay <= 0)
					{
						if(settleTanks()) stateFlags &= ~16;
						settleDelay = 2;
					}
					else settleDelay--;
				}
				if(stateFlags == 64)
				{
					// Power cycles 1 to 100, one per tick, until the fire button is released.
					if(power < 100) power++;
					else power = 1;
				}
				if((stateFlags & 128) != 0)
				{
					// Holds for 12 ticks, about half a second.
					if(pauseDelay == 0) pauseDelay = 12;
					if(--pauseDelay == 0) stateFlags &= ~128;
				}
				needsRepaint = true;
				// Back to idle: the lock is cleared, and any dead tank or a finished shot reports
				// the turn to game.takeShot.
				if(stateFlags == 0)
				{
					lockTarget = -1;
					for(int z = 0;z < tankCount;z++) if(health[z] <= 0)
					{
						roundOver = true;
						break;
					}
					if(roundOver)
					{
						roundOver = false;
						panel.setInteractive(false);
						game.takeShot((int)System.currentTimeMillis() / 10);
					}
				}
			}
			if(needsRepaint)
			{
				repaint();
			}
		}
	}

	public void stopGame()
	{
		// Ends the thread's loop and makes paint return without drawing.
		running = false;
		initPending = true;
	}

	public void clearShots()
	{
		// Drops every pending phase at once.
		stateFlags = 0;
		repaint();
	}

	public void selectArea(int button, int type)
	{
		// Repeated events for the current hover button are ignored.
		if(hoverButton != button)
		{
			if(button == helpButton) game.showHelp();
			if(type == 0)
			{
				// Pressing any game-bar control other than restart clears the restart votes.
				if(button != restartButton && button != -1) game.clearRestartVotes();
				// -1 is the release. Releasing while charging fires the local tank with the power
				// reached.
				if(button == -1)
				{
					if(stateFlags == 64)
					{
						panel.setInteractive(true);
						stateFlags ^= 64;
						activeTank = game.getMyIndex();
						stateFlags |= 4;
					}
					if(hoverButton == restartButton) game.restart(true);
				}
				else if(button == fireButton)
				{
					// Firing needs the local turn and an idle state. It uses one ammo and starts
					// charging from power 1.
					if(game.isMyTurn() && stateFlags == 0)
					{
						waiting = false;
						if(ammo[selectedWeapon] > 0)
						{
							mode = selectedWeapon;
							ammo[mode]--;
							power = 1;
							fireReady = false;
							stateFlags |= 64;
						}
						else
						{
							game.showWeapon(-1);
						}
					}
					else game.showNotYourTurn();
				}
				else if(button == leftButton || button == rightButton)
				{
					// Starts held-button driving; run moves the tank while hoverButton stays on
					// the arrow.
					if(game.isMyTurn() && fireReady)
					{
						activeTank = game.getMyIndex();
						aimX = -1;
						stateFlags |= 1;
					}
					else game.showNotYourTurn();
				}
				else for(int z = 0;z < 5;z++) if(button == weaponButtons[z])
				{
					selectedWeapon = z;
					game.showWeapon(z);
					break;
				}
			}
			else if(type == 1)
			{
				if(button == lightTankButton && scoresVisible)
				{
					tankType = 0;
					game.selectTankType(tankType);
				}
				else if(button == heavyTankButton && scoresVisible)
				{
					tankType = 1;
					game.selectTankType(tankType);
				}
				else if(button == startButton) if(scoresVisible) game.requestStart(true);
				else button = -1;
			}
			hoverButton = button;
			repaint();
		}
	}

	public TankGame(Tanks game)
	{
		this.game = game;
		// Every per-player array is sized once from the player count taken here.
		tankCount = game.getPlayerCount();
		tintedTanks = new Image[tankCount][3][3];
		playerColors = new Color[tankCount];
		tankX = new int[tankCount];
		tankY = new int[tankCount];
		poses = new int[tankCount];
		angles = new double[tankCount];
		cosines = new double[tankCount];
		sines = new double[tankCount];
		health = new int[tankCount];
		fallTicks = new int[tankCount];
		tankTypes = new int[tankCount];
		slopeStates = new int[tankCount];
	}
}
