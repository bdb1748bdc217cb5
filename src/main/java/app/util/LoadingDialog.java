package app.util;

import android.app.ProgressDialog;
import android.content.Context;

import app.res.AppStrings;

/**
 * A ProgressDialog that always uses AppStrings.dialogTheme.
 */
public class LoadingDialog extends ProgressDialog{

	public LoadingDialog(Context context) {
		super(context, AppStrings.dialogTheme);
	}

}
