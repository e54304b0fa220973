package social;

import android.app.Activity;

import com.pelvinia.base.ActivityConstants;

import prefs.PrefsUtil;

/**
 * Photo address of the Facebook user signed in on this device (the profile photo url kept at
 * sign-in). When nobody is signed in through Facebook, or no photo was kept, the answer is "" and
 * callers fall back to the photo url stored with the user's record.
 */
public class FacebookPhotoHelper {

    public interface PhotoUrlCallback {
        void onPhotoUrl(String photoUrl);
    }

    /**
     * The callback, when not null, is called once on the caller's thread before this returns. The
     * url is "" unless the stored login type matches FACEBOOK, ignoring case.
     */
    public static void fetchPhotoUrl(Activity activity, PhotoUrlCallback callback) {
        String photoUrl = "";
        if (ActivityConstants.LoginProvider.FACEBOOK.name().equalsIgnoreCase(
                PrefsUtil.getString(activity, ActivityConstants.UserField.logintype.name(), ""))) {
            photoUrl = PrefsUtil.getString(activity, ActivityConstants.UserField.profilephotourl.name(), "");
        }
        if (callback != null) {
            callback.onPhotoUrl(photoUrl);
        }
    }
}
