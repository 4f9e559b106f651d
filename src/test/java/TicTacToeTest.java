/*
 * Two TicTacToe modules alternate clicks on cell components, a first. Each move waits until the
 * mark reaches the other side. The tests check win and lose texts on both sides for a row win and
 * for a win on the ninth move.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import calronix.TicTacToe;
import ralrovia.IMod;

public class TicTacToeTest
{
	TwoPlayers p;
	TicTacToe a, b;
	/**
	 * Counts moves across play calls: even means a, odd means b.
	 */
	int turn;

	@Before
	public void start() throws Exception
	{
		p = new TwoPlayers();
		IMod[] mods = p.start("tictactoe");
		a = (TicTacToe)mods[0];
		b = (TicTacToe)mods[1];
	}

	@After
	public void stop() throws Exception { p.stop(); }

	// Plays {row, column} cells, a and b in turn, each arriving on the other side first.
	void play(int[][] moves) throws Exception
	{
		for (int[] move : moves) {
			// turn is incremented as other is picked, so the next move swaps sides.
			TicTacToe me = turn % 2 == 0 ? a : b, other = turn++ % 2 == 0 ? b : a;
			int r = move[0], c = move[1];
			TwoPlayers.click(me.board.cells[r][c], 5, 5);
			// The next click waits until the mark has reached the other side.
			TwoPlayers.waitFor(() -> other.board.cells[r][c].hasPiece());
		}
	}

	@Test
	public void clickShowsMarkOnOtherSideAndThreeInARowWins() throws Exception
	{
		play(new int[][] { {0, 0} });
		// a's mark reads as piece 0.
		assertEquals(0, b.board.cells[0][0].getPiece());
		play(new int[][] { {1, 0}, {0, 1}, {1, 1}, {0, 2} });
		assertEquals(p.one.getProperty("mods.win"), a.status.text);
		TwoPlayers.waitFor(() -> p.one.getProperty("mods.lose").equals(b.status.text));
	}

	@Test
	public void winningLastMoveIsAWin() throws Exception
	{
		// a plays 00, 02, 11, 21 and 22, so the ninth move fills the board and closes the diagonal
		// 00-11-22, which counts as a win, not a draw.
		play(new int[][] { {0, 0}, {0, 1}, {0, 2}, {1, 0}, {1, 1}, {1, 2}, {2, 1}, {2, 0}, {2, 2} });
		assertEquals(p.one.getProperty("mods.win"), a.status.text);
		TwoPlayers.waitFor(() -> p.one.getProperty("mods.lose").equals(b.status.text));
	}
}
