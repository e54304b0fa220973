/*
 * Starts MainActivity through AppHost and waits until the chapter list has an adapter and at least
 * one laid-out row. It then checks that the adapter holds 18 chapters. Last, it writes a picture
 * of the screen to the file named by the "screen" system property, or to target/screen.png.
 */
package com.pelvinia.srimadbhagvadgita;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvinia.srimadbhagavadgita.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The start: the launcher reaches the main screen, whose chapter tab lists the chapters of gita.txt. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
    @Test
    public void launcherReachesMainScreenWithEighteenChapters() throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class);
        RecyclerView chapters = main.findViewById(R.id.recyclerview_chapter_tab);
        // The adapter is checked before getItemCount is read. Requiring a child as well means rows
        // have been laid out before the count is read and the screen is drawn.
        AppHost.idleUntil(() -> chapters.getAdapter() != null && chapters.getChildCount() > 0, 5000);
        assertEquals(18, chapters.getAdapter().getItemCount());
        AppHost.writeScreen(main, new File(System.getProperty("screen", "target/screen.png")));
    }
}
