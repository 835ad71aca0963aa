package com.caldevio.kada.parent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.GridView;

import com.caldevio.core.db.DatabaseManager;
import com.caldevio.core.db.generator.Medal;
import com.caldevio.kada.AppRun;
import com.caldevio.kada.R;
import com.caldevio.kada.ui.activity.TabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The personal centre's medal grid: each medal is drawn square (round), an earned one apart from those not yet earned. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MedalGridTest {

    private static final int PLACEHOLDER = 0xFFE0E0E0;

    @Test
    public void anEarnedMedalLooksApartFromOnesNotYetEarned() throws Exception {
        AppRun.startServer();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TabActivity tab = Robolectric.buildActivity(TabActivity.class).setup().get();
        try {
            // The first start earns medal 1; the others stay to be earned.
            assertTrue(AppRun.advanceUntil(() -> {
                Medal m = DatabaseManager.getInstance().medalDB().queryOne(1);
                return m != null && m.getReceive();
            }, 25000));
            tab.findViewById(R.id.UserHomeBtn).performClick();
            GridView grid = tab.findViewById(R.id.honor_listview);
            View[] cells = new View[2];
            assertTrue("medal pictures drawn", AppRun.advanceUntil(() -> {
                for (int i = 0; i < grid.getChildCount(); i++) {
                    View cover = grid.getChildAt(i).findViewById(R.id.cover);
                    boolean earned = ((Medal) grid.getAdapter().getItem(grid.getFirstVisiblePosition() + i)).getReceive();
                    if (centre(cover) != PLACEHOLDER) {
                        cells[earned ? 0 : 1] = cover;
                    }
                }
                return cells[0] != null && cells[1] != null;
            }, 15000));
            for (View cover : cells) {
                android.graphics.drawable.Drawable d = ((android.widget.ImageView) cover).getDrawable();
                assertEquals("square, not a half-width bar", d.getIntrinsicWidth(), d.getIntrinsicHeight());
            }
            assertTrue(cells[0].isSelected());
            assertNotEquals("earned and unearned drawn alike", centre(cells[0]), centre(cells[1]));
        } finally {
            EventBus.getDefault().unregister(tab);
        }
    }

    private static int centre(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}
