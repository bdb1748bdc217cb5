package listener;

/**
 * Told by GestureImageView when a pinch zoom starts and when the page is back at its fitted scale.
 */
public interface OnZoomListener {

	void onZoomIn();

	void onZoomOut();
}
