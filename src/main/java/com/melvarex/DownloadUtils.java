/*
 * Runs an app self-update check. checkUpdate stores the caller's Activity and Handler in static
 * fields, then picks a cached update.xml under the app's storage folder, or downloads a fresh one
 * by form POST when the cache is missing or stale. It parses the XML into a DataSet with the SAX
 * handler DataHandle. The result then flows to updatePackage and updateResource, which report each
 * outcome only by sending message codes from MainActivity to the stored Handler. The other static
 * helpers cover MIME lookup, APK install, chmod, network state, version lookup and notification
 * cancelling.
 */
package com.melvarex;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class DownloadUtils {
	private static final String TAG = "DownloadUtils";
	private static final String UPDATE_SERVER = "http://updates.example/resapi.php";
	/**
	 * These three key/value pairs are the form fields sent with every configuration POST in
	 * getSoftwareWebData.
	 */
	private static final String APPID_KEY = "appid";
	private static final String APPID_VALUE = "zs";
	private static final String PLATFORM_KEY = "platform";
	private static final String PLATFORM_VALUE = "14001";
	private static final String APPVER_KEY = "appver";
	private static final String APPVER_VALUE = "4.3";
	/**
	 * Chunk size for the copy loop in writeToFile.
	 */
	private static final int BUFFER_SIZE = 8192;
	
	/**
	 * Set by checkUpdate; updatePackage and updateResource send all their results through it, so
	 * checkUpdate must run before them.
	 */
	private static Handler mHandler;
	/**
	 * Also set by checkUpdate and read by updatePackage and getCurrenVersionCode; both fail if
	 * they are called while it is still null.
	 */
	static Activity mActivity = null;
	
	/**
	 * Base folder for resource archives; updateResource joins resource names to it with no
	 * separator, so it must end with one.
	 */
	private static final String RES_DIR_PATH = UpdaterGlobalVar.DIR_PATH;
	public static int NOTI_ID = 10000;
	/**
	 * Name of the cached configuration file inside the folder from getFileDirPath.
	 */
	private static String CONFIG_FILE_NAME = "update.xml";
	
	public static void print(String tag, String value) {
		Log.v(tag, value);
	}
	
	// 解決亂碼的url參數編碼問題
	public static String toUtf8String(String s) {
		// Characters 0 to 255 are copied unchanged; any other character is written as its UTF-8
		// bytes, each as %XX. For example, the character U+4E2D gives bytes E4 B8 AD and so
		// becomes "%E4%B8%AD".
		StringBuffer sb = new StringBuffer();
		int c;
		for (int i = 0; i < s.length(); i++) {
			c = s.charAt(i);
			if (c >= 0 && c <= 255) {
				sb.append((char) c);
			} else {
				byte[] b;
				try {
					b = Character.toString((char) c).getBytes("utf-8");
				} catch (Exception ex) {
					b = new byte[0];
				}
				for (int j = 0; j < b.length; j++) {
					int k = b[j];
					// Java bytes are signed, so adding 256 maps -28 back to 228 (E4) before hex
					// formatting.
					if (k < 0) {
						k += 256;
					}
					sb.append("%" + Integer.toHexString(k).toUpperCase());
				}
			}
		}
		return sb.toString();
	}
	
	/*
	 * 指定不同类型文件所对应的MIMEType 解决从selectList()中选中文件后MIMEType返回毛病
	 */
	public static String getMIMEType(File f) {
		String filetype = null;
		// 取得文件名
		String fName = f.getName();
		// 取得扩展名
		String end = fName.substring(fName.lastIndexOf(".") + 1,fName.length()).toLowerCase();
		// The audio, video and image groups return only a top-level type with no subtype; only apk
		// and zip get full MIME types.
		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid") || end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			filetype = "audio";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			filetype = "video";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png") || end.equals("jpeg") || end.equals("bmp")) {
			filetype = "image";
		} else if (end.equals("apk")) {
			filetype = "application/vnd.android.package-archive";
		} else if (end.equals("zip")) {
			filetype = "application/zip";
		} else {
			filetype = "*";
		}
		return filetype;
	}
	
	public static void installFile(File file, Activity activity) {
		// To install apk
		Intent intent = new Intent();
		// Opening the file in a new task lets the installer screen outlive this activity, which is
		// finished and killed just below.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		// 設置intent的file與MimeType
		String type = getMIMEType(file);
		print("filepath", file.getAbsolutePath());
		intent.setDataAndType(Uri.fromFile(file), type);
		activity.startActivity(intent);
		// Finishing the activity and then killing the process means this call does not return to
		// its caller in any useful way.
		activity.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	//获取写文件目录
	public static String getFileDirPath(Context mContext) {
		// The Context argument is unused; the result is DIR_PATH, a separator, a fixed subfolder
		// name and a trailing separator, so callers can append a file name directly.
		StringBuilder outPath = new StringBuilder();
		outPath.append(UpdaterGlobalVar.DIR_PATH).append(File.separator)
		       .append("com.zaltarix.guaji.uc").append(File.separator);
		return outPath.toString();
	}
	
	
	// 该方用于给文件添加可执行权限（其他用户只可读和执行）
	public static void execMethod(String path) {
		String args[] = new String[] { "chmod", "755", path }; 
		try { 
			// The process is started but not waited on, so the mode change may not yet be applied
			// when this returns; failures are only printed.
			Runtime.getRuntime().exec(args); 
		} catch (Throwable e) { 
			e.printStackTrace(); 
		} 
	}
	
	// 判断网络状态，WIFI、2G、3G
	public static boolean checkNetworkIsActive(Context context) {
		boolean mIsNetworkUp = false;
		// Returns false when there is no active network, and otherwise whether that network is
		// reported available.
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			mIsNetworkUp = ni.isAvailable();
		}
		return mIsNetworkUp;
	}
	
	/*
	 * 网络传输数据 XML 文件，采用POST方式获取服务器配置
	 */
	public static DataSet getSoftwareWebData(String webpage, String filepath) {
		Log.i(TAG,"************ getSoftwareWebData() ****************");
		DataSet s = null;
		// 允许在当前线程访问网络
		if (Build.VERSION.SDK_INT > 9) {
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
    	try {
    		DefaultHttpClient httpclient = new DefaultHttpClient();
    		HttpPost httpost = new HttpPost(webpage);
    		
    		HttpParams httpParams = httpost.getParams();
            // Disabling Expect: 100-continue sends the form body at once instead of first waiting
            // for a server go-ahead; connect and read each time out after 20 seconds.
            httpParams.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
            httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
            httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
    		
    		String key[] = {PLATFORM_KEY,APPID_KEY,APPVER_KEY};
    		String value[] = {PLATFORM_VALUE,APPID_VALUE, APPVER_VALUE};
    		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			for(int i=0; i<key.length; i++) {
				nvps.add(new BasicNameValuePair(key[i],value[i]));
			}
    		// The three fields are sent URL-encoded in UTF-8 as platform, appid and appver.
    		httpost.setEntity(new UrlEncodedFormEntity(nvps,HTTP.UTF_8));
    		
    		HttpResponse response = httpclient.execute(httpost);

            InputStream inputStream = response.getEntity().getContent();
            
            // The response is saved to disk first, so the same file serves as the cache that
            // checkConfigAvailable and getDataFromSDCard read later.
            writeToFile(inputStream, filepath);
            
            InputStream fromfileInputStream = new FileInputStream(filepath); 
            
            XMLReader xr;
    		SAXParserFactory factory = SAXParserFactory.newInstance();
    		factory.setNamespaceAware(true);
    		xr = factory.newSAXParser().getXMLReader();
    		DataHandle dataHandle = new DataHandle();
    		InputStreamReader isr = new InputStreamReader(fromfileInputStream,"utf-8");
    		InputSource is = new InputSource(isr);
    		xr.setContentHandler(dataHandle);
    		// Parsing fills the DataHandle, and its DataSet is the result; any network, I/O or
    		// parse exception is printed and null is returned.
    		xr.parse(is);
    		s = dataHandle.getDataSet();
    		
    		return s;
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
        return s;
       
	}
	
	/*
	 * 读取SD 卡文件中的配置信息
	 */
	private static DataSet getDataFromSDCard(String filepath) {
		DataSet s = null;
		try {
	        // Reads the cached file with the same SAX setup as the download path; a missing file
	        // or bad XML is printed and yields null.
	        InputStream mInputStream = new FileInputStream(filepath);   
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        spf.setNamespaceAware(true);
	        SAXParser sp = spf.newSAXParser();
	        XMLReader xr = sp.getXMLReader();
	        DataHandle dataHandle = new DataHandle();
	        InputStreamReader isr = new InputStreamReader(mInputStream, "utf-8");
	        InputSource is = new InputSource(isr);
	        xr.setContentHandler(dataHandle);
	        try {
	        	xr.parse(is);
	        } finally {
	        	// The stream is closed even when parsing throws.
	        	mInputStream.close();
	        }
	        s = dataHandle.getDataSet();
			
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return s;
	}
	
	/*
	 * 用于保存从server 下载的配置文件
	 */
	private static void writeToFile(InputStream inputStream, String filepath) throws IOException {
		FileOutputStream output = null;
		try {
			// 建立配置文件路径
			File outFile = new File(filepath);
			// The parent folders are made only when the file is missing; an existing file is
			// truncated by the stream below and fully rewritten.
			if (!outFile.exists()) {
				outFile.getParentFile().mkdirs();
				outFile.createNewFile();
			}
			
			output = new FileOutputStream(outFile);
			
			byte[] buffer = new byte[BUFFER_SIZE];
			int size = 0;
			// Copies until read returns -1. An IOException during the copy is printed and
			// swallowed, so a partly written file may be left. Only the flush or close in finally
			// can throw to the caller. The input stream is left open.
			while ((size = inputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
				output.write(buffer, 0, size);
			}
			
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			if (output != null) {
				output.flush();
				output.close();
			}
		}
	}
	
	/*
	 * 判断应用程序是否需要更新，这里首先判断的是本地包信息，当前的应用程序是否为最新版本，
	 * 其次进行服务器资源包信息版本的判断，如果本地资源包和服务器上的资源包匹配，做相应的处理
	 */
	public static void checkUpdate(Activity activity, Handler handler) {
		
		// These statics must be set before updatePackage, updateResource or getCurrenVersionCode
		// run.
		mHandler = handler;
		mActivity = activity;
		
		// 建立属于当前游戏的存储路径
		String mConfigDir = getFileDirPath(mActivity);
		
		DataSet mDataSet = null;
		
		// 建立更新配置文件存储路径
		String filepath = new StringBuilder(mConfigDir.trim()).append(CONFIG_FILE_NAME).toString(); 
		
		// A true result means the cache is missing or stale: MainActivity is told a check started
		// and the file is fetched again; otherwise the cached copy is reused.
		if (checkConfigAvailable(filepath)) {
			Log.e(TAG, "mHandler.sendEmptyMessage(MainActivity.UPDATE_CHECK_MSG)");
			mHandler.sendEmptyMessage(MainActivity.UPDATE_CHECK_MSG);
			mDataSet = getSoftwareWebData(UPDATE_SERVER, filepath);
		} else {
			mDataSet = getDataFromSDCard(filepath);
		}
		// 判断配置文件是否读出来;有了服务器的配置信息之后，开始与本地资源信息相对比，做相应的处理
		if (mDataSet != null) {
			// 判断是否有包信息，如果没有包信息，则无法更新，资源依赖于包
			if (mDataSet.getPackageDatas().size() > 0 && mDataSet.getResDatas().size() > 0) {
				// 首先更新包信息
				updatePackage(mDataSet);
			} else {
				// An empty package or resource list is treated like a failed read. The config file
				// is deleted so the next check downloads it again.
				Log.e(TAG, "此版本资源不存在，退出游戏");
				// 通知主页面向用户反馈退出游戏信息
				mHandler.sendEmptyMessage(MainActivity.UPDATE_ERROR_MSG);
				// 删除配置信息文件
				deleteConfigFile(filepath);
			}
		} else {
			Log.e(TAG, "此版本资源不存在，退出游戏");
			// 通知主页面向用户反馈退出游戏信息
			mHandler.sendEmptyMessage(MainActivity.UPDATE_ERROR_MSG);
			// 删除配置信息文件
			deleteConfigFile(filepath);
		}
	}
	
	private static void deleteConfigFile(String filepath) {
		File configFile = new File(filepath);
		// Does nothing when the file is already absent.
		if (configFile.exists()) {
			configFile.delete();
		}
	}
	
	/*
	 * 更新相关包
	 * @param dataset 服务器上配置的相关资源
	 * @return true | false
	 */
	public static boolean updatePackage(DataSet dataSet) {
		
		// 取得包信息
		int size = dataSet.getPackageDatas().size();
		// Walks the package entries for the first whose whitespace-stripped name equals this app's
		// package name. A match is handled, then the break stops the loop. If nothing matches,
		// updateResource runs once on the last pass. With an empty list, neither branch runs.
		for (int i = 0; i < size; i ++) {
			// 取得本地包名
			String packageString = mActivity.getPackageName();
			// 包名与服务器配置相匹配
			if (replaceBlank(dataSet.getPackageDatas().get(i).getName(),"").equals(packageString)) {
				// The local versionCode is 0 if lookup fails. A server version like " 12\n" is
				// stripped to "12"; a non-numeric version throws NumberFormatException to the
				// caller.
				int oldversion = getCurrenVersionCode();
				int newversion = Integer.valueOf(replaceBlank(dataSet.getPackageDatas().get(i).getVersion(),""));
				Log.i(TAG,"*** oldversion = " + oldversion+"  newversion = "+ newversion);
				// When the server is newer (for example 12 over 11), only the package update
				// message is sent and resources are not checked; otherwise resources are checked
				// against the server list.
				if (newversion > oldversion) {
					Log.i(TAG,"Going to update " + dataSet.getPackageDatas().get(i).getName().trim());
					Message msg = new Message();
					msg.what = MainActivity.UPDATE_PACKAPE_MSG;
					msg.obj = dataSet.getPackageDatas().get(i);
					mHandler.sendMessage(msg);
				} else {
					Log.d(TAG,"应用程序已经是最新版本，不需要更新");
					updateResource(dataSet);
				}
			} else {
				Log.e(TAG,"包名与服务器记录不一致");
				// 此时没有包更新，但是有可能资源存在更新；所有包名都不一致时，只处理一次相关需要更新包资源部分
				if (i == size - 1)
					updateResource(dataSet);
				continue;
			}
			break;
		}
		
		// Always returns true; callers learn the outcome only from Handler messages.
		return true;
	}
	
	/*
	 * 更新中间件
	 */
	public void updateLibrary() {
		
	}
	
	/*
	 * 查找本地资源，判断资源是需要下载还是只需解压，并通知主页面处理
	 */
	public static void updateResource(DataSet mDataSet) {
		
		boolean needtoupdate = false;
		
		ArrayList<ResourceData> mDownloadResourceDatas = new ArrayList<ResourceData>();
		ArrayList<ResourceData> mUnzipResourceDatas = new ArrayList<ResourceData>();
		
		if (mDataSet != null) {
		
			if (!mDownloadResourceDatas.isEmpty()) {
				mDownloadResourceDatas.clear();
				mDownloadResourceDatas = mDataSet.getResDatas();
			}
			
			if (!mUnzipResourceDatas.isEmpty()) {
				mUnzipResourceDatas.clear();
				mUnzipResourceDatas = mDataSet.getResDatas();
			}
			
			// Each resource is judged by its sub-files first and by its own archive second.
			int resCount = mDataSet.getResDatas().size();
			
			ResourceData mResourceData;
			String resName;
			int resSize;
			String filepath;
			for (int i = 0; i < resCount; i++) {
				// 为此次资源包
				mResourceData = mDataSet.getResDatas().get(i);
				
				// 取得本资源目录（结果未使用）
				replaceBlank(mResourceData.getDirPath(),"");
				// 取得本资源名
				resName = replaceBlank(mResourceData.getName(),"");
				// 取得本资源大小
				resSize = Integer.valueOf(replaceBlank(mResourceData.getDataSize(),""));
				// 进行本地资源统一验证
				filepath = new StringBuilder(RES_DIR_PATH.trim()).append(resName.trim()).toString();
				
				// 进行子资源验证
				int subResCount = mResourceData.getSubResDatas().size();
				// Starts at 1 and is cleared to 0 by the first sub-file that is missing or has the
				// wrong size; a resource with no sub-entries stays 1 and counts as complete.
				int subResOk = 1;
				for (int j = 0; j < subResCount; j++) {
					SubResourceData mSubResourceData = mResourceData.getSubResDatas().get(j);
					mSubResourceData.printf();
					String subResName = replaceBlank(mSubResourceData.getName(),"");
					int subResSize = Integer.valueOf(replaceBlank(mSubResourceData.getDataSize(),""));
					// Sub-file paths are joined to RES_DIR_PATH with no separator, so sub-resource
					// names are relative to that folder.
					String subResFilePath = new StringBuilder(RES_DIR_PATH).append(subResName).toString();
					if (UpdateUtils.isFileExist(subResFilePath) && UpdateUtils.checkResFileInSize(replaceBlank(subResFilePath,"").trim(), subResSize)) {
						subResOk &= 1;
					} else {
						subResOk &= 0;
						break;
					}
				}
				
				// 只要有一个子资源不符合标准，则返回的subResOk 值为0
				if (subResOk == 0) {
					// 如果本地的资源确实存在，则进行解压
					if (UpdateUtils.isFileExist(filepath) && UpdateUtils.checkResFileInSize(replaceBlank(filepath,"").trim(), resSize)) {
						// 进行文件解压
						Log.e(TAG, "<<<<<< 不需要下载，只需解压 <<<<<<");
						// The archive is present with the expected size, so only extraction is
						// needed; a missing or wrong-sized archive goes to the download list
						// instead.
						mUnzipResourceDatas.add(mResourceData);
					} else {
						Log.e(TAG, " >>>>> 需要下载，只需解压 >>>>>");
						mDownloadResourceDatas.add(mResourceData);
					}
				}
			}
			
			// Both messages can be sent in one call; the unzip message is delayed by one second,
			// while the download message goes out at once.
			if (mDownloadResourceDatas.size() != 0) {
				Message msg = new Message();
				msg.what = MainActivity.UPDATE_RES_DOWNLOAD_MSG;
				msg.obj = mDownloadResourceDatas;
				mHandler.sendMessage(msg);
				Log.e(TAG, " >>>>> 需要下载-------------------->>>>>");
				needtoupdate = true;
			}
			
			if (mUnzipResourceDatas.size() != 0) {
				Message msg = new Message();
				msg.what = MainActivity.UPDATE_RES_UNZIP_MSG;
				msg.obj = mUnzipResourceDatas;
				Log.e(TAG, " >>>>> 需要解压-------------------->>>>>");
				mHandler.sendMessageDelayed(msg,1000);
				needtoupdate = true;
			}
			
			// UPDATE_DONE_MSG is sent only when every resource's sub-files all checked out.
			if (!needtoupdate) {
				mHandler.sendEmptyMessage(MainActivity.UPDATE_DONE_MSG);
			}
		}
	}
	
	// 去除字符串中的空格、回车、换行符、制表符
    public static String replaceBlank(String oldString, String replace) {
    	// With an empty replacement this strips every whitespace character, for example " com.a
    	// \n" becomes "com.a". Because \s* also matches the empty string, a non-empty replacement
    	// is inserted between every character as well.
    	Pattern p = Pattern.compile("\\s*|\t|\r|\n");
        Matcher m = p.matcher(oldString);
        return m.replaceAll(replace);
    }
    
    public static String getCurrenVersion(Activity activity) {
    	// Returns the installed versionName, or an empty string if the lookup throws.
    	String oldversion = "";
    	try {
    		// 获取包管理者
    		PackageManager manager = activity.getPackageManager();
    		// 获取包的信息
    		PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
			oldversion = info.versionName;
			print("oldversion", oldversion);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return oldversion;
    }
    
    public static int getCurrenVersionCode() {
    	// Reads mActivity, so checkUpdate must have run first; returns 0 when the lookup fails,
    	// which makes any positive server version look newer.
    	int code = 0;
    	try {
    		// 获取包管理者
    		PackageManager manager = mActivity.getPackageManager();
    		// 获取包的信息
    		PackageInfo info = manager.getPackageInfo(mActivity.getPackageName(), 0);
			code = info.versionCode;
			print("oldversion code", String.valueOf(code));
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return code;
    }
    
	// 取消通知
	public static void notificationCancel(Context activity, int swid) {
		// 获取通知管理者
		NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification with the given id, such as NOTI_ID, if it is showing.
		notificationManager.cancel(swid);
	}
	
	/*
	 * 判断配置文件是否可用，判断方式如下：
	 * 1、检查文件是否存在
	 * 2、检查文件存在时间是否已经超出一定的时限（时限之内，采用本地文件）
	 * @param filepath 更新配置文件路径
	 * @return true | false
	 */
	private static boolean checkConfigAvailable(String filepath) {
		// True means the file must be fetched again. That holds when it is missing, or was last
		// modified on another calendar day. It also holds when its hour is more than two below the
		// current hour. For example, a file modified at 9 is stale at 12 (9 < 10), one modified at
		// 10 is not. The hour fields use the default time zone.
		boolean isOurOfDate = false;
		if (UpdateUtils.isFileExist(filepath)) {
			File configFile = new File(filepath);
			long modifiedtime = configFile.lastModified();
			
			Date modifiedDate = new Date(modifiedtime);
			Date currentDate = getCurrentDate();
			
			int modifiedYear = modifiedDate.getYear();
			int modifiedMonth = modifiedDate.getMonth();
			int modifiedDay = modifiedDate.getDate();
			int modifiedHours = modifiedDate.getHours();
			
			int curYear = currentDate.getYear();
			int curMonth = currentDate.getMonth();
			int curDay = currentDate.getDate();
			int curHours = currentDate.getHours();
			
			// checking for config file out of date
			if (modifiedYear != curYear || modifiedMonth != curMonth || modifiedDay != curDay || 
					modifiedHours < (curHours-2)) {
				isOurOfDate = true;
			}
		} else {
			isOurOfDate = true;
		}
		return isOurOfDate;
	}
	
	/*
	 * 取得当前系统时间
	 * @return type Date
	 */
	private static Date getCurrentDate() {
		// Current system time in the default time zone, compared field by field with the file's
		// modification time.
		return Calendar.getInstance().getTime();
	}
	
}
