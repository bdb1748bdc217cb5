/*
 * Makes and caches preview images for a media gallery. Images are decoded at a sample size based
 * on the screen and rotated by their EXIF orientation, and videos give a single frame; the result
 * is center-cropped to sizes from AppConfig and written as JPEG or PNG into the thumbnail, grid,
 * album and cover-cache directories. The public save methods feed writeThumbnailFiles,
 * saveMediaThumbnail, saveSquareThumbnail or cacheGridImage. Grid covers are composed from files
 * already written to gridThumbnailDir, and a placeholder is used when one is absent. Cached cover
 * files are named by a prefix, the task name and the map's file names, and the load methods
 * rebuild that name to read them back. The rest converts between EXIF orientation and degrees,
 * reads screen sizes and checks file extensions.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import app.gallery.model.UploadTask;
import com.meltevel.gallerylocklite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * Abstract and made only of static methods, so it is never instantiated; the only state it shares
 * is the static paths and sizes in AppConfig.
 */
public abstract class ThumbnailMaker {
	
	/**
	 * Builds the cache name, and only when that file is absent does it compose a new grid, delete
	 * the task's other cached grids and save the new one. Every exception is printed and
	 * swallowed, so callers get no sign that saving failed.
	 */
	private static void cacheGridImage(Context context, HashMap map, String prefix, int divisor, UploadTask task) {
      try {
         String name = prefix + task.getName();

         // The name joins every map value in key order, for example prefix new_grid_, task A and
         // files x.jpg and y.jpg give new_grid_A_x.jpg_y.jpg. A missing key appends the text null.
         // loadGridBitmap must build the same string.
         for(int index = 0; index < map.size(); ++index) {
            name = name + "_" + (String)map.get("file_" + index);
         }

         String path = AppConfig.coverCacheDir + "/" + name + ".glk";
         // A cache hit does nothing, so a grid is rebuilt only when the task name or its file list
         // changes.
         if(!AppUtils2.isFileExists(path)) {
            Bitmap grid = composeGridBitmap(context, map, task.getName(), divisor);

            try {
               // If coverCacheDir cannot be listed, listFiles gives null, and the exception that
               // follows is caught below, so nothing is saved.
               File[] files = (new File(AppConfig.coverCacheDir)).listFiles();

               // drop older cached grids of the same task
               for(int index = 0; index < files.length; ++index) {
                  if(files[index].getName().startsWith(prefix + task.getName() + "_") && files[index].exists()) {
                     files[index].delete();
                  }
               }

               // The deletion runs before this save, so the new file is not removed. asPng is
               // true, so the .glk file holds a PNG at 80 percent of the grid size.
               saveScaledJpeg(context, grid, path, true, true);
            } catch(Exception e) {
               e.printStackTrace();
               return;
            }
         }
      } catch(Exception e) {
         e.printStackTrace();
      }

   }
	
	
	/**
	 * Writes two JPEGs under the same fileName: the framed preview into thumbnailDir and the
	 * photo-sized crop into gridThumbnailDir. Type 2 adds the centered overlay icon to both.
	 */
	private static void writeThumbnailFiles(Context context, Bitmap source, String path, String fileName, int type) throws FileNotFoundException {
		// The gc call is only a hint to the runtime before several bitmaps are allocated below.
		System.gc();
	      FileOutputStream previewStream = null;
	      FileOutputStream photoStream = null;
	      // The default image, scaled to the preview size, serves as the frame that the crop is
	      // drawn into.
	      Bitmap preview = loadScaledResource(context, AppConfig.previewWidth, AppConfig.previewHeight);
	      Bitmap framed;
	      // A null source means the image is decoded from path with screen-based sampling. If
	      // reading EXIF throws, the unrotated decode is kept.
	      if(source == null) {
	         source = BitmapFactory.decodeFile(path, getDecodeOptions(context, path));

	         try {
	            source = BitmapUtils.rotateBitmap(source, BitmapUtils.exifToDegrees((new ExifInterface(path)).getAttributeInt("Orientation", 1)));
	         } catch (IOException e) {
	            e.printStackTrace();
	         }
	      }

	      // Throwing here makes an undecodable file look like a missing one to callers.
	      if(source == null) {
	         throw new FileNotFoundException();
	      } else {
	         // The crop is 8 px narrower and 6 px shorter than the frame. Drawn at (3, 2), a
	         // 200x150 frame leaves 3 px on the left, 5 on the right, 2 on top and 4 at the
	         // bottom.
	         framed = BitmapUtils.centerCropBitmap(new Matrix(), source, AppConfig.previewWidth - 8, AppConfig.previewHeight - 6, true);
	         Bitmap photo = BitmapUtils.centerCropBitmap(new Matrix(), source, AppConfig.photoWidth, AppConfig.photoHeight, true);

	         
	         try {
	            previewStream = new FileOutputStream(new File(AppConfig.thumbnailDir) + "/" + fileName);
	            photoStream = new FileOutputStream(new File(AppConfig.gridThumbnailDir) + "/" + fileName);
	            // the cropped image is placed inside the frame with a small border
	            new Canvas(preview).drawBitmap(framed, 3.0F, 2.0F, null);
	            
	            
	            // The source is recycled here even when the caller passed it in, so the caller's
	            // reference is unusable afterwards.
	            source.recycle();
	            if(framed != null) {
	               framed.recycle();
	            }

	            // Type 2 centers the icon at width/2 - size/2. For a 160 px wide photo and a 40 px
	            // icon, that is 80 - 20 = 60.
	            if(type == 2) {
	               drawOverlayIcon(context, preview, R.drawable.overlayIcon, preview.getWidth() / 2 - AppConfig.iconSize / 2, preview.getHeight() / 2 - AppConfig.iconSize / 2, AppConfig.iconSize);
	               drawOverlayIcon(context, photo, R.drawable.overlayIcon, photo.getWidth() / 2 - AppConfig.iconSizeSmall / 2, photo.getHeight() / 2 - AppConfig.iconSizeSmall / 2, AppConfig.iconSizeSmall);
	            }

	            // Both branches write at quality 70, so the screen bucket does not change the
	            // output.
	            if("XLARGE".equals(ScreenMetrics.getScreenBucket(context))) {
	               preview.compress(CompressFormat.JPEG, 70, previewStream);
	               photo.compress(CompressFormat.JPEG, 70, photoStream);
	               return;
	            } else {
	               preview.compress(CompressFormat.JPEG, 70, previewStream);
	               photo.compress(CompressFormat.JPEG, 70, photoStream);
	               return;
	            }
	         } catch (FileNotFoundException e) {
	            e.printStackTrace();
	            throw e;
	         } finally {
	            try {
	               if(preview != null) {
	                  preview.recycle();
	               }

	               if(photo != null) {
	                  photo.recycle();
	               }
	            } catch (Exception e) {
	               e.printStackTrace();
	            }

	            try {
	               previewStream.close();
	               photoStream.close();
	            } catch (Exception e) {
	               e.printStackTrace();
	            }

	            
	         }
	      }
	}
	
	/**
	 * Type 1 with a null source means the file at path is decoded and no icon is added.
	 */
	public static void saveImageThumbnail(Context context, String path, String fileName) throws FileNotFoundException {
	      writeThumbnailFiles(context, null, path, fileName, 1);
	   }
	
	/**
	 * The video frame is passed as the source, so the path is not decoded, and type 2 adds the
	 * overlay icon to both outputs.
	 */
	public static void saveVideoThumbnail(Context context, String path, String fileName) throws FileNotFoundException {
		writeThumbnailFiles(context, getVideoFrame(context, path), null, fileName, 2);
	      
	   }
	
	/**
	 * Writes one 180x180 center crop as a JPEG to outputPath. The image is decoded with
	 * screen-based sampling and rotated by EXIF first.
	 */
	public static void saveSquareThumbnail(Context context, String path, String outputPath) throws FileNotFoundException {
		Bitmap source = BitmapFactory.decodeFile(path, getDecodeOptions(context, path));

	      try {
	         source = BitmapUtils.rotateBitmap(source, BitmapUtils.exifToDegrees((new ExifInterface(path)).getAttributeInt("Orientation", 1)));
	      } catch (IOException e) {
	    	  e.printStackTrace();
	      }

	      // A decode failure becomes FileNotFoundException, as in writeThumbnailFiles.
	      if(source == null) {
	         throw new FileNotFoundException();
	      } else {
	         Bitmap thumbnail = BitmapUtils.centerCropBitmap(new Matrix(), source, 180, 180, true);
	         FileOutputStream stream = null;

	         try {
	            stream = new FileOutputStream(new File(outputPath));
	            source.recycle();
	            if("XLARGE".equals(ScreenMetrics.getScreenBucket(context))) {
	               thumbnail.compress(CompressFormat.JPEG, 70, stream);
	            } else {
	               thumbnail.compress(CompressFormat.JPEG, 70, stream);
	            }
	         } catch (FileNotFoundException e) {
	        	 e.printStackTrace();
	            throw e;
	         } finally {
	            if(thumbnail != null) {
	               try {
	                  thumbnail.recycle();
	               } catch (Exception e) {
	            	   e.printStackTrace();
	               }
	            }

	            if(stream != null) {
	               try {
	                  stream.close();
	               } catch (Exception e) {
	            	   e.printStackTrace();
	               }
	            }

	         }
	      }
	}
	
	/**
	 * The resource is decoded, scaled to a size x size square and drawn with its top left corner
	 * at (left, top). The target must be mutable for Canvas to draw on it, and the scaled icon is
	 * recycled afterwards.
	 */
	public static void drawOverlayIcon(Context context, Bitmap target, int resId, int left, int top, int size) {
		Bitmap icon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), resId), size, size, true);
		(new Canvas(target)).drawBitmap(icon, left, top, null);
		if(icon != null) {
			icon.recycle();
		}

	}
	
	public static void drawBitmapAt(Context context, Bitmap target, Bitmap bitmap, int left, int top) {
		(new Canvas(target)).drawBitmap(bitmap, left, top, null);
	}
	
	/**
	 * The recycle flag is honoured only after compress succeeds. A file that cannot be opened is
	 * rethrown wrapped in a plain Exception, and the stream is closed in every case.
	 */
	public static void saveJpeg100(Context context, Bitmap bitmap, String path, boolean recycle) throws Exception {
		FileOutputStream stream = null;

	      try {
	         stream = new FileOutputStream(new File(path));
	         bitmap.compress(CompressFormat.JPEG, 100, stream);
	         if(recycle) {
	            bitmap.recycle();
	         }
	      } catch (FileNotFoundException e) {
	         throw new Exception(e);
	      } finally {
	         if(stream != null) {
	            try {
	               stream.close();
	            } catch (IOException e) {
	            	e.printStackTrace();
	            }
	         }

	      }

	}
	
	/**
	 * Scales to 80 percent and writes PNG when asPng is true, otherwise JPEG at quality 80.
	 * recycle applies to the scaled copy; the input bitmap is left to the caller.
	 */
	public static void saveScaledJpeg(Context context, Bitmap bitmap, String path, boolean recycle, boolean asPng) throws Exception {
	      FileOutputStream stream = null;

	      try {
	         stream = new FileOutputStream(new File(path));
	         Matrix matrix = new Matrix();
	         int width = bitmap.getWidth();
	         double scaledWidth = (double)width;
	         // The int cast truncates, so 201 px becomes 160 (160.8); a 360x360 grid becomes
	         // 288x288.
	         width = (int)(scaledWidth * 0.8D);
	         int height = bitmap.getHeight();
	         double scaledHeight = (double)height;
	         height = (int)(scaledHeight * 0.8D);
	         Bitmap scaled = BitmapUtils.centerCropBitmap(matrix, bitmap, width, height, true);
	         if(asPng) {
	            scaled.compress(CompressFormat.PNG, 100, stream);
	         } else {
	            scaled.compress(CompressFormat.JPEG, 80, stream);
	         }

	         if(recycle) {
	            scaled.recycle();
	         }
	      } catch (FileNotFoundException e) {
	         throw new Exception(e);
	      } finally {
	         if(stream != null) {
	            try {
	               stream.close();
	            } catch (IOException e) {
	            	e.printStackTrace();
	            }
	         }

	      }

	   }
	
	/**
	 * Copies a drawable resource into hiddenFilesDir as a full-quality PNG. If the decode gives
	 * null, nothing is written. If the file cannot be opened, the exception leaves before recycle.
	 */
	public static void saveResourceAsPng(Activity activity, String fileName, int resId) throws FileNotFoundException {
		FileOutputStream stream = null;
		Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), resId);
		if(bitmap != null) {
			stream = new FileOutputStream(new File(AppConfig.hiddenFilesDir + "/" + fileName));
			bitmap.compress(CompressFormat.PNG, 100, stream);
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			bitmap.recycle();
		}
	}
	
	/**
	 * The resource is scaled to the preview size and passed as the source, so the empty path is
	 * never decoded. writeThumbnailFiles recycles this bitmap itself.
	 */
	public static void saveResourceThumbnail(Activity activity, String fileName, int resId) throws FileNotFoundException {
		Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), resId);
		bitmap = Bitmap.createScaledBitmap(bitmap, AppConfig.previewWidth, AppConfig.previewHeight, true);
		writeThumbnailFiles(activity, bitmap, "", fileName, 1);
		if(bitmap != null) {
			bitmap.recycle();
		}
	}
	
	/**
	 * Only the EXIF tag is rewritten; the pixels are untouched. An IOException is printed and the
	 * file is left as it was.
	 */
	public static void setExifOrientation(String path, int degrees) {
		try {
			
			ExifInterface exif = new ExifInterface(path);
			exif.setAttribute("Orientation", Integer.toString(degreesToExifOrientation(degrees)));
			exif.saveAttributes();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static int degreesToExifOrientation(float degrees) {
		// Only exact values of 0, 90, 180 and 270 map to a rotation. Anything else, such as 45 or
		// -90, gives ORIENTATION_NORMAL.
		return degrees == 0.0F?ExifInterface.ORIENTATION_NORMAL:(degrees == 90.0F?ExifInterface.ORIENTATION_ROTATE_90:(degrees == 180.0F?ExifInterface.ORIENTATION_ROTATE_180:(degrees == 270.0F?ExifInterface.ORIENTATION_ROTATE_270:ExifInterface.ORIENTATION_NORMAL)));
	}
	
	/**
	 * The bounds-only decode reads the size without allocating pixels. A 4000x3000 image gives
	 * 3000. The value 0 comes only from a thrown exception.
	 */
	public static int getMinImageDimension(String path) {
	      try {
	         Options options = new Options();
	         int width;
	         int height;
	         options.inJustDecodeBounds = true;
	         BitmapFactory.decodeFile(path, options);
	         width = options.outWidth;
	         height = options.outHeight;
	         return width > height ? height : width;
	      } catch (Exception e) {
	         return 0;
	      }
	}
	
	/**
	 * Measures the image with a bounds-only decode and picks inSampleSize from how many screens
	 * fit across the larger axis. The returned options are reset to decode real pixels.
	 */
	public static Options getDecodeOptions(Context context, String path) {
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		
		Options options = new Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		// These are integer divisions, converted to float only afterwards. A 4000x3000 image on a
		// 1080x1920 screen gives 3 and 1, so the ratio is 3 and the sample size is 2.
		float ratio = options.outWidth / screenWidth;
		float heightRatio = options.outHeight / screenHeight;
		// sample by the larger of the two ratios
		if(!(ratio > heightRatio)) {
			ratio = heightRatio;
		}

		// The steps are 8, 6, 4, 2 and 1, and any ratio below 2 (including 0 for images smaller
		// than the screen) decodes at full size.
		if(ratio >= 8.0F) {
			options.inSampleSize = 8;
		} else if(ratio >= 6.0F) {
			options.inSampleSize = 6;
		} else if(ratio >= 4.0F) {
			options.inSampleSize = 4;
		} else if(ratio >= 2.0F) {
			options.inSampleSize = 2;
		} else {
			options.inSampleSize = 1;
		}

		// outWidth and outHeight from the bounds pass stay set, but the next decode will allocate
		// pixels.
		options.inJustDecodeBounds = false;
		return options;
	}
	
	/**
	 * Returns the larger side of the display metrics, for example 1920 for 1080x1920;
	 * getSmallerScreenDimension returns 1080.
	 */
	public static int getLargerScreenDimension(Context context) {
		int width = context.getResources().getDisplayMetrics().widthPixels;
		int height = context.getResources().getDisplayMetrics().heightPixels;
		if(width < height)
			width = height;
		return width;
	}
	
	public static int getSmallerScreenDimension(Context context) {
		int width = context.getResources().getDisplayMetrics().widthPixels;
		int height = context.getResources().getDisplayMetrics().heightPixels;
		if(width >= height)
			width = height;
		return width;
	}
	
	/**
	 * Returns null when the file cannot be read, so callers must check before use.
	 */
	public static ExifInterface readExif(String path) {
		ExifInterface exif = null;

		try {
			exif = new ExifInterface(path);
		} catch (IOException e) {
			Log.e("", "cannot read exif", e);
		}

		return exif;
	}
	
	/**
	 * Maps the three pure rotation tags to degrees. A missing tag, the normal tag and any flipped
	 * orientation all return 0, and the value is logged on every call.
	 */
	public static int getExifRotationDegrees(String path) {
		ExifInterface exif = null;

		try {
			exif = new ExifInterface(path);
		} catch (IOException e) {
			Log.e("", "cannot read exif", e);
		}

		if(exif != null) {
			int orientation = exif.getAttributeInt("Orientation", -1);
			Log.e("", "orientation:" + orientation);
			if(orientation != -1) {
				if(orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					return 180;
				}
				if(orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					return 90;
				}
				if(orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					return 270;
				}
			}
		}

		return 0;
	}
	
	/**
	 * The copy is mutable ARGB_8888, so it can be drawn on without changing the bitmap that the
	 * resource drawable shares.
	 */
	public static Bitmap loadDrawableBitmap(Context context, int type) {
		int resId = AppUtils2.getFolderStyleDrawable(type);
		return ((BitmapDrawable)context.getResources().getDrawable(resId)).getBitmap().copy(Config.ARGB_8888, true);
	}
	
	/**
	 * Draws the saved thumbnail for name, or the placeholder, into target in place and returns the
	 * same target. The marker is scaled to 64 by 77 percent of the target and offset about 23
	 * percent, with small per-media-type nudges.
	 */
	public static Bitmap drawCornerMarker(Context context, String name, UploadTask uploadTask, Bitmap target) {
		Bitmap marker;
		if(AppUtils2.isFileExists(AppConfig.thumbnailDir + "/" + name)) {
			marker = BitmapFactory.decodeFile(AppConfig.thumbnailDir + "/" + name);
		} else {
			marker = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.placeholder)).getBitmap();
		}

		// For a 200x200 target the marker is 128x154. Its position is 46 - 2 = 44, 45 for type 1;
		// 49, 45 for type 3; 46, 44 for type 4; and 46, 46 otherwise.
		int width = (int)((double)target.getWidth() * 0.64D);
		int height = (int)((double)target.getHeight() * 0.77D);
		int mediaType = uploadTask.getMediaType();
		int left;
		int top;
		if(mediaType != 1) {
			if(mediaType == 2) {
				left = (int)((double)target.getWidth() * 0.23D);
				top = (int)((double)target.getHeight() * 0.23D);
			} else if(mediaType == 3) {
				left = (int)((double)target.getWidth() * 0.23D) + 3;
				top = (int)((double)target.getHeight() * 0.23D) - 1;
			} else if(mediaType == 4) {
				left = (int)((double)target.getWidth() * 0.23D);
				top = (int)((double)target.getHeight() * 0.23D) - 2;
			} else {
				left = (int)((double)target.getWidth() * 0.23D);
				top = (int)((double)target.getHeight() * 0.23D);
			}
		} else {
			left = (int)((double)target.getWidth() * 0.23D) - 2;
			top = (int)((double)target.getHeight() * 0.23D) - 1;
		}

		Bitmap scaled = Bitmap.createScaledBitmap(marker, width, height, true);
		(new Canvas(target)).drawBitmap(scaled, left, top, null);
		if(scaled != null) {
			scaled.recycle();
		}

		return target;
	}
	
	/**
	 * Reads the file saveCloudGrid writes under the same prefix.
	 */
	public static Bitmap loadCloudGrid(Context context, HashMap map, UploadTask task) {
		return loadGridBitmap(context, map, "cloud_grid_", task);
	}
	
	/**
	 * A missing file gives null from decodeFile. The blank 200x200 bitmap only replaces an
	 * exception thrown while building the path or decoding.
	 */
	public static Bitmap loadFocusBitmap(Activity activity, String fileName, UploadTask task) {
		Bitmap bitmap = null;

		try {
			bitmap = BitmapFactory.decodeFile(AppConfig.coverCacheDir + "/focus_" + task.getName() + "_" + fileName);
		} catch (Exception e) {
			bitmap = Bitmap.createBitmap(200, 200, Config.ARGB_4444);
		}

		return bitmap;
	}
	
	/**
	 * Reads the file saveNewGrid writes under the same prefix.
	 */
	public static Bitmap loadNewGrid(Context context, HashMap map, UploadTask task) {
		return loadGridBitmap(context, map, "new_grid_", task);
	}
	
	/**
	 * Grid side is folderCellWidth / divisor, with cells of half that. Example: folderCellWidth 720
	 * and divisor 2 give a 360 grid of 180 cells.
	 */
	private static Bitmap composeGridBitmap(Context context, HashMap map, String name, int divisor) {
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		int size = AppConfig.folderCellWidth / divisor;
		int half = size / 2;
		// The grid starts fully transparent, so quadrants without a map entry stay empty.
		Bitmap grid = Bitmap.createBitmap(size, size, Config.ARGB_4444);

		for(int index = 0; index < map.size(); ++index) {
			String fileName = (String)map.get("file_" + index);
			Bitmap cell;
			// Only files already written to gridThumbnailDir are used; anything else falls back to
			// the placeholder drawable.
			if(AppUtils2.isFileExists(AppConfig.gridThumbnailDir + "/" + fileName)) {
				cell = BitmapFactory.decodeFile(AppConfig.gridThumbnailDir + "/" + fileName);
				// Files starting with sample_ are scaled to the cell size before the crop, so the
				// crop keeps their whole content.
				if(fileName.startsWith("sample_")) {
					cell = Bitmap.createScaledBitmap(cell, half, half, true);
				}
			} else {
				cell = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.placeholder)).getBitmap();
			}

			Bitmap cropped = BitmapUtils.centerCropBitmap(new Matrix(), cell, half, half, true);
			// cells fill a 2x2 grid: top left, top right, bottom left, bottom right
			int left;
			int top;
			// Index 0 and any index above 3 land at (0, 0), so a fifth entry covers the first.
			// With a 360 grid, index 3 goes to (180, 180).
			if(index != 1) {
				if(index == 2) {
					top = half;
					left = 0;
				} else if(index == 3) {
					left = half;
					top = left;
				} else {
					left = 0;
					top = 0;
				}
			} else {
				left = half;
				top = 0;
			}

			(new Canvas(grid)).drawBitmap(cropped, left, top, null);
			if(cropped != null) {
				cropped.recycle();
			}
		}

		return grid;
	}
	
	/**
	 * Rebuilds the cacheGridImage name from the prefix, task name and file list, then decodes the
	 * .glk file from coverCacheDir.
	 */
	private static Bitmap loadGridBitmap(Context context, HashMap map, String name, UploadTask task) {
		Bitmap bitmap = null;

		try {
			name = name + task.getName();

			for(int index = 0; index < map.size(); ++index) {
				name = name + "_" + (String)map.get("file_" + index);
			}

			// A missing cache file returns null rather than the 200x200 blank, which is made only
			// when an exception is thrown.
			bitmap = BitmapFactory.decodeFile(AppConfig.coverCacheDir + "/" + name + ".glk");
		} catch (Exception e) {
			bitmap = Bitmap.createBitmap(200, 200, Config.ARGB_4444);
		}

		return bitmap;
	}
	
	/**
	 * Used as the frame base in writeThumbnailFiles, which draws the crop onto it.
	 */
	public static Bitmap loadScaledResource(Context context, int width, int height) {
		return Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.defaultImage), width, height, true);
	}
	
	/**
	 * Steps back by 90 degrees: 0 gives 270, 270 gives 180 and 180 gives 90. Every other input, 90
	 * included, gives 0.
	 */
	public static int previousRotation(int degrees) {
		byte none = 0;
		return degrees == 0?270:(degrees == 180?90:(degrees == 270?180:none));
	}
	
	/**
	 * Steps forward by 90 degrees: 0 gives 90, 90 gives 180 and 180 gives 270. Every other input,
	 * 270 included, gives 0.
	 */
	public static int nextRotation(int degrees) {
		byte none = 0;
		return degrees == 0?90:(degrees == 90?180:(degrees == 180?270:none));
	}
	
	/**
	 * Returns a frame from about 4 seconds in, or the retriever's default frame for shorter clips.
	 * A zero or unreadable duration, or any failure, gives a blank 200x200 bitmap, and the
	 * retriever is released on every path.
	 */
	public static Bitmap getVideoFrame(Context context, String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

	      Bitmap frame;
	      try {
	         retriever.setDataSource(path);

	         try {
	            // A missing duration makes parseInt throw. The rethrow sends it to the outer
	            // catch, which returns the blank bitmap.
	            int duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
	            if(duration == 0) {
	               frame = Bitmap.createBitmap(200, 200, Config.ARGB_4444);
	            } else if(duration < 4000) {
	               frame = retriever.getFrameAtTime();
	            } else {
	               // getFrameAtTime takes microseconds, so 4000000 is 4 seconds; a 2500 ms clip
	               // uses the no-argument call instead.
	               frame = retriever.getFrameAtTime(4000000L);
	               return frame;
	            }
	         } catch (Exception e) {
	            e.printStackTrace();
	            throw new Exception("duration is null");
	         }
	      } catch (Exception e) {
	         e.printStackTrace();
	         frame = Bitmap.createBitmap(200, 200, Config.ARGB_4444);
	         return frame;
	      } finally {
	         try {
	        	 retriever.release();
	         } catch (Exception e) {
	            ;
	         }

	      }

	      return frame;
	}
	
	/**
	 * Returns the video's date metadata as epoch milliseconds in a string, or an empty string when
	 * the date is absent or unparsable. The retriever is released in every case.
	 */
	public static String getVideoCreationTime(String path) {
		String empty = "";
		String result = empty;
		MediaMetadataRetriever retriever = null;

	      try {
	         retriever = new MediaMetadataRetriever();
	         retriever.setDataSource(path);
	         String date = TextHelper.nullToEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE));
	         if(date != null) {
	        	 DateFormat format;
	        	 // Spaces, dashes and slashes are removed so that separated forms reduce to
	        	 // yyyyMMdd digits. parse reads from the start of the text and can stop before a
	        	 // trailing time part.
	        	 String digits = date.replaceAll(" ", empty).replaceAll("-", empty).replaceAll("/", empty);
	            format = new SimpleDateFormat("yyyyMMdd");
	            date = empty;
	            if(!"".equals(digits)) {
	               date = empty + format.parse(digits).getTime();
	            }

	            result = date;
	         }
	      } catch (Exception e) {
	         e.printStackTrace();
	      } finally {
	         if(retriever != null) {
	            try {
	               retriever.release();
	            } catch (Exception e) {
	               ;
	            }
	         }

	      }

	      return result;
	}
	
	/**
	 * Matches a bare, lowercased suffix with no dot required, so any path ending in one of these
	 * letter groups counts as an image.
	 */
	public static boolean isImageFile(String path) {
		String[] extensions = "png jpg jpeg jpe glk bmp gif tif tiff raw pxr pcx".split(" ");
		path = TextHelper.nullToEmpty(path);

		for(int index = 0; index < extensions.length; ++index) {
			if(path.toLowerCase().endsWith(extensions[index])) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Uses the same bare-suffix match as isImageFile, so short entries such as tp and rm match any
	 * path ending in those letters.
	 */
	public static boolean isVideoFile(String path) {
		String[] extensions = "mp4 avi wmv mpg mkv glh tp mpeg mpe k3g skm asf asx flv rm ram mov dat swf vob divx".split(" ");
		path = TextHelper.nullToEmpty(path);

		for(int index = 0; index < extensions.length; ++index) {
			if(path.toLowerCase().endsWith(extensions[index])) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Decodes the whole file without sampling. An unreadable or missing file prints its
	 * IOException and returns null.
	 */
	public static Bitmap loadBitmapFile(Context context, String path) {
		Bitmap bitmap = null;

		try {
			FileInputStream in = new FileInputStream(new File(path));
			bitmap = BitmapFactory.decodeStream(in, null, null);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}
	
	/**
	 * Type 1 decodes and rotates an image, type 2 takes a video frame, and any other type throws
	 * FileNotFoundException. Output is one photo-sized crop in albumThumbnailDir.
	 */
	public static void saveMediaThumbnail(Context context, String path, String fileName, int type) throws FileNotFoundException {
		System.gc();
		FileOutputStream stream = null;
		Bitmap source = null;
		Bitmap decoded;
		if(type == 1) {
			decoded = BitmapFactory.decodeFile(path, getDecodeOptions(context, path));

			try {
				// This path uses the androidx ExifInterface and catches any exception, falling
				// back to the unrotated decode.
				source = BitmapUtils.rotateBitmap(decoded, BitmapUtils.exifToDegrees((new androidx.exifinterface.media.ExifInterface(path)).getAttributeInt("Orientation", 1)));
			} catch (Exception e) {
				e.printStackTrace();
				source = decoded;
			}
		} else if(type == 2) {
			source = getVideoFrame(context, path);
		}

		// Any type other than 1 or 2 leaves source null and lands here, as does a failed decode.
		if(source == null) {
			throw new FileNotFoundException();
		} else {
			Bitmap thumbnail = BitmapUtils.centerCropBitmap(new Matrix(), source, AppConfig.photoWidth, AppConfig.photoHeight, true);
	         
	         try {
	            stream = new FileOutputStream(new File(AppConfig.albumThumbnailDir) + "/" + fileName);
	            source.recycle();
	            if(type == 2) {
	               drawOverlayIcon(context, thumbnail, R.drawable.overlayIcon, thumbnail.getWidth() / 2 - AppConfig.iconSizeSmall / 2, thumbnail.getHeight() / 2 - AppConfig.iconSizeSmall / 2, AppConfig.iconSizeSmall);
	            }

	            if("XLARGE".equals(ScreenMetrics.getScreenBucket(context))) {
	               thumbnail.compress(CompressFormat.JPEG, 70, stream);
	            } else {
	               thumbnail.compress(CompressFormat.JPEG, 70, stream);
	            }
	         } catch (FileNotFoundException e) {
	        	 e.printStackTrace();
	            throw e;
	         } finally {
	            if(thumbnail != null) {
	               try {
	                  thumbnail.recycle();
	               } catch (Exception e) {
	            	   e.printStackTrace();
	               }
	            }

	            if(stream != null) {
	               try {
	                  stream.close();
	               } catch (Exception e) {
	            	   e.printStackTrace();
	               }

	            }

	         }

		}
	}
	
	/**
	 * Reading it back goes through loadCloudGrid with the same prefix.
	 */
	public static void saveCloudGrid(Context context, HashMap map, UploadTask task) {
		// Divisor 2 makes the cloud grid half of folderCellWidth; saveNewGrid uses the full width.
		cacheGridImage(context, map, "cloud_grid_", 2, task);
	}
	
	public static void saveFocusThumbnail(Activity activity, String name) {
		Bitmap thumbnail = null;
		FileOutputStream stream = null;
		try {
			HashMap settings = AppUtils2.loadCoverItem(activity, name);
			String fileName = (String)settings.get("file_name");
			// A missing media_type entry throws here and is swallowed by the outer catch.
			int mediaType = ((Integer)settings.get("media_type")).intValue();
			String sourcePath = AppConfig.hiddenFilesDir + "/" + fileName;
			String focusPath = AppConfig.coverCacheDir + "/focus_" + name + "_" + fileName;
			// The early return still runs the finally block, where both references are still null.
			if(AppUtils2.isFileExists(focusPath)) {
				return;
			}

			Bitmap source = null;
			if(mediaType != 2) {
				source = BitmapFactory.decodeFile(sourcePath, getDecodeOptions(activity, sourcePath));
			} else {
				source = getVideoFrame(activity, sourcePath);
			}

			try {
				// The EXIF read also runs for video sources; an IOException leaves the bitmap
				// unrotated.
				source = BitmapUtils.rotateBitmap(source, BitmapUtils.exifToDegrees((new ExifInterface(sourcePath)).getAttributeInt("Orientation", 1)));
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Both sides use photoWidth, so this crop is square, unlike saveMediaThumbnail.
			thumbnail = BitmapUtils.centerCropBitmap(new Matrix(), source, AppConfig.photoWidth, AppConfig.photoWidth, true);
			if(mediaType == 2) {
				drawOverlayIcon(activity, thumbnail, R.drawable.overlayIcon, thumbnail.getWidth() / 2 - AppConfig.iconSizeSmall / 2, thumbnail.getHeight() / 2 - AppConfig.iconSizeSmall / 2, AppConfig.iconSizeSmall);
			}

			// The old focus files are deleted before the new one is written, so the file saved
			// next survives.
			File[] files = (new File(AppConfig.coverCacheDir)).listFiles();

			// drop older focus images of the same item
			for(int index = 0; index < files.length; ++index) {
				if(files[index].getName().startsWith("focus_" + name + "_") && files[index].exists()) {
					files[index].delete();
				}
			}

			// Writes an 80 percent PNG and recycles only that scaled copy, so the thumbnail is
			// still usable below.
			saveScaledJpeg(activity, thumbnail, focusPath, true, true);
			// Reopening focusPath truncates the file written just above, so what remains is this
			// full-size JPEG at quality 70.
			stream = new FileOutputStream(new File(focusPath));
			if("XLARGE".equals(ScreenMetrics.getScreenBucket(activity))) {
				thumbnail.compress(CompressFormat.JPEG, 70, stream);
			} else {
				thumbnail.compress(CompressFormat.JPEG, 70, stream);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(thumbnail != null) {
				try {
					thumbnail.recycle();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if(stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}
	
	/**
	 * Divisor 1 makes the grid the full folderCellWidth; it is read back by loadNewGrid.
	 */
	public static void saveNewGrid(Context context, HashMap map, UploadTask task) {
		cacheGridImage(context, map, "new_grid_", 1, task);
	}

}
