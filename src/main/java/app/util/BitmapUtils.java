/*
 * Bitmap helpers for orientation and cropping: exifToDegrees turns an EXIF orientation tag into an
 * angle that rotateBitmap can apply, and centerCropBitmap scales and crops an image to a fixed
 * size. rotateBitmap recycles its input whenever it returns a new bitmap, so callers must use only
 * the returned one.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;

public abstract class BitmapUtils {
	/**
	 * Only the three pure rotations give a nonzero angle; flipped, transposed, normal or undefined
	 * tags return 0.
	 */
	public static int exifToDegrees(int exifOrientation) {
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}
		return 0;
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
		if (((rotation != 0) && (bitmap != null))) {
			Matrix matrix = new Matrix();
			matrix.setRotate(rotation, bitmap.getWidth() / 2f,
					bitmap.getHeight() / 2f);
			Bitmap b2 = Bitmap
					.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
							bitmap.getHeight(), matrix, true);
			// The input is recycled only when createBitmap returned a different object, since
			// recycling a returned input would destroy the result.
			if (bitmap != b2) {
				bitmap.recycle();
				bitmap = b2;
			}
		}
		return bitmap;
	}

	public static Bitmap centerCropBitmap(Matrix matrix, Bitmap b,
			int cropWidth, int cropHeight, boolean ignoreMargins) {
		Bitmap croppedBitmap = null;
		Matrix transMatrix = null;
		int horMargin = b.getWidth() - cropWidth;
		int verMargin = b.getHeight() - cropHeight;

		// 이미지가 crop 영역보다 작은 경우 : 새 bitmap의 가운데에 원본을 그린다.
		if (!ignoreMargins && (horMargin < 0 || verMargin < 0)) {
			croppedBitmap = Bitmap.createBitmap(cropWidth, cropHeight,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(croppedBitmap);
			// Example: a 100x300 image into 200x200 gives horMargin -100 and verMargin 100, so the
			// source rect is (0,50)-(100,250) and it is drawn at (50,0)-(150,200), centered with
			// empty sides.
			int x = (horMargin >= 0) ? horMargin / 2 : 0;
			int y = (verMargin >= 0) ? verMargin / 2 : 0;

			Rect srcRect = new Rect(x, y, (horMargin >= 0) ? (x + cropWidth)
					: (x + b.getWidth()), (verMargin >= 0) ? (y + cropHeight)
					: (y + b.getHeight()));

			x = (cropWidth - srcRect.width()) / 2;
			y = (cropHeight - srcRect.height()) / 2;

			Rect destRect = new Rect(x, y, cropWidth - x, cropHeight - y);

			canvas.drawBitmap(b, srcRect, destRect, null);
			return croppedBitmap;
		}

		float imageRatio = b.getWidth() / (float) b.getHeight();
		float cropRatio = cropWidth / (float) cropHeight;

		// 90% ~ 100% 크기인 경우에는 다시 resize할 필요가 없음.
		if (imageRatio > cropRatio) {
			float userScale = (cropHeight / (float) b.getHeight());
			if (userScale < 0.9f || userScale > 1.0f) {
				transMatrix = matrix;
				transMatrix.setScale(userScale, userScale);
			}
		} else {
			float userScale = (cropWidth / (float) b.getWidth());
			if (userScale < 0.9f || userScale > 1.0f) {
				transMatrix = matrix;
				transMatrix.setScale(userScale, userScale);
			}
		}
		Bitmap scaled = b;
		if (transMatrix != null) {
			scaled = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
					b.getHeight(), transMatrix, true);
		}

		verMargin = scaled.getHeight() - cropHeight;
		horMargin = scaled.getWidth() - cropWidth;
		// Margins are clamped to 0 for images smaller than the crop that reach here with
		// ignoreMargins set; createBitmap throws if the region runs past the source.
		int recycledX = Math.max(0 ,horMargin);
		int recycledY = Math.max(0 ,verMargin);

		croppedBitmap = Bitmap.createBitmap(scaled, recycledX / 2, recycledY / 2,
				cropWidth, cropHeight);
		if (scaled != b)
			scaled.recycle(); // resize 용으로 만든 중간 bitmap recycle.

		return croppedBitmap;
	}
}
