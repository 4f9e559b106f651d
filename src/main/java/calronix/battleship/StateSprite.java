/*
 * Draws one of several images chosen by state: 0 when deactivated, 1 when active or low, and 2
 * when high.
 */
package calronix.battleship;

import java.awt.Graphics;
import java.awt.Image;

/*
    State sprite class
*/
public class StateSprite extends SizedComponent
{
    public Image[] images;
    public BoardPanel host;
    public int state = 1;

    public void setImage(Image[] images) {
        this.images = images;
    }

    public void high()
    {
        state = 2;
    }

    public void activate()
    {
        state = 1;
    }

    public void deactivate()
    {
        state = 0;
    }

    public int state()
    {
        return state;
    }

    public boolean isActive()
    {
        return (state != 0); // true unless deactivated
    }

    public void low()
    {
        state = 1;
    }

    public void paint(Graphics g)
    {
        // state indexes images directly, so images needs an entry for every state used, which
        // means three once high is called.
        g.drawImage(images[state], 0, 0, host);
    }

    public StateSprite(int width, int height, Image[] images, BoardPanel host)
    {
        super(width, height);

        this.host = host;
        this.images = images;
    }
}
