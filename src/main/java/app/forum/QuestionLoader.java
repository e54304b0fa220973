/*
 * Background runnable that loads one page of up to 50 questions from lastAskedTime and passes the
 * result to the fragment through QuestionLoadCallback. When offline, or when starting the query
 * throws, it only turns off the spinner.
 */
package app.forum;

import com.pelvinia.base.DialogUtils;

class QuestionLoader implements Runnable {
    final ForumFragment forum;
    final String lastAskedTime;

    QuestionLoader(ForumFragment forumFragment, String lastAskedTime) {
        this.forum = forumFragment;
        this.lastAskedTime = lastAskedTime;
    }

    @Override // java.lang.Runnable
    public void run() {
        try {
            if (DialogUtils.isNetworkConnected(this.forum.activity)) {
                GitaFirestore.queryItems(GitaFirestore.CollectionKind.QUESTION, 50, this.lastAskedTime, new QuestionLoadCallback(this));
            } else {
                this.forum.setRefreshing(false);
            }
        } catch (Exception e) {
            this.forum.setRefreshing(false);
            DialogUtils.reportError(e);
        }
    }
}
