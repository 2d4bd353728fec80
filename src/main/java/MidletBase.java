import javax.microedition.midlet.MIDlet;

public abstract class MidletBase extends MIDlet {
	private boolean initialised;

	public abstract void initclone();

	public abstract void STARTAPP();

	// The phone calls startApp again after every pause; the setup must run only once.
	protected final void startApp() {
		if (!initialised) {
			initialised = true;
			initclone();
		}
		STARTAPP();
	}
}
