/*
 * Runs the game thread on a full-screen canvas: it loads the packed resource "/i" into memory,
 * hands it to the music loader, drops it, starts track 0 looping and builds the scene. Each 30 ms
 * frame then handles queued key presses, moves the camera 8 pixels per held direction, clamps it,
 * draws into an off-screen 320×240 image and repaints. Drawing and paint share a lock on that
 * image, so a paint never shows a half-drawn frame.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ResourceLoader extends Canvas implements Runnable {
	// [6] is the sound (1 on), [12] the weather 0..2, [16] the level 0..4.
	public static final byte[] settings = new byte[17];

	public static int sponsorType;

	public static byte[] buffer;

	public static Graphics graphics;

	private static byte[] resource;

	private static final int FRAME_MILLIS = 30;

	private static final int SCROLL_STEP = 8;

	private final Image view = Image.createImage(320, 240);

	// One bit per held direction, indexed by game action.
	private volatile int heldActions;

	// Pressed key codes, handled on the game thread so a paint never meets a rebuild.
	private final Vector pressedKeys = new Vector();

	static {
		// Sound starts on; the star key flips this byte between 1 and 0.
		settings[6] = 1;
	}

	public ResourceLoader(MIDlet midlet) {
		setFullScreenMode(true);
		graphics = view.getGraphics();
	}

	/**
	 * Reads the whole named resource in 4096-byte chunks into one array, replacing any earlier
	 * one; the loop ends when read reports the end of the stream with -1.
	 */
	public static final void openResource(String name) throws IOException {
		InputStream in = ResourceLoader.class.getResourceAsStream(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int count;
		while ((count = in.read(chunk)) > 0) {
			out.write(chunk, 0, count);
		}
		in.close();
		resource = out.toByteArray();
	}

	/**
	 * Copies a block into the shared buffer; with offset 100 and length 16 it holds bytes
	 * 100..115.
	 */
	public static final void setRange(int offset, int length) {
		buffer = readBlock(offset, length);
	}

	public static final byte[] readBlock(int offset, int length) {
		byte[] block = new byte[length];
		System.arraycopy(resource, offset, block, 0, length);
		return block;
	}

	/**
	 * After this, readBlock and setRange throw until openResource runs again.
	 */
	public static final void release() {
		resource = null;
		buffer = null;
	}

	public void run() {
		try {
			openResource("/i");
			GameMidlet.loadMidiData();
			// release comes after loadMidiData, so any reads made during that call still find the
			// bytes.
			release();
			GameMidlet.requestTrack(0, true);

			new MapRenderer();

			for (;;) {
				while (!pressedKeys.isEmpty()) {
					int keyCode = ((Integer) pressedKeys.elementAt(0)).intValue();
					pressedKeys.removeElementAt(0);
					keyAction(keyCode);
				}

				// One snapshot per frame, so all four checks see the same keys even if the event
				// thread changes the mask meanwhile.
				int held = heldActions;
				// Opposite keys cancel: holding UP and DOWN adds and takes 8, leaving cameraY as
				// it was.
				if ((held & (1 << UP)) != 0)
					Camera.cameraY += SCROLL_STEP;
				if ((held & (1 << DOWN)) != 0)
					Camera.cameraY -= SCROLL_STEP;
				if ((held & (1 << LEFT)) != 0)
					Camera.cameraX += SCROLL_STEP;
				if ((held & (1 << RIGHT)) != 0)
					Camera.cameraX -= SCROLL_STEP;

				// Clamping after all the moves keeps a held key from pushing the camera past the
				// limits.
				MapRenderer.clampCamera();
				synchronized (view) {
					MapRenderer.drawScene();
				}
				repaint();

				Thread.sleep(FRAME_MILLIS);
			}
		} catch (Exception e) {
			// Without the stadium's resources the game cannot go on.
			e.printStackTrace();
		}
	}

	private void keyAction(int keyCode) throws IOException {
		if (keyCode == KEY_POUND) {
			// From track 12 the next is (12 + 1) % 13 = 0.
			GameMidlet.playTrack((GameMidlet.getCurrentTrack() + 1) % 13);
		} else if (keyCode == KEY_STAR) {
			settings[6] = (byte) (1 - settings[6]);
			if (settings[6] == 0)
				GameMidlet.stopTrack();
			else
				GameMidlet.resumeTrack();
		} else if (getGameAction(keyCode) == FIRE) {
			// Cycles 0, 1, 2, 0; the images are released and the renderer rebuilt for the new
			// weather.
			settings[12] = (byte) ((settings[12] + 1) % 3);
			MapRenderer.releaseImages(true);
			new MapRenderer();
		}
	}

	private static int directionBit(int action) {
		// Only the four directions get a bit; any other action gives 0, which keyPressed takes as
		// a key to queue.
		return action == UP || action == DOWN || action == LEFT || action == RIGHT ? 1 << action : 0;
	}

	protected void keyPressed(int keyCode) {
		int bit = directionBit(getGameAction(keyCode));
		if (bit != 0) {
			heldActions |= bit;
		} else {
			pressedKeys.addElement(new Integer(keyCode));
		}
	}

	protected void keyReleased(int keyCode) {
		// A non-direction key gives a mask of 0, so ~0 leaves the held bits unchanged.
		heldActions &= ~directionBit(getGameAction(keyCode));
	}

	protected void hideNotify() {
		GameMidlet.stopTrack();
	}

	protected void showNotify() {
		GameMidlet.resumeTrack();
	}

	protected void paint(Graphics g) {
		synchronized (view) {
			g.drawImage(view, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}
}
