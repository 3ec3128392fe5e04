package measurement;

/**
 * Stand-in for Google Analytics' HitBuilders.ScreenViewBuilder.
 */
public class ScreenHit extends HitBuilder<ScreenHit> {
	public ScreenHit() {
		super("screenview");
	}
}
