/*
 * Holds the state of a piece being dragged: its top-left position, size, grab offset (handle),
 * type, orientation and images, plus visible and draggable flags. Callers move it through the
 * setters and translate, and paint draws it only while it is visible.
 */
package calronix.battleship;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Contains all the attributes of a draggable piece.
 */
public class DragPiece {
  public Component component;
  
  public int x, y;
  public int mouseX, mouseY;
  public int handleX, handleY;
  public int savedX, savedY;
  
  public int pieceType;
  public int orientation;
  
  /**
   * The image field keeps the unrotated picture while currentImage is the one drawn; setImage sets
   * both, but setImageOrg changes only image, so a rotated currentImage survives.
   */
  public Image image, currentImage;
  public int width,height;
  
  public boolean draggable;
    
  public boolean visible;
  
  public Dimension size() { return new Dimension(width, height); }
  
  public void setImage(Image pic1) {
    image = pic1;
    currentImage=image;
  }
  
  public void setImageOrg(Image pic1){
   image=pic1;
  }

  public void setPos(int x, int y) { this.x=x; this.y=y; }
  
  public void setOrientation(int newOrientation) { orientation=newOrientation; }
  
  public void setSize(int width, int height) { this.width=width; this.height=height; }
  
  public void setHandle(int handleX, int handleY) { this.handleX=handleX; this.handleY=handleY; }
  
  public void setMouse(int mouseX, int mouseY) { this.mouseX=mouseX; this.mouseY=mouseY; }
  
  public void setVisible(boolean v) { this.visible=v; }
  
  public void update() {
  }
  
  public void paint(Graphics g) {
    if (visible)
      g.drawImage (currentImage, x, y, width, height, component);
  }
  
  public boolean inside(int tx, int ty) {
      // Both edges count as inside, so a piece at x=10 and 22 wide contains tx=10 through tx=32.
      return (x <= tx) && (y <= ty) && (x + width >= tx) && (y + height >= ty);
  }
  
  public void setDraggable(boolean b) { draggable=b; }
  
  public boolean isDraggable() { return draggable; }
  
  public void translate(int x, int y) {
      this.x+=x;
      this.y+=y;
  }
  
  /**
   * A new piece starts hidden and not draggable, so paint draws nothing until setVisible(true) is
   * called.
   */
  public DragPiece(int width, int height, Component component) {
    this.width=width;
    this.height=height;
    this.visible=false;
    this.component=component;
    draggable=false;
  }
}
