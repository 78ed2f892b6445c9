/*
 * Measures AspectRatioImageView instances built from a Robolectric attribute set and a 200x100
 * drawable. The first test checks which side each matchSides flag derives from the other. The
 * second checks how parentId together with parentWidthRatio bounds the size by an ancestor's
 * width.
 */
package com.bradador.farruko;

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

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * The activity is only constructed, not created; it serves as the views' context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /** A view with the given attributes and a 200x100 drawable. */
    private AspectRatioImageView view(String sides, String parentWidthRatio) {
        Robolectric.AttributeSetBuilder b = Robolectric.buildAttributeSet();
        if (sides != null) b.addAttribute(R.attr.matchSides, sides);
        if (parentWidthRatio != null) {
            // This points at android.R.id.content, the id the second test gives its FrameLayout
            // ancestor.
            b.addAttribute(R.attr.parentId, "@android:id/content");
            b.addAttribute(R.attr.parentWidthRatio, parentWidthRatio);
        }
        AttributeSet attrs = b.build();
        AspectRatioImageView v = new AspectRatioImageView(activity, attrs);
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(200);
        d.setIntrinsicHeight(100);
        v.setImageDrawable(d);
        return v;
    }

    private static int exactly(int size) { return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY); }
    private static int atMost(int size) { return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST); }

    @Test
    public void derivesTheSidesTheFlagsName() {
        AspectRatioImageView height = view("height", null);
        // With "height" the height is derived: a fixed width of 300 and the 200x100 ratio give 300
        // * 100 / 200 = 150.
        height.measure(exactly(300), atMost(1000));
        assertEquals(300, height.getMeasuredWidth());
        assertEquals(150, height.getMeasuredHeight());

        AspectRatioImageView width = view("width", null);
        // With "width" the width is derived: a height of 150 gives 150 * 200 / 100 = 300.
        width.measure(atMost(1000), exactly(150));
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150, width.getMeasuredHeight());

        AspectRatioImageView both = view("height|width", null);
        // With both flags inside 300x300, the width fills to 300 and the height follows at 150.
        both.measure(atMost(300), atMost(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView neither = view(null, null);
        // With no flags, the drawable's own 200x100 fits under the AT_MOST bounds and is kept.
        neither.measure(atMost(300), atMost(300));
        assertEquals(200, neither.getMeasuredWidth());
        assertEquals(100, neither.getMeasuredHeight());
    }

    @Test
    public void anAncestorWithTheGivenIdBoundsTheSize() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        // The ancestor itself is never measured; only its layout params carry the 400 width.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
        AspectRatioImageView v = view("height|width", "0.5");
        v.setPadding(10, 10, 10, 10);
        ancestor.addView(v);
        v.measure(exactly(400), exactly(1000));
        // 400 * 0.5 - 20 padding = 180 wide, so the 200x100 drawable scales by 0.9.
        assertEquals(200, v.getMeasuredWidth());
        // Padding is added back: 180 + 20 = 200 wide and 90 + 20 = 110 tall, although 1000 was
        // offered exactly.
        assertEquals(110, v.getMeasuredHeight());
    }
}
