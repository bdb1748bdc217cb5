package listener;

/**
 * Told by GestureImageView of a single tap on the page and of a double tap that returns the page
 * to its fitted scale.
 */
public interface OnGalleryClickListener {

	void onTap();

	void onShowControls();
}
