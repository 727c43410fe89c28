package com.melvarex;

/**
 * These are compile-time constants, so code that reads them must be recompiled after a change.
 */
public class DebugFlags {   
  /** 
   * Flags for UI debug 
   */  
  public final static boolean UI_DEBUG = true;  
  
  /** 
   * Flags for Downloader debug 
   */  
  public final static boolean DOWNLOAD_DEBUG = false;  
  
  /** 
   * Flags for XML debug 
   */  
  public final static boolean XML_DEBUG = false;  

  public final static boolean UNZIP_DEBUG = true;  
}
