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

/**
 * Frame for one backgammon game against target. Commands go out through client.send as one letter
 * plus a payload, and receive dispatches incoming ones the same way.
 */
public class Backgammon extends Frame implements IServerMod {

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
	 * Lookup order is mods.backgammon.<name>, then mods.<name>, then def, then "<name>". For "yes"
	 * with nothing set and no default, the result is "<yes>".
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
	 * Returns null, after printing the stack trace, if the URL cannot be built.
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
        paint(g);
    }

    /**
     * Does nothing; the four-argument form below does the setup.
     */
    public void startWorking(IClient client, String name, String help)
    {
    }

    /**
     * side true plays as player 0, false as player 1.
     */
    public void startWorking(IClient c, String t, String help, boolean side)
    {
        client = c;
        target = t;
        helpPage = help;

        setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        MenuBar menubar = new MenuBar();

        Menu menu = new Menu(getText("menu.game", "Game"));
        menu.add(startItem = new MenuItem(getText("menu.start", "Start")));

        resignMenu = new Menu(getText("menu.resign", "Resign"));

        resignMenu.add(resignItems[0] = new MenuItem(getText("menu.resign.normal", "Normal")));
        resignMenu.add(resignItems[1] = new MenuItem(getText("menu.resign.gammon", "Gammon")));
        resignMenu.add(resignItems[2] = new MenuItem(getText("menu.resign.backgammon", "Backgammon")));
        menu.add(resignMenu);
        // Resign items stay disabled until the board enables them.
        setResignEnabled(false);
        menu.addSeparator();
        menu.add(quitItem = new MenuItem(getText("menu.quit", "Quit")));
        menubar.add(menu);

        // The key "menu.rules" also labels the Rules help item, so one property sets both texts.
        Menu menu2 = new Menu(getText("menu.rules", "Rule"));
        menubar.add(menu2);
        menu2.add(doubleItem = new CheckboxMenuItem(getText("menu.useDouble", "double dice")));

        Menu menu1 = new Menu(getText("menu.options", "Options"));
        menubar.add(menu1);

        menu1.add(autoRollItem = new CheckboxMenuItem(getText("menu.autoroll", "AutoRoll")));
        menu1.addSeparator();
        Menu menu3 = new Menu(getText("menu.animation", "Animation"));
        menu3.add(animationItems[0] = new CheckboxMenuItem(getText("menu.animation.off", "Off")));
        menu3.add(animationItems[1] = new CheckboxMenuItem(getText("menu.animation.fast", "Fast")));
        menu3.add(animationItems[2] = new CheckboxMenuItem(getText("menu.animation.normal", "Normal")));
        menu3.add(animationItems[3] = new CheckboxMenuItem(getText("menu.animation.slow", "Slow")));
        menu1.add(menu3);

        Menu menu4 = new Menu(getText("menu.board", "Board"));
        menu4.add(rotateItem = new CheckboxMenuItem(getText("menu.rotate", "Rotate")));
        menu1.add(menu4);
        menu1.addSeparator();
        menu1.add(logItem = new CheckboxMenuItem(getText("menu.logwin", "Log-Window")));

        Menu menu5 = new Menu(getText("help", "Help"));
        menu5.add(rulesItem = new MenuItem(getText("menu.rules", "Rules")));
        menubar.add(menu5);

        setMenuBar(menubar);
        // Normal is checked at start, but a speed is only sent to the board when an animation item
        // is chosen.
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

    /**
     * sendExit goes first, then the log window and any open question dialog are hidden.
     */
    public void stopWorking()
    {
        sendExit();
        board.setLogVisible(false);
        if(board.dialog != null)
            board.dialog.hide();
        hide();
    }

    /**
     * The first character selects the command and the rest is its payload. Dice payloads are two
     * single digits, so "d35" gives 3 and 5, and moves are "from-to", as in "m12-7". An empty
     * string throws, and unknown letters are ignored.
     */
    public void receive(String paramString)
    {
        int key = paramString.charAt(0);
        String s = paramString.substring(1);

        switch(key)
        {
        default:
            break;

        case 115: // 's'
            board.requestDialog();
            return;

        case 118: // 'v'
            board.requestNewGameAnswer(Integer.parseInt(s));
            return;

        case 100: // 'd'
            board.requestTurnWithDice(Integer.parseInt(s.substring(0, 1)), Integer.parseInt(s.substring(1, 2)));
            return;

        case 114: // 'r'
            board.sendDice(Integer.parseInt(s.substring(0, 1)), Integer.parseInt(s.substring(1, 2)));
            return;

        case 111: // 'o'
            board.requestDiceRoll();
            return;

        case 116: // 't'
            board.requestRoll();
            return;

        case 109: // 'm'
            board.requestMove(Integer.parseInt(s.substring(0, s.indexOf('-'))), Integer.parseInt(s.substring(s.indexOf('-') + 1)));
            return;

        case 95: // '_'
            board.idle();
            return;

        case 103: // 'g'
            board.requestResign(Integer.parseInt(s));
            return;

        case 97: // 'a'
            board.requestResignAnswer(Integer.parseInt(s));
            return;

        case 99: // 'c'
            board.requestCubeOptionReply(Integer.parseInt(s));
            return;

        case 98: // 'b'
            board.requestCubeOption(Integer.parseInt(s));
            return;

        case 117: // 'u'
            board.requestDoubleOffer();
            return;

        case 119: // 'w'
            board.requestDoubleAnswer(Integer.parseInt(s));
            return;

        case 120: // 'x'
            board.notifyLeave();
            return;
        }
    }

    public void sendRolledDice(int i, int j)
    {
        // i and j are appended as they are, so each must be one digit for receive to split them.
        client.send(this, target, "r" + i + j);
    }

    public void sendMove(int i, int j)
    {
        client.send(this, target, "m" + i + "-" + j);
    }

    public void sendThrow()
    {
        client.send(this, target, "t");
    }

    public void sendOffer()
    {
        client.send(this, target, "o");
    }

    public void sendDice(int i, int j)
    {
        client.send(this, target, "d" + i + j);
    }

    public void sendStart()
    {
        client.send(this, target, "s");
    }

    public void sendVariant(int i)
    {
        client.send(this, target, "v" + i);
    }

    /**
     * In receive, 'g' goes to requestResign, and the 'a', 'b' and 'c' written below go to the
     * resign answer and cube handlers.
     */
    public void sendGameState(int i)
    {
        client.send(this, target, "g" + i);
    }

    public void sendFromPoint(int i)
    {
        client.send(this, target, "a" + i);
    }

    public void sendToPoint(int i)
    {
        client.send(this, target, "b" + i);
    }

    public void sendCount(int i)
    {
        client.send(this, target, "c" + i);
    }

    public void sendUndo()
    {
        client.send(this, target, "u");
    }

    public void sendWin(int i)
    {
        client.send(this, target, "w" + i);
    }

    public void sendExit()
    {
        client.send(this, target, "x");
    }

    /**
     * Each call is guarded on its own. A Throwable on one item, such as a null before startWorking
     * builds the menus, still lets the others be set.
     */
    public void setResignEnabled(boolean flag)
    {
        try
        {
            resignMenu.enable(flag);
        }
        catch(Throwable throwable) { }
        for(int i = 0; i < 3; i++)
            try
            {
                resignItems[i].setEnabled(flag);
            }
            catch(Throwable throwable1) { }
    }

    public void setStartEnabled(boolean flag)
    {
        try
        {
            startItem.enable(flag);
        }
        catch(Throwable throwable) { }
    }

    public void setDoubleEnabled(boolean flag)
    {
        try
        {
            doubleItem.enable(flag);
        }
        catch(Throwable throwable) { }
    }

    public boolean handleEvent(Event event)
    {
        // 201 is Event.WINDOW_DESTROY. The client is told first, then stopWorking sends "x" and
        // hides the windows.
        if(event.id == 201)
        {
            client.stopModule(this, target);
            stopWorking();
        } else
        if(event.target instanceof MenuItem)
            return handleMenuItem((MenuItem)event.target);
        return false;
    }

    /**
     * Returns true for any menu item, including ones not matched here.
     */
    private boolean handleMenuItem(MenuItem menuitem)
    {
        if(menuitem == rulesItem)
            client.showHelp(helpPage);
        else
        if(menuitem == rotateItem)
            board.setFlipped(rotateItem.getState());
        else
        if(menuitem == doubleItem)
            board.setDoubleCubeOption(doubleItem.getState());
        else
        if(menuitem == logItem)
            board.setLogVisible(logItem.getState());
        else
        if(menuitem == autoRollItem)
            board.setWaitForOpponent(autoRollItem.getState());
        else
        if(menuitem == startItem)
            board.requestNewGame();
        else
        if(menuitem == quitItem)
        {
            client.stopModule(this, target);
            stopWorking();
        } else
        if(menuitem == resignItems[0])
            board.resign(1);
        else
        if(menuitem == resignItems[1])
            board.resign(2);
        else
        if(menuitem == resignItems[2])
            board.resign(3);
        else
        {
            // Acts as a radio group: the chosen item is checked and the rest are cleared. Speeds
            // are i * i * 2: Off 0, Fast 2, Normal 8, Slow 18.
            for(int i = 0; i < 4; i++)
                if(menuitem == animationItems[i])
                {
                    board.setSpeed(i * i * 2);
                    animationItems[i].setState(true);
                } else
                {
                    animationItems[i].setState(false);
                }

            return true;
        }
        return true;
    }
}
