/*
 * Draws a list of overlay drawables over an optional bitmap background. Callers register drawables
 * with addDrawable; each onDraw then visits them in the order they were added, skips any whose
 * canDraw returns false, and passes the canvas and the ContextProvider from the constructor to the
 * rest.
 */
package com.dalvotix.dxcharts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;

import java.util.ArrayList;

class OverlayView extends View{
	
	private ContextProvider context;
	private BitmapDrawable backgroundBitmap;
	
	public OverlayView(ContextProvider context) {
		super(context.getContext());
		this.context = context;
	}
	private ArrayList<OverlayDrawableInterface> drawables = new ArrayList<OverlayDrawableInterface>();
	
	public void addDrawable(OverlayDrawableInterface drawable) {
		drawables.add(drawable);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (OverlayDrawableInterface item : drawables) {
			if(item.canDraw()){
				item.draw(canvas, context);
			}
		}		
	}
	

	public void setBackgroundBitmap(Bitmap bitmap) {
		// A null bitmap yields a null drawable, which clears the background.
		backgroundBitmap = bitmap != null ? new BitmapDrawable(getContext().getResources(), bitmap) : null;
		// Above JELLY_BEAN setBackground is used; otherwise the older setBackgroundDrawable
		// applies the same drawable.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN){
			setBackground(backgroundBitmap);
		}
		else{
			setBackgroundDrawable(backgroundBitmap);
		}
	}
}
