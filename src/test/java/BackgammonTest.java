/*
 * Two Backgammon modules, started through TwoPlayers, are driven by menu presses, dialog answers
 * and mouse events on the board, and each step waits until both boards agree. One test plays an
 * opening move and a gammon resign. The other calls the private winMultiplier through reflection
 * on hand-filled point arrays and checks isInsideBoard at the board's edge.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import calronix.backgammon.Backgammon;
import calronix.backgammon.BackgammonBoard;
import ralrovia.IMod;

public class BackgammonTest
{
	TwoPlayers p;

	@After
	public void stop() throws Exception { if (p != null) p.stop(); }

	// A pixel of the board that pointAt reads as the given point.
	static int[] pixelOf(BackgammonBoard board, int point)
	{
		// Samples every fourth pixel of x 70..556 and y 30..378 and returns the first one pointAt
		// maps to the point. A press or release there always lands on the wanted point, and the
		// test fails if no sampled pixel maps to it.
		for (int y = 30; y < 380; y += 4)
			for (int x = 70; x < 560; x += 4)
				if (board.pointAt(x, y) == point) return new int[] { x, y };
		throw new AssertionError("no pixel for point " + point);
	}

	static void answerYes(Backgammon side) throws Exception
	{
		// The yes button is pressed only once the dialog exists and is showing on that side.
		TwoPlayers.waitFor(() -> side.board.dialog != null && side.board.dialog.isShowing());
		TwoPlayers.press(side.board.dialog.yesButton);
	}

	@Test
	public void openingRollMoveAndGammonResignOnBothSides() throws Exception
	{
		p = new TwoPlayers();
		IMod[] mods = p.start("backgammon");
		Backgammon a = (Backgammon)mods[0], b = (Backgammon)mods[1];
		assertEquals(0, a.board.myColor);    // the host's starting side plays player 0
		assertEquals(1, b.board.myColor);
		TwoPlayers.press(a.animationItems[0]);
		TwoPlayers.press(b.animationItems[0]);

		TwoPlayers.press(a.startItem);
		answerYes(b);
		// Either side may win the opening roll, so mover is whichever board has humanTurn. The
		// test asserts the dice differ.
		TwoPlayers.waitFor(() -> a.board.humanTurn || b.board.humanTurn);
		Backgammon mover = a.board.humanTurn ? a : b, other = mover == a ? b : a;
		assertFalse(other.board.humanTurn);
		assertTrue(mover.board.dice[0] != mover.board.dice[1]);

		// The mover drags a checker by its first die.
		BackgammonBoard m = mover.board;
		int color = m.myColor, die = m.diceUsed[0][0], from = -1, to = -1;
		// Looks for the first point f whose checkers (count in points[0], colour in points[1]) are
		// the mover's, with target t = f + die for colour 0 or f - die for colour 1. t must lie in
		// 0..23 and be empty, a single checker or the mover's own. For example, colour 0 with die
		// 3 gives f 0 and t 3. The loop stops once to is set.
		for (int f = 0; f < 24 && to < 0; f++) {
			int t = f + (color == 0 ? die : -die);
			if (m.points[0][f] > 0 && m.points[1][f] == color && t >= 0 && t < 24
					&& (m.points[0][t] <= 1 || m.points[1][t] == color)) { from = f; to = t; }
		}
		int[] down = pixelOf(m, from), up = pixelOf(m, to);
		TwoPlayers.mouse(m, java.awt.event.MouseEvent.MOUSE_PRESSED, down[0], down[1]);
		TwoPlayers.mouse(m, java.awt.event.MouseEvent.MOUSE_RELEASED, up[0], up[1]);
		final int target = to;
		// Waits until the other board shows the mover's colour on the target and both count arrays
		// are equal.
		TwoPlayers.waitFor(() -> other.board.points[1][target] == color
				&& Arrays.equals(a.board.points[0], b.board.points[0]));

		// Whoever moves now offers a gammon; the other accepts: 2 points to the other on both sides.
		TwoPlayers.waitFor(() -> a.board.humanTurn && a.board.state == BackgammonBoard.RUN
				|| b.board.humanTurn && b.board.state == BackgammonBoard.RUN);
		// The resign goes to whoever holds the turn once a board is back in RUN.
		Backgammon resigner = a.board.humanTurn ? a : b, winner = resigner == a ? b : a;
		TwoPlayers.press(resigner.resignItems[1]);
		answerYes(winner);
		// Both boards must reach END with 2 points for the winner's colour, and the resigner must
		// keep 0.
		TwoPlayers.waitFor(() -> a.board.state == BackgammonBoard.END && b.board.state == BackgammonBoard.END
				&& a.board.scores[winner.board.myColor] == 2 && b.board.scores[winner.board.myColor] == 2);
		assertArrayEquals(a.board.scores, b.board.scores);
		assertEquals(0, a.board.scores[resigner.board.myColor]);
	}

	@Test
	public void winMultiplierAndBoardArea() throws Exception
	{
		BackgammonBoard board = new BackgammonBoard();
		// getDeclaredMethod with setAccessible is needed because winMultiplier is not public.
		Method multiplier = BackgammonBoard.class.getDeclaredMethod("winMultiplier");
		multiplier.setAccessible(true);
		int[][] points = board.points;
		points[0][26] = 15;                  // player 0 has borne off all
		points[0][27] = 1;                   // player 1 has borne off one
		points[0][20] = 1; points[1][20] = 1;   // and still has one in player 0's home board
		// With one checker borne off by player 1 the result is 1. With none borne off and a
		// checker on point 20 it is 3. Moved to point 10 it is 2. With a checker on the bar (index
		// 25) it is 3 again.
		assertEquals(1, multiplier.invoke(board));
		points[0][27] = 0;
		assertEquals(3, multiplier.invoke(board));
		points[0][20] = 0; points[0][10] = 1; points[1][10] = 1;
		assertEquals(2, multiplier.invoke(board));
		points[0][25] = 1;                   // on the bar
		assertEquals(3, multiplier.invoke(board));

		// A pixel 2 inside the bottom-right corner is inside, and one 2 right of the board's width
		// is not.
		assertTrue(board.isInsideBoard(board.offsetX + board.boardWidth - 2, board.offsetY + board.boardHeight - 2));
		assertFalse(board.isInsideBoard(board.offsetX + board.boardWidth + 2, board.offsetY + 10));
	}
}
