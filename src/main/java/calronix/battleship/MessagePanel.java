/*
 * Draws a bordered green message box that shows at most the two most recent strings, stacked one
 * under the other. Once two are held, addMessage drops the oldest before adding. paint draws the
 * border, the background, four corner images and then the text, using the host's colour and the
 * host as image observer.
 */
package calronix.battleship;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Vector;

/*
    Message panel
*/
public class MessagePanel extends SizedComponent
{
    public int textX = 0;
    public int textY = 0;
    public int lineGap = 20;
    /**
     * Holds Strings, oldest first.
     */
    public Vector messages;
    public Image[] cornerImages;
    public BoardPanel host;

    public void addMessage(String msg)
    {
        // Keep only the two latest messages
        if (this.messages.size() == 2) {
            // With two held, index 0 is the oldest, so the newest two remain. Example: after A, B
            // and C, only B and C are shown.
            this.messages.removeElementAt(0);
        }

        this.messages.addElement(msg);
    }

    public void clearMessages()
    {
        this.messages.removeAllElements();
    }

    public void paint(Graphics g)
    {
        // Draw panel border
        g.setColor(this.host.waterColor);
        g.drawLine(2, 0, width - 3, 0);
        g.drawLine(0, 2, 0, height - 3);

        g.setColor(Color.white);
        g.drawLine(width - 1, 3, width - 1, height - 3);
        g.drawLine(3, height - 1, width - 3, height - 1);

        // Fill panel background
        g.setColor(new Color(0,51,0));
        g.fillRect(1, 1, width - 2, height - 2);

        // (Draw round panel corners)
        g.drawImage(this.cornerImages[0], 0, 0, this.host);
        // The right-hand corners are placed by subtracting the image width (and the height at the
        // bottom) so each sits flush: index 1 is top-right, 2 bottom-right and 3 bottom-left.
        g.drawImage(this.cornerImages[1], width - this.cornerImages[1].getWidth(this.host), 0, this.host);
        g.drawImage(this.cornerImages[2], width - this.cornerImages[2].getWidth(this.host), height - this.cornerImages[2].getHeight(this.host), this.host);
        g.drawImage(this.cornerImages[3], 0, height - this.cornerImages[3].getHeight(this.host), this.host);

        // Draw messages
        g.setColor(new Color(102,204,0));

        String msg;

        for (int i = 0; i < messages.size(); i++) {
            msg = (String)messages.elementAt(i);
            // Baselines step 10 pixels from textY, so with textY 4 the lines land at 14 and 24.
            g.drawString(msg, textX, textY + (i + 1) * 10);
        }
    }

    public MessagePanel(int width, int height, Image[] cornerImages, BoardPanel host)
    {
        super(width, height);

        // Create message vector
        this.messages = new Vector();

        // Assign host
        this.host = host;

        // Assign corner images
        this.cornerImages = cornerImages;

        // Assign text offsets
        this.textX = 7;
        this.textY = 4;
    }
}
