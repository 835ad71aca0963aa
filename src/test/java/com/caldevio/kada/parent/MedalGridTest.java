package com.caldevio.kada.parent;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.caldevio.core.db.DatabaseManager;
import com.caldevio.core.db.generator.Medal;
import com.caldevio.kada.AppRun;
import com.caldevio.kada.R;
import com.caldevio.kada.ui.activity.TabActivity;
import com.caldevio.kada.view.RoundedDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The personal centre's medal grid: each medal square (not a half-width bar), an earned one showing the earned half of its picture. */
@RunWith(RobolectricTestRunner.class)
public class MedalGridTest {

    @Test
    public void anEarnedMedalLooksApartFromOnesNotYetEarned() throws Exception {
        AppRun.startServer();
        AppRun.onWifi();
        TabActivity tab = Robolectric.buildActivity(TabActivity.class).setup().get();
        try {
            // The first start earns medal 1; the others stay to be earned.
            assertTrue(AppRun.advanceUntil(() -> {
                Medal m = DatabaseManager.getInstance().medalDB().queryOne(1);
                return m != null && m.getReceive();
            }, 25000));
            tab.findViewById(R.id.UserHomeBtn).performClick();
            GridView grid = tab.findViewById(R.id.honor_listview);
            Bitmap[] shown = new Bitmap[2];
            assertTrue("medal pictures shown", AppRun.advanceUntil(() -> {
                for (int i = 0; i < grid.getChildCount(); i++) {
                    ImageView cover = grid.getChildAt(i).findViewById(R.id.cover);
                    boolean earned = ((Medal) grid.getAdapter().getItem(grid.getFirstVisiblePosition() + i)).getReceive();
                    Bitmap b = ((RoundedDrawable) cover.getDrawable()).getSourceBitmap();
                    if (shadowOf(b).getCreatedFromBitmap() != null) {   // a half of the loaded picture, not the placeholder
                        assertEquals(earned, cover.isSelected());
                        shown[earned ? 0 : 1] = b;
                    }
                }
                return shown[0] != null && shown[1] != null;
            }, 40000));
            for (Bitmap b : shown) {
                assertEquals("square, not a half-width bar", b.getWidth(), b.getHeight());
            }
            // The picture holds the not-yet-earned half on the left, the earned one on the right.
            assertEquals(0, shadowOf(shown[1]).getCreatedFromX());
            assertEquals(shown[0].getWidth(), shadowOf(shown[0]).getCreatedFromX());
        } finally {
            EventBus.getDefault().unregister(tab);
        }
    }
}
