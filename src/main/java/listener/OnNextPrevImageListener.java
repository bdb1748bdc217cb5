package listener;

/**
 * Accepted by GestureImageView.setOnNextPrevImageListener, which keeps no listener.
 */
public interface OnNextPrevImageListener {
}
