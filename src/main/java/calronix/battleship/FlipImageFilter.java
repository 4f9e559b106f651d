/*
 * Rotates an image by a quarter turn as it streams through the filter, swapping the reported width
 * and height and transposing each pixel block it receives.
 */
package calronix.battleship;

import java.awt.image.ColorModel;
import java.awt.image.ImageFilter;

public class FlipImageFilter
extends ImageFilter {
  
  public int origWidth,origHeight;
  public int flippedWidth,flippedHeight;
  
  /**
   * A 65x21 source is announced to the consumer as 21x65.
   */
  public void setDimensions(int width, int height) {
    origWidth=width;
    origHeight=height;
    flippedWidth=height;
    flippedHeight=width;
    consumer.setDimensions(flippedWidth,flippedHeight);
  }
  
  public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixs, int offset, int scansize) {
    byte[] newpixs=new byte[w*h];
    // Within a block, source column i becomes output row w-1-i and source row j becomes output
    // column j.
    for (int j=0 ; j<h ; j++)
      for (int i=0 ; i<w ; i++)
        newpixs[(w-1-i)*h+j]=pixs[offset+i+j*scansize];
    consumer.setPixels(y,x,h,w,model,newpixs,0,h);
  }
  
  public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixs, int offset, int scansize) {
    int[] newpixs=new int[w*h];
    for (int j=0 ; j<h ; j++)
      for (int i=0 ; i<w ; i++)
        newpixs[(w-1-i)*h+j]=pixs[offset+i+j*scansize];
    consumer.setPixels(y,x,h,w,model,newpixs,0,h);
  }

}
