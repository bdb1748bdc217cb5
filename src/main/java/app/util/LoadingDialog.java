package app.util;

import android.app.ProgressDialog;
import android.content.Context;

import com.meltevel.gallerylocklite.R;

/**
 * A ProgressDialog that always uses R.style.dialogTheme.
 */
public class LoadingDialog extends ProgressDialog{

	public LoadingDialog(Context context) {
		super(context, R.style.dialogTheme);
	}

}
