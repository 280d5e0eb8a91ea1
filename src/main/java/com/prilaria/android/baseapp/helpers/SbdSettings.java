/*
 * Loads the app's settings from the Settings.plist asset into Android SharedPreferences and offers
 * typed lookups over them. initialize() must run first. It parses the plist, then reads the pref
 * set and module counts from a bookkeeping pref set, opens the "Application" pref set, builds the
 * tip and glossary lists for modules of those two types, and loads the forum login state. The
 * typed getters read a module's pref set first and fall back to the Application pref set. The
 * object also keeps in-memory state: the current forum, post and post description entries and the
 * forum login flag and id. Its setters change that state without writing it back to preferences.
 */
package com.prilaria.android.baseapp.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.baseapp.helpers.SbdContentParserHandlerTipsGlossary.ListItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SbdSettings {
	
	//constant names - 
	//these must match the keys in the input plist file
	
    public static final String ABOUT_CONTENT_IMAGE_KEY = "about_content_image";
    /**
     * This and the other *_TYPE constants are values of the "Type" key (TYPE_KEY), not keys.
     * initializeListItems() compares them against a module's type to decide whether it gets a
     * list.
     */
    public static final String ABOUT_TYPE = "About";
    public static final String ACTIVITY_COUNT_TRACKING = "activity_count";
    public static final String ADMARVEL_ADS = "admarvel_ads";
    public static final String ADMARVEL_PARTNER_ID = "admarvel_partnerid";
    public static final String ADMARVEL_SITE_ID = "admarvel_siteid";
    public static final String ADMARVEL_REFRESH = "admarvel_refresh";
    public static final String ADMARVEL_VARS = "admarvel_vars";
    public static final String ADMARVEL_INTERSTITIAL_ENABLED = "admarvel_interstitial_enabled";
    public static final String ADMARVEL_INTERSTITIAL_SITE_ID = "admarvel_interstitial_siteid";
    public static final String ADMARVEL_INTERSTITIAL_PARTNER_ID = "admarvel_interstitial_partnerid";
	public static final String ADMARVEL_INTERSTITIAL_ON_ACTIVITY_COUNT = "admarvel_interstitial_on_activity";
    public static final String DART_TRACKING_ENABLED = "dart_tracking_enabled";
    public static final String DART_TRACKING_URL = "dart_tracking_url";
    public static final String DART_TRACKING_ZONE = "dart_tracking_zone";
    public static final String ADVERTISEMENT_KEY = "advertisement";
    public static final String APPEARANCE_KEY = "appearance";
    /**
     * This is the name of a whole pref set, not a key inside one. initialize() opens it as the
     * fallback set for the typed getters.
     */
    public static final String APPLICATION_PREF_SET_NAME = "Application";
    public static final String BACKGROUND_KEY = "background";
    public static final String BANNER_IMAGE_KEY = "banner_image";
    public static final String BUTTON_IMAGE_KEY = "button_image";
    public static final String CANCEL_BUTTON_FONT_COLOR_KEY = "cancel_button_font_color";
    public static final String CANCEL_BUTTON_FONT_KEY = "cancel_button_font";
    public static final String CANCEL_BUTTON_FONT_SIZE_KEY = "cancel_button_font_size";
    public static final String CANCEL_BUTTON_IMAGE_KEY = "cancel_button_image";
    public static final String CANCEL_BUTTON_TITLE_KEY = "cancel_button_title";
    public static final String CATEGORY_FONT_COLOR_KEY = "category_font_color";
    public static final String CATEGORY_FONT_KEY = "category_font";
    public static final String CATEGORY_FONT_SIZE_KEY = "category_font_size";
    public static final String CHANNEL_KEY = "channel";
    public static final String COMSCORE_ID = "comscore_id";
    public static final String COMSCORE_SECRET = "comscore_secret";
    public static final String CONFIRMATION_FONT_COLOR_KEY = "confirmation_font_color";
    public static final String CONFIRMATION_FONT_KEY = "confirmation_font";
    public static final String CONFIRMATION_FONT_SIZE_KEY = "confirmation_font_size";
    public static final String CONFIRMATION_TEXT_KEY = "confirmation_text";
    public static final String CONTENT_FILE_NAME_KEY = "content_file_name";
    public static final String CONTENT_IMAGE_KEY = "content_image";
    public static final String COPY_KEY = "copy";
    public static final String DATE_FONT_COLOR_KEY = "date_font_color";
    public static final String DATE_FONT_KEY = "date_font";
    public static final String DATE_FONT_SIZE_KEY = "date_font_size";
    /**
     * This is a plain default text size, not a plist key.
     */
    public static final float DEFAULT_TAB_TITLE_TEXT_SIZE = 14.0f;
    public static final String DESCRIPTION_SETTING_NAME_KEY = "description_setting_name";
    public static final String DONE_BUTTON_FONT_COLOR_KEY = "done_button_font_color";
    public static final String DONE_BUTTON_FONT_KEY = "done_button_font";
    public static final String DONE_BUTTON_FONT_SIZE_KEY = "done_button_font_size";
    public static final String DONE_BUTTON_KEY = "done_button";
    public static final String DONE_BUTTON_TITLE_KEY = "done_button_title";
    public static final String DOWN_NAVIGATION_BUTTON = "down_navigation_button";
    public static final String DRAFTS_SETTING_NAME_KEY = "drafts_setting_name";
    public static final String EDIT_BUTTON_KEY = "edit_button";
    public static final String FLURRY_API_KEY = "flurry_api_key";
    public static final String FOLDER_FONT_COLOR_KEY = "folder_font_color";
    public static final String FOLDER_FONT_KEY = "folder_font";
    public static final String FOLDER_FONT_SIZE_KEY = "folder_font_size";
    public static final String FOOTER_KEY = "footer";
    public static final String FORUM_DRAFTS_REPLIES_SELECTED_IMAGE = "drafts_replies_selected_image";
    public static final String FORUM_DRAFTS_TOPICS_SELECTED_IMAGE = "drafts_topics_selected_image";
    /**
     * FORUM_LOGGED_IN and FORUM_LOGIN_ID are read from the Application pref set at the end of
     * initialize() to seed the in-memory login state.
     */
    public static final String FORUM_LOGGED_IN = "isUserLogedIn";
    public static final String FORUM_LOGGED_USERNAME = "forumUsername";
    public static final String FORUM_LOGIN_ID = "forumLoginId";
    public static final String FORUM_LOGIN_LABEL_1_KEY = "forum_login_lable_1";
    public static final String FORUM_LOGIN_LABEL_2_KEY = "forum_login_lable_2";
    public static final String FORUM_LOGIN_TITLE_KEY = "forum_login_title";
    public static final String FORUM_TYPE = "Forum";
    public static final String FORUMS_DATA_LINK_KEY = "forums_data_link";
    public static final String MEDIALETS_ADS_KEY = "medialets_ads";
    public static final String MEDIALETS_SLOTNAME_KEY = "medialets_slotname";
    public static final String MEDIALETS_BLOCKKEYWORDS_KEY = "medialets_blockkeywords";
    public static final String MEDIALETS_KEYWORDS_KEY =  "medialets_keywords";
    public static final String AD_KEY = "ad";
    public static final String AD_IMAGE_LINK_KEY = "ad_image_link";
    public static final String GLOSSARY_TYPE = "Glossary";
    public static final String HEADER_KEY = "header";
    /**
     * getAssetFilepathForResourceId() uses this prefix to build image asset paths.
     */
    public static final String IMAGES_PATH = "Data/images";
    public static final String IMAGE_ALIGNMENT_KEY = "image_alignment";
    public static final String INPUT_FONT_COLOR_KEY = "input_font_color";
    public static final String INPUT_FONT_KEY = "input_font";
    public static final String INPUT_FONT_SIZE_KEY = "input_font_size";
    public static final String INSTRUCTIONS_FONT_COLOR_KEY = "instructions_font_color";
    public static final String INSTRUCTIONS_FONT_KEY = "instructions_font";
    public static final String INSTRUCTIONS_FONT_SIZE_KEY = "instructions_font_size";
    public static final String IS_TESTING_KEY = "is_testing";
    public static final String LINK_FONT_COLOR_KEY = "link_font_color";
    public static final String LINK_FONT_KEY = "link_font";
    public static final String LINK_FONT_SIZE_KEY = "link_font_size";
    public static final String LIST_DATE_FONT_COLOR_KEY = "list_date_font_color";
    public static final String LIST_DATE_FONT_KEY = "list_date_font";
    public static final String LIST_DATE_FONT_SIZE_KEY = "list_date_font_size";
    public static final String LIST_FOLDER_FONT_COLOR_KEY = "list_folder_font_color";
    public static final String LIST_FOLDER_FONT_KEY = "list_folder_font";
    public static final String LIST_FOLDER_FONT_SIZE_KEY = "list_folder_font_size";
    public static final String LIST_ITEM_BOTTOM = "list_item_bottom";
    public static final String LIST_ITEM_MIDDLE = "list_item_middle";
    public static final String LIST_ITEM_SINGLE = "list_item_single";
    public static final String LIST_ITEM_TOP = "list_item_top";
    public static final String LIST_MORE_FONT_COLOR_KEY = "list_more_font_color";
    public static final String LIST_MORE_FONT_KEY = "list_more_font";
    public static final String LIST_MORE_FONT_SIZE_KEY = "list_more_font_size";
    public static final String LIST_SETTING_NAME_KEY = "list_setting_name";
    public static final String LIST_SUBTITLE_FONT_COLOR_KEY = "list_subtitle_font_color";
    public static final String LIST_SUBTITLE_FONT_KEY = "list_subtitle_font";
    public static final String LIST_SUBTITLE_FONT_SIZE_KEY = "list_subtitle_font_size";
    public static final String LIST_TITLE_FONT_COLOR_KEY = "list_title_font_color";
    public static final String LIST_TITLE_FONT_KEY = "list_title_font";
    public static final String LIST_TITLE_FONT_SIZE_KEY = "list_title_font_size";
    public static final String LOGIN_AUTHENTICATION_LINK_KEY = "login_authentication_link";
    public static final String LOGIN_BUTTON_FONT_COLOR_KEY = "login_button_font_color";
    public static final String LOGIN_BUTTON_FONT_KEY = "login_button_font";
    public static final String LOGIN_BUTTON_FONT_SIZE_KEY = "login_button_font_size";
    public static final String LOGIN_BUTTON_IMAGE_KEY = "login_button_image";
    public static final String LOGIN_BUTTON_KEY = "login_button";
    public static final String LOGIN_BUTTON_TITLE_KEY = "login_button_title";
    public static final String LOGIN_EMAIL_TITLE = "login_email_title";
    public static final String LOGIN_EMAIL_TITLE_FONT = "login_email_title_font";
    public static final String LOGIN_EMAIL_TITLE_FONT_COLOR = "login_email_title_font_color";
    public static final String LOGIN_EMAIL_TITLE_FONT_SIZE = "login_email_title_font_size";
    /**
     * This has the same string value as FORUM_LOGIN_LABEL_2_KEY, so both constants read the same
     * stored entry.
     */
    public static final String LOGIN_LABEL_2 = "forum_login_lable_2";
    public static final String LOGIN_LINK_COLOR = "login_link_color";
    public static final String LOGIN_PASSWORD_TITLE = "login_password_title";
    public static final String LOGIN_PASSWORD_TITLE_FONT = "login_password_title_font";
    public static final String LOGIN_PASSWORD_TITLE_FONT_COLOR = "login_password_title_font_color";
    public static final String LOGIN_PASSWORD_TITLE_FONT_SIZE = "login_password_title_font_size";
    public static final String LOGIN_REMEMBER_TITLE = "login_remember_title";
    public static final String LOGIN_REMEMBER_TITLE_FONT = "login_remember_title_font";
    public static final String LOGIN_REMEMBER_TITLE_FONT_COLOR = "login_remember_title_font_color";
    public static final String LOGIN_REMEMBER_TITLE_FONT_SIZE = "login_remember_title_font_size";
    public static final String LOGIN_TITLE_KEY = "login_title";
    public static final String LOGOUT_BUTTON_KEY = "logout_button";
    public static final String MAIN_SETTING_NAME_KEY = "main_setting_name";
    public static final String MORE_POSTS_BUTTON_KEY = "more_posts_button";
    public static final String NAVIGATION_BACK_BUTTON_KEY = "navigation_back_button";
    public static final String NEWSLETTER_CONFIRMATION_TEXT = "confirmation_text";
    public static final String NEWSLETTER_DATE_BUTTON_IMAGE = "set_date_button_image";
    public static final String NEWSLETTER_DATE_BUTTON_TEXT = "set_date_button_text";
    public static final String NEWSLETTER_ENABLE_DATE = "enable_date";
    public static final String NEWSLETTER_FREE_EMAIL_TEXT = "free_email_text";
    public static final String NEWSLETTER_GET_STARTED_BUTTON = "get_started_button";
    /**
     * The NEWSLETTER_INPUT_*, NEWSLETTER_INSTRUCTIONS_* and NEWSLETTER_NO_* constants share their
     * string values with the INPUT_*, INSTRUCTIONS_* and NO_* keys. Either name reaches the same
     * entry.
     */
    public static final String NEWSLETTER_INPUT_FONT = "input_font";
    public static final String NEWSLETTER_INPUT_FONT_COLOR = "input_font_color";
    public static final String NEWSLETTER_INPUT_FONT_SIZE = "input_font_size";
    public static final String NEWSLETTER_INSTRUCTIONS = "instructions_text";
    public static final String NEWSLETTER_INSTRUCTIONS_FONT = "instructions_font";
    public static final String NEWSLETTER_INSTRUCTIONS_FONT_COLOR = "instructions_font_color";
    public static final String NEWSLETTER_INSTRUCTIONS_FONT_SIZE = "instructions_font_size";
    public static final String NEWSLETTER_NEEDS_POST = "newsletter_needs_post";
    public static final String NEWSLETTER_NO_FONT = "no_font";
    public static final String NEWSLETTER_NO_FONT_COLOR = "no_font_color";
    public static final String NEWSLETTER_NO_FONT_SIZE = "no_font_size";
    public static final String NEWSLETTER_NO_TEXT = "no_text";
    public static final String NEWSLETTER_SETTING_NAME_KEY = "newsletter_setting_name";
    public static final String NEWSLETTER_SIGNUP_BUTTON = "signup_button";
    public static final String NEWSLETTER_SUBMIT_LINK = "newsletter_submit_link";
    public static final String NEWSLETTER_SUBMIT_STRING = "newsletter_submit_string";
    public static final String NEW_REPLY_SETTING_NAME_KEY = "new_reply_setting_name";
    public static final String NEW_TOPIC_SETTING_NAME_KEY = "new_topic_setting_name";
    public static final String NO_DRAFTS_FONT_COLOR_KEY = "no_drafts_font_color";
    public static final String NO_DRAFTS_FONT_KEY = "no_drafts_font";
    public static final String NO_DRAFTS_FONT_SIZE_KEY = "no_drafts_font_size";
    public static final String NO_FONT_COLOR_KEY = "no_font_color";
    public static final String NO_FONT_KEY = "no_font";
    public static final String NO_FONT_SIZE_KEY = "no_font_size";
    public static final String NO_TEXT_KEY = "no_text";
    public static final String OMNITURE_ACCOUNT_KEY = "omniture_account";
    public static final String OMNITURE_KEY = "omniture";
    public static final String OPTION_BUTTONS_BACKGROUND_KEY = "option_buttons_background";
    public static final String OPTION_DOWN_BUTTON_KEY = "option_down_button";
    public static final String OPTION_UP_BUTTON_KEY = "option_up_button";
    public static final String POST_AUTHOR_FONT_COLOR_KEY = "post_author_font_color";
    public static final String POST_AUTHOR_FONT_KEY = "post_author_font";
    public static final String POST_AUTHOR_FONT_SIZE_KEY = "post_author_font_size";
    public static final String POST_BUTTON_FONT_COLOR_KEY = "post_button_font_color";
    public static final String POST_BUTTON_FONT_KEY = "post_button_font";
    public static final String POST_BUTTON_FONT_SIZE_KEY = "post_button_font_size";
    public static final String POST_BUTTON_IMAGE_KEY = "post_button_image";
    public static final String POST_BUTTON_TITLE_KEY = "post_button_title";
    public static final String POST_DATE_FONT_COLOR_KEY = "post_date_font_color";
    public static final String POST_DATE_FONT_KEY = "post_date_font";
    public static final String POST_DATE_FONT_SIZE_KEY = "post_date_font_size";
    public static final String POST_DESCRIPTION_FONT_COLOR_KEY = "post_description_font_color";
    public static final String POST_DESCRIPTION_FONT_KEY = "post_description_font";
    public static final String POST_DESCRIPTION_FONT_SIZE_KEY = "post_description_font_size";
    public static final String POST_FONT_COLOR_KEY = "post_font_color";
    public static final String POST_FONT_KEY = "post_font";
    public static final String POST_FONT_SIZE_KEY = "post_font_size";
    public static final String POST_HEADER_BACKGROUND_KEY = "post_header_background";
    public static final String POST_NEW_TOPIC_BUTTON_KEY = "post_new_topic_button";
    public static final String POST_NUMBER_FONT_COLOR_KEY = "post_number_font_color";
    public static final String POST_NUMBER_FONT_KEY = "post_number_font";
    public static final String POST_NUMBER_FONT_SIZE_KEY = "post_number_font_size";
    public static final String POST_SUBMISSION_LINK_KEY = "post_submition_link";
    public static final String PRODUCTID_KEY = "productId";
    public static final String REMOVE_BUTTON_KEY = "remove_button";
    public static final String REPLY_BODY_LABEL = "reply_body_label";
    public static final String REPLY_BUTTON_KEY = "reply_button";
    public static final String REPLY_FONT_COLOR_KEY = "reply_font_color";
    public static final String REPLY_FONT_KEY = "reply_font";
    public static final String REPLY_FONT_SIZE_KEY = "reply_font_size";
    public static final String REPLY_SUBMISSION_LINK_KEY = "reply_submition_link";
    public static final String REPLY_TITLE_KEY = "reply_title";
    public static final String REPLY_TO_LABEL = "reply_to_label";
    public static final String REQUIRED_KEY = "required";
    public static final String SAVE_BUTTON_FONT_COLOR_KEY = "save_button_font_color";
    public static final String SAVE_BUTTON_FONT_KEY = "save_button_font";
    public static final String SAVE_BUTTON_FONT_SIZE_KEY = "save_button_font_size";
    public static final String SAVE_BUTTON_TITLE_KEY = "save_button_title";
    public static final String SAVE_DRAFT_BUTTON_IMAGE_KEY = "save_draft_button_image";
    public static final String SCROLLER_BACKGROUND_KEY = "scroller_background";
    public static final String SCROLLER_LEFT_BUTTON_KEY = "scroller_left_button";
    public static final String SCROLLER_RIGHT_BUTTON_KEY = "scroller_right_button";
    public static final String SELECTOR_TINT_COLOR_KEY = "selector_tint_color";
    public static final String SELECT_SUB_PAGE1 = "select_sub_page1";
    public static final String SELECT_SUB_PAGE2 = "select_sub_page2";
    public static final String SELECT_SUB_PAGE_INDEX1 = "sub_page_index1";
    public static final String SELECT_SUB_PAGE_INDEX2 = "sub_page_index2";
    public static final String SIGNEDUP_SETTING_NAME_KEY = "signedup_setting_name";
    public static final String SIGNEDUP_TYPE = "SignedUp";
    public static final String SORT_ORDER_KEY = "sort_order";
    public static final String SPINNER_IMAGE_KEY = "spinner_image";
    public static final String START_PAGE_INDEX_KEY = "start_page_index";
    public static final String TAB_BUTTON_IMAGE_KEY = "tab_button_image";
    public static final String TAB_TITLE_KEY = "tab_title";
    public static final String TEST_FORUMS_DATA_LINK_KEY = "test_forums_data_link";
    public static final String TEST_LOGIN_AUTHENTICATION_LINK_KEY = "test_login_authentication_link";
    public static final String TEST_POST_SUBMISSION_LINK_KEY = "test_post_submition_link";
    public static final String TEXT_FONT_COLOR_KEY = "text_font_color";
    public static final String TEXT_FONT_KEY = "text_font";
    public static final String TEXT_FONT_SIZE_KEY = "text_font_size";
    public static final String TIPS_TYPE = "Tips";
    public static final String TITLE_FONT_COLOR_KEY =  "title_font_color";
    public static final String TITLE_FONT_KEY = "title_font";
    public static final String TITLE_FONT_SIZE_KEY = "title_font_size";
    public static final String TITLE_KEY = "title";
    public static final String TOPIC_NAME_FONT_COLOR_KEY = "topic_name_font_color";
    public static final String TOPIC_NAME_FONT_KEY = "topic_name_font";
    public static final String TOPIC_NAME_FONT_SIZE_KEY = "topic_name_font_size";
    public static final String TOPIC_TITLE_KEY = "topic_title";
    public static final String TYPE_KEY = "Type";
    public static final String UP_NAVIGATION_BUTTON = "up_navigation_button";
    public static final String USE_COMSCORE = "use_comscore";
    public static final String USE_FLURRY = "use_flurry";
    public static final String CONTENT_IMAGES_ROOT_PATH = "Data/content/images";
    
	/**
	 * This is the log tag for this class. The typed getters log under BaseApplication.LOGTAG
	 * instead.
	 */
	public static final String LOGTAG = SbdSettings.class.getSimpleName();
	
	private static final String DATA_ROOT_PATH = "Data";
	private static final String CONTENT_ROOT_PATH = DATA_ROOT_PATH + "/" + "content";
	/**
	 * These three paths resolve to Data/content/Settings.plist, the asset that initialize()
	 * parses.
	 */
	private static final String SETTINGS_CONTENT_PATH = CONTENT_ROOT_PATH + "/" + "Settings.plist";
	
	/**
	 * This holds the application context taken in the constructor. All pref sets are opened
	 * through it.
	 */
	private Context context;
	/**
	 * This is set from "pref_set_count" in initialize(). It stays -1 when that key is absent,
	 * which leaves the name list empty.
	 */
	private int prefSetCount = 0;
	private int moduleCount = 0;
	private List<String> pnames = new ArrayList<String>();
	/**
	 * This holds the generated keys "module_v2_0", "module_v2_1", and so on. Each key is used
	 * directly as a module pref set name.
	 */
	private List<String> modulePnames = new ArrayList<String>();
	private SharedPreferences applicationPrefSet;
	/**
	 * Only modules of type Glossary or Tips get an entry here. Any other module name maps to
	 * nothing.
	 */
	private Map<String /* modulePrefsetName */, ListItem[]> moduleListItems = new HashMap<String, ListItem[]>();

	/**
	 * This is in-memory login state. initialize() overwrites it from the Application pref set, and
	 * the setters below change only these fields.
	 */
	private boolean mIsForumUserLoggedIn = false; 
	private String mForumUserLoginId = null;
		
	/**
	 * These are the current selections stored by the setCurrent* methods. Each is null until its
	 * setter runs.
	 */
	private SbdFeedParserHandlerForums.Entry  forumEntry;
	private SbdFeedParserHandlerPosts.Entry postEntry;
	private SbdFeedParserHandlerPostDescription.Entry postDescriptionEntry;

	/**
	 * The constructor does no loading. Call initialize() before using getApplicationPrefSet(), the
	 * typed getters or the list item lookups, because they rely on state that initialize() fills.
	 */
	public SbdSettings(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * The steps must run in this order. initializeListItems() needs modulePnames, and the login
	 * state and the typed getters need applicationPrefSet. Calling initialize() again re-parses
	 * the plist and rebuilds every list.
	 */
	public void initialize() {
		// This private bookkeeping pref set holds the parse status marker, the counts and the pref
		// set names read below.
		SharedPreferences prefs = this.context.getSharedPreferences("__parsed_settings_state_prefs_v2__", Context.MODE_PRIVATE);
		//initialize settings
		{
			Log.i(LOGTAG, "initializing Settings preferences...");
			SbdContentParserHandlerSettings parserHandler = new SbdContentParserHandlerSettings(this.context);
			SbdContentParser parser = new SbdContentParser(this.context, SETTINGS_CONTENT_PATH, parserHandler);
			parser.parse();
			// The marker is read only after parsing, so the plist is parsed on every initialize().
			// Any value other than PARSE_OK is only logged, and initialization continues with whatever
			// the pref sets hold.
			int prefsOK = prefs.getInt("___ok___", -1);
			if (prefsOK != SbdContentParserHandlerSettings.PARSE_OK) {
				Log.e(LOGTAG, "initializing Settings preferences FAILED (" + prefsOK + ")");
			} else {
				Log.i(LOGTAG, "initializing Settings preferences SUCCESS (" + prefsOK + ")");
			}
		}
		// A missing count reads as -1, so the loop below runs zero times.
		this.prefSetCount = prefs.getInt("pref_set_count", -1);
		this.pnames.clear();
		for (int i = 0; i < this.prefSetCount; ++i) {
			// For index 3 the key is "pref_set_v2_3". Its stored value is the actual pref set
			// name, and a missing entry adds "".
			String pnameKey = String.format("pref_set_v2_%d", i);
			String pname = prefs.getString(pnameKey, "");
			this.pnames.add(pname);
		}
		this.moduleCount = prefs.getInt("module_count", -1);
		this.modulePnames.clear();
		for (int i = 0; i < this.moduleCount; ++i) {
			// Unlike the loop above, no value is looked up here; the generated key string itself
			// is the module pref set name. A module_count of 3 gives "module_v2_0", "module_v2_1"
			// and "module_v2_2".
			String modulePnameKey = String.format("module_v2_%d", i);
			this.modulePnames.add(modulePnameKey);
		}
		// getPrefSet opens the pref set by name, so this is never null after initialize(), even if
		// no values were stored under "Application".
		this.applicationPrefSet = this.getPrefSet(APPLICATION_PREF_SET_NAME);
		{
			// These medialets values are only logged here, not kept in a field.
			boolean medialetsAds = this.applicationPrefSet.getBoolean(MEDIALETS_ADS_KEY, false);
			String medialetsSlotname = this.applicationPrefSet.getString(MEDIALETS_SLOTNAME_KEY, "");
			Log.i(LOGTAG, "medialets ads=" + medialetsAds + " slotname=" + medialetsSlotname);
		}
		
		initializeListItems();
		
		// The login id defaults to "0" when none is stored, so getForumUserLoginId() returns "0"
		// rather than null after initialize().
		this.mIsForumUserLoggedIn = this.applicationPrefSet.getBoolean(FORUM_LOGGED_IN, false);
		this.mForumUserLoginId = this.applicationPrefSet.getString(FORUM_LOGIN_ID, "0");
	}

	/**
	 * This rebuilds the per-module lists from modulePnames, which only initialize() fills, so
	 * calling it before initialize() leaves the map empty. Each Glossary or Tips module is
	 * resolved in two steps. Its main_setting_name value names a second pref set, and that set's
	 * content_file_name gives the file to parse.
	 */
	public void initializeListItems() {
		// Clearing first means a rebuild drops entries for modules that are no longer of a listed
		// type.
		this.moduleListItems.clear();
		for (String modulePname : this.modulePnames) {
			SharedPreferences sp = this.context.getSharedPreferences(modulePname, Context.MODE_PRIVATE);
			String mainSettingPname = sp.getString(MAIN_SETTING_NAME_KEY, "");
			String type = sp.getString(TYPE_KEY, "");
			// Modules of any other type are skipped, so getListItemsForModule() returns null for
			// them.
			if (type.equals(GLOSSARY_TYPE) || type.equals(TIPS_TYPE)) {
				SharedPreferences mainSettingSp = this.context.getSharedPreferences(mainSettingPname, Context.MODE_PRIVATE);
				String moduleContentPname = mainSettingSp.getString(CONTENT_FILE_NAME_KEY, "");
				// The file name is relative to Data/content. A content_file_name of "x.plist" is
				// parsed from "Data/content/x.plist".
				SbdContentParserHandlerTipsGlossary.ListItem[] listItems = initializeListItems(CONTENT_ROOT_PATH + "/" + moduleContentPname, type);
				this.moduleListItems.put(modulePname, listItems);
			}
		}
	}
	
	/**
	 * This is the number of tips kept, counted in list items. It lines up with days because the
	 * window below ends at the current day of the year.
	 */
	private static final int TIPS_WINDOW = 60;

	/**
	 * This parses one content file and returns its items as an array. Glossary items keep parser
	 * order. Tips are trimmed to a window ending at today's day of the year and then reversed.
	 */
	private SbdContentParserHandlerTipsGlossary.ListItem[] initializeListItems(String assetPath, String type) {
		// The assert only runs when assertions are enabled. The explicit check below enforces the
		// same rule either way with an IllegalArgumentException.
		assert type.equals(GLOSSARY_TYPE) || type.equals(TIPS_TYPE);
		if (!type.equals(GLOSSARY_TYPE) && !type.equals(TIPS_TYPE)) {
			throw new IllegalArgumentException(type);
		}
		boolean isGlossary = type.equals(GLOSSARY_TYPE);
		
		// The handler is told whether it is parsing a glossary. Tips are parsed with false.
		SbdContentParserHandlerTipsGlossary parserHandler = new SbdContentParserHandlerTipsGlossary(isGlossary);
		SbdContentParser parser = new SbdContentParser(context, assetPath, parserHandler);
		parser.parse();
		List<ListItem> tempListItems = parserHandler.getListItems();
		Log.e("TESTING", "listItemsSize1="+tempListItems.size());
		
		if(!isGlossary){
			// tips: keep a window of TIPS_WINDOW items ending at the current day of the year, newest first
			if(tempListItems.size()>TIPS_WINDOW){
				// DAY_OF_YEAR is 1-based: 1 on the first of January, up to 365 or 366.
				int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
				ArrayList<ListItem> tipsWindow = new ArrayList<ListItem>(TIPS_WINDOW);
				if(day > TIPS_WINDOW){
					// subList takes items from day-60 up to but not including day. For day 100
					// that is items 40 to 99, exactly 60 items.
					tipsWindow.addAll(tempListItems.subList((day-TIPS_WINDOW),day));
				}else{
					// For day 1 through 60 this takes items 0 to day-1. That is fewer than 60
					// unless day is exactly 60.
					tipsWindow.addAll(tempListItems.subList(0,day));
				}
				// This is reached only when day is below 60. The missing items are taken from the
				// end of the list and put in front. For day 10 and 365 items, start is 365-50=315,
				// so the window becomes items 315 to 364 followed by items 0 to 9: 60 items that
				// wrap around the list's end.
				if(tipsWindow.size()<TIPS_WINDOW){
					int start = tempListItems.size()-(TIPS_WINDOW-day);
					int end = tempListItems.size();
					tipsWindow.addAll(0,tempListItems.subList(start,end));
				}
				tempListItems = tipsWindow;
			}
			// Reversing puts the current day's item first. In the day-10 example the order is item
			// 9 down to 0, then 364 down to 315.
			Collections.reverse(tempListItems);
			Log.e("TESTING", "listItemsSize2="+tempListItems.size());
		}
		
		// The array is sized exactly, so toArray fills it in place and the returned array holds
		// every item.
		ListItem[] listItems = new ListItem[tempListItems.size()];
		tempListItems.toArray(listItems);
		return listItems;
	}

	public List<String> getPrefSetNames() {
		// This is a read-only view of the live list, so it reflects the names after any later
		// initialize().
		return Collections.unmodifiableList(this.pnames);
	}

	public List<String> getModulePrefSetNames() {
		return Collections.unmodifiableList(this.modulePnames);
	}

	/**
	 * With MODE_PRIVATE and an unknown name, Android returns an empty pref set rather than null.
	 */
	public SharedPreferences getPrefSet(String prefSetName) {
		return this.context.getSharedPreferences(prefSetName, Context.MODE_PRIVATE);
	}

	public SharedPreferences getApplicationPrefSet() {
		return this.applicationPrefSet;
	}

	/**
	 * This turns an out-of-range index, including a negative one, into an IllegalArgumentException
	 * whose message is the index.
	 */
	public String getModulePrefSetName(int moduleIndex) {
		try {
			return this.modulePnames.get(moduleIndex);
		} catch (IndexOutOfBoundsException ex) {
			throw new IllegalArgumentException(String.valueOf(moduleIndex));
		}
	}

	public SharedPreferences getModulePrefSet(String modulePrefSetName) {
		return this.context.getSharedPreferences(modulePrefSetName, Context.MODE_PRIVATE);
	}

	/**
	 * This is an indirection. It reads the string stored under key in the module's pref set and
	 * opens the pref set with that name. For example, passing MAIN_SETTING_NAME_KEY reaches the
	 * module's main settings set.
	 */
	public SharedPreferences getModulePrefSet(String modulePrefSetName, String key) {
		SharedPreferences sp = getModulePrefSet(modulePrefSetName);
		return this.context.getSharedPreferences(sp.getString(key, ""), Context.MODE_PRIVATE);
	}

	public ListItem[] getListItemsForModule(String modulePrefSetName) {
		// This returns null for module names without Glossary or Tips items, including unknown
		// names.
		return this.moduleListItems.get(modulePrefSetName);
	}

	/**
	 * A bad index raises ArrayIndexOutOfBoundsException, a subclass of IndexOutOfBoundsException,
	 * which is rethrown as IllegalArgumentException. A module without list items instead gives a
	 * NullPointerException, which is not caught.
	 */
	public ListItem getListItemForModule(String modulePrefSetName, int itemIndex) {
		try {
			return getListItemsForModule(modulePrefSetName)[itemIndex];
		} catch (IndexOutOfBoundsException ex) {
			throw new IllegalArgumentException(modulePrefSetName + " " + itemIndex);
		}
	}

	/**
	 * This indexes twice, first the module's item and then that item's subcategories. An
	 * out-of-range index at either level is reported as one IllegalArgumentException naming all
	 * three arguments.
	 */
	public ListItem getSubcategoryListItemForModule(String modulePrefSetName, int itemIndex, int subcategoryItemIndex) {
		try {
			return this.moduleListItems.get(modulePrefSetName)[itemIndex].getSubcategories()[subcategoryItemIndex];
		} catch (IndexOutOfBoundsException ex) {
			throw new IllegalArgumentException(modulePrefSetName + " " + itemIndex + " " + subcategoryItemIndex);
		}
	}

	/**
	 * This looks up the resource id's decimal string in a private map pref set and prefixes the
	 * result with Data/images. If id 42 maps to "x.png", the path is "Data/images/x.png". An
	 * unmapped id gives "Data/images/".
	 */
	public String getAssetFilepathForResourceId(int resid) {
		SharedPreferences prefs = this.context.getSharedPreferences("__resource_id_name_map_prefs_v2__", Context.MODE_PRIVATE);
		return IMAGES_PATH + "/" + prefs.getString(String.valueOf(resid), "");
	}

	/**
	 * This returns the module's value when the module pref set holds the key. Otherwise it returns
	 * the Application pref set's value, or defValue when neither holds it. A null modulePrefSet or
	 * a value stored under another type throws inside the try, is logged, and also falls through
	 * to the Application lookup.
	 */
	public boolean getBoolean(SharedPreferences modulePrefSet, String key, boolean defValue) {
		try {
			if (modulePrefSet.contains(key)) {
				return modulePrefSet.getBoolean(key, defValue);
			}
		}
		catch (Exception ex) {
			Log.e(BaseApplication.LOGTAG, String.format("Failed to get boolean value %s", key), ex);
		}
		// This fallback is outside the try, so a type mismatch in the Application pref set
		// propagates. It also needs initialize() to have run, or getApplicationPrefSet() returns
		// null.
		return getApplicationPrefSet().getBoolean(key, defValue);
	}

	/**
	 * This follows the same module-then-Application lookup as getBoolean. An entry stored as an
	 * int or string under this key throws a ClassCastException, which is caught and logged before
	 * the fallback.
	 */
	public float getFloat(SharedPreferences modulePrefSet, String key, float defValue) {
		try {
			if (modulePrefSet.contains(key)) {
				return modulePrefSet.getFloat(key, defValue);
			}
		}
		catch (Exception ex) {
			Log.e(BaseApplication.LOGTAG, String.format("Failed to get float value %s", key), ex);
		}
		return getApplicationPrefSet().getFloat(key, defValue);
	}

	/**
	 * This is the same lookup order as getBoolean. The default is returned only when neither pref
	 * set contains the key.
	 */
	public int getInt(SharedPreferences modulePrefSet, String key, int defValue) {
		try {
			if (modulePrefSet.contains(key)) {
				return modulePrefSet.getInt(key, defValue);
			}
		}
		catch (Exception ex) {
			Log.e(BaseApplication.LOGTAG, String.format("Failed to get int value %s", key), ex);
		}
		return getApplicationPrefSet().getInt(key, defValue);
	}

	/**
	 * This is the same lookup order as getBoolean. A key present in the module pref set wins even
	 * when the Application pref set also holds it.
	 */
	public String getString(SharedPreferences modulePrefSet, String key, String defValue) {
		try {
			if (modulePrefSet.contains(key)) {
				return modulePrefSet.getString(key, defValue);
			}
		}
		catch (Exception ex) {
			Log.e(BaseApplication.LOGTAG, String.format("Failed to get string value %s", key), ex);
		}
		return getApplicationPrefSet().getString(key, defValue);
	}

	public void setCurrentForumEntry(SbdFeedParserHandlerForums.Entry entry) {
		// This stores a new Entry built from the argument by its one-argument constructor, not the
		// argument itself.
		this.forumEntry= new SbdFeedParserHandlerForums.Entry(entry); 
	}
	
	/**
	 * This returns the stored instance, or null until setCurrentForumEntry has been called.
	 */
	public SbdFeedParserHandlerForums.Entry getCurrentForumEntry() {
		return this.forumEntry;
	}
	
	public void setCurrentPostEntry(SbdFeedParserHandlerPosts.Entry entry) {
		// This works like setCurrentForumEntry: a new Entry is built from the argument and kept.
		this.postEntry = new SbdFeedParserHandlerPosts.Entry(entry);
	}
	
	/**
	 * This is null until setCurrentPostEntry has been called.
	 */
	public SbdFeedParserHandlerPosts.Entry getCurrentPostEntry() {
		return this.postEntry;
	}
	
	public void setCurrentPostDescriptionEntry(SbdFeedParserHandlerPostDescription.Entry entry) {
		// A new Entry built from the argument is kept, as in the other setters.
		this.postDescriptionEntry = new SbdFeedParserHandlerPostDescription.Entry(entry);
	}

	/**
	 * This is null until setCurrentPostDescriptionEntry has been called.
	 */
	public SbdFeedParserHandlerPostDescription.Entry getCurrentPostDescriptionEntry() {
		return this.postDescriptionEntry;
	}
	/**
	 * will return true if user is logged into forum servers 
	 * @return true if logged in
	 */
	public boolean isUserLoggedIn() {
		// The value comes from FORUM_LOGGED_IN at initialize() and from later calls to the
		// setters. It is false before initialize().
		return this.mIsForumUserLoggedIn;
	}
	
	/**
	 * will set the user status to "Logged in"
	 */
	public void setUserLoggedIn() {
		// Only the field changes. Nothing is written to the Application pref set, so the next
		// initialize() restores the stored value.
		this.mIsForumUserLoggedIn = true;
	}
	
	/**
	 * will return the forum login id which the user used to login into the servers
	 * @return the stored login id, "0" if none was stored, null before initialize()
	 */
	public String getForumUserLoginId() {
		// The id is kept only in memory. The setter below does not persist it.
		return this.mForumUserLoginId;
	}
	
	/**
	 * will set the forum user Id which was used to login to the servers.
	 * the default value is null.
	 * @param id which will be set for the user
	 */
	public void setForumUserLoginId(String id) {
		// This changes only the field, and the next initialize() overwrites it with the stored
		// FORUM_LOGIN_ID or "0".
		this.mForumUserLoginId = id;
	}
	
	/**
	 * will set the forum users status to "Logged off"
	 */
	public void setUserNotLoggedIn() {
		// Like setUserLoggedIn, this affects only memory until the next initialize() reloads the
		// flag.
		this.mIsForumUserLoggedIn = false;
	}
}
