/*
 * Shows a popup with details about the user who asked a question: the name, how many questions
 * they asked (counted from local storage), how many answers they gave, and their profile photo.
 * Worker threads run the answer-count and user-info queries through GitaFirestore and download the
 * photo. Every change to a view is posted back through activity.runOnUiThread. roundBitmap clips
 * the downloaded photo to a rounded shape before it is shown. The chat button opens the user's
 * profile through activity.deleteOrOpenProfile, first showing a MessageDialog when a rewarded ad
 * is ready.
 */
package app.forum;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import ads.RewardedAdManager;
import social.FacebookPhotoHelper;
import com.pelvinia.base.ActivityConstants;
import com.pelvinia.base.BaseActivity;
import com.pelvinia.base.DialogUtils;
import com.pelvinia.model.QuestionInfo;
import com.pelvinia.srimadbhagavadgita.R;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class UserPopupHelper {

    /**
     * Returns a new ARGB_8888 bitmap the size of bmp that holds bmp clipped to a rounded rectangle
     * with a corner radius of 270 px. For a 400x400 photo the radius exceeds the 200 px half side,
     * so the shape comes out as a circle.
     */
    public static Bitmap roundBitmap(Bitmap bmp) {
        Bitmap output = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Starts from fully transparent pixels, so everything outside the shape stays at alpha 0.
        canvas.drawARGB(0, 0, 0, 0);
        // Only the alpha of this opaque fill matters: SRC_IN keeps source pixels only where the
        // shape was drawn.
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, 270, 270, paint);

        // The mode must be set after the shape is drawn and before the bitmap is drawn, or the
        // shape itself would be masked.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmp, rect, rect, paint);

        return output;
    }

    /**
     * Builds and shows the popup for the asker of questionInfo. The whole body is wrapped so that
     * any failure is reported instead of thrown. The counts and the photo fill in later, from
     * background work started here.
     */
    public static void showUserDetails(BaseActivity activity, QuestionInfo questionInfo) {

        try {
            final Dialog popup = new Dialog(activity);
            popup.setContentView(R.layout.user_details_view_popup);
            popup.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
            popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    System.gc();
                }
            });

            // The sizes are scaled by DialogUtils and are pixel values, which is why the text
            // sizes use COMPLEX_UNIT_PX.
            float _txtSize = DialogUtils.scaleWidthFloat(10);
            int _leftpadding = DialogUtils.scaleWidth(10);

            CardView cardRoot = (CardView) popup.findViewById(R.id.cvCardRoot);
            cardRoot.setRadius(DialogUtils.scaleWidth(56));

            TextView tvUserName = (TextView) popup.findViewById(R.id.tvUserName);
            tvUserName.setTypeface(Typeface.DEFAULT_BOLD);
            tvUserName.setTextSize(TypedValue.COMPLEX_UNIT_PX, DialogUtils.scaleWidthFloat(12));
            tvUserName.setPadding(0, DialogUtils.scaleWidth(4), 0, DialogUtils.scaleWidth(4));
            tvUserName.setTextColor(activity.getColor(R.color.colorPrimaryDark));
            tvUserName.setText(questionInfo.getQstnAskedUserName());

            // Final so the background query callbacks can write the counts into these views.
            final TextView tvQstnCount = (TextView) popup.findViewById(R.id.tvQstnCount);
            tvQstnCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, _txtSize);
            tvQstnCount.setPadding(_leftpadding, 0, 10, 0);
            tvQstnCount.setTextColor(activity.getColor(R.color.colorPrimaryDark));

            final TextView tvAnswerCount = (TextView) popup.findViewById(R.id.tvAnswerCount);
            tvAnswerCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, _txtSize);
            tvAnswerCount.setPadding(_leftpadding, 0, 10, 0);
            tvAnswerCount.setTextColor(activity.getColor(R.color.colorPrimaryDark));

            TextView tvBtnChat = (TextView) popup.findViewById(R.id.tvBtnChat);
            tvBtnChat.setTextSize(TypedValue.COMPLEX_UNIT_PX, DialogUtils.scaleWidthFloat(9));
            int _topPadding = DialogUtils.scaleWidth(5);
            DialogUtils.scaleWidth(20);
            tvBtnChat.setPadding(0, _topPadding, 0, _topPadding);

            // When a rewarded ad is ready, the profile is opened only from the button inside the
            // MessageDialog. Otherwise it opens at once. Both paths pass the key as the asker's
            // id, then "~~//~~", then the name, for example "u1~~//~~Ram", and then dismiss the
            // popup.
            tvBtnChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        RewardedAdManager rewardedAdManager = RewardedAdManager.getInstance(activity);
                        if (rewardedAdManager.isAdReady()) {
                            DialogButton buttonRewarded = new DialogButton("ভিডিও দেখুন", new DialogButton.ButtonClickListener() {
                                @Override
                                public void onClick(boolean checked) {
                                    DialogUtils.logAnalyticsEvent("Forum Fragment", "User Profile Details View");
                                    activity.deleteOrOpenProfile(questionInfo.getQstnAskedUserId() + "~~//~~" + questionInfo.getQstnAskedUserName(), false);
                                    popup.dismiss();
                                }
                            });
                            MessageDialog askPermissionDialog = new MessageDialog(activity,
                                    "Watch A Video\nTo\nSee all questions and answers",
                                    questionInfo.getQstnAskedUserName() + " \u098f\u09b0 \u099c\u09bf\u099c\u09cd\u099e\u09be\u09b8\u09be \u0995\u09b0\u09be \u09b8\u0995\u09b2 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u098f\u09ac\u0982 \u0989\u09a4\u09cd\u09a4\u09b0\u0997\u09c1\u09b2\u09bf \u09a6\u09c7\u0996\u09a4\u09c7 \u09a6\u09af\u09bc\u09be \u0995\u09b0\u09c7 \u09ad\u09bf\u09a1\u09bf\u0993\u099f\u09bf \u09b8\u09ae\u09cd\u09aa\u09c2\u09b0\u09cd\u09a3 \u09a6\u09c7\u0996\u09c1\u09a8\u0964",
                                    R.drawable.profile_answer, null, buttonRewarded);
                            // Skips showing a dialog on an activity that is finishing, since its
                            // window can no longer host one.
                            if (!activity.isFinishing())
                                askPermissionDialog.show();
                        } else {
                            activity.deleteOrOpenProfile(questionInfo.getQstnAskedUserId() + "~~//~~" + questionInfo.getQstnAskedUserName(), false);
                            popup.dismiss();
                        }
                    } catch (Exception ex) {
                        DialogUtils.reportError(ex);
                    }

                }
            });

            // Counts the local questions whose asker id matches, ignoring case, and skips null
            // entries and null ids. For ids "A", "a", null and "B" with asker "a" the count is 2.
            // A null asker id gives 0, because equalsIgnoreCase(null) is false.
            int _qstnCount = 0;
            ArrayList<QuestionInfo> qstnList = activity.storage.getQuestionList();
            for (QuestionInfo q : qstnList) {
                if (q != null && q.getQstnAskedUserId() != null
                        && q.getQstnAskedUserId().equalsIgnoreCase(questionInfo.getQstnAskedUserId()))
                    _qstnCount++;
            }
            tvQstnCount.setText("প্রশ্ন করেছেন : " + _qstnCount);

            // Starts both remote queries off the calling thread. Their results arrive in callbacks
            // that post view changes to the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // The answer count is the size of the snapshot this query returns for the
                        // asker's id, passed with a -1 argument.
                        GitaFirestore.queryItems(GitaFirestore.CollectionKind.ANSWER, -1, questionInfo.getQstnAskedUserId(), new GitaFirestore.QueryCallback() {
                            @Override
                            public void onTaskResult(Task task) {
                                try {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (tvAnswerCount != null) {
                                                tvAnswerCount.setText("\u0989\u09a4\u09cd\u09a4\u09b0 \u09a6\u09bf\u09af\u09bc\u09c7\u099b\u09c7\u09a8 : " + ((QuerySnapshot) task.getResult()).size());
                                            }
                                        }
                                    });

                                } catch (Exception ex) {
                                    DialogUtils.reportError(ex);
                                }
                            }
                        });

                        // The user-info query is passed 1. Each returned document gets its own
                        // thread to load the photo.
                        GitaFirestore.queryItems(GitaFirestore.CollectionKind.USERINFO, 1, questionInfo.getQstnAskedUserId(), new GitaFirestore.QueryCallback() {
                            @Override
                            public void onTaskResult(final Task task) {
                                try {
                                    for (final QueryDocumentSnapshot document : (QuerySnapshot) task.getResult()) {
                                        if (document == null) {
                                            continue;
                                        }
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Looked up on this worker thread, but only ever
                                                // changed on the UI thread, both after success and
                                                // after failure.
                                                final ProgressBar progressBar = (ProgressBar) popup.findViewById(R.id.pbLinear);
                                                try {

                                                    // Without a profilephotourl field no download
                                                    // happens, and the bar is just hidden.
                                                    if (document.contains(ActivityConstants.UserField.profilephotourl.name())) {
                                                        // For Facebook logins the URL comes from
                                                        // FacebookPhotoHelper. Its callback starts another
                                                        // thread, so the download stays off the thread that
                                                        // delivers the callback.
                                                        if (document.contains(ActivityConstants.UserField.logintype.name())
                                                                && ActivityConstants.LoginProvider.FACEBOOK.name()
                                                                .equalsIgnoreCase(document.get(ActivityConstants.UserField.logintype.name(), String.class))) {

                                                            FacebookPhotoHelper.fetchPhotoUrl(activity, new FacebookPhotoHelper.PhotoUrlCallback() {
                                                                @Override
                                                                public void onPhotoUrl(final String photoUrl) {
                                                                    new Thread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            try {
                                                                                String resolvedPhotoUrl = photoUrl;
                                                                                // A null or blank URL from the callback falls back
                                                                                // to the profilephotourl stored in the document.
                                                                                if (resolvedPhotoUrl == null || resolvedPhotoUrl.trim().length() == 0) {
                                                                                    if (document.contains(ActivityConstants.UserField.profilephotourl.name())) {
                                                                                        resolvedPhotoUrl = document.get(ActivityConstants.UserField.profilephotourl.name(), String.class);
                                                                                    }
                                                                                }
                                                                                // decodeStream returns null for data it cannot
                                                                                // decode, and the image is set only for a non-null
                                                                                // bitmap.
                                                                                if (resolvedPhotoUrl != null && resolvedPhotoUrl.trim().length() > 0) {
                                                                                    InputStream photoStream = new URL(resolvedPhotoUrl).openConnection().getInputStream();
                                                                                    final Bitmap bmp = BitmapFactory.decodeStream(photoStream);
                                                                                    photoStream.close();
                                                                                    activity.runOnUiThread(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            try {
                                                                                                if (bmp != null) {
                                                                                                    final ImageView imageView = popup.findViewById(R.id.ivUserPic);
                                                                                                    imageView.setImageBitmap(roundBitmap(bmp));
                                                                                                }

                                                                                            } catch (Exception ex) {
                                                                                                DialogUtils.reportError(ex);
                                                                                            }
                                                                                        }
                                                                                    });
                                                                                }

                                                                            } catch (Exception ex) {
                                                                                DialogUtils.reportError(ex);
                                                                            }
                                                                        }
                                                                    }).start();
                                                                }
                                                            });
                                                        } else {
                                                            // ask for a larger version of the photo
                                                            String resolvedPhotoUrl = document.get(ActivityConstants.UserField.profilephotourl.name()).toString().replace("s96-", "s400-");
                                                            // replace rewrites every "s96-" in the URL to
                                                            // "s400-", and a URL without it is used as is. The
                                                            // download runs on this worker thread.
                                                            InputStream photoStream = new URL(resolvedPhotoUrl).openConnection().getInputStream();
                                                            final Bitmap bmpMap = BitmapFactory.decodeStream(photoStream);
                                                            photoStream.close();
                                                            activity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (bmpMap != null) {
                                                                        final ImageView imageView = popup.findViewById(R.id.ivUserPic);
                                                                        imageView.setImageBitmap(roundBitmap(bmpMap));
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }

                                                    // In the Facebook branch the photo loads on a
                                                    // separate thread, so the bar can be hidden before
                                                    // the picture appears.
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            progressBar.setVisibility(View.GONE);
                                                        }
                                                    });

                                                } catch (Exception ex) {
                                                    // Any failure also hides the bar, so it never keeps
                                                    // spinning after an error, and the error is then
                                                    // reported.
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            progressBar.setVisibility(View.GONE);

                                                        }
                                                    });
                                                    DialogUtils.reportError(ex);
                                                }
                                            }
                                        }).start();
                                    }

                                } catch (Exception ex) {
                                    DialogUtils.reportError(ex);
                                }
                            }
                        });
                    } catch (Exception ex) {
                        DialogUtils.reportError(ex);
                    }
                }
            }).start();
            // The query threads run on their own, so the popup is shown without waiting for the
            // counts or the photo. The window is then stretched to full width, with its height
            // fitting the content.
            if (!activity.isFinishing())
                popup.show();
            if (popup.getWindow() != null)
                popup.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        } catch (Exception ex) {
            DialogUtils.reportError(ex);
        }
    }
}
