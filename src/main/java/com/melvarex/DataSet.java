/*
 * Holds the records parsed from one update document in three lists: one for packages, one for
 * libraries and one for resources.
 */
package com.melvarex;

import java.util.ArrayList;

public class DataSet {
	
	private final ArrayList<PackageData>  mPackageDatas = new ArrayList<PackageData>();
	private final ArrayList<LibraryData> mLibraryDatas = new ArrayList<LibraryData>();
	private final ArrayList<ResourceData> mResourceDatas = new ArrayList<ResourceData>();
	
	/**
	 * Returns the list field itself, so the parser adds to it directly.
	 */
	public ArrayList<PackageData> getPackageDatas(){
		return mPackageDatas;
	}
	
	/**
	 * Gives the most recently added package. On an empty list, size() - 1 is -1 and get throws
	 * IndexOutOfBoundsException; the same holds for the library and resource element getters.
	 */
	public PackageData getPackageDataElement(){
		return mPackageDatas.get(mPackageDatas.size() - 1);
	}
	
	public ArrayList<LibraryData> getLibDatas(){
		return mLibraryDatas;
	}
	
	public LibraryData getLibDataElement(){
		return mLibraryDatas.get(mLibraryDatas.size() - 1);
	}
	
	public ArrayList<ResourceData> getResDatas(){
		return mResourceDatas;
	}
	
	public ResourceData getResDataElement(){
		return mResourceDatas.get(mResourceDatas.size() - 1);
	}
}
