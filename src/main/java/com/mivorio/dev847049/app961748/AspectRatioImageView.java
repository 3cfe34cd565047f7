/*
 * Sizes an ImageView so its drawable keeps its intrinsic width-to-height proportion. The
 * constructor reads the flags, ratios and ancestor id from layout attributes once. onMeasure takes
 * the spec sizes minus padding as the available content size and may shrink it to a fraction of a
 * named ancestor's size. Depending on the flags, it then derives one or both dimensions from the
 * drawable and hands exact specs to ImageView's own measuring. With no flag set, no drawable, or a
 * non-positive intrinsic size on the side used, the incoming specs pass through unchanged.
 */
package com.mivorio.dev847049.app961748;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to keep its drawable's intrinsic aspect ratio, optionally within a
 * fraction of an ancestor's size. The aspectAdjust attribute holds flags: bit 1 sizes by width,
 * bit 2 by height, 3 means both.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean adjustByWidth;
    private final boolean adjustByHeight;
    private final double widthRatio;
    private final double heightRatio;
    private final int referenceViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        adjustByWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1;
        adjustByHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2;
        // -1 marks "no reference view"; onMeasure skips the ancestor search on this value.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceViewId, -1);
        // Both ratios default to 1, and with both at 1 the ancestor search is skipped even when a
        // reference id is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // The spec mode is ignored and only the size is used, so these are content sizes once
        // padding is removed.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // Limit the available size to a fraction of the referenced ancestor's size
        if (referenceViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // Walks up from the direct parent and stops at the first ancestor whose id matches.
            for (View v = (View)this.getParent(); v != null; v = (View)v.getParent()) {
                if (v.getId() == referenceViewId) {
                    ViewGroup.LayoutParams params = v.getLayoutParams();
                    if (params != null) {
                        // A positive layout width or height in pixels is preferred. MATCH_PARENT
                        // and WRAP_CONTENT are negative, so they fall back to the measured size.
                        // Example: width 1000, widthRatio 0.5, horizontal padding 20 gives a limit
                        // of 480.
                        double width = (params.width > 0 ? params.width : v.getMeasuredWidth()) * widthRatio - paddingWidth;
                        double height = (params.height > 0 ? params.height : v.getMeasuredHeight()) * heightRatio - paddingHeight;
                        // A limit only ever shrinks the available size and is ignored when not
                        // positive.
                        if (width > 0 && maxWidth > width)
                            maxWidth = width;
                        if (height > 0 && maxHeight > height)
                            maxHeight = height;
                    }
                    break;
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (adjustByWidth && adjustByHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                if (w > 0 && h > 0) {
                    // The smaller scale makes both sides fit. Example: 400x300 available and a
                    // 200x100 drawable give scales 2 and 3. Scale 2 is used, giving 400x200 plus
                    // padding. Adding 0.5 before the int cast rounds to the nearest pixel.
                    double scale = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w * scale + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)(h * scale + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustByWidth) {
                double w = d.getIntrinsicWidth();
                if (w > 0) {
                    // The width spec is passed on unchanged, and the height follows from maxWidth,
                    // which may already be cut by the ancestor limit. Example: maxWidth 300 and a
                    // 200x100 drawable give a height of 150 plus vertical padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(0.5 + maxWidth * d.getIntrinsicHeight() / w) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustByHeight) {
                double h = d.getIntrinsicHeight();
                if (h > 0) {
                    // This mirrors the width-only case: the height spec stays as given, and the
                    // width is maxHeight times the drawable's width-to-height ratio plus
                    // horizontal padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + maxHeight * d.getIntrinsicWidth() / h) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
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
