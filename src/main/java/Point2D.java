/**
 * Mutable integer point used for pixel or tile coordinates; directionTo returns the same byte
 * direction codes that move consumes, so a caller can step one point toward another along x.
 */
class Point2D
{
	public int x;
	public int y;

	Point2D(){	this.x = -1; this.y = -1;}
	Point2D(int x, int y) {	this.x = x; this.y = y;}
	Point2D(Point2D pos) { this.x = pos.x; this.y = pos.y;}

	final int manhattanDistance( int x, int y ) {
		int dX = Math.abs(this.x - x);
		int dY = Math.abs(this.y - y);
		return ( dX + dY );
	}

	final boolean isSameAs( Point2D p ) {
		if ( (this.x == p.x) && (this.y == p.y) ) return true;
		else return false;
	}
	final void setPosition( int LX, int LY )		{ this.x = LX; this.y = LY; }
	final void setPosition( Point2D p )        		{	this.x = p.x; 	this.y = p.y; }

	public final String toString() { return this.x + "," + this.y; }

	static final byte directionTo( Point2D start, Point2D end ){
	
		// Only x is compared: end to the right gives 3, to the left gives 4, and equal x gives 0
		// even when y differs, e.g. (2,5) to (2,9) gives 0.
		if( end.isSameAs(start) == true ) return 0;
		if( end.x > start.x ) return 3; //direita
		else if( end.x < start.x ) return 4;
			 return 0;
		}
	
	final void move( byte dir, int speed )
	{
		// Smaller y counts as up: 1 up, 2 down, 3 right, 4 left, 5 to 8 diagonals; any other code
		// leaves the point unchanged.
		switch ( dir ){
		case 1: this.y -= speed; break;
		case 2: this.y += speed; break;
		case 3: this.x += speed; break;
		case 4: this.x -= speed; break;
		case 5: this.y -= speed; this.x += speed; break;
		case 6: this.y -= speed; this.x -= speed; break;
		case 7: this.y += speed; this.x += speed; break;
		case 8: this.y += speed; this.x -= speed; break;
		}
	}


};
