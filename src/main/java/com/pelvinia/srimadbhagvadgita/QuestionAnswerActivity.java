/*
 * Lets the user either answer a selected question or ask a new one, with the mode picked from an
 * intent extra in onCreate. onCreate binds the views and onReadyToStart fills in the header, hint
 * and question text on its first call. A submit tap checks the network, then runs submitAnswer or
 * submitQuestion on a background thread. Each checks the trimmed input, builds a string map and
 * hands it to GitaFirestore.saveData, whose callback shows a success or error dialog. OK on either
 * dialog shows a rewarded ad if one is ready, else the guidelines, and onRewardVideoFinished then
 * returns to the caller.
 */
package com.pelvinia.srimadbhagvadgita;

import ads.BannerAdManager;
import ads.InterstitialAdManager;
import ads.RewardedAdManager;

import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.forum.DialogButton;
import app.forum.GitaFirestore;
import app.forum.MessageDialog;

import com.pelvinia.base.ActivityConstants;
import com.pelvinia.base.BaseActivity;
import com.pelvinia.base.DialogUtils;
import com.pelvinia.srimadbhagavadgita.R;
import prefs.PrefsUtil;

import notifications.PushSender;

import java.util.HashMap;
import java.util.Map;

/**
 * Listens for clicks itself: onCreate registers this activity on the back icon and the submit
 * button, and onClick tells them apart by view id.
 */
public class QuestionAnswerActivity extends BaseActivity implements View.OnClickListener {

    private EditText answerInput;
    private TextView headerText;
    private ImageView backButton;
    private TextView submitButton;
    private InterstitialAdManager interstitialAdManager;
    private RelativeLayout adContainer;
    /**
     * True in answer mode, false in ask mode; set only in onCreate from the intent extra, which
     * defaults to false.
     */
    private boolean isAnswer = false;
    /**
     * Makes the setup in onReadyToStart run once per lifetime; onCleanup sets it back to true.
     */
    private boolean firstResume = true;
    private BannerAdManager bannerAdManager = null;
    private TextView questionText;
    /**
     * Both user fields are overwritten from preferences on the first onReadyToStart, before any
     * submit can run.
     */
    private String userName = "";
    private String userGoogleId = "";

    /**
     * Runs the whole save on a new thread, so any UI work inside it is posted with runOnUiThread
     * or goes through helpers that can be called from any thread.
     */
    private void submitAnswer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Validation
                    if (answerInput.getText().toString().trim().length() < 4) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                answerInput.setError(getString(R.string.please_enter_valid_answer));
                            }
                        });
                        return;
                    }

                    // The loader stays up until the callback hides it on success or
                    // showSaveErrorDialog hides it on failure.
                    showLoading();

                    Map<String, String> answerData = new HashMap<>();
                    answerData.put(ActivityConstants.DataField.answereduser.name(), userName);
                    answerData.put(ActivityConstants.DataField.answeredemail.name(), PrefsUtil.getString(
                            QuestionAnswerActivity.this,
                            ActivityConstants.UserField.emailid.name(),
                            null));
                    // Time is stored as whole seconds in decimal text, so 5999 ms since the epoch
                    // becomes "5".
                    answerData.put(ActivityConstants.DataField.answeredtime.name(), Long.toString(System.currentTimeMillis() / 1000));
                    answerData.put(ActivityConstants.DataField.answerdesc.name(), answerInput.getText().toString().trim());
                    // The question id and the id of the user who asked it come from the selected
                    // question, linking this answer to that question.
                    answerData.put(ActivityConstants.DataField.qstnid.name(), storage.getSelectedQuestion().getQuestionId());
                    answerData.put(ActivityConstants.DataField.qstn_askeduid.name(), storage.getSelectedQuestion().getQstnAskedUserId());
                    answerData.put(ActivityConstants.DataField.usergoogleid.name(), userGoogleId);

                    // On success it sends a push, logs an analytics event, hides the loader and
                    // opens the answer variant of the success dialog; on failure it opens the
                    // error dialog.
                    GitaFirestore.saveData(GitaFirestore.CollectionKind.ANSWER, answerData, new GitaFirestore.SaveCallback() {
                        @Override
                        public void onResult(final boolean ok) {
                            if (ok) {
                                PushSender.notifyNewAnswer(userName, userGoogleId,
                                        storage.getSelectedQuestion().getQuestionId(),
                                        storage.getSelectedQuestion().getQstnAskedUserId());
                                DialogUtils.logAnalyticsEvent("QuestionAnswer Screen", "Question Answered");
                                hideLoading();
                                showSuccessDialog(true);
                            } else {
                                showSaveErrorDialog();
                            }
                        }
                    });
                } catch (Exception e) {
                    DialogUtils.reportError(e);
                    showSaveErrorDialog();
                }
            }
        }).start();
    }

    /**
     * Works like submitAnswer but stores a new question: its text, the asker's name, id and email,
     * and the ask time in seconds, with no question id.
     */
    private void submitQuestion() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Validation
                    if (answerInput.getText().toString().trim().length() < 4) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                answerInput.setError(getString(R.string.enter_valid_question));
                            }
                        });
                        return;
                    }

                    showLoading();

                    Map<String, String> qstnData = new HashMap<>();
                    qstnData.put(ActivityConstants.DataField.qstndesc.name(), answerInput.getText().toString().trim());
                    qstnData.put(ActivityConstants.DataField.username.name(), userName);
                    qstnData.put(ActivityConstants.DataField.usergoogleid.name(), userGoogleId);
                    qstnData.put(ActivityConstants.DataField.useremailid.name(), PrefsUtil.getString(
                            QuestionAnswerActivity.this,
                            ActivityConstants.UserField.emailid.name(),
                            null));
                    qstnData.put(ActivityConstants.DataField.qstnasktime.name(), Long.toString(System.currentTimeMillis() / 1000));

                    // Unlike the answer path, a failed save returns early, so no push, analytics
                    // or timestamp follows it.
                    GitaFirestore.saveData(GitaFirestore.CollectionKind.QUESTION, qstnData, new GitaFirestore.SaveCallback() {
                        @Override
                        public void onResult(boolean ok) {
                            // A failed save takes the same path as a failed answer.
                            if (!ok) {
                                showSaveErrorDialog();
                                return;
                            }
                            PushSender.notifyNewQuestion(userName, userGoogleId);
                            DialogUtils.logAnalyticsEvent("QuestionAnswer Screen", "New Question Asked");
                            hideLoading();
                            // Only a saved question records LAST_UPDATE_TIME, in the same seconds
                            // format as the stored ask time.
                            PrefsUtil.putString(QuestionAnswerActivity.this,
                                    ActivityConstants.PreferenceKey.LAST_UPDATE_TIME.name(),
                                    Long.toString(System.currentTimeMillis() / 1000));
                            showSuccessDialog(false);
                        }
                    });
                } catch (Exception e) {
                    DialogUtils.reportError(e);
                    showSaveErrorDialog();
                }
            }
        }).start();
    }

    /**
     * Can be called from any thread, like showSuccessDialog.
     */
    private void showSaveErrorDialog() {
        // A failed save hides the loader and shows a non-cancelable error
        // dialog, so only OK closes it. OK clears the input, then shows a
        // rewarded ad if one is loaded, otherwise the guidelines.
        hideLoading();
        // The dialog is built and shown on the UI thread; exceptions there are reported and no
        // dialog appears.
        runOnUiThread(new Runnable() { public void run() { try {
            Dialog errorDialog = new MessageDialog(QuestionAnswerActivity.this,
                    "", getString(R.string.plz_try_later), R.drawable.close, null,
                    new DialogButton("OK", new DialogButton.ButtonClickListener() { public void onClick(boolean checked) {
                        // OK clears the input, so a retry starts from an empty field.
                        answerInput.setText("");
                        if (RewardedAdManager.getInstance(QuestionAnswerActivity.this).isAdReady()) {
                            RewardedAdManager.getInstance(QuestionAnswerActivity.this).showAd();
                        } else {
                            showGuidelinesDialog();
                        }
                    }}));
            errorDialog.setCancelable(false);
            // The dialog is skipped while the activity is finishing.
            if (!isFinishing()) errorDialog.show();
        } catch (Exception e) { DialogUtils.reportError(e); } } });
    }

    /**
     * isAnsweredDialog picks the answer or question title and message; the dialog cannot be
     * cancelled, so only OK closes it.
     */
    private void showSuccessDialog(final boolean isAnsweredDialog) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    DialogButton dialogButton = new DialogButton("OK", new DialogButton.ButtonClickListener() {
                        @Override
                        public void onClick(boolean checked) {
                            // A shown rewarded ad leads, once closed, to onRewardVideoFinished and
                            // back to the caller; without one the user stays on this screen with
                            // the guidelines.
                            if (RewardedAdManager.getInstance(QuestionAnswerActivity.this).isAdReady()) {
                                RewardedAdManager.getInstance(QuestionAnswerActivity.this).showAd();
                            } else {
                                showGuidelinesDialog();
                            }
                        }
                    });

                    Dialog dialog;
                    String titleText;
                    String descText;
                    if (isAnsweredDialog) {
                        titleText = getString(R.string.answer_uploaded_successfully);
                        descText = getString(R.string.answer_upload_success_msg);
                    } else {
                        titleText = getString(R.string.qstn_successfully_uploaded);
                        descText = getString(R.string.qstn_upload_success_msg);
                    }
                    dialog = new MessageDialog(QuestionAnswerActivity.this, titleText, descText, R.drawable.ok, null, dialogButton);
                    dialog.setCancelable(false);
                    // The input is cleared before showing, so the saved text is gone even if the
                    // dialog is skipped while finishing.
                    answerInput.setText("");
                    if (!isFinishing()) {
                        dialog.show();
                    }
                } catch (Exception e) {
                    DialogUtils.reportError(e);
                }
            }
        });
    }

    /**
     * Creates the banner manager once and reuses it on later calls; each call loads into
     * adContainer, and load errors are only reported.
     */
    private void setupBannerAd() {
        try {
            if (bannerAdManager == null) {
                bannerAdManager = new BannerAdManager();
            }
            bannerAdManager.loadInto(this, adContainer);
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }

    @Override
    public void onNavigate(ActivityConstants.NavigationAction navAction) {
        try {
            switch (navAction) {
                case goBackScreen:
                    setResult(20001);
                    finish();
                    overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
                    break;
            }
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }

    @Override
    public void onCleanup() {
        if (interstitialAdManager != null) {
            interstitialAdManager = null;
        }
        if (!isFinishing()) {
            hideLoading();
        }
        questionText = null;
        submitButton = null;
        headerText = null;
        answerInput = null;
        adContainer = null;
        isAnswer = false;
        firstResume = true;
        backButton = null;
    }

    @Override
    public void navigateBack() {
        interstitialAdManager = InterstitialAdManager.getInstance(this);
        interstitialAdManager.showAd(ActivityConstants.NavigationAction.goBackScreen);
    }

    @Override
    public void onKeyPressed(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                navigateBack();
                break;
        }
    }

    /**
     * Called by RewardedAdManager when the rewarded ad shown after a submit is closed: the
     * screen goes back to its caller.
     */
    public void onRewardVideoFinished() {
        onNavigate(ActivityConstants.NavigationAction.goBackScreen);
    }

    /**
     * Shows a fixed information dialog with hard-coded text; its OK listener has an empty body,
     * and unlike the other dialogs cancelable is not changed here.
     */
    public void showGuidelinesDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    DialogButton dialogButton = new DialogButton("OK", new DialogButton.ButtonClickListener() {
                        @Override
                        public void onClick(boolean checked) {
                        }
                    });
                    Dialog dialog = null;
                    dialog = new MessageDialog(QuestionAnswerActivity.this,
                            "\u09b8\u09b9\u09be\u09af\u09bc\u09a4\u09be \u098f\u09ac\u0982 \u09aa\u09a5\u09aa\u09cd\u09b0\u09a6\u09b0\u09cd\u09b6\u09a8", "1. \u0986\u09aa\u09a8\u09be\u09b0 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u09ae\u09cb\u099b\u09be\u09b0 \u099c\u09a8\u09cd\u09af \u09a6\u09af\u09bc\u09be \u0995\u09b0\u09c7 \u0986\u09aa\u09a8\u09be\u09b0 \u09aa\u09cd\u09b0\u09cb\u09ab\u09be\u0987\u09b2 \u09ac\u09bf\u09ad\u09be\u0997\u09c7 \u09af\u09be\u09a8\u0964\n" +
                            "2. \u0986\u09aa\u09a8\u09be\u09b0 \u0989\u09a4\u09cd\u09a4\u09b0 \u09ae\u09cb\u099b\u09be\u09b0 \u099c\u09a8\u09cd\u09af \u09a6\u09af\u09bc\u09be \u0995\u09b0\u09c7 \u0989\u09a4\u09cd\u09a4\u09b0 \u09a6\u09c7\u0993\u09af\u09bc\u09be \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8\u09c7\u09b0 \u09b8\u09ae\u09b8\u09cd\u09a4 \u0989\u09a4\u09cd\u09a4\u09b0 \u09b8\u09cd\u0995\u09cd\u09b0\u09bf\u09a8\u09c7 \u09af\u09be\u09a8\u0964",
                            R.drawable.info,
                            null, dialogButton);

                    // As with the other dialogs, nothing is shown while the activity is finishing.
                    if (!isFinishing()) {
                        dialog.show();
                    }
                } catch (Exception e) {
                    DialogUtils.reportError(e);
                }
            }
        });
    }

    @Override
    public void onReadyToStart() {
        if (firstResume) {
            firstResume = false;
            setupBannerAd();
            // The name falls back to "User" when none is stored.
            userName = PrefsUtil.getString(this, ActivityConstants.UserField.username.name(), "User");
            userGoogleId = PrefsUtil.getString(this, ActivityConstants.UserField.googleid.name(), null);
            if (isAnswer) {
                headerText.setText(getString(R.string.answer_question));
                answerInput.setHint(getString(R.string.enter_your_answer));
                // The question text view is shown only when a selected question exists; otherwise
                // it keeps its layout state.
                if (storage.getSelectedQuestion() != null) {
                    questionText.setText(storage.getSelectedQuestion().getQuestionTxt());
                    questionText.setVisibility(View.VISIBLE);
                    // The size is given in pixels, scaled from a base of 16 by
                    // DialogUtils.scaleWidthFloat.
                    questionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DialogUtils.scaleWidthFloat(16));
                    questionText.setTypeface(storage.getTypefaceHolder().typeface);
                }
            } else {
                headerText.setText(getString(R.string.ask_new_qstn));
                answerInput.setHint(getString(R.string.ask_qstn_hint));
            }
        }
        DialogUtils.showTermsDialog(this, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                navigateBack();
                break;

            case R.id.tvSubmitBtn:
                if (DialogUtils.isNetworkConnected(this)){
                  if (isAnswer) {
                        submitAnswer();
                    } else {
                        submitQuestion();
                    }
                } else {
                    DialogUtils.showNetworkErrorDialog(this);
                }
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read intent data
        isAnswer = getIntent().getBooleanExtra(ActivityConstants.ExtraKey.answerasked_qstn.name(), false);

        setContentView(R.layout.activity_ask_question);
        interstitialAdManager = InterstitialAdManager.getInstance(this);
        // The rewarded manager is fetched here for its side effect only, and the returned instance
        // is not kept; the dialogs fetch it again by the same call.
        RewardedAdManager.getInstance(this);
        headerText = findViewById(R.id.tvHeaderTxt);
        answerInput = findViewById(R.id.etQstnAnswer);
        adContainer = findViewById(R.id.rlAdTab);
        submitButton = findViewById(R.id.tvSubmitBtn);
        submitButton.setOnClickListener(this);
        questionText = findViewById(R.id.tvQuestionTxt);

        backButton = findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);
    }
}
