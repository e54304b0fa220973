/*
 * Handles a tap on an answer's delete control by showing a confirmation dialog. Its wording and
 * buttons depend on whether a rewarded ad is ready. When ready, the dialog has only the video
 * button; otherwise it also has a cancel button. The confirming button deletes the answer through
 * the owning activity, drops its row from the adapter and logs an analytics event. All of this
 * happens only when the device is online.
 */
package app.forum;

import android.app.Dialog;
import android.view.View;

import ads.RewardedAdManager;

import com.pelvinia.base.DialogUtils;
import com.pelvinia.model.AnswersInfo;
import com.pelvinia.srimadbhagavadgita.R;

/**
 * One instance is made per bound row; it holds the adapter, the answer and the row position that
 * were current at bind time.
 */
class AnswerDeleteClickListener implements View.OnClickListener {
    final AnswersAdapter adapter;
    final AnswersInfo answer;
    /**
     * Row index handed to adapter.removeAnswer once the deletion is confirmed.
     */
    final int position;

    AnswerDeleteClickListener(AnswersAdapter adapter, AnswersInfo answer, int position) {
        this.adapter = adapter;
        this.answer = answer;
        this.position = position;
    }

    public void onClick(View view) {
        try {
            // The ad manager is fetched only to check isAdReady, which chooses the dialog texts
            // below.
            RewardedAdManager rewardedAd = RewardedAdManager.getInstance(adapter.activity);
            String message;
            String title;
            // Stays null when the ad is ready, so MessageDialog then gets no right-hand button.
            DialogButton rightBtn = null;
            String leftButtonText;
            if (rewardedAd.isAdReady()) {
                leftButtonText = "\u09ad\u09bf\u09a1\u09bf\u0993 \u09a6\u09c7\u0996\u09c1\u09a8";
                title = "Delete Via Video!";
                message = "\u0986\u09aa\u09a8\u09be\u09b0 \u09a8\u09bf\u09b0\u09cd\u09ac\u09be\u099a\u09bf\u09a4 \u0989\u09a4\u09cd\u09a4\u09b0\u099f\u09bf \u09ae\u09c1\u099b\u09a4\u09c7 \u09b8\u09ae\u09cd\u09aa\u09c2\u09b0\u09cd\u09a3 \u09ad\u09bf\u09a1\u09bf\u0993\u099f\u09bf \u09a6\u09c7\u0996\u09c1\u09a8\u0964";
            } else {
                leftButtonText = "Delete/\u09ae\u09c1\u099b\u09c1\u09a8";
                title = "\u0986\u09aa\u09a8\u09bf \u0995\u09bf \u0989\u09a4\u09cd\u09a4\u09b0\u099f\u09bf \u09ae\u09c1\u099b\u09a4\u09c7 \u099a\u09be\u09a8?";
                message = "\u098f\u0995\u09ac\u09be\u09b0 \u09ae\u09c1\u099b\u09c7 \u09ab\u09c7\u09b2\u09b2\u09c7, \u0986\u09aa\u09a8\u09bf \u0986\u09ac\u09be\u09b0 \u0989\u09a4\u09cd\u09a4\u09b0\u099f\u09bf \u09aa\u09c1\u09a8\u09b0\u09c1\u09a6\u09cd\u09a7\u09be\u09b0 \u0995\u09b0\u09a4\u09c7 \u09aa\u09be\u09b0\u09ac\u09c7\u09a8 \u09a8\u09be\u0964";
                // The cancel action's handler has an empty body.
                rightBtn = new DialogButton("Cancel/\u09ac\u09be\u09a4\u09bf\u09b2", new DialogButton.ButtonClickListener() {
                    public void onClick(boolean checked) {
                    }
                });
            }
            // The left button, whose label was chosen above, is the confirming action in both
            // cases.
            Dialog dialog = new MessageDialog(adapter.activity, title, message, R.drawable.delete_round, rightBtn, new DialogButton(leftButtonText, new DialogButton.ButtonClickListener() {
                public void onClick(boolean checked) {
                    // When offline the tap does nothing here: nothing is deleted and no row is
                    // removed.
                    if (DialogUtils.isNetworkConnected(adapter.activity)) {
                        // The server-side delete is asked for before the row leaves the list, and
                        // the id comes from the captured answer.
                        adapter.activity.deleteOrOpenProfile(answer.getAnswerId(), true);
                        adapter.removeAnswer(position);
                        DialogUtils.logAnalyticsEvent("All Answers Screen", " Answer Deleted");
                    }
                }
            }));
            // Showing a dialog on an activity that is finishing can fail, so the dialog is shown
            // only while the activity is still alive.
            if (!adapter.activity.isFinishing()) {
                dialog.show();
            }
        } catch (Exception e) {
            // Any failure while building or showing the dialog is reported and not rethrown, so
            // the click never crashes the screen.
            DialogUtils.reportError(e);
        }
    }

}
