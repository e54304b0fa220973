/*
 * Robolectric tests that open AllSlokaActivity from the main screen's button, tap a chapter
 * through ReadingTest.tap, and check the reading screen that follows. A middle chapter loads its
 * HTML page from the folder named by the StorageReference.BASE_PROPERTY system property. An empty
 * folder there gives a try-later dialog that closes the screen. Chapters 1 and 18 open their PDFs
 * offline, while a middle chapter asks for a network.
 */
package com.pelvinia.srimadbhagvadgita;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.TextView;

import app.forum.MessageDialog;

import com.google.firebase.storage.StorageReference;
import com.pelvinia.base.ActivityConstants;
import com.pelvinia.base.ActivityConstants.PreferenceKey;
import com.pelvinia.srimadbhagavadgita.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import prefs.PrefsUtil;

/** The slokas (AllSlokaActivity from the main screen's button), driven from the launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlokaTest {
    /**
     * An empty folder swapped in as the storage base to make an object missing.
     */
    @Rule
    public TemporaryFolder emptyStorage = new TemporaryFolder();

    /**
     * The ad counters are static, so they are set to the same values before every test.
     */
    @Before
    public void reset() {
        ActivityConstants.screensBetweenAds = 1;
        ActivityConstants.screensSinceAd = 0;
    }

    static Activity openSlokas() throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class);
        main.findViewById(R.id.tvAllSlokaBtn).performClick();
        Activity slokas = AppHost.next();
        assertTrue(slokas instanceof AllSlokaActivity);
        return slokas;
    }

    static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void middleChapterLoadsItsSlokaPageFromStorage() throws Exception {
        Activity slokas = openSlokas();
        // The position is zero-based, so position 3 is chapter 4, matching chapter4_sloka.html
        // below.
        ReadingTest.tap(slokas, 3);
        Activity reading = AppHost.next();
        assertTrue(AppHost.idleUntil(() -> ReadingTest.webUrl(reading) != null, 10000));
        File page = new File(System.getProperty(StorageReference.BASE_PROPERTY), "bhagavad_gita_bn/chapter4_sloka.html");
        assertTrue(page.isFile());
        assertEquals(Uri.fromFile(page).toString(), ReadingTest.webUrl(reading));
        // A sloka page is not kept as the last chapter read.
        Thread.sleep(300);
        // The key stays empty because the sloka page is not saved as the last chapter.
        assertEquals("", PrefsUtil.getString(reading, PreferenceKey.LAST_READING_CHAPTER.name(), ""));
    }

    @Test
    public void missingObjectGivesTryLaterAndOkLeaves() throws Exception {
        String base = System.getProperty(StorageReference.BASE_PROPERTY);
        // Every storage lookup now resolves inside the empty folder, so chapter 9 (position 8) has
        // no page.
        System.setProperty(StorageReference.BASE_PROPERTY, emptyStorage.getRoot().getPath());
        try {
            Activity slokas = openSlokas();
            ReadingTest.tap(slokas, 8);
            Activity reading = AppHost.next();
            assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog, 10000));
            assertEquals(reading.getString(R.string.plz_try_later), dialogText(R.id.tvCustomDialogHeaderTxt));
            assertNull(ReadingTest.webUrl(reading));
            ShadowDialog.getLatestDialog().findViewById(R.id.rlBtnNo).performClick();
            // Tapping OK is expected to finish the screen.
            AppHost.idleUntil(reading::isFinishing, 5000);
            assertTrue(reading.isFinishing());
        } finally {
            // Restores the real base so later tests find their pages.
            System.setProperty(StorageReference.BASE_PROPERTY, base);
        }
    }

    @Test
    public void firstAndLastOpenTheirPdfOfflineTooButMiddleAsksForNetwork() throws Exception {
        Activity slokas = openSlokas();
        ConnectivityManager cm = (ConnectivityManager) slokas.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Position 0 is chapter1.pdf and position 17 is chapter18.pdf. Both open with no network.
        ReadingTest.tap(slokas, 0);
        Activity first = AppHost.next();
        assertEquals("chapter1.pdf", ReadingTest.chapterOf(first));
        ReadingTest.assertPdfShown(first);
        ReadingTest.tap(slokas, 17);
        assertEquals("chapter18.pdf", ReadingTest.chapterOf(AppHost.next()));

        // Position 5 is a middle chapter and needs a network, so a dialog appears and no activity
        // starts.
        ReadingTest.tap(slokas, 5);
        assertEquals(slokas.getString(R.string.plz_on_net), dialogText(R.id.tvBodySubTxt));
        assertNull(shadowOf(slokas.getApplication()).getNextStartedActivity());
    }
}
