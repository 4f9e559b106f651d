package calronix.battleship;

import java.awt.Image;

/**
 * A ship placed on a BoardGrid: its cell, length and orientation, the images it is drawn with and
 * whether it has been sunk.
 */
public class ShipPlacement
{
    public int x, y;            // Cell column and row
    public int size;            // Length in cells
    public int orientation;     // 0 horizontal, otherwise vertical
    public Image image;         // Image as drawn, turned for a vertical ship
    public Image imageOrg;      // Unrotated image, handed to the dragger on pick-up
    public int width, height;   // Pixel size of image
    public boolean sunk = false;

    public ShipPlacement(int x, int y, int size, int orientation, Image image, int width, int height, Image imageOrg)
    {
        this.x = x;
        this.y = y;
        this.size = size;
        this.orientation = orientation;
        this.image = image;
        this.width = width;
        this.height = height;
        this.imageOrg = imageOrg;
    }
}
