import java.io.IOException;
import java.io.InputStream;

class cWorld
{
	byte[][]		cells;   				// fg tiles (grid)
	byte[][]		tiles;   				// bg tiles (grid)
	byte			image;					// spritesheet image i.e. tiles bitmap index
	byte			leftFrame;				// spritesheet frames to draw at world boundaries
	byte			rightFrame;				// spritesheet frames to draw at world boundaries
	byte			topFrame;				// spritesheet frames to draw at world boundaries
	byte			bottomFrame;			// spritesheet frames to draw at world boundaries
	int				cols;
	int				rows;
	byte			tileSize;				// tile width & height in pixels
	byte			tileShift;				// basically tile size log2, to speed up division (tilesize same always)
	int				halfWidth;
	int				halfHeight;
	int				limitX;
	int				limitY;
	byte			resetView 			 = 1;
	byte			redrawPending;			// flag of pending render subtask to perform

	/** create world with the given out of bounds tile indexes */
	cWorld(int tileset, int left, int right, int top, int bottom ) { 
		this.image		 	= (byte)tileset;
		this.leftFrame 		= (byte)left;
		this.rightFrame 	= (byte)right;
		this.topFrame		= (byte)top;
		this.bottomFrame 	= (byte)bottom;
		this.redrawPending	= 1;
	}

	final void release() { 
		this.cells = null; 
		this.tiles = null; 
	}
	
	public final void load(String path) throws IOException
	{
		// The stream comes from the resource lookup of the String class, so the path is resolved
		// against the jar root; it is not closed if read throws.
		InputStream cIn = path.getClass().getResourceAsStream(path);
		this.read( cIn, true );
		cIn.close();
	}
	
	/** Loads *.map file */
	final void read( InputStream map, boolean hasMetaData ) throws IOException
	{
		// The metadata is collected but not stored, so its only effect is to move the stream past
		// the header.
		String metaData = "";
		int len;

		// read embedded metadata if exists
		if( (len = (map.read() & 0xFF)) > 0 )
		{
			// skip metadata header value
			cGame.readInt( map );
			// read metadata string
			for( int i = 0; i < len; ++i ) metaData += (char)(map.read() & 0xff);
		}
		
		// read map attributes
		cols 					= cGame.readInt( map );
		rows   					= cGame.readInt( map );
		tileSize				= (byte)cGame.readInt( map );

		tileSize = 32;
		// Every shift by tileShift assumes tileSize is 2^tileShift; these two must change
		// together.
		tileShift = 5;
		
		if( cGame.screenWidth <= 196 && cGame.screenHeight <= 196 )
		{
			// Half the screen size is the distance the camera sits from the screen edge, so limitX
			// and limitY are the furthest the camera centre can go.
			halfWidth 			= (cGame.screenWidth  >> 1) ;				// screen/tile w/h size against world transition
			halfHeight 			= (cGame.screenHeight >> 1) ;				// to determine when camera hits world bonuds
			limitX = (cols * tileSize) - halfWidth;
			limitY = (rows * tileSize) - halfHeight;
		}
		else
		{
			// load map dati  zoom
			System.out.println("cGame.screenWidth=" + cGame.screenWidth);
			System.out.println("cGame.screenHeight=" + cGame.screenHeight);
			
			// On larger screens the half sizes are -1 and the limits are the full world size in
			// pixels.
			halfWidth 			= -1;
			halfHeight 			= -1;
			limitX = (cols * tileSize);
			limitY = (rows * tileSize);
		}
		
		// Arrays are indexed [column][row], which matches the column-major byte order of the file.
		cells 					= new byte[cols][rows];
		tiles 					= new byte[cols][rows];

		/** read map cells and tiles data, column by column */
		for( int x = 0; x < cols; x++ ) {
			for( int y = 0; y < rows; y++ ) {
				// Each cell takes two bytes: the collision value, then the drawn tile index.
				cells[x][y]  = (byte)(map.read() & 0xFF); 
				tiles[x][y]  = (byte)(map.read() & 0xFF);
			}
		}
	}

	/** given a point determine to which cell (ie tile) it belongs to */
	final Point2D toTile( Point2D point) { return new Point2D( point.x >> tileShift, point.y >> tileShift ); }
	/**
	 * The arithmetic shift floors negative pixels, so -1 maps to tile -1 and not 0.
	 */
	final Point2D toTile( int pX, int pY) { return new Point2D( pX >> tileShift, pY >> tileShift); }

	final byte getTile( Point2D tile, int layer ) {
		// Outside the grid the tile counts as 1, which collision treats as solid, so the world
		// edges block movement.
		if( tile.x < 0 		) return 1;
		if( tile.y < 0 		) return 1;
		if( tile.x >= cols	) return 1;
		if( tile.y >= rows	) return 1;
		
		return	(layer==0 ) 
				? cells[tile.x][tile.y] 
				: tiles[tile.x][tile.y];
	}

	/** For collision ... returns cell type */
	final int tileAt( int left, int top ) {
		/** get tile coordinates for given pixel mind the shift trick..*/
		Point2D selTile = this.toTile(left, top);

		/** get tile value at coordinate */
		byte cType = getTile( selTile, 0 );
		// Codes 2-5 are slopes. They collide only when the pixel is on the solid side of the
		// diagonal, and then they return their own code.
		switch( cType )
		{
			// Local y is measured from the tile bottom, e.g. top=70 in tile row 2 gives 32-(70-64)
			// = 26.
			case 2:
				// slope tile: local pixel position, y measured from the tile bottom
				selTile.setPosition( (left - (selTile.x << tileShift)), (this.tileSize - (top - (selTile.y << tileShift)) ));

				if( this.isPastEdge( 315, selTile) ) return 2;
				else
 
					return 0;
			case 3:
				selTile.setPosition( (left - (selTile.x << tileShift)), (this.tileSize  - (top - (selTile.y << tileShift)) ));

				if( this.isPastEdge( 225, selTile) ) return 3;
				else
					return 0;
			case 4:
				selTile.setPosition( (left - (selTile.x << tileShift)), (this.tileSize - (top - (selTile.y << tileShift)) ));

				if( this.isPastEdge( 45, selTile) ) return 4;
				else
					return 0;
			case 5:
				selTile.setPosition( (left - (selTile.x << tileShift)), (this.tileSize - (top - (selTile.y << tileShift)) ));

				if( this.isPastEdge( 135, selTile) ) return 5;
				else
					return 0;
			case 1: return 1; // Tile Solido
			case 0: return 0; // Tile Vuoto
			case 6: return 6; // Outland
			default: {
				// Unknown codes count as solid.
				return 1;
			}
		}
	}

	/**
	 * Each case is a line over the local tile position; the point is past the edge only when the
	 * value is strictly positive, so a point lying on the line does not count.
	 */
	final boolean isPastEdge( int edge, Point2D point) {
		int edgeValue = 0;
		
		switch( edge )
		{
			case 45: 	// Slope Top Right             /
				// Positive when x+y < 465/14, about 33, so almost all of a 32 px tile is inside.
				edgeValue = -14*point.x + -14*point.y + 465; 
				break;
			case 135: 	// Slope Top Left /as Slope \, we want true inside area, block Shape as _
				edgeValue = 14*point.x + -14*point.y + 32; 
				break;

			case 225: 	// Slope Bottom
				// Positive when x+y > 14, so only the corner near the origin is excluded.
				edgeValue = 14*point.x + 14*point.y - 196; break;
			case 315: 	// Slope Right
				edgeValue = -14*point.x + 14*point.y + 28; break;
			default: break;
		}
		if( edgeValue > 0 ) return true;
		else return false;
	}

	/** world draw routine
	 * draws every tile around the camera, including the out of bounds
	 * border frames, into the buffer
	 */
	final void drawFull(){

		// The same point is reused and replaced on each step, and toScreen turns world pixels into
		// buffer coordinates.
		Point2D point = new Point2D();
		/** camera position in tile coordinates */
		Point2D tile = this.toTile(new Point2D(cGame.camera.x, cGame.camera.y));

		/** draw world by redrawing its tiles in tile direction */
		for (int ix = ((tile.x - 5) - 3); ix < ((tile.x + 5 + 3)); ++ix)
		{
			// The range covers 5 tiles sideways and 4 up or down around the camera tile, plus a
			// 3-tile margin.
			for(int iy = ((tile.y -4) - 3); iy <((tile.y + 4 + 3)); ++iy)
			{
				// Negative tile indices also shift into negative pixels, so the border frames are
				// placed to the left of and above the world.
				point.setPosition( ix << tileShift, iy << tileShift);
				point = cGame.toScreen(point);
				
				// Below the world is tested first, so the bottom-left corner gets the bottom
				// frame.
				if( iy >= this.rows ) 	// below the world
					cGame.drawSprite(cGame.bufferGraphics, image, point.x, point.y, bottomFrame);
				else if( ix < 0 || iy < 0 || ix >= this.cols)	// x < 0, x > right; y < 0 => undefinited tiles
				{
					// Left has priority over top, and top over right, at the corners.
					if ( ix < 0 ) cGame.drawSprite(cGame.bufferGraphics, image, point.x, point.y, leftFrame);
					else if ( iy < 0 ) cGame.drawSprite(cGame.bufferGraphics, image, point.x, point.y, topFrame);
					else if ( ix >= cols ) cGame.drawSprite(cGame.bufferGraphics, image, point.x, point.y, rightFrame);
				}
				else
					cGame.drawSprite(cGame.bufferGraphics, image, point.x, point.y, (tiles[ix][iy]-1) );
			}
		}
	}

	/** shifts the previous frame by the camera delta and redraws only the newly exposed tile slices */
	final void drawScrolled() {
		// Only the slices exposed by the camera movement are redrawn; the rest comes from the
		// shifted copy of the last frame.
		Point2D point = new Point2D();
		Point2D tile = this.toTile(new Point2D(cGame.camera.x, cGame.camera.y));
		// Positive deltas mean the camera moved left or up, so the old image moves right or down
		// on screen.
		int deltaScroll_x = cGame.cameraPrev.x - cGame.camera.x;
		int deltaScroll_y = cGame.cameraPrev.y - cGame.camera.y;

		/** do back to front buffer copy */
		cGame.backGraphics.drawImage( cGame.bufferImage, 0, 0, 0 );
		/** bitblt last buffer slice into front buffer with a shift */
		cGame.bufferGraphics.drawImage( cGame.backImage, deltaScroll_x, deltaScroll_y, 0);

		/** check which world tile cells are newly visible and blit previously un-drawn slice */
		if( deltaScroll_x < 0 ) // camera moved right: draw the right columns
		{
			// Columns tile.x+2 and tile.x+3 are redrawn, so a scroll of more than two tiles in one
			// frame would leave gaps.
			for (int ix = (tile.x + 5) -3 ; ix < tile.x + 5 -1; ++ix)
			{
				for(int iy = (tile.y - 4);  iy <(tile.y + 4); ++iy)
				{
					point.setPosition( ix << tileShift, iy << tileShift);
					point = cGame.toScreen(point);

					if( iy >= this.rows ) 				// below the world
						cGame.drawSprite(cGame.bufferGraphics, image, point.x, point.y, bottomFrame);

					else if( ix < 0 || iy < 0 || ix >= this.cols)	// x < 0, x > right; y < 0 => undefinited tiles
					{
						if ( ix < 0 ) cGame.drawSprite(cGame.bufferGraphics, image, point.x, point.y, leftFrame);
						else if ( iy < 0 ) cGame.drawSprite(cGame.bufferGraphics, image, point.x, point.y, topFrame);
						else if ( ix >= cols ) cGame.drawSprite(cGame.bufferGraphics, image, point.x, point.y, rightFrame);
					}
					else
						cGame.drawSprite(cGame.bufferGraphics, image, point.x, point.y, (tiles[ix][iy]-1) );
				}
			}
		}
		if( deltaScroll_y < 0 ) // camera moved down: draw the bottom rows
		{
			// Only row tile.y+3 is redrawn on a scroll down.
			for (int iy = (tile.y + 4) -2 ; iy <tile.y + 4 -1; ++iy)
			{
				for(int ix = (tile.x - 5);  ix <(tile.x + 5); ++ix)
				{
					point.setPosition( ix << tileShift, iy << tileShift);
					point = cGame.toScreen(point);

					if( iy >= this.rows ) 				// below the world
						cGame.drawSprite(cGame.bufferGraphics, image, point.x, point.y, bottomFrame);

					else if( ix < 0 || iy < 0 || ix >= this.cols)	// x < 0, x > right; y < 0 => undefinited tiles
					{
						if ( ix < 0 ) cGame.drawSprite(cGame.bufferGraphics, image, point.x, point.y, leftFrame);
						else if ( iy < 0 ) cGame.drawSprite(cGame.bufferGraphics, image, point.x, point.y, topFrame);
						else if ( ix >= cols ) cGame.drawSprite(cGame.bufferGraphics, image, point.x, point.y, rightFrame);
					}
					else
						cGame.drawSprite(cGame.bufferGraphics, image, point.x, point.y, (tiles[ix][iy]-1) );
				}
			}
		}
		if( deltaScroll_x > 0 ) // camera moved left: draw the left columns
		{
			// Columns tile.x-3 and tile.x-2 are redrawn on a scroll left.
			for (int ix = (tile.x - 5 +2); ix < (tile.x - 5 +4); ++ix)
			{
				for(int iy = (tile.y - 4);  iy <(tile.y + 4); ++iy)
				{
					point.setPosition( ix << tileShift, iy << tileShift);
					point = cGame.toScreen(point);

					if( iy >= this.rows ) 				// below the world
						cGame.drawSprite(cGame.bufferGraphics, image, point.x, point.y, bottomFrame);

					else if( ix < 0 || iy < 0 || ix >= this.cols)	// x < 0, x > right; y < 0 => undefinited tiles
					{
						if ( ix < 0 ) cGame.drawSprite(cGame.bufferGraphics, image, point.x, point.y, leftFrame);
						else if ( iy < 0 ) cGame.drawSprite(cGame.bufferGraphics, image, point.x, point.y, topFrame);
						else if ( ix >= cols ) cGame.drawSprite(cGame.bufferGraphics, image, point.x, point.y, rightFrame);
					}
					else
						cGame.drawSprite(cGame.bufferGraphics, image, point.x, point.y, (tiles[ix][iy]-1) );
				}
			}
		}
		if( deltaScroll_y > 0 ) // camera moved up: draw the top rows
		{
			// Only row tile.y-2 is redrawn on a scroll up.
			for (int iy = (tile.y - 4 +2) ; iy <(tile.y - 4 +3); ++iy)
			{
				for(int ix = (tile.x - 5);  ix <(tile.x + 5); ++ix)
				{
					point.setPosition( ix << tileShift, iy << tileShift);
					point = cGame.toScreen(point);

					if( iy >= this.rows ) 				// below the world
						cGame.drawSprite(cGame.bufferGraphics, image, point.x, point.y, bottomFrame);

					else if( ix < 0 || iy < 0 || ix >= this.cols)	// x < 0, x > right; y < 0 => undefinited tiles
					{
						if ( ix < 0 ) cGame.drawSprite(cGame.bufferGraphics, image, point.x, point.y, leftFrame);
						else if ( iy < 0 ) cGame.drawSprite(cGame.bufferGraphics, image, point.x, point.y, topFrame);
						else if ( ix >= cols ) cGame.drawSprite(cGame.bufferGraphics, image, point.x, point.y, rightFrame);
					}
					else
						cGame.drawSprite(cGame.bufferGraphics, image, point.x, point.y, (tiles[ix][iy]-1) );
				}
			}
		}
	}

	/** draws dynamically visible screen tiles decided by camera scroll direction */
	final void draw() {
		/**
		 * tile cell are visible basing on camera physical world coordinates
		 * camera effectively is considered at screen center, we can scroll world
		 * without changing the ideal position of camera (just for movement eventually)
		 */
		if( resetView == 1 ) { resetView = 0; drawFull(); }		// we draw first frame else camera scrolling delta is 0 => nothing to update
		else drawScrolled();
		// The redraw flag is cleared only after the buffer has been fully updated.
		redrawPending = 0;
	}
}
