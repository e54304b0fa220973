/*
 * Plays one audio stream URL as a started foreground service that is driven by action intents and
 * broadcasts. onStartCommand takes the URL and two chapter labels from the intent, requests audio
 * focus, builds a media session whose callback pauses and resumes the MediaPlayer, and prepares
 * the player asynchronously; onPrepared then starts playback. Play and pause intents go through
 * handleMediaAction to the session's transport controls. State changes go out as broadcasts
 * carrying the state name, position, playing flag and duration. An ongoing notification with
 * play/pause and close buttons keeps the service in the foreground, a second receiver swaps in a
 * new URL without a restart, and a noisy-output receiver pauses playback.
 */
package com.pelvinia.audio_player;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import app.notify.NotificationHelper;

import prefs.PrefsUtil;

import com.pelvinia.base.ActivityConstants;
import com.pelvinia.base.DialogUtils;
import com.pelvinia.srimadbhagavadgita.R;
import com.pelvinia.srimadbhagvadgita.AudioPlayerActivity;

public class MediaPlayerService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Static flag that onDestroy clears and onStartCommand checks before forwarding an
     * ACTION_PAUSE request; while it is false, pause commands arriving as service intents are
     * ignored.
     */
    public static boolean isRunning = false;
    /**
     * Null until preparePlayer first runs, and null again after a lasting focus loss releases it;
     * resumePlayback and the focus-gain branch test for null to know when to build a fresh player.
     */
    private MediaPlayer mediaPlayer;
    /**
     * URL passed to setDataSource; onStartCommand fills it only while it is empty, so within one
     * service instance only playNewAudioReceiver replaces an existing value.
     */
    private String audioUrl = null;
    /**
     * Millisecond position recorded by pausePlayback right after pause(); resumePlayback seeks
     * back to it before starting again.
     */
    private int pausedPosition;
    /**
     * Set by user pauses and by the noisy-output receiver, and cleared on play; the focus-gain
     * branch reads it so that regaining focus does not restart a track the user paused.
     */
    private boolean paused = false;
    /**
     * The chapter labels are static, so they outlive an instance until onDestroy clears them;
     * onStartCommand fills each one only while it is empty, while the new-audio receiver always
     * overwrites both.
     */
    private static String chapterNo = "";
    private static String chapterDesc = "";
    private AudioManager audioManager;
    //MediaSession
    private MediaSessionManager mediaSessionManager;
    /**
     * Created once in initMediaSession; its callback is where pause and play from
     * handleMediaAction reach the player, and its token links the notification's MediaStyle to the
     * session.
     */
    private MediaSessionCompat mediaSession;
    /**
     * Controller side of mediaSession; handleMediaAction returns at once while this is null, so
     * play and pause intents do nothing until initMediaSession has run.
     */
    private MediaControllerCompat.TransportControls transportControls;

    /**
     * Names sent as the service_media_action extra by broadcastState; PLAYING and PAUSED also
     * decide which button the notification shows.
     */
    public enum PlaybackState {
        PLAYING,
        PAUSED,
        BUFFERED,
        SEEK_COMPLETE,
        CLOSE_BTN_CLICKED
    }

    public MediaPlayerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients control the service only through start intents and
        // broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Runs before the first onStartCommand, so the helper's channel setup and both
            // receivers are in place before any command posts a notification or sends a broadcast.
            NotificationHelper.createAudioChannel(MediaPlayerService.this);
            registerBecomingNoisyReceiver();
            registerPlayNewAudioReceiver();
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        try {
            if (mediaPlayer != null) {
                // The position is read before stopPlayer and release because a released player can
                // no longer report it; the preference save runs on its own thread so teardown does
                // not wait for it.
                final int curPos = mediaPlayer.getCurrentPosition();
                new Thread(() -> PrefsUtil.saveInt(MediaPlayerService.this, ActivityConstants.PreferenceKey.LAST_PLAYING_RESUME_DURATION.name(), curPos)).start();
                stopPlayer();
                mediaPlayer.release();
            }
            if (mediaSession != null)
                mediaSession.release();
            removeAudioFocus();
            cancelNotification();
            unregisterReceivers();
            audioUrl = null;
            // The static labels are cleared because onStartCommand only accepts intent values
            // while they are empty, and the next instance must be able to take fresh ones.
            chapterNo = "";
            chapterDesc = "";
            paused = false;
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        //Invoked indicating buffering status of a media resource being streamed over the network.
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        //Invoked when playback of a media source has completed.
        stopPlayer();
        // At the end of the track the notification is removed and the service stops itself;
        // onDestroy then saves the final position and releases the player and session.
        cancelNotification();
        stopSelf();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        //Invoked when there has been an error during an asynchronous operation.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                System.out.println("MediaPlayer Error : MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                System.out.println("MediaPlayer Error : MEDIA ERROR SERVER DIED " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                System.out.println("MediaPlayer Error : MEDIA ERROR UNKNOWN " + extra);
                break;
        }
        // Returning false tells MediaPlayer the error was not handled, so it goes on to call
        // onCompletion, which removes the notification and stops the service.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        //Invoked to communicate some info.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        //Invoked when the media source is ready for playback.
        startPlayback();
        // Runs once prepareAsync has finished; playback starts here and not in onStartCommand, and
        // the BUFFERED broadcast lets listeners read the real duration as the seek bar maximum.
        broadcastState(PlaybackState.BUFFERED, mp.getDuration());
    }

    /**
     * Sends the player's position after a seek so that a listening screen can move its seek bar.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        //Invoked indicating the completion of a seek operation.
        broadcastState(PlaybackState.SEEK_COMPLETE, 0);
    }

    private void stopPlayer() {
        // stop() is called only while playing; a paused or merely prepared player is left in its
        // current state.
        if (mediaPlayer != null && mediaPlayer.isPlaying())
            mediaPlayer.stop();
    }

    /**
     * Shared shutdown path for missing input and failures: stopSelf lets the system run onDestroy
     * for the full cleanup, and the CLOSE_BTN_CLICKED broadcast tells listeners that the player is
     * gone.
     */
    private void stopPlaybackService() {
        try {
            stopPlayer();
            stopSelf();
            paused = false;
            broadcastState(PlaybackState.CLOSE_BTN_CLICKED, 0);
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }

    /**
     * Each receiver is unregistered in its own try, because unregistering a receiver that is not
     * registered throws IllegalArgumentException; the finally still attempts the second one when
     * the first throws.
     */
    private void unregisterReceivers() {
        try {
            unregisterReceiver(becomingNoisyReceiver);
        } catch (Exception e) {
            DialogUtils.reportError(e);
        } finally {
            unregisterPlayNewAudioReceiver();
        }
    }

    private void unregisterPlayNewAudioReceiver() {
        try {
            unregisterReceiver(playNewAudioReceiver);
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }

    /**
     * Publishes artwork, album, title, artist and duration to the session, using the app name when
     * a chapter label is null or empty and a duration of 0 when there is no player yet; without a
     * session it shuts the service down instead.
     */
    private void updateMetadata() {
        try {
            Bitmap albumArt = BitmapFactory.decodeResource(getResources(),
                    R.drawable.krisha_arjun);
            if (mediaSession != null)
                mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                        .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, getString(R.string.app_name))
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, chapterNo == null || chapterNo.isEmpty() ? getString(R.string.app_name) : chapterNo)
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, chapterDesc == null || chapterDesc.isEmpty() ? getString(R.string.app_name) : chapterDesc)
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, (mediaPlayer != null ? mediaPlayer.getDuration() : 0))
                        .build());
            else stopPlaybackService();
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }

    /**
     * Requests lasting focus on the music stream with this service as the listener; any result
     * other than GRANTED counts as refused.
     */
    private boolean requestAudioFocus() {
        int result = getAudioManager().requestAudioFocus(MediaPlayerService.this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private boolean removeAudioFocus() {
        int result = getAudioManager().abandonAudioFocus(this);
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
    }

    /**
     * Created on first use and cached, so requesting and abandoning focus go through the same
     * AudioManager.
     */
    private AudioManager getAudioManager() {
        if (audioManager == null)
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        return audioManager;
    }

    /**
     * Returns 0 instead of failing when there is no player, so the SEEK_TO arithmetic in
     * onStartCommand always gets a number.
     */
    private int getCurrentPosition() {
        try {
            if (mediaPlayer != null)
                return mediaPlayer.getCurrentPosition();
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
        return 0;
    }

    /**
     * Reuses or creates the player, attaches every listener again, and resets it to idle, because
     * setDataSource is only allowed in that state on a player that has already played.
     * prepareAsync returns at once and playback begins later in onPrepared. Any failure, such as a
     * null URL, shuts the service down.
     */
    private void preparePlayer() {
        try {
            if (mediaPlayer == null)
                mediaPlayer = new MediaPlayer();
            // set listeners
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnInfoListener(this);
            // reset mediaplayer to defaults
            mediaPlayer.reset();

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // set data source
            mediaPlayer.setDataSource(audioUrl);
            // Must follow setDataSource; the asynchronous form keeps the calling thread free while
            // a network stream loads.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            DialogUtils.reportError(e);
            stopPlaybackService();
        }
    }

    /**
     * The mediaSessionManager null check means the session is built only once per instance;
     * onStartCommand tests the same field to decide whether the player still has to be prepared.
     */
    private void initMediaSession() {
        try {
            if (mediaSessionManager != null) return;
            mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            mediaSession = new MediaSessionCompat(MediaPlayerService.this, getString(R.string.app_name));
            // These controls come from the session's own controller, so play(), pause() and stop()
            // in handleMediaAction come back into the callback set below.
            transportControls = mediaSession.getController().getTransportControls();
            mediaSession.setActive(true);
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            // On the first play command this runs before preparePlayer, when mediaPlayer is still
            // null, so the duration published here is 0 until playNewAudioReceiver updates the
            // metadata again.
            updateMetadata();

            mediaSession.setCallback(new MediaSessionCompat.Callback() {

                @Override
                public void onStop() {
                    super.onStop();
                    //Handle stop
                    try {
                        cancelNotification();
                        stopSelf();
                    } catch (Exception e) {
                        DialogUtils.reportError(e);
                    }
                }

                @Override
                public void onPause() {
                    super.onPause();
                    //Handle pause
                    try {
                        pausePlayback();
                        showNotification(PlaybackState.PAUSED);
                    } catch (Exception e) {
                        DialogUtils.reportError(e);
                    }
                }

                @Override
                public void onPlay() {
                    super.onPlay();
                    //Handle Play
                    try {
                        resumePlayback();
                        showNotification(PlaybackState.PLAYING);
                    } catch (Exception e) {
                        DialogUtils.reportError(e);
                    }

                }

                // Seek, next and previous call only the base callback, so these transport requests
                // leave playback as it is.
                @Override
                public void onSeekTo(long position) {
                    super.onSeekTo(position);
                }

                @Override
                public void onSkipToNext() {
                    super.onSkipToNext();
                }

                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();
                }
            });
        } catch (Exception e) {
            DialogUtils.reportError(e);
            stopPlaybackService();
        }
    }

    /**
     * Service lifecycle method
     *
     * @param intent  Intent
     * @param flags   int
     * @param startId int
     * @return int
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // With START_STICKY the system restarts a killed service with a null intent; since no
            // URL comes with it, the service shuts down.
            if (intent == null || intent.getAction() == null) {
                stopPlaybackService();
                return START_STICKY;
            }
            // The notification is posted before dispatch, so startForeground is called for every
            // command that has an action, including commands that then stop the service.
            PlaybackState playbackState = PlaybackState.PLAYING;
            showNotification(playbackState);
            switch (intent.getAction()) {
                case "com.pelvinia.audio_player.ACTION_PLAY":
                    handleMediaAction(new Intent().setAction("com.pelvinia.audio_player.ACTION_PLAY"));
                    break;
                case "com.pelvinia.audio_player.ACTION_PAUSE":
                    // Pause commands are forwarded only while isRunning is true.
                    if (isRunning)
                        handleMediaAction(new Intent().setAction("com.pelvinia.audio_player.ACTION_PAUSE"));
                    break;
                case "com.pelvinia.audio_player.ACTION_PLAY_NEW_AUDIO":
                    {
                        // Each value is taken from the intent only while the stored one is empty,
                        // so a repeated command keeps the current track; switching tracks goes
                        // through playNewAudioReceiver instead.
                        if (chapterNo == null || chapterNo.isEmpty())
                            chapterNo = intent.getStringExtra(ActivityConstants.ExtraKey.service_chap_no_bn.name());
                        if (chapterDesc == null || chapterDesc.isEmpty())
                            chapterDesc = intent.getStringExtra(ActivityConstants.ExtraKey.service_chap_desc_bn.name());
                        if (audioUrl == null || audioUrl.isEmpty())
                            audioUrl = intent.getStringExtra(ActivityConstants.ExtraKey.CURRENT_PLAYING_AUDIO_URL.name());
                        // Without a URL there is nothing to prepare, so the service stops; if
                        // focus is refused, a long toast is shown and the service also stops.
                        if (audioUrl == null || audioUrl.isEmpty()) {
                            stopPlaybackService();
                            break;
                        } else if (!requestAudioFocus()) {
                            Toast.makeText(MediaPlayerService.this, "\u0986\u09aa\u09a8\u09bf \u098f\u0995\u099f\u09bf \u09ad\u09af\u09bc\u09c7\u09b8 \u0995\u09b2\u09c7 \u09b0\u09af\u09bc\u09c7\u099b\u09c7\u09a8, \u09a6\u09af\u09bc\u09be \u0995\u09b0\u09c7 \u0995\u09b2\u099f\u09bf \u09b8\u0982\u09af\u09cb\u0997 \u09ac\u09bf\u099a\u09cd\u099b\u09bf\u09a8\u09cd\u09a8 \u0995\u09b0\u09c1\u09a8 \u098f\u09ac\u0982 \u0986\u09ac\u09be\u09b0 \u09aa\u09cd\u09b2\u09c7 \u0995\u09b0\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8\u0964", Toast.LENGTH_LONG).show();
                            stopPlaybackService();
                            break;
                        }
                        // The first play command builds the session and prepares the player; later
                        // ones skip this, and handleMediaAction matches none of its branches for
                        // this action, so it has no further effect.
                        if (mediaSessionManager == null) {
                            // initialize media session
                            initMediaSession();
                            // prepare the media player with new url
                            preparePlayer();
                            // Posted again now that the session exists, so the notification
                            // carries the session token.
                            showNotification(playbackState);
                        }
                        handleMediaAction(intent);
                    }
                    break;
                // Stops playback, unregisters the receivers and removes the foreground
                // notification right away, then leaves the rest of the teardown to onDestroy.
                case "com.pelvinia.audio_player.ACTION_STOP_SERVICE":
                    stopPlayer();
                    paused = false;
                    unregisterReceivers();
                    stopForeground(true);
                    stopSelf();
                    break;
                // The notification's cancel button sends this action, which createActionIntent
                // builds for any action number outside 0 to 3.
                case "com.pelvinia.audio_player.ACTION_EXIT_OR_MEDIA_CONTROL":
                    stopPlaybackService();
                    break;
                case "com.pelvinia.audio_player.SEEK_TO": {
                    // Values 1, 2 and 3 are codes, not positions: 1 jumps 10 s forward but no
                    // further than the duration, 2 jumps 10 s back but not below 0, and 3 seeks to
                    // the current spot; any other value is used as milliseconds. For example, at
                    // 50000 ms into a 55000 ms track, code 1 gives min(60000, 55000) = 55000.
                    int position = intent.getIntExtra(ActivityConstants.ExtraKey.audio_seek_to.name(), 0);
                    if (position == 1)
                        position = Math.min(getCurrentPosition() + 10000, getDuration());  // +10sec
                    else if (position == 2)
                        position = Math.max(getCurrentPosition() - 10000, 0);  // -10sec
                    else if (position == 3) position = getCurrentPosition();
                    seekTo(position);
                    break;
                }
            }
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
        // START_STICKY makes the system recreate the service after it is killed, and that restart
        // arrives as the null-intent case above.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Returns 0 when there is no player or when the query throws, so callers never get an
     * exception from it.
     */
    public int getDuration() {
        try {
            if (mediaPlayer != null)
                return mediaPlayer.getDuration();
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
        return 0;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * The position saved right after pause() is where resumePlayback and seekTo's start-then-pause
     * step pick up.
     */
    public void pausePlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            pausedPosition = mediaPlayer.getCurrentPosition();
        }
    }

    public void startPlayback() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying())
            mediaPlayer.start();
    }

    private void resumePlayback() {
        // A player released on a lasting focus loss is prepared again, from the start, once focus
        // is granted again.
        if (mediaPlayer == null && requestAudioFocus()) preparePlayer();
        else if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.seekTo(pausedPosition);
            mediaPlayer.start();
        }
    }

    /**
     * When the player is not playing, the start-then-pause pair leaves it paused at the new spot
     * and refreshes pausedPosition, so a later resume continues from the seek target and not the
     * old position.
     */
    public void seekTo(int position) {
        try {
            if (mediaPlayer != null) mediaPlayer.seekTo(position);
            if (!isPlaying()) {
                startPlayback();
                pausePlayback();
            }
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                //If we were playing when we lost focus, we need to resume playing.
                try {
                    // After a lasting loss the player is null and is prepared again from the
                    // start; otherwise it restarts only if the user had not paused, and the volume
                    // is raised back from the ducked 0.1 level.
                    if (mediaPlayer == null) preparePlayer();
                    else if (!mediaPlayer.isPlaying() && !paused)
                        mediaPlayer.start();
                    mediaPlayer.setVolume(1.0f, 1.0f);
                } catch (Exception e) {
                    DialogUtils.reportError(e);
                    stopPlaybackService();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                //Lost focus for an unbounded amount of time: stop playback and release media player
                try {
                    if (mediaPlayer != null) {
                        // The field is set to null so that resumePlayback and the gain branch know
                        // the released player must be built again.
                        if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                        mediaPlayer.release();
                    }
                    mediaPlayer = null;
                } catch (Exception e) {
                    DialogUtils.reportError(e);
                    stopPlaybackService();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                //Lost focus for a short time, but we have to stop playback. We don't release the media player because playback is likely to resume
                try {
                    // Pauses without setting the paused flag, so the next focus gain restarts
                    // playback on its own.
                    if (mediaPlayer != null && mediaPlayer.isPlaying())
                        mediaPlayer.pause();
                } catch (Exception e) {
                    DialogUtils.reportError(e);
                    stopPlaybackService();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                //Lost focus for a short time, but it's ok to keep playing at an attenuated level
                try {
                    // Ducking lowers both channels to 0.1 only while audio is playing; the gain
                    // branch restores 1.0.
                    if (mediaPlayer != null && mediaPlayer.isPlaying())
                        mediaPlayer.setVolume(0.1f, 0.1f); //set lower volume make the transient nature less intrusive
                } catch (Exception e) {
                    DialogUtils.reportError(e);
                    stopPlaybackService();
                }
                break;
        }
    }

    /**
     * Compares action strings without regard to case and turns them into transport-control calls;
     * only PLAY and PAUSE change the paused flag and send a state broadcast, and any exception
     * shuts the service down.
     */
    public void handleMediaAction(Intent intent) {
        try {
            if (intent == null || intent.getAction() == null) return;
            if (transportControls == null) return;
            String action = intent.getAction();
            if (action.equalsIgnoreCase("com.pelvinia.audio_player.ACTION_PLAY")) {
                transportControls.play();
                paused = false;
                broadcastState(PlaybackState.PLAYING, 0);
            } else if (action.equalsIgnoreCase("com.pelvinia.audio_player.ACTION_PAUSE")) {
                transportControls.pause();
                paused = true;
                broadcastState(PlaybackState.PAUSED, 0);
            } else if (action.equalsIgnoreCase("com.pelvinia.audio_player.ACTION_NEXT")) {
                transportControls.skipToNext();
            } else if (action.equalsIgnoreCase("com.pelvinia.audio_player.ACTION_PREVIOUS")) {
                transportControls.skipToPrevious();
            } else if (action.equalsIgnoreCase("com.pelvinia.audio_player.ACTION_STOP")) {
                transportControls.stop();
                stopPlaybackService();
            }
        } catch (Exception e) {
            DialogUtils.reportError(e);
            stopPlaybackService();
        }
    }

    /**
     * Notification actions -> playbackAction()
     * 0 -> Play
     * 1 -> Pause
     * 2 -> Next track
     * 3 -> Previous track
     * other -> Exit
     */
    private PendingIntent createActionIntent(int playbackAction) {
        // The action number is also used as the request code, so each notification button gets its
        // own PendingIntent aimed at onStartCommand.
        try {
            Intent intent = new Intent(this, MediaPlayerService.class);
            switch (playbackAction) {
                case 0: //Play
                    intent.setAction("com.pelvinia.audio_player.ACTION_PLAY");
                    return PendingIntent.getService(this, playbackAction, intent, NotificationHelper.pendingIntentFlags);
                case 1: //Pause
                    intent.setAction("com.pelvinia.audio_player.ACTION_PAUSE");
                    return PendingIntent.getService(this, playbackAction, intent, NotificationHelper.pendingIntentFlags);
                case 2: //Next
                    intent.setAction("com.pelvinia.audio_player.ACTION_NEXT");
                    return PendingIntent.getService(this, playbackAction, intent, NotificationHelper.pendingIntentFlags);
                case 3: //Previous
                    intent.setAction("com.pelvinia.audio_player.ACTION_PREVIOUS");
                    return PendingIntent.getService(this, playbackAction, intent, NotificationHelper.pendingIntentFlags);
            }
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
        // Reached for any action number outside 0 to 3, and after an exception; showNotification
        // passes 4 for the cancel button so that it lands here.
        Intent intent = new Intent(this, MediaPlayerService.class);
        intent.setAction("com.pelvinia.audio_player.ACTION_EXIT_OR_MEDIA_CONTROL");
        return PendingIntent.getService(this, playbackAction, intent, NotificationHelper.pendingIntentFlags);
    }

    /**
     * deals with incoming events from the headphones or Bluetooth
     */
    private final BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Setting paused stops a later focus gain from restarting audio after the output
            // becomes noisy.
            pausePlayback();
            paused = true;
            showNotification(PlaybackState.PAUSED);
        }
    };

    private void registerBecomingNoisyReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            MediaPlayerService.this.registerReceiver(becomingNoisyReceiver, intentFilter,
                    Context.RECEIVER_EXPORTED);
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }

    /**
     * Deal with incoming audio url
     */
    private final BroadcastReceiver playNewAudioReceiver = new BroadcastReceiver() {
        // Unlike onStartCommand, this overwrites the URL and both labels, so it is how a running
        // service switches tracks; an intent without a URL stops the service. The old player is
        // stopped and reset to idle before preparePlayer sets the new URL, and the new track
        // starts in onPrepared.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                audioUrl = intent.getStringExtra(ActivityConstants.ExtraKey.CURRENT_PLAYING_AUDIO_URL.name());
                chapterNo = intent.getStringExtra(ActivityConstants.ExtraKey.service_chap_no_bn.name());
                chapterDesc = intent.getStringExtra(ActivityConstants.ExtraKey.service_chap_desc_bn.name());
                if (audioUrl == null || audioUrl.isEmpty()) {
                    stopPlaybackService();
                    return;
                }
                //stop old playback
                stopPlayer();
                //reset mediaPlayer
                if (mediaPlayer != null)
                    mediaPlayer.reset();
                //set the new audio path
                preparePlayer();
                //update metadata for current audio
                updateMetadata();
                // update notification
                showNotification(PlaybackState.PLAYING);
            } catch (Exception e) {
                DialogUtils.reportError(e);
            }
        }
    };

    /**
     * Registered with RECEIVER_NOT_EXPORTED, so only broadcasts from this app reach it;
     * onStartCommand handles the same action string when it arrives as a service intent instead.
     */
    private void registerPlayNewAudioReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter("com.pelvinia.audio_player.ACTION_PLAY_NEW_AUDIO");
            MediaPlayerService.this.registerReceiver(playNewAudioReceiver, intentFilter,
                    Context.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }

    /**
     * Uses the same action string as the notification's cancel button, but sendBroadcast delivers
     * it to receivers and not to onStartCommand; the position and seek bar maximum come from the
     * player, or 0 when there is none.
     */
    private void broadcastState(PlaybackState playbackState, int duration) {
        try {
            Intent intent = new Intent();
            intent.setAction("com.pelvinia.audio_player.ACTION_EXIT_OR_MEDIA_CONTROL");
            if (playbackState != null) {
                intent.putExtra(ActivityConstants.ExtraKey.service_media_action.name(), playbackState.name());
                intent.putExtra(ActivityConstants.ExtraKey.audio_seekbar_current_position.name(), (mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0));
                intent.putExtra(ActivityConstants.ExtraKey.is_audio_playing.name(), isPlaying());
                intent.putExtra(ActivityConstants.ExtraKey.audio_seekbar_max.name(), (mediaPlayer != null ? mediaPlayer.getDuration() : 0));
            }
            sendBroadcast(intent);
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }

    /**
     * Cancels the id that showNotification passes to startForeground, which removes the ongoing
     * notification.
     */
    private void cancelNotification() {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(101);
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }

    /**
     * Builds the media notification and passes it to startForeground each time, which both
     * replaces the notification shown and keeps the service in the foreground. PLAYING gives a
     * Pause button, PAUSED gives a Play button, and any other state keeps the pause icon with no
     * action attached.
     */
    public void showNotification(PlaybackState playbackState) {
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.launcher);
        try {
            PendingIntent playPauseAction = null;
            int resId = android.R.drawable.ic_media_pause;
            if (playbackState == PlaybackState.PLAYING) {
                playPauseAction = createActionIntent(1);
            } else if (playbackState == PlaybackState.PAUSED) {
                playPauseAction = createActionIntent(0);
                resId = android.R.drawable.ic_media_play;
            }
            Notification notification = null;
            MediaStyle mediaStyle = new MediaStyle();
            if (mediaSession != null && mediaSession.getSessionToken() != null)
                mediaStyle.setMediaSession(mediaSession.getSessionToken());
            // The compact view shows the first two actions added below: the play/pause button and
            // the cancel button.
            mediaStyle.setShowActionsInCompactView(0, 1);
            notification = new NotificationCompat.Builder(this, "1001")
                    .setShowWhen(false)
                    .setSilent(true)
                    .setStyle(mediaStyle)
                    .setColor(getColor(R.color.colorPrimaryDark))
                    .setLargeIcon(largeIcon)
                    .setSmallIcon(R.drawable.gita_notify)
                    .setContentText(chapterNo == null || chapterNo.isEmpty() ? getString(R.string.app_name) : chapterNo)
                    .setContentTitle(chapterDesc == null || chapterDesc.isEmpty() ? getString(R.string.app_name) : chapterDesc)
                    .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, AudioPlayerActivity.class)
                                    .putExtra(ActivityConstants.ExtraKey.audio_page_opened_from_notification.name(), true)
                                    .putExtra(ActivityConstants.ExtraKey.is_audio_playing.name(), isPlaying()),
                            NotificationHelper.pendingIntentFlags))
                    .addAction(resId, "pause", playPauseAction)
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel, "cancel", createActionIntent(4))
                    .setOngoing(true)
                    .setColorized(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            // From Android Q onward, the media-playback foreground service type is passed
            // explicitly.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(101, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(101, notification);
            }
        } catch (Exception e) {
            // If building the full notification fails, a simpler one without action buttons or
            // session token is posted, so startForeground is still called.
            DialogUtils.reportError(e);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "1001")
                    .setShowWhen(false)
                    .setStyle(new MediaStyle())
                    .setColor(getColor(R.color.colorPrimaryDark))
                    .setLargeIcon(largeIcon)
                    .setSmallIcon(R.drawable.gita_notify)
                    .setContentText(chapterNo == null || chapterNo.isEmpty() ? getString(R.string.app_name) : chapterNo)
                    .setContentTitle(chapterDesc == null || chapterDesc.isEmpty() ? getString(R.string.app_name) : chapterDesc)
                    .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, AudioPlayerActivity.class)
                                    .putExtra(ActivityConstants.ExtraKey.audio_page_opened_from_notification.name(), true)
                                    .putExtra(ActivityConstants.ExtraKey.is_audio_playing.name(), isPlaying()),
                            NotificationHelper.pendingIntentFlags))
                    .setOngoing(true)
                    .setColorized(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE);
            Notification notification = builder.build();
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(101, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(101, notification);
            }
        }
    }

    /**
     * Check if MediaPlayer service is running
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager;
        try {
            manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Matches by class name against the running-service list; on newer Android versions
            // this list holds only the caller's own services, which still includes this one.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (MediaPlayerService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
        return false;
    }
}
