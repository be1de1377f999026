package com.fenrafen.vidoz.player.xuye.f;

/*
 * This class use to store all shared Preference constant
 * */

public class PrefKeys {
	/**
	 * These key strings are what gets persisted. Renaming one leaves values saved under the old
	 * name unread. The video timer keys are separate from PREF_ENABLE_TIMER, PREF_TIME_COUNTDOWN
	 * (minutes, 0 to 180) and PREF_START_TIME (epoch milliseconds, 0 when off), which the timer
	 * dialog uses.
	 */
	public static final String PREF_VIDEO_START_TIMER = "pref_video_start_timer";
	public static final String PREF_VIDEO_TIME_COUNTDOWN = "pref_video_time_countdown";
	public static final String PREF_PLAYING_TYPE = "pref_playing_type";
	public static final String PREF_BUY_PRO_VERSION = "pref_buy_pro_version";
	public static final String PLAY_LAST_VIDEO = "play_last_video";
	public static final String LAST_VIDEO_PATH = "last_video_path";
	public static final String LAST_VIDEO_TITLE = "last_video_title";
	public static final String LAST_VIDEO_TIME = "last_video_time";
	public static final String PITCH_SPEED = "pitch_speed";
	public static final String TITLE = "title";

	/*
	* stores shared preference of music player shuffle value
	* */
	public static final String PREF_SHUFFLE = "pref_shuffle";

	/*
	* stores shared preference of music player repeat one value
	* */
    public static final String PREF_REPEAT_ONE = "pref_repeat_one";

	/*
	* stores shared preference of music player favorites list
	* */
    public static final String PREF_LIST_FAVORITES = "pref_list_favorites";

	/*
	* stores shared preference of music player history list
	* */
	public static final String PREF_LIST_HISTORY = "pref_list_history";
	/**
	 * Video history is kept under its own key, apart from the music history list.
	 */
	public static final String PREF_LIST_HISTORY_VIDEO = "pref_list_history_video";

	/*
	* stores shared preference of music player timer countdown
	* */
	public static final String PREF_TIME_COUNTDOWN = "pref_time_countdown";

	/*
	* stores shared preference of music player application language
	* */
	public static final String PREF_LANGUAGE = "pref_language";

	/*
	* stores shared preference of music player sort by
	* */
	public static final String PREF_SORT_BY = "pref_sort_by";
	public static final String PREF_SORT_ORDER = "pref_sort_order";

	/*
	* stores shared preference of music player repeat all value
	* */
	public static final String PREF_REPEAT_ALL = "pref_repeat_all";

	/*
	* stores shared preference of player with music song position
	* */
	public static final String SONG_POS = "song_pos";

	/*
	* stores shared preference of player with music song id value
	* */
	public static final String SONG_ID = "song_id";

	/*
	* stores shared preference of player with music song list id value
	* */
	public static final String SONG_LIST_ID = "song_list_id";

	/*
	* stores shared preference of player with music song type value
	* */
	public static final String SONG_TYPE = "song_type";

	/*
	* stores shared preference of music player request code
	* */
	public static final String PREF_REQ_CODE = "pref_req_code";

	/*
	* stores shared preference of music player time countdown start
	* */
	public static final String PREF_START_TIME = "pref_start_time";

	/*
	 * stores shared preference of music player time countdown running
	 * */
	public static final String PREF_ENABLE_TIMER = "pref_enable_timer";

	/*
	* stores shared preference of music player number of song in history list
	* */
	public static final String PREF_NUM_OF_SONG_HISTORY = "pref_num_of_song_history";

	/*
	* stores shared preference of check application is first launch
	* */
    public static final String PREF_FIRST_LAUNCH = "pref_first_launch";

	/*
	* to cancel enable lock screen
	* */
	public static final String PREF_CANCEL_ENABLE_LOCK_SCREEN = "pref_cancel_enable_lock_screen";

	public static final String PATH_FOLDER = "path_folder";
	public static final String VIDEO_PATH = "video_path";
	public static final String VIDEO_NAME = "video_name";
	public static final String PLAYBACK_SPEED = "playback_speed";

	/**
	 * The video timer switch, kept apart from PREF_ENABLE_TIMER.
	 */
	public static final String PREF_ENABLE_VIDEO_TIMER = "pref_enable_video_timer";
}
