/*
 * Static helpers for an updater: file existence and exact-size checks on paths, a check for any
 * connected network, and a dotted-version comparison. The methods share no state and need no call
 * order. The only static field, the unziping flag, is not read or written by these methods.
 */
package com.melvarex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class UpdateUtils {

	
	static final String TAG = "UpdateUtils";
	public static boolean unziping = false;
	
	public static boolean isFileExist(String dir, String filename)
	{
		boolean is_exist = false;
		// File(dir, filename) inserts a separator between the parts, but the log text joins them
		// directly, so a dir without a trailing separator prints as one run-together name.
		File tempfie = new File(dir, filename);
		if(tempfie.exists())
		{
			is_exist = true;
			Log.i(TAG, "file :"+dir+filename+" exist !!!");
		}
		else
		{
			is_exist = false;
			Log.e(TAG, "file :"+dir+filename+" does NOT exist !!!");
		}
		return is_exist;
	}

	public static boolean isFileExist(String filepath)
	{
		boolean is_exist = false;
		File tempfie = new File(filepath);
		if(tempfie.exists())
		{
			is_exist = true;
			Log.i(TAG, "***************** file :"+filepath+" exist !!!");
		}
		else
		{
			is_exist = false;
			Log.e(TAG, "**************** file :"+filepath+" does NOT exist !!!");
		}
		return is_exist;
	}
	
	public static boolean checkResFileInSize(String filepath, int size)
	{
		boolean is_true = false;
		File tempfie = new File(filepath);
		if(tempfie.exists())
		{
			// length() returns a long; casting to int keeps only the low 32 bits, so files of 2^31
			// bytes or more compare with a wrapped value.
			int filelength = (int)tempfie.length();
			Log.i(TAG, "checkResFileInSize() file length is "+filelength+"  and size is "+size);
			if(filelength == size)
				is_true = true;
			return is_true;
		}
		else
		{
			// A missing file counts as a size mismatch.
			return is_true;
		}		
	}
	
	public static boolean isNetworkAvailable(Context context) {
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);    
	    if(cm == null) {         
	        return false;
	    } else {              
	        // Returns true at the first entry in CONNECTED state, whatever its type; a null array
	        // or no connected entry falls through to false.
	        NetworkInfo[] info = cm.getAllNetworkInfo();             
	        if(info != null) {
	            for(int i = 0; i < info.length; i++) {
	                if(info[i].getState() == NetworkInfo.State.CONNECTED) {
	                    return true;
	                }                 
	            }         
	        }     
	    }     
	    return false;
	} 
	
	/**
	 * Returns true when newVer should be treated as newer than oldVer and false when they are
	 * identical strings or oldVer is higher; null arguments throw on equals or replaceAll.
	 */
	public static boolean compareVersions(String newVer, String oldVer){
		if(newVer.equals(oldVer)){
			return false;
		}else{
			  
			// Dashes act like dots, so "1.2-3" splits into 1, 2 and 3.
			String newVersion = newVer.replaceAll("-", "\\.");
			String oldVersion = oldVer.replaceAll("-", "\\.");
			
			String[] sNewVersion = newVersion.split("\\.");
			String[] sOldVersion = oldVersion.split("\\.");

			ArrayList<String> newList = new ArrayList<String>();
			ArrayList<String> oldList = new ArrayList<String>();
			newList.addAll(Arrays.asList(sNewVersion));
			oldList.addAll(Arrays.asList(sOldVersion));
			
			// pad the shorter version with zeros so both have the same length
			if (newList.size() > oldList.size()) {
				int newSize = newList.size() - oldList.size();
				for (int i = 0; i < newSize; i++) {
					oldList.add("0");
				}
			} else {
				int oldSize = oldList.size() - newList.size();
				for (int i = 0; i < oldSize; i++) {
					newList.add("0");
				}
			}
			
			int count = 0;
			// Pairs are compared left to right and the first unequal pair decides; "1.10" against
			// "1.9" returns true at 10 against 9.
			for (String temp : newList) {
				String oldTemp = oldList.get(count);
				int tempInt=0, oldTempInt=0;
				int a = 0;
				try {
					tempInt = Integer.parseInt(temp);
					oldTempInt = Integer.parseInt(oldTemp);
					a = tempInt - oldTempInt;
					if (a > 0) {
						return true; 
					} else if (a < 0) {
						return false;
					} else {
						count++;
					}
				}catch(Exception e){
					// non-numeric part: compare as text
					a = temp.compareToIgnoreCase(oldTemp);
					if(a<0){
						return false;
					}else if(a>0){
						return true;
					}else{
						count++;
					}
				}
			}
			// All parts compared equal although the strings differ, as in "1.0" against "1.0.0" or
			// "1-0" against "1.0", and this counts as newer.
			return true;	
		}
	}
}
