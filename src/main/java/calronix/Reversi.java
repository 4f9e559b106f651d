/*
 * Runs a two-player Reversi game inside a frame and keeps its state in step with a peer by sending
 * and receiving one-letter-prefixed messages through the client. The constructor creates the board
 * and status area, and startWorking must follow it: it loads the language strings, then the labels
 * and sprites that depend on them, and then builds the menus. A game starts with an 'a'
 * offer-and-echo handshake. Each move arrives as an 'f' message, and each side then posts a 'g'
 * ready message. Once both ready flags are set, advanceTurn picks the next player who can move, or
 * shows the result when neither player can.
 */
package calronix;

import java.awt.BorderLayout;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.StringTokenizer;

import ralrovia.IClient;
import ralrovia.IMod;

public class Reversi extends Frame implements IMod {

  public IClient client;
  public BoardCanvas2 board;
  public GameArea statusBar;
  public String peerName, helpTopic;
  public Properties strings; // strings from the language file
  /**
   * myTurnNumber is 0 for the side whose offer was echoed back and 1 for the side that accepted a
   * pending offer. currentTurn cycles between 0 and 1.
   */
  public int myTurnNumber, currentTurn;
  /**
   * Indexed by turn number. A turn only advances once both entries are true.
   */
  public boolean[] readyFlags=new boolean[2];
  public Image boardImage; // all images will be stored in one single image
  public MediaTracker mediaTracker;
  /**
   * Doubles as the MediaTracker id, so each loaded image waits on its own id.
   */
  public int imageCount; // number of the next image to be loaded

  public MenuBar menuBar;
  public Menu gameMenu, helpMenu;
  public MenuItem newGameItem, newGameAltItem, resignItem, exitItem, helpItem;
  public final int menuIndexGame=0, menuIndexView=1, menuIndexNewGame=2, menuIndexNewAltGame=3, menuIndexPass=4, menuIndexExit=5, menuIndexHelp=6;

  public String[] labels=new String[17];
  public String[] menuLabels=new String[7];

  public boolean flag_gameInProgress, requestSent, challengePending, gameOver;
  public boolean playingFirst=true; // offerer/challenger wants first turn?

  public void startWorking(IClient client, String peerName, String helpTopic) {
    this.client=client;
    this.peerName=peerName;
    this.helpTopic=helpTopic;
    // The order matters: labels and image paths are read from strings, and cropped sprites need
    // boardImage to be loaded first.
    loadStrings();
    loadLabels();
    loadImages();
    setTitle(labels[15]+" / "+labels[16]);

    menuBar=new MenuBar();
    gameMenu=new Menu(menuLabels[menuIndexGame]);
    helpMenu=new Menu(menuLabels[menuIndexView]);

    newGameItem=new MenuItem(menuLabels[menuIndexNewGame]);
    newGameAltItem=new MenuItem(menuLabels[menuIndexNewAltGame]);
    resignItem=new MenuItem(menuLabels[menuIndexPass]);
    resignItem.disable();
    exitItem=new MenuItem(menuLabels[menuIndexExit]);
    helpItem=new MenuItem(menuLabels[menuIndexHelp]);

    gameMenu.add(newGameItem);
    gameMenu.add(newGameAltItem);
    gameMenu.addSeparator();
    gameMenu.add(resignItem);
    gameMenu.addSeparator();
    gameMenu.add(exitItem);
    helpMenu.add(helpItem);

    menuBar.add(gameMenu);
    menuBar.add(helpMenu);
    menuBar.setHelpMenu(helpMenu);
    this.setMenuBar(menuBar);

    board.initBoard(false,false);
    statusBar.setStatus(labels[0]);
    add("Center",statusBar);
    pack();
    show();
  }

  private void resetFlags() {
    for (int a=0;a<2;a++) {
      readyFlags[a]=false;
    }
    flag_gameInProgress=false;
    requestSent=false;
    challengePending=false;
    gameOver=false;
  }

  private void loadStrings() {
    // The file name is built from the client's language. Any failure is swallowed, leaving strings
    // empty, so every label and menu text read from it is null.
    try (InputStream in = new URL(client.getCodeBase(),"calronix/Reversi-"+client.getLang()+".txt").openStream()) {
      strings.load(in);
    }
    catch (Exception e) {}
  }

  private void loadLabels() {
    // get labels from strings object
    for (int a=0;a<labels.length;a++) {
      // Keys run "label.0" to "label.16" and "menu.0" to "menu.6", matching the array lengths.
      labels[a]=strings.getProperty("label."+a);
    }
    for (int a=0;a<menuLabels.length;a++) {
      menuLabels[a]=strings.getProperty("menu."+a);
    }
  }

  private void loadImages() {
    Image[] fieldImages=new Image[10];
    Image[] sprites=new Image[18];

    // <imagefile>
    boardImage=loadPicture("images.main");

    fieldImages[0]=loadSprite("images.field");
    fieldImages[1]=loadSprite("images.hilite_field");
    fieldImages[2]=loadSprite("images.back_left");
    fieldImages[3]=loadSprite("images.back_right");
    fieldImages[4]=loadSprite("images.back_top");
    fieldImages[5]=loadSprite("images.back_bottom");
    fieldImages[6]=loadSprite("images.active_pass");
    fieldImages[7]=loadSprite("images.wedge");
    fieldImages[8]=loadSprite("images.logo");
    fieldImages[9]=loadSprite("images.knob");

    for (int a=0;a<9;a++) {
      // Two rows of nine 30x30 tiles. For example, a=2 crops x=60 at y=30 into sprites[2] and x=60
      // at y=60 into sprites[11].
      sprites[a]=cropSprite(a*30,30,30,30);
      sprites[a+9]=cropSprite(a*30,60,30,30);
    }

    board.loadImages(fieldImages,sprites,statusBar);
  }

  private Image loadPicture(String filename) {
    Image image=null;
    try {
      image = client.getAppletContext().getImage( new URL(client.getCodeBase(), "calronix/gfx/"+strings.getProperty(filename)) );
      mediaTracker.addImage(image,imageCount);
      mediaTracker.waitForID(imageCount);
      imageCount++;
    }
    catch (Exception e) {}
    return image;
  }

  public Image loadSprite(String spriteName) {
    // The property must hold four whitespace-separated integers, x y width height. A missing entry
    // or one with fewer tokens throws here instead of returning null.
    String parts=strings.getProperty(spriteName);
    StringTokenizer spriteTokenizer=new StringTokenizer(parts);
    return cropSprite(Integer.parseInt(spriteTokenizer.nextToken()),
                  Integer.parseInt(spriteTokenizer.nextToken()),
                  Integer.parseInt(spriteTokenizer.nextToken()),
                  Integer.parseInt(spriteTokenizer.nextToken()));
  }

  private Image cropSprite(int x, int y, int width, int height) {
    ImageProducer boardProducer=boardImage.getSource();
    // Each sprite is cut from the single boardImage and is waited for before it is returned, so
    // callers receive fully prepared images.
    Image sprite=createImage(new FilteredImageSource(boardProducer,new CropImageFilter(x,y,width,height)));
    mediaTracker.addImage(sprite,imageCount);
    try {
      mediaTracker.waitForID(imageCount);
    }
    catch (InterruptedException ex) {}
    imageCount++;
    return sprite;
  }

  public void requestStart(boolean me, boolean first) {
    if (gameOver) {
      statusBar.setStatus(labels[3]);
    }
    else if (me) {  // I am challenging
      // Sends a fresh offer when no incoming offer is waiting, or when the waiting offer asks for
      // the other side. Otherwise the waiting offer matches, so sending the same preference back
      // accepts it.
      if (!challengePending || first!=playingFirst) {
        board.newGame();
        statusBar.setStatus(labels[2]);
        playingFirst=first;  // also store this locally
        send('a',""+playingFirst);
        requestSent=true;
      }
      else {
        send('a',""+playingFirst);
        challengePending=false;
        myTurnNumber=1;
        beginGame();
      }
    }
    else if (requestSent && playingFirst==first) {  // Challenge accepted
      myTurnNumber=0;
      requestSent=false;
      beginGame();
    }
    else {
      // The side label shown is labels[15] when the peer wants to play first and labels[16]
      // otherwise.
      int i=16;
           board.newGame();
           playingFirst=first;
      if (playingFirst) i=15;
      statusBar.setStatus(labels[6]+" ("+labels[i]+")");
      challengePending=true;
    }
  }

  // start a game
  private void beginGame() {
    flag_gameInProgress=true;
    // Turn 0 always opens, so the side that sent the accepted offer moves first.
    currentTurn=0;
    for (int a=0;a<2;a++) {
      readyFlags[a]=false;
    }

    if (playingFirst) {
      setTitle(labels[15]);
    }
    else {
      setTitle(labels[16]);
    }
    board.initBoard(true,playingFirst);
    // The last mover of the previous game may still be locked.
    statusBar.setLocked(false);

    resignItem.enable();
    newGameItem.disable();
    newGameAltItem.disable();
    if (isMyTurn()) {
      statusBar.setStatus(labels[1]);
      board.setDialogVisible(true);
      board.setSelectedIndex(currentTurn);
    }
    else {
      statusBar.setStatus(labels[7]);
    }
  }

  public boolean handleEvent(Event event) {
    boolean result=false;

    if (event.id==Event.ACTION_EVENT) {
      if (event.target==newGameItem) {
        requestStart(true,true);
        result=true;
      }
      else if (event.target==newGameAltItem) {
        requestStart(true,false);
        result=true;
      }
      else if (event.target==resignItem) {
        // Resigning tells the peer with a 'c' message through notifyEnd.
        notifyEnd(true);
      }
      else if (event.target==exitItem) {
        client.stopModule(this,peerName);
        // stopWorking also sends 'd', so the peer's endGame runs.
        stopWorking();
        result=true;
      }
      else if (event.target==helpItem) {
        client.showHelp(helpTopic);
        result=true;
      }
    }
    else if (event.id==Event.WINDOW_DESTROY) {
      client.stopModule(this,peerName);
      stopWorking();
      result=true;
    }
    return result;
  }

  public void quitGame() {
    client.stopModule(this,peerName);
  }

  public void stopWorking() {
    board.stop();
    send('d',null);
    dispose();
  }

  private void endGame() {
    resetGame();
    // Called only on the peer's 'd' message. The caller sets gameOver afterwards because resetGame
    // clears it.
    statusBar.setStatus(labels[3]);
    resignItem.disable();
    newGameItem.enable();
    newGameAltItem.enable();
    board.setDialogVisible(false);
  }

  public void resetGame() {
    board.setSelectedIndex(-1);
    board.setDialogVisible(false);
    newGameItem.enable();
    newGameAltItem.enable();
    resignItem.disable();
    setTitle(labels[15]+" / "+ labels[16]);
    // resetFlags also clears gameOver, requestSent and challengePending, so any pending handshake
    // is dropped.
    resetFlags();
  }

  public void notifyEnd(boolean local) {
    resetGame();
    if (local) {
      send('c',"");
      statusBar.setStatus(labels[5]);
    }
    else {
      statusBar.setStatus(labels[4]);
    }
  }

  public void playTurn() {
    if (flag_gameInProgress) {
      if (isMyTurn()) {
        if (board.isValidMove()) {
          // Locks the status area until advanceTurn unlocks it after both sides report ready.
          statusBar.setLocked(true);
          send('f',board.getMoveString());
          board.drawMove();
        }
        else {
          statusBar.setStatus(labels[11]);
        }
      }
      else {
        statusBar.setStatus(labels[10]);
      }
    }
  }

  public void sendState() {
    // The message carries only this side's turn number. markReady reads the first "#"-separated
    // token of it.
    String s=myTurnNumber+"";
    send('g',s);
    markReady(s,false);
  }

  /**
   * Synchronized because local sendState calls and incoming 'g' messages both set flags and may
   * trigger advanceTurn.
   */
  private synchronized void markReady(String msg, boolean checkMoves) {
    StringTokenizer st=new StringTokenizer(msg,"#");
    int senderNumber=Integer.parseInt(st.nextToken());

    if (senderNumber<0 || senderNumber>=readyFlags.length) {
      return;
    }
    // A remote message claiming this side's own number is ignored, so only sendState can set the
    // local flag.
    if (checkMoves && senderNumber==myTurnNumber) {
      return;
    }
    readyFlags[senderNumber]=true;
    boolean b=true;
    for (int a=0;a<2;a++) {
      b&=readyFlags[a];
    }
    if (b) {
      advanceTurn();
    }
  }

  private void advanceTurn() {
    boolean hasMove=true;
    int lastMove;

    lastMove=0;
    for (int a=0;a<2;a++) {
      readyFlags[a]=false;
    }

    // Steps to the other player. If that player has no moves, it tries again. For example, if it
    // is turn 0 and player 1 cannot move, lastMove becomes 1, the turn wraps back to 0, and 0
    // moves again. If neither player can move, lastMove reaches 2 and the loop stops.
    do {
      currentTurn++;
      if (currentTurn>=2) currentTurn=0;
      if (board.hasNoMoves(currentTurn)) {
        lastMove++;
        if (lastMove>=2) hasMove=false;  // both players can't move
      }
      else {
        hasMove=false;
      }
    }
    while (hasMove);

    if (lastMove>=2) {
      showResult();
    }
    else {
      statusBar.setLocked(false);
      if (currentTurn==myTurnNumber) {
        statusBar.setStatus(labels[1]);
        board.setDialogVisible(true);
        board.setSelectedIndex(currentTurn);
      }
      else {
        statusBar.setStatus(labels[2]);
        board.setDialogVisible(false);
        board.setSelectedIndex(-1);
      }
    }
    board.repaint();
  }

  private void showResult() {
    int i;
    resetGame();
    // If the result equals myTurnNumber, labels[12] is shown. Any other non-negative result shows
    // labels[13], and a negative result shows labels[14].
    i=board.checkWinner(myTurnNumber);
    if (myTurnNumber==i) {
      statusBar.setStatus(labels[12]);
    }
    else if (i>-1) {
      statusBar.setStatus(labels[13]);
    }
    else {
      statusBar.setStatus(labels[14]);
    }
  }

  public void sendNoMove() {
    // Posts a move of "-1#-1", then marks this side ready. On the peer, a move string its board
    // rejects leads straight to sendState, so both ready flags still get set.
    send('f',"-1#-1");
    sendState();
  }

  private void send(char type, String msg) {
    // The type letter is prefixed to the message text. For send('d',null) the text becomes "null",
    // but receive only acts on the 'd' prefix.
    client.send(this,peerName,type+msg);
  }

  public void receive(String msg) {
    char prefix=msg.charAt(0);
    String content=msg.substring(1);

    switch (prefix) {
      case 'a':  // start game
        requestStart(false,content.equalsIgnoreCase("true"));
        break;
      case 'c':  // end game
        notifyEnd(false);
        break;
      case 'd':  // game mod ended
        endGame();
        // Set after endGame, since endGame's resetGame would clear it. From then on, requestStart
        // only shows labels[3].
        gameOver=true;
        break;
      case 'f':  // move
        board.setMoveString(content);
        if (board.isValidMove()) {
          board.drawMove();
        }
        else {
          // A rejected move is still acknowledged, so the turn can advance.
          sendState();
        }
        break;
      case 'g':  // ready to draw flipping stones
        if (flag_gameInProgress) {
          markReady(content,true);
        }
        else {
          // A 'g' message arriving outside a game only shows the result.
          showResult();
        }
        break;
    }
  }

  public boolean isGameInProgress() {
    return flag_gameInProgress;
  }

  public boolean isMyTurn() {
    return (currentTurn==myTurnNumber);
  }

  public int getCurrentTurn() {
    return currentTurn;
  }

  public Reversi() {
    board=new BoardCanvas2(this);
    statusBar=new GameArea(this,board);
    setLayout(new BorderLayout(0,0));
    setResizable(false);
    mediaTracker=new MediaTracker(this);
    strings=new Properties();
    imageCount=0;
    // Must run before startWorking, which uses board, statusBar, mediaTracker and strings.
    resetFlags();
  }
}
