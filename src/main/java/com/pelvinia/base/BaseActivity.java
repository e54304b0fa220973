/*
 * A shared base activity that subclasses extend by overriding its empty hooks. onCreate and
 * onStart fetch the ApplicationStorage singleton and create and store a SoundPrefs if none is
 * held. onStart then runs setup that is guarded by a flag and calls onReadyToStart. The class
 * keeps weak references to Destroyable listeners, and onDestroy notifies them before it clears
 * them and runs onCleanup. After that, onDestroy closes the loading dialog and tears storage down
 * when the last activity is going. The loading dialog is created and dismissed only inside
 * runOnUiThread.
 */
package com.pelvinia.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.forum.GitaFirestore;
import app.forum.LoadingDialog;

import com.pelvinia.support.ApplicationStorage;

import lifecycle.Destroyable;
import lifecycle.StorageListener;

import notifications.SoundPrefs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

public class BaseActivity extends AppCompatActivity {
    /**
     * This field is set in both onCreate and onStart and is nulled in onDestroy only when storage
     * is torn down.
     */
    public ApplicationStorage storage = null;
    public SoundPrefs soundPrefs = null;
    public Intent intent = null;

    /**
     * Weak references let a registered listener be collected. Cleared entries are pruned when the
     * list is iterated or an item is removed.
     */
    private final List<WeakReference<Destroyable>> listeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.storage = ApplicationStorage.getInstance();
        this.soundPrefs = storage.getSoundPrefs();
        // A stored SoundPrefs is reused, so one instance is shared until onDestroy clears it.
        if(this.soundPrefs == null) {
            this.soundPrefs = new SoundPrefs(this);
            storage.setSoundPrefs(soundPrefs);
        }
    }

    /**
     * This and the other empty methods are hooks that subclasses override, and each does nothing
     * here.
     */
    public void onDataLoaded(boolean result, String action){

    }
    public void onClick(View v){

    }
    public void onNavigate(ActivityConstants.NavigationAction navigationAction){

    }
    public void openAllAnswers(){
        
    }
    @Override
    public void onDestroy() {
        // Listeners are notified before the list is cleared and before onCleanup, so they run
        // while the activity's state is still in place.
        forEachListener(Destroyable::onDestroy);
        listeners.clear();
        onCleanup();
        // onDestroy runs on the UI thread, and runOnUiThread executes the runnable at once there,
        // so the dialog closes before super.onDestroy.
        hideLoading();
        // Only when storage.isLastActivityGoing() is true is storage torn down; after that the
        // field is null, so nothing later in this activity may use it.
        if(storage.isLastActivityGoing()) {
            storage.setSoundPrefs(null);
            storage.onTerminate();
            storage = null;
            DialogUtils.clearCache(this);
        }
        System.gc();

        super.onDestroy();
    }

    @Override
    protected void onStart(){
        super.onStart();
        this.storage = ApplicationStorage.getInstance();
        this.soundPrefs = storage.getSoundPrefs();
        if(this.soundPrefs == null) {
            this.soundPrefs = new SoundPrefs(this);
            storage.setSoundPrefs(soundPrefs);
        }
        // One-time setup is guarded by storage.isSetupDone(); storage.setSetupDone(true) marks it
        // done so later starts skip it.
        if(!storage.isSetupDone()) {
            DialogUtils.updateDisplayMetrics(this);
            GitaFirestore.initSettings(this);
            // The setup flag guards this step, so a repeated onStart does not register a second
            // StorageListener.
            storage.registerStorageListener(new StorageListener(this));
            storage.setSetupDone(true);
        }

        // This runs on every start, after the setup step.
        onReadyToStart();
    }

    public void onReadyToStart(){

    }
    public void navigateBack(){

    }
    public void onKeyPressed(int keyCode, KeyEvent event){

    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
        // volume keys keep their default handling
        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
            return super.onKeyUp(keyCode, event);
        }
        onKeyPressed(keyCode, event);
        // Returning false tells the framework the key-up was not consumed, even after onKeyPressed
        // has handled it.
        return false;
    }
    public void openAudioPlayer(String chapterId){

    }

    public void openChapter(String chapterFile){

    }
    public void onCleanup(){

    }
    public void deleteOrOpenProfile(String id, boolean delete) {

    }

    //************* Helper Functions ********************/

    public void addListener(Destroyable listener) {
        // Entries are compared by identity, so adding the same listener twice stores it once. Any
        // exception is reported instead of being thrown.
        try {
            for (WeakReference<Destroyable> destroyableWeakReference : listeners) {
                if (destroyableWeakReference.get() == listener)
                    return;
            }
            listeners.add(new WeakReference<>(listener));
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }
    public void removeListener(Destroyable listener) {
        try {
            // Removal goes through the iterator to avoid a ConcurrentModificationException. The
            // loop also drops entries whose referent has been collected.
            Iterator<WeakReference<Destroyable>> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                final Destroyable destroyable = iterator.next().get();
                if (destroyable == null || destroyable == listener)
                    iterator.remove();
            }
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }
    private void forEachListener(Consumer<Destroyable> consumer) {
        // If the consumer throws, the loop stops and the remaining listeners are skipped, and the
        // exception is reported.
        try {
            Iterator<WeakReference<Destroyable>> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                final Destroyable destroyable = iterator.next().get();
                if (destroyable != null)
                    consumer.accept(destroyable);
                else
                    iterator.remove();
            }
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }
    /**
     * This field is read and written only inside UI-thread runnables.
     */
    private LoadingDialog loadingDialog = null;

    public void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        });
    }
    public void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only one dialog exists at a time, and a call while one is held does nothing.
                    if (loadingDialog == null) {
                        loadingDialog = new LoadingDialog(BaseActivity.this);
                        if (!loadingDialog.isShowing()) loadingDialog.show();
                    }
                } catch (Exception se) {
                    // A dialog that failed to show is dropped, so a later call can try again.
                    loadingDialog = null;
                    DialogUtils.reportError(se);
                }
            }
        });
    }
}
