public final class Camera {
	// Pixels; the player moves them and MapRenderer clamps and draws from them.
	public static int cameraX;

	public static int cameraY;

	// -1 while no track is locked; with frozen set, a lock keeps the music as it is.
	public static int trackLock = -1;

	public static boolean frozen;
}
