import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import ralrovia.IMod;

// The stand-in host and two loaders in this JVM, as the program joins them.
public class TwoPlayers
{
	public Host host;
	public ModuleLoader one, two;

	public TwoPlayers() throws Exception
	{
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		host = new Host(port);
		String codebase = new File("session").getAbsoluteFile().toURI().toString();
		one = new ModuleLoader("de", port, codebase);
		waitFor(() -> host.outs[0] != null);
		two = new ModuleLoader("de", port, codebase);
		waitFor(() -> heard("player1: f") && heard("player2: f"));
	}

	// Starts a module on both sides and gives player1's and player2's module.
	public IMod[] start(String module) throws Exception
	{
		host.command(module);
		waitFor(() -> one.modules.get("player2") != null && two.modules.get("player1") != null
				&& ((Frame)one.modules.get("player2")).isShowing() && ((Frame)two.modules.get("player1")).isShowing());
		return new IMod[] { (IMod)one.modules.get("player2"), (IMod)two.modules.get("player1") };
	}

	public boolean heard(String line)
	{
		synchronized (host.received) {
			for (String l : host.received) if (l.startsWith(line)) return true;
		}
		return false;
	}

	public void stop() throws Exception
	{
		host.command("quit");
		waitFor(() -> heard("player1: \u00ffp") && heard("player2: \u00ffp"));
		for (Frame f : Frame.getFrames()) f.dispose();
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 600; i++) {
			if (condition.call()) return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	public static void onEdt(Runnable r) throws Exception
	{
		EventQueue.invokeAndWait(r);
	}

	// A button pressed or a menu item chosen.
	public static void press(Component c) throws Exception
	{
		onEdt(() -> c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, "")));
	}

	public static void press(MenuItem item) throws Exception
	{
		onEdt(() -> item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, "")));
	}

	// The window closed by its user.
	public static void close(Frame f) throws Exception
	{
		onEdt(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
	}

	// A mouse click as AWT delivers it: pressed, released, clicked.
	public static void click(Component c, int x, int y) throws Exception
	{
		mouse(c, MouseEvent.MOUSE_PRESSED, x, y);
		mouse(c, MouseEvent.MOUSE_RELEASED, x, y);
		mouse(c, MouseEvent.MOUSE_CLICKED, x, y);
	}

	// A press at the first point, a drag to the second and the release there.
	public static void drag(Component c, int x1, int y1, int x2, int y2) throws Exception
	{
		mouse(c, MouseEvent.MOUSE_PRESSED, x1, y1);
		mouse(c, MouseEvent.MOUSE_DRAGGED, x2, y2);
		mouse(c, MouseEvent.MOUSE_RELEASED, x2, y2);
	}

	public static void mouse(Component c, int id, int x, int y) throws Exception
	{
		onEdt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
				id == MouseEvent.MOUSE_MOVED ? 0 : MouseEvent.BUTTON1_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
	}
}
