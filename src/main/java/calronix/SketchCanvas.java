package calronix;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

// The main drawing canvas of the sketchboard.
// Tools: 0 scribble, 1 rectangle, 2 circle, 3 ellipse, 4 text, 5 line,
// 6 filled rectangle, 7 filled circle, 8 filled ellipse, 9 eraser.

public class SketchCanvas extends Canvas
{
	// Public API-ish thingies

	/**
	 * Compute the size of the canvas.
	 */

	public Dimension preferredSize()
	{

		// Size of both the canvas and the off-screen buffer. sx and sy are final, so the buffer is
		// always created at this size.
		return new Dimension (sx, sy);
	}

	/**
	 * Compute the size of the canvas.
	 */

	public Dimension minimumSize()
	{

		return preferredSize();
	}

	/*
		The constructor
	*/

	public SketchCanvas(SketchBoard iboard)
	{
		board = iboard;
		primaryColor = Color.black;
		secondaryColor = Color.black;
		// Integer.MIN_VALUE in startX means no gesture is in progress; paint and the mouse
		// handlers test for it.
		resetPoints();
	}

	// Set the secondary color for remote users' drawing

	public void setColor(int c)
	{
		// Only drawing marked remoteUser uses this color.
		secondaryColor = new Color(c);	
	}

	/**
	 * Update the image.
	 */
 

	public void update(Graphics g)
	{
		// The default update clears the component before paint. Drawing the whole buffer over it
		// makes that unneeded and avoids a flash.
		paint(g);
	}

	/** 
		Set the main color, and notify remote users of the change
	*/

	public void setMColor(int c)
	{
		primaryColor = new Color(c);

		// Splits c into three base-648 digits (419904 = 648 * 648). For example, 16711680 gives
		// 39, 517 and 408, and 39*419904 + 517*648 + 408 rebuilds it.
		int r = c / 419904;
		int g = (c - (r*419904)) / 648;
		int b = c - (r*419904) - (g*648);

		board.sendMessage("0"+board.enc(r)+board.enc(g)+board.enc(b));
	}

	/**
		Set the font size and name, and notify others
	*/

	public void setFont(String name, int size, boolean privateOnly)
	{
		// If privateOnly is false, the font becomes the local textFont and is broadcast. If true,
		// it is only stored as pendingFont, which drawText uses for remote text.
		if(!privateOnly)
		{
			fontName = name;
			fontSize = size;
			board.sendMessage("1"+board.enc(size)+name);
			textFont = new Font(fontName, java.awt.Font.PLAIN, fontSize);
		}
		else
		{
			pendingFontName = name;
			pendingFontSize = size;
			pendingFont = new Font(pendingFontName, java.awt.Font.PLAIN, pendingFontSize);
		}
	}

	/** 
	Set the text for local & remote text operations
	*/

	public void setText(String t)
	{
		text = t;
	}

	/**
		Set the active operation for the local & remote tools
	*/

	public void setMode(int m)
	{
		tool = m;
		// Switching tools drops any half-finished gesture, so the new tool never inherits its
		// start point.
		resetPoints();
		repaint();
	}

	// Handle mouse input for the active tool.

	public boolean handleEvent(Event e){

		// Ignore all input if a modal dialog is open

		if(dialogOpen) return true;

		// After a text has been placed, the mode is -1 and input is ignored.

		if(tool == -1) return true;

		// While adding text, follow the mouse to preview the text position

		if(e.id == Event.MOUSE_MOVE && tool == 4)
		{
			startX = e.x;
			startY = e.y;
			repaint();
			// Only the preview position moves; returning false leaves the event unconsumed.
			return false;
		}

		// Mouse down to add the text

		if(e.id == Event.MOUSE_DOWN && tool == 4)
		{
			startX = e.x;
			startY = e.y;
			// Points are reset before drawing, so the next paint shows no preview string. Tool -1
			// then blocks input until setMode is called again.
			resetPoints();
			this.tool = -1;
			board.palette.selectedTool = -1;
			board.palette.repaint();
			// The text follows the two encoded coordinates. The message goes out before the local
			// draw.
			board.sendMessage("j" + board.enc(e.x) + board.enc(e.y) + text);
			drawText(text, e.x, e.y, false);
			return true;
		}

		// Mouse down and drag update the current gesture

		if(e.id == Event.MOUSE_DRAG || e.id == Event.MOUSE_DOWN)
		{
			int x = e.x;
			int y = e.y;

			switch(tool)
			{
				case 0:

					// The first event of a stroke starts at the pointer itself and draws a dot;
					// later events join to the previous point.
					if(startX==Integer.MIN_VALUE)
					{
						startX = x;
						startY = y;
					}

					drawSegment(startX, startY, x, y, false);
					board.sendMessage("a"+board.enc(startX)+board.enc(startY)+board.enc(x)+board.enc(y));
					startX = x; startY = y;
					break;
	
				case 9:
					eraseAt(x, y);
					board.sendMessage("i" + board.enc(x) + board.enc(y));
					break;

				case 1:
				case 6:
				case 3:
				case 8:

					// The start is fixed by the first event. Later events only move the end, and
					// paint shows the preview.
					if(startX==Integer.MIN_VALUE)
					{
						startX = x;
						startY = y;
					}

					endX = x;
					endY = y;			
					repaint();

					break;

				case 2:
				case 7:
					
					if(startX==Integer.MIN_VALUE)
					{
						startX = x;
						startY = y;
					}

					endX = x;
					endY = y;			
					repaint();

					break;

				case 5:

					// For a line, the first event only anchors the start; the end moves on drags.
					if(startX==Integer.MIN_VALUE)
					{
						startX = x;
						startY = y;
					}
					else
					{
						endX = x;
						endY = y;
						repaint();
					}

					break;

			}

			return true;
		}

		if(e.id == Event.MOUSE_UP)
		{
			int x = e.x;
			int y = e.y;
			int max, min, w;

			switch(tool)
			{

				case 1:
				case 6:
				case 3:
				case 8:

					// Normalises to top-left plus size whatever the drag direction. Start (50,80)
					// and release (20,100) give origin (20,80), width 30, height 20. From here max
					// and min hold width and height.
					max = Math.max(x, startX);
					startX = Math.min(x, startX);
					max = max - startX;

					min = Math.max(y, startY);
					startY = Math.min(y, startY);
					min = min - startY;

					String coords = board.enc(startX) + board.enc(startY) + board.enc(max) + board.enc(min);

					if(tool == 1)
					{
						drawRectangle(startX, startY, max, min, false);
						board.sendMessage("d" + coords);
					}
					else if(tool == 6)
					{
						fillRectangle(startX, startY, max, min, false);
						board.sendMessage("f" + coords);
					}
					else if(tool == 3)
					{
						drawEllipse(startX, startY, max, min, false);
						board.sendMessage("e" + coords);
					}
					else if(tool == 8)
					{
						fillEllipse(startX, startY, max, min, false);
						board.sendMessage("h" + coords);
					}

					break;


				case 2:
				case 7:

					max = Math.max(x, startX);
					startX = Math.min(x, startX);
					max = max - startX;

					min = Math.max(y, startY);
					startY = Math.min(y, startY);
					min = min - startY;

					// The diameter is the larger extent, anchored at the top-left corner, so a
					// 30x20 drag gives a 30-pixel circle.
					w = Math.max(max, min);

					if(tool == 2)
					{
						drawCircle(startX, startY, w, false);
						board.sendMessage("c" + board.enc(startX) + board.enc(startY) + board.enc(w));
					}
					else
					{
						fillCircle(startX, startY, w, false);
						board.sendMessage("g" + board.enc(startX) + board.enc(startY) + board.enc(w));
					}

					break;

				case 5:

					drawSegment(startX, startY, x, y, false);
					board.sendMessage("a" + board.enc(startX) + board.enc(startY) + board.enc(x) + board.enc(y));
					break;

			}

			// Clearing on every release also ends a scribble, so the next stroke does not join to
			// this one.
			resetPoints();
			return true;
		}

		return false;
	}

	// Create the buffer once the canvas can hold images

	public void addNotify()
	{
		super.addNotify();
		if(buffer==null)
		{
			// Component.createImage returns null until the component is displayable, so the buffer
			// is made here, before the first paint and before any peer's drawing arrives, and
			// cleared to white.
			buffer = createImage(sx, sy);
			clearSketch();
		}
	}

	// Draw the buffer image to the main canvas

	public void paint(Graphics g)
	{
		g.drawImage(buffer, 0, 0, this);
		g.setColor(primaryColor);

		// No gesture in progress, so only the buffer is shown.
		if(startX == Integer.MIN_VALUE) return;

		// Draw any operation currently being gestured

		int max, min, maxY, minY, w;

		switch(tool)
		{

			// The text preview follows the pointer in the local font and color.
			case 4:
				g.setFont(textFont);
				g.drawString(text, startX, startY);
				break;

			case 1:
			case 6:
			case 3:
			case 8:

				max = Math.max(endX, startX);
				min = Math.min(endX, startX);

				maxY = Math.max(endY, startY);
				minY = Math.min(endY, startY);

				if(tool == 1)
				{
					g.drawRect(min, minY, max-min, maxY-minY);
				}
				else if(tool == 6)
				{
					g.fillRect(min, minY, max-min, maxY-minY);
				}
				else if(tool == 3)
				{
					g.drawOval(min, minY, max-min, maxY-minY);
				}
				else if(tool == 8)
				{
					g.fillOval(min, minY, max-min, maxY-minY);
				}

				break;

			case 2:
			case 7:
	
				max = Math.max(endX, startX);
				min = Math.min(endX, startX);

				maxY = Math.max(endY, startY);
				minY = Math.min(endY, startY);
	
				// Matches the circle drawn on release: the side is the larger extent.
				w = max-min;
				maxY = maxY-minY;
				w = Math.max(w, maxY);

				if(tool == 2)
				{
					g.drawOval(min, minY, w, w);
				}
				else
				{
					g.fillOval(min, minY, w, w);
				}

				break;
	
			case 5:
				g.drawLine(startX, startY, endX, endY);
				break;

	}
}

	/**
		Add a line segment to the local buffer, using either the local or
		the remote color.
	*/

	public void drawSegment(int startX, int startY, int endX, int endY, boolean remoteUser)
	{
		// All drawing lands in the buffer, and repaint copies it to the screen. remoteUser selects
		// secondaryColor.
		Graphics bg = buffer.getGraphics();
		Color newColor; 
 
		if(remoteUser) newColor = secondaryColor;
		else newColor = primaryColor;


		bg.setColor(newColor);

		bg.drawLine(startX,startY,endX,endY);
		bg.dispose();

		repaint();
	}

    /**
        Erase a 16x16 square around the given point.
    */

    public void eraseAt(int x, int y)
    {
        Graphics bg = buffer.getGraphics();
        // White matches the cleared background. The square runs from (x-8, y-8) to (x+7, y+7).
        bg.setColor(Color.white);
        bg.fillRect(x-8, y-8, 16, 16);
        bg.dispose();
        repaint();
    }

	/**
		Add text to the buffer image. 
	*/

	public void drawText(String text, int x, int y, boolean remoteUser)
	{
		// Remote text uses pendingFont; local text uses textFont.
		Graphics bg = buffer.getGraphics();

		if(remoteUser)
		{
			bg.setColor(secondaryColor);
			bg.setFont(pendingFont);
		}
		else
		{
			bg.setColor(primaryColor);
			bg.setFont(textFont);
		} 

		bg.drawString(text, x, y);	
		repaint();
	}

	public void drawCircle(int x, int y, int w, boolean remoteUser)
	{             	 
		Graphics bg = buffer.getGraphics();

		if(remoteUser)
			bg.setColor(secondaryColor);        
		else
			bg.setColor(primaryColor);       

		bg.drawOval(x, y, w, w);
		repaint();
	}

	public void drawRectangle(int x, int y, int width, int height, boolean remoteUser)
	{             	 
		Graphics bg = buffer.getGraphics();

		if(remoteUser)
			bg.setColor(secondaryColor);        
		else
			bg.setColor(primaryColor);       

		bg.drawRect(x, y, width, height);
		repaint();
	}

	public void drawEllipse(int x, int y, int width, int height, boolean remoteUser)
	{             	 
		Graphics bg = buffer.getGraphics();

		if(remoteUser)
			bg.setColor(secondaryColor);        
		else
			bg.setColor(primaryColor);       

		bg.drawOval(x, y, width, height);
		repaint();
	}

	public void fillCircle(int x, int y, int w, boolean remoteUser)
	{             	 
		Graphics bg = buffer.getGraphics();

		if(remoteUser)
			bg.setColor(secondaryColor);        
		else
			bg.setColor(primaryColor);       

		bg.fillOval(x, y, w, w);
		repaint();
	}

	public void fillRectangle(int x, int y, int width, int height, boolean remoteUser)
	{             	 
		Graphics bg = buffer.getGraphics();

		if(remoteUser)
			bg.setColor(secondaryColor);        
		else
			bg.setColor(primaryColor);       

		bg.fillRect(x, y, width, height);
		repaint();
	}

	public void  fillEllipse(int x, int y, int width, int height, boolean remoteUser)
	{             	 
		Graphics bg = buffer.getGraphics();

		if(remoteUser)
			bg.setColor(secondaryColor);        
		else
			bg.setColor(primaryColor);       

		bg.fillOval(x, y, width, height);
		repaint();
	}

	public void clearSketch()
	{
		Graphics m = buffer.getGraphics();
		m.setColor(Color.white);
		// Does not repaint by itself.
		m.fillRect(0, 0, sx, sy);
	}

    private void resetPoints()
    {
        // MIN_VALUE is the unset marker checked by handleEvent and paint.
        startX = startY = endX = endY =
        prevStartX = prevStartY = prevEndX = prevEndY =
        Integer.MIN_VALUE;
    }

	// Constant with screen size

	public final int sx = 550;
	public final int sy = 400;

	// The colors

	public Color primaryColor;
	public Color secondaryColor;

	// Coordinates not used by the canvas itself

	public int lastX = -1;
	public int lastY = -1;

	// The current operation

	public int startX, startY, endX, endY, prevStartX, prevStartY, prevEndX, prevEndY;
	public int tool = 0;

	// Text-related stuff

	public int fontSize;
	public String fontName;
	public Font textFont = new Font("Dialog", java.awt.Font.PLAIN, 10);
	public String pendingFontName;
	public int pendingFontSize;
	public Font pendingFont = new Font("Dialog", java.awt.Font.PLAIN, 10);
	public String text;

	// Buffer to hold previous images

	public Image buffer;

	// Pointer to the board

	public SketchBoard board;

	// Lockout for when dialogs are open

	public boolean dialogOpen = false;

	{
		// These match the names and sizes of the two default fonts above.
		fontName = "Dialog";
		fontSize = 10;
		pendingFontName = "Dialog";
		pendingFontSize = 10;
	}
}
