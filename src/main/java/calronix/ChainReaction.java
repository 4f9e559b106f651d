package calronix;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.StringTokenizer;

import ralrovia.IClient;
import ralrovia.IMod;

/**
 * Chain Reaction window for two players. Each side keeps its own board, and the two sides exchange
 * one-letter commands through the client. 'a' requests or answers a game, 'b' ends it, 'c' is a
 * surrender, 'd' means leaving, 'f' carries a move and 'g' reports a finished move.
 */
public class ChainReaction extends Frame implements IMod
{
	// Speicher für Daten und Bedienelemente
    public IClient client;
    public String helpPage;
    /**
     * Field initializers run before the constructor body, so the board and its preferred size
     * already exist when the constructor sizes the window.
     */
    public BoardCanvas board = new BoardCanvas(this, 6, 5);
    public ControlPanel sidePanel;
    public MediaTracker tracker;
    /**
     * Every sendMessage goes to this peer only.
     */
    public String peerName;
    // Texte für Spielverlauf
    public String languageCode;
    public String welcomeMessage;
    public String yourTurnMessage;
    public String waitForOpponentMessage;
    public String opponentLeftMessage;
    public String opponentSurrenderedMessage;
    public String gameRequestMessage;
    public String gameStartedMessage;
    public String noGameMessage;
    public String gameAlreadyMessage;
    public String notYourTurnMessage;
    public String startPrompt;
    public String illegalMoveMessage;
    public String giveUpMessage;
    public String wonMessage;
    public String lostMessage;
    public String scoreText;
    // Texte für Button-Beschriftung
    public String startButtonLabel;
    public String helpButtonLabel;
    public String surrenderButtonLabel;
    // Status des Spiels
    public int player;          // Eigene Nummer im spiel(1 = 1.Spieler, 2 = 2. Spieler)
    /**
     * Two entries, indexes 0 and 1. resetScores sets both to zero at every game start.
     */
    public int[] scores;
    public boolean ownTurn;
    public boolean gameRunning;
    public boolean requestPending;     // Aufforderung zum Neubeginn abgesandt
    public boolean incomingRequest;    // Aufforderung zum Neubeginn wurde empfangen
    /**
     * Set by a 'd' message and never cleared in this class. After that, startNewGame refuses every
     * new game in this window.
     */
    public boolean opponentLeft;
    /**
     * Set when an own move has gone out. The peer's next 'g' or 'f' clears it. While it is set,
     * doMove refuses another move and winner keeps waiting.
     */
    public boolean moveSent;
    // Zusätzlichen Properties
    public Properties translations;
    public Image mainImage;
    public Image startImage;
    public Image victoryImage;
    /**
     * Next free MediaTracker ID. Every loaded or cropped image takes its own ID, so waitForID
     * waits for that image only.
     */
    public int imageCount;

    public int getPlayer()
    {
        return player;
    }

    public int getScore(int player)
    {
        // Only 0 and 1 are valid indexes into scores.
        return scores[player];
    }

    public void addScore(int player, int line)
    {
        scores[player] += line;
    }

    public String getTextScore()
    {
        return scoreText;
    }

    /**************************************************************************
    *   Methoden, die vom Hauptprogramm aufgerufen werden                     *
    **************************************************************************/

    // Startet das Spiel, übergebene Komponenten merken
    public void startWorking(IClient client, String peerName, String helpPage)
    {
        this.client = client;
        this.peerName = peerName;
        this.helpPage = helpPage;
        // Eigene Texte und Bilder holen, Spielfeld konfigurieren
        loadProperties();
        // Texts and sprite rectangles are both read from translations, so loadProperties must run
        // first. If it failed, every text here is null.
        loadTexts();
        loadImages();
        // The labels can only be set once loadTexts has filled them.
        sidePanel.setNewGameLabel(startButtonLabel);
        sidePanel.setHelpLabel(helpButtonLabel);
        sidePanel.setGiveUpLabel(surrenderButtonLabel);
        sidePanel.setTurnButtons(true);
        board.initBoard(sidePanel);
        // The start picture covers the board until a game begins. startNewGame removes it by
        // passing a null image.
        board.setHoverImage(startImage, 35, 150);
        show();
        pack();
        board.invalidateBackground();
    }

    //  Beendet das Spiel, meldet sich bei Gegenspieler ab
    public void stopWorking()
    {
        // On 'd' the peer sets opponentLeft and stops accepting game requests from this window.
        sendMessage('d', "");
        board.stop();
        sidePanel.stop();
        hide();
        dispose();
    }

    public void receive(String message)
    {
        // Jede Nachricht hat ein Schlüsselzeichen, das angibt, was zu tun ist

        char command = message.charAt(0);
        // The first character is the command and the rest is its argument. An empty message makes
        // charAt throw StringIndexOutOfBoundsException. Unknown commands are ignored.
        String content = message.substring(1);

        switch (command)
        {
            // Mitspieler möchte neues Spiel beginnen
            case 'a':
                // If this side has already sent its own request, the incoming 'a' is the answer,
                // and startNewGame(false) then starts with this side as player 1. Otherwise the
                // request is only remembered.
                if (!requestPending)
                {
                    incomingRequest = true;
                }

                startNewGame(false);

                break;

            // Spiel beenden
            case 'b':
                // 'b' ends the game locally and sends nothing back.
                resetGame();

                break;

            // Passe, Mitspieler hat aufgegeben, Spiel beenden
            case 'c':
                onOpponentSurrendered();

                break;

            // Mitspieler verlässt Spiel
            case 'd':
                onOpponentLeft();

                break;

            // Der Gegner hat einen Zug gemacht
            case 'f':
                // Flag für interne Prüfung
                moveSent = false;
                // Zug des Gegners übernehmen
                board.setMove(content, false);
                // Den Zug am Board durchführen
                board.applyMove();

                break;

            // Der Gegner ist nach seinem Zug fertig
            case 'g':
                // Nach einem eigenen Zug ist dies die Bestätigung des Gegners
                if (moveSent)
                {
                    moveSent = false;                    
                }

                // Bei aktivem Spiel darf man wieder ziehen
                else
                {
                	// Outside a running game, a 'g' that is not a confirmation is dropped.
                	if (gameRunning)
                    {
                        ownTurn = true;
                        sidePanel.updateCursor();
                        sidePanel.setStatusText(yourTurnMessage);
                        board.showPlayerMarker();
                        board.refresh();
                    }
                }

                break;
        }
    }

    /**************************************************************************
    *   Methoden für BedienFenster::ControlPanel                               *
    **************************************************************************/

    // Der Benutzer hat versucht, in Board einen Zug zu machen
    public void doMove(String inputField)
    {
        // Spiel läuft
        if (gameRunning)
        {
            // Ich bin am Zug
            if (ownTurn)
            {
            	// true marks the input as this side's own move. Opponent moves come in through
            	// receive with false.
            	board.setMove(inputField, true);

                // An illegal target only shows a message, and the turn stays with this side.
                if (board.isLegalTarget())
                {
                    // Prüfen, ob der vorige eigene Zug noch nicht abgeschlossen ist
                    if (moveSent)
                    {
                        // ownTurn stays set, so the move can be tried again once the peer's
                        // confirmation clears moveSent.
                        sidePanel.setStatusText("Gegner ist noch nicht fertig.");
                    }
                    else
                    {
                        // Anpassung für Locking
                        moveSent = true;
                        // moveSent is set before the move is sent. A 'g' arriving while the move
                        // is still being applied here is then already read as its confirmation.
                        board.hidePlayerMarker();
                        board.refresh();
                        // Zug senden
                        sendMessage('f', board.getMoveInput());

                        // Zug am eigenen Spielfeld ausführen
                        sidePanel.updateCursor();
                        // The move goes to the peer before it is applied here. ownTurn is cleared
                        // only afterwards, in endOwnTurn.
                        board.applyMove();
                                                
                        // Spielinterne Zustände weitersetzen
                        endOwnTurn();
                    }
                }
                else
                {
                    sidePanel.setStatusText(illegalMoveMessage);
                }
            }

            // Nicht am Zug
            else
            {
                sidePanel.setStatusText(notYourTurnMessage);
            }
        }

        // Noch kein Spiel gestartet
        else
        {
            sidePanel.setStatusText(noGameMessage);
        }
    }

    // Dem Gegner melden, dass der eigene Zug beendet ist
    public void endTurn()
    {
        // 'g' has no argument. The peer reads it as confirmation of its own move or as its turn,
        // depending on its moveSent.
        sendMessage('g', "");
    }

    // Cursor-Form im Hauptfenster neu setzen
    public void showCursor(int code)
    {
    	setCursor(code);
    }

    /**************************************************************************
    *   Hilfsmethoden                                                         *
    **************************************************************************/

    // Intern aufgerufen, um das Ende des eigenen Zuges zu signalisieren
    private void endOwnTurn()
    {
        // Called only from doMove, after the move has been sent and applied.
        ownTurn = false;
        sidePanel.setStatusText(waitForOpponentMessage);
        sidePanel.updateCursor();
    }

    /**************************************************************************
    *   Interne Methoden zur Ereignisbehandlung                               *
    **************************************************************************/

    // Abfangen des Schließen-Buttons
    public boolean handleEvent(Event event)
    {
        if (event.id == Event.WINDOW_DESTROY)
        {
            // The client is told first. stopWorking then sends 'd' to the peer and disposes the
            // window.
            client.stopModule(this, peerName);
            stopWorking();
            return true;
        }

        return false;
    }

    /**
     * Handshake: the first side to press start sends 'a' and waits with requestPending set. A side
     * that presses start after receiving a request answers with 'a' and becomes player 2, moving
     * second. When the answer reaches the first requester, it becomes player 1 with the first
     * move. A running game or a departed opponent only produces a status text.
     */
    public void startNewGame(boolean localRequest)
    {
        // Spiel gar nicht erst anfangen in diesen Fällen
        if (!gameRunning)
        {
            if (!opponentLeft)
            {
                // Spieler hat Knopf »Neues Spiel« gedrückt
                if (localRequest)
                {
                    board.setHoverImage(null, 0, 0);
                    board.refresh();
                    // Gegner hat schon ein neues Spiel angefordert
                    if (incomingRequest)
                    {
                        // Antwort senden
                        sendMessage('a', "");

                        incomingRequest = false;
                        ownTurn = false;
                        player = 2;

                        startGame();
                    }
                    // Ist nicht der eigentliche Spielstart, sondern erst eine Anfrage
                    else
                    {
                        sidePanel.setStatusText(waitForOpponentMessage);

                        // Anfrage senden
                        sendMessage('a', "");

                        requestPending = true;
                    }
                }

                // Der Gegner hat ein neues Spiel angefordert, die Anforderung
                // wurde schon in incomingRequest zwischengespeichert
                else
                {
                    // Eigene Anfrage wurde beantwortet, ich beginne
                    if (requestPending)
                    {
                        ownTurn = true;
                        sidePanel.updateCursor();

                        player = 1;
                        requestPending = false;

                        startGame();
                    }
                    else
                    {
                        // This only shows the request. The game starts once this side presses
                        // start too.
                        sidePanel.setMessage(peerName + " " + gameRequestMessage);
                    }
                }
            }
            else
            {
                sidePanel.setStatusText(opponentLeftMessage);
            }
        }

        else
        {
            sidePanel.setStatusText(gameAlreadyMessage);
        }
    }

    /**************************************************************************
    *   Initialisierungs-Methoden (Beim Starten des Spiels aufgerufen)        *
    **************************************************************************/

    // Sprachvariable aus den properties-Dateien lesen
    private void loadProperties()
    {
        // The URL is a plain string join, e.g. language "en" gives codeBase +
        // "calronix/chainrea-en.txt". Any failure is only logged and leaves translations empty.
        String language = client.getLang();
        String namePreFix = client.getCodeBase() + "calronix/chainrea-";
        String nameSuffix = ".txt";

        try
        {
            URL url_languages = new URL(namePreFix + language + nameSuffix);
            try (InputStream in = url_languages.openStream())
            {
                translations.load(in);
            }
        }
        catch (Exception e)
        {
            System.out.println("[!]ChainReaction.loadProperties: " + e);
            System.out.println(">" + namePreFix + language + nameSuffix);
        }
    }

    // Alle Spieltexte holen
    private void loadTexts()
    {
        languageCode = getText("txt.language");
        welcomeMessage = getText("txt.welcome");
        yourTurnMessage = getText("txt.yourturn");
        waitForOpponentMessage = getText("txt.waitforopp");
        opponentLeftMessage = getText("txt.oppleftgame");
        opponentSurrenderedMessage = getText("txt.oppsurrendered");
        gameRequestMessage = getText("txt.gamerequest");
        gameStartedMessage = getText("txt.gamestarted");
        noGameMessage = getText("txt.nogame");
        gameAlreadyMessage = getText("txt.gamealready");
        notYourTurnMessage = getText("txt.notyourturn");
        startPrompt = getText("txt.startbutton");
        illegalMoveMessage = getText("txt.illegalmove");
        giveUpMessage = getText("txt.giveUp");
        wonMessage = getText("txt.won");
        lostMessage = getText("txt.lost");
        scoreText = getText("txt.score");
        startButtonLabel = getText("txt.button.start");
        helpButtonLabel = getText("txt.button.help");
        surrenderButtonLabel = getText("txt.button.surrender");
    }

    public Image cropMainImage(int x, int y, int width, int height)
    {
        Image img = null;
        ImageProducer producer = mainImage.getSource();
        ImageFilter filter = new CropImageFilter(x, y, width, height);

        producer = new FilteredImageSource(producer, filter);
        img = createImage(producer);

        // Auf das Laden des Bildes über den MediaTracker warten
        tracker.addImage(img, imageCount);

        // waitForID blocks until this crop is produced. An interrupt is only logged, and the image
        // may then be incomplete.
        try {
            tracker.waitForID(imageCount);
        }
        catch (InterruptedException e) {
            System.out.println("[!]ChainReaction.cropMainImage: " + e);
        }

        // imageCount erhöhen, um nächstes Bild einfügen zu können
        imageCount++;

        return img;
    }

    /**
     * Einen Ausschnitt des Hauptbildes laden
     *
     */
    public Image loadSprite(String properties)
    {
        // The value holds four whitespace-separated integers, x y width height, in pixels of
        // mainImage. For example, "0 0 32 32" is a 32×32 piece at the top-left corner. A missing
        // key makes StringTokenizer throw NullPointerException. Fewer than four tokens throw
        // NoSuchElementException, and non-numbers throw NumberFormatException.
        String str = translations.getProperty(properties);
        int x, y, width, height;

        // Information über Bild in Variablen parsen lassen
        StringTokenizer tok = new StringTokenizer(str);

        x = Integer.parseInt(tok.nextToken());
        y = Integer.parseInt(tok.nextToken());
        width = Integer.parseInt(tok.nextToken());
        height = Integer.parseInt(tok.nextToken());

        return cropMainImage(x, y, width, height);
    }

    // Bilder laden 
    public void loadImages()
    {
        // Slot layout: 0 tile, 1 and 2 stones, 3 to 9 explosion frames, 10 logo, 11 start, 12
        // hole, 13 victory, 14 game logo, 15 the whole main image.
        Image[] steineBilder = new Image[16];

        // Grafik vom Server laden
        mainImage = loadImage("images.main");
        // mainImage has to be loaded before this line, because every sprite is cropped from it.
        steineBilder[0] = loadSprite("images.tile");
        steineBilder[1] = loadSprite("images.stein1");
        steineBilder[2] = loadSprite("images.stein2");
        steineBilder[12] = loadSprite("images.hole");
        steineBilder[3] = loadSprite("images.explosion0");
        steineBilder[4] = loadSprite("images.explosion1");
        steineBilder[5] = loadSprite("images.explosion2");
        steineBilder[6] = loadSprite("images.explosion3");
        steineBilder[7] = loadSprite("images.explosion4");
        steineBilder[8] = loadSprite("images.explosion5");
        steineBilder[9] = loadSprite("images.explosion6");
        steineBilder[14] = loadSprite("images.gamelogo");
        steineBilder[10] = loadSprite("images.logo");
        steineBilder[11] = loadSprite("images.start");
        steineBilder[13] = loadSprite("images.victory");
        steineBilder[15] = mainImage;

        // Bilder-Array an Board übergeben
        board.setImages(steineBilder);
        // These are cropped a second time instead of being taken from the array, so each uses
        // another tracker ID.
        startImage = loadSprite("images.start");
        victoryImage = loadSprite("images.victory");
    }

    /**************************************************************************
    *   Private Hilfsmethoden                                                 *
    **************************************************************************/

    // Methoden zum leichteren Lesen der Eigenschaften         

    private String getText(String id)
    {
        // Returns null for a key that translations does not contain.
        return translations.getProperty(id);
    }

    private Image loadImage(String name)
    {
        Image loadedImage = null;

        try
        {
            // The file name comes from the images.* property, under codeBase + "calronix/gfx/".
            URL picturesURL = new URL(client.getCodeBase(), "calronix/gfx/" +
                                      translations.getProperty(name));
            loadedImage = client.getAppletContext().getImage(picturesURL);
            tracker.addImage(loadedImage, imageCount);
            tracker.waitForID(imageCount);
        }
        catch (Exception e)
        {
            // On failure null is returned. imageCount is still advanced below, so the next image
            // gets a fresh ID.
            System.out.println("[!]ChainReaction.getImage:" + e);
        }

        // imageCount erhöhen, um nächstes Bild einfügen zu können
        imageCount++;

        return loadedImage;
    }

    // Sendet Nachricht zum gewählten Benutzer
    private void sendMessage(char command, String content)
    {
        // Command and argument are joined without a separator, e.g. 'f' plus the move text.
        client.send(this, peerName, command + content);
    }

    // Wird aufgerufen, um ein neues Spiel zu beginnen
    private void startGame()
    {
        // Called only after the handshake has set player and ownTurn.
        gameRunning = true;

        sidePanel.setTurnButtons(false);

        resetScores();
        board.resetBoard();

        if (ownTurn)
        {
            sidePanel.setStatusText(yourTurnMessage);
            board.showPlayerMarker();
        }
        else
        {
            sidePanel.setStatusText(gameStartedMessage);
        }

        board.refresh();
    }

    // Spiel zurücksetzen
    private void resetGame()
    {
        // player, scores and moveSent are kept. Only the turn and the running state are cleared.
        ownTurn = false;
        gameRunning = false;

        sidePanel.setTurnButtons(true);
        sidePanel.updateCursor();
        board.hidePlayerMarker();
        board.invalidateBackground();
    }

    // Spiel wird beendet, da der Gegner aufgegeben hat
    private void onOpponentSurrendered()
    {
    	sidePanel.setStatusText(opponentSurrenderedMessage);
        resetGame();
        board.setHoverImage(startImage, 35, 150);
        board.refresh();
    }

    // Der Benutzer hat den Button klick, um aufzugeben.
    public void giveUp()
    {
        if (gameRunning)
        {
            sidePanel.setStatusText(giveUpMessage);
            // 'c' makes the peer run onOpponentSurrendered. It is sent only while a game runs.
            sendMessage('c', "");

            resetGame();
            board.setHoverImage(startImage, 35, 150);
            board.refresh();
        }
    }

    private void onOpponentLeft()
    {
        // This flag stays set for the lifetime of the window.
        opponentLeft = true;
        resetGame();
        sidePanel.setStatusText(opponentLeftMessage);
    }

    // Punktestand und Spielfeld zurücksetzen
    private void resetScores()
    {
        scores[0] = 0;
        scores[1] = 0;

        board.resetBoard();
        board.invalidateBackground();
    }

    public boolean gameInProgress()
    {
        return gameRunning;
    }

    public boolean ownMove()
    {
        return ownTurn;
    }

    // Ein Spieler hat gewonnen
    public void winner(int won)
    {
        // Spiel zurücksetzen
        resetGame();

        // Warten, bis der eigene Zug vom Gegner bestätigt wurde
        while (moveSent)
        {
            // Blocks the calling thread in 100 ms steps until receive clears moveSent on the
            // peer's 'g' or 'f'. An interrupt does not end the wait.
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                // Fehler ignorieren
            }
        }

        // Nachricht anzeigen
        if (player == won)
        {
            // won is compared with player, which the handshake sets to 1 or 2.
            sidePanel.setStatusText(wonMessage);
            board.setHoverImage(victoryImage, 35, 130);
        }
        else
        {
            sidePanel.setStatusText(lostMessage);
            board.setHoverImage(startImage, 35, 150);
        }
    }

    // Löst das help-Kommando im game aus
    public void help()
    {
        client.showHelp(helpPage);
    }

    // Konstruktor
    public ChainReaction()
    {
        super("ChainReaction");

        // Zusätzliche Elemente in Canvas und Panel einbinden
        Dimension dim = board.preferredSize();
        // The board is handed to ControlPanel and is not added to the frame directly here.
        sidePanel = new ControlPanel(this, board);

        // Elemente in Hauptfenster eingliedern und Platz schaffen
        resize(dim.width, dim.height + 105);
        // resize reserves the board's preferred size plus 105 pixels of height. pack in
        // startWorking recomputes the size later.
        setLayout(new BorderLayout(0, 0));
        add("Center", sidePanel);

        // MediaTracker needs this frame as its component.
        tracker = new MediaTracker(this);
        translations = new Properties();
        player = 0;
        ownTurn = false;
        gameRunning = false;
        requestPending = false;
        incomingRequest = false;
        opponentLeft = false;
        moveSent = false;
        setResizable(false);
        scores = new int[] { 0, 0 };
        imageCount = 0;
    }
}
