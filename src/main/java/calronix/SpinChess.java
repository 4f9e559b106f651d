/*
 * A two-player chess module in an AWT frame that trades one-letter coded messages with a peer
 * through IClient. startWorking loads localized texts, status labels and image tiles, builds the
 * Game and Help menus and shows the frame, so it must run before anything touches the menu items
 * or the client. Start, draw and surrender each run a small handshake: a local menu choice goes
 * through handleEvent and an incoming message through receive, and both reach the same
 * requestStart, offerRemis and surrender methods. Board clicks go through handleClick, and endTurn
 * sends a locally made move and passes the turn. mySide, currentTurn, gameRunning and the offer
 * flags are the shared state.
 */
package calronix;

import java.awt.BorderLayout;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.StringTokenizer;

import ralrovia.IClient;
import ralrovia.IMod;

public class SpinChess extends Frame implements IMod
{
    public IClient client;
    public ChessBoardPanel board;
    public GamePanel panel;
    public MoveListPanel info;
    public String peerName;
    public String helpTopic;
    public Properties texts = new Properties();
    public Image mainImage;
    public MediaTracker tracker = new MediaTracker(this);
    public int imageIndex;
    /**
     * 0 plays as isWhite and 1 as isBlack; requestStart gives 0 to the player whose start offer
     * got answered and 1 to the player who answered it.
     */
    public int mySide;
    /**
     * Side to move: 0 when a game begins, flipped by endTurn, and -1 after endGame so isMyTurn is
     * false for both sides.
     */
    public int currentTurn;
    public MenuBar menuBar = new MenuBar();
    public Menu gameMenu;
    public Menu helpMenu;
    public MenuItem startItem;
    public MenuItem surrenderItem;
    public MenuItem remisItem;
    public MenuItem quitItem;
    public MenuItem rulesItem;
    /**
     * Filled from the keys txt.0 to txt.22; indices come from the code and also from the values of
     * board.takePendingSound.
     */
    public String[] labels = new String[23];
    public String gameMenuLabel;
    public String startLabel;
    public String surrenderLabel;
    public String remisLabel;
    public String quitLabel = "Spiel beenden";
    public String helpMenuLabel;
    public String rulesLabel;
    public boolean gameRunning;
    /**
     * startOffered marks a local start request still waiting for an answer; startOfferedByOpponent
     * marks that the peer asked first.
     */
    public boolean startOffered;
    public boolean startOfferedByOpponent;
    public boolean opponentQuit;
    /**
     * Draw offer flags, both cleared by beginGame.
     */
    public boolean remisOffered;
    public boolean remisOfferedByOpponent;

    /**
     * Wires the views together: the board keeps a reference back to this frame, the game panel
     * wraps the board and the move list, and the panel also serves as the board's promotion
     * picker.
     */
    public SpinChess()
    {
        super("SpinChess");
        info = new MoveListPanel();
        board = new ChessBoardPanel(this);
        panel = new GamePanel(this, board, info);
        board.setPromotionPicker(panel);
    }

    public int getMySide()
    {
        return mySide;
    }

    public int getCurrentTurn()
    {
        return currentTurn;
    }

    public boolean isWhite()
    {
        return mySide == 0;
    }

    public boolean isBlack()
    {
        return mySide == 1;
    }

    public boolean isGameRunning()
    {
        return gameRunning;
    }

    /**
     * Before the first game both values are 0, so this returns true; handleClick checks
     * gameRunning first.
     */
    public boolean isMyTurn()
    {
        return mySide == currentTurn;
    }

    /**
     * Texts must load before loadLabels and loadImages, because both read from the properties.
     * Draw and surrender stay disabled until beginGame.
     */
    public void startWorking(IClient client, String peerName, String helpTopic)
    {
        this.client = client;
        this.peerName = peerName;
        this.helpTopic = helpTopic;
        loadTexts();
        loadLabels();
        loadImages();
        setMenuBar(menuBar);
        gameMenu = new Menu(gameMenuLabel);
        startItem = new MenuItem(startLabel);
        gameMenu.add(startItem);
        gameMenu.addSeparator();
        remisItem = new MenuItem(remisLabel);
        remisItem.disable();
        gameMenu.add(remisItem);
        surrenderItem = new MenuItem(surrenderLabel);
        surrenderItem.disable();
        gameMenu.add(surrenderItem);
        gameMenu.addSeparator();
        quitItem = new MenuItem(quitLabel);
        gameMenu.add(quitItem);
        helpMenu = new Menu(helpMenuLabel);
        rulesItem = new MenuItem(rulesLabel);
        helpMenu.add(rulesItem);
        menuBar.add(gameMenu);
        menuBar.add(helpMenu);
        menuBar.setHelpMenu(helpMenu);
        setLayout(new BorderLayout(0, 0));
        add("Center", panel);
        pack();
        setResizable(false);
        board.resetBoard();
        board.setStatus(labels[0]);
        show();
        board.initBoard();
    }

    public void stopWorking()
    {
        // On the peer this message reaches onOpponentQuit.
        sendMessage('d', "");
        hide();
        dispose();
    }

    public void receive(String aMessage)
    {
        // The first character selects the action and the rest is its content; an empty message
        // makes charAt(0) throw.
        char code = aMessage.charAt(0);
        String content = aMessage.substring(1);
        switch (code) {
            case 'a':
                // An 'a' that arrives while our own offer is pending is an answer, so the opponent
                // flag is not set; otherwise the peer is recorded as having asked first.
                if (!startOffered) {
                    startOfferedByOpponent = true;
                }
                requestStart(false);
                break;
            case 'b':
                offerRemis(false);
                break;
            case 'c':
                surrender(false);
                break;
            case 'd':
                onOpponentQuit();
                break;
            case 'f':
                // The content is the string the peer's board produced with serializeMove in
                // endTurn.
                board.setMove(content);
                board.makeMove(false);
                break;
        }
    }

    /**
     * Click path: with no game running, or when it is not our turn, only a status is shown. If
     * selectSquare rejects the square, labels[10] is shown. A click on one of our own pieces moves
     * the selection there, unless the board reports a castle move. Any other click tries the move,
     * and on success the status comes from the board's pending sound index.
     */
    public void handleClick(int x, int y)
    {
        if (gameRunning) {
            if (isMyTurn()) {
                if (board.selectSquare(x, y, true)) {
                    if (board.sideAt(x, y) == mySide && !board.isCastleMove()) {
                        board.clearSelected();
                        board.setSelected(x, y);
                    } else {
                        if (board.makeMove(true)) {
                            board.setStatus(labels[board.takePendingSound()]);
                        }
                        panel.updateCursor();
                    }
                } else {
                    board.setStatus(labels[10]);
                }
            } else {
                board.setStatus(labels[9]);
            }
        } else {
            board.setStatus(labels[7]);
        }
    }

    public void endTurn()
    {
        // Only a locally made move is sent, so a move that arrived as 'f' is not echoed back.
        if (isMyTurn()) {
            sendMessage('f', board.serializeMove());
        }
        if (board.isCheckmated()) {
            // takePendingSound returns -1 when the board has nothing pending; the code then falls
            // back to labels[13].
            int sound = board.takePendingSound();
            endGame();
            if (sound > -1) {
                board.setStatus(labels[sound]);
            } else {
                board.setStatus(labels[13]);
            }
        } else {
            // Example: with mySide 1 and currentTurn 0, after the peer's move currentTurn becomes
            // 1, isMyTurn is true and the panel accepts clicks.
            currentTurn = 1 - currentTurn;
            if (isMyTurn()) {
                int sound = board.takePendingSound();
                if (sound > -1) {
                    board.setStatus(labels[sound]);
                } else {
                    board.setStatus(labels[1]);
                }
                panel.setInteractive(true);
            } else {
                board.setStatus(labels[2]);
                panel.setInteractive(false);
            }
        }
        panel.updateCursor();
    }

    /**
     * Returns true only for window close; quitting by window or by menu both tell the client
     * before the frame is disposed.
     */
    public boolean handleEvent(Event e)
    {
        if (e.id == Event.WINDOW_DESTROY) {
            client.stopModule(this, peerName);
            stopWorking();
            return true;
        }
        if (e.id == Event.ACTION_EVENT) {
            if (e.target == startItem) {
                requestStart(true);
            } else if (e.target == surrenderItem) {
                surrender(true);
            } else if (e.target == remisItem) {
                offerRemis(true);
            } else if (e.target == quitItem) {
                client.stopModule(this, peerName);
                stopWorking();
            } else if (e.target == rulesItem) {
                client.showHelp(helpTopic);
            }
        }
        return false;
    }

    /**
     * Start handshake: A chooses start, sends 'a' and sets startOffered. B receives it, records
     * startOfferedByOpponent and shows the peer name with labels[5]. When B then chooses start, it
     * sends 'a', takes side 1 and begins. When A receives that 'a', its pending offer makes A take
     * side 0 and begin.
     */
    private void requestStart(boolean mine)
    {
        if (gameRunning) {
            board.setStatus(labels[8]);
        } else if (opponentQuit) {
            board.setStatus(labels[3]);
        } else if (mine) {
            if (startOfferedByOpponent) {
                sendMessage('a', "");
                startOfferedByOpponent = false;
                mySide = 1;
                beginGame();
            } else {
                sendMessage('a', "");
                board.setStatus(labels[2]);
                startOffered = true;
            }
        } else if (startOffered) {
            mySide = 0;
            startOffered = false;
            beginGame();
        } else {
            board.setStatus(peerName + " " + labels[5]);
        }
    }

    /**
     * Side 0 moves first, so only the side-0 player gets an interactive panel here; the other side
     * waits for the first 'f' message.
     */
    private void beginGame()
    {
        gameRunning = true;
        currentTurn = 0;
        remisOffered = remisOfferedByOpponent = false;
        info.clear();
        board.resetBoard();
        board.drawBoard(true);
        startItem.disable();
        remisItem.enable();
        surrenderItem.enable();
        if (isMyTurn()) {
            board.setStatus(labels[1]);
            panel.setInteractive(true);
        } else {
            board.setStatus(labels[6]);
        }
        panel.updateCursor();
    }

    /**
     * Each crop gets its own tracker ID and is waited for at once, so the image is complete when
     * it is returned; an interruption is ignored.
     */
    private Image cropImage(int x, int y, int w, int h)
    {
        Image image = createImage(new FilteredImageSource(mainImage.getSource(), new CropImageFilter(x, y, w, h)));
        tracker.addImage(image, imageIndex);
        try {
            tracker.waitForID(imageIndex);
        } catch (InterruptedException e) {
        }
        imageIndex++;
        return image;
    }

    /**
     * The property value holds four whitespace-separated integers in the order x, y, width and
     * height of the tile on the main image.
     */
    private Image loadTile(String key)
    {
        StringTokenizer tokenizer = new StringTokenizer(texts.getProperty(key));
        int x = Integer.parseInt(tokenizer.nextToken());
        int y = Integer.parseInt(tokenizer.nextToken());
        int w = Integer.parseInt(tokenizer.nextToken());
        int h = Integer.parseInt(tokenizer.nextToken());
        return cropImage(x, y, w, h);
    }

    private void loadTexts()
    {
        try {
            // The file is chosen by the client's code base and language; any failure leaves texts
            // empty and the labels null.
            URL u = new URL(client.getCodeBase() + "calronix/SpinChess-" + client.getLang() + ".txt");
            try (InputStream in = u.openStream()) {
                texts.load(in);
            }
        } catch (Exception e) {
        }
    }

    private void loadLabels()
    {
        for (int i = 0; i < labels.length; i++) {
            labels[i] = getText("txt." + i);
        }
        gameMenuLabel = getText("menu.game");
        startLabel = getText("menu.game.start");
        remisLabel = getText("menu.game.remis");
        surrenderLabel = getText("menu.game.surrender");
        quitLabel = getText("menu.game.quit");
        helpMenuLabel = getText("menu.help");
        rulesLabel = getText("menu.help.rules");
        info.setHeaders(getText("txt.white"), getText("txt.black"));
        board.setPieceLabels(getText("txt.fig"));
    }

    private void loadImages()
    {
        // Slot 0 stays null; slots 1 to 12 hold the images.figur tiles and slots 13 and 14 the
        // next two tiles.
        Image[] pieceImages = new Image[15];
        Image[] buttonImages = new Image[5];
        pieceImages[ 0] = null;
        // Must load first, since every loadTile call crops from mainImage.
        mainImage = loadImage("images.main");
        for (int i = 1; i <= 12; i++) {
            pieceImages[i] = loadTile("images.figur" + i);
        }
        pieceImages[13] = loadTile("images.weiss");
        pieceImages[14] = loadTile("images.schwarz");
        buttonImages[0] = loadTile("images.logo");
        buttonImages[1] = loadTile("images.up0");
        buttonImages[2] = loadTile("images.up1");
        buttonImages[3] = loadTile("images.down0");
        buttonImages[4] = loadTile("images.down1");
        board.setImages(pieceImages);
        info.setImages(buttonImages);
    }

    private String getText(String key)
    {
        return texts.getProperty(key);
    }

    private Image loadImage(String key)
    {
        Image image = null;
        try {
            image = client.getAppletContext().getImage(new java.net.URL(client.getCodeBase(), "calronix/gfx/" + texts.getProperty(key)));
            tracker.addImage(image, 0);
            tracker.waitForAll();
        } catch (Exception exception) {
        }
        return image;
    }

    private void sendMessage(char code, String content)
    {
        // A char plus a String concatenates into one string, so the code ends up as the first
        // character the peer's receive reads.
        client.send(this, peerName, code + content);
    }

    private void endGame()
    {
        // -1 matches neither side, so isMyTurn stays false until beginGame sets 0 again.
        currentTurn = -1;
        gameRunning = false;
        panel.setInteractive(false);
        panel.updateCursor();
        startItem.enable();
        remisItem.disable();
        surrenderItem.disable();
    }

    /**
     * Both sides end the game; only the player who gives up sends 'c' and sees labels[16], while
     * the peer sees labels[4].
     */
    private void surrender(boolean mine)
    {
        endGame();
        int i = 4;
        if (mine) {
            i = 16;
            sendMessage('c', "");
        }
        board.setStatus(labels[i]);
    }

    /**
     * Draw handshake: A offers, sends 'b', sets remisOffered and sees labels[17]. B receives it,
     * sets remisOfferedByOpponent and sees labels[18]. If B then offers too, B sends 'b' and ends
     * the game with labels[19], and A ends it when that 'b' arrives. A repeated offer while one is
     * pending leaves i at -1 and changes nothing.
     */
    private void offerRemis(boolean mine)
    {
        int i = -1;
        if (mine) {
            if (remisOfferedByOpponent) {
                i = 19;
                sendMessage('b', "");
                endGame();
            } else if (!remisOffered) {
                sendMessage('b', "");
                i = 17;
                remisOffered = true;
            }
        } else if (remisOffered) {
            i = 19;
            endGame();
        } else if (!remisOfferedByOpponent) {
            i = 18;
            remisOfferedByOpponent = true;
        }
        if (i > -1) {
            board.setStatus(labels[i]);
        }
    }

    private void onOpponentQuit()
    {
        endGame();
        // Nothing in this class clears the flag again, so every later start attempt shows
        // labels[3].
        opponentQuit = true;
        board.setStatus(labels[3]);
    }

    public void showInfo(int aSide, String aMove)
    {
        info.addMove(aSide, aMove);
    }
}
