/*
 * Decodes one pager page's image on a worker thread and hands the result to DrawableSetter on the
 * UI thread. Its slideshow branch reads and updates the activity's shared preload state, while
 * every other page decodes at "middle" quality. A null drawable, from a missing or failed file, is
 * passed on unchanged.
 */
package com.meltevel.gallerylocklite;

import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;

import com.meltevel.gallerylocklite.view.GestureImageView;

import app.util.StorageUtils;

final class PageLoader implements Runnable{

	final SlideShowActivity activity;
	final int position;
	final String path;
	final GestureImageView image;
	final FrameLayout layout;

	PageLoader(SlideShowActivity activity,int position,String path,GestureImageView image, FrameLayout layout){
		this.activity = activity;
		this.position = position;
		this.path = path;
		this.image = image;
		this.layout = layout;
	}
	
	public void run() {
		StorageUtils.noOp();
		Drawable drawable = null;
		// In a running random slideshow, use the preloaded image and start preloading the next one
		if(activity.slideShowRunning==true&&activity.prefs.isRandomOrder()&&(position==activity.nextPosition||activity.nextPosition==-1)){
			drawable = activity.preloadedDrawable;
			// Falls back to decoding here when the preload thread has not finished or has failed.
			if(drawable==null){
				drawable = activity.decodeImage(activity.getApplicationContext(),path,"middle");
			}
			activity.pickRandomIndex();
			activity.preloadNext();
		}else{
			drawable = activity.decodeImage(activity.getApplicationContext(),path,"middle");
		}
		activity.runOnUiThread(new DrawableSetter(this,drawable));
		// Neighbouring pages load too, so only the page the activity currently shows hides the
		// loading animation.
		if(activity.position==position){
			activity.hideLoadingAnimation();
		}
	}

}
