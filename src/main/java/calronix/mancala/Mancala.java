package calronix.mancala;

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
import ralrovia.IMod;

//
// public class Mancala
//
// The AWT window of the mancala mod; holds the menu and the board.
//

public class Mancala extends Frame implements IMod
{
public final String modName = "mancala";

    /// The communications object.
    public IClient client;

    /// The channel to play messages.
    public String channel;

    /// Our help topic in the client.
    public String helpTopic;

    public MancalaBoard board;
	public CheckboxMenuItem animationItems[] = new CheckboxMenuItem[4];
    public MenuItem rulesItem;

    /// Get a translation of a key from the mod's language table or tries
    /// to transate it from the parent communicator.
    public String translate(String key)
    {
	// Lookup order is "mods.mancala.<key>", then "mods.<key>", then the key itself, so a missing
	// entry shows the raw key instead of null.
	String str = client.getProperty("mods." + modName + "." + key);
	
	if (str == null) {
	    str = client.getProperty("mods." + key);

	    // If that fails, leave the key unchanged.
	    if (str == null)
		str = key;
	}
	return str;
    }

    public String translateOr(String key, String dflt) {
	String str;
	// translate gives the key back when no entry is found.
	return ((str = translate(key)).equals(key)) ? dflt : str;
    }

    public URL modUrl() {
	try {
	    // The trailing slash makes relative paths such as "image/stones.gif" resolve inside the
	    // mod folder. Returns null if the URL cannot be built.
	    return new URL(client.getCodeBase(), "calronix/" + modName + "/");
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    /**
     * Calls paint directly, skipping the default background clear before painting.
     */
    public void update(Graphics g)
	{ paint(g); }

    public void startWorking(IClient newClient, String newChannel, 
			     String newHelpTopic)
    {
	client = newClient;
	channel = newChannel;
	helpTopic = newHelpTopic;

	// Show the menu.
	Font font = new Font("SansSerif", Font.PLAIN, 12);
	MenuBar menubar = new MenuBar();
	Menu menu = new Menu(translateOr("menu.animation", "Animation"));
	menu.setFont(font);
	menu.add(animationItems[0] 
		 = new CheckboxMenuItem(translateOr("menu.animation.off", "Off")));
	menu.add(animationItems[1]
		 = new CheckboxMenuItem(translateOr("menu.animation.fast", "Fast")));
	menu.add(animationItems[2] 
		 = new CheckboxMenuItem(translateOr("menu.animation.normal", "Normal")));
	menu.add(animationItems[3]
		 = new CheckboxMenuItem(translateOr("menu.animation.slow", "Slow")));
	menubar.add(menu);

	menu = new Menu(translateOr("help", "Help"));
	menu.setFont(font);
	menu.add(rulesItem = new MenuItem(translateOr("rules", "Rules")));
	menubar.add(menu);
	setMenuBar(menubar);
	// Normal is checked at start to match the board's initial animDelay of 10, which is index 2
	// times 5.
	animationItems[2].setState(true);

	// The field to draw.
	board = new MancalaBoard();
	board.init(this);
	add("Center", board);
	setResizable(false);
	pack();
	show();
    }

    public void stopWorking() {
	sendExit();
	hide();
    }

    /// Handle what the opponent does.
    public void receive(String msg) {
	/* message have this syntax:
	 * mPIT(int on [0;5])
	 *    the opponent made a move.
	 * s
	 *    the opponent has started a new game.
	 * x
	 *    the opponent will leave this game.
	*/

	if (msg == null || msg.length() == 0)
	    return;

	// The first character is the command and the rest is its argument. For "m3" that is 'm' and
	// "3".
	char cmd = msg.charAt(0);
	String arg = msg.substring(1);
	switch(cmd) {
	case 'm':
	    int stone;
	    try {
		// A non-numeric argument drops the message. The range 0..5 is checked in oppMove.
		stone = Integer.parseInt(arg.substring(0));
	    } catch (NumberFormatException e) {
		break;
	    }
	    board.oppMove(stone);
	    break;
	case 's':
	    board.restart();
	    break;
	case 'x':
	    board.oppExit();
	    break;
	}
    }

    public void sendMove(int stone) {
	client.send(this, channel, "m" + stone);
    }

    public void sendRestart() {
	client.send(this, channel, "s");
    }

    public void sendExit() {
	client.send(this, channel, "x");
    }

    /// Handle the events.
    public boolean handleEvent(Event event) {
	if (event.id == Event.WINDOW_DESTROY) {
	    // The client is told first, then stopWorking sends "x" so the opponent learns we left.
	    client.stopModule(this, channel);
	    stopWorking();
	} else if (event.target instanceof MenuItem) {
	    return onMenuItem((MenuItem)event.target);
	}
	return false;
    }

    /// A menu item was activated.
    private boolean onMenuItem(MenuItem item) {

	if (item == rulesItem) {
	    // Show the help.
	    client.showHelp(helpTopic);
	} else {			
	    // The animation items act as a radio group: every item is reset and only the clicked one
	    // stays checked.
	    for (int i = 0; i < 4; i++) {
		if (item == animationItems[i]) {
		    // Gives Off 0, Fast 5, Normal 10 and Slow 15. These become animDelay after clamping to
		    // 0..100.
		    board.setAnimSpeed(i * 5);
		    animationItems[i].setState(true);
		} else {
		    animationItems[i].setState(false);
		}
	    }
	}
	return true;
    }

}
