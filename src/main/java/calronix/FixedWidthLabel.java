/*
 * Overrides both size queries to report the width given at construction while keeping whatever
 * height Label itself computes for the text.
 */
package calronix;

import java.awt.Dimension;
import java.awt.Label;

// A Label with a fixed width

public class FixedWidthLabel extends Label
{
	public Dimension minimumSize()
	{
		return (new Dimension(width, super.minimumSize().height));
	}

	public Dimension preferredSize()
	{
		return (new Dimension(width, super.preferredSize().height));
	}

	public FixedWidthLabel(String l, int w)
	{
		super(l);
		width = w;
	}

	/**
	 * Read on every size query, so a later change takes effect at the next layout.
	 */
	public int width;
}
