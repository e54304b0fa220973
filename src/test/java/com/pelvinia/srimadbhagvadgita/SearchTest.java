/*
 * Robolectric tests of the forum search opened from the main screen's search button. Before each
 * test three question documents are written, two whose text starts with "Search10" and one with
 * "Other10", and they are deleted afterwards. Each test types into the search field, starts the
 * search by button or editor action, then waits until the result list or the no-result text shows.
 * Together they check prefix matching, the actions on a result row, that a doubled request lists
 * its result once, that blank input runs no query, and the offline dialog.
 */
package com.pelvinia.srimadbhagvadgita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.pelvinia.base.ActivityConstants;
import com.pelvinia.base.ActivityConstants.DataField;
import com.pelvinia.srimadbhagavadgita.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import prefs.PrefsUtil;

import java.util.HashMap;
import java.util.Map;

/** Searching the forum's questions by the start of their text, from the main screen's search button. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Each row is id, text, asker id, asker name; only the first two start with "Search10", so
     * that prefix yields two rows.
     */
    private static final String[][] QUESTIONS = {
            {"s10-q1", "Search10 what is karma yoga?", "s10-arjun", "Arjun Ten"},
            {"s10-q2", "Search10 why did Arjuna doubt?", "s10-bhima", "Bhima Ten"},
            {"s10-q3", "Other10 who is Sanjaya?", "s10-bhima", "Bhima Ten"}};

    @Before
    public void setUp() {
        ActivityConstants.userName = ActivityConstants.userEmail = ActivityConstants.userId = null;
        for (String[] q : QUESTIONS) {
            Map<String, Object> doc = new HashMap<>();
            doc.put(DataField.qstndesc.name(), q[1]);
            doc.put(DataField.usergoogleid.name(), q[2]);
            doc.put(DataField.username.name(), q[3]);
            // Ask time as epoch seconds in a string, one hour back.
            doc.put(DataField.qstnasktime.name(), Long.toString(System.currentTimeMillis() / 1000 - 3600));
            FirebaseFirestore.getInstance().collection("gita_questions").document(q[0]).set(doc);
        }
    }

    @After
    public void tearDown() {
        for (String[] q : QUESTIONS)
            FirebaseFirestore.getInstance().collection("gita_questions").document(q[0]).delete();
    }

    private static SearchActivity openSearch() throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class);
        main.findViewById(R.id.ivSearchBtn).performClick();
        return (SearchActivity) AppHost.next();
    }

    /**
     * Returns false if within 5 s the list never becomes visible with exactly rows children and
     * the no-result text hidden; an extra row fails as well as a missing one.
     */
    private static boolean showsRows(SearchActivity search, int rows) throws Exception {
        RecyclerView list = search.findViewById(R.id.rvQstnAnswrList);
        return AppHost.idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == rows
                && search.findViewById(R.id.tvNoResultFoundTxt).getVisibility() == View.GONE, 5000);
    }

    private static boolean showsNoResult(SearchActivity search) throws Exception {
        RecyclerView list = search.findViewById(R.id.rvQstnAnswrList);
        // Requires an empty adapter as well as a hidden list, so rows left from an earlier search
        // also fail the check.
        return AppHost.idleUntil(() -> list.getVisibility() == View.GONE && list.getAdapter().getItemCount() == 0
                && search.findViewById(R.id.tvNoResultFoundTxt).getVisibility() == View.VISIBLE, 5000);
    }

    @Test
    public void searchFromMainScreenListsMatchesWithTheirActions() throws Exception {
        // The reader s10-reader differs from both askers, so the row actions are those offered to
        // another user.
        PrefsUtil.putString(RuntimeEnvironment.getApplication(), ActivityConstants.UserField.googleid.name(), "s10-reader");
        SearchActivity search = openSearch();
        ((EditText) search.findViewById(R.id.search_view)).setText("Search10");
        search.findViewById(R.id.ivSearchBtn).performClick();
        assertTrue(showsRows(search, 2));
        RecyclerView list = search.findViewById(R.id.rvQstnAnswrList);
        View first = list.getChildAt(0);
        assertEquals(QUESTIONS[0][1], ((TextView) first.findViewById(R.id.tvQuestion)).getText().toString());
        assertEquals(QUESTIONS[1][1], ((TextView) list.getChildAt(1).findViewById(R.id.tvQuestion)).getText().toString());

        // "View Answers" opens the answers of that question for the signed-in reader.
        first.findViewById(R.id.tvAction).performClick();
        AnswersActivity answers = (AnswersActivity) AppHost.next();
        TextView question = answers.findViewById(R.id.tvQuestionTxt);
        assertTrue(AppHost.idleUntil(() -> QUESTIONS[0][1].contentEquals(question.getText()), 5000));

        // The asker's name opens the user popup; its "see all" (after the video offer, if one is ready) opens the profile.
        first.findViewById(R.id.tvUserName).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Arjun Ten", ((TextView) popup.findViewById(R.id.tvUserName)).getText().toString());
        popup.findViewById(R.id.tvBtnChat).performClick();
        // The popup may be followed by a video offer; if a newer dialog appeared, declining it
        // with No still leads on to the profile.
        if (ShadowDialog.getLatestDialog() != popup)
            ShadowDialog.getLatestDialog().findViewById(R.id.rlBtnNo).performClick();
        Activity profile = AppHost.next();
        assertTrue(profile instanceof MyProfileActivity);
        // The extra joins the asker's id and name with "~~//~~".
        assertEquals("s10-arjun~~//~~Arjun Ten", profile.getIntent().getStringExtra(ActivityConstants.ExtraKey.usergoogleid_name.name()));
    }

    @Test
    public void noMatchAndBlankInputShowNoResult() throws Exception {
        SearchActivity search = openSearch();
        EditText input = search.findViewById(R.id.search_view);
        // No question starts with "Other10x", since "Other10 who is Sanjaya?" has a space after
        // Other10.
        input.setText("Other10x");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(showsNoResult(search));

        input.setText("Search10");
        // IME_ACTION_NEXT starts a search and the button tap starts a second before the first
        // result; over the next second the adapter must never exceed two items.
        input.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // A second tap before the first result: the list holds one result, not both.
        search.findViewById(R.id.ivSearchBtn).performClick();
        assertTrue(showsRows(search, 2));
        RecyclerView list = search.findViewById(R.id.rvQstnAnswrList);
        assertFalse(AppHost.idleUntil(() -> list.getAdapter().getItemCount() > 2, 1000));
        // Blank input: no query (one for "" would list every question), the list empties.
        input.setText("   ");
        search.findViewById(R.id.ivSearchBtn).performClick();
        assertTrue(showsNoResult(search));
    }

    @Test
    public void offlineSearchShowsNetworkDialog() throws Exception {
        SearchActivity search = openSearch();
        // A null active network makes the ConnectivityManager report the device offline.
        shadowOf((ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((EditText) search.findViewById(R.id.search_view)).setText("Search10");
        search.findViewById(R.id.ivSearchBtn).performClick();
        TextView body = ShadowDialog.getLatestDialog().findViewById(R.id.tvBodySubTxt);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(search.getString(R.string.plz_on_net), body.getText().toString());
        // The search stops at the dialog, so the no-result text is never shown.
        assertEquals(View.GONE, search.findViewById(R.id.tvNoResultFoundTxt).getVisibility());
    }
}
