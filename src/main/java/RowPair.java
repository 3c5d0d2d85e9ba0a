// Combines a code maker row and a code breaker row
//
public final class RowPair
{
	// Is this active
	public boolean active;

	// Game mode
	public int mode;

	// Length of code
	public int codeLength;

	// Number of colors in the rows
	public int colorCount;

	// Maximum number of guesses per row
	public int repeatLimit;

	// Number of rows in the row pair
	private int pairCount;

	// The current row used
	private int activeIndex;

	// The rows
	private Row[] rows = new Row[ 2 ];

	// Constructor
	public RowPair( Screens m )
	{
		// Initialize each code row

		int i = 2;
		while( --i >= 0 )
		{
			// Exactly two rows, so pairCount must not exceed 2.
			rows[ i ] = new Row( m );
		}
	}

	// Parameter [ p ] is the game mode
	// Parameter [ nCodes ] is the number of rows in the row pair
	// Parameter [ cl ] is the length of the code
	// Parameter [ cc ] is the number of possible colors
	// Parameter [ rl ] is the maximum number of guesses
	// Resets a row pair for a new round
	public final void configure( int p, int nCodes, int cl, int cc, int rl )
	{
		// Set mode
		mode = p;

		// Set settings/arrays

		pairCount = nCodes;

		// Link the two rows to each other

                rows[ 0 ].link( 0 , rows[ 1 ] );
                // Row 0 becomes the breaker and row 1 the maker. This must happen before
                // resetRows, because a row only generates a secret code when its mode is 1.
                rows[ 1 ].link( 1 , rows[ 0 ] );

		codeLength = cl;
		colorCount = cc;
		repeatLimit = rl;
		active = true;
	}

	// Prevents updates
	public final void deactivate()
	{
		active = false;
	}

	// Parameter [ allowRepeats ] is if the code can use repeated colors
	// Prepares the score board rows for gameplay
	public final void resetRows(boolean allowRepeats )
	{
		// Initialize all individual score board rows

		int i = pairCount;
		while( --i >= 0 )
		{
			// Passing null keeps each row's current code array. With pairCount 1 only the breaker
			// row resets and no new code is made.
			rows[ i ].reset( null, codeLength, colorCount, repeatLimit, allowRepeats );
		}

		// Make first row the current row

		activeIndex = 0;
	}

	// Returns the current row
	public final Row getActiveRow()
	{
		// activeIndex is only ever set to 0, so this returns the breaker row.
		return rows[ activeIndex ];
	}
}
