// Contains multiple animations, used for animating elements
//
public final class AnimationSet
{
	// Array sizes
	private int size;

	// Array of positions
	public int[] positions;

	// Array of current frame for each peg
	public int[] frameCounts;

	// Animation state of entire set (0=none, other=do something)
	public int state;

	// Array of animation timers
	private int[] timers;

	// Current animation type (0=stop,1=drop,2=flashing)
	public int[] types;

	// Destination position for drop animation
	private int[] targets;

	// Parameter [ i ] is the initial size of the animation set
	// Instantiates the arrays
	public AnimationSet( int i )
	{
		size = i;
		positions = new int[ i ];
		frameCounts = new int[ i ];
		timers = new int[ i ];
		types = new int[ i ];
		targets = new int[ i ];
	}

	// Parameter [ index ] is the index of the position
	// Parameter [ dir ] is the advance direction ( 0: left, 1: right )
	// Parameter [ count ] is the total number of colors to cycle
	// Advances position [ index ]
	public final void advance( int index, int dir, int count )
	{
		// Positions wrap: with 6 colors, left from 0 gives 5 and right from 5 gives 0.
		int newPos = positions[ index ];

		// Modify position based on direction

		switch( dir )
		{
			// Left arrow

			case 0:
				newPos--;
				if( newPos < 0 )
				{
					newPos = count - 1;
				}
				break;

			// Right arrow

			case 1:
				newPos++;
				if( ( newPos < 0 ) || ( newPos >= count ) )
				{
					newPos = 0;
				}
				break;

			// Other directions leave the position unchanged

			default:
				break;
		}
		positions[ index ] = newPos;
	}

	// Reset all animations to nil state
	public final void reset()
	{
		int i = size;
		while( --i >= 0 )
		{
			positions[ i ] = 0;
			// -1 marks no drop target; a drop that ends on a -1 target stops instead of flashing.
			targets[ i ] = - 1;
			frameCounts[ i ] = 0;
			types[ i ] = 0;
		}
		state = 0;
	}

	// Returns if any animation is active
	public final boolean isActive()
	{
		if( state != 0 )
		{
			return true;
		}
		return false;
	}

	// Parameter [ s ] is the starting positions
	// Parameter [ start ] is the extra delay before the first peg starts
	// Starts the flashing animation on all pegs
	public final void start( int[] s, int start )
	{
		final int frameRate = 50;

		// Flashing for initialize position

		int timeOut = 0;
		// Pegs start 250 ms apart: with [ start ] 100, peg 0 begins at 150 ms and peg 1 at 400 ms.
		// Each flashes for four 50 ms frames.
		for( int i = 0; i < size; timeOut += ( frameRate * 5 ), i++ )
		{
			frameCounts[ i ] = 4;
			timers[ i ] = timeOut + start + frameRate;
			positions[ i ] = s[ i ];
			types[ i ] = 2;
		}

		state = 1;
	}

	// Starts the drop animation
	public final void beginDrop()
	{
		final int frameRate = 50;

		int timeOut = 0;
		// Targets copy the current positions, so when those are 0 or more, every finished drop
		// turns into a flash. Drops start 150 ms apart.
		for( int i = 0; i < size; timeOut += ( frameRate * 3 ), i++ )
		{
			// Set up drop animation

			targets[ i ] = positions[ i ];

			timers[ i ] = timeOut + frameRate;
			types[ i ] = 1;
		}

		state = 2;
	}

	// Parameter [ ms ] is the time passed for cursor timers
	// Animates the pegs by updating the timers
	public final void tick( int ms )
	{
		// Update peg timers and perform animations

		final int frameRate = 50;
		boolean nothingDone = true;
		int i = size;
		while( --i >= 0 )
		{
			int type;

			if( ( type = types[ i ] ) == 0 )
			{
				// Skip stopping animations

				continue;
			}
			nothingDone = false;
			// Decrements the stored timer. Adding the frame length below, instead of resetting it,
			// carries late time over to the next frame.
			if( ( timers[ i ] -= ms ) > 0 )
			{
				// Keep delaying frame for remaining time

				continue;
			}

			timers[ i ] += frameRate;

			// Drop animation

			if( type == 1 )
			{
				// Goto next frame

				if( ++frameCounts[ i ] >= 4 )
				{
					// In state 2 a finished drop pauses 500 ms before flashing; otherwise it
					// settles on its target.
					types[ i ] = ( targets[ i ] >= 0 ) ? 2 : 0;

					if( state == 2 )
					{
						timers[ i ] += ( frameRate * 10 );
					}

					else
					{
						positions[ i ] = targets[ i ];
						targets[ i ] = - 1;
					}
				}
			}
			// Fade out animation

			else if( type == 2 )
			{
				// Fade out timer or flashing

				if( frameCounts[ i ] > 0 )
				{
					frameCounts[ i ]--;
				}
				if( frameCounts[ i ] == 0 )
				{
					// In state 2 a finished flash waits 600 ms and drops again, so with
					// non-negative targets the cycle never ends on its own and state stays 2.
					if( state == 2 )
					{
						timers[ i ] += ( frameRate * 12 );
						types[ i ] = 1;
					}
					else
					{
						types[ i ] = 0;
					}
				}
			}
		}

		// State returns to 0 only when every peg's type is 0.
		if( nothingDone )
		{
			state = 0;
		}
	}
}
