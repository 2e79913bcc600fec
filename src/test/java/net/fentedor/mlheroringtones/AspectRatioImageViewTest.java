/*
 * Checks how AspectRatioImageView measures itself from its drawable's aspect ratio when its
 * attributes are built at run time. The view() helper builds the attribute set, creates the view
 * in a Robolectric activity and gives it a 200 x 100 bitmap. Each test then measures with one side
 * exact and the other unspecified, and reads back the measured sizes. The second test also puts
 * the view inside a two-level FrameLayout tree, so that the parentId attribute has an ancestor to
 * find.
 */
package net.fentedor.mlheroringtones;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * widthRatio and parentId are added as a pair; when widthRatio is null, parentId is never set,
     * even if a value is passed.
     */
    private AspectRatioImageView view(String fixMask, String widthRatio, String parentId) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fixMask, fixMask);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.parentId, parentId);
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        // A 200 x 100 drawable: width is twice the height.
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // Matching the target density to the bitmap's own density keeps the intrinsic size at 200
        // x 100 on any test screen density, so the expected sizes below don't scale.
        drawable.setTargetDensity(drawable.getBitmap().getDensity());
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    /**
     * A size of 0 with UNSPECIFIED leaves that side for the view to derive from the drawable's
     * ratio.
     */
    private static int unspecified() {
        return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    @Test
    public void fixedWidthMeasuresHeightFromTheDrawableRatio() {
        AspectRatioImageView view = view("width", null, null);
        // With the width fixed at 300, the height is 300 * 100 / 200 = 150.
        view.measure(exactly(300), unspecified());
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void fixedHeightAndAncestorCappedWidth() {
        AspectRatioImageView byHeight = view("height", null, null);
        // With the height fixed at 60, the width is 60 * 200 / 100 = 120.
        byHeight.measure(unspecified(), exactly(60));
        assertEquals(120, byHeight.getMeasuredWidth());
        assertEquals(60, byHeight.getMeasuredHeight());

        // The ancestor is 400 px wide and the ratio 0.5, so the available width is capped at 200.
        FrameLayout ancestor = new FrameLayout(activity);
        // This id is what the "@android:id/icon" parentId value below refers to.
        ancestor.setId(android.R.id.icon);
        // The ancestor is never measured or laid out, so its 400 px width can come only from these
        // layout params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout middle = new FrameLayout(activity);
        ancestor.addView(middle);
        AspectRatioImageView capped = view("width", "0.5", "@android:id/icon");
        middle.addView(capped);
        // The exact 1000 is capped at 400 * 0.5 = 200, and the height is then 200 * 100 / 200 =
        // 100.
        capped.measure(exactly(1000), unspecified());
        assertEquals(100, capped.getMeasuredHeight());
    }
}
