/*
 * Hosts three pager pages and routes every screen change through the interstitial ad manager. An
 * action first stores its data in pendingChapter or targetId, showAd hands a NavigationAction to
 * the manager, and the manager calls back onNavigate, which takes and clears that data and starts
 * the next screen. Ads, the update banner and the terms dialog are set up once, on the first
 * onReadyToStart, while the last-reading button is refreshed on every call. Results from the
 * sign-in, ask and profile screens are passed on to the forum page.
 */
package com.pelvinia.srimadbhagvadgita;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.pelvinia.base.ActivityConstants;
import com.pelvinia.base.ActivityConstants.ActivityName;
import com.pelvinia.base.ActivityConstants.ExtraKey;
import com.pelvinia.base.ActivityConstants.NavigationAction;
import com.pelvinia.base.ActivityConstants.SectionTab;
import com.pelvinia.base.BaseActivity;
import com.pelvinia.base.DialogUtils;
import com.pelvinia.srimadbhagavadgita.R;

import ads.BannerAdManager;
import ads.InterstitialAdManager;
import ads.RewardedAdManager;
import app.forum.ChapterListFragment;
import app.forum.ForumFragment;
import app.forum.InAppUpdateBanner;
import app.forum.TabPagerAdapter;
import prefs.PrefsUtil;
import signin.SignInManager;

/**
 * Main screen: the chapter, audio and forum tabs, the sloka and search screens, the last chapter
 * read, the in-app update banner and the banner ad. Every navigation goes through the
 * interstitial manager to onNavigate.
 */
public class MainActivity extends BaseActivity {
    /**
     * Assigned on the first onReadyToStart and again by every showAd, so it holds whatever
     * instance getInstance last returned.
     */
    public InterstitialAdManager navigator;
    private ViewPager viewPager;
    private ForumFragment forumFragment;
    private BannerAdManager bannerAdManager;
    private InAppUpdateBanner updateBanner;
    private RelativeLayout adTabLayout;
    private TextView lastReadingButton;
    /**
     * Guards the one-time setup in onReadyToStart, which may be called again later.
     */
    private boolean firstLoad = true;
    /**
     * The chapter file or id held until navigation fires, and the user "id~~//~~name" for a
     * profile request.
     */
    private String pendingChapter = null;
    /**
     * Set by deleteOrOpenProfile, then read and cleared by onNavigate.
     */
    private String targetId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Pages are added in the order chapters, audio, forum, so the forum is at index 2, the
        // index openForumIfAsked selects.
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(chapterTab(SectionTab.ALL_CHAPTERS), SectionTab.ALL_CHAPTERS.getTitle());
        pagerAdapter.addFragment(chapterTab(SectionTab.ALL_AUDIO), SectionTab.ALL_AUDIO.getTitle());
        forumFragment = new ForumFragment();
        pagerAdapter.addFragment(forumFragment, SectionTab.FORUM.getTitle());
        viewPager = findViewById(R.id.vpSectionTabs);
        // With three pages, a limit of 2 keeps the other two built whichever one shows, so
        // forumFragment stays alive to receive forwarded results.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        adTabLayout = findViewById(R.id.rlAdTab);
        lastReadingButton = findViewById(R.id.tvLastReadingBtn);
        // The saved chapter is read at click time; when nothing was saved, openChapter drops the
        // empty default.
        lastReadingButton.setOnClickListener(v -> openChapter(PrefsUtil.getString(this, ActivityConstants.PreferenceKey.LAST_READING_CHAPTER.name(), "")));
        findViewById(R.id.tvAllSlokaBtn).setOnClickListener(v -> showAd(NavigationAction.goAllSlokaScreen));
        findViewById(R.id.ivSearchBtn).setOnClickListener(v -> showAd(NavigationAction.goSearchScreen));
        // A launch that asks for forum notifications opens on the forum tab; onNewIntent repeats
        // this for an instance that is already running.
        openForumIfAsked(getIntent());
    }

    private Fragment chapterTab(SectionTab tab) {
        Fragment fragment = new ChapterListFragment();
        Bundle args = new Bundle();
        args.putString(ExtraKey.tab_heading.name(), tab.name());
        fragment.setArguments(args);
        return fragment;
    }

    private void openForumIfAsked(Intent intent) {
        if (intent != null && intent.getBooleanExtra(ExtraKey.forum_notifications.name(), false)) {
            viewPager.setCurrentItem(2);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the one that
        // created the activity.
        setIntent(intent);
        openForumIfAsked(intent);
    }

    @Override
    public void onReadyToStart() {
        if (firstLoad) {
            firstLoad = false;
            navigator = InterstitialAdManager.getInstance(this);
            RewardedAdManager.getInstance(this);
            bannerAdManager = new BannerAdManager();
            bannerAdManager.loadInto(this, adTabLayout);
            updateBanner = new InAppUpdateBanner(this, findViewById(R.id.rlUpdateContainer));
            updateBanner.registerListener();
            updateBanner.checkForUpdateSafely();
            DialogUtils.showTermsDialog(this, null);
        }
        String lastChapter = PrefsUtil.getString(this, ActivityConstants.PreferenceKey.LAST_READING_CHAPTER.name(), "");
        // Runs on every call, so a chapter saved since the last call makes the button appear; it
        // shows only when the setting allows it and a chapter name is stored.
        lastReadingButton.setVisibility(soundPrefs.getLastReadingBtnVisible() && lastChapter.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private void showAd(NavigationAction action) {
        // Fetches the manager itself, so a click that arrives before onReadyToStart still has one
        // to show through.
        navigator = InterstitialAdManager.getInstance(this);
        navigator.showAd(action);
    }

    /**
     * A chapter file name from the chapter list opens the reading screen.
     */
    @Override
    public void openChapter(String chapter) {
        // Null or empty input opens nothing and leaves any earlier pending chapter in place.
        if (chapter == null || chapter.length() == 0) return;
        pendingChapter = chapter;
        showAd(NavigationAction.goChapReadingScreen);
    }

    /**
     * A chapter id from the audio list opens the player.
     */
    @Override
    public void openAudioPlayer(String chapterId) {
        // Unlike openChapter, any value is accepted here; only null is skipped later in
        // onNavigate.
        pendingChapter = chapterId;
        showAd(NavigationAction.goChapAudioPlayScreen);
    }

    @Override
    public void openAllAnswers() {
        // A non-null user name means someone is signed in; otherwise the sign-in dialog is shown
        // with the forum page's result callback.
        if (ActivityConstants.userName != null) {
            showAd(NavigationAction.goAllAnswersPage);
        } else {
            DialogUtils.showSignInDialog(this, ActivityName.allAnswerActivity, forumFragment.resultCallback);
        }
    }

    public void openReplyAnswers() {
        if (ActivityConstants.userName != null) {
            showAd(NavigationAction.goReplyAnswersPage);
        } else {
            DialogUtils.showSignInDialog(this, ActivityName.replyAnswerActivity, forumFragment.resultCallback);
        }
    }

    /**
     * A ready rewarded ad is shown first; otherwise an interstitial, and both end in
     * goUsersQuestionAnswersPage.
     */
    @Override
    public void deleteOrOpenProfile(String id, boolean isDelete) {
        // Stored before either ad path, since both reach onNavigate's profile case, which reads
        // it.
        targetId = id;
        if (RewardedAdManager.getInstance(this).isAdReady()) {
            RewardedAdManager.getInstance(this).showAd();
        } else {
            ActivityConstants.screensSinceAd = 2;
            showAd(NavigationAction.goUsersQuestionAnswersPage);
        }
    }

    @Override
    public void onNavigate(NavigationAction action) {
        try {
            // Any loading indicator is hidden first, on every action, including the ones that open
            // nothing.
            hideLoading();
            Intent next = null;
            int requestCode = 0;
            switch (action) {
                case goBackScreen:
                    finish();
                    return;
                case goChapReadingScreen:
                    // A callback with no pending chapter, such as a second call after the value
                    // was used, opens nothing.
                    if (pendingChapter == null) return;
                    next = new Intent(this, ChapterReadingActivity.class);
                    next.putExtra(ExtraKey.chapter_title.name(), pendingChapter);
                    // Cleared once copied, so each stored chapter opens one screen.
                    pendingChapter = null;
                    break;
                case goChapAudioPlayScreen:
                    if (pendingChapter == null) return;
                    next = new Intent(this, AudioPlayerActivity.class);
                    next.putExtra(ExtraKey.chapter_title.name(), pendingChapter);
                    pendingChapter = null;
                    break;
                case goAllSlokaScreen:
                    next = new Intent(this, AllSlokaActivity.class);
                    break;
                case goSearchScreen:
                    next = new Intent(this, SearchActivity.class);
                    requestCode = 20003;
                    break;
                case goAskQuestionPage:
                    next = new Intent(this, QuestionAnswerActivity.class);
                    requestCode = 20001;
                    break;
                case goMyProfilePage:
                    next = new Intent(this, MyProfileActivity.class);
                    requestCode = 20005;
                    break;
                case goAllAnswersPage:
                    next = new Intent(this, AnswersActivity.class);
                    next.putExtra(ExtraKey.answerasked_qstn.name(), true);
                    requestCode = 20003;
                    break;
                case goReplyAnswersPage:
                    next = new Intent(this, QuestionAnswerActivity.class);
                    next.putExtra(ExtraKey.answerasked_qstn.name(), true);
                    requestCode = 20003;
                    break;
                case goUsersQuestionAnswersPage:
                // Both profile actions open the profile screen for targetId, the value
                // deleteOrOpenProfile stored.
                case goUsersQuestionAnswersPageOrPerformDelete:
                    if (targetId == null) return;
                    next = new Intent(this, MyProfileActivity.class);
                    next.putExtra(ExtraKey.usergoogleid_name.name(), targetId);
                    requestCode = 20005;
                    targetId = null;
                    break;
                // Other actions start nothing and skip the transition.
                default:
                    return;
            }
            // A request code of 0 marks a screen whose result is not wanted.
            if (requestCode != 0) {
                startActivityForResult(next, requestCode);
            } else {
                startActivity(next);
            }
            // goBackScreen and the early returns never reach this line, so only a started screen
            // gets the slide.
            overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
        } catch (Exception e) {
            // A failure while building or starting the intent is reported rather than thrown to
            // the caller.
            DialogUtils.reportError(e);
        }
    }

    /**
     * Sign-in (2001) and the ask (20001) and profile (20005) screens report to the forum.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, including 20003, stop after super.
        if (requestCode == SignInManager.RC_SIGN_IN || requestCode == 20001 || requestCode == 20005) {
            forumFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onKeyPressed(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back opens the exit dialog instead of closing the screen; in this class only
            // onNavigate's goBackScreen case calls finish.
            DialogUtils.showExitDialog(this, true, false);
        }
    }

    @Override
    public void navigateBack() {
        // Leaving also goes through the ad manager, which ends in onNavigate's goBackScreen case.
        showAd(NavigationAction.goBackScreen);
    }
}
