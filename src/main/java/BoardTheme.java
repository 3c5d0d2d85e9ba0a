/*
 * Loads and draws the images and colours of one board theme. The constructor stores a theme index,
 * and columnOrder maps that index to a file suffix and a palette column. loadImages must run
 * before any instance draw call. The static loadShared must run before drawPeg shows a burst, and
 * before drawScorePeg or drawConfirmButton. Themes flagged in sharedPegFlags reuse one pair of peg
 * sheets kept in static fields; the first such theme to load fills them. Every sheet is cut into
 * equal-width frames by Picture.splitColumns. Frames are then drawn centred on a point or, through
 * drawFrame, by their top-left corner.
 */
import javax.microedition.lcdui.Graphics;

public final class BoardTheme
{

	/**
	 * Maps a theme index to a file number and a palette column. For example, theme 1 loads files
	 * ending in "2.png" and reads palette column 2.
	 */
	private static final int[] columnOrder = { 0, 2, 1, 3, 4, 5 };
	/**
	 * The row is the colour index passed to getColor, and the column is chosen through
	 * columnOrder. Every value has a full alpha byte.
	 */
	public static final int[][] palettes = {

		{ 0xFF3B4051, 0xFF86484C, 0xFF96645A, 0xFF4E3845, 0xFFC2C2C2, 0xFF08655A },
		{ 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000 },
		{ 0xFF747995, 0xFFE4A43C, 0xFFD3C9C7, 0xFF7E6E63, 0xFFFFFFFF, 0xFF149966 },
		{ 0xFF545971, 0xFF985B4F, 0xFF848273, 0xFF6D5162, 0xFFB7B7B7, 0xFF0F645A },
		{ 0xFF3B4051, 0xFF86484C, 0xFF54513D, 0xFF4E3845, 0xFF707070, 0xFF005825 },
		{ 0xFF3B4051, 0xFF86484C, 0xFF54513D, 0xFF4E3845, 0xFF707070, 0xFF005825 },
		{ 0xFF001D3D, 0xFF001D3D, 0xFF001D3D, 0xFF001D3D, 0xFF001D3D, 0xFF001D3D },
		{ 0xFFFFFFFF, 0xFFFFFFFF, 0xFFED1B23, 0xFFFFFFFF, 0xFFED1B23, 0xFFFFFFFF },
		{ 0xFF000309, 0xFF001D3D, 0xFF001D3D, 0xFF001D3D, 0xFF001D3D, 0xFF000309 }
	};
	private static Picture[][] scorePegs;
	private static Picture[] pegBursts;
	private static Picture[] confirmButtons;
	/**
	 * Themes 0 and 1 share the plain pegs0.png and pegs1.png sheets; the other themes load themed
	 * ones.
	 */
	private static boolean[] sharedPegFlags = { true, true, false, false, false, false };
	private static Picture[] sharedPegs0;
	private static Picture[] sharedPegs1;
	private Picture[] pegs0;
	private Picture[] pegs1;
	private Picture[] rowTiles;
	private Picture scoreHoles;
	private Picture gradient;

	private int themeIndex;
	
	public BoardTheme( int themeIndex ) {
		this.themeIndex = themeIndex;
	}

	public final void loadImages() {

		// For theme 2 this gives "1.png", so the gradient comes from "gradient1.png".
		String file = columnOrder[themeIndex] + ".png";
		gradient = new Picture( "gradient" + file );

		if( sharedPegFlags[themeIndex] ) {
			// Only the first shared theme decodes the sheet; later shared themes point at the same
			// frame array.
			if( sharedPegs0 == null ) {
				sharedPegs0 = pegs0 = new Picture( "pegs0.png" ).splitColumns( 10 );
			} else {
				pegs0 = sharedPegs0;
			}

			if( sharedPegs1 == null ) {
				sharedPegs1 = pegs1 = new Picture( "pegs1.png" ).splitColumns( 10 );
			} else {
				pegs1 = sharedPegs1;
			}
		} else {
			// Each peg sheet is cut into 10 frames, so a peg colour index runs from 0 to 9.
			pegs0 = new Picture( "pegs0-" + file ).splitColumns( 10 );
			pegs1 = new Picture( "pegs1-" + file ).splitColumns( 10 );
		}

		rowTiles = new Picture( "rowTiles" + file ).splitColumns( 3 );
		scoreHoles = new Picture( "scoreHoles" + file );
	}

	public static final void loadShared() {

		confirmButtons = new Picture( "confirmButton.png" ).splitColumns( 4 );
		pegBursts = new Picture( "pegBurst.png" ).splitColumns( 3 );

		scorePegs = new Picture[2][];
		scorePegs[0] = new Picture( "scorePegsRed.png" ).splitColumns( 3 );
		scorePegs[1] = new Picture( "scorePegsWhite.png" ).splitColumns( 3 );
	}

	public final int getColor( int index ) {
		// For example, getColor(2) on theme 1 reads palettes[2][2], which is 0xFFD3C9C7.
		return palettes[index][columnOrder[themeIndex]];
	}

	public final void drawPeg( Graphics g, int x, int y, int color, int burstIndex, int pegSet ) {

		// A negative colour or a burstIndex outside 0..3 draws nothing.
		if( color < 0 || burstIndex < 0 || burstIndex >= 4 )
			return;

		// burstIndex 0 draws the peg alone, and 1 or 2 draw the peg with burst frame 0 or 1 on
		// top. 3 draws burst frame 2 without the peg.
		if( burstIndex <= 2 ) {
			Picture pic;
			// pegSet 1 picks the pegs1 sheet and any other value picks pegs0. Both are centred on x
			// and y.
			if( pegSet == 1 )
				pic = pegs1[color];
			else
				pic = pegs0[color];
			pic.draw( g, x - ( pic.width >> 1 ), y - ( pic.height >> 1 ) );
		}
		if( burstIndex > 0 ) {
			Picture burst = pegBursts[burstIndex - 1];
			burst.draw( g, x - ( burst.width >> 1 ), y - ( burst.height >> 1 ) );
		}
	}

	public final void drawScorePeg( Graphics g, int x, int y, int color, int state ) {

		// color 0 selects the red score-peg sheet and 1 the white one; state picks one of its
		// three frames.
		if( color < 0 || state < 0 )
			return;
		drawFrame( g, scorePegs[color], x, y, state );
	}

	public final void drawRowTile( Graphics g, int x, int y, int state ) {
		drawFrame( g, rowTiles, x, y, state );
	}

	public final void drawScoreHoles( Graphics g, int x, int y ) {
		scoreHoles.draw( g, x, y );
	}

	public final void drawGradient( Graphics g, int width, int y ) {
		// Tiles from x = 0 while i < width, so the last tile can extend past width.
		for( int i = 0; i < width; i += gradient.width ) {
			gradient.draw( g, i, y );
		}
	}

	public static final void drawConfirmButton( Graphics g, int x, int y, int state ) {
		drawFrame( g, confirmButtons, x, y, state );
	}

	/**
	 * Draws with the frame's top-left corner at x, y, unlike the centred peg drawing.
	 */
	private static final void drawFrame( Graphics g, Picture[] frames, int x, int y, int index ) {
		Picture pic = frames[index];
		pic.draw( g, x, y );
	}

}
