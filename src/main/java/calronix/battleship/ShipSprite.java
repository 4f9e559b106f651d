/*
 * Paints one ship image scaled to its width and height at the current origin, so callers translate
 * the Graphics first; type is the value handed to the drag piece when the ship is picked up.
 */
package calronix.battleship;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

/*
    Ship sprite class
*/
public class ShipSprite extends SizedComponent
{
    public int type;
    public Image image;
    public Component observer;

    public Image getImage() {
        return image;
    }

    public void paint(Graphics g)
    {
        g.drawImage(image, 0, 0, width, height, observer);
    }

    public ShipSprite(Image image, int width, int height, int type, Component observer)
    {
        super(width, height);

        this.type = type;
        this.observer = observer;
        this.image = image;
    }
}
