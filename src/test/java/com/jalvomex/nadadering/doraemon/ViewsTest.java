/*
 * Robolectric tests for the app's custom views and its Glide setup, all run inside one activity
 * set up per test instance. The aspect-ratio tests go through one helper that builds the view from
 * named attributes, gives it a 200x100 bitmap and measures it, so each expected size follows from
 * a 2:1 ratio. The recycler test attaches and detaches a list under the activity's content root.
 * The Glide test reads a non-public getter by reflection to check the decode format.
 */
package com.jalvomex.nadadering.doraemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /** A 200x100 drawable in a view built from the given attributes, measured with the specs. */
    private AspectRatioImageView measure(ViewGroup parent, int widthSpec, int heightSpec, String... attrs) {
        Robolectric.AttributeSetBuilder set = Robolectric.buildAttributeSet();
        for (int i = 0; i < attrs.length; i += 2) {
            // Attributes come as name/value pairs; each name is looked up as an attr in the app's
            // package, so an odd count runs past the array's end.
            set.addAttribute(activity.getResources().getIdentifier(attrs[i], "attr", activity.getPackageName()), attrs[i + 1]);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, set.build());
        // The 200x100 bitmap fixes the 2:1 ratio every expected size below is derived from.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // With no parent the view stays detached, so nothing above it can cap the measured size.
        if (parent != null) {
            parent.addView(view);
        }
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void aspectRatioImageViewDerivesOneSideFromTheOther() {
        int atMost = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        // An exact width of 300 gives a height of 300 / 2 = 150.
        AspectRatioImageView width = measure(null, MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), atMost, "matchSize", "width");
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150, width.getMeasuredHeight());

        // An exact height of 100 gives a width of 100 * 2 = 200.
        AspectRatioImageView height = measure(null, atMost, MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), "matchSize", "height");
        assertEquals(200, height.getMeasuredWidth());
        assertEquals(100, height.getMeasuredHeight());

        // With both sides free, the expected result is the full 400 width and a height of 200,
        // which fits under the 300 limit.
        AspectRatioImageView both = measure(null, MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), "matchSize", "width|height");
        assertEquals(400, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsAncestor() {
        FrameLayout ancestor = new FrameLayout(activity);
        // This id is what the parentId attribute below names, making this frame the ancestor the
        // walk should stop at.
        ancestor.setId(R.id.audio_download_notification);
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        activity.setContentView(ancestor, new ViewGroup.LayoutParams(1000, 1000));
        AspectRatioImageView view = measure(parent, MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), "matchSize", "width",
                "parentId", "@id/audio_download_notification", "widthRatio", "0.5");
        // The cap is 1000 * 0.5: the height follows the capped width of 500.
        assertEquals(250, view.getMeasuredHeight());
        // No ancestor has this id: the walk ends at the window's root, uncapped.
        AspectRatioImageView unmatched = measure(parent, MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), "matchSize", "width",
                "parentId", "@id/artwork", "widthRatio", "0.5");
        // Uncapped, the exact width of 800 gives 800 / 2 = 400.
        assertEquals(400, unmatched.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        // An empty adapter is enough, since the test only checks whether the list still holds one.
        list.setAdapter(new android.support.v7.widget.RecyclerView.Adapter<android.support.v7.widget.RecyclerView.ViewHolder>() {
            @Override
            public android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return null;
            }

            @Override
            public void onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });
        root.addView(list);
        assertNotNull(list.getAdapter());
        // Removing the list from the attached root is what detaches it from the window.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideTakesTheDecodeFormatFromTheManifestModule() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so it is fetched as a declared method and made accessible
        // before the call.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }
}
