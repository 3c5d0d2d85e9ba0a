import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Loads and plays midi music
//
public final class MusicPlayer
{
	// Music players
	private static Player[] players;

	// Current music
	private static Player p;

	/**
	 * Track indices run 0 to 8, one per file; loopable and trackOrder are read at the same index.
	 */
	private static String[] fileNames =
	{
		"Animals.mid",
		"ClassicBoardGame.mid",
		"Crazy.mid",
		"Fruits.mid",
		"ModernBoardGame.mid",
		"Neon.mid",
		"SFX_HighScore.mid",
		"SFX_Lost.mid",
		"SFX_Win.mid",
	};
	private static boolean[] loopable =
	{
		true,
		true,
		true,
		true,
		true,
		true,
		false,
		false,
		false,
		false
	};
	private static int[] trackOrder =
	{
		0,
		1,
		2,
		3,
		4,
		5,
		6,
		7,
		8,
		9
	};

	public static int retryCountdown = 30;

	public static void loadAll()
	{
		// One failed load skips the rest of the loop and leaves later players null; play then
		// fails quietly inside its own catch.
		try
		{
			// Load all MIDI music files

			players = new Player[ fileNames.length ];
			for( int i = 0; i < players.length; i++ )
			{
				players[ i ] = Manager.createPlayer(
					new ByteArrayInputStream( MainCanvas.readPakEntry( fileNames[ i ] ) ),
					"audio/midi" );
			}
		}
		catch( Exception e )
		{
		}
	}

	public static void loadTrack( int track )
	{
		try
		{
			if( players == null )
			{
				players = new Player[ fileNames.length ];
			}

			// The player it replaces is closed, not only deallocated.
			if( players[ track ] != null )
			{
				players[ track ].close();
			}

			players[ track ] = Manager.createPlayer(
				new ByteArrayInputStream(
				MainCanvas.readPakEntry(fileNames[ track ] ) ), "audio/midi" );
		}
		catch (Exception e ) { }
	}

	// Parameter [ track ] is the track to play
	// Plays a specific track
	public final void play( int track )
	{
		// Set initial track to play

		int curTrack = trackOrder[ track ];
		// Stored even while music is off or paused, so update can start the looping track later;
		// -1 marks a one-shot effect that is never restarted.
		MainCanvas.currentTrack = loopable[ curTrack ] ? curTrack : - 1;

		// If the user wants the music playing

		if( MainCanvas.soundOn && ! MainCanvas.paused )
		{
			try
			{
				// Play the proper music

				stop();
				p = players[ curTrack ];
				// A loop count of -1 repeats without end.
				p.setLoopCount( loopable[ curTrack ] ? - 1 : 1 );
				p.start();
			}
			catch( Exception e )
			{
			}
		}
	}

	// Stop all music
	public static void stop()
	{
		try
		{
			// Stop all music by releasing the current player

			if( p != null )
			{
				// Releases the player's resources; clearing p keeps isPlaying false until the next
				// start.
				p.deallocate();
				p = null;
			}
		}
		catch( Exception e )
		{
		}
	}

	// Restarts a looping track that stopped, reloading it every few retries
	public final boolean update()
	{
		int curTrack = MainCanvas.currentTrack;

		if( MainCanvas.soundOn && ( curTrack != - 1 ) && ! isPlaying() )
		{
			// The first reload comes after 30 failed checks, then one every 10; play still runs on
			// every check.
			retryCountdown--;
			if( retryCountdown <= 0 )
			{
				retryCountdown = 10;
				loadTrack( curTrack );
			}
			play( curTrack );

			return isPlaying();
		}
		// Also true when nothing is expected to play.
		return true;
	}

	// Contains boolean if any music is playing
	public static boolean isPlaying()
	{
		if( p != null && p.getState() == Player.STARTED )
		{
			return true;
		}
		return false;
	}
}
