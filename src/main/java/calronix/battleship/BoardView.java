/*
 * Connects one BoardGrid to the screen and to the game. It keeps a list of ship placements whose
 * index matches the ship id stored in the grid, handles clicks according to the board mode, and
 * paints the board. In mode 0 a click lifts a placed ship into the DragPiece and removes it; in
 * mode 1 a click on an untouched cell goes to BoardPanel.fireShot; mode 2 ignores clicks. fire
 * applies an incoming shot, reports the resulting state and any sinking back to BoardPanel, and
 * checks for a lost game.
 */
package calronix.battleship;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Vector;

public class BoardView
{
    // Variables

    public int cellSize;
    /**
     * Grid area in pixels, columns times cellSize by rows times cellSize; it is returned as both
     * the minimum and the preferred size.
     */
    public Dimension gridPixelSize;

    public Image[] cellImages;
    public int margin = 6;

    /**
     * Holds ShipPlacement objects; for ships added through tryPlaceShip, the index in this list is
     * the id written into the grid.
     */
    public Vector placements = new Vector(); // Placed ships

    /**
     * 0 is placement, 1 is game and 2 is locked, as handled in mouseDown.
     */
    public int mode = 0; // Active game mode

    public BoardGrid grid;
    public BoardPanel game;
    public Component observer = null;
    public DragPiece dragger;
    public Color lineColor;

    // Functions
    public Dimension minimumSize() {
        return gridPixelSize;
    }

    public Dimension preferredSize() {
        return minimumSize();
    }

    public boolean mouseDown(Event event, int x, int y) {
        // Board locked
        if (this.mode == 2) return true;

        int cell_x, cell_y, offset_x, offset_y;

        // Removes the 2-pixel frame offset that paint applies with translate(2, 2). Example with
        // cellSize 20: x 45 gives 43, which is cell 2, 3 pixels in.
        int mouse_x = x - 2;
        int mouse_y = y - 2;

        cell_x = mouse_x / this.cellSize;
        cell_y = mouse_y / this.cellSize;

        // Clicks past the last column or row are consumed without any action.
        if (cell_x >= grid.getColumns() || cell_y >= grid.getRows()) {
            return true;
        }

        int cur_ship_id;

        cur_ship_id = this.grid.getShipId(cell_x, cell_y);

        if (cur_ship_id != -1 && this.mode == 0) {
            // Placement mode: pick up the clicked ship
            ShipPlacement cur_ship = (ShipPlacement)this.placements.elementAt(cur_ship_id);

            // Set dragger images
            this.dragger.setImage(cur_ship.image);
            this.dragger.setImageOrg(cur_ship.imageOrg);
            // Set dragger size
            this.dragger.setSize(cur_ship.width, cur_ship.height);
            // Set ship type
            this.dragger.pieceType = cur_ship.size;
            // Set orientation
            this.dragger.orientation = cur_ship.orientation;

            // Distance from the ship's top-left pixel to the mouse, so the piece stays under the
            // cursor at the same grip point. Example: a ship at x 1, a click in cell 2, 3 pixels
            // in, cellSize 20: (2 - 1) * 20 + 3 = 23.
            offset_x = (cell_x - cur_ship.x) * this.cellSize + mouse_x % this.cellSize;
            offset_y = (cell_y - cur_ship.y) * this.cellSize + mouse_y % this.cellSize;

            // Set position
            this.dragger.setPos(event.x - offset_x + 1, event.y - offset_y + 1);
            // Set handle
            this.dragger.setHandle(offset_x, offset_y);
            // Set mouse position
            this.dragger.setMouse(event.x, event.y);
            // Make dragger visible
            this.dragger.setVisible(true);
            // Enable dragging immediately
            this.dragger.setDraggable(true);

            // Remember where the piece came from
            this.dragger.savedY = cur_ship_id;
            // savedX 1 marks a piece taken from the board, with savedY holding its placement
            // index; the tray uses savedX 0 with a tray index.
            this.dragger.savedX = 1;

            // Delete from board
            this.removeShip(cur_ship_id);
        } else if (this.mode == 1 && this.grid.getState(cell_x, cell_y) == 0) {
            // Game mode: fire at an untouched cell
            this.game.myTurn = false;
            // Reached only in mode 1 for a cell still at state 0, so repeat clicks on cells
            // already shot do nothing; myTurn goes false before fireShot runs.
            this.game.fireShot(cell_x, cell_y);
        }

        return true;
    }

    public void fire(int x, int y)
    {
        // The boolean from shoot is ignored, so a repeat shot reports the cell's existing state
        // unchanged.
        this.grid.shoot(x, y);
        this.game.placeShip(x, y, this.grid.getState(x, y));

        // Ship sunk?
        int cur_ship_id = this.grid.getShipId(x, y);

        if (cur_ship_id != -1) {
            // The grid id is used as a list index, which holds for ships placed with tryPlaceShip
            // or renumbered by removeShip.
            ShipPlacement cur_ship = (ShipPlacement)this.placements.elementAt(cur_ship_id);

            // markSunk succeeds only once every cell of the ship is a hit, so the sinking steps
            // below run once per ship.
            if (this.grid.markSunk(cur_ship.x, cur_ship.y, cur_ship.size, cur_ship.orientation)) {
                cur_ship.sunk = true;
                this.game.requestShipMove(cur_ship.x, cur_ship.y, cur_ship.size, cur_ship.orientation, 0);

                // Check is game lost
                int sunk_cnt = 0;
                // The loop stops at the first ship still afloat, so sunk_cnt reaches the list size
                // only when every ship is sunk. Example: with three ships and the second one
                // afloat, sunk_cnt ends at 1.
                for (int i = 0; i < this.placements.size(); i++) {
                    if (!((ShipPlacement)this.placements.elementAt(i)).sunk) break;
                    sunk_cnt++;
                }

                if (sunk_cnt == this.placements.size()) {
                    this.game.onGameLost("w");
                }
            }
        }

        // Set whether or not the shot hit or sank a ship.
        this.game.myTurn = true;
    }

    public void setCell(int x, int y, int state)
    {
        grid.setState(x, y, state);
    }

    public boolean placeShip(int x, int y, int size, int orientation, Image image, int ship_type, int dragger_orientation, Image draggerImage)
    {
        ShipPlacement newShip = new ShipPlacement(x, y, size, orientation, image, ship_type, dragger_orientation, draggerImage);
        this.placements.addElement(newShip);

        // The grid id written is the list size after the add, for example 1 for the first
        // placement; the method returns true whatever placeSunk returns.
        this.grid.placeSunk(x, y, size, orientation, this.placements.size());

        return true;
    }

    /*
        x: 0..
        y: 0..
        size: 1..
        orientation: 0 horizontal, otherwise vertical
    */
    public boolean tryPlaceShip(int size, int x, int y, int orientation, Image image, int ship_type, int dragger_orientation, Image draggerImage)
    {
        // The id passed is the current list size, which is the index the new placement gets on the
        // next line, so grid id and list index stay equal; nothing is added when the grid refuses
        // the cells.
        if (grid.placeShip(size, x, y, orientation, this.placements.size())) {
            ShipPlacement cur_ship = new ShipPlacement(x, y, size, orientation, image, ship_type, dragger_orientation, draggerImage);
            this.placements.addElement(cur_ship);
            return true;
        } else {
            return false;
        }
    }

    public boolean removeShip(int _index)
    {
        // An index at or past the list size returns false and changes nothing.
        if (this.placements.size() > _index) {
            // Remove from vector
            this.placements.removeElementAt(_index);

            // Clear grid ships
            this.grid.clearShips();

            // Re-add all ships (recalculate ids)
            ShipPlacement cur;
            // Removing shifts every later placement down by one, so all ids are cleared and
            // rewritten from the new indices. Example: removing index 1 of three ships turns the
            // old id 2 into 1. Shot states are left as they are.
            for (int i = 0; i < this.placements.size(); i++) {
                cur = (ShipPlacement)this.placements.elementAt(i);
                this.grid.placeShip(cur.size, cur.x, cur.y, cur.orientation, i);
            }

            return true;
        }

        return false;
    }

    public void paint(Graphics g)
    {
        // The frame is the grid plus 5 pixels: a 2-pixel border on each side plus the 1-pixel cell
        // inset. Example: 10 columns at 20 pixels give 205.
        int grid_x = (this.grid.getColumns() * this.cellSize) + 5;
        int grid_y = (this.grid.getRows() * this.cellSize) + 5;

        // Draw grid bounds
        g.setColor(Color.gray);
        g.drawLine(1, 0, grid_x - 2, 0);
        g.drawLine(0, 1, 0, grid_y - 2);

        g.setColor(Color.white);
        g.drawLine(1, grid_y - 1, grid_x - 2, grid_y - 1);
        g.drawLine(grid_x - 1, 1, grid_x - 1, grid_y - 2);

        // Draw grid border
        g.setColor(Color.black);
        g.drawRect(1, 1, grid_x - 3, grid_y - 3);

        g.setColor(this.lineColor);
        g.drawLine(2, 2, grid_x - 3, 2);
        g.drawLine(2, 2, 2, grid_y - 3);

        // Cell and ship coordinates below are relative to this offset, which mouseDown undoes by
        // subtracting 2.
        g.translate(2, 2);

        // Draw cells

        Image cellImage;

        for (int y = 0; y < this.grid.getRows(); y++) {
            for (int x = 0; x < this.grid.getColumns(); x++) {
                // Get image based on grid state
                if (this.grid.getState(x, y) == 0) {
                    // Only sea uses image 0; missed, hit and sunk cells all get image 1 as their
                    // background.
                    cellImage = this.cellImages[0];
                } else {
                    cellImage = this.cellImages[1];
                }
                // Draw cell
                g.drawImage(cellImage, 1 + x * this.cellSize, 1 + y * this.cellSize, this.cellSize, this.cellSize, this.observer);
            }
        }

        // Draw ships image

        ShipPlacement cur_ship;

        // Ships are drawn over the cells and under the markers, so hit and sunk markers stay
        // visible on top.
        for (int i = 0; i < this.placements.size(); i++) {
            cur_ship = (ShipPlacement)this.placements.elementAt(i);
            g.drawImage(cur_ship.image, 1 + cur_ship.x * this.cellSize, 1 + cur_ship.y * this.cellSize, cur_ship.width, cur_ship.height, this.observer);
        }

        // Draw hit and sunk markers

        for (int y = 0; y < this.grid.getRows(); y++) {
            for (int x = 0; x < this.grid.getColumns(); x++) {
                if (this.grid.getState(x, y) == 2) {
                    // Markers are drawn at the image's own size, unlike cells, which are scaled to
                    // cellSize.
                    g.drawImage(this.cellImages[3], 1 + x * this.cellSize, 1 + y * this.cellSize, this.observer);
                } else if (this.grid.getState(x, y) == 3) {
                    g.drawImage(this.cellImages[4], 1 + x * this.cellSize, 1 + y * this.cellSize, this.observer);
                }
            }
        }

        // Restores the origin for the caller's Graphics.
        g.translate(-2, -2);
    }

    public void update(Graphics g) {
        // Paints directly without clearing the area first.
        this.paint(g);
    }

    public void setComponent(Component observer)
    {
        this.observer = observer;
    }

    public void setMode(int _mode) {
        this.mode = _mode;
    }

    public int getMode() {
        return this.mode;
    }

    public void reset()
    {
        placements.removeAllElements();
        // Clears the shot states too, not only the ships.
        grid.clearAll();
    }

    // Constructors

    public BoardView(int column_count, int row_count, Image[] cellImages, Color lineColor, DragPiece dragger, int cellSize, BoardPanel game) {
        this.cellSize = cellSize;

        // Set line color
        this.lineColor = lineColor;

        // Assign game
        this.game = game;
        // The game panel also serves as the image observer.
        this.observer = game;

        // Create board grid
        this.grid = new BoardGrid(column_count, row_count);
        this.gridPixelSize = new Dimension(this.grid.getColumns() * this.cellSize, this.grid.getRows() * this.cellSize);

        this.cellImages = cellImages;
        this.dragger = dragger;
    }
}
