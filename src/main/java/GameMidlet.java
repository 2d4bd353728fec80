/*
 * Runs the MIDlet lifecycle and owns the game's single music Player. Startup creates the Display
 * and the ResourceLoader canvas. The first STARTAPP shows the canvas and runs it on its own
 * thread. Tracks 0..7 are served from midiData, which loadMidiData fills. Tracks 8 and up are read
 * from the "/i" resource each time they start. requestTrack filters requests, startTrack replaces
 * the one Player, and resumeTrack and stopTrack restart or close it using currentTrack.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameMidlet extends MidletBase {
	public static Display display;

	public static ResourceLoader gameCanvas;

	private static Thread gameThread;

	// pairs of (offset, length); offsets of the first 8 tracks are relative to the first entry
	private static final int[] trackTable = {
			0x72dd, 0x6c1, 0x799e, 0x364, 0x7d02, 0x118, 0x7e1a, 0xaf, 0x7ec9, 0xc1,
			0x7f8a, 0x1a0, 0x812a, 0x66, 0x8190, 0x1435, 0x95c5, 0x1197, 0xa75c, 0xc72,
			0xb3ce, 0x593, 0xb961, 0x394, 0xbcf5, 0xbcf
	};

	/**
	 * Holds tracks 0..7 back to back. 8936 is the sum of their eight table lengths, and each track
	 * starts where the one before ends, e.g. 0x72dd + 0x6c1 = 0x799e.
	 */
	private static final byte[] midiData = new byte[8936];

	/**
	 * -1 means no track. stopTrack keeps the number of a still-playing track 8 or above.
	 */
	private static int currentTrack = -1;

	private static Player player;

	/**
	 * Drops overlapping requestTrack calls. For tracks below 8 it stays set after requestTrack
	 * returns, until clearSwitchingFlag runs.
	 */
	private static boolean switchingTrack;

	@Override
	public void initclone() {
		display = Display.getDisplay(this);
		gameCanvas = new ResourceLoader(this);

		Config.setMode(2);
	}

	@Override
	public final void STARTAPP() {
		// Stops a second game thread from starting if STARTAPP runs again.
		if (gameThread != null)
			return;

		display.setCurrent(gameCanvas);

		gameThread = new Thread(gameCanvas);
		gameThread.start();
	}

	@Override
	public final void pauseApp() {
	}

	@Override
	public final void destroyApp(boolean unconditional) {
		gameThread = null;
	}

	public static final int getCurrentTrack() {
		return currentTrack;
	}

	private static final Player createPlayer(int track, byte[] data, boolean wholeBuffer) {
		// A track's position in midiData is its table offset minus the first track's, e.g. track 1
		// starts at 0x799e - 0x72dd = 0x6c1. A whole buffer holds only the one track, at index 0.
		int offset = wholeBuffer ? 0 : trackTable[track << 1] - trackTable[0];
		// The first byte of each track is a format tag: 0 means MIDI and any other value means
		// AMR. The stream starts after it.
		String mimeType = data[offset] == 0 ? "audio/midi" : "audio/amr";

		try {
			InputStream stream = new ByteArrayInputStream(data, offset + 1, trackTable[(track << 1) | 1]);
			return Manager.createPlayer(stream, mimeType);
		} catch (Throwable t) {
			return null;
		}
	}

	public static final void loadMidiData() {
		try {
			int offset = 0;
			// Copies the tracks in table order, so each lands at the position createPlayer
			// computes. A read error stops the copy, and the rest of midiData keeps its old
			// contents.
			for (int i = 0; i != 8; i++) {
				int slot = i << 1;
				int length = trackTable[slot | 1];
				byte[] block = ResourceLoader.readBlock(trackTable[slot], length);
				System.arraycopy(block, 0, midiData, offset, length);
				offset += length;
			}
		} catch (Throwable ignored) {
		}
	}

	public static final void requestTrack(int track, boolean loop) {
		// Settings slot 6 must be 1 for any track to start.
		if (ResourceLoader.settings[6] != 1)
			return;

		if (Camera.trackLock != -1 && Camera.frozen)
			return;

		// A started track 7 or 9, or a started track 8 unless 9 is asked for, is not cut off.
		if ((currentTrack == 8 && track != 9) || currentTrack == 7 || currentTrack == 9) {
			if (player != null) {
				if (player.getState() == Player.STARTED)
					return;
			}
		}

		if (switchingTrack)
			return;

		switchingTrack = true;

		// Tracks below 8 go to DelayedPlayer with the flag still set. Tracks 8 and up start here
		// and clear the flag at once.
		if (track < 8) {
			new DelayedPlayer(track, loop).start();
			return;
		}

		startTrack(track, loop);
		switchingTrack = false;
	}

	static boolean clearSwitchingFlag() {
		switchingTrack = false;
		return false;
	}

	public static final void startTrack(int track, boolean loop) {
		try {
			if (player != null) {
				player.close();
				player = null;
			}

			if (track >= 8) {
				// The track's byte range is selected and the player built before release.
				// createPlayer reads the track from index 0 of ResourceLoader.buffer.
				ResourceLoader.openResource("/i");
				ResourceLoader.setRange(trackTable[track << 1], trackTable[(track << 1) | 1]);

				player = createPlayer(track, ResourceLoader.buffer, true);
				ResourceLoader.release();
			} else {
				player = createPlayer(track, midiData, false);
			}

			player.realize();
			player.prefetch();

			VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
			if (volume != null) {
				volume.setLevel(75);
			}

			// In MMAPI a loop count of -1 repeats without end and 1 plays once.
			if (!loop) {
				player.setLoopCount(1);
			} else {
				player.setLoopCount(-1);
			}

			// currentTrack changes only after realize and prefetch succeed. On an exception it
			// keeps its old value.
			currentTrack = track;
			player.start();
		} catch (Throwable ignored) {
		}
	}

	public static final void playTrack(int track) {
		requestTrack(track, false);
	}

	public static final void resumeTrack() {
		if (ResourceLoader.settings[6] != 1)
			return;

		// Only tracks 8 and up are resumed; lower numbers and -1 return here.
		if (currentTrack < 8)
			return;

		if (null == player) {
			// After stopTrack closed a playing track, its kept number is requested again, played
			// once.
			requestTrack(currentTrack, false);
			return;
		}

		try {
			if (Player.STARTED != player.getState()) {
				player.start();
			}
		} catch (Throwable ignored) {
		}
	}

	public static final void stopTrack() {
		if (currentTrack < 0 && player == null)
			return;

		// A track 8 or above that is still started keeps its number, so resumeTrack can reopen it.
		// Otherwise the number is cleared.
		if (currentTrack >= 8) {
			if (player == null || Player.STARTED != player.getState()) {
				currentTrack = -1;
			}
		}

		if (player != null && player.getState() != Player.CLOSED) {
			player.close();
			player = null;
		}
	}
}
