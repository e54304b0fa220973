package com.pelvinia.support;

import android.app.Application;
import android.graphics.Typeface;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelvinia.model.QuestionInfo;

import app.forum.ChapterInfo;
import lifecycle.StorageListener;
import notifications.SoundPrefs;

import java.util.ArrayList;
import java.util.Vector;

/**
 * The app's Application and the state its screens share: the chapters, the forum questions, the
 * selected question, the typeface, and the SoundPrefs. The instance is set in onCreate, so it is
 * there before any activity asks for it.
 */
public class ApplicationStorage extends Application {
    /**
     * Null until onCreate runs.
     */
    private static ApplicationStorage instance = null;

    /**
     * Null until the chapters are loaded; callers must handle null.
     */
    private Vector<ChapterInfo> chapters = null;
    private final ArrayList<QuestionInfo> questionList = new ArrayList<>();
    private QuestionInfo selectedQuestion = null;
    private final TypefaceHolder typefaceHolder = new TypefaceHolder();
    private SoundPrefs soundPrefs = null;
    private boolean setupDone = false;
    private StorageListener storageListener = null;

    /**
     * Holds the typeface the chapter names and question text are drawn with. No font file ships
     * with the app, so it is the system default.
     */
    public static class TypefaceHolder {
        /**
         * Public and mutable; since the holder is final and shared, a typeface set here is seen by
         * every screen that reads it.
         */
        public Typeface typeface = Typeface.DEFAULT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static ApplicationStorage getInstance() {
        return instance;
    }

    public Vector<ChapterInfo> getChapters() {
        return chapters;
    }

    public void setChapters(Vector<ChapterInfo> chapters) {
        this.chapters = chapters;
    }

    /**
     * The one list of loaded questions; it is never replaced, only cleared and filled.
     */
    public ArrayList<QuestionInfo> getQuestionList() {
        return questionList;
    }

    public QuestionInfo getSelectedQuestion() {
        return selectedQuestion;
    }

    public void setSelectedQuestion(QuestionInfo question) {
        this.selectedQuestion = question;
    }

    public TypefaceHolder getTypefaceHolder() {
        return typefaceHolder;
    }

    public FirebaseAnalytics getAnalytics() {
        // Fetched on each call rather than held in a field.
        return FirebaseAnalytics.getInstance(this);
    }

    public SoundPrefs getSoundPrefs() {
        return soundPrefs;
    }

    public void setSoundPrefs(SoundPrefs soundPrefs) {
        this.soundPrefs = soundPrefs;
    }

    /**
     * Whether the one-time setup of BaseActivity.onStart has run.
     */
    public boolean isSetupDone() {
        return setupDone;
    }

    public void setSetupDone(boolean setupDone) {
        this.setupDone = setupDone;
    }

    /**
     * Registers the listener that counts live activities, in place of any earlier one.
     */
    public void registerStorageListener(StorageListener listener) {
        if (storageListener != null) {
            // The old listener is removed first, so two listeners never count the same activities.
            unregisterActivityLifecycleCallbacks(storageListener);
        }
        storageListener = listener;
        registerActivityLifecycleCallbacks(listener);
    }

    /**
     * True when the activity now being destroyed is the last live one. Without a listener nothing
     * is known, so it is false.
     */
    public boolean isLastActivityGoing() {
        return storageListener != null && storageListener.isLastActivityGoing();
    }

    /**
     * Clears the shared state, so the next screen starts as after a fresh launch: the one-time
     * setup runs again and registers a new listener.
     */
    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated processes, never on production devices, so
        // this reset runs only there.
        if (storageListener != null) {
            // Unregistered before being dropped, so it no longer counts activities.
            unregisterActivityLifecycleCallbacks(storageListener);
            storageListener = null;
        }
        chapters = null;
        questionList.clear();
        selectedQuestion = null;
        soundPrefs = null;
        setupDone = false;
        super.onTerminate();
    }
}
