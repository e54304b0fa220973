/*
 * Declares process-wide static state and fixed name sets, with no behaviour of its own apart from
 * the tab titles. The static fields hold screen metrics, ad counters, user identity and update
 * details, and any class that writes one changes it for every reader. The enums only supply
 * constant names for navigation actions, intent extras, data fields, preferences, login providers,
 * reading modes, screen orientations and section tabs.
 */
package com.pelvinia.base;

import com.pelvinia.srimadbhagavadgita.R;

public class ActivityConstants {
    /**
     * Starts at 0 because it has no initializer.
     */
    public static int screensSinceAd;
    /**
     * These three are placeholder metrics that hold until some code assigns real values.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static float screenDpi = 240.0F;
    public static int clickSoundRes = R.raw.click;
    public static int alertSoundRes = R.raw.alert;
    /**
     * The String fields in this class start as null and stay null until assigned, so every reader
     * must handle null.
     */
    public static String userName;
    public static String userEmail;
    public static String userId;
    /**
     * With a value of 1, a gap of one screen between ads is the default.
     */
    public static int screensBetweenAds = 1;
    /**
     * The newest app version code that the settings name; until they are read, this build's own.
     */
    public static int latestVersionCode = 56;
    public static String latestUpdateDetails;
    public static String bannerSize;
    /**
     * This field is null until assigned, so a check against it needs a null guard.
     */
    public static ActivityName currentActivity;


    public enum ActivityName{
        askNewQstnActivity,
        allAnswerActivity,
        myProfileActivity,
        replyAnswerActivity
    }
    public enum NavigationAction{
        goBackScreen,
        goReplyAnswerPage,
        goUsersQuestionAnswersPageOrPerformDelete,
        goChapReadingScreen,
        goChapAudioPlayScreen,
        goSettingScreen,
        goAskQuestionPage,
        goMyProfilePage,
        goReplyAnswersPage,
        goAllAnswersPage,
        goSearchScreen,
        goUsersQuestionAnswersPage,
        goPlayerPageAndPlayNextAudio,
        goPlayerPageAndPlayPreviousAudio,
        goAllSlokaScreen

    }
    public enum ExtraKey {
        chapter_title,
        tab_heading,
        answerasked_qstn,
        usergoogleid_name,

        audio_seekbar_max,
        audio_seekbar_current_position,
        audio_seek_to,
        audio_page_opened_from_notification,
        is_audio_playing,
        service_chap_no_bn,
        service_chap_desc_bn,
        service_media_action,
        CURRENT_PLAYING_AUDIO_URL,

        do_resume_audio_from_last_postion,

        /*forum notification data extra keys for passing data*/

        answered_question_id_from_notification,
        forum_notifications
    }

    public enum ScreenOrientation{
        AUTO,
        LANDSCAPE,
        PORTRAIT;
    }

    /**
     * The constant names are this enum's only data, so renaming one changes the string that name()
     * returns for it.
     */
    public enum DataField{
        chapno,
        chap_name,
        chap_desc,
        chap_title,
        chap_lang,
        chap_status,

        qstnid,
        username,
        useremailid,
        usergoogleid,
        logintype,
        qstnasktime,
        userstatus,
        qstndesc,
        answerid,
        answerdesc,
        answeredtime,
        qstnstatus,
        answeredUserId,
        answereduser,
        answeredemail,
        qstn_askeduid,

        screen_count,
        latest_app_version_code,
        google_banner_size,
        latest_update_details,

        purchase_token,
        order_id,
        product_id,
        purchase_time,
        device_id,
        application_version,

        url
    }

    public  enum LoginProvider{
        FACEBOOK,
        GOOGLE;
    }

    public enum UserField{
        username,
        emailid,
        token,
        googleid,
        profilephotourl,
        logintype
    }

    public enum ReadingMode{
        BRIEF,
        ENTIRE,
        ALWAYS_ASK
    }

    /**
     * As with DataField, renaming a constant here changes its name() string.
     */
    public enum PreferenceKey{
        SAVED_TRANS_TYPE,
        GAME_SOUND,
        NOTIFICATIONS,
        SCR_ORIENTATION,

        TERMS_ACCEPT,
        LAST_UPDATE_TIME,

        UPDATE_DP_PIC_URL,

        LAST_READING_CHAPTER,
        LAST_READING_BTN_VISIBILITY,
        AD_PURCHASE_STATUS,
        APP_UPDATE_NOTIFICATION_SHOWN_COUNT,
        //Audio section
        LAST_PLAYING_CHAPTER,
        LAST_PLAYING_RESUME_DURATION,
        LAST_PLAYING_CHAPTER_DURATION
    }

    /**
     * Each tab carries a fixed display title that is set once by the constructor and returned
     * unchanged by getTitle.
     */
    public enum SectionTab {
        ALL_SLOKA("শ্লোক সমূহ"),
        ALL_CHAPTERS("অনুবাদ সমূহ"),
        ALL_AUDIO("অনুবাদ শুনুন"),
        FORUM("শ্রীকৃষ্ণ কথা");

        /**
         * Nothing in the enum reassigns this after construction.
         */
        private String title;
         SectionTab(String title) {
            this.title = title;
        }
        public String getTitle() {
            return this.title;
        }
    }

}
