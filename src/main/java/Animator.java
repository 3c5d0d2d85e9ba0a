/**
 * Per-slot frame animation. modes: 0 idle, 1 counting up, 2 counting down. A savedValues value of
 * -1 means there is no value to restore.
 */
public final class Animator
{

	public int[] values;
	public int[] counters;
	public int phase;
	private int slotCount;
	private int[] timers;
	public int[] modes;
	private int[] savedValues;

	public Animator( int slotCount ) {

		this.slotCount = slotCount;
		values = new int[slotCount];
		counters = new int[slotCount];
		timers = new int[slotCount];
		modes = new int[slotCount];
		savedValues = new int[slotCount];
	}

	public final void advance( int slot, int mode, int max ) {

		int w = values[slot];
		// Other modes leave the value unchanged. With max 4, mode 0 takes 0 to 3 and mode 1 takes
		// 3 to 0.
		switch( mode ) {
		case 0:
			w--;
			if( w < 0 )
				w = max - 1;
			break;

		case 1:
			w++;
			if( w < 0 || w >= max )
				w = 0;
			break;
		}
		values[slot] = w;
	}

	public final void reset() {

		for( int i = slotCount; --i >= 0; ) {

			values[i] = 0;
			savedValues[i] = -1;
			counters[i] = 0;
			modes[i] = 0;
		}
		phase = 0;
	}

	public final boolean isActive() {
		return phase != 0;
	}
	

	public final void start( int[] newValues, int initialDelay ) {

		// Slots start 250 apart: with initialDelay 100, slot 0 fires at 150 and slot 1 at 400.
		for( int i = 0, offset = 0; i < slotCount; i++, offset += 250 ) {

			counters[i] = 4;
			timers[i] = initialDelay + offset + 50;
			values[i] = newValues[i];
			modes[i] = 2;
		}
		phase = 1;
	}

	public final void startCycle() {

		// counters are not reset, so each slot counts up from wherever it stands.
		for( int i = 0, offset = 0; i < slotCount; i++, offset += 150 ) {
			savedValues[i] = values[i];
			timers[i] = offset + 50;
			modes[i] = 1;
		}
		phase = 2;
	}

	public final void update( int dt ) {

		boolean allDone = true;
		for( int i = slotCount; --i >= 0; ) {

			int mode;
			if( ( mode = modes[i] ) == 0 )
				continue;
			allDone = false;
			int t = ( timers[i] -= dt );
			if( t > 0 )
				continue;
			// Only one step is taken per call, however large dt is.
			timers[i] += 50;
			if( mode == 1 ) {

				int c = ++counters[i];
				if( c >= 4 ) {
					if( savedValues[i] >= 0 )
						modes[i] = 2;
					else
						modes[i] = 0;
					// In phase 2, slots swing between counting up and counting down forever, with
					// pauses between. phase returns to 0 only after a call finds every slot idle.
					if( phase == 2 ) {
						timers[i] += 500;
					} else {
						values[i] = savedValues[i];
						savedValues[i] = -1;
					}
				}
				continue;
			}
			if( mode == 2 ) {
				if( counters[i] > 0 )
					counters[i]--;
				if( counters[i] == 0 ) {
					if( phase == 2 ) {
						timers[i] += 600;
						modes[i] = 1;
					} else {
						modes[i] = 0;
					}
				}
			}
		}
		if( allDone )
			phase = 0;
	}

}
