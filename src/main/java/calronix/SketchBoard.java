/*
 * Runs a shared sketch window in which drawing actions are mirrored to a peer as messages made of
 * one letter followed by fixed-width fields. startWorking loads the tool icon image and waits for
 * it, then creates the canvas and tool palette and adds a menu for clearing and closing. Numbers
 * travel as two base-36 digits through enc and dec. receive decodes each incoming message and
 * replays it on the canvas. Menu text comes from client properties under the "mods.sketch."
 * prefix.
 */
package calronix;

import java.awt.Color;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.net.URL;

import ralrovia.IClient;
import ralrovia.IMod;

public class SketchBoard extends Frame implements IMod {

  public IClient client;
  public String peerName, helpTopic, name;
  public String getSketchProperty(String key) {
    return client.getProperty("mods.sketch."+key);
  }

  public SketchCanvas canvas;
  public ToolPalette palette;

  /*  initializes the application instance  */
  public void startWorking(IClient client, String peerName, String helpTopic) {
    this.client=client;
    this.peerName=peerName;
    this.helpTopic=helpTopic;

    Image toolIcons=null;

    try {
      toolIcons=this.client.getAppletContext().getImage( new URL(this.client.getCodeBase(), "ralrovia/panel.gif"));
    }
    catch (Exception e) {}

    MediaTracker tracker=new MediaTracker(this);
    // The icon image is fully loaded before the palette is built from it.
    tracker.addImage(toolIcons,0);
    try {
      tracker.waitForAll();
    }
    catch (Exception e) {}

    this.setResizable(false);
    this.setBackground(Color.lightGray);

    canvas=new SketchCanvas(this);
    palette=new ToolPalette(this,toolIcons,canvas);
    MenuBar menuBar=new MenuBar();
    Menu sketchBoardMenu=new Menu("SketchBoard");

    // The menu item fields are assigned here, so handleEvent can only match them after
    // startWorking has run.
    sketchBoardMenu.add(clearItem=new MenuItem(getSketchProperty("clear")));
    sketchBoardMenu.addSeparator();
    sketchBoardMenu.add(closeItem=new MenuItem(getSketchProperty("close")));
    menuBar.add(sketchBoardMenu);

    setLayout(new FlowLayout(FlowLayout.LEFT));
    add(palette);
    add(canvas);
    setMenuBar(menuBar);

    pack();
    show();
  }

  public MenuItem clearItem, closeItem;

  public void stopWorking() {
    hide();
    dispose();
  }

  public String enc(int i) {
    String s;
    if (i<-647) i=-647;
    // two base-36 digits hold at most 1295, i.e. 647 after the offset
    if (i>647) i=647;
    // The value is shifted into 1..1295 and padded to two digits. For example, 0 becomes 648,
    // which is "i0", and -647 becomes 1, which is "01".
    s=Integer.toString(i+648,36);
    while (s.length()<2) {
      s="0"+s;
    }
    return s;
  }

  public int dec(String s, int i) {
    // Reads the two characters starting at i and undoes the offset. For example, dec("i0",0) gives
    // 648-648=0.
    return Integer.parseInt(s.substring(i,i+2),36)-648;
  }

  public void receive(String msg) {
    char prefix=msg.charAt(0);
    String content=msg.substring(1);

    switch (prefix) {
    case 'd':
      // Coordinate fields sit at offsets 0, 2, 4 and 6. Shapes with three values, such as circles,
      // use the first three.
      canvas.drawRectangle(dec(content,0),dec(content,2),dec(content,4),dec(content,6),true);
      break;
    case 'c':
      canvas.drawCircle(dec(content,0),dec(content,2),dec(content,4),true);
      break;
    case 'e':
      canvas.drawEllipse(dec(content,0),dec(content,2),dec(content,4),dec(content,6),true);
      break;
    case 'f':
      canvas.fillRectangle(dec(content,0),dec(content,2),dec(content,4),dec(content,6),true);
      break;
    case 'g':
      canvas.fillCircle(dec(content,0),dec(content,2),dec(content,4),true);
      break;
    case 'h':
      canvas.fillEllipse(dec(content,0),dec(content,2),dec(content,4),dec(content,6),true);
      break;
    case 'i':
      canvas.eraseAt(dec(content,0),dec(content,2));
      break;
    case 'j':
      // Two coordinate fields take four characters, and the text follows them.
      canvas.drawText(content.substring(4), dec(content,0),dec(content,2),true);
      break;
    case 'a':
      canvas.drawSegment(dec(content,0),dec(content,2),dec(content,4),dec(content,6),true);
      break;
    case 'b':
      canvas.clearSketch();
      canvas.repaint();
      break;
    case '0':
      // Combines three decoded fields as digits in base 648, first field highest.
      canvas.setColor(dec(content,0)*648*648+dec(content,2)*648+dec(content,4));
      break;
    case '1':
      // The first field is decoded as a number, and the font name is everything after it.
      canvas.setFont(content.substring(2),dec(content,0),true);
      break;
    }
  }

  public void sendMessage(String msg) {
    client.send(this,peerName,msg);
  }

  /*    receives notification of events */
  public boolean handleEvent(Event event) {
    if (event.id==Event.WINDOW_DESTROY) {
      client.stopModule(this,peerName);
      stopWorking();
      return true;
    }
    if (event.id==Event.ACTION_EVENT && event.target instanceof MenuItem) {
      if (event.target==clearItem) {
    // The sketch is cleared locally first, then "b" tells the peer to clear its own canvas through
    // receive.
    canvas.clearSketch();
    canvas.repaint();
    sendMessage("b");
        return true;
      }
      else if (event.target==closeItem) {
        client.stopModule(this,peerName);
        stopWorking();
        return true;
      }
    }
    return false;
  }
}
