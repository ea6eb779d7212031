/*
 * Lays out children like a RelativeLayout but paints its background colour as a drawable with
 * rounded corners. The starting colour comes from the layout's android background attribute.
 */
package com.be.commotion.util;

import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RoundedRelativeLayout extends RelativeLayout {

	PaintDrawable drawable;
	int radius = 7; //TODO: Make it attribute of the container;
	int currentColor = 0;
	Context context;

	public RoundedRelativeLayout(Context context, AttributeSet attributes) {
		super(context, attributes);
		this.context = context;
		final int color = attributes.getAttributeIntValue("http://schemas.android.com/apk/res/android", "background", -1);
		setBackgroundColor(color);		
	}
	
	@Override
	public void setBackgroundColor(int color){		
		// Skips rebuilding when the colour is unchanged. Because currentColor starts at 0, a
		// request for colour 0 does nothing until another colour has been set.
		if(currentColor != color){						
			currentColor = color;
			drawable = new PaintDrawable();
			drawable.getPaint().setColor(color);
			drawable.setCornerRadius(radius);
			this.setBackgroundDrawable(drawable);					
		}		
	}
	
}
