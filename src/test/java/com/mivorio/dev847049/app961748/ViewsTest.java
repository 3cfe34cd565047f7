/*
 * Robolectric tests for the app's custom views and its Glide setup. AspectRatioImageView is
 * measured with a 200x100 drawable, and each aspectAdjust mode is checked to derive one side from
 * the other. A ratio limit that reads the size of a referenced ancestor is also checked, as is the
 * fallback for a drawable without a size. A DetachingRecyclerView is attached to and removed from
 * an activity's content to check that it gives up its adapter. The Glide singleton's private
 * decodeFormat field is read by reflection.
 */
package com.mivorio.dev847049.app961748;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * Builds the view from XML-style attributes and gives it a 200x100 GradientDrawable, so every
     * case below has a 2:1 ratio.
     */
    private static AspectRatioImageView view(String adjust, String widthRatio, String referenceId) {
        Robolectric.AttributeSetBuilder b = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectAdjust, adjust);
        if (widthRatio != null)
            b.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.referenceViewId, referenceId);
        AttributeSet attrs = b.build();
        AspectRatioImageView v = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        GradientDrawable d = new GradientDrawable();
        d.setSize(200, 100);
        v.setImageDrawable(d);
        return v;
    }

    /**
     * AT_MOST on both sides lets the view pick its own size within the bounds.
     */
    private static void measure(android.view.View v, int width, int height) {
        v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawablesRatio() {
        AspectRatioImageView byWidth = view("width", null, null);
        measure(byWidth, 300, 1000);
        // The width is the derived base: 300 wide at 2:1 gives 300 * 100 / 200 = 150 high.
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = view("height", null, null);
        // The height is fixed at 100 with EXACTLY, so the width follows as 100 * 200 / 100 = 200.
        byHeight.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        assertEquals(200, byHeight.getMeasuredWidth());

        AspectRatioImageView both = view("width|height", null, null);
        // With both sides adjustable in a 300x300 bound, the full width of 300 fits and the height
        // becomes 150.
        measure(both, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // Half of a 400 wide ancestor limits the width to 200, so the height is 100.
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        // This id is what "@android:id/content" in the attributes resolves to, so the view finds
        // this frame as its reference.
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView limited = view("width|height", "0.5", "@android:id/content");
        ancestor.addView(limited);
        measure(limited, 300, 300);
        assertEquals(200, limited.getMeasuredWidth());
        assertEquals(100, limited.getMeasuredHeight());

        // A drawable without an intrinsic size falls back to the plain ImageView measuring.
        AspectRatioImageView plain = view("width|height", null, null);
        // A ColorDrawable reports no intrinsic width or height, so no ratio can be taken from it.
        plain.setImageDrawable(new ColorDrawable(0xFF00FF00));
        plain.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(80, MeasureSpec.EXACTLY));
        assertEquals(300, plain.getMeasuredWidth());
        assertEquals(80, plain.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        // setup() gives the activity a window, so adding the list to the content view attaches it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new FrameLayout(parent.getContext())) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 3; }
        });
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(list);
        assertNotNull(list.getAdapter());
        // Removing the list detaches it from the window, which is the moment the adapter must
        // become null.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideAppliesGlideConfiguration() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is private, so it is read through reflection on the instance returned by
        // Glide.get.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
