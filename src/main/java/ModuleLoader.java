/*
 * Runs as a thread, started by the constructor, that sits between a host process on localhost and
 * modules loaded by class name. It connects to the given port and loads a language-specific
 * properties file from the codebase that lists the modules. It then reads one command per line
 * until told to stop or until the stream fails. Commands start a module for a user or pass data to
 * that user's module. Messages from modules go out as single lines through SendData.
 * ModuleController fills the module tables.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import ralrovia.IClient;
import ralrovia.IMod;

/**
 * Classe que implementa um loader de modulos.
 */

class ModuleLoader extends Thread implements IClient, AppletContext
{
	public String sprache, codebase;
	public int port;
	public boolean loopit = true;
	public Socket socket;
	public BufferedReader in;
	public PrintWriter out;
	public Properties props = new Properties();
	/**
	 * modules and moduleTypes map a username to its running module and its module name. moduleList
	 * maps a module name to its class name. reverseModules maps a module name to its description,
	 * and gamesMenu maps the reverse way.
	 */
	public Hashtable modules = new Hashtable(),
				   	 moduleTypes = new Hashtable(),
				     moduleList = new Hashtable(),
				     reverseModules = new Hashtable(),
				     gamesMenu = new Hashtable();

	public ModuleLoader(String sprache, int port)
	{
		this(sprache, port, "http://host.example/session/");
	}

	public ModuleLoader(String sprache, int port, String codebase)
	{
		this.sprache = sprache;
		this.port = port;
		this.codebase = codebase;
		start();
	}

	public void run()
	{
		yield();
		try {
			sleep(100);
		} catch (Exception e) { }
		debugLog("Verbinden...");
		try {
			// If the connection fails, the thread ends before any configuration is read.
			socket = new Socket("localhost", port);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new PrintWriter(socket.getOutputStream(), true);
			SendData(100);
		} catch (Exception e) {
			debugLog("Fehler: "+e);
			return;
		}
		debugLog("Konfiguration laden...");
		try {
			int i = 1;
			String t;
			// With sprache "de", the file read is codebase followed by "prop-de.txt".
			props.load(new BufferedInputStream((new URL(codebase+"prop-"+sprache+".txt")).openStream()));
			// entries "mod<i>" have the form description:name:class
			while ((t = props.getProperty("mod"+i)) != null) {
				// Entries are read as mod1, mod2, and so on, and the first missing index ends the
				// list. An entry with fewer than three fields makes nextToken throw, which aborts
				// setup with code 101; for example, "a:b" fails at mClass.
				StringTokenizer st = new StringTokenizer(t+":", ":");
				String mDesc = st.nextToken(),
					   mName = st.nextToken(),
					   mClass = st.nextToken();
				gamesMenu.put(mDesc, mName);
				reverseModules.put(mName, mDesc);
				moduleList.put(mName, mClass);
				i++;
			}
		} catch (Exception e) {
			debugLog("Fehler: "+e);
			SendData(101, e.toString());
			return;
		}
		SendData(102);
	    while (loopit) {
			try {
				// At end of stream readLine returns null, so charAt in ParseData throws and the
				// handler below ends the loop; an empty line ends it the same way.
				ParseData(in.readLine());
			} catch (Exception e) {
				debugLog("Fehler: "+e);
				if (socket.isConnected()) SendData(103, e.toString());
				loopit = false;
				break;
			}
		}
		try {
			in.close();
			out.close();
			socket.close();
		} catch (Exception e) { }
	}

	public void startModule(String username, String modulename, boolean starter)
	{
		debugLog("StartModule: "+username+" ("+modulename+")");
		new ModuleController(this, username, modulename, starter);
	}

	public void ParseData(String inline)
	{
		// The first character selects the command and the rest is split on '#'; an unknown command
		// character does nothing.
		char pt = inline.charAt(0);
		inline = inline.substring(1);
		StringTokenizer tokenizer = new StringTokenizer(inline, "#");
		switch (pt)
		{
			case 'n':
				// an optional third field marks the side that started the game
				startModule(tokenizer.nextToken(), tokenizer.nextToken(), tokenizer.hasMoreTokens());
				break;
			case 'o':
				// data is cut from the raw text rather than taken as a token, so it may itself
				// contain '#': "bob#x#y" gives username "bob" and data "x#y".
				String username = tokenizer.nextToken(),
					 data = inline.substring(username.length() + 1);
				if (modules.containsKey(username)) ((IMod)modules.get(username)).receive(data);
				break;
			case 'p':
				// Clearing loopit makes run leave its read loop after this returns and close the
				// streams and socket.
				loopit = false;
				Cleanup();
				SendData(255, "p");
		}
	}

	public void Cleanup()
	{
		for (Enumeration e = modules.keys(); e.hasMoreElements();)
			ShutdownModule((String)e.nextElement());
	}

	/**
	 * Returns 1 when the user's module was stopped and removed, and 0 for null or an unknown user.
	 */
	public int ShutdownModule(String username)
	{
		if (username == null)
			return 0;
		if (modules.containsKey(username)) {
			((IMod)modules.get(username)).stopWorking();
			modules.remove(username);
			return 1;
		}
		return 0;
	}

	public void SendData(String data)
	{
		out.println(data);
	}

	public void SendData(char typ)
	{
		out.println(typ);
	}

	public void SendData(int typ)
	{
		// The int goes out as the single character with that code, not as digits: 100 is sent as
		// 'd'.
		out.println((char)typ);
	}

	public void SendData(char typ, String data)
	{
		out.println(typ+data);
	}

	public void SendData(int typ, String data)
	{
		out.println(((char)typ)+data);
	}

	public AppletContext getAppletContext()
	{
		return this;
	}

	public Applet getApplet(String name)
	{
		return null;
	}

	public Image getImage(URL url)
	{
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Enumeration getApplets()
	{
		return null;
	}

	public AudioClip getAudioClip(URL url)
	{
		return null;
	}

	public void showStatus(String statusString)
	{
	}

	public void showDocument(URL url)
	{
		SendData(220, url.toString());
	}

	public void showDocument(URL url, String target)
	{
		// the host shows a document by its URL alone, as openWin has it
		showDocument(url);
	}

	/**
	 * Returns null, after printing the stack trace, if codebase is not a valid URL.
	 */
	public URL getCodeBase()
	{
		try {
            return new URL(codebase);
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            return null;
        }
	}

	public URL getDocumentBase()
	{
		try {
            return new URL(codebase);
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            return null;
        }
	}

	public void showHelp(String topic)
	{
		// openWin ignores the name, size and features and forwards only the URL.
		openWin(getProperty("mods.helpurl")+sprache+"/"+topic+".html", "ModuleHelp", 300, 400, ",scrollbars=1");
	}

	public String getLang()
	{
		return sprache;
	}

	public void setStream(String key, InputStream stream) throws IOException
	{
	}

	public InputStream getStream(String key)
	{
		return null;
	}

	public Iterator getStreamKeys()
	{
		return null;
	}

	public void openWin(String url, String name, int w, int h, String features)
	{
		try { showDocument(new URL(url)); } catch (Exception err) { }
	}

	public void send(IMod mod, String sendto, String data)
	{
		SendData(65, sendto+"#datamod"+data);
	}

	public void send(String sendto, String data)
	{
		SendData(65, sendto+"#datamod"+data);
	}

	public String getProperty(String msg)
	{
		return props.getProperty(msg);
	}

	public void stopModule(IMod mod, String sendto)
	{
		// Only unregisters the user; it does not call stopWorking the way ShutdownModule does.
		modules.remove(sendto);
		moduleTypes.remove(sendto);
	}

	public void debugLog(String log)
	{
		System.out.println("*** "+log);
	}

	public static void main(String[] args)
	{
		// Defaults apply when arguments are absent, and a port that does not parse keeps 5381.
		int port = 5381;
		String lang = "de";
		if (args.length >= 1) lang = args[0];
		if (args.length >= 2)
			try {
				port = Integer.parseInt(args[1]);
			} catch(Exception e) { }
		if (args.length >= 3)
			new ModuleLoader(lang, port, args[2]);
		else
			new ModuleLoader(lang, port);
	}
}
