/*
 * Plays MIDI tracks loaded from /0.mid, /1.mid and /2.mid, with one prepared Player per track, and
 * remembers the track last started so it can be stopped or resumed. Playback and resume run only
 * while Game.soundOn is set, and media errors are swallowed.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer {


	private Player currentPlayer;
	private Player[] players = new Player[3];

	public MusicPlayer() {
		try {
			for (int i = 0; i < 3; i++) {
				players[i] = Manager.createPlayer(
						getClass().getResourceAsStream("/" + i + ".mid"), "audio/midi");
				// Track 1 starts with a loop count of 1 and the others loop forever; playTrack
				// sets -1 on whichever track it starts.
				players[i].setLoopCount(i == 1 ? 1 : -1);
			}
		} catch (MediaException e) {
		} catch (IOException e) {
		}
	}

	final void stopMusic() {
		try {
			if (currentPlayer != null) {
                currentPlayer.stop();
            }
		} catch (MediaException e) {
		}
	}

	//Stop the current track and play the given one
	public final void playTrack(int index) {
		if (Game.soundOn)
			try {
				if (currentPlayer != null) {
					currentPlayer.stop();
				}
				currentPlayer = players[index];
				if (index != -1) {
					players[index].setLoopCount(-1);
				}
				currentPlayer.start();
			} catch (Exception ex) {
			}
	}

	public final void resumeMusic() {
		if (Game.soundOn)
			try {
				if (currentPlayer != null) {
					currentPlayer.start();
				}
			} catch (Exception ex) {
			}
	}
}
