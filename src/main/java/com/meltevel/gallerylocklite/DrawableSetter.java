/*
 * Runs on the UI thread to put a decoded drawable into its page's image view, then attach that
 * view to the page's frame.
 */
package com.meltevel.gallerylocklite;

import android.graphics.drawable.Drawable;

final class DrawableSetter implements Runnable{
	final Drawable drawable;
	final PageLoader loader;
	
	DrawableSetter(PageLoader loader,Drawable drawable){
		this.loader = loader;
		this.drawable = drawable;
	}
	
	public void run() {
		loader.image.setImageDrawable(this.drawable);
		loader.layout.addView(loader.image);
	}
	
}
