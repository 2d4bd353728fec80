/*
 * Drives the game in a headless emulator: startGame launches the MIDlet with in-memory record
 * storage and waits for its canvas, and each test moves the camera, sends keys or requests tracks,
 * then polls for the result. The screen is checked by painting the canvas into a fresh 320×240
 * image and reading its middle column for the placeholder colours. All tests share one running
 * game, so the name-sorted order and the camera reset before each test keep them from disturbing
 * each other.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The start tests come before the track tests, which change the music.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	// The placeholder colours of the field and stand images.
	private static final int CLEAR = 0xFF00A000, RAIN = 0xFF406080, STANDS = 0xFF808080, CLEAR_SHEET = 0xFFC00000, SPONSOR = 0xFFFF8000;

	private static ResourceLoader canvas;

	@BeforeClass
	public static void startGame() throws Exception {
		org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
		// The canvas field is set once the MIDlet has started; without it waitFor fails the whole
		// class.
		waitFor(() -> GameMidlet.gameCanvas != null);
		canvas = GameMidlet.gameCanvas;
	}

	@Before
	public void centreCamera() throws Exception {
		Camera.cameraX = 0;
		Camera.cameraY = 0;
		// The 200 ms sleep spans several 30 ms frames, so the view is redrawn at the centred
		// camera before the test looks at it.
		Thread.sleep(200);
	}

	/**
	 * Polls up to 400 times at 50 ms, about 20 s, and the final check fails the test if the
	 * condition never turned true.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	private static int[] paintedColumn() {
		Image image = Image.createImage(320, 240);
		canvas.paint(image.getGraphics());
		int[] column = new int[240];
		// Reads x = 160 for all 240 rows with a scan length of 1, so index 120 is the centre
		// pixel.
		image.getRGB(column, 0, 1, 160, 0, 1, 240);
		return column;
	}

	private static boolean shows(int colour) {
		for (int pixel : paintedColumn())
			if (pixel == colour)
				return true;
		return false;
	}

	private static void hold(int action, boolean down) {
		// getKeyCode gives a key code for the action, which keyPressed maps back through
		// getGameAction.
		if (down)
			canvas.keyPressed(canvas.getKeyCode(action));
		else
			canvas.keyReleased(canvas.getKeyCode(action));
	}

	@Test
	public void startShowsTheClearField() throws Exception {
		assertTrue(GameMidlet.display.getCurrent() == canvas);
		waitFor(() -> paintedColumn()[120] == CLEAR);
	}

	@Test
	public void scrollingUpShowsStandsAndSponsors() throws Exception {
		// At the centre no stand pixel lies in the column, so the later check proves the scroll
		// brought them in.
		assertFalse(shows(STANDS));
		hold(Canvas.UP, true);
		// 0x1be is the top limit the edge test also expects, so reaching it ends the scroll.
		waitFor(() -> Camera.cameraY == 0x1be);
		hold(Canvas.UP, false);
		waitFor(() -> shows(STANDS) && shows(CLEAR_SHEET) && shows(SPONSOR));
	}

	@Test
	public void heldKeysStopAtTheStadiumEdges() throws Exception {
		hold(Canvas.UP, true);
		hold(Canvas.LEFT, true);
		waitFor(() -> Camera.cameraX == 0x3dd && Camera.cameraY == 0x1be);
		hold(Canvas.UP, false);
		hold(Canvas.LEFT, false);
		hold(Canvas.DOWN, true);
		hold(Canvas.RIGHT, true);
		// Waiting for both limits, then sleeping 200 ms with the keys still held, proves the clamp
		// keeps the camera there.
		waitFor(() -> Camera.cameraX == -0x29f && Camera.cameraY == -0xae);
		Thread.sleep(200);
		hold(Canvas.DOWN, false);
		hold(Canvas.RIGHT, false);
		assertEquals(-0x29f, Camera.cameraX);
		assertEquals(-0xae, Camera.cameraY);
	}

	@Test
	public void fireChangesTheWeather() throws Exception {
		int fire = canvas.getKeyCode(Canvas.FIRE);
		canvas.keyPressed(fire);
		waitFor(() -> paintedColumn()[120] == RAIN);
		canvas.keyPressed(fire);
		// Two more presses take the weather from 1 to 2 and back to 0, which shows the clear field
		// again.
		canvas.keyPressed(fire);
		waitFor(() -> ResourceLoader.settings[12] == 0 && paintedColumn()[120] == CLEAR);
	}

	@Test
	public void startPlaysTheTitleTrack() throws Exception {
		waitFor(() -> GameMidlet.getCurrentTrack() == 0);
	}

	@Test
	public void trackHiddenAndShownComesBack() throws Exception {
		GameMidlet.requestTrack(9, true);
		canvas.hideNotify();
		canvas.showNotify();
		// Track 9 plays again, so it is not cut off; hidden again it is stopped, and it is.
		GameMidlet.requestTrack(11, false);
		assertEquals(9, GameMidlet.getCurrentTrack());
		canvas.hideNotify();
		GameMidlet.requestTrack(11, false);
		assertEquals(11, GameMidlet.getCurrentTrack());
	}

	@Test
	public void trackNineIsNotCutOff() throws Exception {
		GameMidlet.requestTrack(9, false);
		// Track 9 is still playing, so this request is dropped.
		GameMidlet.requestTrack(10, false);
		assertEquals(9, GameMidlet.getCurrentTrack());
		// Only a player that really plays reaches the end of track 9 and lets a request through.
		waitFor(() -> {
			GameMidlet.requestTrack(10, false);
			return GameMidlet.getCurrentTrack() == 10;
		});
	}

	@Test
	public void trackPoundPlaysTheNextTrack() throws Exception {
		// The next track is taken before the press; from 12 it wraps to 0.
		int next = (GameMidlet.getCurrentTrack() + 1) % 13;
		// KEY_POUND is no direction, so it is queued and run on the game thread, hence the wait.
		canvas.keyPressed(Canvas.KEY_POUND);
		waitFor(() -> GameMidlet.getCurrentTrack() == next);
	}

	@Test
	public void trackRequestDroppedWhileLocked() throws Exception {
		int track = GameMidlet.getCurrentTrack();
		Camera.trackLock = 0;
		Camera.frozen = true;
		GameMidlet.requestTrack(12, false);
		// Lock and freeze are undone before the assertion, so a failure cannot leave the music
		// locked for later tests.
		Camera.trackLock = -1;
		Camera.frozen = false;
		assertEquals(track, GameMidlet.getCurrentTrack());
	}

	@Test
	public void trackRequestDroppedWithSoundOff() throws Exception {
		// The star press is queued, so the flag is awaited before the request is made.
		canvas.keyPressed(Canvas.KEY_STAR);
		waitFor(() -> ResourceLoader.settings[6] == 0);
		int track = GameMidlet.getCurrentTrack();
		GameMidlet.requestTrack(12, false);
		assertEquals(track, GameMidlet.getCurrentTrack());
		// A second press turns sound back on for the tests that follow.
		canvas.keyPressed(Canvas.KEY_STAR);
		waitFor(() -> ResourceLoader.settings[6] == 1);
	}

	@Test
	public void trackSevenFromMemoryPlaysToItsEnd() throws Exception {
		GameMidlet.playTrack(7);
		waitFor(() -> GameMidlet.getCurrentTrack() == 7);
		// The short sleep lets track 7 start before the request that must be dropped.
		Thread.sleep(100);
		GameMidlet.requestTrack(12, false);
		assertEquals(7, GameMidlet.getCurrentTrack());
		// Only track 7's loaded notes reach an end that lets a request through.
		waitFor(() -> {
			GameMidlet.requestTrack(12, false);
			return GameMidlet.getCurrentTrack() == 12;
		});
	}
}
