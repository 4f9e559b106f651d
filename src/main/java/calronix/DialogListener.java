package calronix;

import java.awt.Component;
import java.awt.Event;

/** Interface to allow listening to events coming from many sources */

public interface DialogListener
{
	/**
	 * Receives each event of a DialogFrame together with that frame, so one listener can tell
	 * several frames apart.
	 */
	public boolean getEvent(Event e, Component c);
}
