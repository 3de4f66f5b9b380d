/*
 * Groups string names used across the app: stage names, mode names in two spellings, and screen
 * names. BaseActivity compares two of the screen names to choose the orientation. Values are
 * matched by equals, so editing one changes behaviour wherever it is compared.
 */
package com.belsalin;

public class Constants {
    public static class StageNames {
        public static final String warmUp = "WarmUp";
        public static final String wrapUp = "WrapUp";
        public static final String speak = "Speak";
        public static final String complete = "Complete";
    }

    /**
     * The first three are capitalised and the rest lower-case with underscores. speakMode and
     * speakLowerMode differ only in case, and speakMode has the same value as StageNames.speak.
     */
    public static class ModeNames {
        public static final String game = "Game";
        public static final String viewer = "Viewer";
        public static final String speakMode = "Speak";

        public static final String warmUpMode = "warm_up";
        public static final String wrapUpMode = "wrap_up";
        public static final String listenMode = "listen";
        public static final String readMode = "read";
        public static final String speakLowerMode = "speak";
    }

    /**
     * BaseActivity compares getScreenName against mdrWarmUp and mdrWrapUp, and only those two get
     * landscape on normal-size screens. Some values contain spaces or underscores, such as "Find
     * ID" and "Sample_Bookshelf", and must be matched exactly as written.
     */
    public static class ScreenNames {
        public static final String bookWordDetail = "BookWordDetail";

        public static final String login = "Login";
        public static final String register = "Register";
        public static final String findId = "Find ID";
        public static final String findPassword = "Find Password";

        public static final String profile = "Profile";
        public static final String editProfile = "Edit Profile";
        public static final String changePassword = "Change Password";

        public static final String logout = "Logout";

        public static final String sampleBookshelf = "Sample_Bookshelf";
        public static final String purchase = "Purchase";
        public static final String bookshelf = "Bookshelf";
        public static final String bookshelfSearch = "Bookshelf Search";

        public static final String redeem = "Redeem";
        public static final String redeemSuccess = "RedeemSuccess";

        public static final String myWord = "MyWord";
        public static final String myWordDetail = "MyWordDetail";
        public static final String myWordAdd = "MyWordAdd";

        public static final String notifications = "Notifications";

        public static final String csCenter = "CSCenter";

        public static final String mdrWarmUp = "MDR_WarmUp";
        public static final String mdrListenUp = "MDR_ListenUp";
        public static final String mdrRead = "MDR_Read";
        public static final String mdrSpeakUp = "MDR_SpeakUp";
        public static final String mdrWrapUp = "MDR_WrapUp";

        public static final String readNote = "ReadNote";
        public static final String bookWord = "BookWord";
    }
}
