/*
 * Sizes an ImageView so its content box follows the drawable's intrinsic aspect ratio. The
 * constructor reads the layout attributes once into final fields. onMeasure starts from the
 * incoming measure specs minus padding and can cap that space by a fraction of a chosen ancestor's
 * size. It then turns the result into EXACTLY specs derived from the drawable and hands them to
 * ImageView's own measuring.
 */
package com.bradador.farruko;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/** Extension of Android ImageView class which sizes itself to keep the aspect ratio of its drawable.
 *  The width, the height or both can be derived from the drawable's intrinsic size, optionally bounded
 *  by a fraction of the size of a given ancestor view.
 */
public class AspectRatioImageView extends ImageView {

	/* XML attributes */
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	/* Constructors */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// matchSides is a bit set where bit 0x1 turns on width matching and bit 0x2 height
		// matching, so a value of 3 enables both and 0 leaves plain ImageView sizing.
		matchWidth = (a.getInt(R.styleable.AspectRatioImageView_matchSides, 0) & 0x1) == 0x1;
		matchHeight = (a.getInt(R.styleable.AspectRatioImageView_matchSides, 0) & 0x2) == 0x2;
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		// Both ratios default to 1, and with both at 1 onMeasure skips the ancestor lookup
		// entirely, so parentId alone has no effect.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_parentWidthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_parentHeightRatio, 1f);
		a.recycle();
	}

	/* Overrides */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int horizontalPaddingSize = getPaddingLeft() + getPaddingRight();
		int verticalPaddingSize = getPaddingTop() + getPaddingBottom();

		// This is the space for the drawable itself, without padding; padding is added back when
		// the final specs are built.
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPaddingSize;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPaddingSize;

		// Handle width/height ratio of specified parent view, if applicable.
		if (parentId != View.NO_ID && (widthRatio != 1f || heightRatio != 1f)) {
			ViewParent vparent = getParent();
			// Walks up the hierarchy until it reaches the ancestor whose id is parentId. Only the
			// first match is used, and if no ancestor matches the available space is left
			// unchanged.
			while (vparent != null && vparent instanceof View) {
				View parent = (View) vparent;
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						// An explicit positive layout size wins; otherwise the ancestor's last
						// measured size is used. For example, a width of 600 with ratio 0.5 and 20
						// px of horizontal padding gives 280.
						double parentWidth = params.width > 0 ? params.width : parent.getMeasuredWidth();
						parentWidth *= widthRatio;
						parentWidth -= horizontalPaddingSize;
						double parentHeight = params.height > 0 ? params.height : parent.getMeasuredHeight();
						parentHeight *= heightRatio;
						parentHeight -= verticalPaddingSize;
						// The ancestor can only narrow the space: a result that is not positive,
						// or one larger than the spec allows, is ignored.
						if (parentWidth > 0 && availableWidth > parentWidth) {
							availableWidth = parentWidth;
						}
						if (parentHeight > 0 && availableHeight > parentHeight) {
							availableHeight = parentHeight;
						}
					}
					break;
				}
				vparent = parent.getParent();
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (matchWidth && matchHeight) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				// Intrinsic sizes of 0 or below, which drawables without a natural size report,
				// fall back to default ImageView measuring.
				if (drawableWidth > 0 && drawableHeight > 0) {
					// The smaller scale fits the drawable inside both bounds. For 300x400
					// available and a 100x50 drawable, scale = min(3, 8) = 3, giving 300x150 plus
					// padding; adding 0.5 before the int cast rounds to the nearest pixel.
					double scale = Math.min(Math.abs(availableWidth / drawableWidth), Math.abs(availableHeight / drawableHeight));
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(((int) (drawableWidth * scale + 0.5)) + horizontalPaddingSize, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(((int) (drawableHeight * scale + 0.5)) + verticalPaddingSize, MeasureSpec.EXACTLY)
					);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (matchWidth) {
				double drawableWidth = drawable.getIntrinsicWidth();
				if (drawableWidth > 0) {
					double drawableHeight = drawable.getIntrinsicHeight();
					// Height follows the available width and the drawable's ratio, so 200
					// available with a 100x50 drawable gives 100. The width spec is passed on
					// unchanged.
					double targetHeight = availableWidth * drawableHeight / drawableWidth;
					super.onMeasure(widthMeasureSpec, MeasureSpec
						.makeMeasureSpec(((int) (targetHeight + 0.5)) + verticalPaddingSize, MeasureSpec.EXACTLY)
					);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (matchHeight) {
				double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0) {
					double drawableWidth = drawable.getIntrinsicWidth();
					// Width follows the available height times the drawable's width-to-height
					// ratio, and the height spec is passed on unchanged.
					double targetWidth = availableHeight * drawableWidth / drawableHeight;
					super.onMeasure(MeasureSpec
							.makeMeasureSpec(((int) (targetWidth + 0.5)) + horizontalPaddingSize, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
}
