public final class DelayedPlayer extends Thread {
	private final int track;

	private final boolean loop;

	public DelayedPlayer(int track, boolean loop) {
		this.track = track;
		this.loop = loop;
	}

	public void run() {
		// A short wait lets the caller go on before the player is built.
		try {
			Thread.sleep(50);
		} catch (InterruptedException ignored) {
		}

		GameMidlet.startTrack(track, loop);
		GameMidlet.clearSwitchingFlag();
	}
}
