/*
 * Two Connect4 modules play games started by a request from a and an accept from b. Moves are
 * clicks over a column, alternating a and b. Each test checks that both boards report the same
 * winner, for four in a row and for the last piece of a full board after a resigned game.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import calronix.Connect4;
import ralrovia.IMod;

public class Connect4Test
{
	TwoPlayers p;
	Connect4 a, b;
	/**
	 * Counts the moves since newGame: even means a clicks, odd means b.
	 */
	int turn;

	@Before
	public void start() throws Exception
	{
		p = new TwoPlayers();
		IMod[] mods = p.start("connect4");
		a = (Connect4)mods[0];
		b = (Connect4)mods[1];
	}

	@After
	public void stop() throws Exception { p.stop(); }

	// a asks for a game and b accepts: a is player 0 and opens.
	void newGame() throws Exception
	{
		TwoPlayers.press(a.panel.primaryButton);
		TwoPlayers.waitFor(() -> b.incomingRequest);
		TwoPlayers.press(b.panel.primaryButton);
		TwoPlayers.waitFor(() -> a.yourTurnMessage.equals(a.panel.statusLabel.getText()));
		turn = 0;
	}

	// Drops pieces in the given columns, a and b in turn, each landing on both boards.
	void play(int... columns) throws Exception
	{
		for (int column : columns) {
			// turn is incremented only when other is chosen, so the next iteration swaps the
			// sides.
			Connect4 me = turn % 2 == 0 ? a : b, other = turn++ % 2 == 0 ? b : a;
			// The click x is 25 + 40 * column, so column 2 gives 105. y 30 is the top of the
			// board.
			TwoPlayers.click(me.board, 25 + 40 * column, 30);
			// The next click waits for the other side's turn or the end of the game.
			TwoPlayers.waitFor(() -> other.isMyTurn() || !other.gameRunning);
		}
	}

	@Test
	public void fourInARowWinsOnOneSideAndLosesOnTheOther() throws Exception
	{
		newGame();
		play(0, 1, 0, 1, 0);
		// The first piece in column 0 sits at grid[0][5] as 1 (a's). b's first piece in column 1
		// sits at grid[1][5] as 2.
		assertEquals(1, b.board.grid[0][5]);
		assertEquals(2, a.board.grid[1][5]);
		play(1, 0);
		TwoPlayers.waitFor(() -> !a.gameRunning && !b.gameRunning);
		assertEquals(0, a.board.winner);   // player 0 is a: a won, b lost
		assertEquals(0, b.board.winner);
	}

	@Test
	public void afterAResignTheFullBoardGameIsWonWithTheLastPiece() throws Exception
	{
		newGame();
		play(0, 1, 2, 3);
		TwoPlayers.press(a.panel.resignButton);
		TwoPlayers.waitFor(() -> !b.gameRunning);
		newGame();
		// 41 pieces leave the game running. The 42nd, at turn index 41, is odd and so is b's. It
		// wins, so winner is 1 on both boards.
		play(4, 6, 0, 2, 6, 5, 1, 2, 5, 2, 3, 4, 1, 1, 4, 0, 3, 5, 5, 6, 2, 4, 3, 0, 1, 3, 1, 5, 0, 1, 3, 0, 2, 6, 2, 4, 3, 0, 4, 6, 6);
		assertTrue(a.gameRunning && b.gameRunning);
		play(5);
		TwoPlayers.waitFor(() -> !a.gameRunning && !b.gameRunning);
		assertEquals(1, a.board.winner);
		assertEquals(1, b.board.winner);
	}
}
