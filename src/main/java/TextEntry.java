/**
 * Multi-tap text input. Each key maps through keys to a group of characters. Pressing the same key
 * again within timeout replaces the last character with the next one in its group. tick counts the
 * timeout down. cursor lags behind length while the last character can still change, and catches
 * up on timeout or when a different key appends.
 */
public final class TextEntry
{

	private char[][] keyGroups;
	private int[] keys;
	private int timeout;
	private StringBuffer text;
	public int length;
	public int capacity;
	public int cursor;
	private int lastKey;
	private int timeoutCounter;
	private int cycleIndex;

	public TextEntry( char[][] keyGroups, int[] keys, int timeout, int capacity ) {

		this.keyGroups = keyGroups;
		this.keys = keys;
		this.timeout = timeout;
		this.capacity = capacity;
		text = new StringBuffer( capacity );
	}

	public final String getText() {
		return text.toString();
	}

	public final void setText( String text ) {
		this.text = new StringBuffer( text );
		// The capacity is not checked here, so the text set can be longer than capacity.
		cursor = length = this.text.length();
		timeoutCounter = 0;
	}

	public final void deleteLast() {

		if( length > 0 ) {

			text.delete( length - 1, length );
			length--;
			if( cursor >= length )
				cursor--;
			timeoutCounter = 0;
		}
	}

	public final void tick( int dt ) {

		if( ( timeoutCounter -= dt ) < 0 ) {
			if( cursor < length )
				cursor = length;
			timeoutCounter = 0;
		}
	}

	public final void pressKey( int key ) {
		
		int groupIndex = keys.length;
		// Searches the keys from the end; a key with no group is ignored.
		while( --groupIndex >= 0 && key != keys[groupIndex] ) {
		}
		if( groupIndex < 0 )
			return;
		
		char[] chars = keyGroups[groupIndex];
		boolean same = false;
		// With the group "abc", a second press within the timeout gives 'b', a third 'c' and a
		// fourth 'a' again.
		if( key == lastKey && timeoutCounter > 0 ) {
			cycleIndex++;
			if( cycleIndex >= chars.length )
				cycleIndex = 0;
			same = true;
		} else if( length < capacity ) {
			if( cursor < length )
				cursor = length;
			cycleIndex = 0;
		} else {
			// At capacity a new key is dropped, and the timeout is cleared so that the next press
			// is not taken as a repeat.
			timeoutCounter = 0;
			return;
		}

		char ch = chars[cycleIndex];
		if( same )
			text.setCharAt( length - 1, ch );
		else {
			text.append( ch );
			length++;
		}
		lastKey = key;
		// Single-character groups clear the timeout, so repeated presses append.
		if( chars.length > 1 )
			timeoutCounter = timeout;
		else
			timeoutCounter = 0;
	}

}
