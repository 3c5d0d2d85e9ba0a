/*
 * Plays MIDI tracks read from the pak through MainCanvas.readPakEntry, keeping one Player per file
 * in a static array. play maps a track id to a file index and records looping tracks in
 * MainCanvas.currentTrack. If sound is on and the game is not paused, it then rebuilds that file's
 * player, stops the current one and starts the new one. ensurePlaying uses the recorded track to
 * restart the music once it has stopped. Exceptions are caught and ignored in every method.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Navigation
{

	private static Player[] players;
	private static Player current;

	private static String[] fileNames = {
		"Animals.mid",
		"ClassicBoardGame.mid",
		"Crazy.mid",
		"Fruits.mid",
		"ModernBoardGame.mid",
		"Neon.mid",
		"SFX_HighScore.mid",
		"SFX_Lost.mid",
		"SFX_Win.mid"
	};
	private static boolean[] loops = { true, true, true, true, true, true, false, false, false, false	};
	private static int[] trackIds = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };

	public final void loadAll() {
		try {
			players = new Player[fileNames.length];
			for( int i = 0; i < players.length; i++ ) {
				players[i] = Manager.createPlayer( new ByteArrayInputStream( MainCanvas.readPakEntry( fileNames[i] ) ), "audio/midi" );
				players[i].realize();
				players[i].prefetch();
			}
		} catch( Exception ex ) {}
	}

	public final void load( int i ) {
		try {
			if( players == null ) players = new Player[fileNames.length];
			// A replaced player is closed here, unless it is the current one, which stop closes.
			if( players[i] != null && players[i] != current ) players[i].close();
			players[i] = Manager.createPlayer( new ByteArrayInputStream( MainCanvas.readPakEntry( fileNames[i] ) ), "audio/midi" );
			players[i].realize();
		} catch( Exception ex ) {}
	}

	public final void play( int trackIdx ) {

		int idx = trackIds[trackIdx];
		// The non-looping SFX files, indexes 6 to 8, record -1, so ensurePlaying never restarts
		// them.
		MainCanvas.currentTrack = ( loops[idx] ? idx : -1 );
		if( !MainCanvas.soundOn || MainCanvas.paused ) return;

		try {
			load(idx);
			long start = System.currentTimeMillis();
			// Blocks the calling thread for one second between building the new player and
			// stopping the old one.
			while( System.currentTimeMillis() - start < 1000 ) {}
			stop();
			( current = players[idx] ).setLoopCount( loops[idx] ? -1 : 1 );
			current.start();
		} catch( Exception e ) {}
	}

	public final void stop() {
		try {
			if( current != null ) {

				current.close();
				current = null;
				long start = System.currentTimeMillis();
				// Blocks for another 1.5 seconds after closing, so each track change waits at
				// least 2.5 seconds.
				while( System.currentTimeMillis() - start < 1500 ) {}
			}
		} catch( Exception ex ) {}
	}

	// Restarts the remembered looping track if it is not running.
	public final boolean ensurePlaying() {

		int track = MainCanvas.currentTrack;
		if( !MainCanvas.soundOn || track == -1 ) return true;
		if( !isPlaying() ) {
			play( track );
			// Returns whether the restart took; when no looping track is recorded, true means
			// nothing is needed.
			return isPlaying();
		}
		return true;
	}

	public final boolean isPlaying() {
		return current != null && current.getState() == Player.STARTED;
	}

}
