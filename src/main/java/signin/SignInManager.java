/*
 * Keeps one shared instance that always works through the activity passed to the latest
 * getInstance call. A Google or Facebook sign-in stores the caller's provider and opens
 * SignInActivity for a result. handleSignInResult later saves the returned fields to preferences,
 * sets the shared user fields, saves the user to Firestore and calls a provider once. Sign-out
 * blanks both the saved fields and the shared ones, then notifies the sign-out listener on the UI
 * thread.
 */
package signin;

import android.content.Intent;

import com.pelvinia.base.ActivityConstants;
import com.pelvinia.base.ActivityConstants.DataField;
import com.pelvinia.base.ActivityConstants.LoginProvider;
import com.pelvinia.base.ActivityConstants.UserField;
import com.pelvinia.base.BaseActivity;
import com.pelvinia.base.DialogUtils;

import app.forum.GitaFirestore;
import prefs.PrefsUtil;
import standin.signin.SignInActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Google / Facebook sign-in for the forum. The sign-in screen is started for result with request
 * code 2001; the screen that receives that result hands the Intent to handleSignInResult. The
 * signed-in user is kept in preferences (UserField keys) and restored from there on the next start.
 * ActivityConstants.userEmail and userId both hold the user's id, the value saved as usergoogleid.
 */
public class SignInManager {

    public static final int RC_SIGN_IN = 2001;

    private static SignInManager instance;

    private BaseActivity activity;
    private SignInProvider provider;
    private SignOutListener signOutListener;

    public enum SignInMethod {
        signInGoogle,
        signInFacebook,
        signOut
    }

    public interface SignInProvider {
        void onSignedIn(JSONObject userInfo);
    }

    public interface SignOutListener {
        void onSignedOut();
    }

    private SignInManager() {
    }

    public static synchronized SignInManager getInstance(BaseActivity activity) {
        if (instance == null) {
            instance = new SignInManager();
        }
        // Replaced on every call, so preferences and the sign-in screen use the newest caller's
        // activity.
        instance.activity = activity;
        // A null name means no user is in memory, so the saved one, if any, is loaded; a user
        // already in memory is left as is.
        if (ActivityConstants.userName == null) {
            instance.restoreUser();
        }
        return instance;
    }

    /**
     * Puts the user saved by an earlier sign-in back into ActivityConstants.
     */
    private void restoreUser() {
        String id = PrefsUtil.getString(activity, UserField.googleid.name(), "");
        // Sign-out stores an empty id, so a missing entry and a blanked one both mean that nobody
        // is signed in.
        if (id != null && id.length() > 0) {
            // The saved name falls back to "User" when its key is missing.
            ActivityConstants.userName = PrefsUtil.getString(activity, UserField.username.name(), "User");
            ActivityConstants.userEmail = id;
            ActivityConstants.userId = id;
        }
    }

    public void performAction(SignInMethod method, SignInProvider provider) {
        switch (method) {
            case signInGoogle:
            case signInFacebook:
                // Kept until handleSignInResult, which uses it only when it is called without a
                // provider of its own.
                this.provider = provider;
                Intent intent = new Intent(activity, SignInActivity.class);
                intent.putExtra(SignInActivity.EXTRA_PROVIDER, (method == SignInMethod.signInGoogle)
                        ? LoginProvider.GOOGLE.name() : LoginProvider.FACEBOOK.name());
                activity.startActivityForResult(intent, RC_SIGN_IN);
                break;
            case signOut:
                // Every UserField key is overwritten with an empty string rather than removed,
                // which restoreUser reads as signed out.
                for (UserField field : UserField.values()) {
                    PrefsUtil.putString(activity, field.name(), "");
                }
                ActivityConstants.userName = null;
                ActivityConstants.userEmail = null;
                ActivityConstants.userId = null;
                // Copied into a final local, so the posted Runnable calls the listener that was
                // set at sign-out time.
                final SignOutListener listener = signOutListener;
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSignedOut();
                        }
                    });
                }
                break;
        }
    }

    public void setSignOutListener(SignOutListener listener) {
        this.signOutListener = listener;
    }

    /**
     * A cancelled sign-in brings no data and changes nothing.
     */
    public void handleSignInResult(Intent data, SignInProvider provider) {
        if (data == null || data.getStringExtra(SignInActivity.EXTRA_ID) == null) {
            return;
        }
        try {
            String name = data.getStringExtra(SignInActivity.EXTRA_NAME);
            String email = data.getStringExtra(SignInActivity.EXTRA_EMAIL);
            String id = data.getStringExtra(SignInActivity.EXTRA_ID);
            String token = data.getStringExtra(SignInActivity.EXTRA_TOKEN);
            String loginType = data.getStringExtra(SignInActivity.EXTRA_PROVIDER);
            // the stand-in sign-in screen gives no photo
            String photoUrl = "";

            PrefsUtil.putString(activity, UserField.username.name(), name);
            PrefsUtil.putString(activity, UserField.emailid.name(), email);
            PrefsUtil.putString(activity, UserField.token.name(), token);
            PrefsUtil.putString(activity, UserField.googleid.name(), id);
            PrefsUtil.putString(activity, UserField.profilephotourl.name(), photoUrl);
            // Preferences are written before the Firestore save, so the user is restored on the
            // next start whatever that save does.
            PrefsUtil.putString(activity, UserField.logintype.name(), loginType);

            ActivityConstants.userName = name;
            ActivityConstants.userEmail = id;
            ActivityConstants.userId = id;

            Map<String, Object> userInfo = new HashMap<>();
            userInfo.put(DataField.usergoogleid.name(), id);
            userInfo.put(DataField.username.name(), name);
            userInfo.put(DataField.useremailid.name(), email);
            userInfo.put(DataField.logintype.name(), loginType);
            // Shows the loading indicator before the save; this method never hides it.
            activity.showLoading();
            GitaFirestore.saveUserInfo(activity, userInfo);

            JSONObject user = new JSONObject();
            user.put(UserField.username.name(), name);
            user.put(UserField.emailid.name(), email);
            user.put(UserField.googleid.name(), id);
            user.put(UserField.profilephotourl.name(), photoUrl);
            user.put(UserField.logintype.name(), loginType);

            // The caller's provider wins over the one stored by performAction; the stored one is
            // cleared, so it serves one sign-in only.
            SignInProvider target = (provider != null) ? provider : this.provider;
            this.provider = null;
            if (target != null) {
                target.onSignedIn(user);
            }
        } catch (Exception e) {
            // An error from JSONObject.put or the saves is reported; preferences and fields
            // already written stay as they are.
            DialogUtils.reportError(e);
        }
    }
}
