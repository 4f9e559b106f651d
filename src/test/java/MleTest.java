import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import calronix.Mle;
import calronix.MorrisBoard;
import ralrovia.IMod;

public class MleTest
{
	TwoPlayers p;
	Mle a, b;

	@Before
	public void start() throws Exception
	{
		p = new TwoPlayers();
		IMod[] mods = p.start("mle");
		a = (Mle)mods[0];
		b = (Mle)mods[1];
	}

	@After
	public void stop() throws Exception { p.stop(); }

	static void click(Mle side, int point) throws Exception
	{
		TwoPlayers.click(side.board, MorrisBoard.positions[point][0], MorrisBoard.positions[point][1]);
	}

	void both(int point, int owner) throws Exception
	{
		TwoPlayers.waitFor(() -> a.board.owners[point] == owner && b.board.owners[point] == owner);
	}

	@Test
	public void placeMillRemoveAndMoveShowOnBothSides() throws Exception
	{
		int[][] moves = {   // side (0 a, 1 b), point; a is white (0), b black (1)
			{0, 0}, {1, 1}, {0, 3}, {1, 7}, {0, 9}, {1, 4}, {0, 15} };
		for (int[] m : moves) {
			click(m[0] == 0 ? a : b, m[1]);
			both(m[1], m[0]);
		}
		assertTrue(a.board.millFormed);
		assertFalse(a.board.removable[0]);   // a's stone on point 0 is in no mill
		click(a, 4);
		both(4, -1);

		int[][] more = { {1, 5}, {0, 23}, {1, 13} };
		for (int[] m : more) {
			click(m[0] == 0 ? a : b, m[1]);
			both(m[1], m[0]);
		}
		click(b, 0);                          // b's mill takes a's unprotected stone on 0
		both(0, -1);

		int[][] rest = { {0, 20}, {1, 2}, {0, 16}, {1, 17}, {0, 11}, {1, 18}, {0, 10}, {1, 4} };
		for (int[] m : rest) {
			click(m[0] == 0 ? a : b, m[1]);
			both(m[1], m[0]);
		}
		click(a, 23);                         // all placed: a moves 23 to 22
		click(a, 22);
		both(22, 0);
		both(23, -1);
	}

	// The same late position on both boards, a to move: a has 3, 9, 16, 23 and b 0, 1, 2.
	static void endgame(Mle side) throws Exception
	{
		TwoPlayers.onEdt(() -> {
			MorrisBoard m = side.board;
			java.util.Arrays.fill(m.owners, -1);
			for (int point : new int[] { 3, 9, 16, 23 }) m.owners[point] = 0;
			for (int point : new int[] { 0, 1, 2 }) m.owners[point] = 1;
			m.placed[0] = m.piecesLeft[0] = 4;
			m.placed[1] = m.piecesLeft[1] = 3;
			m.allPlaced = true;
			m.myTurn = m.player == 0;
		});
	}

	@Test
	public void aNewGameAfterAWonGameFillsTheStartersRack() throws Exception
	{
		click(a, 23);
		both(23, 0);
		endgame(a);
		endgame(b);
		click(a, 16);                         // a closes the mill 3-9-15
		click(a, 15);
		both(15, 0);
		click(a, 0);                          // and takes b's third last stone: b has lost
		TwoPlayers.waitFor(() -> !a.board.isRunning() && !b.board.isRunning());

		click(b, 5);                          // the former second player starts the next game
		TwoPlayers.waitFor(() -> a.board.owners[5] == 0);   // the starter is player 0
		assertEquals(8, b.statusPanel.wells[0].count);
		assertEquals(0, b.statusPanel.wells[1].count);
	}

	// b's stone where the mills 0-6-12 and 12-13-14 meet is taken: neither mill protects a stone
	// any more.
	@Test
	public void takingAStoneOfTwoMillsUnmarksBoth() throws Exception
	{
		click(a, 23);
		both(23, 0);
		for (Mle side : new Mle[] { a, b })
			TwoPlayers.onEdt(() -> {
				MorrisBoard m = side.board;
				java.util.Arrays.fill(m.owners, -1);
				for (int point : new int[] { 3, 9 }) m.owners[point] = 0;
				for (int point : new int[] { 0, 6, 12, 13, 14 }) {
					m.owners[point] = 1;
					m.removable[point] = true;
				}
				m.placed[0] = 2;
				m.placed[1] = 5;
				m.myTurn = m.player == 0;
			});
		click(a, 15);                         // a closes the mill 3-9-15
		both(15, 0);
		click(a, 12);
		TwoPlayers.waitFor(() -> !a.board.removable[12] && !b.board.removable[12]);
		for (Mle side : new Mle[] { a, b })
			for (int point : new int[] { 0, 6, 13, 14 }) assertFalse(side.board.removable[point]);
	}
}
