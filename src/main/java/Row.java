// A single game row (guess + feedback)
//
public final class Row
{
	public int mode;           // 0 = player row, 1 = codemaker row

	public Row partner;        // The partner row (codemaker or codebreaker)

	/**
	 * codeLength must not exceed 4, since setCode and the checks below index up to codeLength in
	 * arrays of this size.
	 */
	public int[] code = new int[ 4 ]; // The code (secret or guess)

	private int codeLength,           // Number of positions
				colorCount,           // Number of colors
				maxGuesses;           // Maximum number of guesses

	/**
	 * Sized for at most 10 guesses of 4 positions, so maxGuesses must stay at or below 10.
	 */
	public int[][] guesses = new int[ 10 ][ 4 ]; // All recorded guesses

	public int[] guessScores = new int[ 10 ]; // All recorded scores

	public int guessCount;            // Total number of guesses/rows used

	public boolean full;              // Is row full already?

	// Constructor
	public Row( Screens m )
	{
	}

	// Parameter [ p ] is the game mode ( [ 0 ] Player row, [ 1 ] CodeMaker row )
	// Parameter [ r ] is the opposite row ( codemaker or codebreaker )
	// Links 2 game rows
	public final void link( int p, Row r )
	{
		mode = p;
		partner = r;
	}

	// Parameter [ e ] is the new secret code ( if set, otherwise keep the current array )
	// Parameter [ cl ] is the total number of positions
	// Parameter [ cc ] is the total number of colors
	// Parameter [ gc ] is the total number of guesses
	// Parameter [ allowRepeats ] is if the code can use repeated colors
	// Resets all game row variables
	public final void reset( int[] e, int cl, int cc, int gc, boolean allowRepeats )
	{
		// Set settings / arrays
		if( e != null )
		{
			// Keeps the caller's array itself, not a copy, so later writes through either
			// reference are shared; a codemaker row then fills it with a new random code.
			code = e;
		}
		codeLength = cl;
		colorCount = cc;
		maxGuesses = gc;
		guessCount = 0;
		// Old guesses stay in the array; resetting guessCount alone hides them from isDuplicate.
		int i = 10;
		while( --i >= 0 )
		{
			guessScores[ i ] = 0;
		}

		// Set current row is empty / not full

		full = false;

		// If this is the code maker then generate the secret code

		if( mode == 1 )
		{
			generateCode( code, allowRepeats );
		}
	}

	// Parameter [ i ] is a new code to update the row's secret code
	// Sets a new secret code
	public final void setCode( int[] i )
	{
		// Copies into the existing array, so [ i ] needs at least codeLength entries.
		System.arraycopy( i, 0 , code, 0 , codeLength );
	}

	// Parameter [ e ] is an array to test
	// Helper function that returns if all array elements are positive
	// Returns if the code/guess contains no negatives
	private boolean allPositive( int[] e )
	{
		boolean r = true;
		int ln = codeLength;
		while( --ln >= 0 )
		{
			// Zero passes; only negative entries fail, and only the first codeLength positions are
			// checked.
			if( e[ ln ] < 0 )
			{
				r = false;
				break;
			}
		}
		return r;
	}

	// Parameter [ e ] is the guess/code to validate
	// Returns if the guess is complete and not already tried
	public final boolean isValidCode( int[] e )
	{
		if( allPositive( e ) && ( ! isDuplicate( e ) ) )
		{
			return true;
		}
		return false;
	}

	// Parameter [ d ] is the guess to check
	// Returns if this guess was already tried before
	public final boolean isDuplicate( int[] d )
	{
		return matchesAny( d , guesses , 0 , guessCount );
	}

	// Parameter [ g ] is the guess to record
	// Parameter [ sc ] is the score of the guess
	// Records and processes the current guess
	public final void recordGuess( int[] g, int sc )
	{
		// Guesses beyond maxGuesses are dropped without being stored. Each stored guess always
		// copies 4 entries, whatever codeLength is.
		if( guessCount < maxGuesses )
		{
			// Set guesses and scores

			System.arraycopy( g, 0 , guesses[ guessCount ], 0 , 4 );
			guessScores[ guessCount ] = sc;
			++guessCount;
		}

		// If max guesses is reached then set row full

		if( guessCount == maxGuesses )
		{
			full = true;
		}
	}

	// Returns the score of the current guess
	public final int lastScore()
	{
		// Needs at least one recorded guess; with guessCount 0 the index is -1 and throws.
		return guessScores[ guessCount - 1 ];
	}

	// Parameter [ score ] is the score to compare with
	// Returns if the row is full and the last score differs from [ score ]
	public final boolean isScoreChanged( int score )
	{
		// Checking full first keeps the index valid whenever maxGuesses is at least 1.
		if( full && ( guessScores[ guessCount - 1 ] != score ) )
		{
			return true;
		}
		return false;
	}

	// Parameter [ c ] is the output for the code
	// Parameter [ allowRepeats ] is if the code can use repeated colors
	// Generates a new random code ( repeated colors only if allowed )
	private void generateCode( int[] c, boolean allowRepeats )
	{
		int curLength = 0,
			curColor = 0,
			usedColors = 0;

		while( curLength < codeLength )
		{
			// Each color is a step from the previous one, wrapped only once, so the step must stay
			// below colorCount: with 6 colors, 4 plus a step of 3 gives 7, wrapped to 1.
			curColor += Screens.randomInt( colorCount );
			if( curColor >= colorCount )
			{
				curColor -= colorCount;
			}
			// Without repeats, colorCount must be at least codeLength and fit in the 32 bits of
			// the mask, or no free color remains and the loop never ends.
			if( allowRepeats || ( ( ( 1 << curColor ) & usedColors ) == 0 ) )
			{
				c[ curLength++ ] = curColor;
				usedColors |= ( 1 << curColor );
			}
		}
	}

        // Returns if code [ a ] equals any of the codes b[ start ] to b[ end - 1 ]
        private boolean matchesAny( int[] a , int[][] b , int start , int end )
        {
        	boolean r = false;
          // An empty range returns false. r is reset for each candidate, and only the first
          // codeLength positions are compared.
          for( int i = start ; i < end ; i++ )
          {
          	int[] x = b[ i ];
        		r = true;
        		int ln = codeLength;
        		while( --ln >= 0 )
        		{
        			if( a[ ln ] != x[ ln ] )
        			{
        				r = false;
        				break;
        			}
        		}
        		if( r )
        		{
        			break;
        		}
           }
        	return r;
        }
}
