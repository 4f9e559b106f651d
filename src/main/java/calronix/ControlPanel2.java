/*
 * Stacks a TankGame component above a status label and turns mouse events on it into area
 * selections or board placements. Each of two sides holds hit rectangles from addHitArea, and side
 * chooses the set every test uses. Presses below the side's highest area go to selectArea, and
 * presses above go to placeAt. After each event, updateState passes a cursor code to
 * game.applyCursor only when it changes.
 */
package calronix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;

public class ControlPanel2 extends Panel {
	public Tanks game;
	public TankGame input;
	public Rectangle[][] hitAreas;
	public Label status = new Label();
	public int lastState = 0;
	public int mouseX = 0;
	public int mouseY = 0;
	public int[] minY, hitCount;
	public int hoverIndex = -1;
	public boolean interactive;
	public int side;

	public void setSide(int side) {
		this.side = side;
	}
	
	/**
	 * Returns the new index and raises the side's threshold when the area starts higher; each side
	 * has room for 20 areas.
	 */
	public int addHitArea(int x, int y, int w, int h) {
		hitAreas[side][hitCount[side]] = new Rectangle(x, y, w, h);
		if (minY[side] > y) minY[side] = y;
		hitCount[side]++;
		return hitCount[side]-1;
	}

	private boolean hitTest(int i) {
		return (hitAreas[side][i].inside(mouseX, mouseY));
	}

	public void drawHitArea(int i, Color c, Graphics g) {
		g.setColor(c);
		Rectangle s = hitAreas[side][i];
		if (s != null) g.drawRect(s.x, s.y, s.width-1, s.height-1);
	}
	
	public void setInteractive(boolean truth) {
		interactive = truth;
	}
	
	/**
	 * Events on other components are skipped, yet true is returned for them too.
	 */
	public boolean handleEvent(Event evt) {
		if (evt.target == input) {
		int i;

			mouseX = evt.x;
			mouseY = evt.y;
			switch (evt.id) {
				case Event.MOUSE_DOWN:
					if (mouseY > minY[side]) {
						int lastHover = hoverIndex;
						hoverIndex = -1;
						for (i=0;i<hitCount[side];i++) {
							if (hitTest(i)) {
								hoverIndex = i;
								break;
							}
						}
						// After the loop, i is the hit index, or hitCount when nothing was hit. So
						// in interactive mode, area 0 or a side with no areas selects nothing.
						if (interactive && i==0) break;
						input.selectArea(hoverIndex, side);
					}
					else { // click on the board
						if (game.isGameActive() && game.isMyTurn() && !interactive) {
							input.placeAt(game.getMyIndex(), mouseX, mouseY, true);
						}
					}
					break;
				case Event.MOUSE_UP:
					if (hoverIndex != -1) {
						// Releasing clears the selection, except area 0 in interactive mode.
						if (!interactive || hoverIndex != 0) input.selectArea(-1, side);
						hoverIndex = -1;
					}
					break;
				case Event.MOUSE_DRAG:
					if (game.isGameActive() && game.isMyTurn() && !interactive) {
						input.placeAt(game.getMyIndex(), mouseX, mouseY, true);
					}
					break;
				default:
					break;
			}
			updateState();
		}
			
		return true; // We processed the event
	}

	/**
	 * Code 0 is the default. During a game, y of 300 or more checks areas; above that, placeAt
	 * returning true with its last argument false gives the crosshair.
	 */
	private void updateState() {
		int i;
		int state = 0;

		if (!game.isGameActive()) {
			if (!interactive) {
				for (i=0;i<hitCount[side];i++) {
					if (hitTest(i)) {
						state = 12; // hand cursor
						break;
					}
				}
			}
			else state = 3; // wait cursor
		}
		else {	
			if (mouseY >= 300) {
				for (i=0;i<hitCount[side];i++) {
					if (hitTest(i)) {
						state = 12; // hand cursor
						break;
					}
				}
			}
			else if (game.isMyTurn()) {
				if (input.placeAt(game.getMyIndex(), mouseX, mouseY, false)) state = 1; // crosshair cursor
			}
			else if (game.isGameActive()) {
				state = 3; // wait cursor
			}
		}
		if (state != lastState) {
			lastState = state;
			game.applyCursor(state);
		}
	}

	public void setStatus(String text) {
		status.setText(text);
		updateState();
	}
	
	public ControlPanel2(Tanks creator, TankGame input) {
		super();
		game = creator;
		this.input = input;
		status.setFont(new Font("Helvetica", Font.PLAIN, 12));
		setLayout(new BorderLayout(0, 0));
		add("North", this.input);
		add("South", status);
		hitCount = new int[2];
		hitAreas = new Rectangle[2][20];
		hitCount[0] = 0;
		hitCount[1] = 0;
		minY = new int[2];
		// Until an area is added, only presses below y 500 reach the area branch.
		minY[0] = 500;
		minY[1] = 500;
	}
}
