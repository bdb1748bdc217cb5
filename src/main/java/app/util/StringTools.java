package app.util;

/**
 * The code's string hider. Nothing here decodes: transform hands its argument back unchanged.
 */
public abstract class StringTools {

	public static String transform(String value) {
		return value;
	}
}
