/*
 * Searches forum questions in Firestore for the typed text, lists the matches, and routes
 * follow-up actions through ads and sign-in. A search starts from the search button or the
 * keyboard action and runs on a worker thread. GitaFirestore.queryItems fills the shared questions
 * list, and refreshResults then switches the visible views and pushes the list to the adapter that
 * setupAdapter attached in onPostCreate. Navigation actions are handed to
 * InterstitialAdManager.showAd and are the same actions that onNavigate handles.
 * deleteOrOpenProfile stores targetId and performDelete before showing an ad, and
 * performDeleteOrOpenProfile reads them afterwards.
 */
package com.pelvinia.srimadbhagvadgita;

import signin.SignInManager;
import signin.SignInManager.SignInProvider;
import ads.BannerAdManager;
import ads.InterstitialAdManager;
import ads.RewardedAdManager;
import app.forum.GitaFirestore;
import app.forum.GitaFirestore.QueryCallback;
import app.forum.GitaFirestore.UpdateCallback;
import app.forum.QuestionAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinia.base.ActivityConstants;
import com.pelvinia.base.ActivityConstants.ActivityName;
import com.pelvinia.base.ActivityConstants.NavigationAction;
import com.pelvinia.base.BaseActivity;
import com.pelvinia.base.DialogUtils;
import com.pelvinia.base.DialogUtils.TermsCallback;
import com.pelvinia.model.QuestionInfo;
import com.pelvinia.srimadbhagavadgita.R;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class SearchActivity extends BaseActivity {
	/**
	 * Guards the one-time ad load and label sizing in onReadyToStart; onCleanup sets it back to
	 * true so the next ready call repeats that work.
	 */
	private boolean firstLoad = true;
	private InterstitialAdManager adManager;
	private EditText searchInput;
	/**
	 * Raw list of QuestionInfo objects that the adapter also receives; a search replaces its
	 * contents, a delete removes one entry, and onCleanup sets it to null.
	 */
	private ArrayList questions;
	private BannerAdManager adHelper = null;
	private RecyclerView resultsList;
	private QuestionAdapter adapter;
	private TextView noResultText;
	private RelativeLayout adContainer;
	private TextView answerLabel;
	/**
	 * Set by deleteOrOpenProfile and read once an ad has been shown. True deletes the question
	 * whose id is in targetId; false opens the profile for targetId.
	 */
	private boolean performDelete = false;
	private String targetId = null;
	/**
	 * Shown together with the results list only when at least one question was found.
	 */
	private View topView;



	public SearchActivity()
	{
		// Created here so the list already exists when setupAdapter hands it to the adapter in
		// onPostCreate.
		questions = new ArrayList();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Pass the activity result to the helper for handling
		if (requestCode == SignInManager.RC_SIGN_IN)
		{
			// Only the sign-in request code is routed here, with signInProvider, so a successful
			// sign-in leads to the terms dialog and then resumes the pending page; other codes,
			// such as 20003 from the answers pages, are ignored.
			SignInManager.getInstance(this).handleSignInResult(data,
					signInProvider);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		adManager = InterstitialAdManager.getInstance(this);
		searchInput =  findViewById(R.id.search_view);
		topView = findViewById(R.id.viewTop);

		ImageView ivSearchBtn = (ImageView) findViewById(R.id.ivSearchBtn);
		ivSearchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// The network is checked before any query; without a connection only the error
				// dialog is shown and no search thread starts.
				if(DialogUtils.isNetworkConnected(SearchActivity.this))
				{
					performSearch();
				}
				else
				{
					DialogUtils.showNetworkErrorDialog(SearchActivity.this);
				}
			}
		});

		adContainer = (RelativeLayout) findViewById(R.id.rlAdTab);
		noResultText = (TextView) findViewById(R.id.tvNoResultFoundTxt);
		answerLabel =  findViewById(R.id.tvAnswerLabel);
		resultsList = (RecyclerView) findViewById(R.id.rvQstnAnswrList);

		ImageView ivBack = (ImageView) findViewById(R.id.ivBack);
		ivBack.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				navigateBack();
			}
		});
		searchInput.requestFocus();

		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				// Next and Done both start a search and return true to consume the action; any
				// other action returns false so the default editor handling still runs.
				if ((actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_DONE)) 
				{
					if(DialogUtils.isNetworkConnected(SearchActivity.this))
					{
						performSearch();
					}
					else
					{
						DialogUtils.showNetworkErrorDialog(SearchActivity.this);
					}
					return true;
				} 
				else 
				{

					return false;
				}
			}
		});

	}
	@Override
	protected void onPostCreate(Bundle savedInstanceState) 
	{
		super.onPostCreate(savedInstanceState);
		// Runs after onCreate has found resultsList; until this posts and runs, adapter is null
		// and refreshResults only switches visibility.
		setupAdapter();
	}
	@Override
	public void onReadyToStart()
	{
		if(firstLoad)
		{
			firstLoad = false;
			initAds();
			// The label size is set once here and not on each later ready call.
			adjustLabelTextSize();
		}

	}
	@Override
	public void onKeyPressed(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back goes through navigateBack, so leaving also passes through an interstitial with
			// goBackScreen.
			navigateBack();
		}
	}

	private void performSearch()
	{
		// The query is started off the UI thread, but the result callback and every view change
		// are posted back to the UI thread.
		Thread searchThread=new Thread(new Runnable() 
		{
			public void run() 
			{
				try
				{
					// The list is cleared on the UI thread before the empty-input check, so an empty
					// search still shows the no-result state.
					runOnUiThread(() -> questions.clear());
					String searchTxt=searchInput.getText().toString().trim();
					// The input is trimmed first, so whitespace such as "   " becomes "" and shows
					// the no-result state without querying.
					if(searchTxt.equalsIgnoreCase("") || searchTxt.length()<=0)
					{
						refreshResults();
						return;
					}

					// Each path after this hides the loader: the callback's finally block, or the
					// outer catch if queryItems throws before a callback.
					showLoading();
					// The text is read and trimmed again rather than reusing searchTxt, which
					// gives the same value unless the field changed in between.
					GitaFirestore.queryItems(GitaFirestore.CollectionKind.QUESTION, -1, searchInput.getText().toString().trim(), new QueryCallback() 
					{

						@Override
						public void onTaskResult(Task task) 
						{
							try
							{
								if(task!=null)
								{
									try
									{
										// getResult throws if the task failed. The inner catch
										// reports that error, and the finally block still
										// refreshes the UI and hides the loader. The result
										// replaces the list on the UI thread, where the listener
										// runs, so overlapping searches do not add up.
										questions.clear();
										QuerySnapshot queryDocumentSnapshots = (QuerySnapshot) task.getResult();
										for (QueryDocumentSnapshot document : queryDocumentSnapshots) 
										{
											if(document!=null)
											{
												QuestionInfo question = new QuestionInfo();
												
												// Each document needs all four fields; a missing one
												// makes toString throw, the inner catch reports it,
												// and the documents added before it stay in the
												// list.
												Map<String, Object> ques = document.getData();
												question.setQstnAskedUserId(ques.get(ActivityConstants.DataField.usergoogleid.name()).toString());
												question.setAskingTimeStamp(ques.get(ActivityConstants.DataField.qstnasktime.name()).toString());
												// The stored timestamp string is turned into a
												// relative time for display.
												question.setQstnAskingDateTime(DialogUtils.formatRelativeTime(question.getAskingTimeStamp()));
												question.setQuestionTxt(ques.get(ActivityConstants.DataField.qstndesc.name()).toString());
												question.setQstnAskedUserName(ques.get(ActivityConstants.DataField.username.name()).toString());
												// The Firestore document id becomes the question id
												// that the delete path later matches against
												// targetId.
												question.setQuestionId(document.getId());

												questions.add(question);
											}
										}
									}
									catch (Exception e) 
									{
										DialogUtils.reportError(e);
									}
								}
							}
							finally
							{
								refreshResults();
								hideLoading();
							}
						}
					});
				}
				catch(Exception ex)
				{
					hideLoading();
					DialogUtils.reportError(ex);
				}
			}
		});
		searchThread.start();
	}

	private void setupAdapter()
	{
		runOnUiThread(new Runnable(){
			@Override
			public void run() 
			{
				try
				{
					// Clears the old child views before attaching a new adapter that holds the
					// same questions list object.
					resultsList.removeAllViews();
					adapter = new QuestionAdapter(SearchActivity.this, questions);
					resultsList.setLayoutManager(new LinearLayoutManager(SearchActivity.this));
					resultsList.setAdapter(adapter);
					resultsList.invalidate();
				}
				catch(Exception e)
				{
					DialogUtils.reportError(e);
				}
			}
		});
	}

	private void adjustLabelTextSize()
	{
		runOnUiThread(() -> 
		{
			try
			{
				// scaleWidthFloat(14) already returns pixels, so the PX unit stops Android from
				// scaling the size again.
				answerLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DialogUtils.scaleWidthFloat(14));
			}
			catch(Exception e)
			{
				DialogUtils.reportError(e);
			}
		});
	}

	private  void refreshResults()
	{
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try
				{
					// An empty list, including after an empty search, hides the list and top view
					// and shows the no-result text.
					if (questions.size() > 0) 
					{
						resultsList.setVisibility(View.VISIBLE);
						topView.setVisibility(View.VISIBLE);
						noResultText.setVisibility(View.GONE);
					} 
					else 
					{
						resultsList.setVisibility(View.GONE);
						topView.setVisibility(View.GONE);
						noResultText.setVisibility(View.VISIBLE);
					}
					if(adapter!=null)
					{
						adapter.replaceItems(questions);
					}
				}
				catch(Exception ex)
				{
					DialogUtils.reportError(ex);
				}
			}
		});
	}

	private void initAds()
	{
		try
		{
			// The banner manager is created on first use and then reused for every later load.
			if(adHelper==null)
			{
				adHelper = new BannerAdManager();
			}

			adHelper.loadInto(SearchActivity.this, adContainer);
		}
		catch(Exception e)
		{
			DialogUtils.reportError(e);
		}
	}

	@Override
	public void onNavigate(NavigationAction action) 
	{
		try
		{
			Intent intent;
			switch(action)
			{
			case goBackScreen: 
				// Returns result 20003 and slides out to the right, the reverse of the forward
				// transitions below.
				setResult(20003);
				finish();
				overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
				break;

			case goReplyAnswersPage:
				intent = new Intent(SearchActivity.this,QuestionAnswerActivity.class);
				// Both answer pages receive answerasked_qstn set to true.
				intent.putExtra(ActivityConstants.ExtraKey.answerasked_qstn.name(), true);
				startActivityForResult(intent, 20003);
				overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
				break;

			case goAllAnswersPage :
				intent = new Intent(SearchActivity.this,AnswersActivity.class);
				intent.putExtra(ActivityConstants.ExtraKey.answerasked_qstn.name(), true);
				startActivityForResult(intent, 20003);
				overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);

				break;

			// Reached after the ad requested by deleteOrOpenProfile; the stored flag decides
			// between delete and profile.
			case goUsersQuestionAnswersPageOrPerformDelete: performDeleteOrOpenProfile();
			break;
			default:
				break; 		
			}
		}
		catch(Exception e)
		{
			DialogUtils.reportError(e);
		}
	}

	@Override
	public void onCleanup() 
	{
		// Drops view and data references, and resets firstLoad and performDelete so a reused
		// instance starts from its initial state.
		adManager = null;

		if(!isFinishing())
		{
			hideLoading();
		}
		questions = null;
		searchInput = null;
		resultsList = null;
		adapter = null;
		noResultText = null;
		targetId = null;
		firstLoad = true;
		performDelete = false;
	}

	@Override
	public void deleteOrOpenProfile(String id, boolean isdelete) 
	{
		try
		{
			this.targetId = id;
			this.performDelete = isdelete;

			// A ready rewarded ad is preferred; otherwise the shared screensSinceAd counter is set
			// to 2 and an interstitial is requested with the same action.
			if(RewardedAdManager.getInstance(SearchActivity.this).isAdReady())
			{
				RewardedAdManager.getInstance(SearchActivity.this).showAd();
			}
			else
			{
				// No rewarded ad available: fall back to an interstitial
				ActivityConstants.screensSinceAd = 2;
				
				adManager = InterstitialAdManager.getInstance(this);
				adManager.showAd(NavigationAction.goUsersQuestionAnswersPageOrPerformDelete);
				DialogUtils.logAnalyticsEvent("Settings Screen","Show Inter Instead Reward");
			}
		}
		catch(Exception e)
		{
			DialogUtils.reportError(e);
		}
	}

	@Override
	public void openAllAnswers() 
	{
		try
		{
			// A null userName means no one is signed in, so the sign-in dialog records
			// allAnswerActivity so that onAccepted can resume this page.
			if(ActivityConstants.userName!=null)
			{
				adManager = InterstitialAdManager.getInstance(this);
				adManager.showAd(NavigationAction.goAllAnswersPage);
			}
			else
			{
				DialogUtils.showSignInDialog(this, ActivityName.allAnswerActivity, signInProvider);
			}
		}
		catch(Exception e)
		{
			DialogUtils.reportError(e);
		}
	}

	@Override
	public void navigateBack()
	{
		adManager = InterstitialAdManager.getInstance(this);
		adManager.showAd(NavigationAction.goBackScreen);

	}

	/**
	 * After sign-in and accepting the terms, resumes the page stored in
	 * ActivityConstants.currentActivity and clears it; any other value leaves it as is and does
	 * nothing.
	 */
	private  final SignInProvider signInProvider = new SignInProvider() 
	{
		@Override
		public void onSignedIn(JSONObject userinfo) 
		{
			DialogUtils.showTermsDialog(SearchActivity.this, new TermsCallback() 
			{

				@Override
				public void onAccepted() 
				{
					switch(ActivityConstants.currentActivity)
					{
					case allAnswerActivity : openAllAnswers();
					ActivityConstants.currentActivity = null;
					break;
					case replyAnswerActivity: openReplyPage();
					ActivityConstants.currentActivity = null;
					break;
					default :

					}

				}
			});
		}
	};

	public  void openReplyPage()
	{
		try
		{
			if(ActivityConstants.userName!=null)
			{
				adManager = InterstitialAdManager.getInstance(this);
				adManager.showAd(NavigationAction.goReplyAnswersPage);
			}
			else
			{
				DialogUtils.showSignInDialog(this, ActivityName.replyAnswerActivity, signInProvider);
			}
		}
		catch(Exception e)
		{
			DialogUtils.reportError(e);
		}
	}

	public  void performDeleteOrOpenProfile()
	{
		try
		{
			// The flag is cleared at once, so a later call opens a profile unless
			// deleteOrOpenProfile sets it again.
			if(performDelete)
			{
				performDelete = false;

				if(DialogUtils.isNetworkConnected(this))
				{
					Thread deleteThread=new Thread(new Runnable() 
					{
						public void run() 
						{
							try 
							{
								showLoading();
								// Deletes the document whose id is targetId from the
								// gita_questions collection.
								GitaFirestore.deleteDocument("gita_questions", targetId, new UpdateCallback() 
								{

									@Override
									public void onResult(boolean isSuccess) 
									{
										try
										{
											if(isSuccess)
											{
												if(targetId!=null && targetId.trim().length()>0 && questions!=null)
												{
													// Removes only the first question whose id matches,
													// ignoring case; break leaves the loop right after
													// the removal.
													for(Object item : questions)
													{
														QuestionInfo quest = (QuestionInfo)item;
														if(quest.getQuestionId().equalsIgnoreCase(targetId))
														{
															questions.remove(quest);
															break;
														}
													}
												}

												// The local list is already updated here, so the
												// adapter shows the list without the deleted
												// question before the success dialog.
												runOnUiThread(new Runnable()
												{
													@Override
													public void run() 
													{
														hideLoading();
														if(adapter!=null)
														{
															adapter.replaceItems(questions);
														}

														DialogUtils.showSubmissionResultDialog(SearchActivity.this, true);
													}
												});
											}
											else
											{
												// On failure only the loader is hidden; the list and
												// the screen stay unchanged.
												hideLoading();
											}
										} 
										catch (Exception e) 
										{
											DialogUtils.reportError(e);
											hideLoading();
										}
									}
								});
							}
							catch(Exception ex)
							{
								hideLoading();
								DialogUtils.reportError(ex);
							}
						}
					});
					deleteThread.start();
				}
				else
				{
					DialogUtils.showNetworkErrorDialog(this);
				}
			}
			else
			{
				Intent intent = new Intent(SearchActivity.this,MyProfileActivity.class);
				intent.putExtra(ActivityConstants.ExtraKey.usergoogleid_name.name(), targetId);
				startActivity(intent);
				overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
				// Opening a profile also finishes this activity, so the search results are not
				// kept on the back stack.
				finish();
			}
		}
		catch(Exception e)
		{
			DialogUtils.reportError(e);
		}
	}
}
