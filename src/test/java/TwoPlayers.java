import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.MouseEvent;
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

	public void stop()
	{
		host.command("quit");
		for (Frame f : Frame.getFrames()) f.dispose();
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 200; i++) {
			if (condition.call()) return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	public static void onEdt(Runnable r) throws Exception
	{
		EventQueue.invokeAndWait(r);
	}

	// A mouse click as AWT delivers it: pressed, released, clicked.
	public static void click(final Component c, final int x, final int y) throws Exception
	{
		onEdt(() -> {
			long now = System.currentTimeMillis();
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, now, MouseEvent.BUTTON1_MASK, x, y, 1, false, MouseEvent.BUTTON1));
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, now, MouseEvent.BUTTON1_MASK, x, y, 1, false, MouseEvent.BUTTON1));
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, now, MouseEvent.BUTTON1_MASK, x, y, 1, false, MouseEvent.BUTTON1));
		});
	}
}
