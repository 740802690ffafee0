/*
 * Robolectric tests of the app's custom views and of how Glide is configured. The helper builds an
 * AspectRatioImageView from attributes, gives it a 200x100 drawable, and places it in a
 * FrameLayout that carries android.R.id.content and 200x100 layout params. It then measures the
 * view with exact specs, and the tests compare the resulting size for each fit mode and width
 * ratio. Two further tests check that a DetachingRecyclerView loses its adapter when removed from
 * a window, and that Glide holds the expected decode format.
 */
package com.QuaveTec.SongsMusicMp3.Insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /** A 200x100 drawable in a view built from the given attributes, measured in width x height. */
    private static AspectRatioImageView measured(String fit, String widthRatio, int width, int height) {
        // Each attribute is given as text: fit as flag names, widthRatio as a float, and ratioView
        // as a reference to the id the parent receives below.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit).addAttribute(R.attr.widthRatio, widthRatio)
                        .addAttribute(R.attr.ratioView, "@android:id/content").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(android.R.id.content);
        // The parent is never measured or laid out, so these layout params are the only place its
        // 200 by 100 size appears.
        parent.setLayoutParams(new ViewGroup.LayoutParams(200, 100));
        parent.addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view;
    }

    private static void assertSize(int width, int height, AspectRatioImageView view) {
        // Both sizes are compared as a single "WxH" string, so a failure shows the two dimensions
        // together.
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    @Test
    public void bothAxesKeepTheWholeImageInside() {
        // The 2:1 image is scaled to fit inside 400x100: min(400/200, 100/100) = 1, which gives
        // 200x100.
        assertSize(200, 100, measured("width|height", "1.0", 400, 100));
    }

    @Test
    public void widthOnlySetsTheHeightFromTheWidth() {
        // The width alone decides the size: 400 wide gives 400 * 100 / 200 = 200 high, which is
        // more than the exact 100 spec.
        assertSize(400, 200, measured("width", "1.0", 400, 100));
    }

    @Test
    public void heightOnlySetsTheWidthFromTheHeight() {
        // The height alone decides the size: 300 high gives 300 * 200 / 100 = 600 wide.
        assertSize(600, 300, measured("height", "1.0", 100, 300));
    }

    @Test
    public void referenceAncestorShrinksTheAllocation() {
        // width ratio 0.5 of the 200 wide ancestor: 100 wide, so the 200x100 image is 100x50
        assertSize(100, 50, measured("width|height", "0.5", 400, 400));

        // with no ancestor carrying the id, the walk ends at the window's root and nothing shrinks
        AspectRatioImageView view = measured("width|height", "0.5", 400, 400);
        ViewGroup frame = (ViewGroup) view.getParent();
        // With its id cleared, the frame is added straight to the decor view and not inside the
        // decor view's own content child, which carries android.R.id.content. As a result, no
        // ancestor has the id.
        frame.setId(View.NO_ID);
        ((ViewGroup) Robolectric.buildActivity(Activity.class).setup().get().getWindow().getDecorView()).addView(frame);
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        assertSize(400, 200, view);
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterOnLeavingTheWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        // Attaching the list to a set-up activity's window first is what lets the later removeView
        // count as leaving the window.
        activity.setContentView(list);
        DetachingRecyclerView.Adapter adapter = new DetachingRecyclerView.Adapter() {
        };
        // Passing false keeps any existing child views; the test only checks that the adapter is
        // held until detach.
        list.swapAdapter(adapter, false);
        assertSame(adapter, list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideTakesTheModuleFromTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide's private field is read by reflection, so if it is renamed the test fails with
        // NoSuchFieldException rather than an assertion.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
