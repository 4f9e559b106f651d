/*
 * Gives lightweight drawn parts a fixed width and height, a mouseDown that consumes every click,
 * and an empty paint for subclasses to override.
 */
package calronix.battleship;

import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;

/*
    Base class used by components with unique size
*/
public class SizedComponent
{
    public int width;
    public int height;

    public Dimension size()
    {
        return new Dimension(width, height);
    }

    public boolean mouseDown(Event e, int x, int y)
    {
        return true;
    }

    public void paint(Graphics g)
    {

    }

    public SizedComponent(int width, int height)
    {
        this.width = width;
        this.height = height;
    }
}
