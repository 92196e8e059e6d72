/*
 * Measures AspectRatioImageView around a drawable that reports 200 by 100, a 2:1 ratio, and checks
 * the size it settles on. It does so on its own under AT_MOST and EXACTLY specs, clamped to a
 * share of an ancestor found by its parentId, and unclamped when no ancestor has that id.
 */
package net.mivorio.dev341420.app361163;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * The parentId and widthRatio attributes are only added together, when a parentId is given;
     * adjust names which dimensions the view may change.
     */
    private AspectRatioImageView view(String adjust, String parentId, String widthRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (parentId != null) {
            attrs.addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), set);
        // A plain ColorDrawable reports no intrinsic size, so both getters are overridden to give
        // the 2:1 ratio the measurements rely on.
        ColorDrawable drawable = new ColorDrawable() {
            @Override public int getIntrinsicWidth() { return 200; }
            @Override public int getIntrinsicHeight() { return 100; }
        };
        view.setImageDrawable(drawable);
        return view;
    }

    private static int at(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST);
    }

    @Test
    public void measuresToTheDrawablesRatio() {
        AspectRatioImageView both = view("width|height", null, null);
        // Both sides may adjust: the width takes the full 300 allowed, and the height follows the
        // ratio, 300 / 2 = 150.
        both.measure(at(300), at(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView width = view("width", null, null);
        // Only the height adjusts: the exact 300 width gives a height of 150, although up to 1000
        // is allowed.
        width.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), at(1000));
        assertEquals(150, width.getMeasuredHeight());
    }

    @Test
    public void clampsToTheAncestorNamedByItsParentId() {
        FrameLayout outer = new FrameLayout(RuntimeEnvironment.getApplication());
        outer.setId(android.R.id.content);
        // The expected width is 0.5 of these 400 pixels from outer's layout params; outer itself
        // is never measured in this test.
        outer.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        FrameLayout inner = new FrameLayout(RuntimeEnvironment.getApplication());
        outer.addView(inner);
        AspectRatioImageView view = view("width|height", "@android:id/content", "0.5");
        inner.addView(view);
        // The 1000 AT_MOST specs are not what limits the size: 0.5 × 400 gives 200 wide, and the
        // ratio then gives 100 high.
        view.measure(at(1000), at(1000));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    /** In a window, an id that no ancestor carries leads the walk past the root: nothing is clamped. */
    @Test
    public void anIdThatNoAncestorCarriesClampsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = view("width|height", "@android:id/button1", "0.5");
        activity.setContentView(view);
        view.measure(at(300), at(300));
        // The result is the same 300 by 150 as with no parentId at all.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
