/*
 * Sets the alpha byte of every pixel whose alpha is nonzero to one fixed value; fully transparent
 * pixels pass through unchanged.
 */
package calronix;

import java.awt.image.RGBImageFilter;

public class AlphaFilter extends RGBImageFilter { 
	public int alpha; 

	public int filterRGB(int x, int y, int rgb) { 
		if ((rgb & 0xFF000000) != 0) {  
			return (rgb & 0x00FFFFFF) | (alpha << 24);          
		}                               
		return rgb; 
	}    

	public AlphaFilter(int newAlpha) { 
		alpha = newAlpha; 
		this.canFilterIndexColorModel = true;
	} 
}
