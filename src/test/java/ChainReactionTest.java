import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import calronix.ChainReaction;
import ralrovia.IMod;

public class ChainReactionTest
{
	TwoPlayers p;

	@After
	public void stop() throws Exception { p.stop(); }

	// A click on the cell in column c, row r of the board.
	static void play(ChainReaction side, int c, int r) throws Exception
	{
		TwoPlayers.click(side.board, 26 + 50 * c, 85 + 50 * r);
	}

	@Test
	public void ownCellsTakeOrbsAndAChainThatTakesTheLastEnemyCellWins() throws Exception
	{
		p = new TwoPlayers();
		IMod[] mods = p.start("chainreaction");
		ChainReaction a = (ChainReaction)mods[0], b = (ChainReaction)mods[1];
		TwoPlayers.waitFor(() -> a.board.running && b.board.running);
		play(a, 0, 0);   // no game yet: a asks
		TwoPlayers.waitFor(() -> b.incomingRequest);
		play(b, 0, 0);   // b accepts and moves second
		TwoPlayers.waitFor(() -> a.yourTurnMessage.equals(a.sidePanel.statusLabel.getText()));
		assertEquals(1, a.getPlayer());

		play(a, 0, 0);
		TwoPlayers.waitFor(() -> b.ownMove());
		assertEquals(1, b.board.orbs[0].progress);
		assertEquals(0, b.board.orbs[0].frame);

		play(b, 0, 0);   // a's cell
		assertEquals(b.illegalMoveMessage, b.sidePanel.statusLabel.getText());
		assertTrue(b.ownMove());
		play(b, 0, 1);
		TwoPlayers.waitFor(() -> a.ownMove());
		assertEquals(1, a.board.orbs[6].frame);

		play(a, 0, 0);   // its own cell again: it bursts and takes b's only cell
		TwoPlayers.waitFor(() -> a.wonMessage.equals(a.sidePanel.statusLabel.getText()));
		TwoPlayers.waitFor(() -> b.lostMessage.equals(b.sidePanel.statusLabel.getText()));
		assertEquals(0, b.board.orbs[6].frame);
	}
}
