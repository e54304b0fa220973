/*
 * Plays chapter audio through the real screens under Robolectric. setUp writes two silent MP3
 * files into a temporary folder and registers their length with ShadowMediaPlayer. It also points
 * StorageReference.BASE_PROPERTY at that folder and records each created player, so player() reads
 * the newest. Tests tap rows of the ALL_AUDIO tab, build AudioPlayerActivity from the intent the
 * tap started, and drive MediaPlayerService by buttons, notification actions, a broadcast and
 * focus changes. They check player state and position, the time labels and the two preferences;
 * positions count as equal within 100 ms.
 */
package com.pelvinia.srimadbhagvadgita;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.storage.StorageReference;
import com.pelvinia.audio_player.MediaPlayerService;
import com.pelvinia.base.ActivityConstants.ExtraKey;
import com.pelvinia.srimadbhagavadgita.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import prefs.PrefsUtil;

/** Hearing a chapter: audio tab → player screen → MediaPlayerService, on silent MP3s made here (22.5 s each). */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /**
     * 625 frames of 36 ms give 22500 ms, which the screen shows as 00:00:22.
     */
    private static final int LENGTH = 625 * 36;
    /**
     * Preference keys the app keeps: the id of the last chapter played, and the position to resume
     * from in ms.
     */
    private static final String CHAPTER = "LAST_PLAYING_CHAPTER", KEPT = "LAST_PLAYING_RESUME_DURATION";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final MediaHost<MediaPlayerService> host = new MediaHost<>(MediaPlayerService.class);
    /**
     * Filled in creation order by the create listener set in setUp.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private String oldBase;
    private MainActivity main;
    private ActivityController<AudioPlayerActivity> screen;

    @Before
    public void setUp() throws Exception {
        // 625 silent MPEG-1 layer III frames, 32 kb/s at 32 kHz: 144 bytes and 36 ms each.
        byte[] frame = new byte[144];
        // Only the four header bytes are set; the other 140 bytes of each frame stay zero.
        System.arraycopy(new byte[]{(byte) 0xFF, (byte) 0xFB, 0x18, (byte) 0xC4}, 0, frame, 0, 4);
        new File(folder.getRoot(), "bhagavad_gita_bn_audio").mkdirs();
        for (String id : new String[]{"chapter2", "chapter3"}) {
            try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "bhagavad_gita_bn_audio/" + id + ".mp3"))) {
                // 625 frames of 144 bytes make 90,000 bytes per file.
                for (int i = 0; i < 625; i++) out.write(frame);
            }
            // MediaInfo takes a duration and a preparation delay: the player reports LENGTH and
            // prepares at once. The key must equal the string the app passes as its data source.
            ShadowMediaPlayer.addMediaInfo(source(id), new MediaInfo(LENGTH, 0));
        }
        // setProperty returns the earlier value, which tearDown puts back.
        oldBase = System.setProperty(StorageReference.BASE_PROPERTY, folder.getRoot().getPath());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Static flag, cleared so an earlier test's service does not count as running.
        MediaPlayerService.isRunning = false;
        // No last chapter and a zero resume point, so open(0) starts at the beginning.
        PrefsUtil.putString(app, CHAPTER, "");
        PrefsUtil.saveInt(app, KEPT, 0);
    }

    @After
    public void tearDown() {
        System.setProperty(StorageReference.BASE_PROPERTY, oldBase);
    }

    /** The address the storage stand-in gives the app for a chapter's audio. */
    private DataSource source(String id) {
        return DataSource.toDataSource(Uri.fromFile(new File(folder.getRoot(), "bhagavad_gita_bn_audio/" + id + ".mp3")).toString());
    }

    private ShadowMediaPlayer player() {
        return players.get(players.size() - 1);
    }

    private void tap(int row) throws Exception {
        // MainActivity is launched once per test and reused. Page 1 holds the audio tabs, and only
        // the fragment whose tab_heading argument is ALL_AUDIO is tapped.
        if (main == null) main = AppHost.launch(MainActivity.class);
        ((ViewPager) main.findViewById(R.id.vpSectionTabs)).setCurrentItem(1);
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f.getArguments() != null && "ALL_AUDIO".equals(f.getArguments().getString(ExtraKey.tab_heading.name()))) {
                RecyclerView list = f.getView().findViewById(R.id.recyclerview_chapter_tab);
                // Waits for more than two rows. Row 0 opens a PDF, row 1 plays chapter2, and the
                // next audio after it is chapter3.
                AppHost.idleUntil(() -> list.getChildCount() > 2, 5000);
                list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.rlInnnerContainer).performClick();
            }
    }

    /** Taps the audio row of chapter2 and waits until its audio plays from about startPosition. */
    private AudioPlayerActivity open(int startPosition) throws Exception {
        tap(1);
        // The tap only records the start request, so the test builds the screen from that intent
        // and takes it through setup.
        screen = Robolectric.buildActivity(AudioPlayerActivity.class, nextIntent()).setup();
        assertTrue(AppHost.idleUntil(() -> host.deliver() != null && player().getState() == State.STARTED
                && player().getDataSource().equals(source("chapter2")) && near(startPosition, player().getCurrentPositionRaw()), 5000));
        return screen.get();
    }

    private Intent nextIntent() throws Exception {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each started screen is read
        // once.
        AppHost.idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 5000);
        return next[0];
    }

    private static boolean near(int expected, int actual) {
        return Math.abs(expected - actual) < 100;
    }

    private void assertAt(int expected) {
        assertTrue("at " + player().getCurrentPositionRaw(), near(expected, player().getCurrentPositionRaw()));
    }

    private void assertKept(int expected) throws Exception {
        // The -1000 default keeps a missing key from ever passing as near 0.
        assertTrue(AppHost.idleUntil(() -> near(expected, PrefsUtil.getInt(app, KEPT, -1000)), 2000));
    }

    private void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        // Gives the click's work up to 100 ms; the outcome of the wait is ignored.
        AppHost.idleUntil(() -> host.deliver() == host.service(), 100);
    }

    private void play(long ms) {
        // Moves the main looper's clock by ms and runs what falls due; ShadowMediaPlayer advances
        // a started player's position with that clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.deliver();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void audioRowPlaysChapterAndButtonsDriveThePlayer() throws Exception {
        AudioPlayerActivity player = open(0);
        assertEquals("chapter2", PrefsUtil.getString(app, CHAPTER, ""));
        assertEquals("00:00:22", text(player, R.id.tvAudioDuration));
        // Trace: 3000 after playing. Forward adds 10 s, giving 13000, and 1000 more gives 14000;
        // rewind takes 10 s back to 4000. Close ends the service and the player and keeps 4000,
        // and reopening resumes there.
        play(3000);
        click(player, R.id.ibAudioPlayPause);
        assertEquals(State.PAUSED, player().getState());
        click(player, R.id.ibAudioPlayPause);
        assertEquals(State.STARTED, player().getState());
        click(player, R.id.ibAudioForward);
        assertAt(13000);
        assertEquals("00:00:13", text(player, R.id.tvAudioPosition));
        play(1000);
        click(player, R.id.ibAudioRewind);
        assertAt(4000);
        click(player, R.id.ibAudioClose);
        assertNull(host.service());
        assertEquals(State.END, player().getState());
        assertTrue(player.isFinishing());
        assertKept(4000);
        open(4000);
    }

    @Test
    public void nextAndPreviousStayWithinTheAudioRows() throws Exception {
        AudioPlayerActivity player = open(0);
        // Row 1 is the first audio row, so Previous stays on chapter2.
        click(player, R.id.ibAudioPrevious);
        assertEquals(source("chapter2"), player().getDataSource());
        player.findViewById(R.id.ibAudioNext).performClick();
        assertTrue(AppHost.idleUntil(() -> host.deliver() != null && player().getDataSource().equals(source("chapter3"))
                && player().getState() == State.STARTED, 5000));
        assertEquals("chapter3", PrefsUtil.getString(app, CHAPTER, ""));
        // Index 2 of the chapter list is chapter3, as index 1 is chapter2 in the notification
        // test.
        assertEquals(main.storage.getChapters().get(2).getName(), text(player, R.id.tvAudioChapName));
        player.findViewById(R.id.ibAudioPrevious).performClick();
        assertTrue(AppHost.idleUntil(() -> host.deliver() != null && player().getDataSource().equals(source("chapter2")), 5000));
        // One player serves every chapter change; none is created after the first.
        assertEquals(1, players.size());
    }

    @Test
    public void notificationActionsReachTheService() throws Exception {
        open(0);
        play(2000);
        // Action 0 toggles pause and play; action 1 ends the service further down.
        shadowOf(host.service()).getLastForegroundNotification().actions[0].actionIntent.send();
        host.deliver();
        assertEquals(State.PAUSED, player().getState());
        // Kept so its actions and content intent are reused after the state changes.
        Notification shown = shadowOf(host.service()).getLastForegroundNotification();
        shown.actions[0].actionIntent.send();
        host.deliver();
        assertEquals(State.STARTED, player().getState());
        play(1000);
        shown.contentIntent.send();
        AudioPlayerActivity again = (AudioPlayerActivity) AppHost.next();
        host.deliver();
        // 2000 ms before the pause plus 1000 after playing again make 3000, shown as 00:00:03.
        assertEquals("00:00:03", text(again, R.id.tvAudioPosition));
        assertEquals(main.storage.getChapters().get(1).getName(), text(again, R.id.tvAudioChapName));
        shown.actions[1].actionIntent.send();
        host.deliver();
        assertNull(host.service());
        assertFalse(MediaPlayerService.isRunning);
    }

    @Test
    public void unpluggedStaysPausedAndPlayAfterLostFocusPlaysAgain() throws Exception {
        open(0);
        MediaPlayerService service = host.service();
        // Unplugging pauses; a short focus loss followed by a gain must not resume audio paused
        // that way.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(State.PAUSED, player().getState());
        // After a full focus loss, the notification's play action must still start the player.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        host.deliver();
        assertTrue(AppHost.idleUntil(() -> player().getState() == State.STARTED, 2000));
    }

    @Test
    public void seekStaysWithinTheAudioAndItsEndIsNotOfferedAgain() throws Exception {
        AudioPlayerActivity player = open(0);
        play(3000);
        // At 3000, a 10 s rewind would go below zero, so it stops at 0; two forwards then reach
        // 20000.
        click(player, R.id.ibAudioRewind);
        assertAt(0);
        click(player, R.id.ibAudioForward);
        click(player, R.id.ibAudioForward);
        assertAt(20000);
        // Back finishes the screen while the service keeps playing; the remaining LENGTH - 20000 =
        // 2500 ms runs it to the end.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
        screen.pause().stop().destroy();
        play(LENGTH - 20000);
        assertNull(host.service());
        // At the end the service is gone and the kept position equals LENGTH, yet reopening plays
        // from 0 again.
        assertKept(LENGTH);
        player = open(0);
        // 0, 10000, 20000, then past the 22500 end: the third forward ends playback, and the label
        // shows the full length.
        for (int i = 0; i < 3; i++) click(player, R.id.ibAudioForward);
        assertNull(host.service());
        assertEquals("00:00:22", text(player, R.id.tvAudioPosition));
        assertFalse(MediaPlayerService.isRunning);
    }

    @Test
    public void firstRowOpensItsPdfAndOfflineGivesTheNetworkDialog() throws Exception {
        tap(0);
        Intent reading = nextIntent();
        assertEquals(ChapterReadingActivity.class.getName(), reading.getComponent().getClassName());
        assertEquals("chapter1.pdf", reading.getStringExtra(ExtraKey.chapter_title.name()));
        // With no active network, the audio row must show the network dialog and start neither a
        // screen nor the service.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        tap(1);
        // A condition that never holds makes this a plain 300 ms wait for the dialog.
        AppHost.idleUntil(() -> false, 300);
        TextView body = ShadowDialog.getLatestDialog().findViewById(R.id.tvBodySubTxt);
        assertEquals(app.getString(R.string.plz_on_net), body.getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(host.deliver());
    }
}
