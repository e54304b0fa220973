/*
 * Each broadcast from the service resets duration, a base position and its time. updateUi works
 * out the shown position from those and re-posts itself every second while playing. handleIntent
 * chooses between re-attaching to the running service, starting a chapter and only showing it.
 * Starting a chapter fetches the download address asynchronously, then startAudio hands it to the
 * service. The static MediaPlayerService.isRunning flag is shared with the service; this screen
 * sets it on start and clears it on close, on a close broadcast and at the end of the audio. Next,
 * previous and back are handed to the interstitial ad manager and acted on in onNavigate. The
 * receiver is registered in onCreate and unregistered in onCleanup.
 */
package com.pelvinia.srimadbhagvadgita;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.firebase.storage.FirebaseStorage;
import com.pelvinia.audio_player.MediaPlayerService;
import com.pelvinia.audio_player.MediaPlayerService.PlaybackState;
import com.pelvinia.base.ActivityConstants.ExtraKey;
import com.pelvinia.base.ActivityConstants.NavigationAction;
import com.pelvinia.base.ActivityConstants.PreferenceKey;
import com.pelvinia.base.BaseActivity;
import com.pelvinia.base.DialogUtils;
import com.pelvinia.srimadbhagavadgita.R;

import java.util.List;

import ads.BannerAdManager;
import ads.InterstitialAdManager;
import app.forum.ChapterInfo;
import prefs.PrefsUtil;

/**
 * Player screen for one chapter (extra chapter_title holds its id). The audio file is
 * bhagavad_gita_bn_audio/<id>.mp3 in Firebase Storage; its address goes to MediaPlayerService,
 * which plays it and broadcasts each state change. Between broadcasts the position is advanced
 * here while playing. Commands go to the service as start intents (play, pause, SEEK_TO, close);
 * another chapter is handed to a running service by the ACTION_PLAY_NEW_AUDIO broadcast.
 */
public class AudioPlayerActivity extends BaseActivity {
    /**
     * Prefix for both the broadcast action this screen listens to and the actions sent to the
     * service.
     */
    private static final String PREFIX = "com.pelvinia.audio_player.";
    public static final String AUDIO_FOLDER = "bhagavad_gita_bn_audio/";

    private TextView chapterNoView;
    private TextView chapterNameView;
    private TextView chapterDescView;
    private TextView positionView;
    private TextView durationView;
    private SeekBar seekBar;
    private ImageButton playPauseButton;
    private RelativeLayout adTabLayout;
    private BannerAdManager bannerAdManager;

    /**
     * Null when the id is not in the stored chapter list; the views then fall back to the id.
     */
    private ChapterInfo chapter;
    private String chapterId;
    /**
     * Stays -1 when the chapter is not found, which blocks next and previous.
     */
    private int chapterIndex = -1;
    private boolean playing = false;
    /**
     * True while the user drags the seek bar, so updateUi leaves the bar's progress alone.
     */
    private boolean tracking = false;
    /**
     * Audio length in ms; 0 until the service reports it.
     */
    private int duration = 0;
    /**
     * basePosition is the position in ms that was reported at baseTime, a
     * SystemClock.elapsedRealtime reading.
     */
    private int basePosition = 0;
    private long baseTime = 0;
    /** A position (ms) to seek to once the service reports the new audio buffered. */
    private int resumePosition = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Repeats updateUi once a second while playing.
     */
    private final Runnable ticker = this::updateUi;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getStringExtra(ExtraKey.service_media_action.name());
                // Broadcasts without a state name are ignored.
                if (action == null) return;
                int max = intent.getIntExtra(ExtraKey.audio_seekbar_max.name(), 0);
                // A missing or zero max keeps the last known duration.
                if (max > 0) duration = max;
                basePosition = intent.getIntExtra(ExtraKey.audio_seekbar_current_position.name(), 0);
                // Every broadcast restarts the position estimate from the service's reported
                // value.
                baseTime = SystemClock.elapsedRealtime();
                // PLAYING and PAUSED are sent before the session has acted, so the state name is
                // trusted over is_audio_playing for them.
                switch (PlaybackState.valueOf(action)) {
                    case PLAYING:
                        playing = true;
                        break;
                    case PAUSED:
                        playing = false;
                        break;
                    case CLOSE_BTN_CLICKED:
                        playing = false;
                        // The service was closed from outside this screen, so the shared flag is
                        // cleared here too.
                        MediaPlayerService.isRunning = false;
                        break;
                    case BUFFERED:
                        // Defaults to playing when the extra is absent.
                        playing = intent.getBooleanExtra(ExtraKey.is_audio_playing.name(), true);
                        // Kept with the chapter so the duration is known later.
                        PrefsUtil.saveInt(AudioPlayerActivity.this, PreferenceKey.LAST_PLAYING_CHAPTER_DURATION.name(), duration);
                        // A position within the last second is the end of the audio: start over.
                        if (resumePosition > 0 && resumePosition < duration - 1000)
                            seek(resumePosition);
                        // Cleared so a later BUFFERED broadcast does not seek again.
                        resumePosition = 0;
                        break;
                    default:
                        // Other states keep the current play flag unless the extra says otherwise.
                        playing = intent.getBooleanExtra(ExtraKey.is_audio_playing.name(), playing);
                }
                updateUi();
            } catch (Exception e) {
                DialogUtils.reportError(e);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        chapterNoView = findViewById(R.id.tvAudioChapNo);
        chapterNameView = findViewById(R.id.tvAudioChapName);
        chapterDescView = findViewById(R.id.tvAudioChapDesc);
        positionView = findViewById(R.id.tvAudioPosition);
        durationView = findViewById(R.id.tvAudioDuration);
        seekBar = findViewById(R.id.sbAudioProgress);
        playPauseButton = findViewById(R.id.ibAudioPlayPause);
        adTabLayout = findViewById(R.id.rlAdTab);
        playPauseButton.setOnClickListener(v -> playOrPause());
        // 1 and 2 are the service's skip-forward and skip-back codes.
        findViewById(R.id.ibAudioForward).setOnClickListener(v -> seek(1));
        findViewById(R.id.ibAudioRewind).setOnClickListener(v -> seek(2));
        // Next and previous chapters start only after the ad step, in onNavigate.
        findViewById(R.id.ibAudioNext).setOnClickListener(v -> showAd(NavigationAction.goPlayerPageAndPlayNextAudio));
        findViewById(R.id.ibAudioPrevious).setOnClickListener(v -> showAd(NavigationAction.goPlayerPageAndPlayPreviousAudio));
        findViewById(R.id.ibAudioClose).setOnClickListener(v -> close());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                tracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                tracking = false;
                // Progress is in ms because the bar's max is set to the duration.
                seek(bar.getProgress());
            }
        });
        IntentFilter filter = new IntentFilter(PREFIX + "ACTION_EXIT_OR_MEDIA_CONTROL");
        // RECEIVER_NOT_EXPORTED exists from API 33; it keeps other apps' broadcasts out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(stateReceiver, filter);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls then see this intent, not the first one.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * From the notification, or for the chapter already playing, the running service is asked
     * for its state; otherwise the chapter starts, from the kept position when it was the last
     * one heard.
     */
    private void handleIntent(Intent intent) {
        try {
            // An empty string means no chapter has been played yet.
            String lastId = PrefsUtil.getString(this, PreferenceKey.LAST_PLAYING_CHAPTER.name(), "");
            boolean fromNotification = intent.getBooleanExtra(ExtraKey.audio_page_opened_from_notification.name(), false);
            String id = intent.getStringExtra(ExtraKey.chapter_title.name());
            // With no id and no last chapter the id is empty, which leads to the final branch and
            // only refreshes the views.
            if (fromNotification || id == null) id = lastId;
            showChapter(id);
            // Re-attaches to a running service playing this chapter; seek(3) asks it to re-report
            // the position, and the broadcast corrects the estimate.
            if (MediaPlayerService.isRunning && id.equals(lastId)) {
                basePosition = currentPosition();
                baseTime = SystemClock.elapsedRealtime();
                playing = intent.getBooleanExtra(ExtraKey.is_audio_playing.name(), playing);
                updateUi();
                seek(3);
            } else if (!fromNotification && id.length() > 0) {
                // Resumes only the same chapter, and only when the extra is not false.
                resumePosition = id.equals(lastId) && intent.getBooleanExtra(ExtraKey.do_resume_audio_from_last_postion.name(), true)
                        ? PrefsUtil.getInt(this, PreferenceKey.LAST_PLAYING_RESUME_DURATION.name(), 0) : 0;
                playChapter();
            } else {
                updateUi();
            }
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }

    private void showChapter(String id) {
        chapterId = id;
        chapter = null;
        chapterIndex = -1;
        // With no storage or no list, nothing matches and the id is shown as the name.
        List<?> chapters = storage != null ? storage.getChapters() : null;
        // The loop does not stop at a match, so with duplicate ids the last one wins.
        for (int i = 0; chapters != null && i < chapters.size(); i++) {
            if (((ChapterInfo) chapters.get(i)).getId().equals(id)) {
                chapter = (ChapterInfo) chapters.get(i);
                chapterIndex = i;
            }
        }
        chapterNoView.setText(chapter != null ? chapter.getNumber() : "");
        chapterNameView.setText(chapter != null ? chapter.getName() : id);
        chapterDescView.setText(chapter != null ? chapter.getSubtitle() : "");
    }

    /**
     * The first chapter has no audio (its row in the audio list opens the PDF), so next and
     * previous stay within the rows after it.
     */
    private void playChapterAt(int index) {
        List<?> chapters = storage != null ? storage.getChapters() : null;
        // Index 0 is excluded, and an unknown current chapter (-1) stops any move.
        if (chapterIndex < 0 || chapters == null || index < 1 || index >= chapters.size()) return;
        showChapter(((ChapterInfo) chapters.get(index)).getId());
        // A chapter reached by next or previous always starts from 0.
        resumePosition = 0;
        playChapter();
    }

    private void playChapter() {
        // When offline, the error dialog is shown and nothing is fetched.
        if (!DialogUtils.isNetworkConnected(this)) {
            DialogUtils.showNetworkErrorDialog(this);
            return;
        }
        if (!isFinishing()) showLoading();
        // Captured now, because chapterId may change before the asynchronous callback runs.
        final String id = chapterId;
        FirebaseStorage.getInstance().getReference().child(AUDIO_FOLDER + id + ".mp3").getDownloadUrl()
                .addOnSuccessListener(uri -> startAudio(id, uri.toString()))
                .addOnFailureListener(e -> {
                    hideLoading();
                    DialogUtils.reportError(e);
                    // When the address cannot be fetched, the loading view is hidden and the exit
                    // dialog is shown.
                    DialogUtils.showExitDialog(AudioPlayerActivity.this, false, false);
                });
    }

    private void startAudio(String id, String url) {
        try {
            hideLoading();
            // Saved first, so handleIntent later recognises this chapter as the one playing.
            PrefsUtil.putString(this, PreferenceKey.LAST_PLAYING_CHAPTER.name(), id);
            Intent play = new Intent(PREFIX + "ACTION_PLAY_NEW_AUDIO")
                    .putExtra(ExtraKey.CURRENT_PLAYING_AUDIO_URL.name(), url)
                    .putExtra(ExtraKey.service_chap_no_bn.name(), chapter != null ? chapter.getNumber() : id)
                    .putExtra(ExtraKey.service_chap_desc_bn.name(), chapter != null ? chapter.getName() : id);
            // A running service keeps its first audio on a start intent and takes a new one only
            // through its ACTION_PLAY_NEW_AUDIO receiver.
            if (MediaPlayerService.isRunning) {
                // setPackage keeps the broadcast inside the app, which matches the not-exported
                // receiver.
                sendBroadcast(play.setPackage(getPackageName()));
            } else {
                // The flag is set before the start, so a second request right after this one goes
                // by broadcast.
                MediaPlayerService.isRunning = true;
                ContextCompat.startForegroundService(this, play.setClass(this, MediaPlayerService.class));
            }
            // Play state and progress are cleared until the service reports BUFFERED.
            playing = false;
            duration = 0;
            basePosition = 0;
            updateUi();
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }

    private void sendToService(String action, int seekTo) {
        Intent intent = new Intent(this, MediaPlayerService.class).setAction(PREFIX + action);
        // A negative value leaves out the seek extra, as the pause, play and exit commands do.
        if (seekTo >= 0) intent.putExtra(ExtraKey.audio_seek_to.name(), seekTo);
        startService(intent);
    }

    /**
     * audio_seek_to: 1 is +10 s, 2 is -10 s, 3 re-reports the current position, other values are
     * a position in ms.
     */
    private void seek(int seekTo) {
        // Does nothing when no service is running.
        if (MediaPlayerService.isRunning) sendToService("SEEK_TO", seekTo);
    }

    private void playOrPause() {
        if (playing) {
            sendToService("ACTION_PAUSE", -1);
        } else if (MediaPlayerService.isRunning) {
            sendToService("ACTION_PLAY", -1);
        } else if (chapterId != null && chapterId.length() > 0) {
            // For example, stopped at 90000 of 600000 resumes at 90000, while stopped at the end
            // (position equals duration) restarts from 0.
            int position = currentPosition();
            resumePosition = position < duration ? position : 0;
            playChapter();
        }
    }

    private void close() {
        // The exit command goes out only when the service is running; the flag and play state are
        // cleared either way.
        if (MediaPlayerService.isRunning) sendToService("ACTION_EXIT_OR_MEDIA_CONTROL", -1);
        MediaPlayerService.isRunning = false;
        playing = false;
        navigateBack();
    }

    private int currentPosition() {
        // While playing, the elapsed time is added; for example, base 30000 set 1500 ms ago gives
        // 31500, capped at the duration when that is known.
        int position = playing ? basePosition + (int) (SystemClock.elapsedRealtime() - baseTime) : basePosition;
        return duration > 0 ? Math.min(position, duration) : position;
    }

    /**
     * The service stops at the end of the audio without a broadcast, so reaching the duration
     * here marks it stopped.
     */
    private void updateUi() {
        // Drops any pending tick, so calls from broadcasts do not stack extra timers.
        handler.removeCallbacks(ticker);
        int position = currentPosition();
        // Reaching the duration while playing is taken as the end: the position is pinned there
        // and the service is marked stopped.
        if (playing && duration > 0 && position >= duration) {
            playing = false;
            basePosition = duration;
            MediaPlayerService.isRunning = false;
        }
        seekBar.setMax(duration);
        if (!tracking) seekBar.setProgress(position);
        positionView.setText(formatTime(position));
        durationView.setText(formatTime(duration));
        playPauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        // The ticker runs only while playing; once paused or ended it stops until the next call.
        if (playing) handler.postDelayed(ticker, 1000);
    }

    private static String formatTime(int ms) {
        String time = DialogUtils.formatDuration(ms);
        // An empty formatted time is shown as zeros.
        return time.length() > 0 ? time : "00:00:00";
    }

    private void showAd(NavigationAction action) {
        // The ad manager receives the action; onNavigate carries it out.
        InterstitialAdManager.getInstance(this).showAd(action);
    }

    @Override
    public void onReadyToStart() {
        // The banner is created and loaded only once per screen.
        if (bannerAdManager == null) {
            bannerAdManager = new BannerAdManager();
            bannerAdManager.loadInto(this, adTabLayout);
        }
    }

    @Override
    public void onNavigate(NavigationAction action) {
        try {
            switch (action) {
                case goBackScreen:
                    finish();
                    overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
                    break;
                case goPlayerPageAndPlayNextAudio:
                    // Out-of-range indexes are ignored by playChapterAt.
                    playChapterAt(chapterIndex + 1);
                    break;
                case goPlayerPageAndPlayPreviousAudio:
                    playChapterAt(chapterIndex - 1);
                    break;
            }
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }

    /**
     * Back, close and the OK of the try-later dialog leave through an ad to goBackScreen; the
     * audio goes on playing unless closed.
     */
    @Override
    public void navigateBack() {
        showAd(NavigationAction.goBackScreen);
    }

    @Override
    public void onKeyPressed(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes through the same ad step as the close button, but leaves the audio
            // playing.
            navigateBack();
        }
    }

    @Override
    public void onCleanup() {
        // Stops the timer so it cannot touch the views after cleanup.
        handler.removeCallbacks(ticker);
        try {
            // Unregistering a receiver that is not registered throws; that case is reported
            // instead of crashing.
            unregisterReceiver(stateReceiver);
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }
}
