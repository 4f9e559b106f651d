import static org.junit.Assert.*;

import java.awt.event.MouseEvent;

import org.junit.After;
import org.junit.Test;

import calronix.battleship.BoardPanel;
import calronix.battleship.Ship;
import ralrovia.IMod;

public class BattleshipTest
{
	TwoPlayers p;

	@After
	public void stop() throws Exception { p.stop(); }

	static void pressStart(Ship side) throws Exception
	{
		TwoPlayers.mouse(side.board, MouseEvent.MOUSE_PRESSED, 460, 325);
		TwoPlayers.mouse(side.board, MouseEvent.MOUSE_RELEASED, 460, 325);
	}

	// Drags the first ship of the tray to column 0 of the given row of the own grid.
	static void placeFirstShip(Ship side, int row) throws Exception
	{
		BoardPanel b = side.board;
		int y = b.gridY + 8 + b.cellSize * row;
		TwoPlayers.mouse(b, MouseEvent.MOUSE_PRESSED, 24, 22);
		TwoPlayers.mouse(b, MouseEvent.MOUSE_DRAGGED, b.oppGridX + 8, y);
		TwoPlayers.mouse(b, MouseEvent.MOUSE_RELEASED, b.oppGridX + 8, y);
	}

	// Fires at a cell of the opponent's grid and waits until the answer gives the turn away.
	static void fire(Ship side, Ship other, int x, int y) throws Exception
	{
		BoardPanel b = side.board;
		TwoPlayers.mouse(b, MouseEvent.MOUSE_PRESSED, b.myGridX + 12 + b.cellSize * x, b.gridY + 12 + b.cellSize * y);
		TwoPlayers.waitFor(() -> side.board.oppGrid.grid.getState(x, y) != 0 && (other.board.myTurn || other.board.oppState == 4));
	}

	@Test
	public void fleetsPlacedShotsShownAndSinkingAllWins() throws Exception
	{
		p = new TwoPlayers();
		IMod[] mods = p.start("battleship");
		Ship a = (Ship)mods[0], b = (Ship)mods[1];
		pressStart(a);
		TwoPlayers.waitFor(() -> b.board.myState == 3);
		pressStart(b);
		TwoPlayers.waitFor(() -> a.board.myState == 0 && a.board.myTurn);

		int[] rows = { 0, 2, 4, 6, 8, 10 }, sizes = { 1, 2, 3, 3, 4, 5 };
		for (int row : rows) {
			placeFirstShip(a, row);
			placeFirstShip(b, row);
		}
		assertEquals(6, a.board.myGrid.placements.size());
		assertEquals(6, b.board.myGrid.placements.size());
		pressStart(a);   // ready first: a fires first
		pressStart(b);
		TwoPlayers.waitFor(() -> a.board.oppState == 2 && b.board.oppState == 2 && a.board.myTurn);

		fire(a, b, 0, 2);
		assertEquals(2, b.board.myGrid.grid.getState(0, 2));   // a hit on both sides
		assertEquals(2, a.board.oppGrid.grid.getState(0, 2));
		fire(b, a, 10, 1);
		assertEquals(1, a.board.myGrid.grid.getState(10, 1));  // a miss on both sides
		assertEquals(1, b.board.oppGrid.grid.getState(10, 1));

		int water = 2;   // column 10 from row 2 on, then column 9: all water
		for (int i = 0; i < rows.length; i++)
			for (int x = 0; x < sizes[i]; x++) {
				if (rows[i] == 2 && x == 0) continue;
				fire(a, b, x, rows[i]);
				if (rows[i] < 10 || x < 4) fire(b, a, 10 - water / 11, water++ % 11);
			}
		TwoPlayers.waitFor(() -> a.board.messagePanel.messages.contains(a.getLocalized("win")));
		assertTrue(b.board.messagePanel.messages.contains(b.getLocalized("lose")));
		assertTrue(a.board.oppGrid.placements.size() == 6);   // every sunk ship shown to the winner

		TwoPlayers.close(b);
		TwoPlayers.waitFor(() -> a.board.messagePanel.messages.contains(a.getLocalized("leave")));
	}
}
