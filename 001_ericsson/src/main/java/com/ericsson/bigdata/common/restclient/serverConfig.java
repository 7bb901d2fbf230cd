/*
 * Keeps one shared serverConfig, created on the first getInstance call and reused afterwards, and
 * reports whether the host OS name starts with "Window" or "Mac OS X". Its property lookups come
 * from serverConfigBase, and main prints them.
 */
package com.ericsson.bigdata.common.restclient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class serverConfig extends serverConfigBase {
	private static Logger logger = LoggerFactory.getLogger(serverConfig.class);
	private static serverConfig me_ = null  ;
	
	public static serverConfig getInstance(){
		if (me_==null){		
			me_ = new serverConfig() ;
		}
		return me_ ;
	}
	
	/**
	 * A missing os.name property yields false.
	 */
	public static boolean myOSisWindow() {		
		String os = System.getProperties().getProperty("os.name");
		
		if ( (os!=null) && (os.startsWith("Window") || os.startsWith("Mac OS X")) )  {
			return true ;
		}
		return false ;
	}
	
	
	public static void main(String[] args) throws Exception {
		
		serverConfig sc = serverConfig.getInstance();
		System.out.println("LEE: serverProperties="+sc.getServerProperties());
		System.out.println("LEE: EEA.URL.Aggregator01="+sc.getServerProperty("EEA.URL.Aggregator01"));
		System.out.println("LEE: getActiveServerHttpUrl="+sc.getActiveServerHttpUrl());
	}
}
