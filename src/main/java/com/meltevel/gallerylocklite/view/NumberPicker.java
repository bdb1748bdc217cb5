package com.meltevel.gallerylocklite.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Number wheel of the folder dialog (the folder's position): a platform NumberPicker that takes
 * its value with setCurrent and gives it back as text.
 */
public class NumberPicker extends android.widget.NumberPicker {

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMinValue(0);
		setMaxValue(999);
		setWrapSelectorWheel(false);
	}

	public void setCurrent(int current) {
		if (current > getMaxValue()) {
			setMaxValue(current);
		}
		setValue(current);
	}

	public String getTextValue() {
		return String.valueOf(getValue());
	}
}
