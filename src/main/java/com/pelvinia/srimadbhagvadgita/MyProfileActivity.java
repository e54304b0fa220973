/*
 * Shows a forum profile screen, either for the signed-in user or for another user named in an
 * intent extra, with a round profile photo, counts of questions asked and answered, a list that
 * switches between those two sets, and a logout button. Setup runs in onReadyToStart, guarded by
 * initPending. It parses the extra, starts background threads that load the photo and the
 * Firestore and stored question data, and styles the header. Worker threads fill questionList and
 * answerList and post view updates back through runOnUiThread. Delete, open-profile, back and
 * answer-page requests hand a NavigationAction to an ad manager, and onNavigate dispatches on
 * those same actions. onCleanup nulls the views and resets the flags so the next onReadyToStart
 * initialises again.
 */
package com.pelvinia.srimadbhagvadgita;

import ads.BannerAdManager;
import ads.InterstitialAdManager;
import ads.RewardedAdManager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.forum.DialogButton;
import app.forum.GitaFirestore;
import app.forum.MessageDialog;
import app.forum.QuestionAdapter;
import app.forum.UserPopupHelper;

import com.pelvinia.base.ActivityConstants;
import com.pelvinia.base.BaseActivity;
import com.pelvinia.base.DialogUtils;
import com.pelvinia.model.QuestionInfo;
import com.pelvinia.srimadbhagavadgita.R;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import social.FacebookPhotoHelper;
import signin.SignInManager;
import prefs.PrefsUtil;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

public class MyProfileActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Id of the profile owner. It stays null for the signed-in user's own profile until
     * loadUserData falls back to ActivityConstants.userId. loadProfilePhoto receives the value
     * before that fallback, so there null still means "own profile".
     */
    private String userId = null;
    /**
     * True until onReadyToStart has done its setup once. onCleanup sets it back to true so setup
     * repeats after a cleanup.
     */
    private boolean initPending = true;
    /**
     * Non-null only when another user's profile is shown. It selects the headings, the labels and
     * the alternate header layout in updateHeader.
     */
    private String otherUserName = null;
    private ImageView profilePic;
    private TextView totalQuestionLabel;
    private TextView totalAnswerLabel;
    private TextView answerCountView;
    private TextView questionCountView;
    private TextView userNameView;
    private TextView listHeadingView;
    private RecyclerView listView;
    private QuestionAdapter adapter;
    private RelativeLayout questionContainer;
    private RelativeLayout answerContainer;
    private LinearLayout logoutButton;
    /**
     * Set by deleteOrOpenProfile and read later by performDeleteOrOpenProfile. True means delete
     * targetId; false means open targetId as a profile.
     */
    private boolean deleteRequested = false;
    /**
     * Raw value of the usergoogleid_name extra. It is null when the extra is absent, which means
     * the user's own profile.
     */
    private String requestedUserId = null;
    /**
     * Question id to delete, or the extra value of the profile to open, depending on
     * deleteRequested.
     */
    private String targetId = null;
    /**
     * Holds QuestionInfo objects. It is filled on worker threads and read on the UI thread by
     * showQuestions and the count views. onCleanup only clears it and keeps the instance.
     */
    private ArrayList questionList = new ArrayList();
    /**
     * Stored questions that this user has answered. onCleanup sets it to null, and loadUserData
     * creates it again before use.
     */
    private ArrayList answerList = new ArrayList();


    /**
     * Kept as a field so the Cancel button's listener can dismiss the dialog it belongs to.
     */
    private MessageDialog logoutDialog = null;
    private BannerAdManager adHelper = null;
    private RelativeLayout adContainer;
    private InterstitialAdManager navigator;
    private TextView userEmailView;
    private ProgressBar progressBar;


    /**
     * Runs after sign-in completes, either from a dialog flow or from onActivityResult. It first
     * shows the terms dialog. Once the user accepts, it resumes the navigation recorded in
     * ActivityConstants.currentActivity.
     */
    private final SignInManager.SignInProvider signInProvider = new SignInManager.SignInProvider() {
        @Override
        public void onSignedIn(JSONObject userInfo) {
            DialogUtils.showTermsDialog(MyProfileActivity.this, new DialogUtils.TermsCallback() {
                @Override
                public void onAccepted() {
                    // Clearing currentActivity after use stops a later sign-in from replaying the
                    // same navigation. Any other recorded value does nothing here.
                    switch (ActivityConstants.currentActivity) {
                        case allAnswerActivity:
                            openAllAnswers();
                            ActivityConstants.currentActivity = null;
                            break;
                        case replyAnswerActivity:
                            openReplyAnswers();
                            ActivityConstants.currentActivity = null;
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    };

    /**
     * Only binds views and the logout listener. Loading waits for onReadyToStart.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_myprofile);

        // The value is either "<id>~~//~~<name>" for another user or absent for the user's own
        // profile.
        requestedUserId = getIntent().getStringExtra(
                ActivityConstants.ExtraKey.usergoogleid_name.name());

        navigator = InterstitialAdManager.getInstance(this);
        RewardedAdManager.getInstance(this);

        adContainer = findViewById(R.id.rlAdTab);

        questionContainer = findViewById(R.id.rlTotalQstnContainer);
        answerContainer = findViewById(R.id.rlTotalAnswerContainer);

        listHeadingView = findViewById(R.id.tvListHeading);
        userNameView = findViewById(R.id.tvUserName);
        userEmailView = findViewById(R.id.tvUserEmail);
        profilePic = findViewById(R.id.ivProfilePic);

        answerCountView = findViewById(R.id.tvNoOfAnswer);
        questionCountView = findViewById(R.id.tvNoOfQuestion);

        totalAnswerLabel = findViewById(R.id.tvTotalAnswerLabel);
        totalQuestionLabel = findViewById(R.id.tvTotalQuestionLabel);

        listView = findViewById(R.id.rvQstnAnswrList);
        logoutButton = findViewById(R.id.llLogoutBtn);
        progressBar = findViewById(R.id.pbLinear);

        // The question and answer containers get their click listeners later, in loadUserData,
        // after their data arrives. Until then, tapping a count does nothing.
        logoutButton.setOnClickListener(this);
    }


    @Override
    public void onReadyToStart() {

        if (!initPending)
            return;

        initPending = false;

        loadAd();

        // Example: "u42~~//~~someone" splits into userId "u42" and otherUserName "someone". A
        // value without the separator splits into one element, so both fields stay null and the
        // user's own profile is shown. The separator contains no regex metacharacters, so split
        // matches it literally.
        if (requestedUserId != null) {
            // the extra holds "<user id>~~//~~<user name>" when showing another user's profile
            String[] userIdNamePair = requestedUserId.split("~~//~~");


            if (userIdNamePair.length >= 2) {
                userId = userIdNamePair[0];
                otherUserName = userIdNamePair[1];

            }
        }


        // When offline, no data is loaded and the progress bar is never shown. The header is still
        // styled and filled from preferences or from otherUserName.
        if (DialogUtils.isNetworkConnected(this)) {

            progressBar.setVisibility(View.VISIBLE);

            // The photo branch is chosen by userId being null or not, so this call must come
            // before loadUserData replaces a null userId with the signed-in user's id.
            loadProfilePhoto(userId);
            loadUserData();
        }

        updateHeader();
    }


    /**
     * Creates the banner manager only once and reuses it on later calls. A failure is reported
     * instead of being thrown, so screen setup continues.
     */
    private void loadAd() {
        try {

            if (adHelper == null) {
                adHelper = new BannerAdManager();
            }

            adHelper.loadInto(this, adContainer);
        } catch (Exception ex) {
            DialogUtils.reportError(ex);
        }
    }

    /**
     * Posts to the UI thread so worker threads can call it. The null check covers the case where
     * onCleanup has already cleared progressBar, and the visibility check turns repeated calls
     * into no-ops.
     */
    private void hideProgress() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
            }

        });
    }

    /**
     * Builds a new QuestionAdapter on every tap. With an empty list the adapter is set to null, so
     * rows from the question list do not stay visible.
     */
    private void showAnswers() {


        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                listHeadingView.setText(getString((otherUserName != null) ? R.string.answers : R.string.your_all_answers));

                if (answerList.size() > 0) {
                    // Removes the current child views before the adapter and layout manager are
                    // replaced.
                    listView.removeAllViews();
                    adapter = new QuestionAdapter(MyProfileActivity.this, answerList);
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(MyProfileActivity.this);
                    listView.setLayoutManager(linearLayoutManager);
                    listView.setAdapter(adapter);
                    listView.invalidate();
                } else {
                    listView.setAdapter(null);
                }
            }

        });
    }

    /**
     * Same swap as showAnswers, but it runs directly because onClick already runs on the UI
     * thread.
     */
    private void showQuestions() {


        try {

            listHeadingView.setText(getString((otherUserName != null) ? R.string.questions : R.string.your_all_questions));

            if (questionList.size() > 0) {
                listView.removeAllViews();
                adapter = new QuestionAdapter(this, questionList);

                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
                listView.setLayoutManager(linearLayoutManager);
                listView.setAdapter(adapter);
                listView.invalidate();
            } else {
                listView.setAdapter(null);
            }
        } catch (Exception ex) {
            DialogUtils.reportError(ex);
        }
    }


    /**
     * When userId is non-null, the photo comes from that user's USERINFO document. When userId is
     * null, it is the signed-in user's URL from preferences. All network and Firestore work runs
     * off the UI thread. loadImage or hideProgress ends the progress bar on each path that picks a
     * URL or finds none.
     */
    private void loadProfilePhoto(final String userId) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (userId != null) {
                        GitaFirestore.queryItems(GitaFirestore.CollectionKind.USERINFO, 1,
                                userId, new GitaFirestore.QueryCallback() {
                                    @Override
                                    public void onTaskResult(Task task) {

                                        // Moves the handling of the query result onto a new worker
                                        // thread before the result is read.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {

                                                try {
                                                    if (task != null && task.getResult() != null) {

                                                        QuerySnapshot snapShot = (QuerySnapshot) task.getResult();

                                                        for (QueryDocumentSnapshot document : snapShot) {
                                                            // A document without logintype skips the provider
                                                            // check and goes straight to the stored-URL check
                                                            // below.
                                                            if (document != null && document.contains(ActivityConstants.UserField.logintype.name())) {

                                                                String loginType = document.get(ActivityConstants.UserField.logintype.name(), String.class);

                                                                // For a FACEBOOK login type, FacebookPhotoHelper is
                                                                // asked for a photo URL first. The URL stored in the
                                                                // document is used only if that comes back null or
                                                                // blank.
                                                                if (ActivityConstants.LoginProvider.FACEBOOK.name().equalsIgnoreCase(loginType)) {
                                                                    FacebookPhotoHelper.fetchPhotoUrl(MyProfileActivity.this, new FacebookPhotoHelper.PhotoUrlCallback() {
                                                                        @Override
                                                                        public void onPhotoUrl(String freshUrl) {
                                                                            try {
                                                                                String profilePicUrl = freshUrl;

                                                                                if (profilePicUrl == null || profilePicUrl.trim().length() == 0) {

                                                                                    if (document.contains(ActivityConstants.UserField.profilephotourl.name())) {

                                                                                        profilePicUrl = document.get(ActivityConstants.UserField.profilephotourl.name(), String.class);
                                                                                    }
                                                                                }

                                                                                loadImage(profilePicUrl);

                                                                            } catch (Exception ex) {
                                                                                DialogUtils.reportError(ex);
                                                                            }
                                                                        }
                                                                    });
                                                                    // Ends the loop and this run at the first FACEBOOK
                                                                    // document. The photo callback finishes the work,
                                                                    // and loadImage hides the progress bar, so the
                                                                    // hideProgress below is skipped.
                                                                    return;
                                                                }
                                                            }


                                                            // Returns on the first document that has a stored
                                                            // URL, so later documents in the snapshot are never
                                                            // read.
                                                            if (document != null && document.contains(ActivityConstants.UserField.profilephotourl.name())) {
                                                                loadImage(document.get(ActivityConstants.UserField.profilephotourl.name()).toString());
                                                                return;
                                                            }

                                                        }
                                                    }
                                                    // Reached when the result is empty or no document
                                                    // yields a URL, so only the spinner is stopped.
                                                    hideProgress();
                                                } catch (Exception ex) {
                                                    hideProgress();
                                                    DialogUtils.reportError(ex);
                                                }
                                            }
                                        }).start();
                                    }
                                });
                    } else {

                        // The default "" makes loadImage only hide the progress bar when no URL is
                        // saved.
                        String profilephotourl = PrefsUtil.getString(MyProfileActivity.this, ActivityConstants.UserField.profilephotourl.name(), "");

                        loadImage(profilephotourl);


                        // The flag defaults to true and is cleared only when a non-empty URL is
                        // pushed. An empty URL therefore leaves the push pending for a later
                        // visit.
                        if (PrefsUtil.getBoolean(MyProfileActivity.this, ActivityConstants.PreferenceKey.UPDATE_DP_PIC_URL.name(), true)) {
                            if (profilephotourl.length() > 0) {
                                PrefsUtil.putBoolean(MyProfileActivity.this, ActivityConstants.PreferenceKey.UPDATE_DP_PIC_URL.name(), false);
                                // Uses ActivityConstants.userId because the local userId is null
                                // on this branch.
                                GitaFirestore.updateProfilePhoto(ActivityConstants.userId, profilephotourl);
                            }
                        }
                    }
                } catch (Exception ex) {
                    DialogUtils.reportError(ex);
                }
            }

        }).start();
    }


    /**
     * Counts the user's questions and answered questions on a worker thread. Questions come from
     * the stored list first, and Firestore is queried only when none match there. Answers always
     * come from a Firestore ANSWER query, each mapped back to a stored question by qstnid. Counts
     * and click listeners are set when each result is ready.
     */
    private void loadUserData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    showLoading();

                    // Writes the field, so later reads such as the answer-matching callback
                    // compare against the signed-in user's id.
                    if (userId == null) {
                        userId = ActivityConstants.userId;
                    }

                    if (userId != null) {


                        try {


                            if (questionList == null) {
                                questionList = new ArrayList();
                            }
                            // Clears the list before refilling so a repeated load does not count
                            // questions twice.
                            questionList.clear();

                            ArrayList allQuestions = storage.getQuestionList();

                            for (Object obj : allQuestions) {
                                QuestionInfo qstnInfo = (QuestionInfo) obj;

                                // The match ignores case. A stored question with a null asker id
                                // makes this throw; the catch below reports it, and the answer
                                // query still runs.
                                if (qstnInfo.getQstnAskedUserId().equalsIgnoreCase(userId))
                                    questionList.add(qstnInfo);
                            }


                            // Finding at least one matching stored question skips the remote
                            // question query completely.
                            if (questionList.size() > 0) {


                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (questionCountView != null)
                                            questionCountView.setText("" + questionList.size());

                                        if (questionContainer != null) {
                                            questionContainer.setOnClickListener(MyProfileActivity.this);
                                        }

                                    }

                                });
                            } else {


                                // Firestore is queried only when the stored list had no question
                                // by this user.
                                GitaFirestore.queryItems(GitaFirestore.CollectionKind.QUESTION, -2, userId, new GitaFirestore.QueryCallback() {

                                    @Override
                                    public void onTaskResult(Task task) {

                                        try {
                                            if (task != null && task.getResult() != null) {

                                                QuerySnapshot snapShot = (QuerySnapshot) task.getResult();

                                                for (QueryDocumentSnapshot document : snapShot) {
                                                    if (document != null) {
                                                        QuestionInfo info = new QuestionInfo();

                                                        if (document.contains(ActivityConstants.DataField.usergoogleid.name())) {
                                                            info.setQstnAskedUserId(document.get(ActivityConstants.DataField.usergoogleid.name()).toString());
                                                        }
                                                        if (document.contains(ActivityConstants.DataField.qstnasktime.name())) {
                                                            info.setAskingTimeStamp(document.get(ActivityConstants.DataField.qstnasktime.name()).toString());

                                                            // The display string is derived from the raw
                                                            // timestamp stored just above.
                                                            info.setQstnAskingDateTime(DialogUtils.formatRelativeTime(info.getAskingTimeStamp()));
                                                        }


                                                        if (document.contains(ActivityConstants.DataField.qstndesc.name())) {
                                                            info.setQuestionTxt(document.get(ActivityConstants.DataField.qstndesc.name()).toString());
                                                        }

                                                        if (document.contains(ActivityConstants.DataField.username.name())) {
                                                            info.setQstnAskedUserName(document.get(ActivityConstants.DataField.username.name()).toString());
                                                        }


                                                        // The Firestore document id becomes the question id,
                                                        // and performDeleteOrOpenProfile later matches
                                                        // deletions against it.
                                                        info.setQuestionId(document.getId());

                                                        if (questionList != null)
                                                            questionList.add(info);
                                                    }
                                                }


                                                runOnUiThread(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        if (questionCountView != null)
                                                            questionCountView.setText("" + questionList.size());
                                                    }
                                                });

                                                if (questionContainer != null) {
                                                    questionContainer.setOnClickListener(MyProfileActivity.this);
                                                }
                                            }
                                        } catch (Exception ex) {
                                            DialogUtils.reportError(ex);
                                        } finally {
                                            // Each query callback calls hideLoading when it
                                            // finishes, whether or not it succeeded.
                                            hideLoading();
                                        }
                                    }
                                });
                            }


                        } catch (Exception ex) {
                            DialogUtils.reportError(ex);
                        }


                        if (answerList == null) {
                            answerList = new ArrayList();
                        }
                        answerList.clear();


                        // Every answer document with a matching usergoogleid adds one stored
                        // question. Two answers to the same question therefore list that question
                        // twice. An answer whose qstnid is not in the stored list adds nothing.
                        GitaFirestore.queryItems(GitaFirestore.CollectionKind.ANSWER, -1, userId, new GitaFirestore.QueryCallback() {

                            @Override
                            public void onTaskResult(Task task) {

                                try {
                                    if (task != null && task.getResult() != null) {

                                        QuerySnapshot snapShot = (QuerySnapshot) task.getResult();

                                        for (QueryDocumentSnapshot document : snapShot) {


                                            if (document != null) {
                                                // A missing usergoogleid becomes "", which never
                                                // equals a non-null userId, so that document is
                                                // skipped.
                                                String userGoogleId = (document.contains(ActivityConstants.DataField.usergoogleid.name())) ?
                                                        document.get(ActivityConstants.DataField.usergoogleid.name()).toString() : "";

                                                if (userGoogleId.equalsIgnoreCase(userId)) {
                                                    String questionId = (document.contains(ActivityConstants.DataField.qstnid.name())) ?
                                                            document.get(ActivityConstants.DataField.qstnid.name()).toString() : "";

                                                    ArrayList allQuestions = storage.getQuestionList();

                                                    for (Object obj : allQuestions) {
                                                        QuestionInfo qstnInfo = (QuestionInfo) obj;

                                                        if (qstnInfo.getQuestionId().equalsIgnoreCase(questionId)) {
                                                            answerList.add(qstnInfo);
                                                            // Stops at the first stored question with that id.
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        if (answerContainer != null) {
                                            answerContainer.setOnClickListener(MyProfileActivity.this);
                                        }

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                if (answerList != null)
                                                    answerCountView.setText("" + answerList.size());
                                            }
                                        });
                                    }
                                } catch (Exception ex) {
                                    DialogUtils.reportError(ex);
                                } finally {
                                    hideLoading();
                                }
                            }
                        });
                    }

                    // Runs as soon as the queries have been issued. The callbacks above call
                    // hideLoading again when their results arrive.
                    hideLoading();

                } catch (Exception ex) {
                    hideLoading();
                    DialogUtils.reportError(ex);
                }
            }

        }).start();

    }


    /**
     * Downloads and decodes the image on a new thread, then shows a rounded copy on the UI thread.
     * If the URL is null or empty, or any step throws, only the progress bar is hidden. If
     * decoding returns null, the spinner still stops but the image is not changed.
     */
    private void loadImage(final String profileUrl) {

        new Thread(new Runnable() {

            public void run() {

                try {
                    if (profileUrl != null && profileUrl.length() > 0) {
                        Bitmap bmp = null;
                        // ask for the larger variant of the photo
                        final String profileSrc = profileUrl.replace("s96-", "s400-");
                        URL url = new URL(profileSrc);
                        URLConnection con = url.openConnection();
                        // try-with-resources closes the stream even when decoding throws.
                        try (InputStream in = con.getInputStream()) {
                            bmp = BitmapFactory.decodeStream(in);
                        }

                        final Bitmap bitmap = bmp;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                hideProgress();

                                if (profilePic != null && bitmap != null) {
                                    profilePic.setImageBitmap(UserPopupHelper.roundBitmap(bitmap));
                                }
                            }
                        });

                    } else {
                        hideProgress();
                    }
                } catch (Exception ex) {
                    hideProgress();
                    DialogUtils.reportError(ex);
                }
            }
        }).start();

    }

    /**
     * Sets pixel text sizes scaled by DialogUtils.scaleWidthFloat. For another user it also hides
     * the email and logout views and moves the photo and name side by side. For the user's own
     * profile it fills the name and email from preferences.
     */
    private void updateHeader() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    userNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DialogUtils.scaleWidthFloat(20));
                    userEmailView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DialogUtils.scaleWidthFloat(15));
                    totalAnswerLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DialogUtils.scaleWidthFloat(13));
                    totalQuestionLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DialogUtils.scaleWidthFloat(13));
                    answerCountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DialogUtils.scaleWidthFloat(16));
                    questionCountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DialogUtils.scaleWidthFloat(16));

                    String userName, email;

                    if (otherUserName != null) {
                        userName = otherUserName;
                        totalQuestionLabel.setText(getString(R.string.total_no_of_question));
                        totalAnswerLabel.setText(getString(R.string.total_no_of_answer));
                        userNameView.setText(userName);
                        userEmailView.setVisibility(View.GONE);
                        logoutButton.setVisibility(View.GONE);


                        // The cast assumes the photo sits in a RelativeLayout. Otherwise the cast
                        // throws, and the catch below reports it.
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) profilePic.getLayoutParams();

                        // addRule with 0 removes that rule, which frees the photo from the centred
                        // top position before it is aligned to the start.
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                        int margin = DialogUtils.scaleWidth(10);
                        layoutParams.setMargins(margin, margin, margin, margin);
                        profilePic.setLayoutParams(layoutParams);


                        layoutParams = (RelativeLayout.LayoutParams) userNameView.getLayoutParams();

                        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                        layoutParams.addRule(RelativeLayout.BELOW, 0);
                        // Places the name after the photo and centres it vertically, instead of
                        // below it.
                        layoutParams.addRule(RelativeLayout.END_OF, R.id.ivProfilePic);
                        userNameView.setLayoutParams(layoutParams);

                    } else {
                        // The defaults "User" and " " are shown when preferences hold no name or
                        // email.
                        userName = PrefsUtil.getString(MyProfileActivity.this, ActivityConstants.UserField.username.name(), "User");
                        email = PrefsUtil.getString(MyProfileActivity.this, ActivityConstants.UserField.emailid.name(), " ");
                        totalQuestionLabel.setText(getString(R.string.your_total_no_of_question));
                        totalAnswerLabel.setText(getString(R.string.your_total_no_of_answer));
                        userNameView.setText(userName);
                        userEmailView.setText(email);
                    }
                } catch (Exception ex) {
                    DialogUtils.reportError(ex);
                }
            }
        });


    }


    /**
     * Reached through onNavigate after an ad. In delete mode it deletes the targetId document from
     * "gita_questions", removes the first matching local question, and refreshes the adapter, the
     * count and a result dialog. Otherwise it starts a new profile screen with targetId as the
     * extra and finishes this one.
     */
    public void performDeleteOrOpenProfile() {

        try {

            if (deleteRequested) {
                // Cleared before the delete starts, so the next call without a new request takes
                // the open-profile branch.
                deleteRequested = false;

                if (DialogUtils.isNetworkConnected(MyProfileActivity.this)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                showLoading();


                                GitaFirestore.deleteDocument("gita_questions", targetId, new GitaFirestore.UpdateCallback() {

                                    @Override
                                    public void onResult(boolean success) {
                                        try {

                                            if (success) {


                                                // A null or blank targetId still counts as success,
                                                // but no local item is removed.
                                                if (targetId != null && targetId.trim().length() > 0) {

                                                    if (questionList != null) {
                                                        for (Object obj : questionList) {
                                                            QuestionInfo qInfo = (QuestionInfo) obj;
                                                            if (qInfo.getQuestionId().equalsIgnoreCase(targetId)) {
                                                                // Breaking right after remove leaves the for-each
                                                                // loop before its iterator advances, which would
                                                                // throw ConcurrentModificationException.
                                                                questionList.remove(qInfo);
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }

                                                runOnUiThread(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        hideLoading();
                                                        if (adapter != null)
                                                            adapter.replaceItems(questionList);
                                                        if (questionCountView != null)
                                                            questionCountView.setText("" + questionList.size());

                                                        DialogUtils.showSubmissionResultDialog(MyProfileActivity.this, true);
                                                    }
                                                });
                                            } else {
                                                // On a failed delete the list stays as it was and no
                                                // dialog is shown.
                                                hideLoading();
                                            }
                                        } catch (Exception ex) {
                                            DialogUtils.reportError(ex);
                                            hideLoading();
                                        }
                                    }
                                });

                            } catch (Exception ex) {
                                hideLoading();
                                DialogUtils.reportError(ex);
                            }
                        }
                    }).start();
                } else {
                    DialogUtils.showNetworkErrorDialog(MyProfileActivity.this);
                }
            } else {
                intent = new Intent(this, MyProfileActivity.class);
                // For the new screen to show another user, targetId must have the
                // "<id>~~//~~<name>" form that onReadyToStart splits. A plain id shows the user's
                // own profile.
                intent.putExtra(ActivityConstants.ExtraKey.usergoogleid_name.name(), targetId);
                startActivityForResult(intent, 20005);
                overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
                // Finishing this screen keeps profile screens from piling up in the back stack.
                finish();
            }
        } catch (Exception ex) {
            DialogUtils.reportError(ex);
        }
    }

    @Override
    public void openAllAnswers() {
        try {

            if (ActivityConstants.userName != null) {
                navigator = InterstitialAdManager.getInstance(MyProfileActivity.this);
                navigator.showAd(ActivityConstants.NavigationAction.goAllAnswersPage);
            } else {
                DialogUtils.showSignInDialog(this, ActivityConstants.ActivityName.allAnswerActivity, signInProvider);
            }
        } catch (Exception ex) {
            DialogUtils.reportError(ex);
        }
    }

    /**
     * Same flow as openAllAnswers, with goReplyAnswersPage and replyAnswerActivity.
     */
    public void openReplyAnswers() {
        try {
            if (ActivityConstants.userName != null) {
                navigator = InterstitialAdManager.getInstance(MyProfileActivity.this);
                navigator.showAd(ActivityConstants.NavigationAction.goReplyAnswersPage);
            } else {
                DialogUtils.showSignInDialog(this, ActivityConstants.ActivityName.replyAnswerActivity, signInProvider);
            }
        } catch (Exception ex) {
            DialogUtils.reportError(ex);
        }
    }


    @Override
    public void onNavigate(final ActivityConstants.NavigationAction action) {
        try {
            switch (action) {
                case goBackScreen:

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyProfileActivity.this.setResult(20003);
                            MyProfileActivity.this.finish();
                            overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);

                        }
                    });
                    break;
                case goReplyAnswersPage:

                    intent = new Intent(MyProfileActivity.this, QuestionAnswerActivity.class);
                    intent.putExtra(ActivityConstants.ExtraKey.answerasked_qstn.name(), true);
                    startActivityForResult(intent, 20003);
                    overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
                    break;
                case goAllAnswersPage:
                    Intent intent = new Intent(MyProfileActivity.this, AnswersActivity.class);
                    intent.putExtra(ActivityConstants.ExtraKey.answerasked_qstn.name(), true);
                    startActivityForResult(intent, 20003);
                    overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
                    break;
                case goUsersQuestionAnswersPageOrPerformDelete:
                    performDeleteOrOpenProfile();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            DialogUtils.reportError(ex);
        }
    }


    /**
     * Drops view references and per-profile state so the next onReadyToStart starts fresh. UI
     * callbacks that run later rely on their null checks for the fields cleared here.
     */
    @Override
    public void onCleanup() {
        if (navigator != null) {
            navigator = null;
        }

        // The loading indicator is hidden only while the activity is not finishing.
        if (!isFinishing()) {
            hideLoading();
        }

        initPending = true;

        profilePic = null;
        totalQuestionLabel = null;
        totalAnswerLabel = null;
        answerCountView = null;
        questionCountView = null;
        userNameView = null;
        listHeadingView = null;
        listView = null;
        adapter = null;
        questionContainer = null;
        answerContainer = null;
        userId = null;
        otherUserName = null;
        logoutButton = null;

        if (questionList != null) {
            questionList.clear();
        }

        answerList = null;
        logoutDialog = null;
        adContainer = null;
        requestedUserId = null;
        deleteRequested = false;
        userEmailView = null;
        progressBar = null;
    }

    /**
     * Stores the target and mode for performDeleteOrOpenProfile. A ready rewarded ad is shown
     * first. Otherwise an interstitial is given the delete-or-open action, and an analytics event
     * records the fallback.
     */
    @Override
    public void deleteOrOpenProfile(String id, boolean requestDelete) {
        try {

            targetId = id;
            deleteRequested = requestDelete;


            if (RewardedAdManager.getInstance(this).isAdReady()) {

                RewardedAdManager.getInstance(MyProfileActivity.this).showAd();

            } else {

                // Sets the shared screensSinceAd counter before the interstitial is requested.
                ActivityConstants.screensSinceAd = 2;

                navigator = InterstitialAdManager.getInstance(MyProfileActivity.this);
                navigator.showAd(ActivityConstants.NavigationAction.goUsersQuestionAnswersPageOrPerformDelete);

                DialogUtils.logAnalyticsEvent("MY Profile Screen", "Show Inter Instead Reward");
            }
        } catch (Exception ex) {
            DialogUtils.reportError(ex);
        }
    }


    /**
     * Only the sign-in request code is handled. Its result is passed to the sign-in manager with
     * signInProvider, so the terms dialog and the pending navigation follow.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SignInManager.RC_SIGN_IN:
                SignInManager.getInstance(MyProfileActivity.this).handleSignInResult(data, signInProvider);
                break;
            default:
                break;
        }
    }


    /**
     * Leaving always goes through the interstitial manager with goBackScreen, and onNavigate then
     * finishes the activity. runOnUiThread lets worker threads, such as the sign-out listener,
     * call this method.
     */
    @Override
    public void navigateBack() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                navigator = InterstitialAdManager.getInstance(MyProfileActivity.this);
                navigator.showAd(ActivityConstants.NavigationAction.goBackScreen);
            }
        });
    }

    @Override
    public void onKeyPressed(int keyCode, KeyEvent event) {

        // The back key is routed through navigateBack so it follows the same ad-then-finish path.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            navigateBack();
        }
    }

    /**
     * The count containers switch the list shown. The logout button asks for confirmation, but
     * only when online. Otherwise it shows the network error dialog.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlTotalQstnContainer:
                showQuestions();
                break;
            case R.id.rlTotalAnswerContainer:
                showAnswers();
                break;
            case R.id.llLogoutBtn:
                if (DialogUtils.isNetworkConnected(MyProfileActivity.this)) {
                    DialogButton yesButton = new DialogButton("Yes", new DialogButton.ButtonClickListener() {

                        @Override
                        public void onClick(boolean checked) {


                            // Sign-out runs on a worker thread. The listener is registered before
                            // performAction, so it is in place when sign-out completes, and it
                            // then navigates back.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {


                                        showLoading();
                                        SignInManager.getInstance(MyProfileActivity.this).setSignOutListener(new SignInManager.SignOutListener() {
                                            @Override
                                            public void onSignedOut() {
                                                navigateBack();
                                                DialogUtils.logAnalyticsEvent("MY Profile Screen", "Google Signed Out");
                                            }
                                        });
                                        SignInManager.getInstance(MyProfileActivity.this).performAction(SignInManager.SignInMethod.signOut, null);
                                    } catch (Exception ex) {
                                        DialogUtils.reportError(ex);
                                    }
                                }
                            }).start();
                        }
                    });
                    DialogButton cancelButton = new DialogButton("Cancel", new DialogButton.ButtonClickListener() {

                        @Override
                        public void onClick(boolean checked) {
                            if (logoutDialog != null)
                                logoutDialog.dismiss();
                        }
                    });

                    logoutDialog = new MessageDialog(this, getString(R.string.logout_confirm_txt), null, R.drawable.info, yesButton, cancelButton);

                    // The dialog is not shown while the activity is finishing.
                    if (!isFinishing()) {
                        logoutDialog.show();
                    }
                } else {
                    DialogUtils.showNetworkErrorDialog(MyProfileActivity.this);
                }
                break;
        }
    }
}
