import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {
	// The placeholder colours of the field and stand images.
	private static final int CLEAR = 0xFF00A000, RAIN = 0xFF406080, STANDS = 0xFF808080, CLEAR_SHEET = 0xFFC00000, SPONSOR = 0xFFFF8000;

	private static ResourceLoader canvas;

	@BeforeClass
	public static void startGame() throws Exception {
		org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
		waitFor(() -> GameMidlet.gameCanvas != null);
		canvas = GameMidlet.gameCanvas;
	}

	@Before
	public void centreCamera() throws Exception {
		Camera.cameraX = 0;
		Camera.cameraY = 0;
		Thread.sleep(200);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	private static int[] paintedColumn() {
		Image image = Image.createImage(320, 240);
		canvas.paint(image.getGraphics());
		int[] column = new int[240];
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
		assertTrue(!shows(STANDS));
		hold(Canvas.UP, true);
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
		canvas.keyPressed(fire);
		waitFor(() -> ResourceLoader.settings[12] == 0 && paintedColumn()[120] == CLEAR);
	}
}
