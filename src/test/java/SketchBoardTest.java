/*
 * Two SketchBoard modules draw on BufferedImage canvases. Palette clicks pick a tool or colour,
 * drags draw, and the test reads pixels on the other side. A raw line sent through the host's
 * output also shows that a drawing arriving with a freshly opened board is kept.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import calronix.SketchBoard;
import ralrovia.IMod;

public class SketchBoardTest
{
	TwoPlayers p;
	SketchBoard a, b;

	@Before
	public void start() throws Exception
	{
		p = new TwoPlayers();
		IMod[] mods = p.start("sketch");
		a = (SketchBoard)mods[0];
		b = (SketchBoard)mods[1];
		// Drawing waits until both canvases have a buffer to paint into and read from.
		TwoPlayers.waitFor(() -> a.canvas.buffer != null && b.canvas.buffer != null);
	}

	@After
	public void stop() throws Exception { p.stop(); }

	int pixel(SketchBoard s, int x, int y)
	{
		// Masking drops the alpha byte, so white reads 0xFFFFFF and black 0.
		return ((BufferedImage)s.canvas.buffer).getRGB(x, y) & 0xFFFFFF;
	}

	@Test
	public void lineAndClearReachTheOtherSide() throws Exception
	{
		TwoPlayers.click(a.palette, 40, 10);   // tool 5, line
		TwoPlayers.drag(a.canvas, 50, 50, 150, 50);
		// The line runs along y 50 from x 50 to 150. Its midpoint turns black on b while 10 pixels
		// below stays white.
		TwoPlayers.waitFor(() -> pixel(b, 100, 50) == 0);
		assertEquals(0xFFFFFF, pixel(b, 100, 60));

		TwoPlayers.press(b.clearItem);
		// Clearing on b whitens a's canvas as well.
		TwoPlayers.waitFor(() -> pixel(a, 100, 50) == 0xFFFFFF);
		assertEquals(0xFFFFFF, pixel(b, 100, 50));
	}

	@Test
	public void otherSideDrawsInThePickedColour() throws Exception
	{
		// Colour swatches start at y 148 and are 16 high, so y 185 falls in swatch 2.
		TwoPlayers.click(a.palette, 15, 148 + 2 * 16 + 5);   // red
		TwoPlayers.click(a.palette, 40, 40);                 // tool 6, filled rectangle
		TwoPlayers.drag(a.canvas, 20, 20, 60, 60);
		TwoPlayers.waitFor(() -> pixel(b, 40, 40) == 0xFF0000);
	}

	@Test
	public void paletteHitsTheCellUnderThePointer() throws Exception
	{
		// y 194 is the last row of swatch 2. y 370 falls in swatch 13, which spans 356..371.
		TwoPlayers.click(a.palette, 15, 148 + 2 * 16 + 14);  // last pixels of the red swatch
		assertEquals(2, a.palette.colorIndex);
		TwoPlayers.click(a.palette, 15, 370);                // bottom of the last swatch
		assertEquals(13, a.palette.colorIndex);
		TwoPlayers.click(a.palette, 40, 29);                 // bottom of the line tool
		assertEquals(5, a.palette.selectedTool);
		TwoPlayers.click(a.palette, 40, 144);                // bottom of the eraser
		assertEquals(9, a.palette.selectedTool);
	}

	@Test
	public void aDrawingThatArrivesWithANewBoardIsKept() throws Exception
	{
		p.host.command("sketch");                         // both open a new board
		// The host writes straight to player two a line built from enc of 50, 50, 150 and 50. The
		// new board must still show the line's midpoint.
		p.host.outs[1].println("oplayer1#a" + a.enc(50) + a.enc(50) + a.enc(150) + a.enc(50));
		TwoPlayers.waitFor(() -> {
			// The new board is looked up under player1 in player two's modules and must be a
			// different instance from b.
			SketchBoard fresh = (SketchBoard)p.two.modules.get("player1");
			return fresh != b && fresh != null && fresh.canvas != null && fresh.canvas.buffer != null
					&& pixel(fresh, 100, 50) == 0;
		});
	}
}
