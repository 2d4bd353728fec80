/**
 * Holds one global mode value, which setMode overwrites as given.
 */
public final class Config {
	public static int mode;

	public static final void setMode(int newMode) {
		mode = newMode;
	}
}
