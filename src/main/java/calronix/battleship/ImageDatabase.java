/*
 * Resolves image names against baseUrl and fetches them through the AppletContext. Loads are
 * tracked only after setComponent has created the MediaTracker; before that, waitForId returns at
 * once.
 */
package calronix.battleship;

import java.applet.AppletContext;
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.URL;

/**
 * Loads images relative to a base URL and optionally tracks their loading.
 *
 */

public class ImageDatabase {

	public URL baseUrl;
	public AppletContext appletContext;
	public Component component;
	public MediaTracker tracker;

	/**
	 * Each call makes a new MediaTracker, so images added to the previous tracker are no longer
	 * waited on.
	 */
	public void setComponent(Component c) {
		component = c;
		tracker = new MediaTracker(component);
	}
	
  public Image loadImage(String string) {
    try {
      URL url=new URL(baseUrl, string);
      return appletContext.getImage(url);
    } catch (Exception e) {
      System.out.println("URL-error at ImageDataBase.");
    }
    return null;
  }
    
  public Image loadTrackedImage(String string, int id) {
    Image image=loadImage(string);
    if (tracker != null) tracker.addImage (image,id);
    return image;
  }
    
  public void waitForId(int id) {
    if (tracker != null)
      try {
        tracker.waitForID(id);
      } catch (InterruptedException e) {System.out.println("Image Loading Failed!");}
  }

  public ImageDatabase(AppletContext applet_context, URL base_url) {
    appletContext=applet_context;
    baseUrl=base_url;
  }
}
