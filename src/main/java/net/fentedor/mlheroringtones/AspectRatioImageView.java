/*
 * Sizes an ImageView so its content keeps the drawable's intrinsic aspect ratio along the axes
 * that layout attributes mark as fixed. The constructor reads a fix mask, an ancestor view id and
 * two ratios. onMeasure takes the space left after padding and may cap it by a fraction of that
 * ancestor's size. It then hands EXACTLY specs for the derived size to ImageView's own measuring,
 * or falls back to it unchanged.
 */
package net.fentedor.mlheroringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * fixWidth keeps the incoming width spec and derives the height from the drawable. fixHeight
     * does the reverse. Both together fit the drawable inside the available box.
     */
    private final boolean fixWidth;
    private final boolean fixHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);

        TypedArray attrs;

        attrs = context.obtainStyledAttributes(attributeSet, ViewAttrs.StyleableAttrs.AspectRatioImageView, defaultStyle, 0);

        // Bit 1 sets fixWidth and bit 2 sets fixHeight, so a mask of 3 fixes both axes and 0 fixes
        // neither.
        final int fixMask = attrs.getInt(0, 0);

        this.fixWidth = (fixMask & 1) == 1;
        this.fixHeight = (fixMask & 2) == 2;
        // Attributes are read by index into the styleable array. A parentId of View.NO_ID means no
        // ancestor is used.
        this.parentId = attrs.getResourceId(2, View.NO_ID);
        // Ratios default to 1.0. When both stay at 1.0, onMeasure skips the ancestor lookup even
        // if parentId is set.
        this.widthRatio = attrs.getFloat(3, 1.0f);
        this.heightRatio = attrs.getFloat(1, 1.0f);

        attrs.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int dw = getPaddingLeft() + getPaddingRight();
        final int dh = getPaddingTop() + getPaddingBottom();

        double aw = (double) MeasureSpec.getSize(widthMeasureSpec) - dw;
        double ah = (double) MeasureSpec.getSize(heightMeasureSpec) - dh;

        double parentWidth;
        double parentHeight;

        ViewGroup.LayoutParams lp;

        if (parentId != View.NO_ID && ( widthRatio != 1.0d || heightRatio != 1.0d )) {
            // We're relative to another View. Search among ancestors for that View.

            ViewParent vp = getParent();
            // Walks up until it finds the view with parentId, or reaches a parent that is not a
            // View, such as the view root.
            while (vp != null) {
                if (vp instanceof View) {
                    View v = (View) vp;

                    if (v.getId() == parentId) {
                        // Got it!
                        lp = v.getLayoutParams();
                        if (lp != null) {
                            // Use the fixed width if the View specifies one, else its measured width.
                            if (lp.width > 0) {
                                // Only a positive layout width counts as fixed, which excludes
                                // MATCH_PARENT, WRAP_CONTENT and 0.
                                parentWidth = lp.width;
                            } else {
                                parentWidth = v.getMeasuredWidth();
                            }
                            // For an ancestor 400 px wide, widthRatio 0.5 and 20 px of horizontal
                            // padding, the cap is 400 × 0.5 − 20 = 180.
                            parentWidth *= widthRatio;
                            parentWidth -= dw;

                            if (lp.height > 0) {
                                // If that View specifies a fixed height, use it instead.
                                parentHeight = lp.height;
                            } else {
                                parentHeight = v.getMeasuredHeight();
                            }
                            parentHeight *= heightRatio;
                            parentHeight -= dh;

                            // The caps only shrink the available size and never grow it. A cap of
                            // zero or less is ignored.
                            if (parentHeight > 0) {
                                ah = ah > parentHeight ? parentHeight : ah;
                            }
                            if (parentWidth > 0) {
                                aw = aw > parentWidth ? parentWidth : aw;
                            }
                        }
                        break;
                    } else {
                        vp = vp.getParent();
                    }
                } else {
                    break;
                }
            }
        }

        // Get the Drawable that will be displayed in this View.
        final Drawable dr = getDrawable();
        if (dr != null) {
            // Constrain the dimension that isn't fixed.
            if (fixWidth && fixHeight) {
                double cw = (double) dr.getIntrinsicWidth();
                double ch = (double) dr.getIntrinsicHeight();

                if (cw > 0 && ch > 0 ) {
                    // Scale the drawable as we want on both axes, but maintain its aspect ratio.
                    double rw = Math.abs(aw / cw);
                    double rh = Math.abs(ah / ch);

                    // The smaller ratio keeps the drawable inside both limits. A 200×100 drawable
                    // with 300×300 available gives rw 1.5, rh 3 and scale 1.5, so the content is
                    // 300×150 before padding is added back. Adding 0.5 before the int cast rounds
                    // to the nearest pixel.
                    final double scale = Math.min(rw, rh);

                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (cw * scale + 0.5)) + dw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) (ch * scale + 0.5)) + dh, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (fixWidth) {
                double cw = (double) dr.getIntrinsicWidth();

                // The width spec passes through while the height comes from aw, so an ancestor
                // width cap changes only the height. For example, aw 300 with a 200×100 drawable
                // gives a height of 150 plus vertical padding.
                if (cw > 0 ) {
                    // Maintain the aspect ratio of the drawable.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (aw * dr.getIntrinsicHeight() / cw + 0.5)) + dh, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (fixHeight) {
                double ch = (double) dr.getIntrinsicHeight();

                if (ch > 0 ) {
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (ah * dr.getIntrinsicWidth() / ch + 0.5)) + dw, MeasureSpec.EXACTLY), heightMeasureSpec );
                    return;
                }
            }
        }
        // Reached with no drawable, no fixed axis, or an intrinsic size that is not positive.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
