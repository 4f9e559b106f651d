/*
 * Stand-in for the host program (the chat client that launches the module loaders and
 * talks to the other users). The host is not part of this project; this small program only
 * lets the loader's code run here: it listens on the port, launches two loaders, names the
 * first to connect player1 and the second player2, starts a module on both when its name is
 * typed, stops them on "quit", relays module data between the two and prints all else.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Host extends Thread
{
	public String[] users = { "player1", "player2" };
	public PrintWriter[] outs = new PrintWriter[2];
	public List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private ServerSocket server;

	public Host(int port) throws IOException
	{
		server = new ServerSocket(port);
		start();
	}

	public void run()
	{
		try {
			for (int i = 0; i < 2; i++) {
				final Socket s = server.accept();
				final int user = i;
				outs[i] = new PrintWriter(s.getOutputStream(), true);
				new Thread() {
					public void run() { read(user, s); }
				}.start();
			}
			server.close();
		} catch (IOException e) {
			System.out.println("host: " + e);
		}
	}

	private void read(int user, Socket s)
	{
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				int data = line.indexOf("#datamod");
				if (line.startsWith("A") && data > 0) {
					int to = users[0].equals(line.substring(1, data)) ? 0 : 1;
					send(to, "o" + users[user] + "#" + line.substring(data + 8));
				} else {
					received.add(users[user] + ": " + line);
					System.out.println(users[user] + ": " + line);
				}
			}
		} catch (IOException e) { }
	}

	private void send(int user, String line)
	{
		if (outs[user] != null) outs[user].println(line);
	}

	// A line typed at the host: a module name starts it for both users, player1 as the starting
	// side (the third field), "quit" stops all.
	public void command(String line)
	{
		for (int i = 0; i < 2; i++)
			send(i, line.equals("quit") ? "p" : "n" + users[1 - i] + "#" + line + (i == 0 ? "#1" : ""));
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length >= 1 ? Integer.parseInt(args[0]) : 5381;
		String codebase = args.length >= 2 ? args[1] : new File("session").getAbsoluteFile().toURI().toString();
		Host host = new Host(port);
		List<Process> loaders = new ArrayList<Process>();
		for (int i = 0; i < 2; i++)
			loaders.add(new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
					"ModuleLoader", "de", "" + port, codebase).inheritIO().start());
		System.out.println("host: type a module name (tictactoe, sketch, ...) or quit");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().length() == 0) continue;
			host.command(line.trim());
			if (line.trim().equals("quit")) break;
		}
		Thread.sleep(1000);
		for (Process p : loaders) p.destroy();
		System.exit(0);
	}
}
