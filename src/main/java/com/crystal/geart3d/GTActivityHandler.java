/*
 * Runs on the Android UI thread as the bridge that turns numbered messages from the native game
 * layer into Android widgets and platform actions. Each message's what is an ordinal of MESSAGE,
 * and handleMessage routes it to a handler method. Some handlers build, move, restyle or remove
 * text fields and picker dialogs, stored in mUIObjectMap under a key chosen by native code. Others
 * create, show and release up to two web views over the game layout. Results go back two ways:
 * user actions are queued onto the GL view's thread as byte-encoded events for nativeOnEvent,
 * while query messages write into mSharedData and notify mLock so a thread waiting on getLock can
 * read the answer. The update notice and new-version checks run on new threads and post their
 * callbacks back through this handler.
 */
package com.crystal.geart3d;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.crystal.geart3d.GTNativeInterface.InputData;
import com.crystal.geart3d.GTNativeInterface.WebViewData;
import com.zaltarix.guaji.GameActivity;
import com.zaltarix.guaji.GameGlobalVar;
import com.zaltarix.guaji.TpInputContext;
import com.zaltarix.guaji.UpdateManager;
import com.zaltarix.guaji.uc.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class GTActivityHandler extends Handler {
	
	/**
	 * Order matters: handleMessage decodes msg.what with values()[msg.what], so senders must use
	 * these ordinals, and inserting or reordering a constant shifts every later message.
	 */
	public enum MESSAGE {
		MESSAGE_POP_ALERT_VIEW,
		MESSAGE_TEXT_FIELD_CREATE_ONLY, 
		MESSAGE_TEXT_FIELD_SET_RECT,
		MESSAGE_TEXT_FIELD_CAN_CREATE, 
		MESSAGE_TEXT_FIELD_CREATE,
        MESSAGE_TEXT_FIELD_RELEASE, 
        MESSAGE_TEXT_FIELD_HIDE, 
        MESSAGE_TEXT_FIELD_EDIT,
        MESSAGE_TEXT_FIELD_SET_TEXT_COLOR, 
        MESSAGE_TEXT_FIELD_SET_BACKGROUND_COLOR,
        MESSAGE_TEXT_FIELD_SET_FONT_SIZE, 
        MESSAGE_TEXT_FIELD_SET_TEXT, 
        MESSAGE_TEXT_FIELD_SET_POSITION,
        MESSAGE_TEXT_FIELD_IS_EDITING, 
        MESSAGE_TEXT_FIELD_GET_TEXT, 
        MESSAGE_TEXT_FIELD_SET_SECURE_TEXT_ENTRY,
        MESSAGE_PICKER_VIEW_CREATE, 
        MESSAGE_PICKER_VIEW_RELEASE, 
        MESSAGE_PICKER_VIEW_HIDE, 
        MESSAGE_PICKER_VIEW_SELECT,
        MESSAGE_PICKER_VIEW_SELECTED,
        MESSAGE_PAY_IN_DOWNJOY,
        MESSAGE_LOGIN_DOWNJOY,
        MESSAGE_LOGIN,
        MESSAGE_LOGOUT,
        MESSAGE_DOWNLOAD_NEWVIRSION,
        MESSAGE_PLATFORM_CHECK_VIRSION,
        MESSAGE_SHOW_INPUTWINDOW, 
        MESSAGE_SHOW_UPDATE_NOTICE,
        MESSAGE_ENTER_PLATFORM_CENTER,
        MESSAGE_WEBVIEW_CREATE,
        MESSAGE_NOTIFYWEBVIEW_CREATE,
        MESSAGE_WEBVIEW_SHOW,
        MESSAGE_WEBVIEW_HIDE,
        MESSAGE_WEBVIEW_RELEASE,
        MESSAGE_GET_COPYCONTENT,
        MESSAGE_END
	};
	
	/**
	 * Public static copy of the context given to the most recently constructed handler, set in the
	 * constructor, so it is reachable without a handler instance.
	 */
	public static Context sContext;
	private final Context mContext;
	private final GTGLSurfaceView mView;
	private final RelativeLayout mLayout;
	private final GTNativeInterface mNativeInterface;
	/**
	 * Holds widgets by integer key: GTTextField instances from the text field messages and
	 * AlertDialog instances from the picker messages share one key space, so each handler casts
	 * the entry to the type it expects.
	 */
	private final SparseArray<Object> mUIObjectMap;
	/**
	 * Return slot for the synchronous query messages: the keys editing, text and selected are
	 * written here just before mLock is notified.
	 */
	private final Bundle mSharedData;
	/**
	 * Monitor a waiting thread blocks on; the query handlers call notify on it after filling
	 * mSharedData, which wakes one waiter.
	 */
	private final Object mLock;
	/**
	 * Starts false and becomes true after handleMessage has run once; nothing shown resets it.
	 */
	private boolean mCanBeWait;
	
	/**
	 * Two web view slots: creation fills mWebView first and uses mWebView2 once the first is
	 * taken, while show, hide and release act on both.
	 */
	public WebView mWebView = null;
	public WebView mWebView2 = null;
	/**
	 * Base default font size for web views, scaled by the square root of the vertical zoom in both
	 * create methods.
	 */
	private final int TEXTSIZE = 13; 
	
	/**
	 * Set when a version check succeeds; each later successful check replaces it.
	 */
	private UpdateManager mUpdateManager;
	
	public GTActivityHandler(Context context, GTGLSurfaceView view, GTNativeInterface NativeInterface, RelativeLayout layout) {
	    mContext = context;
	    sContext = mContext;
	    mView = view;
	    mLayout = layout;
	    mNativeInterface = NativeInterface;
	    mUIObjectMap = new SparseArray<Object>();
	    mSharedData = new Bundle();
        mLock = new Object();
        mCanBeWait = false;
	}
	
    public SparseArray<Object> getUIObjectMap() {
        return mUIObjectMap;
    }
    
    public Bundle getSharedData() {
        return mSharedData;
    }
    
    public synchronized Object getLock() {
        return mLock;
    }
    
    /**
     * Reports whether handleMessage has completed at least once.
     */
    public boolean canBeWait() {
        return mCanBeWait;
    }
    
	public void handleMessage(Message msg) {
		// msg.what must be a MESSAGE ordinal, and any value past the last constant throws
		// ArrayIndexOutOfBoundsException. Constants with no case below, such as
		// MESSAGE_TEXT_FIELD_CAN_CREATE, only reach the flag update at the end.
		MESSAGE what = MESSAGE.values()[msg.what];

		switch(what) {
        case MESSAGE_POP_ALERT_VIEW:
            onMessagePopAlertView(msg);
            break;
		case MESSAGE_TEXT_FIELD_CREATE_ONLY:
			onMessageTextFieldCreateOnly(msg);
			break;
		case MESSAGE_TEXT_FIELD_SET_RECT:
			onMessageTextFieldSetRect(msg);
			break;
		case MESSAGE_TEXT_FIELD_CREATE:
			onMessageTextFieldCreate(msg);
			break;
		case MESSAGE_TEXT_FIELD_RELEASE:
			onMessageTextFieldRelease(msg);
			break;
		case MESSAGE_TEXT_FIELD_HIDE:
			onMessageTextFieldHide(msg);
			break;
		case MESSAGE_TEXT_FIELD_EDIT:
			onMessageTextFieldEdit(msg);
			break;
		case MESSAGE_TEXT_FIELD_SET_TEXT_COLOR:
			onMessageTextFieldSetTextColor(msg);
			break;
		case MESSAGE_TEXT_FIELD_SET_BACKGROUND_COLOR:
		    onMessageTextFieldSetBackgroundColor(msg);
		    break;
		case MESSAGE_TEXT_FIELD_SET_FONT_SIZE:
			onMessageTextFieldSetFontSize(msg);
			break;
		case MESSAGE_TEXT_FIELD_SET_TEXT:
			onMessageTextFieldSetText(msg);
			break;
		case MESSAGE_TEXT_FIELD_SET_POSITION:
			onMessageTextFieldSetPosition(msg);
			break;
		case MESSAGE_TEXT_FIELD_IS_EDITING:
			onMessageTextFieldIsEditing(msg);
			break;
		case MESSAGE_TEXT_FIELD_GET_TEXT:
			onMessageTextFieldGetText(msg);
			break;
        case MESSAGE_TEXT_FIELD_SET_SECURE_TEXT_ENTRY:
            onMessageTextFieldSetSecureTextEntry(msg);
            break;
        case MESSAGE_PICKER_VIEW_CREATE:
            onMessagePickerViewCreate(msg);
            break;
        case MESSAGE_PICKER_VIEW_RELEASE:
            onMessagePickerViewRelease(msg);
            break;
        case MESSAGE_PICKER_VIEW_HIDE:
            onMessagePickerViewHide(msg);
            break;
        case MESSAGE_PICKER_VIEW_SELECT:
            onMessagePickerViewSelect(msg);
            break;
        case MESSAGE_PICKER_VIEW_SELECTED:
            onMessagePickerViewSelected(msg);
            break;
    	case MESSAGE_LOGIN:
    	    // The context is cast to GameActivity, so the handler must be built with that activity
    	    // for the login and logout messages to work.
    	    Log.i("cp", "GTActivityHandle MESSAGE_LOGIN");
    		((GameActivity)mContext).sdkInit();
    		break;
    	case MESSAGE_LOGOUT:
    	    Log.i("cp", "GTActivityHandle MESSAGE_LOGOUT");
    	    ((GameActivity)mContext).sdkLogout();
    		break;
        // Each message starts a fresh worker thread, and the version result comes back to this
        // handler through post.
        case MESSAGE_DOWNLOAD_NEWVIRSION:
            // 网络请求不能在UI线程中进行
            new Thread(new Runnable() {
                public void run() {
                    DownloadNewVirsion();
                }
            }).start();
            break;
        case MESSAGE_SHOW_INPUTWINDOW:
                // msg.obj must carry an InputData holding the initial text, the maximum length and
                // the multi-line flag.
                InputData inputData = (InputData)msg.obj;
                ShowFullSceenInputMethodWindow(inputData.strInit,inputData.nLength,inputData.bMulLine);
        	break;
        case MESSAGE_GET_COPYCONTENT:
        	GetCopycontent();
        	break;
        case MESSAGE_SHOW_UPDATE_NOTICE:
        	{
        		// 网络请求不能在UI线程中进行
        		new Thread(new Runnable() {
        			public void run() {
        				getUpdateNoticeId();
        			}
        		}).start();
        	}
        	break;
        case MESSAGE_WEBVIEW_CREATE:
        {
	        	// msg.obj carries a WebViewData; its url and its rectangle, in 960x640 design
	        	// units, are used here.
	        	WebViewData webData = (WebViewData)msg.obj;
				if( mWebView == null )
				{
					mWebView = CreatWebView( webData.url, webData.x, webData.y, webData.width, webData.height );
				}
				else
				{
					mWebView2 = CreatWebView( webData.url, webData.x, webData.y, webData.width, webData.height );
				}
        }
			break;
        case MESSAGE_NOTIFYWEBVIEW_CREATE:
        {
	        	// Same slot choice as above, but for notice pages, whose rectangle is in 1136x640
	        	// design units and whose URL is built from type and serverNum.
	        	WebViewData webData = (WebViewData)msg.obj;
				if( mWebView == null )
				{
					mWebView = CreatNotifyWebView( webData.x, webData.y, webData.width, webData.height, webData.type, webData.serverNum );
				}
				else
				{
					mWebView2 = CreatNotifyWebView( webData.x, webData.y, webData.width, webData.height, webData.type, webData.serverNum );
				}
        }
			break;
        case MESSAGE_WEBVIEW_SHOW:
        	{
				ShowWebView();
        	}
			break;
        case MESSAGE_WEBVIEW_HIDE:
        	{
				HideWebView();
        	}
			break;
        case MESSAGE_WEBVIEW_RELEASE:
            {
				ReleaseWebView();
            }
			break;
        }
		// Runs after every message, so the flag flips on the first one whatever its type.
		if(mCanBeWait == false) {
		    mCanBeWait = true;
		}
	}
	
	@SuppressLint("NewApi")
	void GetCopycontent() {
		String tempString;
		// Reads the clipboard through the legacy getText call; a null result is sent to native as
		// an empty string.
		ClipboardManager clipboard = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		
		if (clipboard.getText() != null) {
			tempString = clipboard.getText().toString();
		} else {
			tempString = "";
		}
		
		mNativeInterface.nativeGetCopycontent(tempString);
		Log.v("LEO","11111=="+tempString);
	}
	
	public WebView CreatWebView( String url, int x, int y, int width, int height )
	{
        // Each axis is scaled on its own, so the rectangle stretches when the screen is not 3:2.
        // On a 1920x1080 screen, width 480 and height 320 become 960 and 540, and x 100 and y 64
        // become 200 and 108.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int Ledwidth = dm.widthPixels;
        int Ledheight = dm.heightPixels;
        // Scale from the 960x640 design resolution to the screen
        int width_1 = width * Ledwidth / 960;
		int height_1 = height * Ledheight / 640;
		int x_1 = x * Ledwidth/960;
		int y_1 = y * Ledheight/640;

        // zoomY is the vertical scale factor; the font follows its square root, so text grows more
        // slowly than the box.
        float zoomY = (float)height_1/height;
        Log.e("whq","zoomY = " + zoomY);
        WebView webView = new WebView(mContext);
        WebSettings webSettings = webView.getSettings();
        // With height 320 scaled to 540, zoomY is 1.6875 and its root about 1.299, so the font
        // size is (int)(13 * 1.299) = 16.
        int size = (int)(TEXTSIZE*Math.sqrt(zoomY));
        webSettings.setDefaultFontSize(size);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
        webView.setHorizontalScrollBarEnabled(false);//水平不显示小方块
        webView.setVerticalScrollBarEnabled(true);
        webView.loadUrl(url);
        // Color 0 is fully transparent, so only the page content covers the layout behind it.
        webView.setBackgroundColor(0);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width_1,  height_1);
        Log.e("whq","Ledheight = " + Ledheight);
        Log.e("whq","Ledwidth = " + Ledwidth);

        // Right and bottom margins are the leftover screen space, so all four margins pin the
        // view; with the numbers above, the right margin is 1920 - 200 - 960 = 760.
        params.setMargins(x_1, y_1,
        		Ledwidth - x_1 - width_1, Ledheight - y_1 - height_1);
        webView.setLayoutParams(params);
        
        // The view is added above the layout's existing children and stays there until
        // ReleaseWebView removes it.
        mLayout.addView(webView);
        
        return webView;
	}
	
	/**
	 * Runs off the UI thread. Fetches the response body with 5 second connect and read timeouts,
	 * joins lines without separators, then parses the trimmed body as an integer notice id.
	 */
	public void getUpdateNoticeId()
	{
		String http = "http://www.gamevendor.example/nc_game/android_sz.php";
		String result="";
		
		try{
		    URL url = new URL(http);   
		    URLConnection con = url.openConnection();   
		    con.setConnectTimeout(5000);   
		    con.setReadTimeout(5000);   
		    con.connect();
		    
		    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));   
		     String line = "";   
		     while ((line = in.readLine()) != null){   
	            result += line;  
	            Log.i("ju", result);
	           
		     }   
		     in.close();   
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// An empty body sends no callback, and a body that is not a whole integer after trimming
		// is caught below and likewise sends nothing.
		if( !result.equals("") )
		{
			Log.i("ju", "getUpdateNoticeId::id == " + result);
			
			try {
				final int id = Integer.valueOf(result.trim());
				// 回调在UI线程中进行
				post(new Runnable() {
					public void run() {
						mNativeInterface.nativeUpdateNoticeCallback( id );
					}
				});
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Unlike CreatWebView, both axes use one scale factor, which keeps the design area's aspect
	 * ratio.
	 */
	public WebView CreatNotifyWebView( int x, int y, int width, int height , int type, int serverNum)
	{
		Log.d("LEO","x="+x+"y="+y+"w="+width+"h="+height+"type="+type);
        String url = "http://www.gamevendor.example/nc_game/game.php?platform=4&appid=3&type=" + Integer.toString(type) + "&language=1&apptype=3&servernum=" + Integer.toString(serverNum);
        Log.i("Notify Url == ", url);

        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int Ledwidth = dm.widthPixels;
        int Ledheight = dm.heightPixels;
        
        int new_width = 0;
        int new_height = 0;
        int new_Xpos = 0;
        int new_Ypos = 0;
        // Fit the 1136x640 design area into the screen, centering along the longer side
        float rate_real=dm.widthPixels/(float)dm.heightPixels;
        // The screen is at least as wide as 1136:640 (1.775), so height sets the scale. On
        // 2340x1080 (ratio 2.167), a full-width 1136 box becomes 1917 pixels wide and x is shifted
        // by (2340 - 1917) / 2 = 211.
        if( rate_real >= 1136/640.0f )
        {
    		new_Xpos = x * dm.heightPixels/640;
    		new_Ypos = y * dm.heightPixels/640;
    		new_width = width * dm.heightPixels/640;
    		new_height = height * dm.heightPixels/640;
    		int temp = dm.heightPixels * 1136/640;
    		new_Xpos += (dm.widthPixels - temp)/2;
        }
        else
        {
    		// Narrower screens scale by width instead: on 1024x768 the design height maps to 1024
    		// * 640 / 1136 = 576 pixels, so y is shifted by (768 - 576) / 2 = 96.
    		new_Xpos = x * dm.widthPixels/1136;
    		new_Ypos = y * dm.widthPixels/1136;
    		new_width = width * dm.widthPixels/1136;
    		new_height = height * dm.widthPixels/1136;
    		int temp = dm.widthPixels * 640/1136;
    		new_Ypos += (dm.heightPixels - temp)/2;
        	
        }

        // Same font rule as CreatWebView, using this method's uniform scale.
        float zoomY2 = (float)new_height/height;
        Log.e("whq","zoomY = " + zoomY2);
        WebView webView = new WebView(mContext);
        WebSettings webSettings = webView.getSettings();
        int size = (int)(TEXTSIZE*Math.sqrt(zoomY2));
        webSettings.setDefaultFontSize(size);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
        webView.setHorizontalScrollBarEnabled(false);//水平不显示小方块
        webView.setVerticalScrollBarEnabled(true);
        webView.loadUrl(url);
        webView.setBackgroundColor(0);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(new_width,  new_height);
        Log.e("whq","Ledheight = " + Ledheight);
        Log.e("whq","Ledwidth = " + Ledwidth);
        // Margins on all four sides place the view in the computed rectangle within the full
        // display.
        params.setMargins(new_Xpos, new_Ypos,
        		Ledwidth - new_Xpos - new_width, Ledheight - new_Ypos - new_height);
        webView.setLayoutParams(params);
        
        mLayout.addView(webView);
        
        return webView;
	}
	
	public void ShowWebView()
	{
		Log.e("whq","ShowWebView");
		// Each slot is checked for null, so the call does nothing when no web view exists.
		if( mWebView != null )
			mWebView.setVisibility(View.VISIBLE);
		if( mWebView2 != null )
			mWebView2.setVisibility(View.VISIBLE);
	}
	public void HideWebView()
	{
		Log.e("whq","HideWebView");
		// INVISIBLE keeps the views in the layout with their pages loaded; only ReleaseWebView
		// frees them.
		if( mWebView != null )
		{
			mWebView.setVisibility(View.INVISIBLE);
		}
		if( mWebView2 != null )
		{
			mWebView2.setVisibility(View.INVISIBLE);
		}
	}
	public void ReleaseWebView()
	{
		Log.e("whq","ReleaseWebView");
		// Hides, detaches and destroys each existing view, then clears its slot so the next create
		// fills mWebView again.
		if( mWebView != null )
		{
			mWebView.setVisibility(View.INVISIBLE);
			mLayout.removeView(mWebView);
			mWebView.destroy();
			mWebView = null;
		}
		if( mWebView2 != null )
		{
			mWebView2.setVisibility(View.INVISIBLE);
			mLayout.removeView(mWebView2);
			mWebView2.destroy();
			mWebView2 = null;
		}
	}
	
	/**
	 * Field separator that the version check splits its response on.
	 */
	String strGap = String.valueOf((char)0x06);
	/**
	 * Input helper shared by every MESSAGE_SHOW_INPUTWINDOW request.
	 */
	public TpInputContext input = new TpInputContext();
	SharedPreferences settings;
	final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Runs on the worker thread started in handleMessage. On an HTTP 200 reply the body is split
	 * on strGap, and its first field goes to a new UpdateManager as the APK URL; any other status
	 * is only logged. Always returns 0.
	 */
	private int DownloadNewVirsion()
	{
		      HttpClient httpclient = new DefaultHttpClient();
		      HttpGet httpGet = new HttpGet(GameGlobalVar.apkUpdateURL);

		      try {
		        HttpResponse response = httpclient.execute(httpGet);
		        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
		          String strResult = EntityUtils.toString(response.getEntity());
		          Log.i("TpPayPlatform", strResult);
		          if( strResult != null )
			      {
		        	  final String[] strAryResult = strResult.split(strGap);
		        	  // 更新对话框回到UI线程显示
		        	  post(new Runnable() {
		        		  public void run() {
		        			  // Each successful check creates a new UpdateManager and overwrites
		        			  // mUpdateManager.
		        			  mUpdateManager = new UpdateManager(mContext);
		        			  mUpdateManager.SetApkUrl(strAryResult[0]);
		        			  mUpdateManager.checkUpdateInfo();
		        		  }
		        	  });
			      }
		        }
		        else
		        {
	        		Log.i("TpPayPlatform", "Error Response" + response.getStatusLine().toString()); 
		        }

		      } catch (ClientProtocolException e){
		        e.printStackTrace();
		      } catch (IOException e){
		        e.printStackTrace();
		      }

		    return 0;
	}
	
	/**
	 * Queues the APK download with DownloadManager to a fixed file, then registers a receiver that
	 * opens that file in the package installer once the matching download completes. Always
	 * returns 0.
	 */
	private int StartDownloadApk(String strUrl)
	{
		DownloadManager downloadManager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(strUrl);
		Request request = new Request(uri);

		request.setTitle(mContext.getResources().getString(R.string.gl2jni_activity));
		request.setDescription(mContext.getResources().getString(R.string.gl2jni_downloading));
		final File f = new File("mnt/sdcard/com.zaltarix.guaji/com.zaltarix.guaji.apk");
		request.setDestinationUri(Uri.fromFile(f));
        long myDownloadReference = downloadManager.enqueue(request);
       
        // Launch the installer once this download has finished
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	// Broadcasts for other downloads carry different ids, and a missing id reads as
            	// -1, so only this request's completion starts the installer.
            	long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                if (myDownloadReference == reference) {
                	Intent intent2 = new Intent(Intent.ACTION_VIEW);
                	Uri apk_uri = Uri.fromFile(f);
                	// The package-archive MIME type makes ACTION_VIEW resolve to the system
                	// installer.
                	intent2.setDataAndType(apk_uri, "application/vnd.android.package-archive");
                	intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                	mContext.startActivity(intent2);
                }
            }
        };

        mContext.registerReceiver(receiver, filter);
        	
		return 0;
	}
	
	/**
	 * bMulLine is inverted before being passed, so the fourth argument is true for single-line
	 * input.
	 */
	private int ShowFullSceenInputMethodWindow(String strInit, int nLength, boolean bMulLine) {
		input.ShowInApp(mContext, strInit, nLength, !bMulLine, mNativeInterface,mView);
		return 0;
	}
	
	private void onMessagePopAlertView(Message msg) {
        // strs must hold at least a title and a message. Entries 2, 3 and 4 become the negative,
        // neutral and positive buttons, each added only if the one before it was, so three labels
        // give negative and neutral only.
        String[] strs = msg.getData().getStringArray("strs");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        dialogBuilder.setTitle(strs[0]);
        dialogBuilder.setMessage(strs[1]);
        // Not cancelable, so back presses and outside touches never close it.
        dialogBuilder.setCancelable(false);
        OnClickListener clickListener = new OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	
            	int index;
            	
                // Button constants map to 0, 1 and 2 in the order the labels were read from strs;
                // for example, tapping the button labelled strs[3] sends 1.
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                	index = 0;
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                	index = 1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                	index = 2;
                    break;
                default:
                	index = 0;
                }
                
                final int i = index;
                
                // queueEvent runs the callback on the GL view's thread. The 8-byte payload is the
                // ALERT_CALLBACK event ordinal followed by the index, both as big-endian ints.
                mView.queueEvent(new Runnable(){
                    public void run() {
                        ByteBuffer buffer = ByteBuffer.allocate(8);
                        buffer.putInt(GTEvent.EVENT_TYPE.EVENT_TYPE_ALERT_CALLBACK.ordinal());
                        buffer.putInt(i);
                        mNativeInterface.nativeOnEvent(buffer.array());
                    }});
                
            }
        };
        if(strs.length > 2) {
            dialogBuilder.setNegativeButton(strs[2], clickListener);
            if(strs.length > 3) {
                dialogBuilder.setNeutralButton(strs[3], clickListener);
                if(strs.length > 4) {
                    dialogBuilder.setPositiveButton(strs[4], clickListener);
                }
            }
        }
        dialogBuilder.show();
	}
	
	/**
	 * Builds a bare text field with no layout params; its size and position come from a later
	 * MESSAGE_TEXT_FIELD_SET_RECT.
	 */
	private void onMessageTextFieldCreateOnly(Message msg) {
		Bundle data = msg.getData();
		final int key = data.getInt("key");
		final boolean multiLine =  data.getBoolean("multiLine");
		GTTextField editText = new GTTextField(mContext);
		// NO_EXTRACT_UI keeps the keyboard out of full-screen extract mode, so editing happens in
		// the field itself.
		editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		editText.setPadding(0, 0, 0, 0);
		editText.setBackgroundColor(Color.TRANSPARENT);
		editText.setSingleLine(!multiLine);
        editText.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                GTTextField view = (GTTextField)v;
                if(!view.isEditing()) {
                    view.edit(true);
                }
                return false;
            }
        });
        editText.setOnKeyListener(new OnKeyListener() {
            
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back ends edit mode but returns false, so the key still goes through normal
                // handling.
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    GTTextField view = (GTTextField)v;
                    if(view.isEditing()) {
                        view.edit(false);
                    }
                }
                return false;
            }
        });
		mLayout.addView(editText);
		// append stores the field under the native key; an existing entry with that key is
		// replaced.
		mUIObjectMap.append(key, editText);
	}
	
	private void onMessageTextFieldSetRect(Message msg) {
        Bundle data = msg.getData();
        final int key = data.getInt("key");
        // Coordinates arrive as floats and are truncated, so 10.9 becomes 10; the rectangle is
        // anchored to the layout's top-left through the left and top margins only.
        final int x = (int)data.getFloat("x");
        final int y = (int)data.getFloat("y");
        final int w = (int)data.getFloat("w");
        final int h = (int)data.getFloat("h");
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(w, h);
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        p.setMargins(x, y, 0, 0);
        // The key must already exist from a create message; a missing key gives null, and
        // setLayoutParams then throws.
        EditText editText = (EditText) mUIObjectMap.get(key);
        editText.setLayoutParams(p);
    }
	
	/**
	 * Creates and places the field in one step from integer coordinates. Keyboard type,
	 * single-line mode and centering are chosen by comparing the sent ints with GTTextField enum
	 * ordinals.
	 */
	private void onMessageTextFieldCreate(Message msg) {
		Bundle data = msg.getData();
		final int key = data.getInt("key");
		final int x = data.getInt("x");
		final int y = data.getInt("y");
		final int w = data.getInt("w");
		final int h = data.getInt("h");
		final int keyboard_type = data.getInt("keyboard_type");
		final int line_type = data.getInt("line_type");
		final int alignment = data.getInt("alignment");
		GTTextField editText = new GTTextField(mContext);
		editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		editText.setPadding(0, 0, 0, 0);
		// Only number and phone pads change the input type; any other keyboard_type keeps the
		// EditText default.
		if(keyboard_type == GTTextField.KEYBOARD_TYPE.KEYBOARD_TYPE_NUMBER_PAD.ordinal()) {
		    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else if(keyboard_type == GTTextField.KEYBOARD_TYPE.KEYBOARD_TYPE_PHONE_PAD.ordinal()) {
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
		}
		// Only TYPE_FIELD forces single-line and only ALIGNMENT_CENTER changes gravity; other
		// values keep the defaults.
		if(line_type == GTTextField.TYPE.TYPE_FIELD.ordinal()) {
		    editText.setSingleLine();
		}
		if(alignment == GTTextField.ALIGNMENT.ALIGNMENT_CENTER.ordinal()) {
		    editText.setGravity(android.view.Gravity.CENTER);
		}
        editText.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                GTTextField view = (GTTextField)v;
                if(!view.isEditing()) {
                    view.edit(true);
                }
                return false;
            }
        });
        editText.setOnKeyListener(new OnKeyListener() {
            
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    GTTextField view = (GTTextField)v;
                    if(view.isEditing()) {
                        view.edit(false);
                    }
                }
                return false;
            }
        });
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(w, h);
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        p.setMargins(x, y, 0, 0);
		mLayout.addView(editText, p);
		mUIObjectMap.append(key, editText);
	}
	
	private void onMessageTextFieldRelease(Message msg) {
		int key = msg.getData().getInt("key");
		EditText editText = (EditText) mUIObjectMap.get(key);
		// Detaches the view and frees the key, so a later create can reuse it.
		mLayout.removeView(editText);
		mUIObjectMap.delete(key);
	}
	
	private void onMessageTextFieldHide(Message msg) {
        Bundle data = msg.getData();
        int key = data.getInt("key");
        boolean hide = data.getBoolean("hide");
        EditText editText = (EditText) mUIObjectMap.get(key);
        // INVISIBLE keeps the field's space in the layout and its text.
        editText.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
	}
	
	private void onMessageTextFieldEdit(Message msg) {
		Bundle data = msg.getData();
		int key = data.getInt("key");
		boolean edit = data.getBoolean("edit"); 
		GTTextField editText = (GTTextField) mUIObjectMap.get(key);
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE); 
		// When showing, focus comes first so the soft keyboard has a target, then SHOW_FORCED,
		// then the field's own edit flag; hiding clears focus and uses the application window
		// token.
		if(edit) {
			editText.requestFocus();
		    imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
		    editText.edit(true);
		} else {
		    editText.clearFocus();
		    imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
		    editText.edit(false);
		}
	}
	
	private void onMessageTextFieldSetTextColor(Message msg) {
		Bundle data = msg.getData();
		int key = data.getInt("key");
		int RGBA8 = data.getInt("RGBA8");
		EditText editText = (EditText) mUIObjectMap.get(key);
		// The input packs red in the top byte and alpha in the low byte, while Color.argb takes
		// alpha first, so 0xFF000080 becomes alpha 128, red 255, green 0, blue 0. The >>> shift
		// keeps red positive when the top bit is set.
		editText.setTextColor(Color.argb(RGBA8 & 0xff, (RGBA8 &0xff000000) >>> 24, (RGBA8 &0xff0000) >> 16, (RGBA8 &0xff00) >> 8));
	}
	
	private void onMessageTextFieldSetBackgroundColor(Message msg) {
        Bundle data = msg.getData();
        int key = data.getInt("key");
        int RGBA8 = data.getInt("RGBA8");
        EditText editText = (EditText) mUIObjectMap.get(key);
        // Same RGBA-to-ARGB unpacking as the text color.
        editText.setBackgroundColor(Color.argb(RGBA8 & 0xff, (RGBA8 &0xff000000) >>> 24, (RGBA8 &0xff0000) >> 16, (RGBA8 &0xff00) >> 8));
    }
	
	private void onMessageTextFieldSetFontSize(Message msg) {
		Bundle data = msg.getData();
		int key = data.getInt("key");
		int size = data.getInt("size");
		EditText editText = (EditText) mUIObjectMap.get(key);
		// The size is applied as raw pixels rather than scaled sp, so native code must send
		// screen-pixel sizes.
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
	
	private void onMessageTextFieldSetText(Message msg) {
		Bundle data = msg.getData();
		int key = data.getInt("key");
		String str = data.getString("str");
		EditText editText = (EditText) mUIObjectMap.get(key);
		editText.setText(str);
	}
	
	private void onMessageTextFieldSetPosition(Message msg) {
		Bundle data = msg.getData();
		int key = data.getInt("key");
		int x = data.getInt("x");
		int y = data.getInt("y");
		EditText editText = (EditText) mUIObjectMap.get(key);
		// Reuses the field's current params, so width, height and rules stay as they are and only
		// the left and top margins move.
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)editText.getLayoutParams();
		p.leftMargin = x;
		p.topMargin = y;
		editText.setLayoutParams(p);
	}
	
	private void onMessageTextFieldIsEditing(Message msg) {
		int key = msg.getData().getInt("key");
		GTTextField editText = (GTTextField) mUIObjectMap.get(key); 
		// Query message: the answer is stored in mSharedData before notify, so a thread woken from
		// its wait on mLock finds it there.
		mSharedData.putBoolean("editing", editText.isEditing());
		synchronized(mLock) {
		    mLock.notify();
		}
	}
	
	private void onMessageTextFieldGetText(Message msg) {
	    int key = msg.getData().getInt("key");
	    EditText editText = (EditText) mUIObjectMap.get(key);
	    // Same handoff as the editing query, under the key text.
	    mSharedData.putString("text", editText.getText().toString());
	    synchronized(mLock) {
	        mLock.notify();
	    }
	}
	
	private void onMessageTextFieldSetSecureTextEntry(Message msg) {
        Bundle data = msg.getData();
        int key = data.getInt("key");
        boolean secure = data.getBoolean("secure");
        EditText editText = (EditText) mUIObjectMap.get(key);
        // Each branch replaces the whole input type, so turning secure entry off sets plain text
        // and drops any number or phone type set at creation.
        if(secure) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }
	
    // Overrides the dialog's internal showing flag so a button click does not dismiss it
    private void setDialogShowing(DialogInterface dialog, boolean showing) {
        try {
            // Looks up mShowing on the dialog's superclass; if reflection fails, the exception is
            // swallowed and the flag stays unchanged.
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, showing);
        } catch (Exception x) {
            
        }
    }
	
	/**
	 * Builds a non-cancelable single-choice dialog as a picker. arrayCount string arrays are read
	 * from the keys dataSource_0 upward, but only the first becomes the list, with row 0 checked,
	 * so arrayCount must be at least 1.
	 */
	private void onMessagePickerViewCreate(Message msg) {
	    Bundle data = msg.getData();
        final int key = data.getInt("key");
        final int arrayCount = data.getInt("arrayCount");
        final String[][] dataSource = new String[arrayCount][];
        for(int i = 0; i < arrayCount; ++i) {
            dataSource[i] = data.getStringArray("dataSource_" + i);
        }
        String button = data.getString("button");
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(false);
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Row taps arrive with which set to the row index and only change the checked row.
                // The positive button clears the showing flag and sends PICKER_SELECTED with the
                // key; the chosen row is read later through MESSAGE_PICKER_VIEW_SELECTED.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    setDialogShowing(dialog, false);
                    mView.queueEvent(new Runnable(){
                        public void run() {
                            ByteBuffer buffer = ByteBuffer.allocate(8);
                            buffer.putInt(GTEvent.EVENT_TYPE.EVENT_TYPE_PICKER_SELECTED.ordinal());
                            buffer.putInt(key);
                            mNativeInterface.nativeOnEvent(buffer.array());
                        }});
                }
            }
        };
        builder.setPositiveButton(button, clickListener);
        builder.setSingleChoiceItems(dataSource[0], 0, clickListener);
        AlertDialog dialog = builder.create();
        dialog.show();
        // The dialog shares mUIObjectMap and its key space with the text fields.
        mUIObjectMap.append(key, dialog);
	}
	
	private void onMessagePickerViewRelease(Message msg) {
	    int key = msg.getData().getInt("key");
	    AlertDialog dialog = (AlertDialog)mUIObjectMap.get(key);
	    // The flag is set back to true before dismiss, since the positive button may have cleared
	    // it.
	    setDialogShowing(dialog, true);
	    dialog.dismiss();
	    mUIObjectMap.delete(key);
	}
	
	private void onMessagePickerViewHide(Message msg) {
        Bundle data = msg.getData();
        int key = data.getInt("key");
        boolean hide = data.getBoolean("hide");
        AlertDialog dialog = (AlertDialog)mUIObjectMap.get(key);
        // Hiding dismisses the dialog but keeps it in the map, so a later hide=false shows the
        // same instance with its checked row.
        if(hide) {
            setDialogShowing(dialog, true);
            dialog.dismiss();
        } else {
            dialog.show();
        }
	}
	
	private void onMessagePickerViewSelect(Message msg) {
	    Bundle data = msg.getData();
	    int key = data.getInt("key");
	    int row = data.getInt("row");
	    AlertDialog dialog = (AlertDialog)mUIObjectMap.get(key);
	    ListView listView = dialog.getListView();
	    // In single-choice mode, checking one row unchecks the previous one; row must be a valid
	    // index.
	    listView.setItemChecked(row, true);
	}
	
	private void onMessagePickerViewSelected(Message msg) {
	    int key = msg.getData().getInt("key");
	    AlertDialog dialog = (AlertDialog)mUIObjectMap.get(key);
	    ListView listView = dialog.getListView();
	    // ListView returns INVALID_POSITION (-1) when nothing is checked. The value is stored
	    // under selected, and the waiter is woken as with the text field queries.
	    int selected = listView.getCheckedItemPosition();
	    mSharedData.putInt("selected", selected);
	    synchronized(mLock) {
            mLock.notify();
        }
	}
}
