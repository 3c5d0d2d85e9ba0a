import javax.microedition.lcdui.Graphics;

// Renders the game pieces
//
public final class BoardRenderer
{
	// Peg graphics
	private Sprite[] pegs0;
	private Sprite[] pegs1;

	private Sprite gradient;

	// Images for row tiles
	private Sprite[] rowTiles;

	// Graphics for the score board holes
	private Sprite scoreHoles;

	// Current palette identifier
	private int themeIndex;

	// Ordering of palette indices, to change color scheme of game
	private static final int[] themeOrder =
	{
		0,
		2,
		1,
		3,
		4,
		5
	};

	// Parameter [ chosen ] is the chosen palette
	// Constructor stores the chosen palette
	public BoardRenderer( int chosen )
	{
		// themeIndex must be 0 to 5. It indexes useSharedPegs directly and, through themeOrder,
		// picks the file suffix and the palette column.
		this.themeIndex = chosen;
	}

	// Loads all game dynamic graphics ( animations, game all, etc. )
	public final void loadImages()
	{
		// Load all game graphics

		String i = themeOrder[ themeIndex ] + ".png";

		// Files are named by the mapped number: themeIndex 1 loads gradient2.png and reads palette
		// column 2.
		gradient = new Sprite( "gradient" + i );

		if( useSharedPegs[ themeIndex ] )
		{
			// The shared peg sheets are cached in static fields, so themes that use them load each
			// file once and share the same frames.
			if( sharedPegs0 == null )
			{
				// Ten frames, one per peg color index used by drawPeg.
				pegs0 = new Sprite( "pegs0.png" ).splitHorizontal( 10 );
				sharedPegs0 = pegs0;
			}
			else
			{
				pegs0 = sharedPegs0;
			}
			if( sharedPegs1 == null )
			{
				pegs1 = new Sprite( "pegs1.png" ).splitHorizontal( 10 );
				sharedPegs1 = pegs1;
			}
			else
			{
				pegs1 = sharedPegs1;
			}
		}
		else
		{
			pegs0 = new Sprite( "pegs0-" + i ).splitHorizontal( 10 );
			pegs1 = new Sprite( "pegs1-" + i ).splitHorizontal( 10 );
		}
		rowTiles = new Sprite( "rowTiles"
			+ i ).splitHorizontal( 3 );

		scoreHoles = new Sprite( "scoreHoles"
			+ i );
	}
	/**
	 * Indexed by themeIndex, not by the mapped theme number.
	 */
	private static boolean[] useSharedPegs =
		{
			true,
			true,
			false,
			false,
			false,
			false};

	// Hole / peg explode effect
	private static Sprite[] burstSprites;

	// Scoring pegs ( red and white )
	private static Sprite[][] scorePegSprites;

	// Button sprite ( 4 frames )
	private static Sprite[] buttonSprites;

	// Array of palettes for the game
	public static final int[][] palette =
	{
		{
			-12894127,
			-7976884,
			-6921126,
			-11651003,
			-4013374,
			-16226982
		},
		{
			-16777216,
			-16777216,
			-16777216,
			-16777216,
			-16777216,
			-16777216
		},
		{
			-9143915,
			-1792964,
			-2897465,
			-8491421,
			-1,
			-15427226
		},
		{
			-11249295,
			-6792369,
			-8093069,
			-9612958,
			-4737097,
			-15768486
		},
		{
			-12894127,
			-7976884,
			-11251395,
			-11651003,
			-9408400,
			-16754651
		},
		{
			-12894127,
			-7976884,
			-11251395,
			-11651003,
			-9408400,
			-16754651
		},
		{
			-16769731,
			-16769731,
			-16769731,
			-16769731,
			-16769731,
			-16769731
		},
		{
			-1,
			-1,
			-1238237,
			-1,
			-1238237,
			-1
		},
		{
			-16776439,
			-16769731,
			-16769731,
			-16769731,
			-16769731,
			-16776439
		}
	};

	// Loads the sprites shared by all palettes
	public static void loadStatic()
	{
		// Load sprites

		Sprite s = new Sprite( "confirmButton.png" );
		// loadStatic must run before any burst, score peg or button is drawn, since these static
		// sets start null.
		buttonSprites = s.splitHorizontal( 4 );
		s = new Sprite( "pegBurst.png" );
		burstSprites = s.splitHorizontal( 3 );
		scorePegSprites = new Sprite[ 2 ][];
		s = new Sprite( "scorePegsRed.png" );
		scorePegSprites[ 0 ] = s.splitHorizontal( 3 );
		s = new Sprite( "scorePegsWhite.png" );
		scorePegSprites[ 1 ] = s.splitHorizontal( 3 );
	}

	// Parameter [ c ] is the color to return
	// Returns the color from a specific palette
	public final int getColor( int c )
	{
		// Row [ c ] picks the color slot and the column comes from the current theme, so c runs 0
		// to 8.
		return palette[ c ][ themeOrder[ themeIndex ] ];
	}

	// Parameter [ g ] is graphics object to draw on
	// Parameter [ cx ] is x coordinate of peg
	// Parameter [ cy ] is y coordinate of peg
	// Parameter [ color ] is the color of the peg
	// Parameter [ pos ] is the animation frame ( 0: peg, 1-2: peg and burst, 3: burst only )
	// Parameter [ pegSet ] selects the peg graphics ( 1: pegs1, otherwise pegs0 )
	// Draws a peg using current game palette
	public final void drawPeg( Graphics g, int cx, int cy, int color, int pos, int pegSet )
	{
		// Negative colors and frames outside 0 to 3 draw nothing.
		if( color < 0 || pos < 0 || pos >= 4 ) return;

		Sprite[] pegs = ( pegSet == 1 ) ? pegs1 : pegs0;

		if( pos <= 2 )
		{
			final Sprite curSprite = pegs[ color ];
			{
				// Half the width and height centers the sprite on ( cx, cy ).
				final int tw = curSprite.width >> 1;
				curSprite.draw( g , cx - tw, cy
					- ( curSprite.height >> 1 ) );
			}
		}

		// Draw burst if animation tile is set

		if( pos > 0 )
		{
			// Frames 1 to 3 map to burst frames 0 to 2; frame 3 shows the burst alone.
			final Sprite curSprite = burstSprites[ pos - 1 ];
			final int tw = curSprite.width >> 1;
			curSprite.draw(  g, cx - tw, cy
				- ( curSprite.height >> 1 ) );
		}
	}

	// Parameter [ g ] is graphics object to draw on
	// Parameter [ cx ] is x coordinate of peg
	// Parameter [ cy ] is y coordinate of peg
	// Parameter [ color ] is the peg color ( 0: red, 1: white )
	// Parameter [ m ] is the sprite frame
	// Draws a feedback peg
	public static void drawScorePeg( Graphics g, int cx, int cy, int color, int m )
	{
		if( color < 0 || m < 0 ) return;
		 // Color 0 uses the red set and 1 the white set, each with frames 0 to 2.
		 drawSprite( g, scorePegSprites[ color ], cx, cy, m );
	}

	// Parameter [ g ] is graphics object to draw on
	// Parameter [ x ] is x coordinate of the tile
	// Parameter [ y ] is y coordinate of the tile
	// Parameter [ i ] is the tile frame
	// Draws a row tile
	public final void drawRowTile( Graphics g, int x, int y, int i )
	{
		drawSprite( g, rowTiles, x, y, i );
	}

	// Draw all score board holes
	public final void drawScoreHoles( Graphics g, int x, int y )
	{
		scoreHoles.draw(  g, x, y );
	}

	// Draw entire gradient at y-offset
	public final void drawGradient( Graphics g, int w, int y )
	{
		// Tiles from x 0 until w is covered, so the last tile can overrun w; a gradient of zero
		// width would never advance.
		for( int i = 0; i < w; i += gradient.width )
		{
			gradient.draw( g, i, y );

		}
	}

	// Parameter [ g ] is graphics object to draw on
	// Parameter [ x ] is x coordinate of the button
	// Parameter [ y ] is y coordinate of the button
	// Parameter [ index ] is the button frame
	// Draws a specific button state
	public static void drawButton( Graphics g, int x, int y, int index )
	{
		drawSprite( g, buttonSprites, x, y, index );
	}

	// Parameter [ g ] is graphics object to draw on
	// Parameter [ states ] is all the frames of the sprite
	// Parameter [ x ] is x coordinate of the sprite
	// Parameter [ y ] is y coordinate of the sprite
	// Draws one frame of a sprite set
	private static void drawSprite( Graphics g, Sprite[] states, int x, int y, int index )
	{
		// There is no bounds check, so an index beyond the set throws.
		states[ index ].draw( g, x, y );
	}
	static private Sprite[] sharedPegs0;
	static private Sprite[] sharedPegs1;
}
