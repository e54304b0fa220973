/*
 * Holds per-user app settings backed by PrefsUtil and plays short UI sounds. The constructor
 * starts a background thread that loads two sounds into a SoundPool, then reads ad-purchase
 * status, game sound, notifications, last-reading-button visibility, screen orientation and saved
 * trans type. Each value is read with the field's initial value as its default. playSound finds a
 * SoundPool id through two parallel lists filled by the loader and plays it on its own thread. The
 * setters update the in-memory field and write it under the matching PreferenceKey name.
 */
package notifications;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

import com.pelvinia.base.ActivityConstants;
import com.pelvinia.base.ActivityConstants.PreferenceKey;
import com.pelvinia.base.BaseActivity;

import prefs.PrefsUtil;

import java.util.ArrayList;

public class SoundPrefs {
    /**
     * Assigned on the loader thread, so it stays null until that thread runs.
     */
    private SoundPool soundPool;
    private BaseActivity activity = null;
    /**
     * These initial values double as the defaults given to PrefsUtil when nothing is stored yet.
     */
    private boolean gameSoundOn = true;
    private boolean notificationsOn = true;

    private boolean lastReadingBtnVisible = true;
    // Sound resource ids; the SoundPool id for each one sits at the same index in loadedStreamIds.
    private ArrayList soundIds=new ArrayList<>();
    /**
     * Volatile so the loader thread's write is visible to play threads. It is the signal that
     * soundPool and both lists are ready to read.
     */
    private volatile boolean soundsLoaded=false;
    private boolean adPurchased = false;

    private String screenOrientation= ActivityConstants.ScreenOrientation.AUTO.name();
    private String savedTransType=null;

    private ArrayList loadedStreamIds=new ArrayList<>();
    public SoundPrefs(BaseActivity activity){
        this.activity = activity;
        // Asynchronous, so the constructor returns before sounds are ready. Any playSound call
        // made before then is silently dropped.
        loadSounds();
        adPurchased = PrefsUtil.getBoolean(activity, PreferenceKey.AD_PURCHASE_STATUS.name(),adPurchased);

        gameSoundOn = PrefsUtil.getBoolean(activity, PreferenceKey.GAME_SOUND.name(), gameSoundOn);
        notificationsOn = PrefsUtil.getBoolean(activity, PreferenceKey.NOTIFICATIONS.name(), notificationsOn);
        lastReadingBtnVisible = PrefsUtil.getBoolean(activity, PreferenceKey.LAST_READING_BTN_VISIBILITY.name(), lastReadingBtnVisible);
        screenOrientation = PrefsUtil.getString(activity, PreferenceKey.SCR_ORIENTATION.name(), screenOrientation);
        savedTransType =  PrefsUtil.getString(activity, PreferenceKey.SAVED_TRANS_TYPE.name(), savedTransType);

    }

    private void loadSounds() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AudioAttributes audioAttrib = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();

                    // Up to 25 streams may sound at the same time.
                    soundPool = new SoundPool.Builder()
                            .setMaxStreams(25)
                            .setAudioAttributes(audioAttrib)
                            .build();
                    soundIds.add(ActivityConstants.clickSoundRes);
                    soundIds.add(ActivityConstants.alertSoundRes);

                    // Added in the same order as the resource ids, so index i in both lists names
                    // the same sound.
                    loadedStreamIds.add(soundPool.load(activity, ActivityConstants.clickSoundRes, 1));
                    loadedStreamIds.add(soundPool.load(activity, ActivityConstants.alertSoundRes, 1));
                    // Set once both lists are filled, so playSound never reads them mid-update;
                    // samples may still be decoding.
                    soundsLoaded=true;
                } catch (Exception e) {
                    // Any failure leaves soundsLoaded false, and every later playSound then does
                    // nothing.
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    public String getScreenOrientation() {
        return screenOrientation;
    }

    public boolean getGameSound() {
        return gameSoundOn;
    }

    public boolean getLastReadingBtnVisible() {
        return lastReadingBtnVisible;
    }

    public boolean getNotificationsOn() {
        return notificationsOn;
    }

    public String getSavedTransType(){
        return savedTransType;
    }
    /**
     * Starts a new thread on every call. Nothing plays while game sound is off or loading has not
     * finished.
     */
    public void playSound(int soundResId){
        Thread soundPlayThread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(gameSoundOn && soundsLoaded) {
                        // If soundResId matches no entry this stays 0, and 0 is what gets passed
                        // to play.
                        int loadedSoundId = 0;
                        // Scans every entry, so if the same resource id appears twice, the last
                        // match wins.
                        for (int i = 0; i < soundIds.size(); i++)
                            if (soundResId == (int) soundIds.get(i)) {
                                loadedSoundId = (int) loadedStreamIds.get(i);
                            }
                        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                        float curVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                        float maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        // Matches the music stream's setting: current 7 of max 15 gives about
                        // 0.47, which is applied to both the left and right channels.
                        float volume = curVolume / maxVolume;
                        // Plays once (loop 0) at normal rate (1f) with priority 1.
                        if (soundsLoaded)
                            soundPool.play(loadedSoundId, volume, volume, 1, 0, 1f);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        soundPlayThread.start();
    }

    /**
     * Only these three boolean keys are handled. Any other PreferenceKey falls through the switch,
     * changing nothing and persisting nothing.
     */
    public void setSetting(PreferenceKey key,boolean valBool){
        switch (key){
            case GAME_SOUND:
                gameSoundOn = valBool;
                PrefsUtil.putBoolean(activity, PreferenceKey.GAME_SOUND.name(), valBool);
                break;
            case NOTIFICATIONS:
                notificationsOn =  valBool;
                PrefsUtil.putBoolean(activity, PreferenceKey.NOTIFICATIONS.name(), valBool);
                break;
            case LAST_READING_BTN_VISIBILITY:
                lastReadingBtnVisible =  valBool;
                PrefsUtil.putBoolean(activity, PreferenceKey.LAST_READING_BTN_VISIBILITY.name(), valBool);
                break;
        }
    }

    /**
     * Stores the string as given, without checking it against the ScreenOrientation names.
     */
    public void setScreenOrientation(String orientation){
        screenOrientation = orientation;
        PrefsUtil.putString(activity, PreferenceKey.SCR_ORIENTATION.name(), screenOrientation);
    }

    /**
     * A null transType is stored and persisted as given.
     */
    public void setSavedTransType(final String transType){
        savedTransType = transType;
        PrefsUtil.putString(activity, PreferenceKey.SAVED_TRANS_TYPE.name(), transType);
    }

}
