/*
 * Gathers constants read across the app: the SharedPreferences file name and its keys, values
 * reported with a user, backend address parts, menu indices, comment limits, the backend date
 * format and chat thread ids. All are static finals read directly; for example FragmentArticle
 * builds its request from BASE_URL + ALL_ARTICLES_URL + "/" + id.
 */
package com.soltedex.dragoncity;

/**
 * This is a list of constants that are used across the whole app.
 *
 */
public class Constants {
    /**
     * Name of the preferences file that the SP_ keys below are stored in. CommentAdapter opens it
     * in private mode.
     */
    public static final String SP_FILE_NAME = "com.soltedex.dragoncity";

    public static final String SP_FEATURED_KEY = "featured";
    public static final String SP_ALL_DRAGONS_KEY = "dragons";
    public static final String SP_ELEMENTS_KEY = "elements";
    public static final String SP_ALL_ARTICLES_KEY = "articles";
    public static final String SP_DRAGON_BREED_KEY = "dragon_breed";
    public static final String SP_DRAGON_KEY = "dragon";
    public static final String SP_ALL_ELEMENTS_KEY = "all_elements";
    /**
     * Boolean saying whether the top comments section is expanded. CommentAdapter reads it with
     * default true and flips it when the header carat is tapped.
     */
    public static final String SP_TOP_COMMENTS_EXPANDED = "top_comments_expanded";
    public static final String SP_USER_ID = "user_id";
    public static final String SP_USER = "user";

    /**
     * APP_VERSION and PLATFORM are copied into the User sent with each vote by
     * CommentAdapter.UserVoteTask.
     */
    public static final String APP_VERSION = "2.0";
    public static final String PLATFORM = "Android";

    /**
     * The endpoint paths below are relative and appended to this base, which relies on its
     * trailing slash. For example, article 12 becomes BASE_URL + "Articles/12".
     */
    public static final String BASE_URL = "https://ws.app-backend.example/resources/";

    public static final String FEATURED_DRAGONS_URL = "Dragons/Featured";
    public static final String ALL_DRAGONS_URL = "Dragons";
    public static final String ALL_ELEMENTS_URL = "Elements";
    public static final String ALL_ARTICLES_URL = "Articles";
    public static final String CONVERSATION_URL = "Conversations";
    public static final String USER_URL = "Users/Me";
    public static final String LOGIN_URL = "Users/login";
    public static final String SOCIAL_URL = "Threads";

    public static final int MENU_FEATURED_DRAGONS = 0;
    public static final int MENU_ALL_DRAGONS = 1;
    public static final int MENU_ELEMENT_DRAGONS = 2;

    /**
     * Counts used elsewhere for comment paging and input limits.
     */
    public static final int DEFAULT_COMMENTS_NUM = 30;
    public static final int COMMENT_MAX_CHARS = 400;
    public static final int COMMENT_MAX_LINES = 8;

    // the format of the message's date returned from the back end
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    public final static String FACEBOOK_SILHOUETTE_URL = "https://fbcdn-profile-a.akamaihd.net/hprofile-ak-xpf1/v/t1.0-1/c29.0.100.100/p100x100/10354686_10150004552801856_220367501106153455_n.jpg?oh=bf7bc495f1bc0c0afda1c01d682c0c5d&oe=569CAA77&__gda__=1449303329_80c0babe57115c662cab033deca9b1d8";

    // ids of the social chat threads
    public static final int CHAT_ADD_ME_ID = 101;
    public static final int CHAT_1_ID = 102;
    public static final int CHAT_2_ID = 103;
    public static final int CHAT_3_ID = 104;

    // permissions control
    public static final int REQUEST_READ_PHONE_STATE_PERMISSION = 225;
}
