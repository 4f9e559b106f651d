/*
 * Recolours pixels passing through an AWT image filter. With a zero tint, it instead copies them
 * unchanged into pixels, indexed [x][y]. The constructor picks a mode, which filterRGBPixels
 * applies to each block before passing it on in the default RGB model.
 */
package calronix;

import java.awt.image.ColorModel;
import java.awt.image.RGBImageFilter;

public class TintFilter extends RGBImageFilter {
	public int[][] pixels;
	public double red, green, blue, alpha;
	public boolean hasTint = false;
	public boolean hasAlpha = false;
	
	/**
	 * The pixel's blue byte scales the tint colour and alpha is kept: blue 255 gives the tint
	 * exactly, and blue 0 gives black.
	 */
	public int filterRGB(int x, int y, int rgb) {
		double v0;
		int pix;

		if ((rgb >>> 24)>0) {
			v0 = (double)(rgb & 255)/255; // normalize pixel value
			pix = (rgb & 0xff000000) |
				(((int)(v0*red) & 255) << 16) |
				(((int)(v0*green) & 255) << 8) |
				((int)(v0*blue) & 255);
			
			return pix;
		}
		else  return rgb;
	}

	/**
	 * Uses the tint colour, with opacity equal to blue times tint alpha times pixel alpha over
	 * 255. With tint alpha 255 and an opaque pixel, blue 255 stays opaque and blue 0 turns
	 * transparent.
	 */
	private int tintPixel(int r, int g, int rgb) {
		int x;
		x = (int)((rgb & 0xff)*alpha*(rgb>>>24)/255.0);
		return ((x << 24) | ((int)red << 16) | ((int)green << 8) | (int)blue);
	}

	public void filterRGBPixels(int x, int y, int w, int h, int[] buffer, int off, int scan) {
		int nextRow = scan-w;
		int i = off;
		int xi, yi;

		if (hasTint) {
			if (hasAlpha) {
				for (yi=0; yi<h; yi++) {
					for (xi=0; xi<w; xi++) {
						buffer[i] = tintPixel(0, 0, buffer[i]);
						i++;
					}
					i+=nextRow;
				}
			}
			else {
				for (yi=0; yi<h; yi++) {
					for (xi=0; xi<w; xi++) {
						buffer[i] = filterRGB(0, 0, buffer[i]);
						i++;
					}
					i+=nextRow;
				}
			}
		}
		else {
			for (yi=0; yi<h; yi++) {
				for (xi=0; xi<w; xi++) {
					pixels[x+xi][y+yi] = buffer[i];
					i++;
				}
				i+=nextRow;
			}
		}
		consumer.setPixels(x, y, w, h, ColorModel.getRGBdefault(), buffer, off, scan);
	}

	/**
	 * A nonzero tint with top byte 0 selects filterRGB, and any other nonzero tint selects
	 * tintPixel.
	 */
	public TintFilter(int[][] pixels, int tint) {
		this.pixels = pixels;
		canFilterIndexColorModel = false;
		if (tint != 0) {
			// extract RGB translucency values
			red = (double)((tint & 0x00ff0000)>>>16);
			green = (double)((tint & 0x0000ff00)>>>8);
			blue = (double)(tint & 0x000000ff);
			hasTint = true;
			alpha = (double)((tint & 0xff000000)>>>24)/255;
			if (alpha > 0) hasAlpha = true;
		}
	}

}
