/*
 * Static helpers for an Android app: message, terms, sign-in and exit dialogs, screen-size
 * scaling, time formatting, cache deletion, network checks, analytics events and crash reporting.
 * Several dialog helpers post their work through runOnUiThread, build a MessageDialog with up to
 * two DialogButtons, and show it only if the activity is not finishing. updateDisplayMetrics and
 * readDisplayMetrics write screen width, height and density into static fields of
 * ActivityConstants. scaleWidth and scaleHeight read those fields, so the metrics must be stored
 * before scaling gives useful sizes. Many methods catch exceptions and pass them to reportError,
 * while the cache helpers drop them silently.
 */
package com.pelvinia.base;

import signin.SignInManager;
import signin.SignInManager.SignInMethod;
import signin.SignInManager.SignInProvider;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import app.forum.DialogButton;
import app.forum.DialogButton.ButtonClickListener;
import app.forum.MessageDialog;

import com.pelvinia.srimadbhagavadgita.R;
import com.pelvinia.srimadbhagvadgita.SplashActivity;
import com.pelvinia.support.ApplicationStorage;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import prefs.PrefsUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DialogUtils {

	/**
	 * Deletes depth-first: every child is removed before the directory itself, and the loop stops
	 * at the first child that fails. A directory returns the result of its own delete, and a file
	 * returns its delete result. A null or missing path, or any exception, gives false.
	 */
	private static boolean deleteRecursive(File fileOrDirectory) {
		boolean status = false;
		try {
			if (fileOrDirectory != null) {
				if (fileOrDirectory.isDirectory()) {
					String[] children = fileOrDirectory.list();
					for (int i = 0; i < children.length; i++) {
						status = deleteRecursive(new File(fileOrDirectory, children[i]));
						if (!status)
							break;
					}
					return fileOrDirectory.delete();
				} else if (fileOrDirectory.isFile()) {
					status = fileOrDirectory.delete();
				}
			}
		} catch (Exception e) {
		}
		return status;
	}

	/**
	 * Removes the app cache directory and everything under it, including the directory itself; a
	 * failure part way leaves the remaining entries in place and is not reported.
	 */
	static void clearCache(Context context) {
		try {
			File cacheDir = context.getCacheDir();
			if (cacheDir != null) {
				if (cacheDir.isDirectory()) {
					deleteRecursive(cacheDir);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A null activity does nothing. The dialog has a single OK button whose click does nothing
	 * beyond closing.
	 */
	public static void showVideoHelpDialog(final BaseActivity activity) {
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						DialogButton yesButton = new DialogButton("OK", new ButtonClickListener() {

							@Override
							public void onClick(boolean checked) {
							}
						});
						 MessageDialog dialog = new MessageDialog(activity, "দুঃখিত!","আপনার অনুরোধটি সম্পূর্ণ করতে আপনাকে অবশ্যই পুরো ভিডিওটি দেখতে হবে।",R.drawable.info, null, yesButton);
						if(!dialog.isShowing() && !activity.isFinishing()) {
							dialog.show();
						}
					} catch (Exception e) {
						reportError(e);
					}
				}

			});
		}
	}

	/**
	 * Fallback path for older platforms. After the swap, screenWidth always holds the shorter side
	 * and screenHeight the longer one, whatever the device orientation, so scaling stays the same
	 * in landscape.
	 */
	private static void readDisplayMetrics(Context context) {
		try {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			Display display = ((WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			display.getMetrics(displaymetrics);
			int SCREEN_WIDTH = displaymetrics.widthPixels;
			int SCREEN_HEIGHT = displaymetrics.heightPixels;
			ActivityConstants.screenWidth = SCREEN_WIDTH;
			ActivityConstants.screenHeight = SCREEN_HEIGHT;
			ActivityConstants.screenDpi = displaymetrics.density;
			if (ActivityConstants.screenWidth > ActivityConstants.screenHeight) {
				ActivityConstants.screenWidth = SCREEN_HEIGHT;
				ActivityConstants.screenHeight = SCREEN_WIDTH;
			}
		} catch (Exception e) {
			reportError(e);
		}
	}

	/**
	 * Maps a size given on a 320-unit-wide layout onto the stored screen width, truncating toward
	 * zero. For example, with screenWidth 1080, x = 160 gives 160 / 320 * 1080 = 540. A result of
	 * 0, including when the metrics were never stored, becomes 1 so that a view never collapses to
	 * nothing.
	 */
	public static int scaleWidth(int x) {
		int scaledWidth = (int) ((double) x / 320.0 * ActivityConstants.screenWidth);
		if (scaledWidth == 0) {
			scaledWidth = 1;
		}
		return scaledWidth;
	}

	/**
	 * Same 320-unit mapping as scaleWidth but keeps the fraction, so x = 1 on a 1080-wide screen
	 * gives 3.375 rather than 3.
	 */
	public static float scaleWidthFloat(int x) {
		float scaledWidth = (float) ((double) x / 320.0 * ActivityConstants.screenWidth);
		if (scaledWidth == 0) {
			scaledWidth = 1;
		}
		return scaledWidth;
	}

	/**
	 * Maps a size on a 480-unit-tall layout onto the stored screen height; with screenHeight 1920,
	 * y = 240 gives 960. A zero result becomes 1.
	 */
	public static int scaleHeight(int y) {
		int scaledHeight = (int) ((double) y / 480.0 * ActivityConstants.screenHeight);
		if (scaledHeight == 0) {
			scaledHeight = 1;
		}
		return scaledHeight;
	}

	/**
	 * Turns milliseconds into a two-digit HH:MM:SS string, for example 3723000 gives 01:02:03.
	 * Hours wrap at 24, so 90061000 gives 01:01:01. Zero or negative input gives an empty string.
	 */
	public static String formatDuration(int duration){
		if ( duration > 0 )
		{
			int seconds = (duration / 1000) % 60;
			int minute = (duration / (60 * 1000)) % 60;
			int hour = (duration / (60 * 60 * 1000)) % 24;
			String time = "";
			time =  ((hour>9)?hour:("0"+hour)) + ":" +((minute>9)?minute:("0"+minute)) + ":" +((seconds>9)?seconds:("0"+seconds));
			return time;
		}
		else {
			return "";
		}
	}

	/**
	 * The activity is finished before SplashActivity is started. The intent flags and
	 * overridePendingTransition control how the splash screen is brought forward and which slide
	 * animation is used.
	 */
	public static void navigateToSplash(final BaseActivity activity) {
		logAnalyticsEvent("Chapter Reading Screen", "Went To Splash Screen Err");
		activity.finish();
		Intent intent = new Intent(activity, SplashActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
	}

	/**
	 * Every caught exception in this class ends up here: the stack trace is printed and the
	 * exception is recorded with Firebase Crashlytics.
	 */
	public static void reportError(Throwable t) {
		t.printStackTrace();
		FirebaseCrashlytics.getInstance().recordException(t);
	}

	/**
	 * There is no null check on activity. Both button slots are null, and the click sound plays
	 * before the dialog is built.
	 */
	public static void showNetworkErrorDialog(final BaseActivity activity) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					logAnalyticsEvent("Chapter List", "Network Error Dialog");
					activity.soundPrefs.playSound(ActivityConstants.clickSoundRes);
					Dialog dialog = new MessageDialog(activity, null, activity.getString(R.string.plz_on_net), R.drawable.info, null, null);
					if(!dialog.isShowing() && !activity.isFinishing()) {
						dialog.show();
					}
				} catch (Exception e) {
					reportError(e);
				}
			}
		});
	}

	public interface TermsCallback {
		void onAccepted();
	}

	/**
	 * If the TERMS_ACCEPT preference is already true, the callback runs at once and no dialog is
	 * shown. Otherwise only the agree button stores the flag and calls the callback.
	 */
	public static void showTermsDialog(final BaseActivity activity, final TermsCallback callback) {
		try {
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							if (PrefsUtil.getBoolean(activity, ActivityConstants.PreferenceKey.TERMS_ACCEPT.name(), false)) {
								if (callback != null) {
									callback.onAccepted();
								}
								return;
							}
							DialogButton yesButton = new DialogButton(activity.getString(R.string.i_agree), new ButtonClickListener() {
								@Override
								public void onClick(boolean checked) {
									PrefsUtil.putBoolean(activity, ActivityConstants.PreferenceKey.TERMS_ACCEPT.name(), true);
									if (callback != null) {
										callback.onAccepted();
									}
								}
							});
							Dialog dialog = new MessageDialog(activity, activity.getString(R.string.terms_heading), activity.getString(R.string.terms_condition_txt), R.drawable.info, null, yesButton);
							// Because the dialog is cancelable, dismissing it without agreeing
							// leaves the flag false and never calls the callback, so the dialog
							// appears again on the next call.
							dialog.setCancelable(true);
							if(!activity.isFinishing()) {
								dialog.show();
							}
						} catch (Exception e) {
							reportError(e);
						}
					}
				});
			}
		} catch (Exception e) {
			reportError(e);
		}
	}

	/**
	 * On API level R and above, getRealMetrics gives the full display size and density comes from
	 * the context resources. Width and height are then swapped so width is the shorter side. Older
	 * versions, and any exception on the newer path, fall back to readDisplayMetrics.
	 */
	public static void updateDisplayMetrics(final Context context) {
		try {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
				Display display = context.getDisplay();
				DisplayMetrics metrics = new DisplayMetrics();
				display.getRealMetrics(metrics);
				ActivityConstants.screenDpi = context.getResources().getDisplayMetrics().density;
				ActivityConstants.screenHeight = metrics.heightPixels;
				ActivityConstants.screenWidth = metrics.widthPixels;
				if (ActivityConstants.screenWidth > ActivityConstants.screenHeight) {
					ActivityConstants.screenWidth = ActivityConstants.screenHeight;
					ActivityConstants.screenHeight = metrics.widthPixels;
				}
			} else {
				readDisplayMetrics(context);
			}
		} catch (Exception e) {
			readDisplayMetrics(context);
			reportError(e);
		}
	}

	/**
	 * Unlike most dialog helpers here, this runs on the caller's thread without runOnUiThread. The
	 * boolean only picks which of the two fixed success messages is shown.
	 */
	public static void showSubmissionResultDialog(final BaseActivity activity, final boolean status) {
		try {
			DialogButton yesButton = new DialogButton("OK", new ButtonClickListener() {

				@Override
				public void onClick(boolean checked) {
				}
			});
			String message = status ? "আপনার প্রশ্নটি সফলভাবে মুছে ফেলা হয়েছে।" : "আপনার উত্তরটি সফলভাবে মুছে ফেলা হয়েছে।";
			Dialog dialog = new MessageDialog(activity, "অভিনন্দন", message, R.drawable.ok, null, yesButton);
			if(!dialog.isShowing() && !activity.isFinishing()) {
				dialog.show();
			}
		} catch (Exception e) {
			reportError(e);
		}
	}

	/**
	 * True only when there is an active network that reports itself connected. A missing service
	 * or any exception is reported and gives false.
	 */
	public static boolean isNetworkConnected(BaseActivity activity) {
		try {
			ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			return activeNetwork != null && cm.getActiveNetworkInfo().isConnected();
		} catch (Exception ex) {
			reportError(ex);
		}
		return false;
	}

	/**
	 * 
	 * @param screenName
	 *            => Sent as the "value" parameter, spaces replaced by underscores.
	 * @param eventName
	 *            => Event name, spaces replaced by underscores.
	 */
	public static void logAnalyticsEvent(String screenName, String eventName) {
		// A null screenName or eventName throws inside the try, so it is reported rather than
		// logged. Example: ("Chapter List", "App Exit Dialog") logs event App_Exit_Dialog with
		// value Chapter_List.
		try {
			Bundle params = new Bundle();
			params.putString("value", screenName.replace(" ", "_"));
			ApplicationStorage.getInstance().getAnalytics().logEvent(eventName.replace(" ", "_"), params);
		} catch (Exception ex) {
			reportError(ex);
		}
	}

	/**
	 * title and message go to MessageDialog unchanged, and the OK button only closes the dialog.
	 */
	public static void showMessageDialog(final BaseActivity activity, final String title, final String message) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					DialogButton okButton = new DialogButton("OK", new ButtonClickListener() {

						@Override
						public void onClick(boolean checked) {
						}
					});
					Dialog dialog = new MessageDialog(activity, title, message, R.drawable.info, null, okButton);
					if(!dialog.isShowing() && !activity.isFinishing()) {
						dialog.show();
					}
				} catch (Exception e) {
					reportError(e);
				}
			}
		});
	}

	/**
	 * When status is true the dialog asks to confirm with OK and Cancel; otherwise it shows a
	 * try-later notice with only OK. Either OK calls navigateBack on the activity.
	 */
	public static void showExitDialog(final BaseActivity activity, final boolean status, final boolean isLightStatusBar) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					DialogButton okButton = new DialogButton("OK", new ButtonClickListener() {

						@Override
						public void onClick(boolean checked) {
							// Clicking OK in either variant plays the alert sound and calls
							// navigateBack on the activity.
							activity.soundPrefs.playSound(ActivityConstants.alertSoundRes);
							activity.navigateBack();
						}
					});
					Dialog dialog;
					if (status) {
						DialogUtils.logAnalyticsEvent("Chapter List", "App Exit Dialog");
						DialogButton cancel = new DialogButton("Cancel", new ButtonClickListener() {

							@Override
							public void onClick(boolean checked) {
								activity.soundPrefs.playSound(ActivityConstants.alertSoundRes);
							}
						});
						dialog = new MessageDialog(activity, activity.getString(R.string.exit_alert), null, R.drawable.info, okButton, cancel);
					} else {
						DialogUtils.logAnalyticsEvent("Chapter List", "App Exit Dialog");
						// The try-later variant plays the click sound when the dialog is built,
						// not when a button is clicked.
						activity.soundPrefs.playSound(ActivityConstants.clickSoundRes);
						dialog = new MessageDialog(activity, activity.getString(R.string.plz_try_later), null, R.drawable.close, null, okButton);
					}
					if(!activity.isFinishing() && !dialog.isShowing()) {
						// The system UI flags are set on the decor view before show so that the
						// dialog window keeps the immersive full-screen layout.
						if (isLightStatusBar) {
							// immersive sticky full-screen flags
							dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}
						dialog.show();
					}
				} catch (Exception e) {
					reportError(e);
				}
			}
		});
	}


	/**
	 * Runs on the caller's thread. Each button first records activityName in
	 * ActivityConstants.currentActivity and then asks SignInManager to perform its sign-in. The
	 * Google action receives a null provider, and the Facebook action receives the given provider.
	 */
	public static void showSignInDialog(final BaseActivity activity, final ActivityConstants.ActivityName activityName,final SignInProvider provider) {
		try{
			DialogButton googleSignInButton = new DialogButton("Google", new ButtonClickListener() {

				@Override
				public void onClick(boolean checked) {
					ActivityConstants.currentActivity = activityName;
					SignInManager.getInstance(activity)
							.performAction(SignInMethod.signInGoogle, null);
				}
			});
			DialogButton facebookSignInButton = new DialogButton("Facebook", new ButtonClickListener() {

				@Override
				public void onClick(boolean checked) {
					ActivityConstants.currentActivity = activityName;
					SignInManager.getInstance(activity)
							.performAction(SignInMethod.signInFacebook, provider);
				}
			});
			String common="";
			// Values of activityName not listed here leave the prefix empty, so the dialog shows
			// only the fixed lines appended below.
			switch (activityName) {
				case askNewQstnActivity:
					common ="আপনার প্রশ্ন জিজ্ঞাসা করতে অনুগ্রহ প্রথমে সাইন ইন করুন।";
					break;
				case myProfileActivity:
					common ="আপনার প্রোফাইল দেখতে অনুগ্রহ প্রথমে করে সাইন ইন করুন।";
					break;
				case allAnswerActivity:
					common ="সমস্ত উত্তর দেখতে অনুগ্রহ করে প্রথমে সাইন ইন করুন।";
					break;
				case replyAnswerActivity:
					common ="প্রশ্নের উত্তর দিতে অনুগ্রহ করে প্রথমে সাইন ইন করুন।";
					break;
            }
            common = common+"\nআপনাকে কেবল প্রথমবারের জন্য সাইন ইন করতে হবে।\nনিচের বোতাম ক্লিক করে সাইন ইন বিকল্প নির্বাচন করুন";
			MessageDialog dialog =new MessageDialog(activity, "সাইন ইন করুন", common, R.drawable.ic_account, googleSignInButton,facebookSignInButton);
			dialog.applyStyle(2);
			if(!activity.isFinishing())
			{
				dialog.show();
			}

		}catch(Exception e)
		{
			reportError(e);
		}
	}


	/**
	 * date is a count of seconds as a string. Input that is null or shorter than 10 characters
	 * gives an empty string, and text that does not parse is reported and also gives an empty
	 * string.
	 */
	public static String formatRelativeTime(String date) {
		String value = "";
		try {
			long time = System.currentTimeMillis() / 1000;
			String formatOutput = null;
			String format = null;
			if ((date != null) && (date.length() >= 10)) {
				long createdTime = Long.parseLong(date);
				// Timestamps below this threshold skip the relative labels and are shown with the
				// full date format.
				if (1640975399 > createdTime) {
					format = "dd MMM yyyy  hh:mm a";
				} else {
					// A difference of 90 gives 1 minutes ago, and 7200 gives 2 hours ago. From
					// 86400 to 172800 seconds the result is Yesterday at plus the time. Anything
					// larger gets a leading-space time-and-date format. A negative difference,
					// meaning a time in the future, falls under 60 and gives Just Now.
					long difference = time - createdTime;
					if (difference < 60) {
						value = value + "" + "Just Now";
					} else if ((difference >= 60) && (difference < 3600)) {
						value = (int) (difference / 60) + " minutes ago";
					} else if ((difference >= 3600) && (difference < 86400)) {
						value = (int) (difference / 3600) + " hours ago";
					} else if (172800 >= difference) {
						value += "" + "Yesterday at ";
						format = "hh:mm a";
					} else {
						format = " hh:mm a dd MMM yyyy";
					}
				}
				// Only the Yesterday branch and the date-format branches set format. The formatted
				// text is appended to any prefix already in value, and the output uses the default
				// locale and time zone.
				if (format != null) {
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(createdTime * 1000);
					Date currentDate = cal.getTime();
					SimpleDateFormat sdf = new SimpleDateFormat(format);
					formatOutput = sdf.format(currentDate).toString();
				}
				if (formatOutput != null) {
					value += formatOutput;
				}
			}
			return value;
		} catch (Exception e) {
			reportError(e);
			return value;
		}
	}
}
