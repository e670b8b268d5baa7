/*
 * Launches the app's launcher activity through the shared Host, as a phone's launcher would, and
 * turns what its screen shows into text. The text is printed for a reader and is also checked: the
 * toolbar title, the idle track and time labels, three of the playlist rows, and the order of the
 * music controls. The playlist status is checked too, and it must already be saved by the time the
 * launch returns. screen() writes the title in brackets, then one indented line per laid-out row,
 * then the controls. texts() walks the view tree, and text() reads a single label.
 */
package com.almedor.sja_ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 1, and the README's start command: launches the launcher activity as a phone would and
 * prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        // Host.start has to run before anything else. It clears the LocalBroadcastManager
        // singleton and the cache statics, so each test begins as a fresh process would.
        Host.start();
    }

    @Test
    public void launcherShowsTitleRowsAndIdleControls() throws Exception {
        // Host.launch only returns after started services and the main looper have run dry, so the
        // playlist work has finished before anything is asserted.
        Audio500452 activity = Host.launch().get();
        String screen = screen(activity);
        System.out.println(screen);

        assertEquals("Audio", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals("No track", text(activity.findViewById(R.id.track_title)));
        assertEquals("0:00", text(activity.findViewById(R.id.time_current)));
        assertEquals("0:00", text(activity.findViewById(R.id.time_total)));
        // Passing the screen text as the message means a failure shows exactly what was rendered.
        assertTrue(screen, screen.contains("Silence") && screen.contains("Track one")
            && screen.contains("Live stream"));
        // The music controls come last in screen(), so endsWith checks both which labels are
        // visible and their left-to-right order.
        assertTrue(screen, screen.endsWith("Shuffle | Previous | Play / Pause | Next | Repeat"));
        assertEquals(PlaylistStatus.SAVED, Audio500452_PlaylistManager.getStatus(activity));
    }

    /** The toolbar's title, each row's texts, then the music controls' texts and words. */
    static String screen(Audio500452 activity) {
        StringBuilder out = new StringBuilder("[")
            .append(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()).append("]\n");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // getChildCount counts only the rows that are laid out, not every adapter item, so rows
        // beyond the visible area are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append("  ").append(texts(list.getChildAt(i))).append('\n');
        }
        return out.append(texts(activity.findViewById(R.id.music_controls))).toString();
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return text(view);
        }
        StringBuilder out = new StringBuilder();
        // A hidden group gives an empty string, and so do all of its children, even visible ones.
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i));
                // Empty results are skipped, so no separator is doubled: children "Shuffle", ""
                // and "Previous" give "Shuffle | Previous".
                if (text.length() > 0) {
                    out.append(out.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return out.toString();
    }

    private static String text(View view) {
        // The cast assumes a TextView. A hidden label reads as "", the same as one with no text.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }
}
