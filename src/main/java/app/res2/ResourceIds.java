package app.res2;

/**
 * Holds a built-in resource ID.
 */
public final class ResourceIds
{
	public static final int value;

	/**
	 * Assigned in a static block, so this is not a compile-time constant and cannot be used as a
	 * switch case label.
	 */
	static
	{
		value = 2131297029;
	}

}
