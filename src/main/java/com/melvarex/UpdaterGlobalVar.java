/*
 * Constants shared across the updater: a timeout value, the config file name, the external storage
 * root path, two Chinese text messages and a set of coordinate and text-size integers.
 */
package com.melvarex;

import android.os.Environment;

import java.io.File;

public class UpdaterGlobalVar {
	
	public final static int NET_TINE_OUT = 30000;
	
	public final static String CONFIG_FILE_NAME = "update.xml";

	/**
	 * Evaluated once when the class loads and ends with a separator, so callers can append a file
	 * name directly.
	 */
	public static final String DIR_PATH = Environment.getExternalStorageDirectory().getPath()+File.separator;
	
	/**
	 * This message and the next are long Chinese text constants.
	 */
	public static final String TISHI1_NAME = "亲，发现你还没下载《神之战》的最新资源哦！资源包不小，建议您使用WIFI下载，下载支持断点续传，您也可以通过电脑快速下载资源包。请耐心等待，精彩即将开始...";
	public static final String TISHI2_NAME = "为了提升解压速度，对资源包进行了分解，请登陆官方网址下载压缩包,下载地址： http://downloads.example/resources.php \n下载完后所有压缩包（无需解压）存放到手机SD卡的根目录下，再运行游戏就会自动找到资源包了，如果找不到资源包请检查资源包的位置是否正确，赶快打开下载吧！";
	/**
	 * These coordinate and size values are used as they stand.
	 */
	public static final int X_LOCATION = 248;
	public static final int Y_LOCATION = 650;
	public static final int TEXT_X_LOCATION = 380;
	public static final int TEXT_Y_LOCATION = 700;
	public static final int CIRCLE_X_LOCATION = 550;
	public static final int CIRCLE_Y_LOCATION = 350;
	public static final int TEXT_SIZE = 30;
}
