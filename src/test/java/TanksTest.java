import static org.junit.Assert.*;

import java.awt.event.MouseEvent;

import org.junit.After;
import org.junit.Test;

import calronix.TankGame;
import calronix.Tanks;
import ralrovia.IMod;

public class TanksTest
{
	TwoPlayers p;

	@After
	public void stop() throws Exception { p.stop(); }

	static void press(Tanks side, int x, int y) throws Exception
	{
		TwoPlayers.mouse(side.board, MouseEvent.MOUSE_PRESSED, x, y);
	}

	static void release(Tanks side, int x, int y) throws Exception
	{
		TwoPlayers.mouse(side.board, MouseEvent.MOUSE_RELEASED, x, y);
	}

	Tanks a, b;

	// Both players press start.
	void join() throws Exception
	{
		p = new TwoPlayers();
		IMod[] mods = p.start("tanks");
		a = (Tanks)mods[0];
		b = (Tanks)mods[1];
		TwoPlayers.waitFor(() -> !a.board.initPending && !b.board.initPending);
		press(a, 240, 260);   // start
		TwoPlayers.waitFor(() -> a.joined);
		press(b, 240, 260);
	}

	// Once the round runs: the player who moves first, who has tank 0.
	Tanks first() throws Exception
	{
		TwoPlayers.waitFor(() -> a.isGameActive() && b.isGameActive());
		Tanks first = a.getMyIndex() == 0 ? a : b;
		TwoPlayers.waitFor(() -> first.isMyTurn() && first.board.stateFlags == 0);
		return first;
	}

	// The first player aims straight up and fires: the shell falls back on its own tank.
	static void fireUp(Tanks first) throws Exception
	{
		press(first, first.board.tankX[0], first.board.tankY[0] - 45);
		press(first, 50, 315);
		release(first, 50, 315);
	}

	@Test
	public void bothStartAShotHurtsTheSameTankOnBothSidesAndATankStopsAtTheEdge() throws Exception
	{
		join();
		// The window paints at once while the round's ground is still being drawn.
		TwoPlayers.waitFor(() -> a.board.boardReady);
		long start = System.currentTimeMillis();
		TwoPlayers.onEdt(() -> a.board.paint(a.board.getGraphics()));
		assertTrue(!a.isGameActive() && System.currentTimeMillis() - start < 1000);

		Tanks first = first(), second = first == a ? b : a;
		fireUp(first);
		TwoPlayers.waitFor(() -> second.isMyTurn());
		assertTrue(first.board.getHealth(0) < 100);
		assertEquals(first.board.getHealth(0), second.board.getHealth(0));
		assertEquals(100, second.board.getHealth(1));

		// The second tank stands on ground falling away to the right edge and is driven right.
		for (int x = 380; x < 500; x++) second.board.terrain[x] = 150 + (x - 380) * 2;
		TwoPlayers.waitFor(() -> second.board.stateFlags == 0);
		press(second, 160, 315);
		Thread.sleep(2000);
		release(second, 160, 315);
		TwoPlayers.waitFor(() -> second.board.stateFlags == 0);
		assertTrue(second.board.thread.isAlive());
		assertTrue("" + second.board.tankX[1], second.board.tankX[1] >= 487 && second.board.tankX[1] < 490);
	}

	@Test
	public void aMineHurtsOnlyTheTankBesideAnOldMine() throws Exception
	{
		join();
		Tanks first = first(), second = first == a ? b : a;
		for (Tanks side : new Tanks[] { a, b })
			TwoPlayers.onEdt(() -> {
				TankGame board = side.board;   // an old mine beside tank 0
				board.markX[0] = board.tankX[0];
				board.markY[0] = board.tankY[0];
				board.markLife[0] = 3;
				board.markOwner[0] = 1;
				board.markCount = 1;
			});
		press(first, 330, 315);   // the mine
		release(first, 330, 315);
		fireUp(first);
		TwoPlayers.waitFor(() -> second.isMyTurn());
		assertTrue(first.board.getHealth(0) < 100);
		assertEquals(100, first.board.getHealth(1));
		assertEquals(100, second.board.getHealth(1));
	}
}
