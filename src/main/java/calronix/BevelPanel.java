/*
 * Paints a panel as a filled rectangle with a one-pixel bevel: white top and left edges with dark
 * gray bottom and right edges look raised, and the colours swap when sunken.
 */
package calronix;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Panel;

public class BevelPanel extends Panel {

   public boolean sunken;
   public Color fillColor;

   //
   // draw the bevel
   //
   public void paint (Graphics g) {
      // Subtracting 1 keeps the edge lines inside the panel, so a 100x20 panel gets its right line
      // at x=99 and bottom line at y=19.
      drawBevel(g, 0, 0 , size().width - 1 , size().height - 1 , fillColor, sunken);
   }

   //
   // draw the bevel
   //
   private void drawBevel(Graphics g, int x, int y, int width, int height, Color fillColor, boolean sunken) {

      //
      // erase the panel
      //
      g.setColor(fillColor);
      g.fillRect(x,y,width, height);

      //
      // draw the upper-left corner
      //
      g.setColor(sunken ? Color.darkGray : Color.white);
      g.drawLine(x,y,x + width,y);
      g.drawLine(x,y,x, y + height);

      //
      // draw the lower-right corner
      //
      g.setColor(sunken ? Color.white : Color.darkGray);
      g.drawLine(x,y + height,x + width,y + height);
      g.drawLine(x + width,y,x + width, y + height);
   }

   public BevelPanel(boolean s, Color c) {
      sunken = s;
      fillColor = c;
   }
}
