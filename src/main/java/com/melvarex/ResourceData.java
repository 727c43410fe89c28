/*
 * Holds one resource set's name, version, size, directory path, total count and URL as strings,
 * plus a growing list of SubResourceData entries that callers fill through the live list from
 * getSubResDatas.
 */
package com.melvarex;

import java.util.ArrayList;

public class ResourceData extends updateData {

	static final String TAG = "ResourceData";
	String name;
	String version;
	String size;
	String dirpath;
	String totalnum;
	String url;
       /**
        * Final and created once, so every call to getSubResDatas returns this same list; additions
        * made through it show up in getSubResDataElement.
        */
       private final ArrayList<SubResourceData> mSubResourceDatas = new ArrayList<SubResourceData>();
	   
	void setName(String name)
	{
		this.name = name;
	}
	
	String getName()
	{
		return this.name;
	}
	
	void setDirPath(String dirpath)
	{
		this.dirpath = dirpath;
	}
	
	String getDirPath()
	{
		return this.dirpath;
	}
	
	void setTotalNum(String totalnum)
	{
		this.totalnum = totalnum;
	}
	
	String getTotalNum()
	{
		return this.totalnum;
	}
	
	void setDataSize(String size){
		this.size = size;
	}
	
	String getDataSize()
	{
		return this.size;
	}
	
	void setVersion(String version)
	{
		this.version = version;
	}
	
	String getVersion()
	{
		return this.version;
	}
	
	void setUrl(String url)
	{
		this.url = url;
	}
	
	String getUrl()
	{
		return this.url;
	}
	
       public ArrayList<SubResourceData> getSubResDatas()
  	{
  		return mSubResourceDatas;
  	}
	
  	/**
  	 * Returns the most recently added entry; on an empty list the index is -1 and ArrayList.get
  	 * throws IndexOutOfBoundsException.
  	 */
  	public SubResourceData getSubResDataElement(){
		return mSubResourceDatas.get(mSubResourceDatas.size()-1);
	}
	
	void printf()
	{
		
	}
}
