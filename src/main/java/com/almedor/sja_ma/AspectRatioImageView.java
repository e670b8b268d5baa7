/*
 * Measures an ImageView so its drawable keeps its own aspect ratio. A flag read from XML
 * attributes decides whether height follows the given width, width follows the given height, or
 * both scale to fit. Before that, the space left after padding can be capped to a fraction of a
 * chosen ancestor's size, found by walking up the parent chain by id. onMeasure works out the
 * target size and hands exact specs to ImageView.onMeasure. It passes the original specs through
 * when there is no drawable, no usable intrinsic size or no flag.
 */
package com.almedor.sja_ma;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Custom view: image view that sizes itself to keep the aspect ratio of its
 * drawable.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean scaleHeightByWidth;
	private final boolean scaleWidthByHeight;
	/**
	 * A value of -1 means no ancestor cap. The cap is also skipped while both ratios keep their
	 * default of 1, even if an id is set.
	 */
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * All attributes are read once here into final fields, so the fit mode and ratios cannot
	 * change for the life of the view.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 0x1 of aspectFit derives height from width and bit 0x2 derives width from height.
		// With both set, the drawable is fitted inside the available box.
		this.scaleHeightByWidth = ((a.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 0x1) == 0x1);
		this.scaleWidthByHeight = ((a.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 0x2) == 0x2);
		this.ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int padWidth = getPaddingLeft() + getPaddingRight();
		int padHeight = getPaddingTop() + getPaddingBottom();
		// This is the space left for the drawable itself, and it goes negative when the padding
		// exceeds the spec size.
		double availWidth = MeasureSpec.getSize(widthMeasureSpec) - padWidth;
		double availHeight = MeasureSpec.getSize(heightMeasureSpec) - padHeight;

		if (ratioParentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			// optional scaling by width or height of some ancestor view:
			ViewParent parent = getParent();
			View ratioParent = null;
			// Walk up until an ancestor with the id is found. A null parent, or the window's root
			// that is not a View, ends the walk with ratioParent null, and no cap is applied.
			do {
				ratioParent = parent instanceof View ? (View) parent : null;
				if (ratioParent != null) {
					if (ratioParent.getId() == ratioParentId)
						break;
					parent = ratioParent.getParent();
				}
			} while (ratioParent != null);

			if (ratioParent != null) {
				ViewGroup.LayoutParams params = ratioParent.getLayoutParams();
				if (params != null) {
					// A positive layout width is a fixed size. MATCH_PARENT and WRAP_CONTENT are
					// negative, so the ancestor's last measured width is used instead; that is 0
					// before the ancestor is measured, and then no cap applies. Example: ancestor
					// width 400, widthRatio 0.5 and padding 20 give a cap of 180, so an available
					// width of 280 shrinks to 180.
					double scaledWidth = (params.width > 0 ? params.width
							: ratioParent.getMeasuredWidth()) * widthRatio;
					scaledWidth -= padWidth;
					double scaledHeight = (params.height > 0 ? params.height
							: ratioParent.getMeasuredHeight()) * heightRatio;
					scaledHeight -= padHeight;

					if (scaledWidth > 0)
						if (availWidth > scaledWidth)
							availWidth = scaledWidth;
					if (scaledHeight > 0)
						if (availHeight > scaledHeight)
							availHeight = scaledHeight;
				}
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
			if (scaleHeightByWidth && scaleWidthByHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				// Fits the drawable inside the box using the smaller scale. Example: 300 by 200
				// available and a 100 by 50 drawable give scaleX 3 and scaleY 4, so scale 3 and a
				// size of 300 by 150 plus padding, rounded half up, both EXACTLY.
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					double scaleX = Math.abs(availWidth / intrinsicWidth);
					double scaleY = Math.abs(availHeight / intrinsicHeight);
					double scale = Math.min(scaleX, scaleY);
					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int) (intrinsicWidth * scale + 0.5) + padWidth,
							MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (intrinsicHeight
									* scale + 0.5)
									+ padHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (scaleHeightByWidth) {
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// Only the height spec is replaced and the width spec passes through
					// unchanged. An ancestor cap on the width therefore changes the derived height
					// but not the measured width. Example: width 300 with a 200 by 100 drawable
					// gives height 150.
					double width = availWidth;
					double height = width * d.getIntrinsicHeight() / intrinsicWidth;
					super.onMeasure(widthMeasureSpec, MeasureSpec
							.makeMeasureSpec(
									(int) (height + 0.5) + padHeight,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (scaleWidthByHeight) {
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					// Mirrors the branch above: the height spec is kept and the width is derived.
					double height = availHeight;
					double width = height * d.getIntrinsicWidth()
							/ intrinsicHeight;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int) (width + 0.5) + padWidth,
									MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
