/*
 * Exposes three fixed int identifiers, set once when the class initializes.
 */
package app.resources;

public final class ResourceIds {
	
	public static final int resourceIdOne;
	public static final int resourceIdTwo;
	public static final int resourceIdThree;
	
	static {
		// Assigning them here rather than inline makes them non-constant, so other classes read
		// them at runtime.
		resourceIdOne = 2131165321;
		resourceIdTwo = 2131165322;
		resourceIdThree = 2131165323;
	}
}
