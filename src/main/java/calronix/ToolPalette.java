package calronix;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;

// The colorful palette on the left-hand side of the board

public class ToolPalette extends Canvas implements DialogListener
{
	// Methods from superclass

    public void paint(Graphics g)
	{ 
		// Draw the background

		g.drawImage(paletteImage, 0, 0, this);

		// Cut up the image on the first paint, not in the board constructor,
		// because the image data is not ready until that point.

		if(slicesPending)
		{
			toolIcons = new Image[10];

			for(int i=0; i<10; i++)
			{
				// Ten icons sit in two columns of five, 29 pixels apart, and each 24x24 slice
				// starts 2 pixels inside its cell. For example, i = 7 gives cell (30, 59) and
				// slice (32, 61).
				int x = 1;
				int y = 1;

				if(i>4)
				{
					x = 30;
					y = y + (i - 5) * 29;
				}
				else
					y = y + i * 29;

				CropImageFilter cif = new CropImageFilter(x+2, y+2, 24, 24);
				toolIcons[i] = createImage(new FilteredImageSource(paletteImage.getSource(), cif));
			}

			slicesPending = false;
		}

		// Underline the color

		int x = 2;		
		int y = 148;

		// Colors sit in two columns of 14, 16 pixels apart from y = 148. Index 14 is the top of
		// the right column at (30, 148).
		if(colorIndex > 13)
		{
			x = 30;
			y = y + (colorIndex - 14) * 16;
		}
		else
			y = y + colorIndex * 16;

		g.setColor(Color.red);
		g.drawRect(x, y, 26, 14);
		g.drawRect(x+1, y+1, 24, 12);

		// If no tool is engaged, we're done

		if(selectedTool == -1) return;

		// Place a frame around an engaged tool

		x = 1;
		y = 1;

		// This uses the same grid as the icon slices: tools 5 to 9 are the right column.
		int mode = selectedTool;

		if(mode > 4)
		{
			x = 30;
			mode = mode - 5;
		}

		// The icon is redrawn one pixel right of and below its place on the sheet.
		int toolY = y + mode * 29;

		// Draw the icon image

		g.drawImage(toolIcons[selectedTool], x+3, toolY+3, this);

		// Draw a pressed-like frame around it

		g.setColor(Color.gray);
		// Gray top and left edges with white bottom and right edges reverse the raised bevel,
		// giving a pressed look.
		g.drawLine(x, toolY, x+26, toolY);
		g.drawLine(x, toolY+1, x+25, toolY+1);
		g.drawLine(x, toolY, x, toolY+26);
		g.drawLine(x+1, toolY, x+1, toolY+25);

		g.setColor(Color.white);
		g.drawLine(x+26, toolY, x+26, toolY+26);
		g.drawLine(x+25, toolY+1, x+25, toolY+25);
		g.drawLine(x, toolY+26, x+25, toolY+26);
		g.drawLine(x+1, toolY+25, x+25, toolY+25);
	}

	// Compute size

	public Dimension preferredSize()
	{
		return new Dimension(61,375);
	}

	// Another method for computing size

	public Dimension minimumSize()
	{
		return preferredSize();
	}

	// Method called to handle events via DialogListener interface

	public boolean getEvent(Event e, Component c)
	{
		if(c == textDialog)
		{
			// Hide the text dialog when its window is closed
	
			if(e.id == Event.WINDOW_DESTROY)
			{
				textDialog.hide();
				// Both flags must be cleared together, or the canvas or the palette keeps ignoring
				// the mouse.
				dialogShowing = canvas.dialogOpen = false;
				return true;
			}
	
			// Handle actions from the text dialog
	
			if(e.id != Event.ACTION_EVENT) return false;

			if(e.target == textField || e.target == textOkButton)
			{
				// Enter in the text field and the OK button both accept the text.
				canvas.setText(textField.getText());
				textDialog.hide();
				dialogShowing = canvas.dialogOpen = false;
				return true;
			}

			if(e.target == fontButton)
			{
				// Prefills the font dialog with the current local font.
				sizeField.setText(Integer.toString(canvas.fontSize));

				for(int i=0; i<fontList.countItems(); i++)
					if(fontList.getItem(i).equals(canvas.fontName)) fontList.select(i);

				fontDialog.pack();
				fontDialog.show();
				return true;
			}
		}
		else if (c == fontDialog)
		{
			// Handle actions from the font dialog

			if(e.id == Event.ACTION_EVENT)
			{
				if(e.target == fontOkButton || e.target == sizeField)
				{
					String name = fontList.getSelectedItem();
					// With no font selected, the dialog stays open.
					if(name == null) return true;

					int y = 0;

					try
					{
						// A non-numeric size resets the field to 10 and keeps the dialog open. Any
						// integer parseInt accepts is used as it is.
						y = Integer.parseInt(sizeField.getText());
					}
					catch (Exception z)
					{
						sizeField.setText("10");
						return true;
					}

					canvas.setFont(name, y, false); 
					fontDialog.hide();
					textField.requestFocus();
					return true;
				}

				if(e.target == fontCancelButton)
				{
					fontDialog.hide();
					textField.requestFocus();
					return true;
				}
			}
			else
			{
				// Closing the font dialog returns to the text dialog

				if(e.id == Event.WINDOW_DESTROY)
				{
					// Closing the font dialog shows the text dialog again; dialogShowing still
					// blocks the palette.
					fontDialog.hide();
					textDialog.show();
					textField.requestFocus();
					return true;
				}
			}
		}

		return false;
	}

	// Handle the mouse click on the tool palette itself

	public boolean handleEvent(Event e)
	{
		// While a dialog is up, clicks are consumed and ignored.
		if(dialogShowing) return true;

		if(e.id != Event.MOUSE_DOWN) return false;

		int column = 0, row = 0;

		int x = e.x;
		int y = e.y;

		// Clicks in the tool area

		if(y>1 && y<145)
		{
			// Ignore clicks on the frame between the tool columns

			if(x==0 || (x>28 && x<30) || x>57) return false;

			// Separate click locations into columns

			if(x>29) column = 5;
			// Each tool is 29 pixels high from y = 1, and the right column adds 5. For example,
			// y = 60 on the right gives 59/29 = 2, so tool 7.
			row = (y-1) / 29;
			row = row + column;

			// Handle text tool show. Do it before the tool is set.

			if(row == 4)
			{
				// Canvas input stays blocked until the text dialog is closed.
				canvas.dialogOpen = true;
				dialogShowing = true;
				textDialog.pack();
				textDialog.show();
				textField.requestFocus();
				// The old text is preselected so typing replaces it.
				textField.select(0, textField.getText().length());
			}

			// Set the tool mode in the sketchboard

			canvas.setMode(row);
			selectedTool = row;
			repaint();
			return true;
		}

		// Clicks in the color area

		if(y>147 && y<372)
		{
			if(x<2 || x>57 || x==29) return false;

			if(x>29) column = 14;
			// Each color is 16 pixels high from y = 148, and the right column adds 14. For
			// example, y = 180 on the right gives 14 + 32/16 = 16.
			int index = column + (y-148) / 16;

			canvas.setMColor(colorPalette[index]);
			colorIndex = index;
			repaint();
			return true;
		}

		return false;
	}

	// Constructor

	public ToolPalette(SketchBoard iboard, Image isheet, SketchCanvas icanvas)
	{
		// Set some references to other objects

		board = iboard;
		canvas = icanvas;

		paletteImage = isheet; 

        textDialog = new DialogFrame(this, board.getSketchProperty("enter"));
		textDialog.setLayout(new BorderLayout());
		Panel p1 = new Panel();
		p1.add(new Label(board.getSketchProperty("enter")+": "));
		p1.add(textField = new TextField(40));

		Panel p2 = new Panel();
		p2.add(new FixedWidthLabel("", 200));
		p2.add(textOkButton = new Button("OK"));
		p2.add(fontButton = new Button(board.getSketchProperty("font")));

		textDialog.add("North", p1);
		textDialog.add("South", p2);

        fontDialog = new DialogFrame(this, board.getSketchProperty("cfnt"));
		fontDialog.setLayout(new BorderLayout());
        fontDialog.add("North", new Label(board.getSketchProperty("afnt")));
		fontDialog.add("Center", fontList = new List(5, false));
		Panel p3 = new Panel();
		Panel p4 = new Panel();
		p3.add(new Label(board.getSketchProperty("fs")));
		p3.add(sizeField = new TextField(3));

		p4.add("North", p3);
        Panel p5 = new Panel();
		p5.add(new FixedWidthLabel("", 100));
		p5.add(fontOkButton = new Button("OK"));
		p5.add(fontCancelButton = new Button("Cancel"));
		p4.add("South", p5);
        fontDialog.add("South", p4);

		// The font list comes from the toolkit's font names.
		String lf[] = this.getToolkit().getFontList();
		for(int i=0; i<lf.length; i++) fontList.addItem(lf[i]);
	}

	// Images for the sliced-up icons

	public Image toolIcons[];

	// The whole-icon sheet

	public Image paletteImage;

	// Reference to the main sketchboard

    public SketchBoard board;

	// Reference to the main sketchpad

	public SketchCanvas canvas;

	// The index of the currently selected color

	public int colorIndex = 14;

	// Whether or not slices have been cut

	public boolean slicesPending = true;

	// The selected tool

	public int selectedTool = 0;

	// Fields the user can type text into

	public TextField textField;
	public TextField sizeField;

	// Components used by dialogs and stuff

	public Button fontButton;
	public Button textOkButton;
	public Button fontOkButton;
	public Button fontCancelButton;
	public List fontList;

	// Frames holding text dialog prompts and stuff

	public DialogFrame textDialog;
	public DialogFrame fontDialog;

	// Whether either dialog is open

	public boolean dialogShowing = false;

	// RGB values for the paint hues

	public int colorPalette[] =
	{
		0xFFFFFF, 0xC0C0C0, 0xFF0000, 0xFFFF00,
		0x00FF00, 0x00FFFF, 0x0000FF, 0xFF00FF,
		0xFFFF80, 0x00FF80, 0x80FFFF, 0x8080FF,
		0xFF0080,

		0xFF8040, 0x000000, 0x808080, 0x800000,
		0x808000, 0x008000, 0x008080, 0x000080,
		0x800080, 0x808040, 0x004040, 0x0080FF,
		0x004080, 0x4000FF, 0x804000
	};
}
