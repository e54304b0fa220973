/*
 * Runs the app's start-up steps once, when BaseActivity reports the screen ready, and moves to
 * MainActivity only after the ads SDK reports that its initialisation has finished. Chapter
 * loading, the saved sign-in, the notification channel, push id sync and consent are started in
 * that order before the ads call.
 */
package com.pelvinia.srimadbhagvadgita;

import android.content.Intent;
import android.os.Bundle;

import com.pelvinia.base.BaseActivity;
import com.pelvinia.base.DialogUtils;
import com.pelvinia.notifications.MyFirebaseIdService;
import com.pelvinia.srimadbhagavadgita.R;

import ads.AdsInitializer;
import ads.ConsentManager;
import app.forum.GitaFirestore;
import app.notify.NotificationHelper;
import signin.SignInManager;

/**
 * Launcher: loads the chapters, asks for consent, initialises ads and syncs push, then opens the
 * main screen.
 */
public class SplashActivity extends BaseActivity {
    /**
     * onReadyToStart can run more than once; this flag limits the start-up steps to the first
     * call.
     */
    private boolean firstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    public void onReadyToStart() {
        if (firstLoad) {
            firstLoad = false;
            GitaFirestore.loadChapters(this);
            // The first call restores a user kept from an earlier sign-in.
            SignInManager.getInstance(this);
            NotificationHelper.createDefaultChannel(this);
            MyFirebaseIdService.syncFirebaseId();
            ConsentManager.requestConsent(this);
            AdsInitializer.initialize(this, new AdsInitializer.InitCallback() {
                @Override
                public void onFinished() {
                    openMainScreen();
                }
            });
        }
    }

    private void openMainScreen() {
        // The ads callback may arrive on another thread, so the screen switch is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A splash that is already closing opens nothing, so a repeated callback
                    // cannot start MainActivity twice.
                    if (!isFinishing()) {
                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                        overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
                        // Finishing takes the splash off the back stack, so Back from the main
                        // screen does not return here.
                        finish();
                    }
                } catch (Exception e) {
                    DialogUtils.reportError(e);
                }
            }
        });
    }
}
