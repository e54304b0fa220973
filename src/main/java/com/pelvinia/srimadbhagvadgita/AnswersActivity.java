/*
 * Shows one forum question with its Firestore answers and lets the user expand the question,
 * reply, open an answerer's profile or delete an answer. The question comes from a notification id
 * in the intent, from the question held in storage, or, when the stored one has no text, from its
 * gita_questions document. fetchQuestion and loadAnswers start their Firestore work on new threads
 * and post view updates with runOnUiThread. Navigation goes through InterstitialAdManager.showAd
 * and onNavigate. Delete and profile requests first try a rewarded ad, keeping the pending request
 * in targetId and deleteRequested.
 */
package com.pelvinia.srimadbhagvadgita;

import ads.BannerAdManager;
import ads.InterstitialAdManager;
import ads.RewardedAdManager;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.forum.AnswersAdapter;
import app.forum.GitaFirestore;

import com.pelvinia.base.ActivityConstants;
import com.pelvinia.base.ActivityConstants.DataField;
import com.pelvinia.base.ActivityConstants.ExtraKey;
import com.pelvinia.base.ActivityConstants.NavigationAction;
import com.pelvinia.base.BaseActivity;
import com.pelvinia.base.DialogUtils;
import com.pelvinia.model.AnswersInfo;
import com.pelvinia.model.QuestionInfo;
import com.pelvinia.part.ExpandableTextView;
import com.pelvinia.srimadbhagavadgita.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;

public class AnswersActivity extends BaseActivity implements View.OnClickListener {
    private boolean firstLoad = true;
    /**
     * Set by deleteOrOpenProfile and read by performDeleteOrOpenProfile. True means delete the
     * answer whose id is in targetId; false means open the profile of the user in targetId. It is
     * reset to false before a delete starts.
     */
    private boolean deleteRequested = false;
    private RecyclerView answersList;
    private TextView notAnsweredText, answerLabel, answerBtn, showMoreBtn;
    private ExpandableTextView questionText;
    private AnswersAdapter answersAdapter = null;
    private RelativeLayout adTabLayout;
    private InterstitialAdManager navigator;
    private BannerAdManager adHelper = null;
    /**
     * targetId is an answer id for a delete and a user google id for a profile.
     * questionIdFromNotification comes from the intent extra and, when it is not blank, takes
     * priority over the stored question in onReadyToStart.
     */
    private String targetId = null, questionIdFromNotification = null;
    private ImageView expandIcon = null;

    @Override
    public void navigateBack() {
        navigator = InterstitialAdManager.getInstance(this);
        navigator.showAd(NavigationAction.goBackScreen);
    }

    @Override
    public void onCleanup() {
        if (navigator != null) {
            navigator = null;
        }
        if (!isFinishing()) {
            hideLoading();
        }
        // With firstLoad set back to true, the next onReadyToStart runs the full setup again: ads,
        // question loading and text sizes.
        firstLoad = true;
        answersList = null;
        questionText = null;
        answerLabel = null;
        answerBtn = null;
        expandIcon = null;
        answersAdapter = null;
        adTabLayout = null;
        deleteRequested = false;
        targetId = null;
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
            initAds();
            // A blank id counts as absent: an id of " " trims to length 0, so the stored question
            // is used instead.
            if (questionIdFromNotification != null && questionIdFromNotification.trim().length() > 0) {
                loadQuestionById(questionIdFromNotification);
            } else if (storage.getSelectedQuestion() != null
                    && storage.getSelectedQuestion().getQuestionTxt() != null
                    && storage.getSelectedQuestion().getQuestionTxt().length() > 0) {
                // displaying the selected question
                questionText.setText(storage.getSelectedQuestion().getQuestionTxt());
                // The stored question already has text, so only the answers need a query.
                loadAnswers();
            } else {
                // The stored question has no text, so its document is fetched first; fetchQuestion
                // calls loadAnswers once the text arrives. If no question is stored at all, the
                // getQuestionId call inside fetchQuestion throws, and its catch hides loading and
                // reports the error.
                fetchQuestion();
            }
            // Runs whichever branch was taken; the posted sizes apply to the question, the answer
            // label and the reply button.
            updateTextSizes();
        }
    }

    @Override
    public void deleteOrOpenProfile(String id, boolean deletePermission) {
        try {
            // Stored in fields because performDeleteOrOpenProfile carries out the request later
            // rather than here.
            this.targetId = id;
            this.deleteRequested = deletePermission;
            // A ready rewarded ad is used first. Otherwise the interstitial path runs with
            // goUsersQuestionAnswersPageOrPerformDelete, and the substitution is logged as an
            // analytics event.
            if (RewardedAdManager.getInstance(this).isAdReady()) {
                RewardedAdManager.getInstance(this).showAd();
            } else {
                ActivityConstants.screensSinceAd = 2;
                navigator = InterstitialAdManager.getInstance(this);
                navigator.showAd(NavigationAction.goUsersQuestionAnswersPageOrPerformDelete);
                DialogUtils.logAnalyticsEvent("All Answers Screen", "Show Inter Instead Reward");
            }
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }

    @Override
    public void onNavigate(NavigationAction navigation) {
        try {
            Intent intent;
            switch (navigation) {
                case goBackScreen:
                    // As task root this activity has nothing beneath it in its task. In that case
                    // MainActivity is started with the forum_notifications extra and brought to
                    // the front without animation; otherwise the caller receives 20003 as the
                    // result code.
                    if (isTaskRoot()) {
                        intent = new Intent(this, MainActivity.class);
                        intent.putExtra(ActivityConstants.ExtraKey.forum_notifications.name(), true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    } else {
                        setResult(20003);
                    }
                    // finish runs in both branches, after the new intent or the result code has
                    // been set.
                    finish();
                    overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
                    break;

                case goReplyAnswerPage:
                    intent = new Intent(this, QuestionAnswerActivity.class);
                    intent.putExtra(ExtraKey.answerasked_qstn.name(), true);
                    // onActivityResult reloads the answers for request code 20003, so the list is
                    // fetched again when the reply page returns.
                    startActivityForResult(intent, 20003);
                    overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
                    break;

                case goUsersQuestionAnswersPageOrPerformDelete:
                    // The delete or profile decision uses the targetId and deleteRequested values
                    // stored by deleteOrOpenProfile.
                    performDeleteOrOpenProfile();
                    break;
            }

        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.tvAnswerBtn:
                    openReplyPage();
                    break;

                // The question text, the show-more label and the arrow icon all toggle the same
                // expand state. The label text and the icon are switched to match the new state.
                case R.id.tvQuestionTxt:
                case R.id.tvShowMoreBtn:
                case R.id.ivExpandBtnQ:
                    if (questionText.isExpanded()) {
                        questionText.collapse();
                        expandIcon.setImageResource(R.drawable.expand);
                        showMoreBtn.setText("আরো দেখুন");
                    } else {
                        showMoreBtn.setText("অল্প দেখুন");
                        questionText.expand();
                        expandIcon.setImageResource(R.drawable.collups);
                    }
                    break;

                case R.id.ivBack:
                    navigateBack();
                    break;
            }

        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests 20001 and 20003 reload the answers whatever the result code, so even a
        // cancelled reply page triggers a reload. The profile page, started with 20005, does not.
        if (requestCode == 20001 || requestCode == 20003) {
            // refreshing and loading the list again
            loadAnswers();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_answers);

        // loading navigator
        navigator = InterstitialAdManager.getInstance(this);

        adTabLayout = findViewById(R.id.rlAdTab);
        answersList = findViewById(R.id.rvAnswerList);
        notAnsweredText = findViewById(R.id.tvNotAnsweredYetTxt);
        questionText = findViewById(R.id.tvQuestionTxt);
        questionText.setOnClickListener(this);
        expandIcon = findViewById(R.id.ivExpandBtnQ);
        expandIcon.setOnClickListener(this);
        answerLabel = findViewById(R.id.tvAnswerLabel);
        answerBtn = findViewById(R.id.tvAnswerBtn);
        answerBtn.setOnClickListener(this);

        showMoreBtn = findViewById(R.id.tvShowMoreBtn);
        showMoreBtn.setOnClickListener(this);

        ImageView backButton = findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);

        Intent intent = getIntent();
        // Only read here; onReadyToStart acts on it later. onNewIntent replaces it when an intent
        // arrives for an existing instance.
        questionIdFromNotification = intent.getStringExtra(ExtraKey.answered_question_id_from_notification.name());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            questionIdFromNotification = intent.getStringExtra(ExtraKey.answered_question_id_from_notification.name());
            // Unlike onReadyToStart, a blank id here loads nothing and leaves the current question
            // on screen.
            if (questionIdFromNotification != null && questionIdFromNotification.trim().length() > 0) {
                loadQuestionById(questionIdFromNotification);
            }
        }
    }

    /**
     * Reads the stored question's gita_questions document. If the document exists and has
     * qstndesc, it writes the text, asker id and asker name into the stored QuestionInfo, then
     * loads answers and shows the text. An unsuccessful task, a null or missing document, or an
     * absent qstndesc only hides the loading indicator. With no network it calls navigateBack
     * instead.
     */
    private void fetchQuestion() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (DialogUtils.isNetworkConnected(AnswersActivity.this)) {
                        showLoading();
                        // The document key is the stored question id, so loadQuestionById or an
                        // earlier selection must have set it.
                        GitaFirestore.getDb()
                                .collection("gita_questions")
                                .document(storage.getSelectedQuestion().getQuestionId())
                                .get()
                                .addOnCompleteListener(new OnCompleteListener() {
                                    @Override
                                    public void onComplete(Task task) {
                                        if (task.isSuccessful()) {
                                            DocumentSnapshot document = (DocumentSnapshot) task.getResult();
                                            if (document != null) {
                                                if (document.exists()) {
                                                    if (document.contains(DataField.qstndesc.name())) {
                                                        // The stored question also gets the text and the asker.
                                                        QuestionInfo questionInfo = storage.getSelectedQuestion();
                                                        questionInfo.setQuestionTxt(document.get(DataField.qstndesc.name()).toString());
                                                        // get with String.class gives null for a missing
                                                        // field, whereas qstndesc uses toString, which is
                                                        // safe only because contains checked that field
                                                        // first.
                                                        questionInfo.setQstnAskedUserId(document.get(DataField.usergoogleid.name(), String.class));
                                                        questionInfo.setQstnAskedUserName(document.get(DataField.username.name(), String.class));
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {
                                                                    // Loading is not hidden on this path. loadAnswers
                                                                    // shows it again and hides it when its own query
                                                                    // returns.
                                                                    loadAnswers();
                                                                    questionText.setText(document.get(DataField.qstndesc.name()).toString());
                                                                } catch (Exception e) {
                                                                    DialogUtils.reportError(e);
                                                                }
                                                            }
                                                        });
                                                    } else {
                                                        hideLoading();
                                                    }
                                                } else {
                                                    hideLoading();
                                                }
                                            } else {
                                                hideLoading();
                                            }
                                        } else {
                                            hideLoading();
                                        }
                                    }
                                });
                    } else {
                        navigateBack();
                    }
                } catch (Exception e) {
                    hideLoading();
                    DialogUtils.reportError(e);
                }
            }
        }).start();
    }

    private void updateTextSizes() {
        // Posted with runOnUiThread so it works from any thread; sizes are in pixels from
        // DialogUtils.scaleWidthFloat, 14 for the question and label and 13 for the button.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    questionText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            DialogUtils.scaleWidthFloat(14));

                    answerLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            DialogUtils.scaleWidthFloat(14));

                    answerBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            DialogUtils.scaleWidthFloat(13));
                } catch (Exception e) {
                    DialogUtils.reportError(e);
                }
            }
        });
    }

    private void loadQuestionById(String questionId) {
        // Replaces the stored question with one holding only the id. The text and the asker are
        // filled in by fetchQuestion.
        QuestionInfo questionInfo = new QuestionInfo();
        // Any earlier text is dropped, which is why fetchQuestion must run next to fill the
        // question in.
        questionInfo.setQuestionId(questionId);
        storage.setSelectedQuestion(questionInfo);
        fetchQuestion();
    }

    /**
     * Queries the stored question's answers through GitaFirestore.queryItems with
     * CollectionKind.ANSWER. It builds one AnswersInfo per document and swaps in a new adapter on
     * the UI thread. With no network, or no question id, nothing is queried and the current list
     * stays as it is.
     */
    private void loadAnswers() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (DialogUtils.isNetworkConnected(AnswersActivity.this)
                            && storage.getSelectedQuestion().getQuestionId() != null) {
                        showLoading();
                        GitaFirestore.queryItems(GitaFirestore.CollectionKind.ANSWER, 0, storage.getSelectedQuestion().getQuestionId(), new GitaFirestore.QueryCallback() {
                            @Override
                            public void onTaskResult(Task task) {
                                // A null task only hides loading. A failed task makes getResult
                                // throw, and the catch below reports it.
                                if (task != null) {
                                    try {
                                        final ArrayList<AnswersInfo> answers = new ArrayList<>();
                                        String answeredUser, answeredTime, answerText, answeredUserId;
                                        AnswersInfo answersInfo;
                                        QuerySnapshot querySnapshot = (QuerySnapshot) task.getResult();
                                        // Every document must have answereduser, answeredtime,
                                        // answerdesc and usergoogleid. One missing field makes
                                        // toString throw, so no list update is posted for the
                                        // whole batch, the error is reported, and finally hides
                                        // loading.
                                        for (QueryDocumentSnapshot document : querySnapshot) {
                                            if (document != null) {
                                                // getting user's full name
                                                answeredUser = document.get(DataField.answereduser.name()).toString();
                                                // getting answered date
                                                answeredTime = DialogUtils.formatRelativeTime(document.get(DataField.answeredtime.name()).toString());
                                                // getting answer text
                                                answerText = document.get(DataField.answerdesc.name()).toString();
                                                // getting user google id
                                                answeredUserId = document.get(DataField.usergoogleid.name()).toString();
                                                // creating model for filling in data
                                                answersInfo = new AnswersInfo();
                                                // filling the data into model
                                                answersInfo.setAnsweredUser(answeredUser);
                                                answersInfo.setAnswerText(answerText);
                                                answersInfo.setAnsweredDateTime(answeredTime);
                                                // The Firestore document id becomes the answer id.
                                                answersInfo.setAnswerId(document.getId());
                                                answersInfo.setAnsweredUserId(answeredUserId);
                                                // adding the model in the answers list
                                                answers.add(answersInfo);
                                            }
                                        }
                                        // updating the answers list
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // initialization and setting the adapter
                                                    answersAdapter = new AnswersAdapter(AnswersActivity.this, answers);
                                                    answersAdapter.setHasStableIds(true);
                                                    // Each load builds a new adapter and layout manager
                                                    // instead of updating the old adapter, so the list
                                                    // shows only this query's answers.
                                                    answersList.removeAllViews();
                                                    LinearLayoutManager layoutManager = new LinearLayoutManager(AnswersActivity.this);
                                                    answersList.setLayoutManager(layoutManager);
                                                    answersList.setAdapter(answersAdapter);
                                                    answersList.invalidate();
                                                    answersList.setVisibility(View.VISIBLE);
                                                    // An empty result still shows the empty list and
                                                    // also reveals the not-answered text.
                                                    if (answers.size() > 0) {
                                                        notAnsweredText.setVisibility(View.GONE);
                                                    } else {
                                                        notAnsweredText.setVisibility(View.VISIBLE);
                                                    }
                                                } catch (Exception e) {
                                                    DialogUtils.reportError(e);
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        DialogUtils.reportError(e);
                                    } finally {
                                        // Runs once the UI update has been posted or parsing has
                                        // failed. The posted update may still be waiting when
                                        // loading is hidden.
                                        hideLoading();
                                    }
                                } else {
                                    hideLoading();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    DialogUtils.reportError(e);
                }
            }
        }).start();
    }

    private void initAds() {
        try {
            // The banner manager is created once; every first start after onCleanup loads a new
            // banner into the ad layout.
            if (adHelper == null) {
                adHelper = new BannerAdManager();
            }

            // loading ads
            adHelper.loadInto(this, adTabLayout);
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }

    public void openReplyPage() {
        navigator = InterstitialAdManager.getInstance(this);
        // The reply page itself opens from onNavigate's goReplyAnswerPage case.
        navigator.showAd(NavigationAction.goReplyAnswerPage);
    }

    public void performDeleteOrOpenProfile() {
        try {
            if (deleteRequested) {
                // The flag is cleared before the network check, so an offline delete request is
                // used up and only the network error dialog appears.
                deleteRequested = false;
                if (DialogUtils.isNetworkConnected(AnswersActivity.this)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                showLoading();
                                // For a delete, targetId holds the answer id, the document key in gita_answers.
                                GitaFirestore.deleteDocument("gita_answers", targetId, new GitaFirestore.UpdateCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        if (success) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (answersAdapter != null) {
                                                        answersAdapter.notifyDataSetChanged();
                                                    }
                                                    DialogUtils.showSubmissionResultDialog(AnswersActivity.this, false);
                                                }
                                            });
                                        }
                                        // Runs after both success and failure; a failed delete
                                        // shows no dialog.
                                        hideLoading();
                                    }
                                });
                            } catch (Exception e) {
                                hideLoading();
                                DialogUtils.reportError(e);
                            }
                        }
                    }).start();
                } else {
                    DialogUtils.showNetworkErrorDialog(AnswersActivity.this);
                }
            } else {
                intent = new Intent(this, MyProfileActivity.class);
                // Profile case: targetId is passed as the user's google id under the
                // usergoogleid_name key.
                intent.putExtra(ExtraKey.usergoogleid_name.name(), targetId);
                startActivityForResult(intent, 20005);
                overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
            }
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }
}
