/*
 * Stores one board's cells in two arrays indexed [x][y]: shot states, and the id of the ship
 * covering each cell. Ships go in through placeShip or placeSunk only after canPlace accepts the
 * whole run. shoot moves an untouched cell to missed or hit, and markSunk turns a ship whose cells
 * are all hit into sunk. clearAll resets both arrays, while clearShips resets only the ids, which
 * lets a caller rebuild ids without losing shots.
 */
package calronix.battleship;

/*
    Shot states: 0 sea, 1 missed, 2 hit, 3 sunk.
    Orientation: 0 horizontal, otherwise vertical.
*/
public class BoardGrid
{
    public int columns = 10;
    public int rows = 10;
    /**
     * Indexed [x][y], with x below columns and y below rows; values are the shot states listed
     * above.
     */
    public int shots[][];
    /**
     * Also indexed [x][y]; -1 marks an empty cell, and any other value is the id passed to
     * placeShip or placeSunk.
     */
    public int shipIds[][];

    // GET FUNCTIONS

    public int getColumns()
    {
        return columns;
    }

    public int getRows()
    {
        return rows;
    }

    public int getState(int x, int y)
    {
        return shots[x][y];
    }

    public int getShipId(int x, int y)
    {
        return shipIds[x][y];
    }

    // PUBLIC FUNCTIONS

    /*
        Check is it possible to place a ship on the board
    */
    public boolean canPlace(int size, int startX, int startY, int orientation)
    {
        // Check input
        if (startX < 0 || startX >= columns || startY < 0 || startY >= rows || size < 1) {
            // Rejects a start outside the board, or a size of zero or less, before any array
            // access.
            return false;
        }

        // Horizontal...
        if (orientation == 0) {
            // Check board bounds
            if (startX + size > columns) {
                // The last covered column is startX + size - 1, so a size-3 ship at x 8 on a
                // 10-column board would need column 10 and is refused.
                return false;
            }
            // Check free cells
            for (int i = startX; i < startX + size; i++) {
                // Any cell that already holds an id blocks the ship; neighbouring cells are not
                // checked, so ships may touch.
                if (shipIds[i][ startY ] != -1) {
                    return false;
                }
            }
            return true;
        } else {
            // ...or vertical
            // Check board bounds
            if (startY + size > rows) {
                return false;
            }
            // Check free cells
            for (int i = startY; i < startY + size; i++) {
                if (shipIds[ startX ][i] != -1) {
                    return false;
                }
            }
            return true;
        }
    }

    public boolean placeShip(int size, int startX, int startY, int orientation, int id)
    {
        // Writes nothing unless the whole run passed canPlace, so a refused call leaves the grid
        // unchanged.
        if (canPlace(size, startX, startY, orientation)) {
            // Horizontal...
            if (orientation == 0) {
                for (int i = startX; i < startX + size; i++) {
                    shipIds[i][ startY ] = id;
                }
                return true;
            } else {
                // ...or vertical
                for (int i = startY; i < startY + size; i++) {
                    shipIds[ startX ][i] = id;
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Same as placeShip, but also sets every covered cell to state 3 for a ship shown as already
     * sunk; here the coordinates come before size, unlike in placeShip.
     */
    public boolean placeSunk(int startX, int startY, int size, int orientation, int id)
    {
        if (canPlace(size, startX, startY, orientation)) {
            // Horizontal...
            if (orientation == 0) {
                for (int i = startX; i < startX + size; i++) {
                    shipIds[i][ startY ] = id;
                    shots[i][ startY ] = 3;
                }
                return true;
            } else {
                // ...or vertical
                for (int i = startY; i < startY + size; i++) {
                    shipIds[ startX ][i] = id;
                    shots[ startX ][i] = 3;
                }
                return true;
            }
        }

        return false;
    }

    public void clearAll()
    {
        // Resets every cell to sea with no ship; the constructor relies on this because fresh int
        // arrays hold 0, which would otherwise read as ship id 0.
        for (int y = 0; y < this.rows; y++) {
            for (int x = 0; x < this.columns; x++) {
                shots[x][y] = 0;
            }
        }

        for (int y = 0; y < this.rows; y++) {
            for (int x = 0; x < this.columns; x++) {
                shipIds[x][y] = -1;
            }
        }
    }

    public void clearShips()
    {
        // Leaves the shot states alone, so hits stay on the board while ids are rebuilt.
        for (int y = 0; y < this.rows; y++) {
            for (int x = 0; x < this.columns; x++) {
                shipIds[x][y] = -1;
            }
        }
    }

    public boolean shoot(int x, int y)
    {
        // Only an untouched cell changes: it becomes 1, then 2 if a ship covers it; a cell already
        // shot returns false and keeps its state.
        if (shots[x][y] == 0) {
            shots[x][y] = 1;

            if (shipIds[x][y] != -1) {
                shots[x][y] = 2;
            }

            return true;
        }

        return false;
    }

    public void setState(int x, int y, int state)
    {
        // Writes any value without a range check.
        shots[x][y] = state;
    }

    /*
        Set whole ship sunk, if correct state
    */
    public boolean markSunk(int startX, int startY, int size, int orientation)
    {
        // Horizontal...
        if (orientation == 0) {
            // Check all shots
            for (int i = startX; i < startX + size; i++) {
                // Every covered cell must be 2; a cell still at 0 or 1, or already at 3, aborts
                // before anything changes, so a ship is marked sunk only once. Example: a
                // horizontal size-3 ship at (2,4) checks (2,4), (3,4) and (4,4).
                if (shots[i][ startY ] != 2) return false;
            }
            // Mark sunk
            for (int i = startX; i < startX + size; i++) {
                shots[i][ startY ] = 3;
            }
            return true;
        } else {
            // ...or vertical
            // Check all shots
            for (int i = startY; i < startY + size; i++) {
                if (shots[ startX ][i] != 2) return false;
            }
            // Mark sunk
            for (int i = startY; i < startY + size; i++) {
                shots[ startX ][i] = 3;
            }
            return true;
        }
    }

    // CONSTRUCTOR

    public BoardGrid(int column_count, int row_count) {
        // Replaces the 10-by-10 field defaults before the arrays are sized from these values.
        this.columns = column_count;
        this.rows = row_count;

        shots = new int[columns][rows];
        shipIds = new int[columns][rows];

        this.clearAll();
    }
}
