/**
 * Counts tick calls and, each time the wall-clock second changes, publishes that count in the
 * static fps field and as fpsText; fpsText stays null until the first change.
 */
public final class FpsCounter {
	public static int fps = 10;
	private int frameCount;
	public String fpsText;
	private long lastSecond;

	public FpsCounter() {
		FpsCounter.fps = 10;
		this.frameCount = 0;
	}

	public final void tick() {
		++this.frameCount;
		final long currentSecond;
		if ((currentSecond = System.currentTimeMillis() / 1000L) != this.lastSecond) {
			FpsCounter.fps = this.frameCount;
			this.frameCount = 0;
			this.fpsText = new StringBuffer().append("Fps:").append(FpsCounter.fps).toString();
			this.lastSecond = currentSecond;
		}
	}

}
