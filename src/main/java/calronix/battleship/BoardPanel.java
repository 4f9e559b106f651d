package calronix.battleship;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;

import ralrovia.IClient;

/**
 * Main panel for the game, where the User and the opponent compete
 * for Table Space
 */

public class BoardPanel extends Panel {
  
  /** Maximum number of different ship types. */
  public int shipTypes = 5;
  /** Number of ships for each type */
  public int[] shipCounts;
  /** Image for each ship type */
  public Image[] shipImages;
  /** Images in the water set */
  public Image[] waterImages;
  /** Images in the radar set*/
  public Image[] radarImages;
  /** The top banner set (2 images)*/
  public Image[] bannerImages;
  /** The message box image set (4 images) */ 
  public Image[] boxImages;
  /** The start button image set (3 images) */
  public Image[] startImages;
  /** Text on start button when start has been pressed already*/
  public Image[] quitImages;
  /** Game states: 0 placement, 1 placement done, 2 in game, 3 waiting for acceptance, 4 idle */
  public int myState = 4;
  /**
   * myState and oppState use the codes above. oppState decides what a release on the start button
   * does in mouseUp.
   */
  public int oppState = 4;
  /**
   * 0 means we move first and 1 means the opponent does; handleReady sets it.
   */
  public int pendingTurn = 0; //Holds memory of who ready with placement first.
  public boolean myTurn = true;
  /** Map of User's placed ships and opponent's shots */
  public BoardView myGrid;
  /** Map of User's shots and opponent's ships */
  public BoardView oppGrid;
  /** The start button control */
  public StateSprite startButton;
  /** Cell dimension */
  public int cellSize = 22;
  /** Number of cells on grid horizontally */
  public int gridCols = 11;
  /** Number of cells on grid vertically */
  public int gridRows = gridCols;
  /** Size of margin around boards, etc. */
  public int margin = 10;
  /** Misc layout variables */
  public int leftX=margin;
  public int topY=margin;
  /**
   * Field initializers run in textual order, so each layout value must follow the ones it uses.
   * With the defaults: gridWidth 247, bannerHeight 34, gridY 54, myGridX 267, controlY 311,
   * controlWidth 392, buttonX 412, width 524, height 349.
   */
  public int gridWidth=gridCols*cellSize+5;
  public int gridHeight=gridRows*cellSize+5;
  public int boardsWidth=2*gridWidth+margin;
  public int bannerHeight=cellSize*3/2+1;
  public int oppGridX=margin;
  public int myGridX=margin+gridWidth+margin;  
  public int gridY=topY+bannerHeight+margin;
  public int controlX=margin;
  public int controlY=gridY+gridHeight+margin;
  public int buttonWidth = 102;
  public int buttonHeight = 28;
  public int controlWidth=(myGridX+gridWidth) - oppGridX - (buttonWidth + margin);
  /** Message box heights stuff */
  public int controlHeight = buttonHeight;
  public int buttonX = controlX+controlWidth+margin;
  public int buttonY = controlY;
  public int width = boardsWidth+2*leftX;
  public int height = controlY+controlHeight+margin;
  /** Piece currently being dragged */
  public DragPiece dragPiece;
  /** Positioning of ships before game */
  public ShipTray placementPanel;
  /** Message log */
  public MessagePanel messagePanel;  
  public int statusMode = 2;
  public int lastMode = 0;
  /** Background color */
  public Color bgColor=Color.cyan;

  public Color waterColor=Color.gray;
  
  
  public Dimension preferredSize() {return new Dimension(width, height);}

  public Dimension minimumSize() {return new Dimension(width, height);}
  
  /**
   * Slot for feedback value provided by opponent.
   *
   * @param r Row index of target cell.
   * @param c Column index of target cell.
   */

  public void markMyCell(int r, int c) {
    // Coordinates from the opponent outside the grid are dropped.
    if (!isOnGrid(r,c)) return;
    myGrid.fire(r,c);
    repaint();
  }
  
  /**
   * Sends a shot at the given cell to the opponent.
   *
   * @param r Row index of target cell.
   * @param c Column index of target cell.
*/
  public void fireShot(int r, int c) {
    // Cleared before sending so the local side cannot fire again before an answer arrives.
    myTurn=false;
    ship.sendShot(r,c);
  }

  public void markShipPlaced(int x, int y, int p) {
    if (!isOnGrid(x,y)) return;
    // Writes the reported value into oppGrid and then sets myTurn false.
    oppGrid.setCell(x,y, p);
    useOTurn();
    repaint();
  }

  public void placeShip(int x, int y, int p){
  ship.sendPlaceShip(x,y,p);
  useUTurn();
  }
  
  public ImageFilter flipFilter=new FlipImageFilter();

  public Image flipImage(Image image) {
    // Flipped images are tracked under ID 1 on the panel's own tracker, so this returns only once
    // the rotated image is complete.
    Image img=createImage(new FilteredImageSource(image.getSource(),flipFilter));
    tracker.addImage(img,1);
    try {
      tracker.waitForID(1);
    } catch (InterruptedException e) {System.out.println(e);}
    tracker.removeImage(img,1);
    return img;
  }
  
  private boolean isOnGrid(int x, int y) {
    return x>=0 && x<gridCols && y>=0 && y<gridRows;
  }

  public void drawShip(int x, int y, int p, int or, int drActual) {
   // p is a 1-based ship type and also its length in cells. The range check keeps shipImages[p-1]
   // in bounds.
   if (p<1 || p>shipImages.length || !isOnGrid(x,y)) return;
   Image img=shipImages[p-1];
   if (or==1) img=flipImage(img);
   // Horizontal (or 0) is p cells wide and one cell high, less a pixel each way. For p=3 that is
   // 65x21; vertical swaps it to 21x65.
   oppGrid.placeShip(x,y,p,or,img,or==0?cellSize*p-1:cellSize-1,or==0?cellSize-1:cellSize*p-1,shipImages[p-1]);
   repaint();
 }
 
 public void requestShipMove(int x,int y,int p, int or, int dracting){
  ship.sendMoveShip(x,y,p,or,dracting);
 }
  
 public void sendStart(){
  ship.sendStart();
 }
 
 public void markOpponentReady(){
  handleReady(1);
 }
  
  
  public void sendQuit(){
   ship.sendQuit();  
  }
 
 public void leaveGame(){
   myTurn=false;
   startButton.deactivate();
   myGrid.setMode(2);
   oppGrid.setMode(2);
   messagePanel.clearMessages();
   messagePanel.addMessage(ship.getLocalized("leave"));
   repaint();
 }
 
 public void resign(){
  onGameLost("r");
 }
 
  public void onGameLost(String chat){
  myGrid.setMode(2);
  oppGrid.setMode(2);
  if (chat=="r") messagePanel.addMessage(ship.getLocalized("uresign"));
  else messagePanel.clearMessages();
  messagePanel.addMessage(ship.getLocalized("lose"));
  // The other side's receive passes this text to onGameWon, where "r" selects the resignation
  // message.
  ship.sendChat(chat);
  startButton.setImage(startImages);
  startButton.activate();
  // Back to idle, so the next start button release sends a new game request.
  oppState=4;
  repaint();
 } 
 
 public void onGameWon(String chat){
  myGrid.setMode(2);
  oppGrid.setMode(2);
  if (chat.equals("r")) messagePanel.addMessage(ship.getLocalized("oresign"));
  else messagePanel.clearMessages();
  messagePanel.addMessage(ship.getLocalized("win"));
  startButton.setImage(startImages);
  startButton.activate();
  oppState=4;
  repaint();
 }
 
 
 public void startPlacement(){
 
    myState=0;
    oppState=0;
    messagePanel.clearMessages();
    refreshPlacement();
    myGrid.setMode(0);
    oppGrid.setMode(2);
    placementPanel.show();
    startButton.deactivate();
    myTurn=true;
    messagePanel.addMessage(ship.getLocalized("set_ship"));
    messagePanel.addMessage(ship.getLocalized("rotate_ship"));
 }
 
 public void showWelcome(){
  placementPanel.hide();
  myState=4;
  oppState=4;
  messagePanel.clearMessages();
  messagePanel.addMessage(ship.getLocalized("welcome"));
  myGrid.setMode(2);
  oppGrid.setMode(2);
  myTurn=false;
  startButton.activate();
 }
 
 public void requestGame(){
    messagePanel.clearMessages();
    refreshPlacement();
    myGrid.setMode(2);
    oppGrid.setMode(2);
    startButton.deactivate();
    messagePanel.addMessage(ship.getLocalized("wait_accept"));
    this.repaint();
    oppState=3;
    ship.sendRequest();
    // If the opponent's request already arrived, myState is 3 and both sides have agreed, so
    // placement starts at once. onOpponentRequest does the same check from the other side.
    if ((oppState==3)&&(myState==3 )) startPlacement();
 }
 
 public void onOpponentRequest(){
    messagePanel.clearMessages();
    messagePanel.addMessage(ship.getLocalized("request"));
    myState=3;
    if ((oppState==3)&&(myState==3 )) startPlacement();
    else this.repaint();
   
 }
  
  
  /**
   * Returns true if transitioned to next stage.
   * FALSE if either waiting for placement or waiting for ready.
   */
 
 public boolean handleReady(int their){
  
  // The opponent's readiness is stored in myState and ours in oppState. If we are still placing
  // (oppState 0), the opponent moves first.
  if (their==1){ //Opponent is ready for game!
   //If we are still placing, remember that the opponent was ready first
   myState=1;
   if (oppState==0) pendingTurn=1;
  } else {
   // The button shows the quit images and stays inactive until both sides are ready.
   startButton.setImage(quitImages);
   startButton.deactivate();
   oppState=1;
   myGrid.setMode(2);
   oppGrid.setMode(2);
   //Notifies opponent that we are ready.
   sendStart();
   placementPanel.hide();
   // If the opponent is not ready yet, we were first and get the first move.
   if (myState==0){
    pendingTurn=0;
    //Clear messages, wait till ready.
    messagePanel.clearMessages();
    messagePanel.addMessage(ship.getLocalized("wait_ready"));
   }
  }

  //Start the game only when both sides are done with placement
  this.repaint();
  // oppState 2 makes a later start button release call resign.
  if ((oppState==1)&&(myState==1)){
   // Both are ready
   oppState=2;
   myGrid.setMode(2);
   // In play only oppGrid, drawn on the right, takes clicks.
   oppGrid.setMode(1);
   startButton.activate();
   //Give the first turn to whoever was ready first
   if (pendingTurn==0) useUTurn();
   else useOTurn();
   this.repaint();
   return true;
  }
  return false; //If we reached here, we are still not playing
 }
 
 public void useUTurn(){
  myTurn=true;
  updateCursor();
  messagePanel.clearMessages();
  messagePanel.addMessage(ship.getLocalized("uturn"));
 } 
 
 public void useOTurn(){
  myTurn=false;
  updateCursor();
  messagePanel.clearMessages();
  messagePanel.addMessage(ship.getLocalized("oturn"));
 }
 
 public BoardPanel(ImageDatabase database,IClient cl, Ship p){
  super();
  ship=p;
  imageDb=database;
  client=cl;      
  // The database tracker must exist before initialize() loads images. The panel keeps a separate
  // tracker for flipped images.
  imageDb.setComponent(this);
  tracker=new MediaTracker(this);
  // Created before initialize(), because the tray and both grids receive it.
  dragPiece=new DragPiece(cellSize, cellSize, this);
  initialize();
 }
  
  public MediaTracker tracker;
  public Image backBuffer, frontBuffer;
  public ImageDatabase imageDb;
  public Ship ship;
  public IClient client=null;
  
  //Last mouse position, used for the cursor
  public int mouseX=0;
  public int mouseY=0;
  
  public void initialize(){
   //Main game pieces
   shipCounts=new int[shipTypes];
   shipImages=new Image[shipTypes];
   waterImages=new Image[5];
   radarImages=new Image[5];
   bannerImages=new Image[2];
   boxImages=new Image[4];
   startImages=new Image[3];
   quitImages=new Image[3];
   
   //Ship numbers, quantity
   shipCounts[0]=1;
   shipCounts[1]=1;
   shipCounts[2]=2;
   shipCounts[3]=1;
   shipCounts[4]=1;
   
   // Images must be loaded before the sub-panels are built, since they receive the image arrays
   // and individual banner images.
   loadImages();
   bgColor=new Color(149, 178, 214);
   waterColor=new Color(102,102,102);
    
   
   placementPanel=new ShipTray(boardsWidth, bannerHeight, bannerImages[0],bannerImages[1],cellSize-1, dragPiece, this);
   messagePanel=new MessagePanel(controlWidth, controlHeight, boxImages, this);
   startButton=new StateSprite(buttonWidth, buttonHeight, startImages, this);
   myGrid=new BoardView(gridCols, gridRows, waterImages, new Color(51,204,255), dragPiece, cellSize, this);
   oppGrid=new BoardView(gridCols, gridRows, radarImages, new Color(102,204,0), dragPiece, cellSize, this);
   myGrid.setMode(0);
   oppGrid.setMode(2);
   myGrid.setComponent(ship);
   oppGrid.setComponent(ship);
   
   refreshPlacement();
  }
  
   // Sets the cursor depending on the mouse position
  public void updateCursor(){
   if ((mouseY>=gridY)&&(mouseY<gridY+gridHeight)){
    // A wait cursor over the right-hand grid when it is inactive or it is the opponent's turn.
    if (((mouseX>=myGridX)&&(mouseX<myGridX+gridWidth)) && ((oppGrid.getMode()==2) || ((oppGrid.getMode()==1) && (!myTurn)))) ship.setCursor(Frame.WAIT_CURSOR);
    else  ship.setCursor(Frame.DEFAULT_CURSOR);
   }else ship.setCursor(Frame.DEFAULT_CURSOR);
  }
  
  public void paint(Graphics g) {
    int w=width, h=height;

    // On the first paint the buffers are created and update() fills the back buffer. update()
    // calls paint again, which now skips this block.
    if (backBuffer == null) {
      backBuffer=createImage(w, h);
      frontBuffer=createImage(w, h);
      update(g);
    }
    
    // The drag piece is composited over a copy of the back buffer, so moving it needs only paint,
    // not a full redraw.
    Graphics front=frontBuffer.getGraphics();
    front.drawImage(backBuffer, 0, 0, this);
    dragPiece.paint(front);
    front.dispose();
    g.clipRect(0,0,w,h);
    g.drawImage(frontBuffer, 0, 0, this);
  }
 
  public void update(Graphics gc) {
    // Nothing can be drawn before paint has created the buffers.
    if (backBuffer == null) return;

    Graphics gcback=backBuffer.getGraphics();
        
    gcback.setColor(bgColor);
    gcback.fillRect(0, 0, width, height);
    
    gcback.translate(oppGridX, gridY);
    // myGrid is drawn at oppGridX, on the left; oppGrid is drawn at myGridX, on the right.
    myGrid.paint(gcback);

    gcback.translate(myGridX-oppGridX, 0);
    oppGrid.paint(gcback);
        
    // Moves the origin from (myGridX, gridY) back to (leftX, topY) for the ship tray.
    gcback.translate(leftX-myGridX, -gridY+topY);
    placementPanel.paint(gcback);
        
    // A fresh Graphics discards the accumulated translation.
    gcback.dispose();
    gcback = backBuffer.getGraphics();
    gcback.translate(controlX, controlY);
    messagePanel.paint(gcback);
       
    gcback.translate(buttonX-controlX, 0);
    startButton.paint(gcback);
    gcback.dispose();

    paint(gc);
  }
  
  // Implements event for when the mouse MOVES
  public boolean mouseMove (Event e, int x, int y) {
    this.mouseX=x;
    this.mouseY=y;
    updateCursor();
    return true;
  }
  
  //Handles presses on the ship tray, the grids and the start button.
  public boolean mouseDown(Event evt, int x, int y) {
    // Tray and grid presses act only on our turn and not while a piece is being dragged. Grid
    // presses also need no modifier keys.
    if (myTurn && !dragPiece.draggable) {
      if (x>=leftX && x<leftX+boardsWidth && y>=topY && y<topY+bannerHeight) {
        placementPanel.mouseDown(evt, x-leftX, y-topY); repaint();
      } else if (y>=gridY && y<gridY+gridHeight && evt.modifiers==0) {
        if (x>=oppGridX && x<oppGridX+gridWidth) {
          myGrid.mouseDown(evt, x-oppGridX, y-gridY); 
        } else if (x>=myGridX && x<myGridX+gridWidth) {
          oppGrid.mouseDown(evt, x-myGridX, y-gridY);
        }
        repaint();
      }
      
    }
    
    // Checked apart from the turn test, so the start button works on the opponent's turn too.
    if (x > buttonX && x < buttonX+buttonWidth && y > buttonY && y < buttonY+buttonHeight) {
      if (startButton.isActive()) { startButton.high(); repaint(); }
    }
    
    return true;
  }
  
  public void rotatePiece() {
    int newX = 0, newY = 0;
    if (dragPiece.orientation == 0) {
      // Turns the piece around its grab point. A 65x21 piece held at (30,10) gets handle (10,35)
      // and moves by (+20,-25), so the grab point stays at (x+30, y+10).
      newX = dragPiece.x+dragPiece.handleX-dragPiece.handleY;
      newY = dragPiece.y+dragPiece.handleY-(dragPiece.width-dragPiece.handleX);
      dragPiece.setHandle(dragPiece.handleY, dragPiece.width-dragPiece.handleX);
      dragPiece.currentImage = flipImage(dragPiece.currentImage);
      
    } else {
      newX = dragPiece.x-(dragPiece.height-dragPiece.handleY-dragPiece.handleX);
      newY = dragPiece.y-(dragPiece.handleX-dragPiece.handleY);
      dragPiece.setHandle(dragPiece.height-dragPiece.handleY, dragPiece.handleX);
      // Back to horizontal the unflipped original is shown again.
      dragPiece.currentImage = dragPiece.image;
    }
    dragPiece.setSize(dragPiece.height, dragPiece.width);
    dragPiece.setPos(newX, newY);
    
    dragPiece.orientation = (dragPiece.orientation==0) ?
      1 : 0;

    // A synthetic drag at the unchanged grab point re-snaps the rotated piece.
    mouseDrag(new Event(this, 0, Event.MOUSE_DRAG, 0,0,0,0), newX+dragPiece.handleX, newY+dragPiece.handleY);;
  }
  
  // Implements fixed rotation of ships as well as placement on grid.
  public boolean mouseUp(Event evt, int x, int y) {
    // If we're dragging a piece, place it
    if (dragPiece.draggable){
      // In AWT 1.0 events a right-button click sets META_MASK.
      if ((evt.modifiers&Event.META_MASK) != 0) { // rotate piece
        rotatePiece();
      } else {
        dragPiece.setDraggable(false);
        dragPiece.setVisible(false);
        
        // Something is stored to the grid
        if (myGrid.tryPlaceShip(
          dragPiece.pieceType,
          (dragPiece.x-oppGridX)/cellSize,
          (dragPiece.y-gridY)/cellSize,
          dragPiece.orientation,
          dragPiece.currentImage,
          dragPiece.width, dragPiece.height,
          dragPiece.image)) 
        {
          if (placementPanel.shipCount()==0) startButton.activate();
        } else {
          // A rejected ship goes back to the tray in horizontal shape, the longer side as width.
          placementPanel.addShip(new ShipSprite(dragPiece.image, 
            dragPiece.width>dragPiece.height ? dragPiece.width : dragPiece.height,
            dragPiece.height<dragPiece.width ? dragPiece.height : dragPiece.width,
            dragPiece.pieceType, ship));
            if (placementPanel.shipCount()!=0) startButton.deactivate();
        }
      }
      repaint();
    } else if (startButton.state() == 2) {
      startButton.low();
      if (x>buttonX && x<buttonX+buttonWidth && y>buttonY && y<buttonY+buttonHeight) {
        // oppState 0 marks ready, 4 requests a game, 2 resigns, and 1 or 3 do nothing.
        if (oppState==0) {
          this.handleReady(0);
        } else if (oppState==4){
          requestGame(); //Sends request to other player
        } else if (oppState==2) {
          resign();
        }
      }
      repaint();
    }
    return true;
  }

  public boolean keyUp(Event e, int key) {
    // Releasing any key while dragging rotates the piece.
    if (dragPiece.draggable) {
      rotatePiece();
      repaint();
    } 
    return true;
  }
  
  public boolean mouseDrag (Event e, int x, int y) {
    int oldX, oldY, startX, startY, snapX, snapY, dx, dy;
    
    if (dragPiece.isDraggable()) {
      startX=x-dragPiece.handleX;
      startY=y-dragPiece.handleY;
      
      // Offset within a cell, measured from the grid origin plus 2. Offsets of 11 to 21 snap
      // forward one cell and 0 to 10 snap back. Offsets 8 and 15 both land on origin+25.
      oldX=(startX-oppGridX-2)%(cellSize);
      oldY=(startY-gridY-2)%(cellSize);
      
      // Snap to the nearest cell of the grid
      if (oldX/(cellSize/2) == 1) snapX=startX-oldX+cellSize+1;
      else snapX=startX-oldX+1;
      if (oldY/(cellSize/2) == 1) snapY=startY-oldY+cellSize+1;
      else snapY=startY-oldY+1;
      
      // The snap applies only when the whole piece fits inside the left grid less its 3-pixel
      // edge; otherwise the piece follows the mouse freely.
      if (snapX >= oppGridX && snapY >= gridY &&
        snapX+dragPiece.width <= oppGridX+gridWidth-3 &&
        snapY+dragPiece.height <= gridY+gridHeight-3)
      {
        startX=snapX; startY=snapY;
      }
      
      dx = (startX-(oldX=dragPiece.x));
      dy = (startY-(oldY=dragPiece.y));
    
      dragPiece.setPos(startX, startY);
      if (startX<oldX) { oldX=startX; dx=-dx; }
      if (startY<oldY) { oldY=startY; dy=-dy; }
      
      dragPiece.setMouse(x, y);

      // Paints directly, leaving the back buffer as it is.
      Graphics g=getGraphics();
      paint(g);
      g.dispose();
    }
    return true;
  }
  
  public void loadImages() {
    shipImages[0]=imageDb.loadTrackedImage("schlauchboot.gif", 0);
    shipImages[1]=imageDb.loadTrackedImage("kleines-schiff.gif", 0);
    shipImages[2]=imageDb.loadTrackedImage("panzerboot.gif", 0);
    shipImages[3]=imageDb.loadTrackedImage("kreuzer.gif", 0);
    shipImages[4]=imageDb.loadTrackedImage("flugzeugtraeger.gif", 0);
    // Each group is loaded under its own tracker ID and awaited before the next begins.
    imageDb.waitForId(0);
    
    waterImages[0]=imageDb.loadTrackedImage("wasser-hell.gif", 1);
    waterImages[1]=imageDb.loadTrackedImage("wasser-dunkel.gif", 1);
    waterImages[2]=imageDb.loadTrackedImage("ship.gif", 1);
    waterImages[3]=imageDb.loadTrackedImage("feuer-ani-1.gif", 1);
    waterImages[4]=imageDb.loadTrackedImage("wasser_end.gif", 1);
    imageDb.waitForId(1);
    
    radarImages[0]=imageDb.loadTrackedImage("radar.gif", 2);
    radarImages[1]=imageDb.loadTrackedImage("wasser-dunkel-gr-linie.gif", 2);
    radarImages[2]=imageDb.loadTrackedImage("ship.gif", 2);
    radarImages[3]=imageDb.loadTrackedImage("treffer-gruen.gif", 2);
    radarImages[4]=imageDb.loadTrackedImage("radar_end.gif", 2);
    imageDb.waitForId(2);
    
    bannerImages[0]=imageDb.loadTrackedImage("tor.gif", 3);
    // The banner and quit images depend on the client's language.
    bannerImages[1]=imageDb.loadTrackedImage("banner-"+client.getLang()+".gif", 3);
    imageDb.waitForId(3);
    
    boxImages[0]=imageDb.loadTrackedImage("box-lo.gif", 4);
    boxImages[1]=imageDb.loadTrackedImage("box-ro.gif", 4);
    boxImages[2]=imageDb.loadTrackedImage("box-ru.gif", 4);
    boxImages[3]=imageDb.loadTrackedImage("box-lu.gif", 4);
    imageDb.waitForId(4);
    
    startImages[0]=imageDb.loadTrackedImage("start-off.gif", 5);
    startImages[1]=imageDb.loadTrackedImage("start-on.gif", 5);
    startImages[2]=imageDb.loadTrackedImage("start-hi.gif", 5);
    imageDb.waitForId(5);
    
    String qfile="quit-"+client.getLang();
    quitImages[0]=imageDb.loadTrackedImage(qfile+"-off.gif", 6);
    quitImages[1]=imageDb.loadTrackedImage(qfile+"-on.gif", 6);
    quitImages[2]=imageDb.loadTrackedImage(qfile+"-hi.gif", 6);
    imageDb.waitForId(6);
  }
  
  public void refreshPlacement() {
    placementPanel.clearShips();
    // Fills the tray with shipCounts[i] ships of type i+1, each i+1 cells long, for example type 5
    // is 109x21. The default counts give six ships.
    for (int i=0 ; i<shipTypes ; i++) {
      for (int j=0 ; j<shipCounts[i] ; j++) {
        placementPanel.addShip(new ShipSprite(shipImages[i],
          cellSize*(i+1)-1, cellSize-1, i+1, this));
      }
    }
    myGrid.reset();
    oppGrid.reset();
    repaint(); // refresh!
  }
}
