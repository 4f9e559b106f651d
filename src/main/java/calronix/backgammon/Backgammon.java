/*
 * Hosts a backgammon module in its own window: startWorking builds the menus and a
 * BackgammonBoard, and the object then relays between that board and a remote party named target
 * through the client. Outgoing actions are single-letter text commands sent by the send methods;
 * incoming text goes through receive, which picks the board request by its first character. Menu
 * picks are routed in handleMenuItem to board settings, resigning, new games or shutdown. Closing
 * the window or choosing Quit tells the client to stop the module and then runs stopWorking, which
 * sends the exit command and hides every window.
 */
package calronix.backgammon;

import java.awt.CheckboxMenuItem;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.net.URL;

import ralrovia.IClient;
import ralrovia.IServerMod;

public class Backgammon extends Frame implements IServerMod {

    /**
     * target is the party every send addresses; helpPage is what the Rules item opens.
     */
    public IClient client;
    public String target, helpPage;
    public final String moduleName = "backgammon";
    public BackgammonBoard board;

    public CheckboxMenuItem animationItems[] = new CheckboxMenuItem[4];
    public CheckboxMenuItem rotateItem;
    public CheckboxMenuItem logItem;
    public CheckboxMenuItem autoRollItem;
    public CheckboxMenuItem doubleItem;

    public MenuItem startItem;
    public MenuItem rulesItem;
    public MenuItem quitItem;

    public MenuItem resignItems[] = new MenuItem[3];
    public Menu resignMenu;


	/**
	 * Looks up "mods.backgammon.<name>", then "mods.<name>", then def; a null def becomes
	 * "<name>", so getText("yes") with neither property set returns "<yes>".
	 */
	public String getText(String name, String def) {
		if (def == null)
			def = "<" + name + ">";

        String s = client.getProperty("mods." + moduleName + "." + name);
		if (s == null) {
			s = client.getProperty("mods." + name);
			if (s == null)
				s = def;
		}
		return s;
	}

	public String getText(String name) {
		return getText(name, null);
	}

	/**
	 * Resolves calronix/backgammon/ against the client code base; on failure the stack trace is
	 * printed and null returned.
	 */
	public URL getModuleUrl() {
		try {
			return new URL(client.getCodeBase(), "calronix/" + moduleName + "/");
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return null;
	}

    public void update(Graphics g)
    {
        // Calling paint directly skips the background clear done by the default update.
        paint(g);
    }

    /**
     * This three-argument form does nothing; only the four-argument form sets the module up.
     */
    public void startWorking(IClient client, String name, String help)
    {
    }

    /**
     * Builds the menus, then the board; side true makes this window player 0 and false player 1.
     */
    public void startWorking(IClient client, String target, String help, boolean side)
    {
        this.client = client;
        this.target = target;
        helpPage = help;

        setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        MenuBar menuBar = new MenuBar();

        Menu gameMenu = new Menu(getText("menu.game", "Game"));
        gameMenu.add(startItem = new MenuItem(getText("menu.start", "Start")));

        resignMenu = new Menu(getText("menu.resign", "Resign"));

        resignMenu.add(resignItems[0] = new MenuItem(getText("menu.resign.normal", "Normal")));
        resignMenu.add(resignItems[1] = new MenuItem(getText("menu.resign.gammon", "Gammon")));
        resignMenu.add(resignItems[2] = new MenuItem(getText("menu.resign.backgammon", "Backgammon")));
        gameMenu.add(resignMenu);
        // Resigning starts disabled.
        setResignEnabled(false);
        gameMenu.addSeparator();
        gameMenu.add(quitItem = new MenuItem(getText("menu.quit", "Quit")));
        menuBar.add(gameMenu);

        Menu rulesMenu = new Menu(getText("menu.rules", "Rule"));
        menuBar.add(rulesMenu);
        rulesMenu.add(doubleItem = new CheckboxMenuItem(getText("menu.useDouble", "double dice")));

        Menu optionsMenu = new Menu(getText("menu.options", "Options"));
        menuBar.add(optionsMenu);

        optionsMenu.add(autoRollItem = new CheckboxMenuItem(getText("menu.autoroll", "AutoRoll")));
        optionsMenu.addSeparator();
        Menu animationMenu = new Menu(getText("menu.animation", "Animation"));
        animationMenu.add(animationItems[0] = new CheckboxMenuItem(getText("menu.animation.off", "Off")));
        animationMenu.add(animationItems[1] = new CheckboxMenuItem(getText("menu.animation.fast", "Fast")));
        animationMenu.add(animationItems[2] = new CheckboxMenuItem(getText("menu.animation.normal", "Normal")));
        animationMenu.add(animationItems[3] = new CheckboxMenuItem(getText("menu.animation.slow", "Slow")));
        optionsMenu.add(animationMenu);

        Menu boardMenu = new Menu(getText("menu.board", "Board"));
        boardMenu.add(rotateItem = new CheckboxMenuItem(getText("menu.rotate", "Rotate")));
        optionsMenu.add(boardMenu);
        optionsMenu.addSeparator();
        optionsMenu.add(logItem = new CheckboxMenuItem(getText("menu.logwin", "Log-Window")));

        Menu helpMenu = new Menu(getText("help", "Help"));
        helpMenu.add(rulesItem = new MenuItem(getText("menu.rules", "Rules")));
        menuBar.add(helpMenu);

        setMenuBar(menuBar);
        // Only the check mark is set here; board.setSpeed is not called until an animation item is
        // picked.
        animationItems[2].setState(true);
        rotateItem.setState(false);

        board = new BackgammonBoard();
        board.setPlayer(side ? 0 : 1);
        board.initialize(this);
        add("Center", board);
    setResizable(false);
        pack();
        show();
    }

    public void stopWorking()
    {
        // Sends "x" before hiding the log window, any open question dialog and this frame.
        sendExit();
        board.setLogVisible(false);
        if(board.dialog != null)
            board.dialog.hide();
        hide();
    }

    /**
     * The first character selects the command and the rest is its argument; an empty string throws
     * StringIndexOutOfBoundsException and unknown characters fall to default and are ignored.
     */
    public void receive(String data)
    {
        char key = data.charAt(0);
        String s = data.substring(1);

        switch(key)
        {
        default:
            break;

        case 's':
            board.requestDialog();
            return;

        case 'v':
            board.requestNewGameAnswer(Integer.parseInt(s));
            return;

        case 'd':
            // Each die is one digit: "d35" gives 3 and 5; the "r" case below reads the same way.
            board.requestTurnWithDice(Integer.parseInt(s.substring(0, 1)), Integer.parseInt(s.substring(1, 2)));
            return;

        case 'r':
            board.requestOpeningDice(Integer.parseInt(s.substring(0, 1)), Integer.parseInt(s.substring(1, 2)));
            return;

        case 'o':
            board.requestDiceRoll();
            return;

        case 't':
            board.requestRoll();
            return;

        case 'm':
            // Split at the first '-': "m12-7" gives from 12 and to 7.
            board.requestMove(Integer.parseInt(s.substring(0, s.indexOf('-'))), Integer.parseInt(s.substring(s.indexOf('-') + 1)));
            return;

        case '_':
            board.idle();
            return;

        case 'g':
            board.requestResign(Integer.parseInt(s));
            return;

        case 'a':
            board.requestResignAnswer(Integer.parseInt(s));
            return;

        case 'c':
            board.requestCubeOptionReply(Integer.parseInt(s));
            return;

        case 'b':
            board.requestCubeOption(Integer.parseInt(s));
            return;

        case 'u':
            board.requestDoubleOffer();
            return;

        case 'w':
            board.requestDoubleAnswer(Integer.parseInt(s));
            return;

        case 'x':
            // Sent by the other side's sendExit.
            board.notifyLeave();
            return;
        }
    }

    /**
     * Each send method writes to target one of the command letters that receive dispatches,
     * followed by its argument if any.
     */
    public void sendOpeningDice(int die1, int die2)
    {
        // The dice are appended as they are, so each must be one digit for receive to split them.
        client.send(this, target, "r" + die1 + die2);
    }

    /**
     * receive splits this at the first '-', so from must not be negative.
     */
    public void sendMove(int from, int to)
    {
        client.send(this, target, "m" + from + "-" + to);
    }

    public void sendThrow()
    {
        client.send(this, target, "t");
    }

    public void sendRollRequest()
    {
        client.send(this, target, "o");
    }

    public void sendDice(int die1, int die2)
    {
        client.send(this, target, "d" + die1 + die2);
    }

    public void sendStart()
    {
        client.send(this, target, "s");
    }

    public void sendNewGameAnswer(int answer)
    {
        client.send(this, target, "v" + answer);
    }

    public void sendResignOffer(int pips)
    {
        client.send(this, target, "g" + pips);
    }

    public void sendResignAnswer(int answer)
    {
        client.send(this, target, "a" + answer);
    }

    public void sendCubeOption(int option)
    {
        client.send(this, target, "b" + option);
    }

    public void sendCubeOptionAnswer(int answer)
    {
        client.send(this, target, "c" + answer);
    }

    public void sendDoubleOffer()
    {
        client.send(this, target, "u");
    }

    public void sendDoubleAnswer(int answer)
    {
        client.send(this, target, "w" + answer);
    }

    public void sendExit()
    {
        client.send(this, target, "x");
    }

    public void setResignEnabled(boolean enabled)
    {
        // Each call is wrapped on its own, so a failure on the menu or one item does not stop the
        // rest from being updated.
        try
        {
            resignMenu.enable(enabled);
        }
        catch(Throwable throwable) { }
        for(int i = 0; i < 3; i++)
            try
            {
                resignItems[i].setEnabled(enabled);
            }
            catch(Throwable throwable) { }
    }

    public void setStartEnabled(boolean enabled)
    {
        try
        {
            startItem.enable(enabled);
        }
        catch(Throwable throwable) { }
    }

    public void setDoubleEnabled(boolean enabled)
    {
        try
        {
            doubleItem.enable(enabled);
        }
        catch(Throwable throwable) { }
    }

    public boolean handleEvent(Event event)
    {
        // The client is told first, then stopWorking sends "x" and hides the windows.
        if(event.id == Event.WINDOW_DESTROY)
        {
            client.stopModule(this, target);
            stopWorking();
        } else
        if(event.target instanceof MenuItem)
            return handleMenuItem((MenuItem)event.target);
        // Other events are left unhandled.
        return false;
    }

    private boolean handleMenuItem(MenuItem item)
    {
        // Items are matched by identity against the fields set in startWorking.
        if(item == rulesItem)
            client.showHelp(helpPage);
        else
        if(item == rotateItem)
            board.setFlipped(rotateItem.getState());
        else
        if(item == doubleItem)
            board.setDoubleCubeOption(doubleItem.getState());
        else
        if(item == logItem)
            board.setLogVisible(logItem.getState());
        else
        if(item == autoRollItem)
            board.setWaitForOpponent(autoRollItem.getState());
        else
        if(item == startItem)
            board.requestNewGame();
        else
        if(item == quitItem)
        {
            client.stopModule(this, target);
            stopWorking();
        } else
        if(item == resignItems[0])
            board.resign(1);
        else
        if(item == resignItems[1])
            board.resign(2);
        else
        if(item == resignItems[2])
            board.resign(3);
        else
        {
            // The animation items act as a radio group: speed is i * i * 2, giving 0, 2, 8 and 18
            // for Off, Fast, Normal and Slow, and only the picked item stays checked.
            for(int i = 0; i < 4; i++)
                if(item == animationItems[i])
                {
                    board.setSpeed(i * i * 2);
                    animationItems[i].setState(true);
                } else
                {
                    animationItems[i].setState(false);
                }

            return true;
        }
        // Every menu item counts as handled.
        return true;
    }
}
