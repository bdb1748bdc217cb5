/*
 * A compound button that inflates the image_text_button layout into itself and fills its icon and
 * text views from the image_text_button attributes. The constructor copies the attributes into
 * fields and recycles the typed array before setupViews applies them.
 */
package com.meltevel.gallerylocklite.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltevel.gallerylocklite.R;

public class ImageTextButton extends LinearLayout {
	
	 private int iconRes = 0;
	 private int iconWidth = 0;
	 private int iconHeight = 0;
	 private int textRes = 0;
	 private int textColor = 0;
	 private float textSize = 0;
	
	public ImageTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.image_text_button);
		iconRes = a.getResourceId( R.styleable.image_text_button_icon, 0);
		iconWidth = a.getDimensionPixelSize(R.styleable.image_text_button_iconWidth, 0);
		iconHeight = a.getDimensionPixelSize(R.styleable.image_text_button_iconHeight, 0);
		textRes = a.getResourceId( R.styleable.image_text_button_text, 0);
		// This is a colour resource id, not a colour value. It defaults to R.color.button_text,
		// and setupViews resolves it with getColor.
		textColor = a.getResourceId(R.styleable.image_text_button_textColor, R.color.button_text);
		textSize = a.getDimension(R.styleable.image_text_button_textSize, 15f);
		a.recycle();
		
		setupViews( context );
		
	}
	
	private void setupViews( Context context ) {
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Because the layout is attached to this button, inflate returns the button itself, and
		// the lookups below search its new children.
		LinearLayout view = (LinearLayout)inflater.inflate( R.layout.image_text_button, this, true);
		
		ImageView iconImage = (ImageView) view.findViewById( R.id.icon );
		
		// The icon keeps the layout's size unless both the width and height attributes are
		// non-zero.
		if( iconWidth != 0 && iconHeight != 0 ) {
			
			LayoutParams params = (LayoutParams) iconImage.getLayoutParams();
			params.width = iconWidth;
			params.height = iconHeight;
			iconImage.setLayoutParams(params);
			
		}
		
		iconImage.setImageResource(iconRes);
		
		TextView textView = (TextView) view.findViewById(R.id.text);
		textView.setText(textRes);
		textView.setTextColor( getResources().getColor(textColor) );
		
	}

}
