/*
 * On a dialog button press while online, calls deleteOrOpenProfile with the question's id and
 * true, removes the row at the holder's position at that moment, and logs the deletion; offline,
 * nothing happens.
 */
package app.forum;

import com.pelvinia.base.DialogUtils;

class DeleteConfirmListener implements DialogButton.ButtonClickListener {
    final DeleteClickListener clickListener;

    DeleteConfirmListener(DeleteClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(boolean checked) {
        if (DialogUtils.isNetworkConnected(clickListener.adapter.activity)) {
            clickListener.adapter.activity.deleteOrOpenProfile(clickListener.question.getQuestionId(), true);
            clickListener.adapter.removeItem(clickListener.holder.getAdapterPosition());
            DialogUtils.logAnalyticsEvent("User Profile Screen", "Question Deleted");
        }
    }
}
