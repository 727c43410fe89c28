/*
 * Builds a DataSet from an update XML document through SAX callbacks. startElement records the
 * current element name and, for package, library, resource and res elements, starts a fresh record
 * and sets tagid to that kind. characters appends text to the field chosen by both tagid and the
 * current element name, and endElement files the finished record. All state lives in the handler's
 * fields, so one instance parses one document at a time, and getDataSet is read once parsing is
 * done.
 */
package com.melvarex;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DataHandle extends DefaultHandler {

	private static String LOG_TAG="DataHandle";

	/**
	 * Replaced on each startDocument, so it is null until parsing begins and then holds only the
	 * latest document's records.
	 */
	private DataSet dataSet;
	PackageData mPackageData;
	LibraryData mLibraryData;
	ResourceData mResourceData;
	SubResourceData mSubResourceData;
	/**
	 * Name of the element whose text is being read; endElement clears it, so text between elements
	 * matches no field.
	 */
	String tagName;
	/**
	 * Selects which kind of record receives text. It starts at 0, the same value as APK_TAG_ID,
	 * and keeps its value while leaf elements such as name or size are open, because only the four
	 * container names change it.
	 */
	int tagid;

	final String UPD_TAG = "update";
	final String APK_TAG = "package";
	final String LIB_TAG = "library";
	final String RES_TAG = "resource";
	final String SUB_TAG = "res";

	final int APK_TAG_ID = 0;
	final int LIB_TAG_ID = 1;
	final int RES_TAG_ID = 2;
	final int SUB_TAG_ID = 3;

	@Override
	public void startDocument() throws SAXException {
		dataSet = new DataSet();
	}
	
	/**
	 * Returns the set filled during the last parse, with its lists as the live objects the handler
	 * added to.
	 */
	public DataSet getDataSet(){
		return dataSet;
	}
    	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startDocument();
		this.tagName = localName;
		// A new record is made at each opening container tag. A repeated element of the same kind
		// replaces the object in its field, and the earlier one is kept only if endElement has
		// already added it.
		if(this.tagName.equals(APK_TAG)){
			mPackageData = new PackageData();
			this.tagid = APK_TAG_ID;
		}else if(this.tagName.equals(LIB_TAG)){
			mLibraryData = new LibraryData();
			this.tagid = LIB_TAG_ID;
		}else if(this.tagName.equals(RES_TAG)){
			mResourceData = new ResourceData();
			this.tagid = RES_TAG_ID;
		}else if(this.tagName.equals(SUB_TAG)){
			mSubResourceData = new SubResourceData();
			this.tagid = SUB_TAG_ID;
		}
		
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may split one element's text over several calls, so each branch appends instead of
		// setting. For example, name text delivered as "ab" then "c" makes the field go from null
		// to "" to "ab" to "abc". Whitespace inside the element is kept.
		String tmp = new String(ch, start, length);
		
		// Text goes to the record picked by tagid, so a leaf like size lands in whichever
		// container was opened last. That record must already exist, or the getter call throws
		// NullPointerException.
		if(this.tagid == APK_TAG_ID){
			if(tagName.equals("name")){
				if(mPackageData.getName() == null)
					mPackageData.setName("");
				String n = mPackageData.getName();
				mPackageData.setName(n + tmp);
			}
			else if(tagName.equals("size")){
				if(mPackageData.getDataSize() == null)
					mPackageData.setDataSize("");
				String ds = mPackageData.getDataSize(); 
				mPackageData.setDataSize(ds + tmp);				
			}
			else if(tagName.equals("version")){
				if(mPackageData.getVersion() == null)
					mPackageData.setVersion("");
				String version = mPackageData.getVersion();
				mPackageData.setVersion(version + tmp);				
			}
			else if(tagName.equals("url")){
				if(mPackageData.getUrl() == null)
					mPackageData.setUrl("");
				String url = mPackageData.getUrl();
				mPackageData.setUrl(url + tmp);				
			}
			
		}
		else if(this.tagid == LIB_TAG_ID){
			if(tagName.equals("name")){
				if(mLibraryData.getName() == null)
					mLibraryData.setName("");
				String n = mLibraryData.getName();
				mLibraryData.setName(n + tmp);
			}
			else if(tagName.equals("size")){
				if(mLibraryData.getDataSize() == null)
					mLibraryData.setDataSize("");
				String ds = mLibraryData.getDataSize(); 
				mLibraryData.setDataSize(ds + tmp);				
			}
			else if(tagName.equals("version")){
				if(mLibraryData.getVersion() == null)
					mLibraryData.setVersion("");
				String version = mLibraryData.getVersion();
				mLibraryData.setVersion(version + tmp);				
			}
			else if(tagName.equals("url")){
				if(mLibraryData.getUrl() == null)
					mLibraryData.setUrl("");
				String url = mLibraryData.getUrl();
				mLibraryData.setUrl(url + tmp);				
			}
		}
		else if(this.tagid == RES_TAG_ID){
			if(tagName.equals("name")){
				if(mResourceData.getName() == null)
					mResourceData.setName("");
				String n = mResourceData.getName();
				mResourceData.setName(n + tmp);
			}
			else if(tagName.equals("dir")){
				if(mResourceData.getDirPath() == null)
					mResourceData.setDirPath("");
				String dir = mResourceData.getDirPath(); 
				mResourceData.setDirPath(dir + tmp);				
			}
			else if(tagName.equals("totalnum")){
				if(mResourceData.getTotalNum() == null)
					mResourceData.setTotalNum("");
				String totalnum = mResourceData.getTotalNum();
				mResourceData.setTotalNum(totalnum + tmp);				
			}
			else if(tagName.equals("size")){
				if(this.tagid == SUB_TAG_ID)
					return;
				if(mResourceData.getDataSize() == null)
					mResourceData.setDataSize("");
				String ds = mResourceData.getDataSize(); 
				mResourceData.setDataSize(ds + tmp);				
			}
			else if(tagName.equals("version")){
				if(mResourceData.getVersion() == null)
					mResourceData.setVersion("");
				String version = mResourceData.getVersion();
				mResourceData.setVersion(version + tmp);				
			}
			else if(tagName.equals("url")){
				if(mResourceData.getUrl() == null)
					mResourceData.setUrl("");
				String url = mResourceData.getUrl();
				mResourceData.setUrl(url + tmp);				
			}
		}else if(this.tagid == SUB_TAG_ID){
			if(tagName.equals("resname")){
				if(mSubResourceData.getName() == null)
					mSubResourceData.setName("");
				String n = mSubResourceData.getName();
				mSubResourceData.setName(n + tmp);
			}
			else if(tagName.equals("size")){
				if(mSubResourceData.getDataSize() == null)
					mSubResourceData.setDataSize("");
				String ds = mSubResourceData.getDataSize(); 
				mSubResourceData.setDataSize(ds + tmp);				
			}
		}
		
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// 元素结束后，之后的空白不属于任何字段
		this.tagName = "";
		// Each closing container tag adds the record built since its opening tag, so the lists
		// keep the order in which the elements close.
		if (localName.equals(APK_TAG)) {			
			dataSet.getPackageDatas().add(mPackageData);
			mPackageData.printf();
		}else if(localName.equals(LIB_TAG)){
			dataSet.getLibDatas().add(mLibraryData);
			mLibraryData.printf();
		}else if(localName.equals(RES_TAG)){
			dataSet.getResDatas().add(mResourceData);
			mResourceData.printf();
		}else if(localName.equals(SUB_TAG)){
			// A res record joins the resource record currently being built, so res elements must
			// sit inside a resource element whose record exists.
			mResourceData.getSubResDatas().add(mSubResourceData);
			mSubResourceData.printf();
			// 子资源结束后，之后的字段仍属于所在的资源
			this.tagid = RES_TAG_ID;
		}
	}

	@Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }
}
