/*
 * Launches the app as the launcher would and checks its first screen: the action bar title is
 * Songs, the recycler shows three rows starting with Tone A, the now-playing title reads No track,
 * and every playback control exists.
 */
package com.dranolix.songs.amardig;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensTheSongsScreenWithRowsAndControls() throws Exception {
        Audio624025 screen = (Audio624025) new ScreenHost().startLauncher().get();
        assertEquals("Songs", screen.getSupportActionBar().getTitle());
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // Counts the recycler's attached row views, one per track shown.
        assertEquals(3, rows.getChildCount());
        assertEquals("Tone A", ((TextView) rows.getChildAt(0).findViewById(R.id.row_title)).getText());
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText());
        for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
            assertNotNull(screen.findViewById(id));
        }
    }
}
