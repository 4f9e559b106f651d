package calronix;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

// A centered caption with an optional icon and a raised border
public class CaptionCanvas extends Canvas
{

	public void setIcon(Image ii)
	{
		icon = ii;
	}

	public void setCaption(String itext, Color icolor, int ifontSize)
	{

		//Initialize text color, font size, and text

		textColor = icolor;
		fontSize = ifontSize;
		text = itext;

		// Setting a caption also sets the background.
		setBackground(Color.lightGray);
		repaint();
	}

	public Dimension minimumSize()
	{
		return new Dimension(200, 45);
	}

	public Dimension preferredSize()
	{
		return new Dimension(200, 45);
	}

	public void paint(Graphics g)
	{
		// Draw the text

		Font f = new Font("Helvetica", Font.BOLD, fontSize);
		g.setFont(f);

		FontMetrics fm = getFontMetrics(f);
		// Centers the text horizontally. The baseline is the vertical center plus half the font
		// height, raised 5: height 45 and font height 15 give 25.
		int x = (size().width - fm.stringWidth(text)) / 2;
		int y = (size().height + fm.getHeight()) / 2;

		// The icon sits 10 pixels from the left with its bottom 5 pixels above the lower edge.
		if(icon != null) g.drawImage(icon, 10, size().height - icon.getHeight(this) - 5, this);
		g.setColor(textColor);
		g.drawString(text, x, y-5);  

      	// Place some 3D effects around the text

		g.setColor(Color.darkGray);

		// Two dark gray lines along the bottom and right edges

		g.drawLine(0, size().height-1, size().width, size().height-1);
		g.drawLine(size().width-1, 0, size().width-1, size().height);

		// Two white lines along the top and left edges 

		g.setColor(Color.white);
		// White top and left against dark bottom and right give the raised look.
		g.drawLine(0,0,size().width,0);
		g.drawLine(0,0,0,size().height);	
	}

	public Image icon;

	// Defaults

	public String text = "";
	public Color textColor;
	public int fontSize = 12;
}
