/*
 * Keeps a tile map of ground and foreground layers, where each cell's type is the number its
 * image's getWidth returns, and draws it through an off-screen buffer one tile wider and taller
 * than the view. That buffer works as a wrap-around ring: a tile at (col, row) is painted into
 * buffer cell (col % chunkCols, row % chunkRows). paintView either repaints the whole buffer when
 * needsRedraw is set or paints only the strips uncovered by scrolling. It then copies the buffer
 * four times to unwrap it, followed by cell effects and, near the map top, parallax surface
 * layers. Digging (useTile) and dynamite (startExplosion, stepped from update every 200 ms) change
 * cells through setTile, which sets needsRedraw, and then rerun refreshBorders. setViewSize,
 * setMapSize, setGroundTiles, setForegroundTiles and setLayerSet must all be called before tiles
 * are painted or changed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelMap
{
  /**
   * Pixel position of the view's top-left corner in the map, kept inside the map by setScroll
   * unless the map is smaller than the view.
   */
  private int scrollX, scrollY;    
  /**
   * Wrap-around tile cache of chunkCols*28 by chunkRows*28 pixels; tile (col, row) is painted at
   * cell (col % chunkCols, row % chunkRows), so scrolling only needs the newly exposed strips
   * repainted.
   */
  private Image buffer;
  private int chunkCols;      // number of tile columns in the buffer
  private int chunkRows;      // number of tile rows in the buffer
  private int viewWidth;     // view width
  private int viewHeight;     // view height
  private int mapWidth;     // number of columns in the map
  private int mapHeight;     // number of rows in the map
  /**
   * Together with chunkY, the tile the buffer was last aligned to. paintView compares it with the
   * scroll tile to know how many columns and rows to repaint, and drawTile refuses tiles outside
   * the window that starts here.
   */
  private int chunkX;         // column at which the buffer starts
  private int chunkY;         // row at which the buffer starts  
  
  /**
   * Only grows through setVisibleLength and returns to 0 in reset.
   */
  private int visibleLength;
  
  private byte accessible = 0;

  private byte[][] chunkBytes = new byte[32][];
  
  private int[][] chunkIndices = new int[32][];
  
  private int[] chunkKeys = new int[32];
  
  private byte[] chunkStates = new byte[32];
    
  /**
   * Indexed by the slot findSlot returns for a cell: slots 0-2 are drawn in place of the ground
   * image and higher slots in place of the foreground image, using that cell's frame from
   * tileFrames.
   */
  private AnimPlayer[] tileSprites; // tile array
  
    // returns the pixel width of a tile
  public int getTileWidth() {
    // paintView, paintTiles and the explosion code use the literal 28 (and 14 for a tile centre)
    // instead of calling this, so a new size must be changed there too.
    return 28;
  }
  
  /**
   * Same value as the width; the vertical ring arithmetic in paintView also uses the literal 28.
   */
  public int getTileHeight() {
    return 28;
  }
  
    // sets the pixel size of the on-screen window and recreates the buffer
  public void setViewSize(int width, int height)
  {
    // An unchanged size keeps the current buffer and its contents and avoids a forced full redraw.
    if (viewWidth == width && viewHeight == height) return;
    
    viewWidth = width; viewHeight = height;
    int cellwidth = getTileWidth();
    int cellheight = getTileHeight();
        
    // Whole tiles covering the view, rounded up by the two tests below: a 176-pixel width gives
    // 176 / 28 = 6 with remainder 8, so 7 columns.
    int chunkWidth = viewWidth / cellwidth;
    int chunkHeight = viewHeight / cellheight;

    if (viewWidth % cellwidth != 0) chunkWidth += 1;
    if (viewHeight % cellheight != 0) chunkHeight += 1;

    // A view that starts part way into a tile spans one more tile than it covers when aligned, so
    // the 176-pixel example needs 8 buffer columns, a 224-pixel-wide image.
    chunkCols = chunkWidth + 1;    // extend by 1 column
    chunkRows = chunkHeight + 1;    // extend by 1 row
    
    // The new image is blank, so needsRedraw forces paintView to repaint every cell; the flag is
    // static and thus shared by all LevelMap instances.
    buffer = Image.createImage(chunkCols * cellwidth, chunkRows * cellheight);
    
    LevelMap.needsRedraw = true;
  }
  
    // sets the size (in tiles) of the map
 public void setMapSize(int newWidth, int newHeight)
  {
    // Only the extents change: the arrays given to setGroundTiles and setForegroundTiles must
    // already hold mapWidth * mapHeight cells, and effect arrays that resetEffects allocated
    // earlier are not resized.
    mapWidth = newWidth; mapHeight = newHeight;
    
    LevelMap.needsRedraw = true;
  }
  
    // sets the pixel coordinates of the top left of the view
  public void setScroll(int left, int top)
  {
    // Example: a 20-column map is 560 pixels wide, so with a 176-pixel view a scrollX of 500 would
    // reach 676 and is pulled back to 384. If the map is narrower than the view, the second branch
    // yields a negative value.
    this.scrollX = left; this.scrollY = top;
    int viewW = viewWidth;
    int viewH = viewHeight;

    // clamp the display region to the size of the map
    if (this.scrollX < 0) {
      this.scrollX = 0;
    } else if (this.scrollX + viewW > mapWidth * getTileWidth()) {
      this.scrollX = mapWidth * getTileWidth() - viewWidth;
    }

    if (this.scrollY < 0) {
      this.scrollY = 0;
    } else if (this.scrollY + viewH > mapHeight * getTileHeight()) {
      this.scrollY = mapHeight * getTileHeight() - viewHeight;
    }
  }
  
    // returns the x-coordinate of the view's top left corner

  public int getScrollX() { 
  	return scrollX;  
  }
  
    // returns the y-coordinate of the view's top left corner

  public int getScrollY() {
    return scrollY; 
  }
  
    // returns the number of columns of the map

  public int getMapWidth() { return mapWidth; }

    // returns the number of rows of the map

  public int getMapHeight() { return mapHeight; }
  
    // returns the pixel width of the map
  
  public int getPixelWidth() { return mapWidth * getTileWidth(); }

    // returns the pixel height of the map
  
  public int getPixelHeight() { return mapHeight * getTileHeight(); }
  
    // returns the total count of tiles

  public int getTileCount() { return mapWidth * mapHeight; }

    // returns the column currently in view
  public int getScrollTileX() { 
  	// Integer division truncates toward zero, so scrolls below -27 would give a negative column;
  	// the test keeps the result at 0 or more.
  	return scrollX < 0 ? 0 : scrollX / getTileWidth();  
  }

    // returns the row currently in view
  public int getScrollTileY() { 
  	return scrollY < 0 ? 0 : scrollY / getTileHeight();  
  }
  
  /**
   * Repaints one cell into the buffer at its wrapped position. Tiles outside the map, or outside
   * the chunkCols by chunkRows window starting at chunkX, chunkY, are ignored, since their wrapped
   * position would overwrite a different visible tile.
   */
  public void drawTile(int col, int row)
  {
    if(!GameConfig.drawEnabled)
    	return;
  	if(	col < 0 ||
    	col >= mapWidth ||
    	row < 0 ||
    	row >= mapHeight)
    	return;
  	
  	if(	col < this.chunkX ||
    	col >= this.chunkX + this.chunkCols ||
    	row < this.chunkY ||
     	row >= this.chunkY + this.chunkRows)
    	return;
  	
    int screenx = (col % chunkCols) * getTileWidth();
    int screeny = (row % chunkRows) * getTileHeight();
    
    GoldVeinManager goldVein = GoldVeinManager.getInstance();
    
    int mapIndex = col + row * mapWidth;
    
    Graphics g = buffer.getGraphics();
    // The top four rows (mapWidth << 2 cells, 112 pixels) are not cached; paintView clips them out
    // of the buffer copy and draws the surface layers there instead.
    if(mapIndex < ( mapWidth << 2 ))
    	return;
    
    // A slot from 0 to 2 replaces the ground image and one from 3 to 5 the foreground image; -1 or
    // any other value falls back to the LazyImage layers.
    int tileIndex = findSlot(mapIndex);
    boolean spriteAsGround = tileIndex >= 0 && tileIndex < 3;
    boolean spriteAsForeground = tileIndex >= 3 && tileIndex < 6;
        
    if(spriteAsGround)
    	tileSprites[tileIndex].drawAt( g, screenx, screeny, tileFrames[mapIndex]);
    else if(groundTiles[mapIndex] != null)
    	g.drawImage(
    		groundTiles[mapIndex].getImage(), 
    		screenx, 
    		screeny, 
    		Graphics.TOP|Graphics.LEFT);    
        
    if(spriteAsForeground)
    {
    	 tileSprites[tileIndex].drawAt( g, screenx, screeny, tileFrames[mapIndex]);
    }
    else if(foregroundTiles[mapIndex] != null)
    {
    	Image im = foregroundTiles[mapIndex].getImage();
    	// A foreground entry may have no loaded image; it is then skipped rather than drawn.
    	if(im != null)
    		g.drawImage(im, screenx, screeny, Graphics.TOP|Graphics.LEFT);
    }
    
    // Gold is painted last so it sits above both layers of the cell.
    goldVein.paint(g, mapIndex, screenx, screeny);
  }
  
	/**
	 * Advances one frame in order: the onUpdate hook, the visible cell effects, the three parallax
	 * layers, the drifting back-layer offset and, while a blast is running, its next step.
	 */
	public void update(int deltaTime, ParticleSystem particleSystem, Listener world)
	{
		onUpdate(deltaTime);
		updateEffects(deltaTime);
		this.backLayer.advance(deltaTime);
		this.midLayer.advance(deltaTime);
		this.frontLayer.advance(deltaTime);
		
		// shiftOffset is in 1/128-pixel units, so the back layer drifts deltaTime / 64 pixels per
		// update, about 15 pixels per second.
		this.shiftOffset += 2 * deltaTime;
		while(true)
		{
			// Wraps the drift to at most one sequence width so the tiling loops in paintView stay
			// short. With a width of 100, an offset of 12928 is 101 pixels, so 12800 is taken off,
			// leaving 128, one pixel; the loop also copes with deltas that overshoot several
			// widths.
			int i = this.shiftOffset >> 7;
			int k = this.backLayer.getSequenceWidth();
			
			if(i <= k)
				break;
			
			this.shiftOffset -= (this.backLayer.getSequenceWidth() << 7);
		}

		//explosion
		if(this.dynamitePower >1){
			this.explosionTimer += deltaTime;
			if (this.explosionTimer>=200){
				this.explosionTimer = 0;
				startExplosion(0, 0, 0, 0, particleSystem, world);
			}
		}
	}

	/**
	 * Runs the effect slots of the cells on screen. Each of the four slots keeps three ints in
	 * effectTimers: a delay in ms, then x and y pixel offsets. -1 means the slot is off, and a
	 * positive delay counts down to 0. At 0 the sprite plays until finished; then a new delay
	 * below 3000 ms and new offsets from 3 to 16 are drawn, and the animation is rewound.
	 */
	private void updateEffects(int deltaTime)
	{
		if (effectSprites == null)
			return;
			
		int tileMapWidth = getMapWidth();
		int firstCol = getScrollTileX();
		int firstRow = getScrollTileY();
		// One tile more than the canvas holds, capped at the map edge; a 176-pixel canvas gives 7
		// columns from firstCol.
		int endCol = Math.min(tileMapWidth, firstCol + (GameScreen.getCanvasWidth() / getTileWidth()) + 1);
		int endRow = Math.min(getMapHeight(), firstRow + (GameScreen.getCanvasHeight() / getTileHeight()) + 1);
	
		for (int row = firstRow; row < endRow; row++)
		{
			// Index of the first visible cell of this row; it is advanced by one per column below.
			int cellIdx = row * tileMapWidth + firstCol;
					
			for (int col = firstCol; col < endCol; col++)
			{
				for (int slot = 0; slot < 4; slot++)
				{				
				
					if (effectTimers[cellIdx][slot * 3 + 0] >= 0)
					{
						if (effectTimers[cellIdx][slot * 3 + 0] == 0)
						{
							// Slots that resetEffects left without a sprite still count down but
							// never animate.
							if(effectSprites[cellIdx][slot] != null)
							{
								effectSprites[cellIdx][slot].advance(deltaTime);
																					
								if (effectSprites[cellIdx][slot].isFinished())
								{
									effectTimers[cellIdx][slot * 3 + 0] = GameUtil.nextRandom() % 3000;
									effectTimers[cellIdx][slot * 3 + 1] = 3 + GameUtil.nextRandom() % 14;
									effectTimers[cellIdx][slot * 3 + 2] = 3 + GameUtil.nextRandom() % 14;	
									effectSprites[cellIdx][slot].setFrame(0);
								}
							}
						}
						else
							effectTimers[cellIdx][slot * 3 + 0] = Math.max(effectTimers[cellIdx][slot * 3 + 0] - deltaTime, 0);	
					}
				}
							
				// cellIdx tracks the map index alongside col so that it always equals row*width+col.
				cellIdx++;		
			}
		}						
	}
	
	/**
	 * Draws the view at screen position (x, y) using the current scroll.
	 */
	public void paint(Graphics g, int x, int y) {
		
		paintView(g, x, y, viewWidth, viewHeight, scrollX, scrollY);
	}
	
	// position in terms of tile number
	private void paintView(Graphics g, 
						   int x, int y, 
						   int w, int h, 
						   int sx, int sy)
	{
		// Tile at the view's top-left corner; diffX and diffY say how many tiles the view moved
		// since the buffer was last aligned.
		int currX = sx / 28;   // column at which the display starts
	    int currY = sy / 28;   // row at which the display starts
	    
	    int diffX = currX - chunkX;       // how far display has moved horizontally
	    int diffY = currY - chunkY;       // how far display has moved vertically
	    
	    // Map top relative to the view, 0 or negative; it decides below whether the surface rows
	    // are on screen.
	    int mapTopY = -scrollY;
	    
	    GoldVeinManager goldVein = GoldVeinManager.getInstance();
	    if (LevelMap.needsRedraw == false)
	    {
	      // Catches up at most one tile per pass in each axis, painting only the strip that
	      // scrolled into the window, so a jump of three tiles right repaints three single columns
	      // in three passes.
	      while (diffX != 0 || diffY != 0)
	      {
	        currX = chunkX; 
	        currY = chunkY;
	        
	        // compute next increment in the range [-1..1]
	        if (diffX > 0) {
	          currX++;
	        } else if (diffX < 0) {
	          currX--;
	        }

	        if (diffY > 0) {
	          currY++;
	        } else if (diffY < 0) {
	          currY--;
	        }

	        // adjust horizontal movement
	        if (diffX > 0) {
	          // Moving right, the new column chunkX + chunkCols reuses the buffer column of the
	          // old chunkX, (currX - 1) % chunkCols, which has just left the view; rows are
	          // painted from currY to the old window's last row.
	          diffX--;

	          // paint an extra column
	          paintTiles(
	                ((currX - 1) % chunkCols * 28),
	                (currY % chunkRows * 28),
	                chunkX + chunkCols,
	                currY,
	                currX - chunkX,
	                chunkY + chunkRows - currY);
	        }
	        else if (diffX < 0)
	        {
	          // Moving left, the new column currX lands in buffer column currX % chunkCols, which
	          // held the column that dropped off the right side.
	          diffX++;

	          // paint an extra column
	          paintTiles(
	                (currX % chunkCols * 28),
	                (currY % chunkRows * 28),
	                currX,
	                currY,
	                chunkX - currX,
	                chunkY + chunkRows - currY);
	        }

	        // adjust vertical movement
	        if (diffY > 0) {
	          // Moving down, the new row chunkY + chunkRows goes into buffer row (currY - 1) %
	          // chunkRows across the full width from currX.
	          diffY--;

	          // paint an extra row
	          paintTiles(
	                (currX % chunkCols * 28),
	                ((currY - 1) % chunkRows * 28),
	                currX,
	                chunkY + chunkRows,
	                chunkCols,
	                currY - chunkY);
	        }
	        else if (diffY < 0)
	        {
	          // Moving up, the new row currY overwrites the buffer row of the row that left at the
	          // bottom.
	          diffY++;

	          // paint an extra row
	          paintTiles(
	                (currX % chunkCols * 28),
	                (currY % chunkRows * 28),
	                currX,
	                currY,
	                chunkCols,
	                chunkY - currY);
	        }

	        // The window is committed after every pass so the next pass measures from the new
	        // position.
	        chunkX = currX;
	        chunkY = currY;
	      }
	    }
	    else
	    {
	       // Full repaint in four blocks so each block is contiguous both in the map and in the
	       // buffer. Example: chunkCols 8 and currX 10 give offsetCol 2 and partCols 6, so map
	       // columns 10 to 15 go to buffer columns 2 to 7, and columns 16 and 17 wrap to buffer
	       // columns 0 and 1; rows split the same way.
	       int offsetCol =  (currX % chunkCols);
	       int offsetRow = (currY % chunkRows);
	       int partCols = chunkCols - offsetCol;
	       int partRows = chunkRows - offsetRow;

	       int offsetW = (offsetCol * 28);
	       int offsetH = (offsetRow * 28);

	       paintTiles( (currX * 28), (currY * 28), currX, currY, partCols, partRows);
	       paintTiles( (currX * 28), (currY * 28) - offsetH, currX, currY + partRows, partCols, offsetRow);
	       paintTiles( (currX * 28) - offsetW, (currY * 28), currX + partCols, currY, offsetCol, partRows);
	       paintTiles( (currX * 28) - offsetW, (currY * 28) - offsetH, currX + partCols, currY + partRows, offsetCol, offsetRow);
	       // Cleared only after a complete repaint; any later setTile sets it again.
	       LevelMap.needsRedraw = false;
	    }
	    
	    chunkX = currX;
	    chunkY = currY;
		
	    // tX and tY are the buffer size in pixels. posX is where the view's left edge falls inside
	    // the buffer, and the copies at -posX and tX - posX join the wrapped halves. Example: tX
	    // 224 and sx 300 give posX 76, so screen pixel 0 shows buffer pixel 76, which holds map
	    // pixel 300 because 300 % 224 = 76.
	    int tX = chunkCols * 28;
	    int tY = chunkRows * 28;
	    
	    int posX  = (sx % tX);			    
	    int negX  = (tX - posX);
	    
		int posY =  (sy % tY);		    
	    int negY =  (tY - posY);
	    
	    int rX = -posX;
	    int rY = -posY;
	    
	    // While any of the top four rows may show, the clip starts 112 pixels below the top of the
	    // buffer copy, leaving that band to the surface pass; when the scroll is less than the
	    // buffer height this is map row 4. With scrollY 40, tiles start 72 pixels down the view.
	    if(mapTopY >= -(4 * getTileHeight()))
	    	g.setClip(x, y + rY + (4 * getTileHeight()), w, h);
	    else
	    	g.setClip(x, y, w, h);
	    
	    g.drawImage(buffer, x + rX,      y + rY,      Graphics.TOP | Graphics.LEFT);
	    g.drawImage(buffer, x + negX,    y + rY,      Graphics.TOP | Graphics.LEFT);
	    g.drawImage(buffer, x + rX,      y + negY,    Graphics.TOP | Graphics.LEFT);
	    g.drawImage(buffer, x + negX,    y + negY,    Graphics.TOP | Graphics.LEFT);
	    
	    // Cell effects are drawn after the tiles and before the surface layers.
	    paintEffects(g);
	    
        // This surface pass only runs while any part of the top 112 pixels, four rows of 28, is on
        // screen (mapTopY is minus scrollY).
        if (mapTopY >= -112) 
        {
          // The front layer moves at half the scroll speed and the back and middle layers at a
          // quarter, giving the parallax effect. The vertical position is shifted by mapTopY/16.
          int frontX = x - scrollX / 2;
          int backX = x - scrollX / 4;
          
          // Example: scrollY 48 gives mapTopY -48 and a shift of -3, so the layers are drawn at y
          // + 67.
          int parallaxShift = mapTopY / 16;

          // Clips to the visible part of the surface band: scrollY 40 leaves 72 pixels.
          g.setClip(x, y, w, 112 + mapTopY);

          // Back-layer copies start at the drifted position and repeat rightwards to the canvas
          // width; the loop below fills the gap the drift opens to the left of backX.
          for(int backDrawX = backX+(shiftOffset >> 7);backDrawX<GameScreen.getCanvasWidth(); backDrawX += backLayer.getSequenceWidth())
          {
          	backLayer.draw(g, backDrawX, y + 112 + mapTopY - parallaxShift);
          }
            
          int backLeftX =  (backX+(shiftOffset >> 7));
          while( backLeftX > backX ){
        	  backLeftX -= backLayer.getSequenceWidth();
        	  backLayer.draw(g, backLeftX, y + 112 + mapTopY - parallaxShift);
          }
          
            // The middle layer shares the back layer's position but not its drift.
            for (int midX = backX; midX < GameScreen.getCanvasWidth(); midX += midLayer.getSequenceWidth()){
            	midLayer.draw(g, midX, y + 112 + mapTopY - parallaxShift);
            }
            for (int frontDrawX = frontX; frontDrawX < GameScreen.getCanvasWidth(); frontDrawX += frontLayer.getSequenceWidth()){
            	frontLayer.draw(g, frontDrawX, y + 112 + mapTopY - parallaxShift);
            }
        
			// Covers w / 28 + 2 columns, firstCol to lastCol inclusive, so a partly shown column
			// at either edge is drawn; a 176-pixel view gives 8.
			int firstCol = scrollX / getTileWidth();
			int lastCol = firstCol + w / getTileWidth();
			lastCol++;
			
			// surface row (row 3) gems and gold
			int surfaceRowY = mapTopY + (3 * getTileHeight());
			// Starts 0 to 27 pixels left of the view when scrollX is not a multiple of 28.
			int drawX = firstCol * getTileWidth() - scrollX;
			// Row 3 is the last of the four uncached rows, so its gems and gold are drawn here
			// over the surface layers rather than from the buffer.
			int cellIdx = firstCol + 3 * getMapWidth();
				
			int col = firstCol;
			
			while(col <= lastCol)
			{
				LazyImage levelImg = groundTiles[cellIdx];
				
				if(levelImg != null)
				{									
					// Ground types 19 to 24 select gemSprites 0 to 5, one per entry of GEM_IDS;
					// other types fail the range test and draw nothing.
					int index = levelImg.getWidth() - 19;
					if(index >= 0 && index < gemSprites.length)
						gemSprites[index].draw(g, x + drawX, y + surfaceRowY);
				}
						
				goldVein.paint(g, cellIdx, x + drawX, y + surfaceRowY);
				
				cellIdx++;
				col++;
				drawX += getTileWidth();
			}
			// This increment has no effect, since cellIdx is not read again.
			cellIdx+=getMapWidth();
			
			// Restores the full-view clip that the surface band narrowed.
			g.setClip(x, y, w, h);	
        }
	}
	
	/**
	 * Paints numCol by numRow map tiles, starting at (startCol, startRow), into the buffer.
	 * screenX and screenY only fix the starting buffer cell, and each tile's cell is wrapped
	 * separately, so they may exceed the buffer size.
	 */
	private void paintTiles( int screenX, int screenY, int startCol, int startRow, int numCol, int numRow ){

		// Starting buffer column and row before wrapping; the modulo is applied per tile in the
		// loop.
		int col = screenX / 28;
		int row = screenY / 28;

		// Requests are trimmed to the map: a start left of or above it is moved to 0, and a block
		// running past the edge is shortened; mapWidth 20, startCol 16 and numCol 8 give 4
		// columns. A count of 0 or less paints nothing.
		if (startCol < 0) startCol = 0;
		if (startRow < 0) startRow = 0;
	  
	    if (startCol + numCol > mapWidth) numCol = mapWidth - startCol;
	    if (startRow + numRow > mapHeight) numRow = mapHeight - startRow;
	  
	    // Map index of the block's first cell; it moves down by mapWidth per row.
	    int tileIndex = startCol + startRow * mapWidth;

		int r = row;

		GoldVeinManager goldVein = GoldVeinManager.getInstance();
	    Graphics g = buffer.getGraphics();
	    
	    if( r == 0 && tileIndex >= ( mapWidth *( mapHeight - 1 )) )
	    {
	    }
	
		for(int rowIndex = 0; rowIndex < numRow; rowIndex++)
		{
			int tileNum = tileIndex;  // first tile of the row
					
			int c = col;
			for(int colIndex = 0; colIndex < numCol; colIndex++)
			{
				// screen col
				int x = (c % chunkCols) * getTileWidth();
				// screen row
				int y = (r % chunkRows) * getTileHeight();
										
				// The top four rows stay out of the buffer, as in drawTile.
				if(tileNum >= mapWidth << 2)
				{
										
					int index = findSlot( tileNum );
										
					boolean tileLayer1Open = (index >= 0) && (index < 3);
					// Unlike drawTile, any slot from 3 up, not only 3 to 5, replaces the
					// foreground.
					boolean tileLayer2Open = (index >= 0) && (index >= 3);
					
					if(tileLayer1Open)
                                        {
                                            tileSprites[index].drawAt(g, x, y, tileFrames[tileNum]);
                                        }
					else 
					{							
						if(groundTiles[tileNum] != null)
                                                {
                                                   
                                                    g.drawImage(
									               groundTiles[tileNum].getImage(),
									                x,
										            y, 
                                                    Graphics.TOP | Graphics.LEFT);
								        }
					}
										
					if(tileLayer2Open)
                                        {
                                            tileSprites[index].drawAt(g, x, y, tileFrames[tileNum]);
                                        }
					else 
					{										
						if(foregroundTiles[tileNum] != null)
						{
							Image im = foregroundTiles[tileNum].getImage();
							if(im != null)
								g.drawImage(im, x,y, Graphics.TOP | Graphics.LEFT);
						}
					}
						
					// Gold overlay last, above both layers.
					goldVein.paint(g, tileNum, x, y);
				}
				
				tileNum++;
				c++;
			}
			
			r++;
			tileIndex += mapWidth;
		}
	}
	
	
	/**
	 * Crumbles an explosive cell (types 19 to 23): dust at the tile centre, then ground 23 with
	 * the foreground kept, since -99 leaves a layer as it is; the horizontal neighbours are then
	 * re-typed. Returns false and changes nothing for any other type.
	 */
	private boolean explodeGround(int mapIndex, ParticleSystem particleSystem)
	{
		if(this.isGroundExplosive(mapIndex))
		{
			Logger.log("***  explodeGround ***");	
			
			int mapX = mapIndex % getMapWidth();
			int mapY = mapIndex / getMapWidth();
			
			particleSystem.emitDust(mapX * 28 + 14, mapY * 28 + 14);
			
			placeTile(mapIndex, 23, -99);
			
			// The mapX bounds tests keep mapIndex - 1 and + 1 from wrapping to the previous or
			// next row. On the left, types 21 and 14 become 20 and 19 becomes 22; on the right, 21
			// and 13 become 19 and 20 becomes 22.
			if(mapX > 0)
			{
				int type = this.getTypeIndex(mapIndex - 1);				
				if(type == 21 || type == 14)
				{
					placeTile(mapIndex - 1 , 20, -99);
				}
				else if(type == 19)
				{
					placeTile(mapIndex - 1, 22, -99);
				}
			}
			
		   if(mapX < getMapWidth() - 1)
		   {
				int type = this.getTypeIndex(mapIndex + 1);				
				if(type == 21 || type == 13)
				{
					placeTile(mapIndex + 1, 19, -99);
				}
				else if(type == 20)
				{
					this.placeTile(mapIndex + 1, 22, -99);
				}		
			}
			
			return true;
		}
		
		return false;
	}

	/**
	 * Applies one blast step to cell (mapX, mapY) and returns true when the blast goes on past it.
	 * vertical means the blast moves along a column; tileIndex is the foreground type put into a
	 * cleared cell, and -99 leaves it as it is.
	 */
	private boolean explodeTile(int mapX, int mapY, int tileIndex, boolean vertical, ParticleSystem particleSystem, Listener world)
	{
		int mapIndex = mapX + mapY * mapWidth;
		
		// Solid cells end a vertical blast after crumbling them; a horizontal blast passes through
		// them unchanged.
		if(isSolid(mapIndex))
		{
			if(vertical)
			{
				explodeGround(mapX + mapY * mapWidth, particleSystem);
				return false;
			}
			
			return true;
		}
		
		// A cell already crumbled to type 23 stops the blast.
		if(getTypeIndex(mapIndex) == 23)
			return false;
		
		Logger.log("***** explodeTileexplodeTile ****");
		if(foregroundTiles[mapIndex] != null)
		{
			Logger.log("foreground " + foregroundTiles[mapIndex]);
			// The foreground type picks the outcome: 19 to 22 crumble the cell and stop; 23, 29,
			// 44 and 48 to 51 stop with no change; 31 and 39 are removed; 32 to 38 hand their gold
			// sideways; any other type is removed.
			switch(foregroundTiles[mapIndex].getWidth())
			{
				//explode ground
				case 19:
				case 20:
				case 21:
				case 22:
					explodeGround(mapIndex, particleSystem);								
					return false;
				case 23:
				case 51:	
				case 48:	
				case 49:	
				case 50:
				case 29:
					return false;
	
				case 44:
					return false;
					
				case 39:	
				case 31:	
					foregroundTiles[mapIndex] = null;
					break;
					
				// Gold moves to the two neighbours across the blast path: left and right for a
				// vertical blast, above and below for a horizontal one. A neighbour takes it only
				// if its ground type is 30 and its foreground is empty or a gem type 31 to 38;
				// with no taker the vein is cleared anyway.
				case 32:
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
				case 38:	
					GoldVeinManager gold = GoldVeinManager.getInstance();

					Logger.log("Explode tile Gold----------- items.getGold( mapIndex ) " + gold.getAmount(mapIndex));
					gold.reduceMoneyFromGoldVein(mapIndex);

					int amount = gold.getAmount(mapIndex);

					int mapIndex1 = -1;
					int mapIndex2 = -1;

					if(vertical)
					{
						Logger.log("explode vertical");
						if(mapX > 0) mapIndex1 = mapIndex - 1 ;
						if(mapX < getMapWidth() - 1) mapIndex2 = mapIndex + 1 ;
					}
					else
					{
						Logger.log("explode horizontal");
						if(mapY > 0) mapIndex1 = mapIndex - getMapWidth() ;
						if(mapY < getMapHeight() - 1) mapIndex2 = mapIndex + getMapWidth() ;
					}
							
					Logger.log("mapIndex1 " + mapIndex1 + "," + mapIndex2 + " gold " + amount);
							
					boolean leftAdd =false;
					boolean rightAdd =false;
							
					if(	mapIndex1 != -1 && 
						this.groundTiles[mapIndex1].getWidth() == 30 &&
						(this.foregroundTiles[mapIndex1] == null ||
						this.isGemTile(mapIndex1))
						)
					{
						Logger.log("add 1");
						leftAdd = true;
					}

					if(	mapIndex2 != -1 && 
						this.groundTiles[mapIndex2].getWidth() == 30&&
						(this.foregroundTiles[mapIndex2] == null ||
						 this.isGemTile(mapIndex2) )
					   )
					{
						Logger.log("add 2");
						rightAdd = true;
					}
						
					if(leftAdd || rightAdd)
					{
						// split the gold between both sides
						if(leftAdd && rightAdd)
						{
							// When both sides take gold, the left gets half rounded down and the
							// right the rest; a single unit goes only to the right.
							if(amount == 1) // no point divide
								leftAdd = false;
							else
								amount /= 2;
						}
								
						// Example: with both sides taking 7 units, amount is 3 here and the right
						// side gets 7 - 3 = 4 below.
						if(leftAdd)
						{
							Logger.log("add to 1 gold " + amount);
							gold.addMoneyToGoldVein(mapIndex1, amount);
									
							// Keeps the neighbour's ground and shows the gem type for its new
							// total.
							this.placeTile(	mapIndex1, 
											-99, 
											toTileType(	gold.getAmount(mapIndex1)));
						}
						
						if(rightAdd)
						{
							Logger.log("add to 2 gold " + amount);
							gold.addMoneyToGoldVein(mapIndex2, leftAdd ? gold.getAmount(mapIndex) - amount : amount);
									
							this.placeTile(	mapIndex2, 
											-99, 
											toTileType(gold.getAmount(mapIndex2)));
						}
						gold.removeMoney( mapIndex , 9999 );
					}
					else
					{
						Logger.log("no place to add gold");
						gold.removeMoney( mapIndex , 9999 );
					}

					// The blast cell becomes ground 9 with no foreground; the check below then
					// places ground 9 again with the caller's tileIndex.
					placeTile(mapIndex, 9, -98);		
					break;
					
				default:
					foregroundTiles[mapIndex] = null;
					break;
			}

			// Effects are rebuilt for the cell's new type; the cases that return early skip this.
			resetEffects(mapIndex);
		}
		
		// A cell with ground and no foreground after the switch is cleared to ground 9 with the
		// caller's foreground and lets the blast continue; a remaining foreground or missing
		// ground stops it.
		if(	this.foregroundTiles[mapIndex] == null &&										
			this.groundTiles[mapIndex] != null )
		{
			this.placeTile(mapIndex, 9, tileIndex);
			return true;
		}
		
		return false;
	}

	/**
	 * True unless the foreground is type 29, 44, 48, 49 or 50, or both layers are empty; the
	 * vertical flag is not read.
	 */
	public boolean isOpen(int mapIndex, boolean vertical){
		if(foregroundTiles[ mapIndex ] != null){
			int foregroundType = foregroundTiles[ mapIndex ].getWidth();
			if(	foregroundType == 44 ||
	          	foregroundType == 29 ||
	          	foregroundType == 48 ||
	          	foregroundType == 50 ||
	 			foregroundType == 49
				){
				return false;
			}
		}else if (groundTiles[ mapIndex ] == null){
				return false;
		}

		return true;
	}
	/**
	 * Splits a sideways blast's power between directions for startExplosion: 0 sends it right
	 * only, power sends it left only, and any other value runs both fronts with that power.
	 * Neighbour types 44, 48, 49 and 50 decide first, then blocked neighbours (type above 29).
	 * Example: power 6 with matching sides gives 3 each; power 1 gives 0, so the blast turns
	 * right.
	 */
	public int getExplosionSpread(int mapX, int mapY, int power)
	{	
		int left = this.getTypeAt(mapX - 1, mapY);
		int right = this.getTypeAt(mapX + 1, mapY);
		boolean leftExpandable;
		boolean rightExpandable;
		
		leftExpandable = ( left == 44 || left == 50 || left == 48 || left == 49);
		rightExpandable = ( right == 44 || right == 50 || right == 48 || right == 49);
		
	    boolean leftExplosive = false;
	    boolean rightExplosive = false;

	    // At the map edges the missing neighbour counts as not blocked.
	    if( mapX > 0 )
	      leftExplosive = isBlockedAt( mapX - 1, mapY );

	    if( mapX < getMapWidth() - 1 )
	      rightExplosive = isBlockedAt( mapX + 1, mapY );
	    
	    // only left blocks explosion - move to the right
	    if(leftExpandable && !rightExpandable)
	    	return 0;
	    else if(!leftExpandable && rightExpandable)
	    	return power;
	    else if(leftExplosive && !rightExplosive)
	    	return power;
	    else if(rightExplosive && !leftExplosive)
	    	return 0;
	    
	    return power / 2;
	}
	
	/**
	 * Rebuilds effect slots from the cell type, for one cell when mapIndex is 0 or more, or for
	 * every cell when it is negative. Types 31 and 32 get one effect, 33, 34 and 39 two, and 35 to
	 * 38 and 40 four; other types get all four timers set to -1. The arrays are allocated on the
	 * first call, for the map size at that time.
	 */
	public void resetEffects(int mapIndex) 
    {
        if (effectSprites == null) 
        {
            effectSprites = new AnimPlayer[mapWidth*mapHeight][4];
            effectTimers = new int[effectSprites.length][3 * 4];
        }
        // An index above the cell count is ignored.
        if (mapIndex > effectSprites.length)
        	return;
            
        for (int i = 0; i < effectSprites.length; i++) 
        {
        	// A non-negative index moves the loop straight to that cell, and the break at the end
        	// leaves after it.
        	if (mapIndex > -1)
            	i = mapIndex;
            for (int k = 0; k < 4; k++) 
            {
                effectSprites[i][k] = null;
            }
            
            int numEffects = 0;
            int type = getTypeIndex(i);
            boolean camera = false;
	    
            if (type == 31 || type == 32)
            	numEffects = 1 ;
            else if (type == 33 || type == 34 || type == 39 || camera)
            	numEffects = 2 ;
            else if (type == 35 || type == 38 || type == 36 || type == 37 || type == 40)
            	numEffects = 4 ;
	
            if (numEffects == 0)
            {
                for (int l = 0; l < 4; l++) 
                {
                    effectTimers[i][l * 3 + 0] = -1;
                }
            } 
            else 
            {
                for (int l = 0; l < numEffects; l++) 
                {
                	
                	// Types 39 and 40 use a different animation from the other effect types.
                	if(type == 39 || type == 40)
                		effectSprites[i][l] = new AnimPlayer( ImageCache.loadAnimation( 65653 ) , false);
                	else if(camera)
                	{
                		effectSprites[i][l] = new AnimPlayer( ImageCache.loadAnimation( -1 ) , false);
                	}
                	else
                		effectSprites[i][l] = new AnimPlayer( ImageCache.loadAnimation( 65654 ) , false);
                		
                    // Staggered start: each effect waits a random delay under 3000 ms and sits 3
                    // to 16 pixels into the 28-pixel tile.
                    effectTimers[i][l * 3 + 0] = GameUtil.nextRandom() % 3000;
                    effectTimers[i][l * 3 + 1] = 3 + GameUtil.nextRandom() % 14;
                    effectTimers[i][l * 3 + 2] = 3 + GameUtil.nextRandom() % 14;
                }
            }
            
            if (mapIndex > -1)
            	break;
            	
        }
    }
	
	/**
	 * A call with power 0 only advances the current blast, ending it once both fronts have
	 * stopped. Direction 0 is up, 1 right, 2 down, 3 left; with direction 3 the blast may run as
	 * two fronts, explosionLeftX going left and explosionRightX going right.
	 */
	public void startExplosion( int x, int y, int direction, int power, ParticleSystem particleSystem, Listener world)
	{
		Logger.log("dynamiteExplode x,y " + x + "," + y);
		boolean firstHit = false;

	    // A step call with no live front ends the blast; dynamitePower 0 stops update's timer.
	    if( power==0 && explosionLeftX == -1 && explosionRightX == -1)
		{
			dynamitePower = 0;
			return;
		}
	    
		// A dynamitePower of 1 or less means no blast is running, so the call starts a new one
		// from (x, y) and takes its first step at once.
		if( dynamitePower <= 1 )
		{
			// new explosion
			Logger.log("NEW EXPLOSION");
			explosionLeftX = x;
			explosionY = y;
			dynamitePower = power;
			explosionDir = direction;
			explosionRightX = -1;
			firstHit = true;
			this.explosionTimer=0;
			
			// A sideways start asks getExplosionSpread: 0 turns the blast right, a value equal to
			// power keeps a single left front, and any other value adds a right front from the
			// same cell with the smaller power.
			if( direction == 3 )
			{
				// left/right split
				int pow = getExplosionSpread(x, y, power);
				
				if( pow != power)
				{
					if(pow == 0)
					{
						explosionDir = 1;
					}
					else
					{
						explosionRightX = x;
						dynamitePower = pow;
					}
				}
			}
		}
		else
		{
			Logger.log("EXPLOSION mDynamitePower " + dynamitePower);
			// Each later step costs one power, and update stops stepping once it reaches 1.
			// Example: power 3 steps once at the start and twice more from update, three tiles in
			// all.
			dynamitePower--;
		}		
		
	int deltaX = 0;
	int deltaY = 0;
			
	// Direction 3 steps the left front by -1; the right front subtracts deltaX, so it moves +1.
	switch( explosionDir )
	{
		case 0:
			deltaY = -1;
			break;
	
		case 1:
			deltaX = 1;
			break;
			
		case 2:
			deltaY = 1;
			break;

		case 3:
			deltaX = -1;
			break;
			
	}
	// -99 keeps the foreground of cleared cells; a vertical blast's first step instead puts
	// foreground type 4 in them and crumbles the start cell.
	int growDynamite = -99;
	if( firstHit && deltaY != 0)
	{
		growDynamite = 4;
		explodeGround(x + (y * getMapWidth()), particleSystem);
	}
	// Steps only while a front is live and the next row stays above the map's bottom.
	if( (explosionLeftX >= 0 || explosionRightX >= 0) && explosionY >= 0 && explosionY + deltaY < getMapHeight() )
		{
			int effectType = 9;
    	
			// The particle type alternates between 10 and 9 as the power drops by one each step.
			if ( ( dynamitePower & 1 ) == 0 ) 
			{
				effectType = 10;
			}
			
			if(explosionLeftX != -1)
			{
				explosionLeftX += deltaX;
				explosionY += deltaY;
				
				Logger.log("explodeTile x,y " + explosionLeftX + "," + explosionY);
				particleSystem.addParticle(effectType, explosionLeftX * 28 + 14, explosionY * 28 + 14, 0, Integer.MAX_VALUE, 0);
				// A front ends (-1) when explodeTile reports that the blast stops there; otherwise
				// a burst marks the tile centre.
				if(explodeTile(explosionLeftX, explosionY, growDynamite, deltaY != 0, particleSystem, world))
					particleSystem.emitBurst(explosionLeftX * 28 + 14, explosionY * 28 + 14);
				else
					explosionLeftX = -1;
			}
			if(explosionRightX != -1)
			{
				explosionRightX -= deltaX;

				particleSystem.addParticle(effectType, explosionRightX * 28 + 14, explosionY * 28 + 14, 0, Integer.MAX_VALUE, 0);
													
				if(explodeTile(explosionRightX, explosionY, growDynamite, deltaY != 0, particleSystem, world))
					particleSystem.emitBurst(explosionRightX * 28 + 14, explosionY * 28 + 14);
				else
					explosionRightX = -1;
			}
		}

		// Tiles may have changed, so walkable cells are re-typed after every step.
		this.refreshBorders();

	}
	
	/**
	 * The index comes straight from the coordinates, with no bounds test.
	 */
	public boolean isSolidAt(int mapX, int mapY)
	{
		int index = mapX + (mapY * getMapWidth());
		return isSolid(index);
	}
	/**
	 * The cell type is the number getWidth returns for the foreground image, else for the ground
	 * image, else -1 for an empty cell.
	 */
	public int getTypeIndex(int mapIndex)
	{
		if(foregroundTiles[mapIndex] != null)
			return foregroundTiles[mapIndex].getWidth();
		else if(groundTiles[mapIndex] != null)
			return groundTiles[mapIndex].getWidth();
	
		
		return -1;
	}
	/**
	 * Types 19 to 23; unlike isSolid this includes 23, the type explodeGround leaves behind.
	 */
	public boolean isGroundExplosive(int mapIndex)
	{
		int type = getTypeIndex(mapIndex);
	
		if(type == 19 ||    				 type == 20 ||    				 type == 21 ||
				type == 23||				type == 22 
			)
		{
			return true;
		}
		
		return false;

	}
	/**
	 * Types 10 to 16 and 19 to 22.
	 */
	public boolean isSolid(int mapIndex)
	{
		int type = getTypeIndex(mapIndex);
	
		if(type == 19 ||    				 
				type == 20 ||    				 
				type == 21 ||
				type == 13 ||
				type == 14 ||
				type == 15 ||	
				type == 16 ||	
				
				type == 12 ||	
				type == 11 ||
				type == 22 ||
				type == 10
			)
		{
			return true;
		}
			
		return false;
	}	
	
	/**
	 * Out-of-range indexes count as not liquid, so lookups past the map ends are allowed here.
	 */
	public boolean isLiquid(int mapIndex)
	{
		if( mapIndex < 0 || mapIndex >= getMapHeight() * getMapWidth() )
			return false; 
	
		int type = getTypeIndex(mapIndex);
		
		if(
				type == 4||    				 
				type == 5 ||    				 
				type == 6 
			)
		{
			return true;
		}
			
		return false;
	}
	

	/**
	 * Re-types walkable cells from their neighbours. Rows start at 1 and columns skip both edges,
	 * so the -1, +1 and -mapWidth neighbours stay in the map; the bottom row's down neighbour
	 * gives y == mapHeight, which isWalkable rejects. Each setTile call sets needsRedraw, so any
	 * call here leads to a full buffer repaint.
	 */
	public void refreshBorders()
	{
		int mapWidth = this.getMapWidth();
				
		// scan map
		for( int y = 1; y < getMapHeight(); y++ ){
			int mapIndex = 1 + (y * mapWidth );
			for( int x = 1; x < mapWidth - 1; x++ ){

				if( isWalkableIndex( mapIndex ) ){
					boolean left  = isWalkableIndex( mapIndex - 1 );
					boolean right = isWalkableIndex( mapIndex + 1 );
					boolean up    = isWalkableIndex( mapIndex - mapWidth );
					boolean down  = isWalkableIndex( mapIndex + mapWidth );

					// With a walkable cell above, the cell gets ground 8 and foreground 4 whatever
					// the other neighbours are.
					if(up){
						if(down){
							if(!left && !right){
								// vertical pipe
								if(isLiquid(mapIndex - mapWidth) && this.getTypeIndex(mapIndex - mapWidth) != 6){
									setTile(mapIndex, 8, 4, false, true);
								}else{
									setTile(mapIndex, 8, 4, false, true);	
								}
							}else{
								setTile(mapIndex, 8, 4, false, true);
							}
						}else{
							setTile(mapIndex, 8, 4, false, true);	
						}
					}else{
						// Otherwise a crumbled cell (type 23) above gives the same tiles, and a
						// walkable cell below gives ground 1 with the foreground cleared; with
						// neither, the cell is left alone.
						boolean upTunnel = (this.getTypeIndex(mapIndex - mapWidth) == 23);
						if(upTunnel){
							setTile(mapIndex, 8, 4, false, true);
						}else if(down){
							setTile(mapIndex, 1, -98, false, true);
						}
					}
				}
				
				mapIndex++;
			}
		}
	}
	/**
	 * Splits the index into column and row; negative indexes give a negative column and so count
	 * as not blocked.
	 */
	public boolean isBlocked(int mapIndex)
	{
		int x = mapIndex % this.getMapWidth();
		int y = mapIndex / this.getMapWidth();
		return isBlockedAt(x, y);
	}
	
	public boolean isBlockedAt(int mapX, int mapY)
	{
		// Types 29 and below, including -1 for an empty cell, are open; every higher type blocks.
		if(mapX < 0 || mapX >= this.getMapWidth() || mapY >= this.getMapHeight())
			return false;
		
		int type = getTypeAt(mapX,mapY);
		
		if(type <= 29)	//empty
			 return false;
		
		return true;
	}

	public boolean isWalkable(int mapX, int mapY)
	{
		if(		mapX < 0 || mapX >= getMapWidth() ||
				mapY < 0 || mapY >= getMapHeight() )
		return false;
		
		int type = getTypeAt( mapX, mapY );

		// Walkable types are 0 to 9 and 26 to 28.
		if(		(type >= 0) && (type <= 9) ||		// empty
				(type == 26 || type == 27 || type == 28) // crack
			)
			return true;
		
		return false;
	}

	public int getTypeAt(int mapX, int mapY)
	{		
		return getTypeIndex( mapX + (mapY * mapWidth) );		
	}
	
	/**
	 * Negative indexes give a negative column and are not walkable; an index one row past the end
	 * gives y == mapHeight and is also rejected.
	 */
	public boolean isWalkableIndex(int mapIndex) {
		int x = mapIndex % getMapWidth();
		int y = mapIndex / getMapWidth();
		
		return isWalkable(x,y);
	}	
	
	/**
	 * setTile with both flags set; -99 leaves a layer unchanged and -98 clears the foreground.
	 */
	public void placeTile(int mapIndex, int ground, int fore){
			setTile(mapIndex, ground, fore, true, true);
	}

	// reset
	public void reset(Empty items[], int miningLevel, int level)
	{
		// dynamitePower -1 means no blast and pendingSignal -1 means nothing pending.
		refreshBorders();

		dynamitePower = -1;
        pendingSignal = -1;
        visibleLength = 0;
	}

	/**
	 * Per-cell arrays indexed col + row * mapWidth. The arrays passed to the setters are kept as
	 * they are, so setTile's changes show in the caller's array too.
	 */
	private LazyImage[] groundTiles; 
	private LazyImage[] foregroundTiles;
	
	public void setGroundTiles(LazyImage[] tiles){
		groundTiles = tiles;
	}

	public void setForegroundTiles(LazyImage[] tiles){
		foregroundTiles = tiles;
	}

	/**
	 * Frame per cell for the tileSprites slot drawn in that cell.
	 */
	private int[] tileFrames;

	/**
	 * Twelve ints per cell, three per effect slot: delay, x offset, y offset.
	 */
	private int[][] effectTimers;
	private AnimPlayer[][] effectSprites;
	private AnimPlayer[] gemSprites;

	/**
	 * Animation ids for gemSprites, one per ground type from 19 up.
	 */
	private static final int[] GEM_IDS = new int[]
	{
		65624,
		65625,
		65626,
		65627,
		65628,
		-1,
	};

	private AnimPlayer backLayer;
	private AnimPlayer midLayer;
	private AnimPlayer frontLayer;
	/**
	 * Back-layer drift in 1/128-pixel units, kept within one sequence width by update.
	 */
	private int shiftOffset;
	
	/**
	 * Column of each blast front, -1 once that front has stopped; the left front moves with the
	 * direction and the right one against it.
	 */
	private int explosionLeftX;
	private int explosionRightX;
	private int explosionY;
	/**
	 * Steps left in the running blast; 1 or less means none.
	 */
	private int dynamitePower;
	private int explosionDir;
	private int explosionTimer;
	/**
	 * 2 after a type-50 foreground is cleared with -98, -1 otherwise; takePendingSignal reads and
	 * resets it.
	 */
	private int pendingSignal;
	
	private static final int[] EMPTY_SLOTS = new int[]
	{
	   -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
	};

	
	/**
	 * Static, so one flag serves every LevelMap: any setTile or resize forces the next paintView
	 * to rebuild the whole buffer.
	 */
	public static boolean needsRedraw = true;
	
	/**
	 * Back, middle and front layer animation ids, indexed by the constructor's layer argument.
	 */
	private static final int[] BACK_LAYER_IDS = new int[]
	{
		65650,
		65662,
		65659
	};
	
	private final int[] LAYER_COLORS = new int[]
	{
		0x73B4F8,
		0xFFD166,
		0xADA5FF
	};
	
	
	private static final int[] MID_LAYER_IDS = new int[]
	{
		65652,
		65663,
		65664
	};

	private static final int[] FRONT_LAYER_IDS = new int[]
	{
		65651,
		65661,
		65660
	};
	
	/**
	 * Frames of candidate images that setTile searches by type.
	 */
	private FrameTable layerSet;

	public void setLayerSet(FrameTable layerSet){
		this.layerSet = layerSet;
	}

	/**
	 * layer picks one of the three parallax sets, so it must be 0, 1 or 2.
	 */
	public LevelMap( int layer )
	{
	  backLayer = new AnimPlayer( ImageCache.loadAnimation( BACK_LAYER_IDS[ layer ] ), true);
	  midLayer = new AnimPlayer( ImageCache.loadAnimation( MID_LAYER_IDS[ layer ] ), true);
	  frontLayer = new AnimPlayer( ImageCache.loadAnimation( FRONT_LAYER_IDS[ layer ] ), true);
  
	  // load gems once
	  gemSprites = new AnimPlayer[ GEM_IDS.length ];
	  for(int i=GEM_IDS.length-1;i>=0;--i){
		  gemSprites[ i ] = SpriteFactory.createSprite( GEM_IDS[ i ]);
	  }
	}
	
	/**
	 * Sets a cell's ground and foreground type by finding an image in layerSet whose getWidth
	 * equals that type; -99 leaves a layer alone and -98 clears the foreground. Frames and images
	 * are searched from last to first, so the highest-indexed match wins, and a type with no match
	 * leaves that layer unchanged.
	 */
	public void setTile(int mapIndex, int ground, int fore, boolean replace, boolean unpaint)
	{
		LevelMap.needsRedraw = true;
		
		// The clear happens before the lock test below, so it applies even to cells with ground 26
		// to 28.
		if( fore == -98 ){ // empty tile
			if(unpaint && foregroundTiles[ mapIndex ] != null ){
				if(foregroundTiles[ mapIndex ].getWidth() == 48){
				}
				if(foregroundTiles[ mapIndex ].getWidth() == 50){
					pendingSignal = 2;
				}
			}
			
			foregroundTiles[ mapIndex ] = null;
			
			fore = -99;		
		}
		
		// ground types 26-28 cannot be replaced
		if(groundTiles[ mapIndex ] != null){
			switch(groundTiles[ mapIndex ].getWidth()){
				case 26:
				case 27:
				case 28:
					return; 
			}
		}
		
		LazyImage image;

		// set background and or foreground
		for(int layerIndex = layerSet.getFrameCount() - 1; layerIndex >= 0;layerIndex--){
			Sequence layer = layerSet.getFrame( layerIndex );

			// loop through frame images
			for(int imageIndex = layer.getCount() - 1; imageIndex >= 0; imageIndex--){
				// get image
				image = layer.getElement( imageIndex );

				// place background or foreground
				if(image != null){

					if(ground != -99 && image.getWidth() == ground){
						groundTiles[ mapIndex ] = image;
						ground = -99;
					}
					
					// A foreground needs a loaded image; entries without one are passed over.
					if(fore != -99 && image.getWidth() == fore && image.getImage() != null){
						foregroundTiles[ mapIndex ] = image;
						fore = -99;
					}
				}
			}
		
			// are both tiles set?
			if(ground == -99 && fore == -99)
				return;
		}
	
	}

	/**
	 * Gem types are foreground 31 to 38.
	 */
	public boolean isGemTile(int index){
		if(foregroundTiles[ index ] == null)
			return false;
		
		if((foregroundTiles[ index ].getWidth() >=31) && (foregroundTiles[ index ].getWidth() <=38))		
			return true;
		return false;
	}
	
	/**
	 * Digs or uses cell (x, y). With a foreground present: 31 and 39 are removed, 32 to 38 are
	 * re-typed from the vein's gold, 40 becomes 39, 43 steps down to 42, then 41, then clear, 48
	 * to 50 clear, and 54 clears to ground 9 and crumbles the cell above. Without one, ground 53
	 * becomes 58, 58 becomes 30, and 30 or 57 becomes 9 and crumbles the cell above.
	 */
	public void useTile(int x, int y, ParticleSystem particleSystem){
		int mapIndex = x + (y * mapWidth);
	
		if(foregroundTiles[ mapIndex ] != null){
			int foregroundType = foregroundTiles[ mapIndex ].getWidth();
			
			switch(foregroundType){
				case 39:
				case 31:
					foregroundTiles[ mapIndex ] = null;
					break;
				
				case 32: 	
				case 33: 
				case 34:
				case 35:
				case 36:
				case 37:
				case 38:
				{
					setTile(mapIndex, -99, toTileType(GoldVeinManager.getInstance().getAmount(mapIndex)), true, true);
					break;
				}
				case 40:
					setTile(mapIndex, -99, foregroundType - 1, true, true);
					break;
			
	     	 	case 42:
			     	setTile(mapIndex, -99, 41, true, true);
			     	break;
		     	case 43:
		     		setTile(mapIndex, -99, 42, true, true);
		     		break;
		     	 case 41:
		     		 setTile(mapIndex, -99, -98, true, true);
		     		 break;
	            case 48:
	            case 49:
	            case 50:
	                 setTile(mapIndex, -99, -98, true, true);
	                 break;
	                 
	           case 54:
	        	   setTile(mapIndex, 9, -98, true, true);
	        	   explodeGround(mapIndex - mapWidth, particleSystem);
	        	   break;
			}
			
			// Effects follow the new foreground type.
			resetEffects(mapIndex);
		}else{
			// just digging out
			int groundType = groundTiles[ mapIndex ].getWidth();

			switch(groundType){
			case 53:
				setTile(mapIndex, 58, -98, true, true);
				break;
												
				case 58:
					setTile(mapIndex, 30, -98, true, true);
					break;
					
					case 57:
				case 30:
					Logger.log("digThisTile TYPE_TILE_GRAVEL");
					setTile(mapIndex, 9, -98, true, true);
       	    	   explodeGround(mapIndex - mapWidth, particleSystem);
					break;
			}
		}
		
        // Walkable cells are re-typed after any change.
        this.refreshBorders();
		
		LevelMap.needsRedraw = true;
		
	}
	
	/**
	 * Maps a gold amount to a gem type: the first j with amount <= Tables.levels[j] gives 31 + j,
	 * and larger amounts take the last type. Zero gives -98, which clears the foreground. If
	 * levels were {10, 50, 100}, 30 would give 32 and 500 would give 33.
	 */
	public int toTileType(int amount){
		// get corresponding tile type for array
		if(amount == 0)
			return -98;

        for(int j=0; j< Tables.levels.length;j++){
			if( amount <= Tables.levels[ j ] )
				return 31 + j;
		}

		// return max
		return 31+ Tables.levels.length-1;
	}
	
	/**
	 * Empty hook, run first in update.
	 */
	public void onUpdate(int deltaTime){
	}
	
	public void onNotify(int signal){
	}

	public int takePendingSignal(){
		int sig = pendingSignal;
		pendingSignal = -1;
		return sig;
	}
	
	/**
	 * Every cell counts as revealed, so paintEffects draws all visible cells.
	 */
	public boolean isRevealed(int mapIndex){
		return true;
	}
	public int getVisibleLength(){
		return visibleLength;
	}
	
	/**
	 * Stores depth - 3 when it is larger than the current value: depth 10 gives 7, and a later
	 * depth 8 (giving 5) is ignored.
	 */
	public void setVisibleLength(int depth){
			depth -= 4;
			depth++;
			if(depth > visibleLength){
				visibleLength = depth;
			}
	}
	
	public int findSlot(int tileIndex)
	{
	  if(tileIndex < 0)
		  return -1;
	  
	  return -1;
	}
	
	/**
	 * Draws each visible slot whose delay has reached 0 at its cell's pixel position minus the
	 * scroll plus its offsets; cells are chosen as in updateEffects.
	 */
	private void paintEffects(Graphics g)
	{
		if (effectSprites == null)
			return;
			
		int scrollTileX = getScrollTileX();
		int scrollTileY = getScrollTileY();
		int i3 = Math.min( getMapWidth(), scrollTileX + (GameScreen.getCanvasWidth() / getTileWidth()) + 1);
		int j3 = Math.min(getMapHeight(), scrollTileY + (GameScreen.getCanvasHeight() / getTileHeight()) + 1);
		for (int j = scrollTileY; j < j3; j++)
		{
			for (int k = scrollTileX; k < i3; k++)
			{
				int cellIdx = j * mapWidth + k;
					
				if (!isRevealed(cellIdx))
					continue;
													 			
				for (int l = 0; l < 4; l++)
				{	
					if (effectSprites[cellIdx][l] != null && effectTimers[cellIdx][l * 3 + 0] == 0)
					{
						effectSprites[cellIdx][l].draw( g, 	( k * getTileWidth()  ) - getScrollX() + effectTimers[cellIdx][l * 3 + 1], 
												( j * getTileHeight() ) - getScrollY() + effectTimers[cellIdx][l * 3 + 2] );
					}
				}
			} 
		} 
	}
}
