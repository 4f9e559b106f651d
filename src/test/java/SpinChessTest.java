import static org.junit.Assert.*;

import java.awt.event.MouseEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import calronix.SpinChess;
import ralrovia.IMod;

public class SpinChessTest
{
	TwoPlayers p;
	SpinChess a, b;

	@Before
	public void start() throws Exception
	{
		p = new TwoPlayers();
		IMod[] mods = p.start("spinchess");
		a = (SpinChess)mods[0];
		b = (SpinChess)mods[1];
	}

	@After
	public void stop() throws Exception { p.stop(); }

	// a offers a game and b accepts: a plays white.
	void newGame() throws Exception
	{
		TwoPlayers.press(a.startItem);
		TwoPlayers.waitFor(() -> b.startOfferedByOpponent);
		TwoPlayers.press(b.startItem);
		TwoPlayers.waitFor(() -> a.isGameRunning() && b.isGameRunning() && a.panel.interactive);
	}

	// Points at a square ("e2") and clicks it, as seen from that side's turned board.
	static void click(SpinChess side, String square) throws Exception
	{
		int file = square.charAt(0) - 'a', rank = square.charAt(1) - '1';
		int col = side.isWhite() ? file : 7 - file, row = side.isWhite() ? 7 - rank : rank;
		int x = 16 + 45 * col + 22, y = 16 + 45 * row + 22;
		TwoPlayers.mouse(side.board, MouseEvent.MOUSE_MOVED, x, y);
		TwoPlayers.mouse(side.board, MouseEvent.MOUSE_PRESSED, x, y);
	}

	@Test
	public void moveArrivesOnTheOtherBoardAndInBothMoveLists() throws Exception
	{
		newGame();
		click(a, "e2");
		click(a, "e4");
		TwoPlayers.waitFor(() -> b.isMyTurn());
		assertEquals(0, b.board.board[3][1]);            // e2 empty on black's turned board
		assertEquals(6, b.board.board[3][3]);            // white pawn on e4
		assertEquals("e2 e4", a.info.myMoves.elementAt(0));
		assertEquals("e2 e4", b.info.myMoves.elementAt(0));
	}

	@Test
	public void capturingPromotionReadsTheSameInBothMoveLists() throws Exception
	{
		newGame();
		// A white pawn on g7, beside black's rook on h8, on both turned boards.
		TwoPlayers.onEdt(() -> { a.board.board[6][1] = 6; b.board.board[1][6] = 6; });
		click(a, "g7");
		click(a, "h8");
		TwoPlayers.mouse(a.board, MouseEvent.MOUSE_MOVED, 120, 196);   // the picker's first piece
		TwoPlayers.mouse(a.board, MouseEvent.MOUSE_PRESSED, 120, 196);
		TwoPlayers.waitFor(() -> b.isMyTurn());
		assertEquals(a.info.myMoves.elementAt(0), b.info.myMoves.elementAt(0));
	}

	@Test
	public void acceptedDrawEndsTheGameAndTheNextNeedsANewOffer() throws Exception
	{
		newGame();
		TwoPlayers.press(a.remisItem);
		TwoPlayers.waitFor(() -> b.remisOfferedByOpponent);
		TwoPlayers.press(b.remisItem);
		TwoPlayers.waitFor(() -> a.labels[19].equals(a.board.statusText));
		assertFalse(a.isGameRunning() || b.isGameRunning());
		assertEquals(b.labels[19], b.board.statusText);

		newGame();
		TwoPlayers.press(b.remisItem);
		TwoPlayers.waitFor(() -> a.remisOfferedByOpponent);
		assertTrue(a.isGameRunning() && b.isGameRunning());
		assertEquals(b.labels[17], b.board.statusText);

		TwoPlayers.press(b.quitItem);
		TwoPlayers.waitFor(() -> a.labels[3].equals(a.board.statusText));
		assertFalse(b.isVisible());
	}

	@Test
	public void aPawnThatSteppedOnceIsNotTakenEnPassant() throws Exception
	{
		newGame();
		// A white pawn on e6, on both turned boards.
		TwoPlayers.onEdt(() -> { a.board.board[4][2] = 6; b.board.board[3][5] = 6; });
		click(a, "a2");
		click(a, "a3");
		TwoPlayers.waitFor(() -> b.isMyTurn());
		click(b, "d7");
		click(b, "d6");                                   // one step, to beside the pawn on e6
		TwoPlayers.waitFor(() -> a.isMyTurn());
		click(a, "e6");
		click(a, "d7");
		assertTrue(a.isMyTurn());
		assertEquals(12, a.board.board[3][2]);            // black's pawn stays on d6
	}

	@Test
	public void scrollingDownKeepsTheNewestMoveInView() throws Exception
	{
		for (int i = 0; i < 51; i++) a.showInfo(i % 2, "m" + i);   // 26 white moves, white's last
		assertEquals(1, a.info.scrollOffset);
		TwoPlayers.mouse(a.info, MouseEvent.MOUSE_PRESSED, 50, 407);   // the down button
		TwoPlayers.mouse(a.info, MouseEvent.MOUSE_RELEASED, 50, 407);
		assertEquals(1, a.info.scrollOffset);
	}
}
