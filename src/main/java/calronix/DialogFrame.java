package calronix;

import java.awt.Color;
import java.awt.Event;
import java.awt.Frame;

// A frame that dispatches its events to a single callback method

public class DialogFrame extends Frame
{
	// Call the callback

	public boolean handleEvent(Event e)
	{
		// Every event, window close included, goes to the listener with this frame. Its result
		// decides whether the event counts as handled.
		return listener.getEvent(e, this);
	}

	// Constructor

	public DialogFrame(DialogListener il, String title)
	{
		super(title);
		setBackground(Color.lightGray);
		listener = il;
	}

	public DialogListener listener;
}
