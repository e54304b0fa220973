package app.forum;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.QuerySnapshot;

/**
 * Passes the page result to processQuestions along with the loader's cursor, so a null cursor
 * replaces the list and any other cursor appends.
 */
class QuestionLoadCallback implements GitaFirestore.QueryCallback {
    final QuestionLoader loader;

    QuestionLoadCallback(QuestionLoader questionLoader) {
        this.loader = questionLoader;
    }

    @Override
    public void onTaskResult(Task task) {
        // A failed query arrives as null and passes no snapshot, so the list stays and the
        // spinner stops.
        this.loader.forum.processQuestions(this.loader.lastAskedTime, task == null ? null : (QuerySnapshot) task.getResult());
    }
}
