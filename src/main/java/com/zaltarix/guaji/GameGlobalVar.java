/*
 * Collects shared constants for the app: status codes returned by TpInputContext methods, storage
 * paths, update and notification request parameters, resource version data, event and action
 * codes, and login result codes. Only apkUpdateURL is mutable; every other field is static final.
 */
package com.zaltarix.guaji;

public class GameGlobalVar {
	
    public static final int S_OK = 0;
    public static final int E_DATA_NULL = -1;
	
	public static final int UPDATE_TIMER = 1;
	public static final int UPDATE_DATAERROR = -1;
    
	public static final String APP_FILE_FULLPATH = "mnt/sdcard/com.zaltarix.guaji/";
	public static final String APP_FILE_NAME = "com.zaltarix.guaji.apk";
	/**
	 * Equals APP_FILE_FULLPATH followed by APP_FILE_NAME, written out as one literal, so changing
	 * either part means changing this value too.
	 */
	public static final String APP_FILE_FULLNAME = "mnt/sdcard/com.zaltarix.guaji/com.zaltarix.guaji.apk";

	public static final String APPVER_KEY = "appver";
	public static final String APPVER_VALUE = "4.3";
	public static final String APPID_KEY = "appid";
	public static final String APPID_VALUE = "zs";
	public static final String PLATFORM_KEY = "platform";
	public static final String PLATFORM_VALUE = "14001";

	/**
	 * Not final, so it can be reassigned at run time. As initialised, its query string ends with
	 * platform=14001&appid=zs, built from the key and value constants above.
	 */
	public static String apkUpdateURL = "http://z.updates.example/daapi.php?"+PLATFORM_KEY+"="+PLATFORM_VALUE+"&"+APPID_KEY+"="+APPID_VALUE;
	/**
	 * Ends with "type=", leaving the type value to be appended.
	 */
	public static final String NOTIFY_URL = "http://www.notify.example/nc_game/game.php?platform=4&appid=3&type=";
		
	public static final String updateUrl = "http://z.updates.example/resapi.php";
	public static final long mTotalSize = 520854551L;
	public static final String RES_VERSION_CODE = "00000081";
	public static final String RES_VERSION_FILE = "res_version.txt";
	public static final String RESPATH = "com.zaltarix.guaji.uc";
	public static final String APP_PAKEAGE = "com.zaltarix.guaji";
	public static final String GAME_NAME = "海贼传奇";
	public static final String CHANNEL_ID = "10106";
	public static final String THIRD_NAME = "gamestudio";
	public static final String OUR_NAME = "gamestudio@14001";
	
	/**
	 * The object identified in Event
	 */
	public static final String   KEY_EVENT = "Event";
	/**
	 * The session id key
	 */
	public static final String   KEY_SESSIONID = "SessionId";

	public static final String TAG = "TpPayPlatform";
	
	public static final String adMid = "14001";
	
	public static final String SERVER_IP = "game.server.example";
	
	public static final int SCALE_BUTTON_CLOSE = 15;
	
	public static final int EVENT_ALARM_REPEATING = 5;
	public static final int EVENT_CLICK = 4;
	public static final int EVENT_NOTICE_CLICK = 6;
	/**
	 * One minute in milliseconds: 60 * 1000 = 60000, held as an int.
	 */
	public static final int TIME_REPEATING_UNIT_MINUTE = 60 * 1000;
	public static final int ACTION_OPEN_POPUP = 1;
	public static final int ACTION_OPEN_BROWSER = 2;
	public static final int ACTION_OPEN_APP = 3;
	public static final String KEY_POSITION = "Position";
	
	/**
	 * The login and submit codes share values: DOWNJOY_AUTO_LOGIN and DOWNJOY_SUBMIT_OK are both
	 * 1, so which kind of code is meant must come from context.
	 */
	public static final int DOWNJOY_AUTO_LOGIN = 1;
	public static final int DOWNJOY_CHANGE_USERID = 2;
	public static final int DOWNJOY_SUBMIT_OK = 1;
	public static final int DOWNJOY_SUBMIT_FAILED = -1;

}
