package com.soltedex.dvguide;

public class Constants {
    // Version
    public static final String APP_VERSION = "2.0";

    // Permission request codes
    public static final int REQUEST_READ_PHONE_STATE_PERMISSION = 225;

    // Menu items for the Dragons screen
    public static final int MENU_FEATURED_DRAGONS = 0;
    public static final int MENU_ALL_DRAGONS = 1;
    public static final int MENU_ELEMENT_DRAGONS = 2;

    // Preferences
    public static final String SP_FILE_NAME = "com.soltedex.dvguide";

    /**
     * Renaming any key string leaves values already saved under the old key unreachable.
     */
    public static final String SP_TOP_COMMENTS_EXPANDED = "top_comments_expanded";

    public static final String SP_FACEBOOK_NAME = "facebook_name";
    public static final String SP_FACEBOOK_EMAIL = "facebook_email";
    public static final String SP_FACEBOOK_PICTURE = "facebook_picture";
    public static final String SP_FACEBOOK_ID = "facebook_id";
    public static final String SP_TWITTER_ID = "twitter_id";
    public static final String SP_USER = "user";

    public static final String SP_USER_ID = "user_id";
    public static final String SP_ACCESS_TOKEN = "access_token";

    public static final String SP_UPGRADED_TIME_KEY = "upgraded_time";

    // Preferences for cached data expiration
    public static final String SP_FEATURED_KEY = "featured";
    public static final String SP_ALL_DRAGONS_KEY = "dragons";
    public static final String SP_ELEMENTS_KEY = "elements";
    public static final String SP_ALL_ELEMENTS_KEY = "all_elements";
    public static final String SP_ALL_ARTICLES_KEY = "articles";
    public static final String SP_MY_DRAGONS_KEY = "my_dragons";
    public static final String SP_DRAGON_BREED_KEY = "dragon_breed";
    public static final String SP_DRAGON_COOP_KEY = "dragon_coop";
    public static final String SP_DRAGON_KEY = "dragon";

    // Parameters to pass
    public static final String EXTRA_DRAGON_ID = "EXTRA_DRAGON_ID";

    // Social chat groups
    public static final int CHAT_ADD_ME_ID = 1;
    public static final int CHAT_1_ID = 2;
    public static final int CHAT_2_ID = 3;
    public static final int CHAT_3_ID = 4;

    public static final int CHAT_COOP_ID = 7;

    public static final int GEMSTONE_ID = 14;
    public static final int CRISTALLINE_ID = 24;

    public static final String FACEBOOK_SILHOUETTE_URL = "https://fbcdn-profile-a.akamaihd.net/hprofile-ak-xpf1/v/t1.0-1/c29.0.100.100/p100x100/10354686_10150004552801856_220367501106153455_n.jpg?oh=bf7bc495f1bc0c0afda1c01d682c0c5d&oe=569CAA77&__gda__=1449303329_80c0babe57115c662cab033deca9b1d8";

    public static final String PLATFORM = "Android";

    // The default number of comments
    public static final int DEFAULT_COMMENTS_NUM = 30;

    // Maximum characters and lines for a comment
    public static final int COMMENT_MAX_CHARS = 400;
    public static final int COMMENT_MAX_LINES = 8;

    // RFC 3339 timestamp format
    public final static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    // URLs
    public static final String BASE_URL = "https://api.example/resources/";
    /**
     * Ends in '?', so anything appended directly after it forms the query string.
     */
    public static final String BREEDING_PARENTS_URL = "Dragons/Breeding?";
    public static final String FEATURED_DRAGONS_URL = "Dragons/Featured";
    public static final String ALL_ELEMENTS_URL = "Elements";
    public static final String ALL_ARTICLES_URL = "Articles";
    public static final String ALL_DRAGONS_URL = "Dragons";
    public static final String SOCIAL_URL = "Threads";
    public static final String LOGIN_URL = "Users/login";
    public static final String USER_URL = "Users/Me";
    public static final String CONVERSATION_URL = "Conversations";
    public static final String COOP_URL = "CoOp";

}
