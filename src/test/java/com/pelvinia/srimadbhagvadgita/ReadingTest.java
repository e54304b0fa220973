/*
 * Robolectric tests with native graphics that open MainActivity, tap rows of the chapter list,
 * answer the brief or entire dialog and check the reading activity that follows. That activity
 * shows either a WebView loading a brief HTML asset or a PDFView whose page is rendered on the
 * host by ShadowPdfRenderer. Static helpers drive the list, the dialog and the back key and read
 * what the reading screen shows, and each test takes the started activity from AppHost.next. The
 * saved translation type and the last chapter read persist in prefs across launches within a test,
 * and the ad counters are reset before each test.
 */
package com.pelvinia.srimadbhagvadgita;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.pelvinia.base.ActivityConstants;
import com.pelvinia.base.ActivityConstants.PreferenceKey;
import com.pelvinia.pdfview.PDFView;
import com.pelvinia.srimadbhagavadgita.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import prefs.PrefsUtil;

/** Reading a chapter from the ALL_CHAPTERS tab, driven from the launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingTest {
    @Before
    public void reset() {
        // Every test starts from the same ad counters, so the exit test can force an interstitial
        // by setting screensSinceAd alone.
        ActivityConstants.screensBetweenAds = 1;
        ActivityConstants.screensSinceAd = 0;
    }

    /** Taps the row at pos of the chapter list shown in the activity. */
    static void tap(Activity activity, int pos) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recyclerview_chapter_tab);
        // Rows are zero based: tapping position 2 opens chapter 3, so its brief asset is
        // chapter3_brief.html.
        AppHost.idleUntil(() -> list.getChildCount() > 0, 5000);
        // Scrolling first makes the row at pos bound to a view holder; otherwise
        // findViewHolderForAdapterPosition returns null for rows off screen.
        list.scrollToPosition(pos);
        AppHost.idleUntil(() -> list.findViewHolderForAdapterPosition(pos) != null, 5000);
        list.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.rlInnnerContainer).performClick();
        AppHost.idleUntil(() -> true, 0);
    }

    /** Answers the brief/entire dialog, ticking the remember box if asked. */
    static void choose(boolean brief, boolean remember) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the remember box is offered, so choose is called only where the dialog
        // should carry it.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.llCheckBox).getVisibility());
        ((CheckBox) dialog.findViewById(R.id.cbPlayLater)).setChecked(remember);
        // Yes picks the brief HTML, No picks the entire PDF.
        dialog.findViewById(brief ? R.id.rlBtnYes : R.id.rlBtnNo).performClick();
    }

    static String webUrl(Activity reading) {
        WebView web = reading.findViewById(R.id.chapter_webView);
        // Null while the WebView is hidden, so a PDF reading never returns a URL left over from an
        // earlier load.
        return web.getVisibility() == View.VISIBLE ? shadowOf(web).getLastLoadedUrl() : null;
    }

    /** The PDFView shows one page of the asset, drawn with ink on white. */
    static void assertPdfShown(Activity reading) {
        PDFView pdf = reading.findViewById(R.id.chapter_pdfView);
        assertEquals(View.VISIBLE, pdf.getVisibility());
        assertEquals(1, pdf.getAdapter().getCount());
        // The page's view must be an ImageView holding a BitmapDrawable, or the casts throw.
        Bitmap page = ((BitmapDrawable) ((ImageView) pdf.getAdapter().getView(0, null, pdf)).getDrawable()).getBitmap();
        int ink = 0;
        // Samples every second pixel in both directions and counts those whose lowest byte, the
        // blue channel, is below 128 as ink.
        for (int y = 0; y < page.getHeight(); y += 2)
            for (int x = 0; x < page.getWidth(); x += 2)
                if ((page.getPixel(x, y) & 0xff) < 128) ink++;
        // Only a quarter of the pixels are sampled, so the upper bound allows ink on at most a
        // tenth of them: a 600 by 800 page gives 120000 samples and a limit of 12000, which
        // rejects a blank page and a mostly dark one.
        assertTrue(ink > 10 && ink < page.getWidth() * page.getHeight() / 40);
    }

    static String chapterOf(Activity reading) {
        return reading.getIntent().getStringExtra(ActivityConstants.ExtraKey.chapter_title.name());
    }

    @Test
    public void briefWithRememberBoxIsKeptAndSkipsTheDialog() throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class);
        tap(main, 2);
        choose(true, true);
        Activity reading = AppHost.next();
        assertEquals("file:///android_asset/chapter3_brief.html", webUrl(reading));
        // Ticking remember with brief stores BRIEF, and later taps reuse it without a new dialog.
        assertEquals("BRIEF", PrefsUtil.getString(main, PreferenceKey.SAVED_TRANS_TYPE.name(), null));

        Dialog before = ShadowDialog.getLatestDialog();
        tap(main, 4);
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals("file:///android_asset/chapter5_brief.html", webUrl(AppHost.next()));
        // Row 17 is chapter 18, which still shows as a PDF with BRIEF saved.
        tap(main, 17);
        assertPdfShown(AppHost.next());
    }

    @Test
    public void entireShowsPdfAndLastChapterIsAlwaysPdf() throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class);
        tap(main, 1);
        choose(false, false);
        Activity reading = AppHost.next();
        assertEquals("chapter2.pdf", chapterOf(reading));
        assertPdfShown(reading);
        // Entire without remember saves no type, so the next tap asks again.
        assertNull(main.soundPrefs.getSavedTransType());

        tap(main, 17);
        choose(true, false);
        assertEquals("chapter18.pdf", chapterOf(AppHost.next()));

        tap(main, 3);
        // Entire with remember is saved, so the tap on row 5 shows no new dialog and opens
        // chapter6.pdf.
        choose(false, true);
        assertEquals("chapter4.pdf", chapterOf(AppHost.next()));
        Dialog before = ShadowDialog.getLatestDialog();
        tap(main, 5);
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals("chapter6.pdf", chapterOf(AppHost.next()));
    }

    @Test
    public void lastChapterReadIsOfferedOnTheMainScreenAndReopens() throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class);
        TextView last = main.findViewById(R.id.tvLastReadingBtn);
        // The last-reading button stays hidden until a chapter has been read.
        assertEquals(View.GONE, last.getVisibility());
        tap(main, 6);
        choose(true, false);
        Activity reading = AppHost.next();
        // The reading screen saves the chapter asynchronously, hence the wait before relaunching.
        assertTrue(AppHost.idleUntil(() -> "chapter7_brief.html".equals(
                PrefsUtil.getString(reading, PreferenceKey.LAST_READING_CHAPTER.name(), "")), 5000));

        main = AppHost.launch(MainActivity.class);
        last = main.findViewById(R.id.tvLastReadingBtn);
        assertEquals(View.VISIBLE, last.getVisibility());
        last.performClick();
        assertEquals("file:///android_asset/chapter7_brief.html", webUrl(AppHost.next()));

        // Turning LAST_READING_BTN_VISIBILITY off hides the button on the next launch even though
        // a last chapter is saved.
        main.soundPrefs.setSetting(PreferenceKey.LAST_READING_BTN_VISIBILITY, false);
        main = AppHost.launch(MainActivity.class);
        assertEquals(View.GONE, main.findViewById(R.id.tvLastReadingBtn).getVisibility());
    }

    @Test
    public void fullscreenOnOffAndBackLeavesThroughTheInterstitial() throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class);
        tap(main, 8);
        choose(true, false);
        Activity reading = AppHost.next();
        View on = reading.findViewById(R.id.ivFullScrOn), off = reading.findViewById(R.id.ivFullScrOff), decor = reading.getWindow().getDecorView();
        on.performClick();
        assertEquals(View.VISIBLE, off.getVisibility());
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        off.performClick();
        assertEquals(View.VISIBLE, on.getVisibility());
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);

        back(reading);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals(reading.getString(R.string.exit_alert), ((TextView) exit.findViewById(R.id.tvCustomDialogHeaderTxt)).getText().toString());
        exit.findViewById(R.id.rlBtnNo).performClick();
        assertFalse(reading.isFinishing());
        back(reading);
        // Pushing the counter past the threshold makes this exit due for an ad; the shown count is
        // read beforehand so exactly one more showing is expected.
        ActivityConstants.screensSinceAd = ActivityConstants.screensBetweenAds + 1;
        int shown = InterstitialAd.getShownCount();
        ShadowDialog.getLatestDialog().findViewById(R.id.rlBtnYes).performClick();
        AppHost.idleUntil(reading::isFinishing, 5000);
        assertTrue(reading.isFinishing());
        assertEquals(shown + 1, InterstitialAd.getShownCount());
    }

    static void back(Activity activity) throws Exception {
        // A down then an up event, as a real key press sends them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHost.idleUntil(() -> true, 0);
    }

    @Test
    public void screenOrientationPreferenceIsApplied() throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class);
        // Each preference string is paired with the orientation it should request; AUTO maps to
        // UNSPECIFIED, and the message prefs[i] names the failing case.
        String[] prefs = {"PORTRAIT", "LANDSCAPE", "AUTO"};
        int[] wanted = {ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED};
        for (int i = 0; i < 3; i++) {
            main.soundPrefs.setScreenOrientation(prefs[i]);
            tap(main, 9);
            choose(true, false);
            assertEquals(prefs[i], wanted[i], AppHost.next().getRequestedOrientation());
        }
    }
}
