/**
 * Holds a code of up to four pegs and a history of up to ten scored guesses. link sets a kind and
 * a partner. reset clears the scores and the history count, adopts a caller's guess array when one
 * is given, and for kind 1 fills the guess with a random code. addHistory stores guesses until
 * historyLimit is reached and then sets full. reset must run before setGuess, isUnique or
 * inHistory, because these handle only the first pegs entries.
 */
public final class Guesser {

	public int  kind;
	public Guesser partner;
	
	public int [] guess = new int [4];
	
	private int pegs;
	private int colors;
	private int historyLimit;
	public int [][] history = new int [10][4];
	public int [] scores = new int [10];
	public int historyCount;
	public boolean full;
	
	public Guesser( Screens s ){}
	
	public final void link( int kind, Guesser partner ) {
		this.kind = kind;
		this.partner = partner;
	}

	public final void reset( int [] guess, int pegs, int colors, int historyLimit, boolean allowRepeats ) {
		if( guess != null ) this.guess = guess;
		
		this.pegs = pegs;
		this.colors = colors;
		this.historyLimit = historyLimit;
		historyCount = 0;
		// The history rows are not cleared; setting historyCount to 0 hides them from inHistory.
		for( int i = 10; --i >= 0; ) scores[i] = 0;
		full = false;
		if( kind == 1 ) generate( this.guess, allowRepeats );
	}

	public final void setGuess( int [] guess ) {
		// Copies only the first pegs entries, into the array that reset may have adopted from its
		// caller.
		System.arraycopy( guess, 0, this.guess, 0, pegs );
	}

	
	private final boolean isValid( int [] g ) {
		for( int i = pegs; --i >= 0; ) {
			// Any negative entry makes the guess invalid.
			if( g[i] < 0 )
				return false;
		}
		return true;
	}

	public final boolean isUnique( int [] guess ) {
		if( !isValid( guess ) )
			return false;
		if( inHistory( guess ) )
			return false;
		return true;
	}
	public final boolean inHistory( int [] g ) {
		return containsRow( g, history, 0, historyCount );
	}
		
	public final void addHistory( int [] guess, int score ) {
		if( historyCount < historyLimit ) {
			// Copies all four entries, whatever pegs is.
			System.arraycopy( guess, 0, history[historyCount], 0, 4 );
			scores[historyCount++] = score;
		}
		// Once the count reaches the limit, full stays set and later calls store nothing.
		if( historyCount == historyLimit )
			full = true;
	}

	public final int lastScore(){
		// Needs at least one stored guess.
		return scores[historyCount - 1];
	}

	
	public final boolean isLost( int solvedScore ){
		// The game is lost only when the history is full and its final score differs from
		// solvedScore.
		return full && scores[historyCount - 1] != solvedScore;
	}
	
	
	// Fills the code with random colours; without repeats every colour is used at most once.
	private final void generate( int [] guess, boolean allowRepeats ) {
		int usedColors = 0;
		int prev = 0;
		int index = 0;
		while( index < pegs ) {

			// prev moves forward by a random step and wraps round colors. For example, with 6
			// colours, prev 4 and a step of 3 give 7, which wraps to 1.
			prev += Screens.randomInt( colors );
			if( prev >= colors )
				prev -= colors;
			// usedColors is a bitmask of colours already placed; colour 3 sets bit 8.
			if( allowRepeats || ( ( 1 << prev ) & usedColors ) == 0 ) {
				guess[index++] = prev;
				usedColors |= 1 << prev;
			}
		}
	}

	/**
	 * Returns true on the first row in first..last-1 whose first pegs entries all match; an empty
	 * range gives false.
	 */
	private final boolean containsRow( int[] row, int[][] rows, int first, int last ) {
		boolean contains = false;
		for( int i = first; i < last; i++ ) {
			int[] x = rows[i];
			contains = true;
			for( int j = pegs; --j >= 0; ) {
				if( row[j] != x[j] ) {
					contains = false;
					break;
				}
			}
			if( contains )
				break;
		}
		return contains;
	}

}
