package calronix;

import java.awt.BorderLayout;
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
 * Das Startobjekt fuer Vier Gewinnt.
 */
public class Connect4 extends Frame implements IMod
{
    /**
     * Static field: each new Connect4 replaces the tracker that all instances use.
     */
    public static MediaTracker tracker;
    public IClient client;
    public String peerName;
    public String helpPage;
    public Properties translations;

    // Spielfeld und Bedienfeld
    public Connect4Board board;
    public Connect4Controls panel;

    // Status des Spiels
    public int turn;
    /**
     * Set to 2 in the constructor. readyFlags, the ready check and the turn rotation all depend on
     * it.
     */
    public int playerCount;
    public int playerIndex;
    /**
     * One flag per player. The turn advances only after every player has reported that the current
     * move is done.
     */
    public boolean[] readyFlags;
    public boolean ownTurn;
    public boolean gameRunning;
    public boolean requestPending;    // Aufforderung zum Neubeginn abgesandt
    public boolean incomingRequest;   // Aufforderung zum Neubeginn wurde empfangen
    public boolean stopped;
    // Zusätzliche Bilder
    public Image mainImage;
    public int imageIndex;
    // Nachrichten für Spielverlauf
    public String welcomeMessage;
    public String yourTurnMessage;
    public String waitForOpponentMessage;
    public String opponentLeftMessage;
    public String opponentSurrenderedMessage;
    public String gameRequestMessage;
    public String gameStartedMessage;
    public String gameAlreadyMessage;
    public String notYourTurnMessage;
    public String startButtonLabel;
    public String illegalMoveMessage;
    public String winMessage;
    public String loseMessage;
    public String drawMessage;
    public String overMessage;
    public String title;

    public int getTurn()
    {
        return turn;
    }

    public int getPlayerIndex()
    {
        return playerIndex;
    }

    public boolean isMyTurn()
    {
        // Both conditions are needed. turn advances only after all players are done, so ownTurn is
        // cleared as soon as a move is sent, which blocks a second move in the meantime.
        return turn == playerIndex && ownTurn;
    }

    /**
     * Field initializers run before the constructor body, so the board is built with 7 columns and
     * 6 rows.
     */
    public int columns = 7, rows = 6;

    /**
     * The last cursor that was set. clickColumn calls setCursor only when it changes.
     */
    public int cursorType;
    public String startButtonText;
    public String helpButtonText;
    public String surrenderButtonText;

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
        loadTexts();
        loadImages();
        // Grundzustand herstellen
        resetState();
        // The labels can only be set once loadTexts has filled them.
        panel.setPrimaryLabel(startButtonText);
        panel.setSecondaryLabel(helpButtonText);
        panel.setResignLabel(surrenderButtonText);
        pack();
        show();
        setResizable(false);
        // Backbuffer anlegen
        board.createBuffers();
        // The buffers are created only after pack and show have displayed the window.
        board.repaint();
    }

    //  Beendet das Spiel, meldet sich bei Gegenspieler ab
    public void stopWorking()
    {
        // On 'd' the peer sets stopped and refuses new game requests.
        sendMessage('d', "");
        hide();
        dispose();
    }

    public void receive(String message)
    {
        // Jede Nachricht hat ein Schlüsselzeichen, das angibt, was zu tun ist

        char command = message.charAt(0);
        // The first character is the command and the rest its argument. An empty message throws in
        // charAt. Unknown commands are ignored.
        String content = message.substring(1);

        switch(command)
        {
            // Mitspieler möchte neues Spiel beginnen
            case 'a':
                // If this side's own request is pending, the incoming 'a' is the answer, and
                // requestGame(false) starts the game with this side as index 0.
                if (!requestPending)
                {
                    incomingRequest = true;
                }

                requestGame(false);

                break;

            // Spiel beenden
            case 'b':
                // finishGame also runs resetState, which clears stopped.
                finishGame();

                break;

            // Passe, Mitspieler hat aufgegeben, Spiel beenden
            case 'c':
                // giveUp(false) sends no 'c' back, so a surrender is never echoed.
                giveUp(false);

                break;

            // Mitspieler verlässt Spiel
            case 'd':
                onOpponentLeft();

                break;

            // Der Gegner hat einen Zug gemacht
            case 'f':
                // Den Zug durchführen
                board.applyMove(content);
                // content is the same column text the mover passed to applyMove in playMove.
                board.dropPiece();

                break;

            // Der Gegner ist nach seinem Zug fertig
            case 'g':
                // force marks the report as coming from the peer.
                markPlayerDone(content, true);

                break;
        }
    }

    /**************************************************************************
    *   Methoden für BedienFenster::ControlPanel                               *
    **************************************************************************/

    // Der Benutzer hat versucht, in Board einen Zug zu machen
    public void playMove(String inputField)
    {
        if(gameRunning)
        {
            // Eigener Zug
            if (isMyTurn())
            {
                // Kann ich droppen?
                if(board.hasDropRow())
                {
                    // Zug am Spielfeld durchführen
                    board.applyMove(inputField);

                    // Zug senden
                    ownTurn = false;
                    // ownTurn is cleared before sending, so isMyTurn is false from here on and
                    // another click cannot drop a second piece.
                    sendMessage('f', inputField);

                    // Stein fallen lassen
                    board.dropPiece();
                }
                else
                {
                    panel.setStatusText(illegalMoveMessage);
                }
            }
            // Nicht am Zug
            else
            {
                panel.setStatusText(notYourTurnMessage);
            }
        }

        // Noch kein Spiel gestartet
        else
        {
            // Outside a game, a move attempt acts like the start button.
            requestGame(true);
        }
    }

    // Meldet, dass der eigene Spieler mit dem Zug fertig ist
    public void passTurn()
    {
        // Meldung ändern, sofern ich dran bin
        if(turn == playerIndex)
        {
            panel.setStatusText(waitForOpponentMessage);
        }

        // Markieren und Signal senden
        String msg = "" + playerIndex;
        // The argument is this side's index as text, e.g. "g1" from index 1. The same text sets
        // the local flag directly.
        sendMessage('g', msg);
        markPlayerDone(msg, false);
    }

    /**
     * Synchronized because the local passTurn and an incoming 'g' both update readyFlags. Setting
     * a flag and checking all flags happen as one step. The first '#'-separated token must be an
     * index from 0 to playerCount-1, otherwise parseInt or the array access throws.
     */
    synchronized private void markPlayerDone(String msg, boolean force)
    {
        StringTokenizer tok = new StringTokenizer(msg, "#");
        int playerID = Integer.parseInt(tok.nextToken());

        // Das eigene Echo vom Gegner wird ignoriert
        if(!force || playerID != playerIndex)
        {
            // A peer 'g' that carries this side's own index is ignored, while local reports (force
            // false) always count. With two players, the local report sets readyFlags[playerIndex]
            // and the peer's 'g' sets the other flag. Only the second of the two calls advances
            // the turn.
            readyFlags[playerID] = true;

            boolean readyForTurn = true;

            for(int i = 0; i < playerCount; i++)
            {
                readyForTurn &= readyFlags[i];
            }

            if(readyForTurn)
            {                
                advanceTurn();
            }
        }
    }

    /**
     * Runs only when every flag is set. checkWinningMove gets the player who just moved, and on a
     * win the turn is not advanced.
     */
    private void advanceTurn()
    {
        // Kein Gewinnzug?
        if(!board.checkWinningMove(turn))
        {
            // Flags resetten
            for(int i = 0; i < playerCount; i++)
            {
                readyFlags[i] = false;
            }

            // Zug weitersetzen
            turn++;

            // Wraps around: with playerCount 2 the turn goes 0, 1, 0.
            if(turn >= playerCount)
            {
                turn = 0;
            }

            if(turn == playerIndex)
            {
                ownTurn = true;
                panel.setStatusText(yourTurnMessage);
            }

            panel.updateCursor();
        }
        else
        {
            // Game over: the result is evaluated, then finishGame returns to the idle state.
            board.checkResult();
            panel.setStatusText(overMessage);
            finishGame();
        }

        board.repaint();
    }

    /**************************************************************************
    *   Interne Methoden zur Ereignisbehandlung                               *
    **************************************************************************/

    // Abfangen des Schließen-Buttons
    public boolean handleEvent(Event event)
    {
        if (event.id == Event.WINDOW_DESTROY)
        {
            client.stopModule(this, peerName);
            stopWorking();
            return true;
        }

        return false;
    }

    public void clickColumn(int column)
    {
        // 0 is Frame.DEFAULT_CURSOR. It stays when no game runs or column is -1, which means no
        // column.
        int cursor = 0;
        int col = -1;

        // Spiel muss laufen
        if (gameRunning)
        {
            // Nur bei gültiger Spalte
            if(column > -1)
            {
                if(isMyTurn())
                {
                    // Das Feld muss frei sein
                    if(board.canDrop(column))
                    {
                        cursor = Frame.HAND_CURSOR;
                        col = column;
                    }
                }
                else
                {
                    // When it is not this side's turn, any valid column shows the wait cursor and
                    // nothing is highlighted.
                    cursor = Frame.WAIT_CURSOR;
                }
            }
        }

        // Spalte markieren oder Markierung entfernen
        if(col != -1)
        {
            board.setHover(playerIndex, col);
        }
        else
        {
            // Player -1 removes the column highlight.
            board.setHover(-1, 0);
        }

        // Cursor nur bei Änderung neu setzen
        if(cursorType != cursor)
        {
            cursorType = cursor;
            setCursor(cursorType);
        }
    }

    /**
     * The first requester becomes index 0 and opens, because beginGame sets turn to 0. The side
     * that answers becomes index 1.
     */
    public void requestGame(boolean localRequest)
    {
        // Spiel gar nicht erst anfangen in diesen Fällen
        if (!gameRunning)
        {
            if (!stopped)
            {
                // Spieler hat Knopf »Neues Spiel« gedrückt
                if (localRequest)
                {
                    board.setMessageVisible(false);

                    // Gegner hat schon ein neues Spiel angefordert
                    if (incomingRequest)
                    {
                        // Antwort senden
                        sendMessage('a', "");

                        // Der Local-Player ist der zweite Spieler
                        incomingRequest = false;
                        ownTurn = false;
                        playerIndex = 1;

                        beginGame();
                    }

                    // Ist nicht der eigentliche Spielstart, sondern erst eine Anfrage
                    else
                    {
                        sendMessage('a', "");

                        requestPending = true;

                        panel.setStatusText(waitForOpponentMessage);
                    }
                }

                // Der Gegner hat ein neues Spiel angefordert, die Anforderung
                // wurde schon in incomingRequest zwischengespeichert
                else
                {
                    // Eigene Anfrage wurde beantwortet
                    if(requestPending)
                    {
                        // Local-Player ist der ERSTE Spieler
                        playerIndex = 0;
                        ownTurn = true;
                        requestPending = false;

                        beginGame();
                    }
                    else
                    {
                        // This only shows the request. The game starts once this side presses
                        // start too.
                        panel.setStatusText(peerName + " " + gameRequestMessage);
                    }
                }
            }
            else
            {
                panel.setStatusText(opponentLeftMessage);
            }
        }

        // Spiel läuft schon
        else
        {
            panel.setStatusText(gameAlreadyMessage);
        }
    }

    /**************************************************************************
    *   Initialisierungs-Methoden (Beim Starten des Spiels aufgerufen)        *
    **************************************************************************/

    // Properties-Dateien laden
    private void loadProperties()
    {
        // Übersetzungen der Texte in der aktuellen Sprache laden
        try
        {
            // Two files go into the same translations, e.g. lang "en" loads connect4-en.txt and
            // then connect4-en without a suffix. Keys in the second file replace equal keys from
            // the first. If the first load fails, the second is never read, and the error is only
            // logged.
            URL language = new URL(client.getCodeBase(), "calronix/connect4-" + client.getLang() + ".txt");

            try (InputStream in = language.openStream())
            {
                translations.load(in);
            }

            URL pictures = new URL(client.getCodeBase(), "calronix/connect4-" + client.getLang());

            try (InputStream in = pictures.openStream())
            {
                translations.load(in);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println(e);
        }
    }

    // Texte aus Properties-Datei auslesen
    private void loadTexts()
    {
        welcomeMessage = getText("txt.welcome");
        yourTurnMessage = getText("txt.yourturn");
        waitForOpponentMessage = getText("txt.waitforopp");
        opponentLeftMessage = getText("txt.oppleftgame");
        opponentSurrenderedMessage = getText("txt.oppsurrendered");
        gameRequestMessage = getText("txt.gamerequest");
        gameStartedMessage = getText("txt.gamestarted");
        gameAlreadyMessage = getText("txt.gamealready");
        notYourTurnMessage = getText("txt.notyourturn");
        startButtonLabel = getText("txt.startbutton");
        illegalMoveMessage = getText("txt.illegalmove");
        winMessage = getText("txt.win");
        loseMessage = getText("txt.lose");
        drawMessage = getText("txt.unentschieden");
        overMessage = getText("txt.over");
        startButtonText = getText("txt.btnstart");
        helpButtonText = getText("txt.btnhelp");
        surrenderButtonText = getText("txt.btnsurrender");
        title = getText("txt.title");
    }

    public Image cropMainImage(int x, int y, int width, int height)
    {
        Image img = null;
        ImageProducer producer;

        if(mainImage == null)
        {
            System.out.println("[!]Plain.cropMainImage: empty mainImage, program will not work");
        }

        producer = mainImage.getSource();

        ImageFilter filter = new CropImageFilter(x, y, width, height);

        producer = new FilteredImageSource(producer, filter);
        img = createImage(producer);

        // Auf das Laden des Bildes über den MediaTracker warten
        tracker.addImage(img, imageIndex);

        // waitForID blocks until this crop is produced. An interrupt is only logged.
        try
        {
            tracker.waitForID(imageIndex);
        }
        catch (InterruptedException e)
        {
            System.out.println("[!]Plain.cropMainImage: " + e);
        }

        imageIndex++;

        return img;
    }

	/**
	 * Einen Ausschnitt des Hauptbildes laden
	 *
	 */
	public Image loadSprite(String properties)
	{
        // Four whitespace-separated integers: x y width height, in pixels of mainImage. A missing
        // key or fewer tokens throws.
        String str = translations.getProperty(properties);
        int x, y, width, height;

		// Information über Bild in Variablen parsen lassen
        StringTokenizer tok = new StringTokenizer(str);
        x = Integer.parseInt(tok.nextToken());
        y = Integer.parseInt(tok.nextToken());
        width = Integer.parseInt(tok.nextToken());
        height = Integer.parseInt(tok.nextToken());

        Image button = cropMainImage(x,y, width, height);

        return button;
	}

    /**
     * Images für die Bedienoberfläche laden und verwenden
     */
    private void loadImages()
    {
        // Bildindex zurücksetzen
        imageIndex = 0;
        // Slot 0 is the background, slots 1 and 2 are the two pieces, and slot 3 is left null
        // here.
        Image[] spielfeld = new Image[4];
            
        // Grafik vom Server laden
        spielfeld[0] = loadImage("images.background");
        // mainImage must be loaded before the sprites, which are cropped from it.
        mainImage = loadImage("images.main");

        spielfeld[1] = loadSprite("images.stein_rot");
        spielfeld[2] = loadSprite("images.stein_blau");

        board.setImages(spielfeld);
    }

    /**************************************************************************
    *   Private Hilfsmethoden                                                 *
    **************************************************************************/

    private String getText(String id)
    {
        return translations.getProperty(id);
    }

    private Image loadImage(String name)
    {
        Image loadedImage = null;

        try
        {
            URL picturesURL = new URL(client.getCodeBase(), "calronix/gfx/" +
                                      translations.getProperty(name));
            loadedImage = client.getAppletContext().getImage(picturesURL);
            tracker.addImage(loadedImage, imageIndex);
            tracker.waitForID(imageIndex);
            // imageIndex advances only after a successful load. After a failure, the next image
            // reuses the same ID.
            imageIndex++;
        }
        catch (Exception e)
        {
            System.out.println(e);
        }

        return loadedImage;
    }

    // Sendet Nachricht zum gewählten Benutzer
    private void sendMessage(char command, String content)
    {
        client.send(this, peerName, command + content);
    }

    // Wird aufgerufen, um ein neues Spiel zu beginnen
    private void beginGame()
    {
        gameRunning = true;
        
        panel.setTurnButtons(false);
        
        board.clearGrid();

        // Index 0 always makes the first move.
        turn = 0;

        if(isMyTurn())
        {
            panel.setStatusText(yourTurnMessage);
        }
        else
        {
            panel.setStatusText(gameStartedMessage);
        }
    }

    private void finishGame()
    {
        resetState();

        panel.setTurnButtons(true);
        panel.updateCursor();
    }

    // In den Grundzustand wechseln
    private void resetState()
    {
        // resetState sets playerIndex back to 0 and clears stopped. After 'b', a win or a
        // surrender, a departed opponent therefore no longer blocks requestGame.
        for(int i = 0; i < playerCount; ++i)
        {
            readyFlags[i] = false;
        }

        ownTurn = false;
        playerIndex = 0;
        gameRunning = false;
        requestPending = false;
        incomingRequest = false;
        stopped = false;
    }

    // Aufgabe des Spiels, lokal oder durch den Gegner
    public void giveUp(boolean localPlayer)
    {
        finishGame();
        board.setMessageVisible(true);
        
        if(localPlayer)
        {
            panel.setStatusText("");
            // 'c' makes the peer call giveUp(false).
            sendMessage('c', "");
        }
        else
        {
            panel.setStatusText(opponentSurrenderedMessage);
        }
    }

    private void onOpponentLeft()
    {
        // stopped blocks requestGame until resetState clears it.
        stopped = true;
        gameRunning = false;
        ownTurn = false;
        panel.setStatusText(opponentLeftMessage);
    }

    // Löst das help-Kommando im game aus
    public void help()
    {
        client.showHelp(helpPage);
    }

    // Konstruktor, es werden alle Komponenten der graphischen Oberfläche aufgebaut, ihre
    // Attribute gesetzt und zum Frame hinzugefügt
    public Connect4()
    {
        board = new Connect4Board(this, columns, rows);
        panel = new Connect4Controls(this, board);

        setLayout(new BorderLayout(0, 0));
        add("Center", panel);

        // Cursor-Variable auf Standardcursor setzen
        cursorType = DEFAULT_CURSOR;

        setTitle("4 Gewinnt");
        tracker = new MediaTracker(this);
        translations = new Properties();
        // Anzahl der Spieler und ihre Bereitschafts-Flags
        playerCount = 2;
        // readyFlags is sized from playerCount, so playerCount must be set first.
        readyFlags = new boolean[playerCount];
    }
}
