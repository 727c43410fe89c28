/*
 * Stores name, size, version and url strings for updateData's abstract accessors; each setter
 * stores its argument, each getter returns it unchanged, and printf does nothing.
 */
package com.melvarex;

public class LibraryData extends updateData {
	final static String TAG = "LibraryData";
	
	String name;
	String size;
	String version;
	String url;

	@Override
	void setName(String name) {
		this.name = name;
	}

	@Override
	void setDataSize(String size) {
		this.size = size;
	}

	@Override
	void setVersion(String version) {
		this.version = version;
	}

	@Override
	void setUrl(String url) {
		this.url = url;
	}

	@Override
	void printf() {
	}
	
	@Override
	String getName() {
		return name;
	}

	@Override
	String getVersion() {
		return version;
	}

	@Override
	String getDataSize() {
		return size;
	}

	@Override
	String getUrl() {
		return url;
	}

}
