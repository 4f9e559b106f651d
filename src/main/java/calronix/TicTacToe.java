/*
 * Tic-tac-toe window run as a client module that talks to one peer through IClient. Messages are
 * text fields joined by '#': startGame sends "n#x" or "n#o", the peer's handleNewGame takes the
 * opposite player number, and each local move is sent by makeMove as "m#x#y" and applied on the
 * peer by applyRemoteMove through receive. Both move paths check the board for a winning line or a
 * full board and show captions taken from client properties under "mods.". startWorking has to run
 * before any message, since it sets the client, the peer id and the mark images.
 */
package calronix;

import java.applet.AppletContext;
import java.awt.Frame;
import java.awt.Image;
import java.net.URL;

import ralrovia.IClient;
import ralrovia.IMod;

public class TicTacToe extends Frame implements IMod {
   public String helpTopic;
   public IClient client;
   public String peerId;
   public BoardPanel board;
   public CaptionCanvas status = new CaptionCanvas();
   public boolean waiting;
   public static char separator = '#';
   
   public void sendMessage(String sendString) {
      client.send(this, peerId, sendString);
   }
   
   /**
    * Returns one more than the number of fields, so receive's array has room; "m#1#2" has two
    * separators and gives 4. A null argument gives 0.
    */
   private int countParts(String arg) {
      if (arg == null) {
         return 0;
      }
      int parts = 1;
      int ix = 0;
      String s = arg;
      while ((ix = s.indexOf(separator)) != -1) {
         parts++;
         s = s.substring(ix + 1);
      }
      return parts + 1;
   }
   
   // Messages are "m#x#y" for a move and "n#x" / "n#o" for a new game
   public void receive(String s) {
      // "m#1#2" splits into "m", "1", "2" and plays (1, 2) for the peer; "n#x" starts a game as
      // player 1. Messages with any other first field are ignored.
      String[] fields = new String [countParts(s)];
      int ix = 0;
      String rest = s;
      int pos = 0;
      while ((ix = rest.indexOf(separator)) != -1) {
         fields[pos++] = rest.substring(0, ix);
         rest = rest.substring(ix + 1);
      }
      fields[pos] = rest;
      if (fields[0].equals("m")) {
         applyRemoteMove(Integer.parseInt(fields[1]), Integer.parseInt(fields[2]));
      } else if (fields[0].equals("n")) {
         handleNewGame(fields[1]);
      }
   }
   private String getModProperty(String key) {
      return client.getProperty("mods." + key);
   }
   
   /**
    * No mark is placed here; the board is checked as it stands after the local move, and the move
    * is sent before that check.
    */
   public void makeMove(int x, int y) {
      waiting = false;
      status.setCaption(getModProperty("oturn"), java.awt.Color.black, 12);
      sendMessage("m" + separator + Integer.toString(x) + separator + Integer.toString(y));

         int[][] cells;
      if ((cells = board.findWinningLine()) != null) {
           
            board.highlightCells(cells);
         status.setCaption(getModProperty("win"), java.awt.Color.red, 12);
      }
      else if (board.isFull()) {
         status.setCaption(getModProperty("remis"), java.awt.Color.black, 12);
      }
   }
   
   /**
    * The peer's mark is placed first, so the win and full-board checks include it.
    */
   private void applyRemoteMove(int x, int y) {
      waiting = true;
      status.setCaption(getModProperty("uturn"), java.awt.Color.black, 12);

      board.placeMark(x, y);

         int[][] cells;
      if ((cells = board.findWinningLine()) != null) {
           
            board.highlightCells(cells);
         status.setCaption(getModProperty("lose"), java.awt.Color.red, 12);
      }
      else if (board.isFull()) {
         status.setCaption(getModProperty("remis"), java.awt.Color.black, 12);
      }
   }
   
   public void startGame() {
      board.restart();
      // -1 means no game was played yet; that side becomes player 0. Player 0 announces "x", which
      // the peer maps to player 1, so the two sides always hold opposite numbers.
      if (board.getCurrentPlayer() == -1) {
         board.setCurrentPlayer(0);   
         sendMessage("n#x");
      }
      else if (board.getCurrentPlayer() == 0) {
         sendMessage("n#x");
      }
      else {
         sendMessage("n#o");
      }
      status.setIcon(board.getMarkImage(board.getCurrentPlayer()));
      status.setCaption("", java.awt.Color.black, 12);
   }
   
   public void handleNewGame(String player) {
      board.restart();
      if (player.equals("x")) {
         board.setCurrentPlayer(1);  
      }
      else {
         board.setCurrentPlayer(0); 
      }
      status.setIcon(board.getMarkImage(board.getCurrentPlayer()));
      waiting = true;
      status.setCaption(getModProperty("oturn"), java.awt.Color.black, 12);
   }
   
   public void startWorking(IClient newclient, String nPeerId, String nHelpTopic) {
      peerId = nPeerId;
      client = newclient;
      helpTopic = nHelpTopic;
      
      board.setMarkImages(loadImages());
      // This caption is fixed text, not a client property.
      status.setCaption("Welcome, click a field to begin", java.awt.Color.black, 10);
      pack();
      show();
      // Shifts the window 30 pixels down after it is shown.
      move(location().x, location().y + 30);
      
   }
   		
   /**
    * Loads x.gif and o.gif from the code base under the "base" property prefix and starts their
    * loading. Any exception returns null instead of an array.
    */
   public Image [] loadImages() {
      AppletContext context =  client.getAppletContext();
      try 
      {
         Image[] images = new Image [2];

         images[0] = context.getImage(new URL(client.getCodeBase(), getModProperty("base") + "x.gif"));

         images[1] = context.getImage(new URL(client.getCodeBase(), getModProperty("base") + "o.gif"));

         prepareImage(images[0], images[0].getWidth(this), images[0].getHeight(this), this);
         prepareImage(images[1], images[1].getWidth(this), images[1].getHeight(this), this);
         return images;
      }
      catch (Exception e) 
      { return null; }
   }

   public void stopWorking() {
      hide();
   }
   
   public boolean isWaiting() {
      return waiting;
   }


	public boolean handleEvent(java.awt.Event evt) {
		// Closing the window hides it and asks the client to stop this module for the peer.
		if (evt.id == java.awt.Event.WINDOW_DESTROY) {
			hide();
			client.stopModule(this, peerId);
			return true;
		}
		return false;
	}
	
   public TicTacToe() {
      super("");
      board = new BoardPanel(this);
      setLayout(new java.awt.BorderLayout());
      add("Center", board);
      add("North", status);
   } 
	
}
