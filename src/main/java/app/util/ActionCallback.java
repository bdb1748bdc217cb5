package app.util;

/**
 * What a dialog runs when its button is pressed.
 */
public interface ActionCallback {
	void onAction();
}
