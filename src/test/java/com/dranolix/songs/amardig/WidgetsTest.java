/*
 * Robolectric tests that attach AspectRatioImageView and ColumnGridLayoutManager to a real
 * activity's content view, idle the main looper so the pending layout pass runs, and then check
 * the resulting sizes and span counts. The helpers at the bottom build each widget the same way:
 * image() gives every view a 600x400 drawable and passes its ratio settings as XML-style
 * attributes, and listAfterLayout() lays out a RecyclerView of a chosen width.
 */
package com.dranolix.songs.amardig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void aspectRatioImageViewSizesItselfInALayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Anchor 400x400 two levels up, ratios 0.5: the space shrinks to 200x200.
        FrameLayout anchor = new FrameLayout(activity);
        anchor.setId(android.R.id.background);
        FrameLayout inner = new FrameLayout(activity);
        // -1 is MATCH_PARENT, so inner is also 400x400, and the view added to it has inner, not
        // the anchor, as its direct parent.
        anchor.addView(inner, new ViewGroup.LayoutParams(-1, -1));
        root.addView(anchor, new ViewGroup.LayoutParams(400, 400));
        // Each view shows a 600x400 drawable.
        AspectRatioImageView widthForced = image(root, 300, -2, "width", null);
        AspectRatioImageView heightForced = image(root, -2, 200, "height", null);
        // Both sides are fixed at 300x300, and the test expects the 3:2 ratio to be fitted inside
        // that box: the width stays 300 and the height drops to 200.
        AspectRatioImageView both = image(root, 300, 300, "width|height", null);
        AspectRatioImageView anchored = image(inner, -1, -1, "width|height", "@android:id/background");
        // An anchor id that no ancestor has sets no limit.
        AspectRatioImageView noAncestor = image(root, 300, 300, "width|height", "@android:id/background");
        activity.setContentView(root);
        // Idling runs the layout traversal that setContentView posted; before it, getWidth() and
        // getHeight() still return 0.
        shadowOf(Looper.getMainLooper()).idle();

        assertSize(300, 200, widthForced);
        assertSize(300, 200, heightForced);
        assertSize(300, 200, both);
        // The anchor space is 400x400 times 0.5, so 200x200; fitting 3:2 into it gives a width of
        // 200 and a height of 200/1.5 = 133.3, truncated to 133.
        assertSize(200, 133, anchored);
        assertSize(300, 200, noAncestor);
    }

    @Test
    public void columnGridLayoutManagerAdaptsSpanCountOnWideScreens() {
        // Wide screen 1200 px, 3 asked columns: ideal column 400, so a 1600 px list gets 4.
        RuntimeEnvironment.setQualifiers("sw800dp-w1200dp-h800dp-mdpi");
        assertEquals(4, spanCountAfterLayout(1600));
        // Narrow screens keep the asked count whatever the width.
        RuntimeEnvironment.setQualifiers("sw360dp-w360dp-h640dp-mdpi");
        assertEquals(3, spanCountAfterLayout(1600));
    }

    @Test
    public void columnGridLayoutManagerKeepsSpanCountWhenAttachedAgain() {
        RuntimeEnvironment.setQualifiers("sw800dp-w1200dp-h800dp-mdpi");
        RecyclerView list = listAfterLayout(1600);
        ViewGroup root = (ViewGroup) list.getParent();
        // Two rounds check that the count of 4 survives repeated detaching and reattaching, not
        // just the first one; each round re-adds the list at the same 1600 width and lays it out
        // again before checking.
        for (int i = 0; i < 2; i++) {
            root.removeView(list);
            root.addView(list, new ViewGroup.LayoutParams(1600, 100));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(4, ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount());
        }
    }

    private static int spanCountAfterLayout(int width) {
        return ((ColumnGridLayoutManager) listAfterLayout(width).getLayoutManager()).getSpanCount();
    }

    private static RecyclerView listAfterLayout(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(layout);
        FrameLayout root = new FrameLayout(activity);
        root.addView(list, new ViewGroup.LayoutParams(width, 100));
        activity.setContentView(root);
        // Attached before the first layout: the width is 0, so it keeps the count and waits.
        assertEquals(3, layout.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static AspectRatioImageView image(ViewGroup parent, int width, int height, String force, String anchor) {
        // Attributes are given as strings, as in XML; the 0.5 ratios are set only together with an
        // anchor.
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.forceRatio, force);
        if (anchor != null) {
            attrs.addAttribute(R.attr.ratioAnchor, anchor)
                    .addAttribute(R.attr.widthRatio, "0.5")
                    .addAttribute(R.attr.heightRatio, "0.5");
        }
        AspectRatioImageView view = new AspectRatioImageView(parent.getContext(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        // 600x400 gives every test view the same 3:2 source ratio, which all the expected sizes
        // are derived from.
        drawable.setIntrinsicWidth(600);
        drawable.setIntrinsicHeight(400);
        view.setImageDrawable(drawable);
        parent.addView(view, new ViewGroup.LayoutParams(width, height));
        return view;
    }

    private static void assertSize(int width, int height, AspectRatioImageView view) {
        // Comparing one "WxH" string makes a failure show both dimensions at once.
        assertEquals(width + "x" + height, view.getWidth() + "x" + view.getHeight());
    }
}
