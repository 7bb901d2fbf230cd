/*
 * Posts an SQL select with caller and correlation IDs to a REST endpoint and turns any failure
 * into a null result instead of an exception. httpPostOK sends three form parameters through the
 * inherited httpPost. It returns the raw reply only when that reply does not start with "ERROR:"
 * and its JSON "Status" equals OK, ignoring case. httpPostForJSONArray parses that reply strictly
 * into a JSONObject. Callers must check for null, and the cause of a failure appears only in the
 * log.
 */
package com.ericsson.bigdata.common.restclient;

import java.io.IOException;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;
import net.minidev.json.parser.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class sendDrillSql  extends RESTgetPost {
	private static Logger logger = LoggerFactory.getLogger(sendDrillSql.class);

	public sendDrillSql() {	
	}
	
	public sendDrillSql( String trustStoreFile ) {
		super( trustStoreFile ) ;
	}
	
	/**
	 * Returns null when httpPostOK returned null or when the reply fails strict parsing. The parse
	 * error is logged without its message or stack trace.
	 */
	public JSONObject httpPostForJSONArray( String urlStr, String callerID, String correlationID, String selectSQL ) {	
		String respText = httpPostOK( urlStr, callerID, ""+correlationID, selectSQL ) ;
		JSONObject jObj = null ;
		if ( respText==null ) {
			return jObj ;
		}
		try {
			// The cast assumes an object at the top level; a top-level array throws
			// ClassCastException, which this method does not catch.
			jObj = (JSONObject) JSONValue.parseStrict( respText );
			} catch (ParseException e) {
			logger.error("sendDrillSql: ParseException for JSON response");
			return jObj ;
		}
		return jObj ;
	}
	
	
	/**
	 * Names and values are paired by index, and a null selectSQL is sent as an empty parameter.
	 * The reply text comes back on success and null on every failure path.
	 */
	public String httpPostOK( String urlStr, String callerID, String correlationID, String selectSQL ) {	

		String[] paramName = { "callerID",
				"correlationID",
				"selectSQL" } ;
		String[] paramVal = new String[3]  ;
		paramVal[0]=callerID ;
		paramVal[1]=correlationID ;
		if (selectSQL==null) {
			paramVal[2] = "" ;
		} else {
			paramVal[2] = selectSQL ;
		}
		try {
			String result = httpPost( urlStr, paramName, paramVal ) ;
			// An "ERROR:" reply is logged with the URL and mapped to null before any parsing.
			if (result.startsWith("ERROR:")){
				logger.error( "httpPostOK=false:"+result+", URLin="+urlStr);
				return null;				
			}
			// A missing Status makes get return null, and toString then throws
			// NullPointerException. That exception, like any cast or transport exception, falls
			// into the catch below, which logs it and returns null.
			JSONObject jObj =  (JSONObject) JSONValue.parse(result) ;
			String status = jObj.get("Status").toString() ; 
			if (status.equalsIgnoreCase("OK")) {
				return result ;
			} else {
				logger.error( "httpPostOK=false:"+result+", URLin="+urlStr);
				return null;
			}	
		} catch( Exception e ) {
			logger.error("httpPostOK=Exception:"+e.getMessage()+", URLin="+urlStr);
			return null;
		}
	}
	
	/**
	 * Handling an argument does not exit, so the fixed calls below run either way, and both
	 * branches call httpsGet whatever the URL prefix.
	 */
	public static void main(String[] args) throws Exception {

		sendDrillSql rgp = new sendDrillSql("C:\\Users\\someuser\\Documents\\Keys\\dVmx0508\\CLEEtrustStore")  ;
		if (args.length>0){

			try { 
				String urlString = args[0] ;
				System.out.println("LEE00 urlString="+urlString);
				String jsonResp = null ;
				if (urlString.startsWith("https")){
					jsonResp = rgp.httpsGet(urlString) ;
					System.out.println("LEE00 HTTPS? INFO="+jsonResp);
				} else {
					jsonResp = rgp.httpsGet(urlString) ;					
					System.out.println("LEE00 HTTP ? INFO="+jsonResp);
				}
			}
			catch( java.net.ConnectException e ) {    
				System.err.println( "Java Exception" + e.getMessage());
			}			
		}
		try {
			System.out.println("LEE01 HTTPS? INFO="+rgp.httpsGet("https://localhost:8001/EEA/exportSelect/info"));
		} catch( java.net.ConnectException e ) {
		}

		try {
			System.out.println("LEE01a HTTP? exportSelect="+rgp.httpsGet("https://localhost:8001/EEA/exportSelect/get?callerID=1.1.1.24.1&correlationID=1574001&selectSQL=SELECT%20*%20FROM%20aggregator.statistics"));
			System.out.println("LEE01b FAIL HTTP? exportSelect="+rgp.httpsGet("https://localhost:8001/EEA/exportSelect/get?callerID=1.1.1.24.1&correlationID=1574001&selectSQL=SELECT * FROM aggregator.statistics"));
		} catch( java.net.ConnectException e ) {
		}
		System.out.println("LEE02 httpPostOK="+rgp.httpPostOK( "http://localhost:8000/EEA/exportSelect/get", "1.1.1.24.2", "1574000", "SELECT * FROM aggregator.statistics LIMIT 2" ));
		JSONObject json= rgp.httpPostForJSONArray( "http://localhost:8000/EEA/exportSelect/get", "1.1.1.24.2", "1574000", "SELECT * FROM aggregator.statistics LIMIT 2" );
		System.out.println("LEE02a httpPostForJSONArray="+json);
		String[] paramName = { "callerID",
				"correlationID",
				"selectSQL" } ;
		String[] paramVal = new String[3]  ;
		paramVal[0]="1.1.1.24.2" ;
		paramVal[1]="1574001" ;
		paramVal[2]= "SELECT * FROM aggregator.statistics LIMIT 4" ;	

		String resp = null ;
		try {
			resp = rgp.httpPost( "http://localhost:8000/EEA/exportSelect", paramName, paramVal ) ; // 404 error
			System.out.println("LEE03 exportSelect POST 404 response="+resp);
		} catch (IOException e) {
			System.out.println("LEE03 Exception="+e.getMessage());
		}

		try {
			resp = rgp.httpPost( "http://localhost:8000/EEA/exportSelect/get", paramName, paramVal ) ;
			System.out.println("LEE04 exportSelect POST response="+resp);
		} catch (IOException e) {
			System.out.println("LEE04 Exception="+e.getMessage());
		}
		System.out.println("LEE04 httpPostOK="+rgp.httpPostOK( "http://localhost:8000/EEA/exportSelect/get", "1.1.1.24.2", "1574001", "SELECT * FROM aggregator.statistics LIMIT 2" ));
		System.out.println("LEE05 httpPostFAIL="+rgp.httpPostOK( "http://localhost:8000/EEA/exportSelect/get", "1.1.1.24.2", "1574000", "SELECT * FROM aggregator.XXXstatistics LIMIT 2" ));
		
	}


}
