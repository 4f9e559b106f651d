import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import calronix.Reversi;
import ralrovia.IMod;

public class ReversiTest
{
	TwoPlayers p;
	Reversi a, b;

	@Before
	public void start() throws Exception
	{
		p = new TwoPlayers();
		IMod[] mods = p.start("reversi");
		a = (Reversi)mods[0];
		b = (Reversi)mods[1];
	}

	@After
	public void stop() throws Exception { p.stop(); }

	// a challenges, b accepts: a has turn 0 and moves first.
	void newGame() throws Exception
	{
		TwoPlayers.press(a.newGameItem);
		TwoPlayers.waitFor(() -> b.challengePending);
		TwoPlayers.press(b.newGameItem);
		TwoPlayers.waitFor(() -> a.labels[1].equals(a.statusBar.statusLabel.getText()));
	}

	// Places a disc on the cell in column x, row y and waits until both boards have it.
	void play(Reversi side, int x, int y) throws Exception
	{
		TwoPlayers.click(side.board, 25 + 30 * x, 20 + 30 * y);
		TwoPlayers.waitFor(() -> a.board.board[x][y] != -1 && b.board.board[x][y] != -1
			&& (!a.isGameInProgress() || !a.statusBar.locked && !b.statusBar.locked));
	}

	@Test
	public void discsFlipOnBothSidesAndASecondGamePlays() throws Exception
	{
		newGame();
		play(a, 3, 2);
		assertEquals(0, b.board.board[3][3]);   // flipped on b's board too
		play(b, 2, 3);
		play(a, 1, 2);
		play(b, 3, 5);
		play(a, 3, 6);
		play(b, 4, 5);
		play(a, 5, 4);   // neither side can move any more
		TwoPlayers.waitFor(() -> a.labels[a.board.scores[0] > a.board.scores[1] ? 12 : 13].equals(a.statusBar.statusLabel.getText())
				&& b.labels[b.board.scores[1] > b.board.scores[0] ? 12 : 13].equals(b.statusBar.statusLabel.getText()));
		assertArrayEquals(a.board.scores, b.board.scores);

		newGame();
		play(a, 3, 2);
		assertEquals(0, b.board.board[3][3]);
		play(b, 2, 3);
		assertEquals(1, a.board.board[2][3]);
	}

	@Test
	public void closingTheWindowEndsTheBoardsThread() throws Exception
	{
		TwoPlayers.close(a);
		a.board.thread.join(5000);
		assertFalse(a.board.thread.isAlive());
	}
}
