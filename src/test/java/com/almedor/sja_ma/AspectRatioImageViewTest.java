/*
 * Measures AspectRatioImageView holding a fixed 200 x 100 drawable under AT_MOST specs and checks
 * the size that each aspectFit value gives. It then checks the width cap taken from an ancestor
 * named by ratioParent, as the share given by widthRatio.
 */
package com.almedor.sja_ma;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 14: the view's size follows its drawable's aspect ratio, capped by an ancestor's share.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Builds a view with aspectFit set to fit. The more argument holds pairs of an attribute id
     * written as a decimal string and its value, so the loop steps by two.
     */
    private AspectRatioImageView view(String fit, String... more) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.aspectFit, fit);
        for (int i = 0; i < more.length; i += 2) {
            attrs.addAttribute(Integer.parseInt(more[i]), more[i + 1]);
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        // a 200 x 100 drawable
        view.setImageDrawable(new ShapeDrawable() {
            @Override
            public int getIntrinsicWidth() {
                return 200;
            }

            @Override
            public int getIntrinsicHeight() {
                return 100;
            }
        });
        return view;
    }

    /**
     * AT_MOST lets the view pick any size up to the bounds, so the measured size shows what it
     * worked out from the ratio.
     */
    private static void measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void sizesFromWidthHeightOrBoth() {
        // A width of 300 with the drawable's 2:1 ratio gives a height of 300 * 100 / 200 = 150. A
        // height of 60 gives a width of 60 * 200 / 100 = 120. In a 300 x 300 box the width fills
        // and the height is 150.
        AspectRatioImageView byWidth = view("height");
        measure(byWidth, 300, 1000);
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = view("width");
        measure(byHeight, 1000, 60);
        assertEquals(120, byHeight.getMeasuredWidth());

        AspectRatioImageView fit = view("height|width");
        measure(fit, 300, 300);
        assertEquals(300, fit.getMeasuredWidth());
        assertEquals(150, fit.getMeasuredHeight());
    }

    @Test
    public void ancestorCapsTheAvailableWidth() {
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(R.id.recycler);
        AspectRatioImageView view = view("height|width",
            String.valueOf(R.attr.ratioParent), "@id/recycler",
            String.valueOf(R.attr.widthRatio), "0.5");
        parent.addView(view);
        // With the parent 400 wide and widthRatio 0.5 the view may use 200, which at 2:1 gives 200
        // x 100.
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        measure(view, 400, 400);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // shown in a window where no ancestor has the id, the walk ends at the window's root
        AspectRatioImageView shown = view("height|width",
            String.valueOf(R.attr.ratioParent), "@id/recycler",
            String.valueOf(R.attr.widthRatio), "0.5");
        // No share is taken here, so the width stays at the full 400 bound.
        activity.setContentView(shown);
        measure(shown, 400, 400);
        assertEquals(400, shown.getMeasuredWidth());
    }
}
