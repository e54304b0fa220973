/*
 * Shows ChapterListFragment with the ALL_SLOKA tab heading under a banner ad, and sends every exit
 * from the screen through the interstitial ad manager. The back key, the back button and
 * openChapter each pass a NavigationAction to InterstitialAdManager.showAd. onNavigate handles
 * those same actions, either finishing the activity or starting ChapterReadingActivity. The
 * chapter to open waits in pendingChapter between the request and onNavigate. onCreate only finds
 * views; the fragment and ads are set up later, once, by onReadyToStart.
 */
package com.pelvinia.srimadbhagvadgita;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ads.BannerAdManager;
import ads.InterstitialAdManager;

import app.forum.ChapterListFragment;

import com.pelvinia.base.ActivityConstants;
import com.pelvinia.base.ActivityConstants.NavigationAction;
import com.pelvinia.base.BaseActivity;
import com.pelvinia.base.DialogUtils;
import com.pelvinia.srimadbhagavadgita.R;

public class AllSlokaActivity extends BaseActivity {
    /**
     * Guards onReadyToStart so the fragment is added and ads are loaded only on the first call.
     */
    private boolean firstLoad = true;
    private RelativeLayout adTabLayout;
    private BannerAdManager adHelper = null;
    /**
     * Chapter file name stored by openChapter until onNavigate uses it and clears it. While it is
     * null, a goChapReadingScreen action opens nothing.
     */
    private String pendingChapter = null;
    public InterstitialAdManager navigator;

    @Override
    public void navigateBack() {
        navigator = InterstitialAdManager.getInstance(this);
        // Leaving happens in onNavigate's goBackScreen case, which finishes the activity; this
        // method only hands the action to the ad manager.
        navigator.showAd(NavigationAction.goBackScreen);
    }

    @Override
    public void onKeyPressed(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            navigateBack();
        }
    }

    @Override
    public void onReadyToStart() {
        if (firstLoad) {
            firstLoad = false;
            initAdsAndNavigator();
            // Ads are set up before the fragment transaction. Each step catches and reports its
            // own errors, so an ad failure does not stop the list from showing.
            showAllSlokaFragment();
        }
    }

    @Override
    public void openChapter(String chapterFile) {
        // Stored before the ad is requested so the name is in place whenever onNavigate receives
        // goChapReadingScreen.
        pendingChapter = chapterFile;
        navigator = InterstitialAdManager.getInstance(this);
        navigator.showAd(NavigationAction.goChapReadingScreen);
    }

    @Override
    public void onNavigate(NavigationAction navigation) {
        try {
            switch (navigation) {

                case goBackScreen:
                    finish();
                    break;

                case goChapReadingScreen:
                    hideLoading();
                    if (pendingChapter != null) {
                        intent = new Intent(this, ChapterReadingActivity.class);
                        // The chapter file name is passed under the chapter_title extra key.
                        intent.putExtra(ActivityConstants.ExtraKey.chapter_title.name(), pendingChapter);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
                        // Cleared so that a later goChapReadingScreen without a new openChapter
                        // call does not reopen the same chapter.
                        pendingChapter = null;
                    }
                    break;
            }

        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_all_sloka);

        // Kept for initAdsAndNavigator, which runs later from onReadyToStart and loads the banner
        // into this layout.
        adTabLayout = findViewById(R.id.rlAdTab);

        ImageView backButton = findViewById(R.id.ivBack);

        backButton.setOnClickListener(v -> navigateBack());
    }

    private void showAllSlokaFragment() {
        try {
            Fragment fragment = new ChapterListFragment();
            Bundle args = new Bundle();
            // The fragment reads its tab heading from this argument, here the ALL_SLOKA section
            // name.
            args.putString(ActivityConstants.ExtraKey.tab_heading.name(), ActivityConstants.SectionTab.ALL_SLOKA.name());
            fragment.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frameContainer, fragment);
            transaction.addToBackStack(fragment.toString());
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }

    private void initAdsAndNavigator() {
        try {
            // The banner manager is created once and reused if this method runs again.
            if (adHelper == null) {
                adHelper = new BannerAdManager();
            }

            adHelper.loadInto(this, adTabLayout);

            navigator = InterstitialAdManager.getInstance(this);
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }
}
