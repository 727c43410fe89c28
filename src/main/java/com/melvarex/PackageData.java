/*
 * Holds one package's name, version, data size and URL as plain strings, implementing the
 * updateData accessors as direct field writes and reads; printf is empty.
 */
package com.melvarex;

public class PackageData extends updateData {

	static final String TAG = "PackageData";
	String name;
	String version;
	String size;
	String url;
	
	void setName(String name)
	{
		this.name = name;
	}
	
	String getName()
	{
		return this.name;
	}
	
	void setDataSize(String size)
	{
		this.size = size;
	}
	
	String getDataSize()
	{
		return this.size;
	}
	
	void setVersion(String version)
	{
		this.version=version;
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
	
	void printf()
	{
		
	}
}
