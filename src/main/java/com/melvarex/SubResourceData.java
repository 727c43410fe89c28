/*
 * Holds one sub-resource's name and size strings; it does not extend updateData and has no version
 * or URL.
 */
package com.melvarex;

public class SubResourceData {
	
	final String TAG = "SubResourceData";
	String resname;
	String size;
	
	void setName(String name){
		this.resname = name;
	}
	
	String getName(){
		return this.resname;
	}
	
	void setDataSize(String size){
		this.size = size;
	}
	
	String getDataSize(){
		return this.size;
	}
	
	public void printf(){
		
	}
}
