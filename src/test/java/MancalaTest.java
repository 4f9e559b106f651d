/*
 * Two Mancala modules play with animation off. Each board holds 14 pits, and one side's board is
 * the other's rotated by seven, so mirrored compares them. The tests sow a pit, end a game from a
 * set position, restart it by request and accept, and close one side.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import calronix.mancala.Mancala;
import ralrovia.IMod;

public class MancalaTest
{
	TwoPlayers p;
	Mancala a, b;

	@Before
	public void start() throws Exception
	{
		p = new TwoPlayers();
		IMod[] mods = p.start("mancala");
		a = (Mancala)mods[0];
		b = (Mancala)mods[1];
		TwoPlayers.press(a.animationItems[0]);   // animation off
		TwoPlayers.press(b.animationItems[0]);
	}

	@After
	public void stop() throws Exception { p.stop(); }

	// A click on the own pit 0..5 (the bottom row); with a finished game, anywhere on the board.
	static void sow(Mancala side, int pit) throws Exception
	{
		// The click x is 93 + 45 * pit + 19, so pit 2 gives 202, and y 130 lies in the bottom row.
		TwoPlayers.click(side.board, 93 + 45 * pit + 19, 130);
	}

	boolean mirrored()
	{
		// a's pit k is b's pit (k + 7) % 14, so a's pit 6 is b's pit 13.
		for (int k = 0; k < 14; k++)
			if (a.board.pits[k] != b.board.pits[(k + 7) % 14]) return false;
		return true;
	}

	@Test
	public void aSownPitChangesTheSamePitsOnTheOtherBoard() throws Exception
	{
		sow(a, 2);
		// Pit 9 on b is a's pit 2. The test waits until it is empty, b holds the turn and neither
		// board is busy.
		TwoPlayers.waitFor(() -> b.board.pits[9] == 0 && b.board.turn && !b.board.busy && !a.board.busy);
		// Pit 2 is emptied and pit 6 gains one stone.
		assertEquals(0, a.board.pits[2]);
		assertEquals(1, a.board.pits[6]);
		assertTrue(mirrored());
		assertFalse(a.board.turn);
	}

	@Test
	public void gameEndsRestartsOnBothAndClosingTellsTheOther() throws Exception
	{
		// a's last stone is one pit from its store.
		for (int k = 0; k < 14; k++) a.board.pits[k] = 0;
		// The position totals 72 stones, matching 12 pits of 6. Sowing pit 5 drops its single
		// stone into pit 6 and leaves a's row empty, so the game ends at 41 to 31.
		a.board.pits[5] = 1;
		a.board.pits[6] = 40;
		a.board.pits[7] = 31;
		for (int k = 0; k < 14; k++) b.board.pits[(k + 7) % 14] = a.board.pits[k];
		sow(a, 5);
		TwoPlayers.waitFor(() -> a.translate("win").equals(a.board.statusText)
				&& b.translate("lose").equals(b.board.statusText));
		assertTrue(mirrored());

		sow(a, 0);                                   // a asks for a new game
		// After a's click, b's state becomes 1 while the request is open.
		TwoPlayers.waitFor(() -> b.board.state == 1);
		sow(b, 0);                                   // b accepts, a begins
		TwoPlayers.waitFor(() -> a.board.state == 0 && a.board.turn);
		assertEquals(0, b.board.state);
		// The restarted board has 6 stones in pit 0, and b does not hold the turn.
		assertEquals(6, b.board.pits[0]);
		assertFalse(b.board.turn);

		TwoPlayers.close(b);
		TwoPlayers.waitFor(() -> a.translate("oleave").equals(a.board.statusText));
	}
}
