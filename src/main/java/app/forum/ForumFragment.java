/*
 * Shows the forum's question list, which lives in the activity's shared storage, and keeps it in
 * step with the server through realtime listeners and paged loads. onStart builds the adapter and
 * scroll listener once per view, then fetchFromServer(true) attaches a listener on the 50 most
 * recently asked questions whose snapshots go to processQuestions. processQuestions fills the
 * shared list, refreshes the view and then calls fetchFromServer(false) to watch answers to the
 * signed-in user's questions. Pull-to-refresh and end-of-list scrolling start a QuestionLoader
 * thread whose results also end in processQuestions. lastUpdateTime, saved in preferences, is the
 * cut-off that decides which questions and answers count as new for notifications.
 */
package app.forum;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelvinia.base.ActivityConstants;
import com.pelvinia.base.DialogUtils;
import com.pelvinia.model.QuestionInfo;
import com.pelvinia.part.WrapContentLinearLayoutManager;
import com.pelvinia.srimadbhagavadgita.R;
import com.pelvinia.srimadbhagvadgita.MainActivity;
import com.pelvinia.support.ApplicationStorage;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import ads.InterstitialAdManager;
import app.notify.NotificationHelper;
import prefs.PrefsUtil;
import signin.SignInManager;

import org.json.JSONObject;

public class ForumFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private View rootView = null;
    private SwipeRefreshLayout swipeRefreshLayout = null;
    private QuestionAdapter adapter;
	private TextView myProfileText;
	private TextView askQuestionText;
	/**
	 * Set to false after the first onStart, so the list and scroll listener are built only once for
	 * each view. onCreateView sets it back to true, so a new view gets them too.
	 */
	private boolean firstStart = true;
	/**
	 * Cut-off in epoch seconds, from currentTimeMillis / 1000; question and answer times above it
	 * count as new. processQuestions reloads it from preferences, and the answer checks save it
	 * back.
	 */
	private long lastUpdateTime = 0;
	/**
	 * Non-null while a snapshot listener is attached; fetchFromServer checks it, so a second call
	 * does not register a duplicate listener.
	 */
	public ListenerRegistration questionListener = null;
	public ListenerRegistration answerListener = null;
	/**
	 * Pixel size, used with COMPLEX_UNIT_PX on both header texts; computed once when the fragment
	 * is constructed.
	 */
	float textSize = DialogUtils.scaleWidthFloat(9);
    /**
     * Set in onAttach, or from getActivity in onCreateView if still null; the network checks,
     * storage access and runOnUiThread calls below all go through it.
     */
    MainActivity activity;

	/**
	 * Gives both header texts a left padding scaled from 7, with top, right and bottom at 0.
	 * Skipped when the fragment has no activity.
	 */
	private void applyTextPadding()
	{
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						int padding = DialogUtils.scaleWidth(7);
						myProfileText.setPadding(padding, 0, 0, 0);
						askQuestionText.setPadding(padding, 0, 0, 0);
					}
					catch (Exception exception)
					{
						DialogUtils.reportError(exception);
					}
				}
			});
		}
	}
	/**
	 * Runs on the UI thread and does nothing when offline. true attaches the question listener,
	 * showing the spinner first. false attaches the answer listener, or, when one already exists
	 * or no user is signed in, just stamps lastUpdateTime as now.
	 */
	private void fetchFromServer(boolean isQuestion) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (DialogUtils.isNetworkConnected(activity)) {
						if (isQuestion) {
							if (questionListener == null) {
								// Shows only the spinner; updatedCount 0 means no notification is
								// posted here.
								refreshView(true, 0, 0);
								// The listener fires once with the current result and again on
								// each change, and every snapshot holds the full query result. So
								// processQuestions gets a null lastAskedTime and rebuilds the list
								// from scratch each time.
								questionListener = GitaFirestore.getDb().collection("gita_questions")
										.limit(50)
										.orderBy(ActivityConstants.DataField.qstnasktime.name(), Query.Direction.DESCENDING)
										.addSnapshotListener(new EventListener() {
											@Override
											public void onEvent(Object o, FirebaseFirestoreException error) {
												handleResult((QuerySnapshot) o, error);
											}

											public void handleResult(QuerySnapshot snapshots, FirebaseFirestoreException error) {
												// An error is only reported; the registration is
												// kept, so the next fetchFromServer(true) does not
												// attach another one.
												if (error != null)
												{
													DialogUtils.reportError(error);
												}
												else
												{
													processQuestions(null, snapshots);
												}
											}
										});
							}
						} else {
							if (answerListener == null) {
								if (ActivityConstants.userEmail != null) {
									// Watches the three most recently answered records whose
									// qstn_askeduid equals the signed-in user's email.
									answerListener = GitaFirestore.getDb().collection("gita_answers")
											.whereEqualTo(ActivityConstants.DataField.qstn_askeduid.name(), ActivityConstants.userEmail)
											.orderBy(ActivityConstants.DataField.answeredtime.name(), Query.Direction.DESCENDING)
											.limit(3)
											.addSnapshotListener(new EventListener() {
												@Override
												public void onEvent(Object o, FirebaseFirestoreException error) {
													handleResult((QuerySnapshot) o, error);
												}

												public void handleResult(QuerySnapshot snapshots, FirebaseFirestoreException error) {
													(new Thread(new Runnable() {
														@Override
														public void run() {
															try {
																if (error != null) {
																	// Even on error the cut-off moves to now and is
																	// saved, so answers older than this moment will not
																	// notify later.
																	lastUpdateTime = System.currentTimeMillis() / 1000;
																	PrefsUtil.putString(activity, ActivityConstants.PreferenceKey.LAST_UPDATE_TIME.name(), Long.toString(lastUpdateTime));
																	DialogUtils.reportError(error);
																} else {
																	DocumentSnapshot questionSnapshot = null;
																	String qstnid = "";
																	// Defaults used when the answer record lacks qstnid
																	// or answereduser.
																	String userName = "User";
																	if (snapshots != null) {

																		// getDocumentChanges lists only documents changed
																		// since the previous snapshot, and all of them on
																		// the first one. At most one notification is posted
																		// per snapshot, because the loop breaks at the first
																		// answer newer than the cut-off.
																		for (DocumentChange change : snapshots.getDocumentChanges()) {
																			questionSnapshot = change.getDocument();
																			if (activity.soundPrefs.getNotificationsOn()) {
																				if (questionSnapshot.contains(ActivityConstants.DataField.answeredtime
																						.name())) {
																					// answeredtime is parsed as a long from its string
																					// form. For example, with lastUpdateTime 1000, an
																					// answer at 1005 notifies and one at 1000 does not.
																					if (Long.parseLong(questionSnapshot.get(ActivityConstants.DataField.answeredtime.name()).toString()) > lastUpdateTime) {
																						if (questionSnapshot.contains(ActivityConstants.DataField.qstnid.name())) {
																							qstnid = questionSnapshot.get(ActivityConstants.DataField.qstnid.name()).toString();
																						}
																						if (questionSnapshot.contains(ActivityConstants.DataField.answereduser.name())) {
																							userName = questionSnapshot.get(ActivityConstants.DataField.answereduser.name()).toString();
																						}
																						NotificationHelper.showAnswerNotification(activity, qstnid, userName, null);
																						break;
																					}
																				}
																			}
																		}
																	}
																	// After the changes are checked the cut-off becomes
																	// now, so the same answers do not notify again on
																	// the next snapshot.
																	lastUpdateTime = System.currentTimeMillis() / 1000;
																	PrefsUtil.putString(activity, ActivityConstants.PreferenceKey.LAST_UPDATE_TIME.name(), Long.toString(lastUpdateTime));
																}
															} catch (Exception exception) {
																DialogUtils.reportError(exception);
															}
														}
													})).start();
												}
											});
								}
								else {
									// No signed-in user, so nothing is watched, but the cut-off
									// still advances to now.
									lastUpdateTime = System.currentTimeMillis() / 1000;
									PrefsUtil.putString(activity, ActivityConstants.PreferenceKey.LAST_UPDATE_TIME.name(), Long.toString(lastUpdateTime));
								}
							}
							else {
								// The answer listener is already attached, so only the cut-off is
								// advanced. processQuestions ends with fetchFromServer(false), so
								// each question batch moves the cut-off to now, and the next batch
								// counts only questions asked after it.
								lastUpdateTime = System.currentTimeMillis() / 1000;
								PrefsUtil.putString(activity, ActivityConstants.PreferenceKey.LAST_UPDATE_TIME.name(), Long.toString(lastUpdateTime));
							}
						}
					}
				}
				catch (Exception exception)
				{
					DialogUtils.reportError(exception);
				}
			}
		});
	}

	/**
	 * Always runs on the UI thread. With isRefreshing true it only shows the spinner. Otherwise it
	 * pushes the stored list to the adapter and hides the spinner. A question notification needs
	 * updatedCount > 0 and notifications on in the sound prefs of the activity or the shared storage.
	 */
	private void refreshView(boolean isRefreshing, int count, int updatedCount) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (isRefreshing && swipeRefreshLayout != null) {
						swipeRefreshLayout.setRefreshing(true);
					} else {
						if (adapter != null) {
							adapter.replaceItems(activity.storage.getQuestionList());
						}
						setRefreshing(false);
					}
					// For example, three new questions with notifications on in either the
					// activity's or the shared sound prefs give one notification with count 3.
					if (updatedCount > 0 && ((activity != null && activity.soundPrefs != null && activity.soundPrefs.getNotificationsOn()) || (ApplicationStorage.getInstance()).getSoundPrefs().getNotificationsOn())) {
						NotificationHelper.showQuestionNotification(activity, updatedCount, null);
					}
				}
				catch (Exception exception)
				{
					DialogUtils.reportError(exception);
				}
			}
		});
	}

	/**
	 * Turns a question snapshot into QuestionInfo entries added to the activity's shared list,
	 * counting those asked after the saved cut-off, then refreshes the view and checks answers. A
	 * null or blank lastAskedTime stands for a first page or a listener snapshot, so the list is
	 * cleared first. A non-blank one is a later page and is appended. A null snapshot, as after a
	 * failed query, leaves the list as it is and only refreshes.
	 */
	public void processQuestions(final String lastAskedTime, final QuerySnapshot snapshots) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// The saved cut-off is read back in seconds; with no saved value it defaults
					// to now, so nothing counts as new on a first run.
					lastUpdateTime = Long.parseLong(PrefsUtil.getString(activity, ActivityConstants.PreferenceKey.LAST_UPDATE_TIME.name(), Long.toString(System.currentTimeMillis() / 1000L)));
					int updatedCount = 0;
					DocumentSnapshot questionSnapshot = null;
					if (snapshots != null) {
						if (lastAskedTime == null || lastAskedTime.trim().length() == 0) {
							activity.storage.getQuestionList().clear();
						}
						for (QueryDocumentSnapshot questionObj : snapshots) {
							if (questionObj != null) {
								questionSnapshot = questionObj;
								QuestionInfo qInfo = new QuestionInfo();
								if (questionSnapshot.contains(ActivityConstants.DataField.usergoogleid.name())) {
									qInfo.setQstnAskedUserId(questionSnapshot.get(ActivityConstants.DataField.usergoogleid.name()).toString());
								}
								if (questionSnapshot.contains(ActivityConstants.DataField.qstnasktime.name())) {
									qInfo.setAskingTimeStamp(questionSnapshot.get(ActivityConstants.DataField.qstnasktime.name()).toString());
									// Display text derived from the raw timestamp string.
									qInfo.setQstnAskingDateTime(DialogUtils.formatRelativeTime(qInfo.getAskingTimeStamp()));
								}
								if (questionSnapshot.contains(ActivityConstants.DataField.qstndesc.name())) {
									qInfo.setQuestionTxt(questionSnapshot.get(ActivityConstants.DataField.qstndesc.name()).toString());
								}
								if (questionSnapshot.contains(ActivityConstants.DataField.username.name())) {
									qInfo.setQstnAskedUserName(questionSnapshot.get(ActivityConstants.DataField.username.name()).toString());
								}
								// The document id becomes the question id and is set even when
								// other fields are missing.
								qInfo.setQuestionId(questionSnapshot.getId());
								activity.storage.getQuestionList().add(qInfo);
								// For example, with cut-off 1000, questions asked at 990, 1002 and
								// 1010 give updatedCount 2.
								if (lastUpdateTime < Long.parseLong(qInfo.getAskingTimeStamp())) {
									++updatedCount;
								}
							}
						}
					}
					// The view is refreshed first, then the answer check runs, which also advances
					// the cut-off.
					refreshView(false, snapshots != null ? snapshots.size() : 0, updatedCount);
					fetchFromServer(false);
				}
				catch (Exception exception)
				{
					// On any failure the spinner is hidden so it does not stay on screen.
					setRefreshing(false);
					DialogUtils.reportError(exception);
				}
			}
		});
	}
	/**
	 * Navigation goes through the interstitial manager, which is stored on the activity as its
	 * navigator; showAd receives the navigation action for this page.
	 */
	private void goMyProfilePage()
	{
		try
		{
			activity.navigator = InterstitialAdManager.getInstance(activity);
			activity.navigator.showAd(ActivityConstants.NavigationAction.goMyProfilePage);
		}
		catch (Exception exception)
		{
			DialogUtils.reportError(exception);
		}
	}
	/**
	 * Same route as goMyProfilePage, with the ask-question action.
	 */
	private void goAskQuestionPage()
	{
		try
		{
			activity.navigator = InterstitialAdManager.getInstance(activity);
			activity.navigator.showAd(ActivityConstants.NavigationAction.goAskQuestionPage);
		}
		catch (Exception exception)
		{
			DialogUtils.reportError(exception);
		}
	}
    /**
     * Removal runs on the UI thread. Fields are nulled even if they were already null, so a
     * later fetch can register again.
     */
    public void removeListeners() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (questionListener != null) {
                        questionListener.remove();
                    }
                    questionListener = null;
                    if (answerListener != null) {
                        answerListener.remove();
                    }
                    answerListener = null;
                }
                catch (Exception exception)
                {
                    DialogUtils.reportError(exception);
                }
            }
        });
    }

	/**
	 * After sign-in, the terms dialog must be accepted before the app moves on to the page named
	 * in ActivityConstants.currentActivity. That page is then cleared so a later sign-in does not
	 * open it again. Values not listed leave it unchanged and do nothing.
	 */
	public final SignInManager.SignInProvider resultCallback = new SignInManager.SignInProvider() {
		@Override
		public void onSignedIn(JSONObject userInfo) {
			DialogUtils.showTermsDialog(activity, new DialogUtils.TermsCallback() {
				@Override
				public void onAccepted() {
					switch (ActivityConstants.currentActivity)
					{
						case askNewQstnActivity:
							goAskQuestionPage();
							ActivityConstants.currentActivity = null;
							break;

						case myProfileActivity:
							goMyProfilePage();
							ActivityConstants.currentActivity = null;
							break;

						case allAnswerActivity:
							activity.openAllAnswers();
							ActivityConstants.currentActivity = null;
							break;

						case replyAnswerActivity:
							activity.openReplyAnswers();
							ActivityConstants.currentActivity = null;
							break;
					}
				}
			});
		}
	};

    /**
     * Sign-in results go to SignInManager with resultCallback. Request codes 20001 and 20005 run
     * the question fetch again, which does nothing while the question listener is still attached.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SignInManager.RC_SIGN_IN) {
			try {
				SignInManager.getInstance(activity).handleSignInResult(data, resultCallback);
			} catch (Exception exception) {
				DialogUtils.reportError(exception);
			}
		} else if (requestCode == 20001 || requestCode == 20005) {
			try {
				fetchFromServer(true);
			} catch (Exception exception) {
				DialogUtils.reportError(exception);
			}
		}
    }

    /**
     * A host that is not a MainActivity fails the cast; the error is reported and activity stays
     * null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try
		{
			activity = (MainActivity) context;
		}
		catch (Exception exception)
		{
			DialogUtils.reportError(exception);
		}
    }

    /**
     * Offline, a network error dialog replaces both actions. A non-null userName counts as signed
     * in; otherwise the sign-in dialog is shown with the target page, and resultCallback continues
     * to it after sign-in.
     */
    @Override
    public void onClick(View v) {
		if (DialogUtils.isNetworkConnected(activity)) {
			switch (v.getId()) {
				case R.id.tvMyProfileTxt:
					if (ActivityConstants.userName != null) {
						goMyProfilePage();
					} else {
						DialogUtils.showSignInDialog(activity, ActivityConstants.ActivityName.myProfileActivity, resultCallback);
					}
					break;

				case R.id.tvAskNewQstnTxt:
					if (ActivityConstants.userName != null) {
						goAskQuestionPage();
					} else {
						DialogUtils.showSignInDialog(activity, ActivityConstants.ActivityName.askNewQstnActivity, resultCallback);
					}
					break;

				default:
					break;
			}
		}
		else
		{
			DialogUtils.showNetworkErrorDialog(activity);
		}
    }

    /**
     * Sets firstStart again so that onStart builds the list for each new view. Both header texts
     * get the same pixel size and route clicks to onClick.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try
		{
			if (activity == null) {
				activity = (MainActivity) getActivity();
			}
			rootView = inflater.inflate(R.layout.fragment_gita_forum, container, false);
			firstStart = true;
			swipeRefreshLayout = rootView.findViewById(R.id.swPullToRefeshLayout);
			swipeRefreshLayout.setOnRefreshListener(this);
			myProfileText = rootView.findViewById(R.id.tvMyProfileTxt);
			myProfileText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			myProfileText.setOnClickListener(this);
			askQuestionText = rootView.findViewById(R.id.tvAskNewQstnTxt);
			askQuestionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			askQuestionText.setOnClickListener(this);
		}
		catch (Exception exception)
		{
			DialogUtils.reportError(exception);
		}
        return rootView;
    }

    /**
     * Attaches the question listener if none is attached, and also starts a fresh first-page load;
     * the null start point makes processQuestions clear and rebuild the list.
     */
    @Override
    public void onRefresh() {
        fetchFromServer(true);
		loadQuestionsFrom(null);
    }

	/**
	 * Listener removal is posted to the UI thread; the view fields and the cut-off are then reset.
	 */
	@Override
	public void onDestroy() {
        removeListeners();
		firstStart = false;
		myProfileText = null;
		askQuestionText = null;
        adapter = null;
        rootView = null;
        swipeRefreshLayout = null;
        lastUpdateTime = 0;

        super.onDestroy();
    }

    /**
     * Setup is posted to the main looper, so it runs after onStart returns rather than inside it.
     * The adapter wraps the activity's shared question list, the first fetchFromServer(true)
     * attaches the question listener, and the scroll listener added last asks for the next page
     * when the end is reached.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (firstStart) {
            firstStart = false;
			Handler mainThreadHandler = new Handler(Looper.getMainLooper());
			mainThreadHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						applyTextPadding();
						final WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(activity, WrapContentLinearLayoutManager.VERTICAL, false);
						swipeRefreshLayout.setColorSchemeColors(activity.getColor(R.color.colorPrimaryDark));
						adapter = new QuestionAdapter(activity, activity.storage.getQuestionList());
						// Stable ids require the adapter's getItemId to return the same value for
						// the same question across updates.
						adapter.setHasStableIds(true);
						RecyclerView recyclerView = rootView.findViewById(R.id.rvQstnAnswrList);
						recyclerView.setLayoutManager(layoutManager);
						recyclerView.setAdapter(adapter);
						recyclerView.invalidate();
                        fetchFromServer(true);

						recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager)
						{
							@Override
							public void onLoadMore(int page, int totalItemsCount, RecyclerView view)
							{
								loadMoreQuestions();
							}
						});
					}
					catch (Exception exception)
					{
						DialogUtils.reportError(exception);
					}
				}
			});
        }
    }
    /**
     * The next page starts from the asking timestamp of the last item in the shared list. On an
     * empty list get(size - 1) throws IndexOutOfBoundsException, which the catch reports, and no
     * load starts.
     */
    private void loadMoreQuestions() {
		try
		{
			if (activity.storage.getQuestionList() != null) {
				if (activity.storage.getQuestionList().get(activity.storage.getQuestionList().size() - 1) != null) {
					loadQuestionsFrom(activity.storage.getQuestionList().get(activity.storage.getQuestionList().size() - 1).getAskingTimeStamp());
					// The spinner is shown after the load thread starts; processQuestions hides it
					// when the results come back.
					setRefreshing(true);
				}
			}
		}
		catch (Exception exception)
		{
			DialogUtils.reportError(exception);
		}
    }
	/**
	 * Can be called from any thread: it posts to the UI thread and does nothing when there is no
	 * activity or no swipe layout.
	 */
	final void setRefreshing(final boolean refreshing) {
		try
		{
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (swipeRefreshLayout != null) {
							swipeRefreshLayout.setRefreshing(refreshing);
						}
					}
				});
			}
		}
		catch (Exception exception)
		{
			DialogUtils.reportError(exception);
		}
	}
	/**
	 * Runs the query on a new thread; the timestamp is passed through QuestionLoader to
	 * GitaFirestore.queryItems as the starting point, and null asks for the first page.
	 */
	public void loadQuestionsFrom(final String lastAskedTime) {
		(new Thread(new QuestionLoader(this, lastAskedTime))).start();
	}
}
