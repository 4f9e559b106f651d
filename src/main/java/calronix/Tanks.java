/*
 * A two-player artillery game module in an AWT frame that trades one-letter coded messages, with
 * fields split by '#', with a peer through IClient. startWorking seeds a Random from the clock and
 * the player name, then loads texts, labels and image tiles before starting TankGame. A round
 * begins with both players announcing through announceJoin and addPlayer; assignPlayers ranks them
 * by their announced random numbers to set indexes, and applyMove starts play once both have
 * reported ready. During play each side reports its turn through takeShot and applyRemoteTurn.
 * When all living players have reported, checkRoundEnd passes the turn and shifts the wind, or
 * ends the round. ready[], currentIndex, myIndex, gameActive and the scores table are the shared
 * state.
 */
package calronix;

import java.awt.BorderLayout;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;

import ralrovia.IClient;
import ralrovia.IMod;

/**
 * Class: Tanks Purpose: Game module frame; keeps the game state and exchanges
 * moves with the other player. Inheritance: java.awt.Frame
 */
public class Tanks extends Frame implements IMod
{
    public static final int PLAYER_COUNT = 2;
    public IClient client;

    /**
     * The game area.
     */
    public TankGame board = new TankGame(this);

    /**
     * A ControlPanel2 contains the control surface for this game.
     */
    public ControlPanel2 view;

    /**
     * A random number generator.
     */
    public Random random;

    /**
     * Players that announced themselves since last game.
     */
    public Hashtable playerData = new Hashtable(PLAYER_COUNT);

    /**
     * Player names with number of won games.
     */
    public Hashtable scores = new Hashtable(PLAYER_COUNT);

    /**
     * Name of local player.
     */
    public String playerName;
    public String helpTopic;
    public Properties texts = new Properties();
    /**
     * applyMove sets gameActive once both players are ready, requestStart sets joined so one
     * announcement is sent per round, and onOpponentLeft sets opponentLeft; resetState clears all
     * three.
     */
    public boolean gameActive, joined, opponentLeft;

    /**
     * Selected tank type, 0 light or 1 heavy.
     */
    public int tankType = 0;

    /**
     * Index of local player in game view.
     */
    public int myIndex = -1;

    /**
     * Index of player with current turn.
     */
    public int currentIndex = -1;

    /**
     * Number of give-up requests by the local player.
     */
    public int restartVotes;

    /**
     * Wind change (1 or -1) passed on with the next turn, 0 if unset.
     */
    public int windShift;

    /**
     * Tells if players took their turn.
     */
    public boolean[] ready = new boolean[PLAYER_COUNT];

    /**
     * Tells if local player is ready to fire.
     */
    public boolean myTurnReady;
    /**
     * Source image from which the tiles get cropped.
     */
    public Image sourceImage;

    /**
     * This tracker is used to load all images from the source image.
     */
    public MediaTracker tracker = new MediaTracker(this);

    /**
     * This variable stores the id used by the tracker to identify groups of
     * images.
     */
    public int imageIndex = 0;

    /**
     * Status texts.
     */
    public String[] labels = new String[20];

    /**
     * Texts txt.w0 to txt.w4.
     */
    public String[] weaponLabels = new String[5];

    /**
     * Label for local player.
     */
    public String youLabel;

    /**
     * Label for other player.
     */
    public String otherLabel;

    /**
     * Time announced by the first player in order.
     */
    public long startTime;

    /**
     * Returns maximum number of players.
     *
     * @return Maximum number of players.
     */
    public int getPlayerCount()
    {
        return PLAYER_COUNT;
    }

    /**
     * Returns index of my player.
     *
     * @return Index of my player.
     */
    public int getMyIndex()
    {
        return myIndex;
    }

    /**
     * Returns index of current player.
     *
     * @return Index of current player.
     */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * Tells if game is running.
     *
     * @return True, if game is running.
     */
    public boolean isGameActive()
    {
        return gameActive;
    }

    /**
     * Tells if it is my turn.
     *
     * @return True, if it is my turn.
     */
    public boolean isMyTurn()
    {
        // takeShot clears myTurnReady, so each turn allows one shot even while currentIndex still
        // equals myIndex.
        return currentIndex == myIndex && myTurnReady;
    }

    public void startWorking(IClient aClient, String aName, String aHelpTopic)
    {
        client = aClient;
        playerName = aName;
        helpTopic = aHelpTopic;
        // Adds the byte value of each character of the name to the clock time, so two players
        // started in the same millisecond with different names get different seeds.
        long seed = System.currentTimeMillis();
        int length = aName.length();
        byte[] bytes = new byte[length];
        aName.getBytes(0, length, bytes, 0);
        for (int i = 0; i < length; i++) {
            seed += bytes[i];
        }
        random = new Random(seed);
        loadTexts();
        loadLabels();
        loadImages();
        show();
        // The same Random is used later for the numbers that announceJoin sends.
        board.init(random, scores);
        view.setStatus(labels[12]);
        view.setSide(1);
    }

    public void stopWorking()
    {
        board.stopGame();
        // On the peer, 'd' runs onOpponentLeft.
        sendMessage('d', "");
        hide();
        dispose();
    }

    public void applyCursor(int index)
    {
        setCursor(index);
    }

    public void showHelp()
    {
        client.showHelp(helpTopic);
    }

    public void receive(String aMessage)
    {
        char code = aMessage.charAt(0);
        String content = aMessage.substring(1);
        switch (code) {
            case 'a':
                // The peer's announcement is recorded first, so addPlayer may already assign
                // indexes before requestStart updates the status.
                addPlayer(content);
                requestStart(false);
                break;
            case 'c':
                restart(false);
                break;
            case 'd':
                onOpponentLeft();
                break;
            case 'g':
                if (gameActive) {
                    applyRemoteTurn(content, true);
                }
                break;
            case 'j':
                board.applyAim(content, currentIndex);
                break;
            case 'k':
                if (gameActive) {
                    // While a game runs, a 'k' from the peer is answered with our own 'k';
                    // otherwise it marks the peer ready through applyMove.
                    sendLeave();
                } else {
                    applyMove(content, true);
                }
                break;
        }
    }

    /**
     * Synchronized on the frame, so a local call and a delivered message cannot update ready[] at
     * the same time. Example: with myIndex 1, resetGame marks ready[1]; when the peer's 'k' with
     * "0" arrives, ready[0] is set too. Both are then ready, and since currentIndex 0 is not ours,
     * labels[8] is shown.
     */
    private synchronized void applyMove(String aData, boolean aRemote)
    {
        int playerIndex = Integer.parseInt(aData);

        // Ignore remote messages about the local player.
        if (aRemote && playerIndex == myIndex) {
            return;
        }
        if (opponentLeft) {
            // A ready report after the opponent left resets the state again; the flag itself was
            // set by onOpponentLeft.
            onOpponentLeft();
        }
        ready[playerIndex] = true;
        boolean allReady = true;
        for (int i = 0; i < PLAYER_COUNT; i++) {
            allReady &= ready[i];
        }
        if (allReady) {
            board.setEnabled(false);
            for (int i = 0; i < PLAYER_COUNT; i++) {
                // Cleared here so the same array can count turn reports in applyRemoteTurn.
                ready[i] = false;
            }
            if (currentIndex == myIndex) {
                myTurnReady = true;
                view.setStatus(labels[0]);
            } else {
                view.setStatus(labels[8]);
            }
            gameActive = true;
            board.refresh();
            board.repaint();
            view.setInteractive(false);
        }
    }

    /**
     * The message is "index#number". Only the current player sends aNumber % 10, and everyone else
     * sends -1. Example: myIndex 0 and aNumber 37 give "0#7". The message is also applied locally,
     * so the local player is counted ready like the remote one.
     */
    public void takeShot(int aNumber)
    {
        String data = myIndex + "#-1";
        if (currentIndex == myIndex) {
            data = myIndex + "#" + (aNumber % 10);
            view.setStatus(labels[2]);
        }
        myTurnReady = false;
        sendMessage('g', data);
        applyRemoteTurn(data, false);
    }

    private synchronized void applyRemoteTurn(String aData, boolean aRemote)
    {
        StringTokenizer tokenizer = new StringTokenizer(aData, "#");
        int playerIndex = Integer.parseInt(tokenizer.nextToken());

        // Ignore remote messages about the local player.
        if (aRemote && playerIndex == myIndex) {
            return;
        }
        ready[playerIndex] = true;
        // Only the current player's number sets the wind: an even number gives +1 and an odd one
        // gives -1. With 7, windShift becomes -1, and with a negative value such as -3 the low bit
        // is also 1.
        if (playerIndex == currentIndex) {
            int n = Integer.parseInt(tokenizer.nextToken());
            if ((n & 1) == 0) {
                windShift = 1;
            } else {
                windShift = -1;
            }
        }
        boolean allReady = true;
        for (int i = 0; i < PLAYER_COUNT; i++) {
            allReady &= ready[i];
            // A player with exactly zero health makes the round count as complete, so a destroyed
            // tank does not block the turn from ending.
            if (board.getHealth(i) == 0) {
                allReady = true;
                break;
            }
        }
        if (allReady) {
            checkRoundEnd();
        }
    }

    private void checkRoundEnd()
    {
        // Counts players whose health is zero or below; with two players, playersLeft is 2, 1 or
        // 0.
        int playersLeft = PLAYER_COUNT;
        for (int i = 0; i < PLAYER_COUNT; i++) {
            if (board.getHealth(i) <= 0) {
                playersLeft--;
            }
        }
        if (playersLeft > 1) {
            for (int i = 0; i < PLAYER_COUNT; i++) {
                ready[i] = false;
            }
            // Moves to the next player with wrap-around and skips anyone at zero health; with both
            // alive, index 0 becomes 1 and 1 becomes 0.
            do {
                currentIndex++;
                if (currentIndex >= PLAYER_COUNT) {
                    currentIndex = 0;
                }
            } while (board.getHealth(currentIndex) == 0);
            // The shift chosen by the current player's shot is applied once and then cleared, so
            // it only affects the next turn.
            board.shiftWind(windShift);
            windShift = 0;
            if (currentIndex == myIndex) {
                myTurnReady = true;
                view.setStatus(labels[0]);
                board.refresh();
            } else {
                view.setStatus(labels[2]);
            }
        } else {
            endRound(playersLeft);
        }
    }

    private void endRound(int playersLeft)
    {
        // Runs only during an active round. 0 players left gives labels[19]; otherwise the round
        // is credited to the local player if its own tank still has health, or else to the other
        // player.
        if (gameActive) {
            if (playersLeft <= 0) {
                board.showMessage(labels[19], 200);
            } else if (board.getHealth(myIndex) > 0) {
                addWin(youLabel);
                board.showMessage(labels[17], 200);
            } else {
                addWin(otherLabel);
                board.showMessage(labels[18], 200);
            }
            resetState();
            view.setSide(1);
            board.setScoresVisible(true);
            view.setStatus(labels[12]);
        }
    }

    public void addWin(String aName)
    {
        // The scores table has entries only for youLabel and otherLabel, both seeded with 0 in
        // loadLabels; any other name finds no entry.
        int wins = ((Integer) scores.get(aName)).intValue();
        scores.put(aName, new Integer(wins + 1));
    }

    public void sendAim()
    {
        sendMessage('j', board.getAim());
    }

    public void showWaiting()
    {
        view.setStatus(labels[13]);
    }

    public synchronized void addPlayer(String aData)
    {
        // Expected input is "name#random#time#tankType" as built by announceJoin. The fields after
        // the name are kept by name with a trailing '#', and a repeated name replaces its entry,
        // so one player never counts twice toward PLAYER_COUNT.
        StringTokenizer tokenizer = new StringTokenizer(aData, "#");
        String name = tokenizer.nextToken();
        String extra = "";
        // Keep the remaining fields, each followed by '#'.
        while (tokenizer.hasMoreTokens()) {
            extra += tokenizer.nextToken() + "#";
        }
        playerData.put(name, extra);
        if (playerData.size() >= PLAYER_COUNT) {
            assignPlayers();
        }
    }

    /**
     * Assigns player indexes to the announced players.
     */
    public void assignPlayers()
    {
        // Sort players by their announced random number, highest first.
        int count = playerData.size();
        String[] players = new String[count];
        long[] numbers = new long[count];
        Enumeration keys = playerData.keys();
        for (int i = 0; i < count; i++) {
            players[i] = (String) keys.nextElement();
            String data = (String) playerData.get(players[i]);
            StringTokenizer tokenizer = new StringTokenizer(data, "#");
            numbers[i] = Long.parseLong(tokenizer.nextToken());
        }
        boolean doRepeat = false;
        outer:
        for (int i = 0; i < count; i++) {
            for (int j = i + 1; j < count; j++) {
                if (numbers[i] < numbers[j]) {
                    if (numbers[i] == numbers[j]) {
                        doRepeat = true;
                        i = j = count;
                        break outer;
                    }
                    long previous = numbers[i];
                    numbers[i] = numbers[j];
                    numbers[j] = previous;
                    String entry = players[i];
                    players[i] = players[j];
                    players[j] = entry;
                }
            }
        }

        // Assign player indexes, or announce again if the order was not clear.
        if (!doRepeat) {
            for (int i = 0; i < count; i++) {
                String data = (String) playerData.get(players[i]);
                StringTokenizer tokenizer = new StringTokenizer(data, "#");
                // Skips the random number; the next fields are the announce time and the tank
                // type.
                tokenizer.nextToken();
                String time = tokenizer.nextToken();
                int tankType = Integer.parseInt(tokenizer.nextToken());
                if (i == 0) {
                    // The time announced by the player at index 0 becomes the shared start time
                    // given to the board.
                    startTime = Long.parseLong(time);
                }
                if (players[i].equals(playerName)) {
                    myIndex = i;
                }
                board.setTankType(i, tankType);
            }
            board.setStartTime(startTime);
        } else {
            playerData.clear();
            announceJoin();
        }
    }

    public void announceJoin()
    {
        // The local entry is added before sending, so whichever announcement arrives second
        // completes the pair on each side.
        String data = playerName + "#" + random.nextInt() + "#" + System.currentTimeMillis() + "#" + tankType;
        addPlayer(data);
        sendMessage('a', data);
    }

    public void requestStart(boolean aMine)
    {
        if (gameActive) {
            view.setStatus(labels[10]);
        } else if (opponentLeft) {
            view.setStatus(labels[3]);
        } else if (aMine) {
            // joined keeps a second local start request in the same round from announcing again;
            // resetState clears it.
            if (!joined) {
                joined = true;
                announceJoin();
                view.setStatus(labels[2]);
            }
            board.setScoresVisible(false);
            view.setInteractive(true);
        } else {
            // Reached on an incoming 'a' while the local player has not started; it shows the
            // local player name with labels[7].
            view.setStatus(playerName + " " + labels[7]);
        }
    }

    private void loadTexts()
    {
        try {
            URL u = new URL(client.getCodeBase() + "calronix/tanks-" + client.getLang() + ".txt");
            try (InputStream in = u.openStream()) {
                texts.load(in);
            }
        } catch (Exception e) {
        }
    }

    private void loadLabels()
    {
        // The tank colors come from the keys color.tank0 and color.tank1; a missing or non-numeric
        // value makes parseInt throw.
        int[] colors = new int[PLAYER_COUNT];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = texts.getProperty("txt." + i);
        }
        for (int i = 0; i < weaponLabels.length; i++) {
            weaponLabels[i] = texts.getProperty("txt.w" + i);
        }
        for (int i = 0; i < colors.length; i++) {
            colors[i] = Integer.parseInt(texts.getProperty("color.tank" + i));
        }
        youLabel = texts.getProperty("txt.you");
        otherLabel = texts.getProperty("txt.other");
        // Both score keys start at 0 so addWin can always read an Integer for them.
        scores.put(youLabel, new Integer(0));
        scores.put(otherLabel, new Integer(0));
        board.setColors(colors);
    }

    /**
     * Creates and returns an image that is cropped from another image.
     *
     * @param aX X coordinate of the image to be cropped.
     * @param aY Y coordinate of the image to be cropped.
     * @param aWidth Width of the image to be cropped.
     * @param aHeight Height of the image to be cropped.
     * @return The cropped image.
     */
    private Image cropImage(int aX, int aY, int aWidth, int aHeight)
    {
        Image image = createImage(new FilteredImageSource(sourceImage.getSource(), new CropImageFilter(aX, aY, aWidth, aHeight)));
        tracker.addImage(image, imageIndex);
        try {
            tracker.waitForID(imageIndex);
        } catch (InterruptedException e) {
        }
        imageIndex++;
        return image;
    }

    /**
     * Crops the tile whose bounds are given by the property under a key.
     *
     * @param aKey The key to the tile bounds.
     * @return The cropped tile.
     */
    private Image loadTile(String aKey)
    {
        StringTokenizer tokenizer = new StringTokenizer(texts.getProperty(aKey));
        int x = Integer.parseInt(tokenizer.nextToken());
        int y = Integer.parseInt(tokenizer.nextToken());
        int w = Integer.parseInt(tokenizer.nextToken());
        int h = Integer.parseInt(tokenizer.nextToken());
        return cropImage(x, y, w, h);
    }

    /**
     * Loads all images from the image file.
     */
    private void loadImages()
    {
        Image[] blockImages = new Image[39];
        Image[] shotImages = new Image[6];
        Image[] puffImages = new Image[9];
        Image[] bulletImages = new Image[12];
        Image[] smokeImages = new Image[7];
        Image[] blastImages = new Image[7];
        // The tiles and fixed crops below read sourceImage, so everything taken from the
        // transparent sheet must be cropped before sourceImage is replaced by the opaque sheet.
        sourceImage = loadImage("images.main_trans");
        // Fills slots 0 to 35; slot 36 stays null, and slots 37 and 38 are filled from the opaque
        // sheet.
        for (int i = 0; i < 36; i++) {
            blockImages[i] = loadTile("images." + i);
        }
        for (int i = 0; i < bulletImages.length; i++) {
            bulletImages[i] = loadTile("images.bullet" + i);
        }
        for (int i = 0; i < shotImages.length; i++) {
            // Shot frames are 25 by 25 pixels stacked downward from y 139; for example, i = 2
            // crops from y 189.
            shotImages[i] = cropImage(115, 139 + i * 25, 25, 25);
        }
        sourceImage = loadImage("images.main_opaque");
        blockImages[37] = loadTile("images.landscape");
        blockImages[38] = loadTile("images.fuelcloud");
        for (int i = 0; i < puffImages.length; i++) {
            // Puff frames are 30 by 55 pixels stacked from the top; smoke and blast frames are 50
            // by 50 pixels in columns at x 30 and x 80.
            puffImages[i] = cropImage(0, i * 55, 30, 55);
        }
        for (int i = 0; i < smokeImages.length; i++) {
            smokeImages[i] = cropImage(30, 104 + i * 50, 50, 50);
        }
        for (int i = 0; i < blastImages.length; i++) {
            blastImages[i] = cropImage(80, 104 + i * 50, 50, 50);
        }
        board.setImages(blockImages, puffImages, shotImages, bulletImages, smokeImages, blastImages);
    }

    /**
     * Loads an image from the image file.
     *
     * @param aKey The key to the image to load.
     */
    private Image loadImage(String aKey)
    {
        Image image = null;
        try {
            URL url = new URL(client.getCodeBase() + "calronix/gfx/" + texts.getProperty(aKey));
            image = client.getAppletContext().getImage(url);
            // Shares imageIndex with cropImage, so the sheets and the tiles never reuse a tracker
            // ID.
            tracker.addImage(image, imageIndex);
            tracker.waitForID(imageIndex);
            imageIndex++;
        } catch (Exception exception) {
        }
        return image;
    }

    private void sendMessage(char code, String content)
    {
        client.send(this, playerName, code + content);
    }

    /**
     * Player index 0 always shoots first. The local player is marked ready through applyMove, and
     * play starts once the peer's 'k' arrives. The restart counter is cleared for the new game.
     */
    public void resetGame()
    {
        myTurnReady = false;
        currentIndex = 0;
        windShift = 0;
        restartVotes = 0;
        board.showMessage(null, 0);
        board.setScoresVisible(false);
        view.setStatus(labels[2]);
        String data = "" + myIndex;
        applyMove(data, false);
        board.setEnabled(true);
    }

    public void sendLeave()
    {
        String data = "" + myIndex;
        sendMessage('k', data);
    }

    /**
     * Giving up takes two local requests. The first shows labels[6]; the second credits the other
     * player, sends 'c' and resets the game. When a 'c' arrives, the peer credits itself and
     * resets as well. Outside an active game nothing happens.
     */
    public void restart(boolean aMine)
    {
        if (gameActive) {
            boolean doReset = false;
            if (aMine) {
                restartVotes++;
                if (restartVotes == 2) {
                    addWin(otherLabel);
                    sendMessage('c', "");
                    view.setStatus(labels[5]);
                    doReset = true;
                } else {
                    view.setStatus(labels[6]);
                }
            } else {
                addWin(youLabel);
                view.setStatus(labels[4]);
                doReset = true;
            }
            if (doReset) {
                board.clearShots();
                resetState();
                view.setSide(1);
                board.setScoresVisible(true);
            }
        }
    }

    public void clearRestartVotes()
    {
        if (restartVotes > 0) {
            restartVotes = 0;
            // The status is cleared only when a give-up request was pending, so other status texts
            // stay in place.
            view.setStatus("");
        }
    }

    private void onOpponentLeft()
    {
        resetState();
        // Set after resetState, because resetState clears this flag.
        opponentLeft = true;
        view.setSide(1);
        board.setScoresVisible(false);
        view.setStatus(labels[3]);
        board.setEnabled(false);
    }

    /**
     * Resets state of game to initial values.
     */
    private void resetState()
    {
        opponentLeft = false;
        joined = false;
        gameActive = false;
        for (int i = 0; i < PLAYER_COUNT; i++) {
            ready[i] = false;
        }
        // Clearing the announcements means the next round needs a fresh pair of announcements;
        // scores, myIndex and currentIndex are kept.
        playerData.clear();
    }

    public void selectTankType(int aTankType)
    {
        tankType = aTankType;
        // Type 0 shows labels[14] and type 1 shows labels[15]; the chosen type goes out with the
        // next announcement.
        view.setStatus(labels[14 + aTankType]);
    }

    public void showWeapon(int aIndex)
    {
        // -1 shows labels[16]; indexes 0 to 4 select the weapon texts.
        if (aIndex > -1) {
            view.setStatus(weaponLabels[aIndex]);
        } else {
            view.setStatus(labels[16]);
        }
    }

    public void showNotYourTurn()
    {
        view.setStatus(labels[11]);
    }

    public void showProgress(int aProgressPercent)
    {
        if (opponentLeft) {
            view.setStatus(labels[3]);
        } else {
            view.setStatus(labels[1] + aProgressPercent + "%");
        }
    }

    public boolean handleEvent(Event e)
    {
        if (e.id == Event.WINDOW_DESTROY) {
            client.stopModule(this, playerName);
            stopWorking();
            return true;
        }
        return false;
    }

    /**
     * Constructor.
     */
    public Tanks()
    {
        // The board already exists here because its field initializer runs before this body; the
        // control panel is built around it, and the board gets the panel back.
        super("Tanks");
        view = new ControlPanel2(this, board);
        board.setView(view);
        setLayout(new BorderLayout(0, 0));
        add("Center", view);
        pack();
        setResizable(false);
        resetState();
    }
}
