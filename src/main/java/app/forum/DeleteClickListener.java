/*
 * Shows a confirmation dialog when a question's delete control is tapped. If a rewarded ad is
 * ready, the dialog offers only a watch-video button. Otherwise it shows a plain delete prompt
 * with cancel and delete buttons. In both cases the action button is given a DeleteConfirmListener
 * built from this listener, which holds the adapter, question and holder.
 */
package app.forum;

import android.app.Dialog;
import android.view.View;

import com.pelvinia.base.DialogUtils;
import com.pelvinia.model.QuestionInfo;
import com.pelvinia.srimadbhagavadgita.R;
import ads.RewardedAdManager;

class DeleteClickListener implements View.OnClickListener {
    final QuestionAdapter.QuestionViewHolder holder;
    final QuestionInfo question;
    final QuestionAdapter adapter;

    DeleteClickListener(QuestionAdapter adapter, QuestionInfo question, QuestionAdapter.QuestionViewHolder holder) {
        this.adapter = adapter;
        this.question = question;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        try {
            String title;
            String desc;
            String rightBtnTxt;
            int imgRes = R.drawable.delete_round;
            DialogButton cancelBtn = null;

            if (RewardedAdManager.getInstance(adapter.activity).isAdReady()) {
                title = "Delete Via Video!";
                desc = "আপনার নির্বাচিত প্রশ্নটি মুছতে সম্পূর্ণ ভিডিওটি দেখুন।";
                rightBtnTxt = "ভিডিও দেখুন";
            } else {
                title = "আপনি কি প্রশ্ন মুছতে চান?";
                desc = "একবার মুছে ফেললে, আপনি আবার প্রশ্নটি পুনরুদ্ধার করতে পারবেন না।";
                rightBtnTxt = "Delete/মুছুন";
                cancelBtn = new DialogButton("Cancel/বাতিল", new DeleteCancelListener(this));
            }

            DialogButton actionBtn = new DialogButton(rightBtnTxt, new DeleteConfirmListener(this));

            // cancelBtn fills the rlBtnYes slot and actionBtn the rlBtnNo slot; in the ad branch
            // cancelBtn is null, so that slot is hidden.
            final Dialog dialog = new MessageDialog(adapter.activity, title, desc, imgRes, cancelBtn, actionBtn);
            // The dialog is skipped when the activity is closing, so no window is attached to a
            // finishing activity.
            if (!adapter.activity.isFinishing()) {
                dialog.show();
            }
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }
}
