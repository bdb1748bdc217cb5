/*
 * Shows a folder's images full screen in a swipeable pager kept in step with a thumbnail strip,
 * with a timed slideshow and rotate, share, unhide and delete actions. The strip's onItemSelected
 * and the pager's onPageSelected drive each other, and both write the shared position and
 * currentItem. Each page is decoded off the UI thread by a PageLoader, which reads position,
 * nextPosition, slideShowRunning and preloadedDrawable from this activity. A Timer calls
 * autoAdvance on the UI thread, which moves the strip selection and preloads the next image on
 * background threads. Actions that change files reload the list through resetPager.
 */
package com.meltevel.gallerylocklite;

import app.gallery.model.MediaRecord;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.meltevel.gallerylocklite.view.GestureImageView;
import com.meltevel.gallerylocklite.view.ImageViewPager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import listener.OnGalleryClickListener;
import listener.OnZoomListener;


import app.util.AppConfig;
import app.util.AppPreferences;
import app.util.AppUtils2;
import app.util.BitmapUtils;
import app.util.ProgressDialogHelper;
import app.util.ScreenMetrics;
import app.util.StorageUtils;
import app.util.ThumbnailMaker;

public class SlideShowActivity extends BaseActivity{
	
	private String folderId = null;
	/**
	 * Records of the folder's images in the saved sort order; an index into this list is the page
	 * index of both the pager and the strip.
	 */
	private List items = new ArrayList();
	private ImageViewPager viewPager;
	private SlidePagerAdapter pagerAdapter;
	private TextView titleView;
	private TextView counterView;
	private boolean initialized = false;
	private MediaRecord currentItem;
	/**
	 * Index of the shown image; it has package access because PageLoader compares its own page
	 * against it.
	 */
	int position = 0;
	private boolean paused = false;
	private Gallery gallery;
	private ImageButton nextButton;
	private ImageButton previousButton;
	private ThumbnailAdapter thumbnailAdapter;
	/**
	 * Set by startSlideShow and cleared by stopSlideShow; PageLoader uses the preloaded drawable
	 * only while this is true.
	 */
	boolean slideShowRunning = false;
	private Timer slideTimer;
	/**
	 * Written by background preload threads and by onPageSelected, and read by PageLoader; null
	 * means nothing is ready.
	 */
	Drawable preloadedDrawable;
	private Handler handler = new Handler();
	private Handler unhideHandler;
	/**
	 * Index chosen to show next, or -1 when none has been chosen yet.
	 */
	int nextPosition = -1;
	private boolean controlsVisible = false;
	private boolean slideShowMode = false;
	private Random random = new Random();
	private PopupWindow popupWindow;
	/**
	 * Raw screen position of the last press on the menu button, used to place the popup.
	 */
	private int touchX = 0;
	private int touchY = 0;
	AppPreferences prefs;
	
	/**
	 * Reloads the list after files change and rebuilds the pager at the same index, wrapping to 0
	 * when that index no longer exists. Stepping back one and then calling nextImage does this:
	 * with five images at index 4, deleting one leaves four, position becomes 3, and nextImage
	 * wraps it to 0; at index 2 it becomes 1 and then 2 again.
	 */
	private void resetPager(){
		loadImageList();
		position-=1;
		nextImage();
		if(thumbnailAdapter!=null)thumbnailAdapter.notifyDataSetChanged();
        // A new adapter makes the pager drop its pages and decode them again.
        pagerAdapter = new SlidePagerAdapter(this);
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(position);
        GalleryActivity.needsReload = true;
        if(prefs.isAutoMediaScanEnabled()){
        AppUtils2.scanMediaFiles(getApplication());
        }
	}
	 
	/**
	 * Queries the folder's records with its sort order; a null or empty result shows a message and
	 * closes the activity.
	 */
	private void loadImageList(){
		this.items = AppUtils2.queryFileList(this, folderId,prefs.getSortOrder(folderId));
		if(items==null||items.size()==0){
    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_images), Toast.LENGTH_SHORT).show();
    		finish();
    	}
	}
	
	/**
	 * Turns the current image one step back (direction 0) or forward (any other value) through
	 * ThumbnailMaker's rotation order by rewriting its EXIF orientation. It then rebuilds the
	 * pager so the pages decode again with the new rotation.
	 */
	private void rotateImage(int direction){	
		final String path = AppConfig.hiddenFilesDir+"/" +currentItem.getThumbnailPath();
		File imgFile = new File(path);
		int orientation = ThumbnailMaker.getExifRotationDegrees(path);
		if(direction==0){
		orientation = ThumbnailMaker.previousRotation(orientation);
		}else{
			orientation = ThumbnailMaker.nextRotation(orientation);
		}
		ThumbnailMaker.setExifOrientation(path, orientation);
		pagerAdapter = new SlidePagerAdapter(this);
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(position);
        // The thumbnail is regenerated off the UI thread under the same name with a .glk
        // extension, so a/b.x becomes a/b.glk, and cached copies for the image are then dropped.
        new Thread(new Runnable() {
        	public void run(){
	        		String originalPath = currentItem.getThumbnailPath();
	        		String newPath = originalPath.substring(0,originalPath.lastIndexOf("."))+".glk";
	        		try {
					ThumbnailMaker.saveImageThumbnail(SlideShowActivity.this,path, newPath);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					AppUtils2.dropCachedImages(currentItem.getThumbnailPath());
	        	}
	        }).start();
	}
    
    /**
     * Builds each page as a FrameLayout holding one GestureImageView; the image view is added to
     * the frame only after its drawable has been decoded.
     */
    class SlidePagerAdapter extends PagerAdapter {
		private Context context;
		
		public SlidePagerAdapter(Context context){
			this.context =context;
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			try{
			FrameLayout frame = (FrameLayout)object;
			ImageView view = (ImageView)frame.getChildAt(0);
			if(view!=null){
				view.setImageBitmap(null);
				view = null;
			}
			}catch(Exception e){
				e.printStackTrace();
			}
			((ViewPager) container).removeView((View)object);
		}
		@Override
		public int getCount() {
			return items.size();
			
		}

		@Override
		public Object instantiateItem(View container, final int position) {

			// Pages read from the hidden files directory, while the strip reads from the thumbnail
			// directory.
			final String path = 
				AppConfig.hiddenFilesDir +"/"+((MediaRecord)items.get(position)).getThumbnailPath();
			FrameLayout layout = new FrameLayout(getApplicationContext());
			layout.setLayoutParams(new Gallery.LayoutParams(LayoutParams.FILL_PARENT, 
			        LayoutParams.FILL_PARENT));
			final GestureImageView image = new GestureImageView(getApplicationContext());
			image.setViewPager(viewPager);
			image.setLayoutParams(new Gallery.LayoutParams(LayoutParams.FILL_PARENT, 
			        LayoutParams.FILL_PARENT));
			// A tap stops any running slideshow and toggles the controls using controlsVisible.
			image.setOnGalleryClickListener(new OnGalleryClickListener() {
				public void onTap() {
					stopSlideShow();
					if(controlsVisible){
						hideControls();
					}else{
						showControls();
					}
				}
				public void onShowControls() {
					showControls();
				}
			});
			image.setOnZoomListener(new OnZoomListener(){
				// Zooming in decodes the image again at "high" quality on a background thread and
				// swaps it in while keeping the current zoom; zooming out returns to "middle"
				// quality.
				public void onZoomIn() {
					new Thread(new Runnable() {
						public void run(){
							StorageUtils.noOp();
							final Drawable drawable = decodeImage(getApplicationContext(),path,"high");
							runOnUiThread(new Runnable() {
								public void run(){
									image.setImageDrawableKeepingZoom(drawable);
									StorageUtils.noOp();
								}
							});
						}
				    }).start();
					
				}
				public void onZoomOut() {
					new Thread(new Runnable() {
						public void run(){
							final Drawable drawable = decodeImage(getApplicationContext(),path,"middle");
							runOnUiThread(new Runnable() {
								public void run(){
									image.setImageDrawable(drawable);
								}
							});
						}
					}).start();
				}
			});
			// Decoding runs on its own thread, so the frame is added to the pager empty and
			// receives its image later through DrawableSetter.
			new Thread(new PageLoader(SlideShowActivity.this,position,path,image,layout)).start();
			((ViewPager) container).addView(layout,0);
			return layout;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// instantiateItem returns the frame itself, so the key and the view are the same
			// object.
			return view == obj;
		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved, so pages are built fresh after recreation.
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}
		
		
	}
    
    /**
     * Shows every control and records this in controlsVisible, which the tap handler reads to
     * toggle.
     */
    private void showControls(){
    	findViewById(R.id.control_layout).setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        previousButton.setVisibility(View.VISIBLE);
        controlBar.setVisibility(View.VISIBLE);
        gallery.setVisibility(View.VISIBLE);
        controlsVisible = true;
    }
    
    private void hideControls(){
    	findViewById(R.id.control_layout).setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
        previousButton.setVisibility(View.INVISIBLE);
        controlBar.setVisibility(View.INVISIBLE);
        gallery.setVisibility(View.INVISIBLE);
        controlsVisible = false;
    }
	/**
	 * Opens the action popup, 230 by 400 dp, with its left edge 20 dp left of where the menu
	 * button was pressed and its top at the button's height plus 30 dp, measured from the window's
	 * top left.
	 */
	private void showMenuPopup(){
		 LayoutInflater inflater = getLayoutInflater();
		 View popupView = inflater.inflate(R.layout.slideshow_popup_menu,null);
		 popupWindow = new PopupWindow(popupView, AppUtils2.dpToPx(SlideShowActivity.this, 230),AppUtils2.dpToPx(SlideShowActivity.this, 400), true); 
		 popupWindow.setTouchable(true);

		 popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// PopupWindow needs a background for outside touches to dismiss it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		 Display display = wm.getDefaultDisplay(); 
		 int offsetX = touchX-AppUtils2.dpToPx(SlideShowActivity.this, 20);
		 int offsetY = findViewById(R.id.menu_button).getHeight()+AppUtils2.dpToPx(SlideShowActivity.this, 30);
		 popupWindow.showAtLocation((View)findViewById(R.id.menu_button), Gravity.TOP | Gravity.LEFT, offsetX, offsetY);
		// Listeners are bound after the popup is shown, and each acts on currentItem at the moment
		// of the click.
		populateMenuPopup(popupView);
	}
	
	private void populateMenuPopup(View popupView){
		// Each action closes the popup 100 ms later through dismissPopupDelayed.
		popupView.findViewById(R.id.popup_unhide).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				unhideImage();
				dismissPopupDelayed(100);
			}
		});
		
		popupView.findViewById(R.id.popup_share).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				stopSlideShow();
				AppUtils2.shareFile(hostActivity, currentItem);
				dismissPopupDelayed(100);
			}
		});
		
		popupView.findViewById(R.id.popup_rotate_previous).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				rotateImage(0);
				dismissPopupDelayed(100);
			}
		});
		
		popupView.findViewById(R.id.popup_rotate_next).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				rotateImage(1);
				dismissPopupDelayed(100);
			}
		});
		
		popupView.findViewById(R.id.popup_close).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				dismissPopupDelayed(100);
			}
		});
	}
	
	/**
	 * Dismisses on the main-thread handler after the given delay, acting on whichever popup
	 * popupWindow holds at that moment.
	 */
	private void dismissPopupDelayed(long milis){
				handler.postDelayed(new Runnable() {
			public void run(){
				popupWindow.dismiss();
			}
		}, milis);
	}
	
	/**
	 * Moves to the next index and wraps from the last to the first: with five images, 2 becomes 3
	 * and 4 becomes 0. Only the strip selection is set here, and the strip's listener moves the
	 * pager.
	 */
	private void nextImage(){
		if (items.size() - 1==position) position = -1;
		int nextPosition = ++position;
		gallery.setSelection(nextPosition);
		// currentItem is set here as well as in the strip listener.
		if(items!=null&&items.size()>0){
			currentItem = (MediaRecord)items.get(position);
		}
	}
	
	/**
	 * Advances one step of the slideshow; it runs on the UI thread from the timer.
	 */
	private void autoAdvance(){
		// With no index chosen yet, a random one is shown. Otherwise the chosen nextPosition is
		// shown, re-picked up to three times while it equals the current selection, so a repeat is
		// unlikely but still possible.
		if(prefs.isRandomOrder()){
			try{
			if(nextPosition==-1){
				gallery.setSelection(random.nextInt(items.size()));
			}else{
				if(gallery.getSelectedItemPosition()==nextPosition){
					pickRandomIndex();
					if(gallery.getSelectedItemPosition()==nextPosition){
						pickRandomIndex();
					}
					if(gallery.getSelectedItemPosition()==nextPosition){
						pickRandomIndex();
					}
				}
				gallery.setSelection(nextPosition);
			}
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
			// Sequential order wraps like nextImage: with five images at index 4, position becomes
			// -1 and index 0 is selected.
			if (items.size() - 1==position) position = -1;
			
			gallery.setSelection(position+1);
			// Preloads the image two after position, which is the one after the newly selected
			// image, unless that index equals the list size. With five images and position 2,
			// index 3 is selected and index 4 preloaded; at position 3 nothing is preloaded.
			// position is read when the thread runs.
			new Thread(new Runnable() {
				public void run(){
					try{
						if(items.size()!=position+2){
							nextPosition = position+2;
							final String path = 
								AppConfig.hiddenFilesDir +"/"+((MediaRecord)items.get(nextPosition)).getThumbnailPath();
							preloadedDrawable = decodeImage(getApplicationContext(),path,"middle");
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	/**
	 * Steps back one and stops at the first image instead of wrapping.
	 */
	private void previousImage(){
		if (--position < 0) position = 0;
			gallery.setSelection(position);
	}
	
	
	
	
    private OnItemSelectedListener itemSelectedListener = new OnItemSelectedListener(){
		// The strip selection drives the pager and onPageSelected drives the strip back, so both
		// show one index. Out-of-range indexes are ignored.
		public void onItemSelected(AdapterView parent, View view, int position, long id) {
			if(position>items.size()-1)return;
			
			if (items.size() == 0) return;

			if (position < 0) {
				return;
			}
			// Stores the selection as the activity's position and current item, then moves the
			// pager. viewPager is still null when onCreate sets the strip selection, hence the
			// check.
			currentItem = (MediaRecord)items.get(position);
			SlideShowActivity.this.position = position;
			if(viewPager!=null)viewPager.setCurrentItem(position);
		}

		public void onNothingSelected(AdapterView parent){
			
		}
    	
    };
    
    /**
     * Feeds the thumbnail strip; every call builds a new ImageView and fills it from the thumbnail
     * file on a background thread.
     */
    public class ThumbnailAdapter extends BaseAdapter {
		private Context context;

		public ThumbnailAdapter(Context context) {
			this.context = context;

		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int index) {
			return index;
		}

		public long getItemId(int id) {
			return id;
		}

		public View getView(int position, View convertView,	ViewGroup parent) {
			
			ImageView thumbnail = new ImageView(context); 
			// Any exception in this block leaves the view without an image, and that view is still
			// returned.
			try{
				final MediaRecord record = (MediaRecord)items.get(position);
				// Each call also refreshes the title and the counter from the activity's position:
				// at index 2 of five images the counter reads 3/5.
				titleView.setText(((MediaRecord)items.get(SlideShowActivity.this.position)).getThumbnailPath().replaceAll(".glk", ".jpg"));
				counterView.setText((SlideShowActivity.this.position+1)+"/"+items.size());
				new Thread(new Runnable() {
					public void run(){
						String path = AppConfig.thumbnailDir+"/" +record.getThumbnailPath();
						// A missing thumbnail file leaves the view empty.
						if(new File(path).exists()){
						final Drawable drawable = Drawable.createFromPath(path);
						runOnUiThread(new Runnable(){
				   			public void run(){
				   				thumbnail.setImageDrawable(drawable);
				   	    		}
				   	    });
						}
					}
			    }).start();
				
				thumbnail.setAdjustViewBounds(true);
				thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
				thumbnail.setLayoutParams(new Gallery.LayoutParams(AppConfig.folderWidth,
						AppConfig.folderHeight));
			}catch(Exception e){
					//return an empty thumbnail
			}
			
			return thumbnail;
			
		}

		
	}
    
  
	
	/**
	 * Frees page bitmaps on destroy, walking the children from the last one so that removals do
	 * not shift the indexes still to visit. viewPager is set to null at the end, and any exception
	 * is logged and ends the loop.
	 */
	private void releasePages(){
		try{
			
			for(int h=viewPager.getChildCount()-1;h>=0;h--){
				FrameLayout layout = (FrameLayout)viewPager.getChildAt(h);
				ImageView temp = (ImageView)layout.getChildAt(0);
				if(temp!=null){
					BitmapDrawable drawable = (BitmapDrawable)temp.getDrawable();
					drawable.getBitmap().recycle();
					temp.setImageBitmap(null);
					temp = null;
					drawable = null;
				}
				viewPager.removeView(layout);
				layout = null;
			}
			viewPager.removeAllViews();
			viewPager.destroyDrawingCache();
			viewPager = null;
		}catch(Exception e){
			e.printStackTrace();
		}
		StorageUtils.noOp();
	}
	
	/**
	 * Deletes the current item's record through AppUtils2, passing its path, then reloads the
	 * pager, which keeps the index or wraps to 0.
	 */
	private void deleteImage(){
		AppUtils2.deleteFileRecord(getApplicationContext(), currentItem.getRecordId(), currentItem.getThumbnailPath());
		resetPager();
		Toast.makeText(getApplicationContext(),
                getResources().getString(R.string.image_deleted),
                Toast.LENGTH_SHORT).show();
        
	}
	
	/**
	 * Chooses a random next index, with one retry when it equals the previous choice; the second
	 * draw may still repeat it. With one image, both draws give 0.
	 */
	final void pickRandomIndex(){
		int newIndex = random.nextInt(items.size());
		if(newIndex==nextPosition){
			newIndex = random.nextInt(items.size());
		}
		nextPosition = newIndex;
	}
	
	/**
	 * Hides the controls, keeps only one neighbouring page alive and starts a Timer that calls
	 * autoAdvance on the UI thread every slideshow delay. After a button press the first run comes
	 * 1000 ms later. Started from the intent, it comes after the delay minus 500 ms, so 2500 ms
	 * for a 3000 ms delay, or at once in random order. A second call while running starts no
	 * second timer.
	 */
	public void startSlideShow(boolean immediateTransition){
		hideControls();
		viewPager.setOffscreenPageLimit(1);
		if(!slideShowRunning){
		int delay = prefs.getSlideshowDelayMillis() - 500;
		if(!immediateTransition)delay=1000;
		else if(prefs.isRandomOrder()==true){
			delay=0;
		}
		slideTimer = new Timer();
		slideTimer.schedule(new TimerTask() {
			public void run(){
				runOnUiThread(new Runnable(){
		   			public void run(){
		   				autoAdvance();
		   	    		}
		   	    });
			}
		}, delay,prefs.getSlideshowDelayMillis());
		slideShowRunning = true;
		}
	}
	
	/**
	 * Cancels the timer and returns to two offscreen pages; startSlideShow always creates a new
	 * Timer.
	 */
	public void stopSlideShow(){
		if(slideTimer!=null){
			slideTimer.cancel();
		}
		slideShowRunning = false;
		viewPager.setOffscreenPageLimit(2);
	}
	
	/**
	 * Wires the toolbar buttons. The menu button's touch listener records the raw press point for
	 * showMenuPopup and returns false so the click still fires.
	 */
	private void bindButtons(){
		findViewById(R.id.slideshow_button).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startSlideShow(false);
			}
		});
		
		ImageButton menuButton = ((ImageButton)findViewById(R.id.menu_button));
		 menuButton.setOnClickListener(new OnClickListener() {
			 public void onClick(View view){
				 showMenuPopup();
			 }
		 });
		 menuButton.setOnTouchListener(new OnTouchListener() {
	         public boolean onTouch(View v, MotionEvent event) {
	           if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        	   touchX = (int)event.getRawX();
	        	   touchY = (int)event.getRawY();
	           }
	           return false;
	         }
	       });
		
		previousButton = (ImageButton)findViewById(R.id.previous_button);
		previousButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				previousImage();
			}
		});
        
        nextButton= (ImageButton)findViewById(R.id.next_button);
        nextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				nextImage();
			}
		});
	}
	
	/**
	 * Order matters here: prefs must exist before loadImageList reads the sort order, the strip is
	 * set up before its selection is set, and the pager is created last, so the strip listener
	 * sees a null pager until then.
	 */
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.slideshow_activity);
		prefs  = new AppPreferences(this);
		ProgressDialogHelper dialogHelper = new ProgressDialogHelper();
		unhideHandler = dialogHelper.newCancelableHandler(this, "unhide", R.string.unhide_title, R.string.unhide_message, true);
       
        Intent intent = getIntent();
		folderId  = intent.getStringExtra("folderId");
		
		loadImageList();
		setupControlButtons();
		thumbnailAdapter = new ThumbnailAdapter(getApplicationContext());
		gallery = (Gallery)findViewById(R.id.thumbnail_gallery);
		gallery.setAdapter(thumbnailAdapter);
		gallery.setCallbackDuringFling(false);
		gallery.setOnItemSelectedListener(itemSelectedListener);
		
        titleView = (TextView)findViewById(R.id.title_text);
        counterView =(TextView)findViewById(R.id.counter_text);
		bindButtons();
		
		// A nonzero start index is applied to the strip now and shows the controls; index 0 needs
		// no selection.
		position  = intent.getIntExtra("imagePositionToShow", 0);
		
		if(intent.getIntExtra("imagePositionToShow", 0)!=0){
			gallery.setSelection(position);
			controlsVisible = true;
		}
		viewPager = (ImageViewPager)findViewById(R.id.image_pager);
		pagerAdapter = new SlidePagerAdapter(this);
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(position);
        // Pager swipes update the strip, whose listener writes position back. A page equal to
        // nextPosition drops the preloaded drawable reference.
        viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			public void onPageScrollStateChanged(int arg0) {
		
			}
			public void onPageScrolled(int arg0, float arg1, int arg2) {
		
			}
			public void onPageSelected(int page) {	
				if(page==nextPosition){
					preloadedDrawable=null;
				}
				gallery.setSelection(page);
			}
        });
     
        // When opened as a slideshow it starts at once, and it starts music when that is enabled
        // with a non-empty path; otherwise the controls start visible.
        slideShowMode = intent.getBooleanExtra("isSlideShowMode", false);
        if(slideShowMode){
        	startSlideShow(true);
        	if(prefs.isMp3AutoEnabled()&&!"".equals(prefs.getMp3Path())){
				AppUtils2.startMusicService(this);
				playPauseButton.setImageResource(R.drawable.music_playing);
				musicPlaying = true;
			}
        }else{
        	controlsVisible = true;
        }
        AppUtils2.sendServiceAction(this, true);
        Runtime.getRuntime().gc();
	}
	
	protected Dialog onCreateDialog(int id){
		return super.onCreateDialog(id);
	}
	
	 /**
	  * Records that the menu has been opened, on the first call only, then inflates the slideshow
	  * menu.
	  */
	 public boolean onCreateOptionsMenu(Menu menu) {
    	 if(prefs.isSlideMenuLongClicked()==false){
     		prefs.markSlideMenuLongClicked();
     	}
    	 
		 MenuInflater inflater = getMenuInflater();
         inflater.inflate(R.menu.slideshow_menu, menu);
         return true;
    }
	
	    protected void onDestroy(){
	    	super.onDestroy();
	    	releasePages();
	    	 System.gc();
	    }
	    
	    /**
	     * Menu stops the slideshow and back finishes with an animation; false is returned for
	     * every key, so none is reported as handled.
	     */
	    public boolean onKeyDown(int keyCode, KeyEvent event)  {
	        if (keyCode == KeyEvent.KEYCODE_MENU) {
	        	stopSlideShow();
	        }
	        if (keyCode ==  KeyEvent.KEYCODE_BACK) {
	        	finishWithAnimation();
	        }
	        return false;
	    }
	    
		/**
		 * Decodes an image file for display. "high" picks a sample size from the image's smallest
		 * dimension and the screen bucket, "middle" uses ThumbnailMaker's options, and any other
		 * method decodes at full size. The bitmap is then rotated by its EXIF degrees. It returns
		 * null for a missing file, out of memory or a read error.
		 */
		final Drawable decodeImage(Context context,String path, String method){
			if(!new File(path).exists()){
				return null;
			}
			int exifDegrees = ThumbnailMaker.getExifRotationDegrees(path);
			try {
				Bitmap myBitmap = null;
				InputStream in = null;
				BitmapFactory.Options opts = null;
				if("high".equals(method)){
					opts = new BitmapFactory.Options();
					int minSize = ThumbnailMaker.getMinImageDimension(path);
					String bucket = ScreenMetrics.getScreenBucket(this);
					// Sample size divides each side: on a NORMAL screen, an image whose smaller
					// side is 1800 px decodes at 900. BitmapFactory treats 0 like 1, giving full
					// size.
					if("NORMAL".equals(bucket)){
						if(minSize<=1300){
							opts.inSampleSize = 0;
						}else if(minSize<=2000){
							opts.inSampleSize = 2;
						}else if(minSize<=3000){
							opts.inSampleSize = 4;
						}else{
							opts.inSampleSize = 6;
						}
					}else{
						// Other screens allow larger images before sampling: a smaller side of
						// 3500 px gives a sample size of 2.
						if(minSize<=2000){
							opts.inSampleSize = 0;
						}else if(minSize<=4000){
							opts.inSampleSize = 2;
						}else if(minSize<=5000){
							opts.inSampleSize = 4;
						}else{
							opts.inSampleSize = 6;
						}
					}
				}else if("middle".equals(method)){
					opts = ThumbnailMaker.getDecodeOptions(context, path);
				}
				in = new FileInputStream(new File(path));
				// The stream is closed in finally even when decoding throws.
				try {
					myBitmap = BitmapFactory.decodeStream(in, null,opts);
				} finally {
					in.close();
				}
				return new BitmapDrawable(BitmapUtils.rotateBitmap(myBitmap, exifDegrees));
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				return null;	
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
	    
	    /**
	     * Maps menu items to the same actions as the popup; share is wrapped so that an error is
	     * only logged.
	     */
	    public boolean onOptionsItemSelected(MenuItem item) {
	    	final int id = item.getItemId();
	    	if (id == R.id.menu_unhide) {
	    		unhideImage();
	            return true;
	    	} else if ( id == R.id.menu_share) {
	    			try{
	    			stopSlideShow();
	    			AppUtils2.shareFile(this, currentItem);
	    	    	}catch(Exception e){
	    	    		e.printStackTrace();
	    	    	}
	            return true;
	    	} else if ( id == R.id.menu_rotate_previous) {
	    		rotateImage(0);
	            return true;
	    	} else if ( id == R.id.menu_rotate_next) {
	    		rotateImage(1);
	            return true;
	    	} else if ( id == R.id.menu_delete) {
	    			deleteImage();
	            return true;
	        }else {
	            return false;
	        }
	    }
	    
	    protected void onStart(){
	    	super.onStart();
	    	loadAdByType("");
	    }
	
	    /**
	     * Leaving the screen stops the timer so the slideshow does not keep advancing in the
	     * background.
	     */
	    protected void onStop(){
	    	super.onStop();
	    	stopSlideShow();
	    }
	    /**
	     * Clears the old drawable, then decodes the image at nextPosition on a new thread.
	     * PageLoader uses it if it is ready and decodes the image itself if it is still null. An
	     * out-of-range index is only logged.
	     */
	    final void preloadNext(){
	    	preloadedDrawable = null;
	    	new Thread(new Runnable() {
				public void run(){	
					try {
						String path = AppConfig.hiddenFilesDir + "/" + ((MediaRecord) items.get(nextPosition))
								.getThumbnailPath();
						preloadedDrawable = decodeImage(getApplicationContext(), path,"middle");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
	    }
	    
	    /**
	     * Unhides the current item on a background thread, sending message 0 to unhideHandler
	     * before the work and message 1 100 ms after it. Items whose resolution is "sample" skip
	     * the move. The list and pager are then reloaded on the UI thread.
	     */
	    public void unhideImage(){
	
			new Thread(new Runnable() {
				public void run(){
					Message message = new Message();
					message.what = 0;
					message.obj = 1;
					unhideHandler.sendMessage(message);
					// currentItem is read once here, so the rest of the thread works on this one
					// item.
					final MediaRecord row = currentItem;
					
					if("sample".equals(row.getResolution())){
						if(unhideHandler!=null){
				    		Message message2 = new Message();
				    		message2.what = 1;
				    		message2.obj = 1;
				    		unhideHandler.sendMessageDelayed(message2, 100);
				    	}
						return;
					}
					try {
						AppUtils2.moveMediaToOriginal(SlideShowActivity.this, row, unhideHandler, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
			    	if(unhideHandler!=null){
			    		Message message2 = new Message();
			    		message2.what = 1;
			    		message2.obj = 1;
			    		unhideHandler.sendMessageDelayed(message2, 100);
			    	}
			    	
			    	runOnUiThread(new Runnable() {
						public void run(){
							resetPager();
						}
					});
				}
				
			}).start();
		}	
	    /**
	     * Stops the loading animation and hides its view, on the UI thread.
	     */
	    final void hideLoadingAnimation(){
	    	
	    	runOnUiThread(new Runnable() {
				public void run(){
					ImageView imageView = (ImageView) findViewById(R.id.loading_image);
					// Setting the background from the animation resource yields an
					// AnimationDrawable that can be stopped before the view is hidden.
					imageView.setBackgroundResource(R.anim.loading_animation);
					AnimationDrawable loadingAnimation = (AnimationDrawable) imageView.getBackground();
					loadingAnimation.stop();
					imageView.setVisibility(View.GONE);
				}
			});
	    }
}
