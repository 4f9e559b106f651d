package calronix;

import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.net.URL;

import ralrovia.IClient;
import ralrovia.IMod;

/**
 * Mills module. Commands are one character plus an argument: 'i' game accepted, 's' piece placed
 * at an index, 'm' move "from#to", 'r' piece removed, 'g' resigned.
 */
public class Mle extends Frame implements IMod
{
    public MorrisBoard board;               // Canvas in welches gemalt wird
    public IClient client;			// Program, das das Modul nutzt
    public String peerName;		// Peer, dessen Nachrichten gelesen werden

    public SidePanel statusPanel;
    public String helpPage;

    /**
     * The order is fixed. The positions in the index comments are the positions MorrisBoard
     * receives.
     */
    public static final String[] imageFiles = {
        "whstone.gif",                  // index 0: weißer Stein
        "blstone.gif",                  // index 1: schwarzer Stein
        "marked.gif",                   // index 2: markierter Stein
        "hand.gif",                     // index 3: Hand
        "mle.gif",
        "mleboard.gif",                 // index 5: Spielbrett
    };

    public String getConfig(String key)
    {
        // Keys get the prefix "mods.", e.g. "win" reads "mods.win". A missing key yields "", never
        // null.
        String result = client.getProperty("mods." + key);

        if(result == null)
            return "";

        return result;
    }

    // Ladet alle Bilder für das Mills-Spiel und gibt sie in einem MorrisBoard-Objekt zurück.
    public MorrisBoard createBoard(IClient client)
    {
        if(client == null)
        {
            return null;
        }

        try
        {
        	String s = this.getConfig("mle.anim");
            // An empty setting means one frame. A non-number throws, and createBoard then returns
            // null.
            int anim = (s == null || s.length() == 0 ? 1 : Integer.parseInt(s));

            Image[] images = new Image[imageFiles.length];
            // Two teams with anim frames each. The files are named team_frame.gif, e.g. 1_2.gif
            // for team 1, frame 2.
            Image[][] styledImages = new Image[2][anim];

            URL base = new URL(client.getCodeBase(), getConfig("base"));
            AppletContext context = client.getAppletContext();

            // Lade normale Bilder
            for(int i = 0; i < images.length; ++i)
            {
                images[i] = context.getImage(new URL(base, imageFiles[i]));
                // prepareImage starts loading ahead of drawing. The width and height are still -1
                // while unknown.
                this.prepareImage(images[i], images[i].getWidth(this), images[i].getHeight(this), this);
            }

            // Lade (animierte) teamabhängige Bilder
            for(int teamID = 0; teamID < styledImages.length; ++teamID)
            {
                for(int animID = 0; animID < styledImages[teamID].length; ++animID)
                {
                    styledImages[teamID][animID] = context.getImage(new URL(base, teamID + "_" + animID + ".gif"));

                    this.prepareImage(
                        styledImages[teamID][animID],
                        styledImages[teamID][animID].getWidth(this),
                        styledImages[teamID][animID].getHeight(this),
                        this
                        );
                }
            }

            return new MorrisBoard(images, styledImages, this);
        }
        catch(Exception e)
        {
            // Any failure, such as a bad URL or a bad frame count, yields null instead of a board.
            return null;
        }
    }

    public void showMessage(String id, Color color)
    {
        statusPanel.setMessage(getConfig(id), color);
    }

    public void showWin()
    {
        showMessage("win", Color.red);
    }

    public void showLoss()
    {
        showMessage("lose", Color.red);
    }

    public void showGoodCombination()
    {
        showMessage("mle.msg.goodCombi", Color.black);
    }

    public void showLostStone()
    {
        showMessage("mle.msg.lostStone", Color.black);
    }

    public void showOpponentResigned()
    {
        showMessage("oresign", Color.black);
    }

    public void showYourTurn()
    {
        showMessage("uturn", Color.black);
    }

    public void showOpponentTurn()
    {
        showMessage("oturn", Color.black);
    }

    // Löst das help-Kommando im game aus
    public void help()
    {
        client.showHelp(helpPage);
    }

    public void startWorking(IClient client, String peerName, String helpPage)
    {
        this.client = client;
        this.peerName = peerName;
        this.helpPage = helpPage;

        // Statusleiste anlegen
        statusPanel = new SidePanel(this);

        // Board initialisieren
        board = createBoard(client);

        // Elemente in Fenster einbinden
        add("North", statusPanel);
        // board is null if createBoard failed.
        add("Center", board);

        // Fenster anpassen und anzeigen
        setResizable(false);
        pack();
        show();
    }

    public void stopWorking()
    {
        // board can be null when createBoard failed.
        if(board != null)
        {
            board.stopAnimation();
        }

        // Only hides the window. No message goes to the peer here.
        hide();
    }

    public void receive(String message)
    {
        // Jede Nachricht hat ein Schlüsselzeichen, das angibt, was zu tun ist

        char command = message.charAt(0);
        // An empty message throws in charAt. Unknown commands are ignored.
        String content = message.substring(1);

        switch(command)
        {
            // Spiel wurde angenommen
            case 'i':
                board.restart(true);
                // Nine pieces for the current player and none for the opponent, the same as
                // sendStartGame sets.
                statusPanel.setCount(board.getCurrentPlayer(), 9);
                statusPanel.setCount(board.getOpponent(), 0);

                break;

            // Setze Stein auf Position (gefolgt von Index)
            case 's':
                // Gegner hat einen Stein gesetzt
                board.placePiece(board.getOpponent(), Integer.parseInt(content));

                break;

            case 'm':
                // Index 1 ist nach Trennzeichen, alle zuvor gefundenen Zeichen sind Index0
                int index0 = Integer.parseInt(content.substring(0, content.indexOf('#')));
                // For content "3#10", index0 is 3 and index1 is 10. Without a '#', substring
                // throws.
                int index1 = Integer.parseInt(content.substring(content.indexOf('#') + 1));
                board.beginMove(board.getOpponent(), index0, index1);

                break;

            // Gegner hat einen eigenen Stein entfernt
            case 'r':
                // 'r' names a piece of the local player, so getCurrentPlayer is used.
                board.removePiece(board.getCurrentPlayer(), Integer.parseInt(content));

                break;

            // Gegenspieler hat aufgegeben -> Du hast gewonnen
            case 'g':
                // Same teardown as sendReset, but this side shows the resignation instead of a
                // loss.
                board.reset();
                statusPanel.setCount(board.getCurrentPlayer(), 0);
                statusPanel.setCount(board.getOpponent(), 0);
                board.endGame();
                showOpponentResigned();

                break;
        }
    }

    public void sendStartGame()
    {
        statusPanel.setCount(board.getCurrentPlayer(), 9);
        statusPanel.setCount(board.getOpponent(), 0);
        client.send(this, peerName, "i");
    }

    public void sendReset()
    {
        // Signal nur bei laufendem Spiel senden
        if(!board.isRunning())
        {
            return;
        }

        board.reset();
        statusPanel.setCount(board.getCurrentPlayer(), 0);
        statusPanel.setCount(board.getOpponent(), 0);
        board.endGame();

        showLoss();

        // 'g' is sent only after the local teardown.
        client.send(this, peerName, "g");
    }

    public void sendMove(int index0, int index1)
    {
        // E.g. 3 and 10 give "m3#10".
        String msg = "m" + index0 + '#' + index1;

        client.send(this, peerName, msg);
    }

    public void sendMarkedStone(int index)
    {
        // Wert zählen, wenn man selbst ein Feld markiert
        statusPanel.removePiece(board.getCurrentPlayer());

        // E.g. index 5 gives "s5".
        client.send(this, peerName, "s" + index);
    }

    public void sendRemovedStone(int index)
    {
        // Wert zählen, wenn man den Stein des anderen löscht
        statusPanel.addPiece(board.getOpponent());

        client.send(this, peerName, "r" + index);
    }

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
}
