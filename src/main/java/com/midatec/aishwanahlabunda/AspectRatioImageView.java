/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio, using XML attributes read
 * once in the constructor. A flag value picks the mode: with bit 1 the width from the parent is
 * kept and the height follows, with bit 2 the reverse, and with both the drawable is scaled to fit
 * inside the available box. Before scaling, the available content size can be capped by a fraction
 * of an ancestor found by id. With neither bit, no drawable or no intrinsic size, measuring is
 * left to ImageView.
 */
package com.midatec.aishwanahlabunda;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

// Modifica la dimensione della view per rispettare un rapporto specifico
public class AspectRatioImageView extends ImageView {
	
	/**
	 * Set from bit 2 of the flag attribute; makes onMeasure derive the width from the height.
	 */
	private final boolean keepHeightRatio;
	/**
	 * Set from bit 1 of the flag attribute; makes onMeasure derive the height from the width.
	 */
	private final boolean keepWidthRatio;
	/**
	 * Id of the ancestor whose size caps the available space; -1 when the attribute is absent,
	 * which turns the cap off.
	 */
	private final int targetViewId;
	/**
	 * Fraction of the target ancestor's width this view may use, default 1.0; the cap is applied
	 * only when this or heightRatio differs from 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The TypedArray indexes are positions in R.styleable.AspectRatioImageView.
		// Index 0 holds the flag bits, so a value of 3 selects both ratios.
		int ratioProportions = a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0);
		// Masking keeps each bit independent: a flag of 1 sets only keepWidthRatio and 2 only
		// keepHeightRatio.
		keepWidthRatio = (ratioProportions & 0x00000001) == 1;
		keepHeightRatio = (ratioProportions & 0x00000002) == 2;
		targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetView, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// Returns the TypedArray to the framework's pool, so no reads may follow.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		if(keepWidthRatio && keepHeightRatio){
			int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
			int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
			// Content area left after padding; a 500 px spec with 20 px padding on each side gives
			// 460.
			double desiredWidth = (double)(widthSize - horizontalPadding);
			double desiredHeight = (double)(heightSize - verticalPadding);
			
			// The size available is limited by a fraction of the target ancestor's size
			if(targetViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)){
				ViewParent parent = this.getParent();
				// Walks up the parents until the view with targetViewId is found; if none matches,
				// the loop ends at a null parent and the sizes stay as computed above.
				while(parent != null){
					View ancestor = (View) parent;
					if(ancestor.getId() == targetViewId){
						ViewGroup.LayoutParams lp;
						if((lp = ancestor.getLayoutParams()) != null){
							double targetWidth, targetHeight;
							// A positive layout width is a fixed pixel size; MATCH_PARENT (-1) and
							// WRAP_CONTENT (-2) are negative, so the ancestor's last measured
							// width is used instead.
							if(lp.width > 0)
								targetWidth = lp.width;
							else
								targetWidth = ancestor.getMeasuredWidth();
							// Example: an ancestor 1000 px wide, widthRatio 0.5 and 40 px
							// horizontal padding leave 460 px for the content.
							targetWidth = (targetWidth * widthRatio) - horizontalPadding;
							if(lp.height > 0)
								targetHeight = lp.height;
							else
								targetHeight = ancestor.getMeasuredHeight();
							targetHeight = (targetHeight * heightRatio) - verticalPadding;
							// The cap only ever lowers the size, and a zero or negative cap, such
							// as from an ancestor not yet measured, is ignored.
							if(targetWidth > 0 && desiredWidth > targetWidth)
								desiredWidth = targetWidth;
							if(targetHeight > 0 && desiredHeight > targetHeight)
								desiredHeight = targetHeight;
						}
						break;
					}
					parent = ancestor.getParent();
				}
			}
			
			Drawable d = this.getDrawable();
			if(d != null){
				// Drawables without an intrinsic size report -1, which fails the positive test
				// below and falls back to ImageView's own measuring.
				double iW = (double)(d.getIntrinsicWidth());
				double iH = (double)(d.getIntrinsicHeight());
				
				if(iW > 0 && iH > 0){
					
					// Takes the smaller scale so the image fits both limits. Example: a 300x400
					// box and a 100x50 drawable give scales 3 and 8, so 3 yields 300x150 content.
					double desiredRatio = Math.min(Math.abs(desiredWidth / iW), Math.abs(desiredHeight / iH));
					// Adding 0.5 before the int cast rounds to the nearest pixel; padding is added
					// back and both specs are EXACTLY so ImageView takes this size as given.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)((desiredRatio * iW) + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)((desiredRatio * iH) + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				}
				else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else if(keepWidthRatio){
			int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
			int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
			double desiredWidth = (double)(widthSize - horizontalPadding);
			double desiredHeight = (double)(heightSize - verticalPadding);
			
			// The size available is limited by a fraction of the target ancestor's size
			if(targetViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)){
				// Same ancestor cap as in the two-ratio branch, so the width used below never
				// exceeds the ancestor's fraction.
				ViewParent parent = this.getParent();
				while(parent != null){
					View ancestor = (View) parent;
					if(ancestor.getId() == targetViewId){
						ViewGroup.LayoutParams lp;
						if((lp = ancestor.getLayoutParams()) != null){
							double targetWidth, targetHeight;
							if(lp.width > 0)
								targetWidth = lp.width;
							else
								targetWidth = ancestor.getMeasuredWidth();
							targetWidth = (targetWidth * widthRatio) - horizontalPadding;
							if(lp.height > 0)
								targetHeight = lp.height;
							else
								targetHeight = ancestor.getMeasuredHeight();
							targetHeight = (targetHeight * heightRatio) - verticalPadding;
							if(targetWidth > 0 && desiredWidth > targetWidth)
								desiredWidth = targetWidth;
							if(targetHeight > 0 && desiredHeight > targetHeight)
								desiredHeight = targetHeight;
						}
						break;
					}
					parent = ancestor.getParent();
				}
			}
			
			Drawable d = this.getDrawable();
			if(d != null){
				double iW = (double)(d.getIntrinsicWidth());
				double iH = (double)(d.getIntrinsicHeight());
				
				// Height follows width: desiredWidth 200 with a 400x300 drawable gives 150 plus
				// vertical padding, while the incoming width spec is passed on unchanged.
				if(iW > 0)
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(((desiredWidth * iH) / iW) + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else if(keepHeightRatio){
			int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
			int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
			double desiredWidth = (double)(widthSize - horizontalPadding);
			double desiredHeight = (double)(heightSize - verticalPadding);
			
			// The size available is limited by a fraction of the target ancestor's size
			if(targetViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)){
				// Same ancestor cap again, here limiting the height used below.
				ViewParent parent = this.getParent();
				while(parent != null){
					View ancestor = (View) parent;
					if(ancestor.getId() == targetViewId){
						ViewGroup.LayoutParams lp;
						if((lp = ancestor.getLayoutParams()) != null){
							double targetWidth, targetHeight;
							if(lp.width > 0)
								targetWidth = lp.width;
							else
								targetWidth = ancestor.getMeasuredWidth();
							targetWidth = (targetWidth * widthRatio) - horizontalPadding;
							if(lp.height > 0)
								targetHeight = lp.height;
							else
								targetHeight = ancestor.getMeasuredHeight();
							targetHeight = (targetHeight * heightRatio) - verticalPadding;
							if(targetWidth > 0 && desiredWidth > targetWidth)
								desiredWidth = targetWidth;
							if(targetHeight > 0 && desiredHeight > targetHeight)
								desiredHeight = targetHeight;
						}
						break;
					}
					parent = ancestor.getParent();
				}
			}
			
			Drawable d = this.getDrawable();
			if(d != null){
				double iW = (double)(d.getIntrinsicWidth());
				double iH = (double)(d.getIntrinsicHeight());
				
				// Width follows height: desiredHeight 150 with a 400x300 drawable gives 200 plus
				// horizontal padding, while the incoming height spec is passed on unchanged.
				if(iH > 0)
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(((desiredHeight * iW) / iH) + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
