/*
 * Sizes an ImageView so its content keeps the drawable's aspect ratio, using attributes read once
 * in the constructor. onMeasure starts from the space the measure specs offer, minus padding, and
 * can cap it by a fraction of a chosen ancestor's size. It then derives one or both dimensions
 * from the drawable's intrinsic size and passes exact specs to ImageView. Measurement falls
 * through to ImageView unchanged when there is no drawable, no match flag, or no positive
 * intrinsic size on the side that is needed.
 */
package com.jalvomex.nadadering.doraemon;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // matchSize is a bit set: bit 1 matches the width and bit 2 the height, so 3 sets both and
        // the default 0 sets neither.
        matchWidth = (a.getInt(R.styleable.AspectRatioImageView_matchSize, 0) & 1) == 1;
        matchHeight = (a.getInt(R.styleable.AspectRatioImageView_matchSize, 0) & 2) == 2;
        // -1 means no ancestor is named, and that turns the ancestor cap off.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        
        // These sizes come from the specs whatever their mode, less padding; a spec of size 0
        // becomes negative once padding is taken off.
        double useW = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double useH = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // Limit the usable size to a ratio of the size of the ancestor with the given id
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // The walk stops at the first ancestor with a matching id, even when that ancestor has
            // no layout params, or at the window's root, whose parent is not a view.
            View aParent = getParent() instanceof View ? (View) getParent() : null;
            while (aParent != null) {
                if (aParent.getId() == parentId) {
                    ViewGroup.LayoutParams lp = aParent.getLayoutParams();
                    if (lp != null) {
                        // An explicit positive layout size wins; for match_parent or wrap_content
                        // the ancestor's measured size from its last measure pass is used instead.
                        double pw = (lp.width > 0) ? lp.width : aParent
                                .getMeasuredWidth();
                        double ph = (lp.height > 0) ? lp.height : aParent
                                .getMeasuredHeight();
                        // Example: ancestor width 400, widthRatio 0.5 and horizontal padding 20
                        // give pw = 180, so a usable width of 300 is cut to 180.
                        pw = pw * widthRatio - paddingWidth;
                        ph = ph * heightRatio - paddingHeight;
                        
                        // The cap only ever shrinks the size; a non-positive result, or one larger
                        // than the space already offered, leaves the size as it was.
                        if (pw > 0 && useW > pw) {
                            useW = pw;
                        }
                        if (ph > 0 && useH > ph) {
                            useH = ph;
                        }
                    }
                    break;
                }
                aParent = aParent.getParent() instanceof View ? (View) aParent.getParent() : null;
            }
        }

        final Drawable d = getDrawable();

        if (d != null) {
            if (matchWidth && matchHeight) {
                double iw = d.getIntrinsicWidth();
                double ih = d.getIntrinsicHeight();
                if (iw > 0 && ih > 0) {
                    // Both sides scale by the smaller factor so the drawable fits inside the box;
                    // usable 300x200 with a 100x50 drawable gives r = min(3, 4) = 3 and content of
                    // 300x150. Math.abs keeps r non-negative when padding has made a usable size
                    // negative.
                    double r = Math.min(Math.abs(useW/iw), Math.abs(useH/ih));
                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    iw = iw * r + 0.5;
                    ih = ih * r + 0.5;
                    // Both specs become EXACTLY, so the mode the parent asked for is not kept.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) iw + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) ih + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            
            } else if (matchWidth) {
                double iw = d.getIntrinsicWidth();
                if (iw > 0) {
                    double ih = d.getIntrinsicHeight();
                    // Height follows width: usable width 300 with a 200x100 drawable gives h =
                    // 150, and the width spec passes through unchanged.
                    double h = useW * ih / iw;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (h + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeight) {
                double ih = d.getIntrinsicHeight();
                if (ih > 0) {
                    double iw = d.getIntrinsicWidth();
                    // This mirrors the width case: usable height 150 with a 200x100 drawable gives
                    // w = 300, and the height spec passes through.
                    double w = useH * iw / ih;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w + 0.5) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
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

    /**
     * Set once from attributes; the ratios default to 1, and the ancestor cap applies only when at
     * least one ratio differs from 1.
     */
    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;
}
