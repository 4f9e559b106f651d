package calronix.battleship;

import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Window;
import java.net.URL;

import ralrovia.IClient;
import ralrovia.IMod;

/**
 * Display area for board and message panel.<P>
 */

public class Ship 
extends Frame
implements IMod {
  /**
   * Looks up "mods.battleship."+t first and falls back to "mods."+t; returns null when neither key
   * exists.
   */
  public String getLocalized(String t){
   String ts;
   ts=client.getProperty("mods.battleship."+t);
   if (ts==null) ts=client.getProperty("mods."+t);
   return ts;
  }
  
  public BoardPanel board;
  
  public BoardPanel createBoard(IClient cl){
    if(cl==null) return null;
    
    URL base=null;

    try{
     // If the URL cannot be built, base stays null and the image database resolves names against a
     // null base.
     base=new URL(cl.getCodeBase(), "calronix/battleship/image/");
    } catch (Exception e) {}
    
    ImageDatabase database=new ImageDatabase(cl.getAppletContext(), base);
    Image ship=database.loadTrackedImage("schlauchboot.gif", -1);
    database.waitForId(-1);
    
    setIconImage(ship);
    return new BoardPanel(database,cl,this);
  }
  
  /**
   * Calls paint directly, skipping the background clear that the default AWT update performs
   * before painting.
   */
  public void update (Graphics gc) {
    super.paint(gc);
  }

  public IClient client = null;
  public String peerName = null;
  public String helpTopic = null;
  
  
  /*
   * Modulfunktionen - werden aufgerufen, wenn das User-Interface das
   * Modul in irgendeiner Form beeinflusst.
   */
    
  /**
   * Aufruf, wenn das Modul aktiviert wird.  Normalerweise wird hier das
   * User-Interface gestartet.
   */
  
  public void startWorking (IClient cl, String peer, String topic) {
    client = cl;
    peerName = peer;
    helpTopic = topic;

    board = createBoard(client);
  
    // The board must be added and the frame packed before show(), so the frame is sized to the
    // board's preferred size of 524x349.
    add("Center", board);
    setResizable(false);
    pack();
    show();
    board.showWelcome();
    
  }
  
  /**
   * Beendet das Spiel beim Mitspieler und versteckt das Fenster.
   */
  
  public void stopWorking () {
 
    board.sendQuit();
    hide();

  }

    
  /*
   * Interface-Funktionen, um mit dem Mitspieler zu kommunizieren.
   */
    
  /**
   * Nachrichtenempfang vom Mitspieler. Das erste Zeichen von
   * <code>message</code> bestimmt den Nachrichtentyp.
   */
  
  public void receive (String message) {
   // The first character is the message type and the rest is the payload. Formats match the send
   // methods below, for example "f3-7" gives x=3, y=7 and "x1-4,3|1:0" gives 1, 4, 3, 1, 0.
   // Unknown types are ignored.
   char type=message.charAt(0);
   String msg=message.substring(1);
   int x,y,i,j;
   
   switch(type){
    case 'f': x=Integer.parseInt(msg.substring(0, msg.indexOf('-')));
              y=Integer.parseInt(msg.substring(msg.indexOf('-')+1));
              board.markMyCell(x,y);
              break;
    case 'g': /* gegn. Spieler startbereit */
              board.markOpponentReady();
              break;
    case 'q': board.leaveGame();
              break;
    case 'e': board.onGameWon(msg);
              break;
    case 'r': x=Integer.parseInt(msg.substring(0, msg.indexOf('-')));
              y=Integer.parseInt(msg.substring(msg.indexOf('-')+1,msg.indexOf(':')));
              i=Integer.parseInt(msg.substring(msg.indexOf(':')+1));
              board.markShipPlaced(x,y,i);
              break;
    case 'x': /* Schiff verschoben */
              x=Integer.parseInt(msg.substring(0, msg.indexOf('-')));
              y=Integer.parseInt(msg.substring(msg.indexOf('-')+1,msg.indexOf(',')));
              i=Integer.parseInt(msg.substring(msg.indexOf(',')+1,msg.indexOf('|')));
              j=Integer.parseInt(msg.substring(msg.indexOf('|')+1,msg.indexOf(':')));
              int k=Integer.parseInt(msg.substring(msg.indexOf(':')+1));
              board.drawShip(x,y,i,j,k);
              break;
    case 's': /* jmd will spielen mit dir */
              board.onOpponentRequest();
              break;
    default: break;
   }
  }
   
  
  /*
   * Ab jetzt Funktionen fuer Sendemeldungen an den Mitspieler.
   */
  
  public void sendShot(int x, int y) {
   // Parsed by case 'f' of receive on the other side.
   client.send (this, peerName, "f"+x+"-"+y);
  }
  
  public void sendPlaceShip(int x, int y, int pieceType) {
   client.send (this, peerName, "r"+x+"-"+y+":"+pieceType);
  }

  public void sendStart(){
   client.send (this, peerName, "g");
  }
  
  public void sendChat (String message) {
   client.send (this, peerName, "e"+message);
  }
  
  public void sendMoveShip (int srcx, int srcy,int pieceType, int orientation, int newx) {
   // Example: srcx=1, srcy=4, pieceType=3, orientation=1, newx=0 sends "x1-4,3|1:0".
   client.send(this,peerName, "x"+srcx+"-"+srcy+","+pieceType+"|"+orientation+":"+newx);
  }
  
  public void sendRequest (){
   client.send (this, peerName, "s");
  }
  
  public void sendQuit (){
   client.send(this, peerName, "q");
  }
   
  
  /*
   * Beschaeftigt sich mit GUI-Eventmeldungen.  Unbearbeitete Ereignisse
   * werden an das obere GUI-Element weitergereicht.
   */
    
  public boolean handleEvent (Event e) {
    if (e.id == Event.WINDOW_DESTROY) {
   	  // The module is unregistered with the client before stopWorking notifies the opponent and
   	  // hides the window. Returning false passes the event on.
   	  client.stopModule (this, peerName);
   	  stopWorking ();
    }
    return false;
  }
}
