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
        QuestionLoader questionLoader = this.loader;
        // getResult is called with no success check. A failed task can throw here, outside
        // processQuestions' catch.
        questionLoader.forum.processQuestions(questionLoader.lastAskedTime, (QuerySnapshot) task.getResult());
    }
}
