/*
 * Shows the ships still waiting to be placed as a horizontal row and lets the player pick one up
 * by clicking. In live view, paint lays the ShipSprites out left to right from offsetX, with
 * shipGap between them. mouseDown walks the same layout to find the clicked ship, loads the
 * DragPiece with it and removes it from the row. When hidden, paint instead draws a cached image
 * of a tiled background with a centred overlay, built once by renderBuffer. Both views finish with
 * the same bevelled border and with rounded corners painted in the host's background colour.
 */
package calronix.battleship;

import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Vector;

/*
    Ship tray component
*/
public class ShipTray extends SizedComponent
{
    /**
     * Holds ShipSprites in display order; the index is what mouseDown hands to the dragger as
     * savedY.
     */
    public Vector ships;
    public Image background;
    public Image overlay;
    /**
     * Built lazily by paint in hidden view and reused afterwards.
     */
    public Image buffer;
    public boolean liveView;
    public BoardPanel host;
    public int offsetX;
    public int offsetY;
    /**
     * Vertical extent of the click zone below offsetY; the constructor overwrites this default.
     */
    public int trayHeight = 20;
    public int shipGap = 5;
    public DragPiece dragger;

    public void renderBuffer()
    {
        // The buffer is made at the tray's size by the host component's createImage, which in AWT
        // gives null while the host is not displayable.
        this.buffer = host.createImage(width, height);
        Graphics buffer_g = this.buffer.getGraphics();

        int bg_width = this.background.getWidth(host);
        // A width of zero or less means the image size is not known yet; the method then returns
        // with the buffer created but nothing drawn, which avoids a loop with a zero step.
        if (bg_width <= 0) return;

        // Tiles the background left to right; running up to width + bg_width lets the last tile
        // reach the right edge.
        for (int i = 0; i < width + bg_width; i += bg_width) {
            buffer_g.drawImage(this.background, i, 0, this.host);
        }

        // Centres the overlay, rounding up. Example: a tray 200 wide and an overlay 51 wide give
        // (200 - 51 + 1) / 2 = 75.
        int img_start_x = (this.width - this.overlay.getWidth(this.host) + 1) / 2;
        int img_start_y = (this.height - this.overlay.getHeight(this.host) + 1) / 2;

        buffer_g.drawImage(this.overlay, img_start_x, img_start_y, this.host);
    }

    public void addShip(ShipSprite s)
    {
        ships.addElement(s);
    }

    public void removeShip(int index)
    {
        ships.removeElementAt(index);
    }

    public void clearShips()
    {
        ships.removeAllElements();
    }

    public void show()
    {
        liveView = true;
    }

    public void hide()
    {
        liveView = false;
    }

    public boolean mouseDown(Event event, int mouse_x, int mouse_y)
    {
        ShipSprite s;
        int ship_x;

        // Mouse in tray?
        if (ships.size() > 0 && mouse_y > offsetY && mouse_y < offsetY + trayHeight) {
            // The comparisons are strict, so clicks exactly on the zone's top or bottom edge, or
            // on a ship's left or right edge, select nothing.
            ship_x = offsetX;
            // Walks the same layout that paint uses. Example with offsetX 9, shipGap 5 and two
            // ships 40 wide: the first accepts x 10 to 48, and the second starts at 54.
            for (int i = 0; i < ships.size(); i++) {
                // Get ship
                s = (ShipSprite)ships.elementAt(i);
                // Ship found?
                if (mouse_x > ship_x && mouse_x < ship_x + s.size().width) {
                    // Set dragger size
                    dragger.setSize(s.size().width, s.size().height);
                    // Set image
                    dragger.setImage(s.getImage());
                    // Set ship type
                    dragger.pieceType = s.type;
                    // Set orientation
                    dragger.orientation = 0;
                    // Set position
                    dragger.setPos(event.x - mouse_x + ship_x, event.y - mouse_y + offsetY);
                    // Set handle
                    dragger.setHandle(mouse_x - ship_x, mouse_y - offsetY);
                    // Set mouse position
                    dragger.setMouse(event.x, event.y);
                    // Make dragger visible
                    dragger.setVisible(true);
                    // Enable dragging immediately
                    dragger.setDraggable(true);
                    // Remember where the piece came from
                    dragger.savedY = i;
                    // savedX 0 marks a piece taken from the tray and savedY its tray index, which
                    // tells it apart from a board piece.
                    dragger.savedX = 0;
                    // Delete from tray
                    removeShip(i);
                    // Stops at once, because removeShip shifted the remaining sprites and ship_x
                    // no longer matches them.
                    break;
                }
                // Add ship size with gap
                ship_x += s.size().width + shipGap;
            }
            return true;
        }
        // The event is consumed whether or not a ship was hit.
        return true;
    }

    public int shipCount()
    {
        return ships.size();
    }

    public void paint(Graphics g)
    {
        // Live view draws the sprites each time; hidden view uses the cached buffer.
        if (liveView) {
            // Fill background with main color
            g.setColor(new Color(0,51,102));
            g.fillRect(0, 0, width, height);

            // Render ships to tray
            if (ships.size() > 0) {
                ShipSprite s;
                // ship_x and ship_y track the total translation so it can be undone in one call.
                // Example: offsetX 9 and two ships 40 wide with gap 5 leave ship_x at 99.
                int ship_x = offsetX;
                int ship_y = offsetY;

                // Move graphics origin
                g.translate(offsetX, offsetY);

                for (int i = 0; i < ships.size(); i++) {
                    // Get ship
                    s = (ShipSprite)ships.elementAt(i);
                    // Render ship
                    s.paint(g);
                    // Move graphics origin for next ship
                    ship_x += s.size().width + shipGap;
                    g.translate(s.size().width + shipGap, 0);
                }

                // Move graphics origin back
                g.translate(-ship_x, -ship_y);
            }
        } else {
            // Create buffer if not yet done
            if (this.buffer == null) {
                // Built only on the first hidden paint and kept for later ones.
                this.renderBuffer();
            }

            g.drawImage(this.buffer, 0, 0, this.host);
        }

        // Draw tray border
        g.setColor(Color.black);
        // Black top and left edges with white bottom and right edges give an inset bevel; the
        // short strokes shape the corners.
        g.drawLine(0, 0, width - 1, 0);
        g.drawLine(0, 0, 0, height - 1);
        g.drawLine(1, 2, 1, 3);
        g.drawLine(1, height - 4, 1, height - 3);
        g.drawLine(0, 1, 3, 1);
        g.drawLine(width - 3 - 1, 1, width - 1, 1);

        g.setColor(Color.white);
        g.drawLine(0, height - 1, width - 1, height - 1);
        g.drawLine(width - 1, 0, width - 1, height - 1);
        g.drawLine(width - 1 - 1, 2, width - 1 - 1, 3);
        g.drawLine(width - 1 - 1, height - 1 - 3, width - 1 - 1, height - 1);
        g.drawLine(width - 1 - 3, height - 1 - 1, width - 1 - 1, height - 1 - 1);
        g.drawLine(0, height - 1 - 1, 3, height - 1 - 1);

        // (Draw round tray corners)
        g.setColor(host.bgColor);
        // Overpaints the outermost corner pixels with the host background so the tray looks
        // rounded.
        g.drawLine(0, 0, 3, 0);
        g.drawLine(0, 0, 0, 3);
        g.drawLine(1, 1, 1, 1);

        g.drawLine(width - 4, 0, width - 1, 0);
        g.drawLine(0, height - 1, 3, height - 1);
        g.drawLine(width - 4, height - 1, width - 1, height - 1);

        g.drawLine(0, height - 4, 0, height - 1);
        g.drawLine(width - 1, 0, width - 1, 3);
        g.drawLine(width - 1, height - 4, width - 1, height - 1);

        g.drawLine(1, height - 2, 1, height - 2);
        g.drawLine(width - 2, 1, width - 2, 1);
        g.drawLine(width - 2, height - 2, width - 2, height - 2);
    }

    public ShipTray(int width, int height, Image background, Image overlay, int trayHeight, DragPiece dragger, BoardPanel host)
    {
        super(width, height);

        // Ships vector
        ships = new Vector();

        // Assign host
        this.host = host;

        // Assign images
        this.background = background;
        this.overlay = overlay;

        // Assign offsets
        this.offsetX = 9;
        // The ship row starts 9 pixels right and 7 pixels down inside the tray; paint and
        // mouseDown share these offsets.
        this.offsetY = 7;

        // Assign tray height
        this.trayHeight = trayHeight;

        // Assign dragger
        this.dragger = dragger;

        // Set live view usage mode on
        this.liveView = true;
    }
}
