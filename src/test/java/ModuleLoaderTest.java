/*
 * Starts TicTacToe on two players through the host and checks the protocol lines the host
 * receives. Each module is started by a game start and stopped by the host's quit command. A
 * second test shows that an unloadable class is reported only by the player that lists it.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import calronix.TicTacToe;
import ralrovia.IMod;

public class ModuleLoaderTest
{
	TwoPlayers p;

	@After
	public void stop() throws Exception { p.stop(); }

	@Test
	public void startsRelaysAndStopsModules() throws Exception
	{
		p = new TwoPlayers();
		IMod[] mods = p.start("tictactoe");
		// The loading answer is checked by matching exact lines in the host's received log, in the
		// order the players send them.
		assertTrue(p.heard("player1: yplayer2#tictactoe#ok"));
		TwoPlayers.waitFor(() -> p.heard("player2: Aplayer1#okmodtictactoe"));
		TicTacToe a = (TicTacToe)mods[0], b = (TicTacToe)mods[1];
		TwoPlayers.onEdt(a::startGame);
		TwoPlayers.waitFor(() -> b.board.getCurrentPlayer() == 1);

		p.host.command("quit");
		// After quit, each player's closing line must be heard. Then a's window is hidden and
		// player one's modules map is empty.
		TwoPlayers.waitFor(() -> p.heard("player1: \u00ffp") && p.heard("player2: \u00ffp"));
		assertFalse(a.isVisible());
		assertTrue(p.one.modules.isEmpty());
	}

	@Test
	public void unloadableModuleAnswersNomodAndUnlistedOneNothing() throws Exception
	{
		p = new TwoPlayers();
		// The mapped class cannot be loaded, so player one reports ClassNotFoundException and the
		// nomod answer. player2 sends nothing naming broken.
		p.one.moduleList.put("broken", "calronix.NoSuchGame");
		p.host.command("broken");
		p.start("tictactoe");
		assertTrue(p.heard("player1: xplayer2#broken#java.lang.ClassNotFoundException"));
		assertTrue(p.heard("player1: Aplayer2#nomodbroken"));
		for (String line : p.host.received) assertFalse(line, line.startsWith("player2") && line.contains("broken"));
	}
}
