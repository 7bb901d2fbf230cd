/*
 * Sends an SQL select with a description and correlation ID as an HTTP POST to a REST endpoint and
 * returns the reply, a JSON object whose "Status" must be OK. getHttpPostRespString posts three
 * form parameters through the inherited httpPost and throws on an "ERROR:" reply or a non-OK
 * Status. getHttpPostRespJson parses the accepted text strictly into a JSONObject, and httpPostOK
 * reduces that object to a boolean. main runs sample calls against localhost and then walks one
 * reply's ResponseText.ReturnRowSet, an array of row arrays, printing rows and cells.
 */
package com.ericsson.bigdata.common.restclient;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;
import net.minidev.json.parser.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class sendSynchSql  extends RESTgetPost {
	private static Logger logger = LoggerFactory.getLogger(sendSynchSql.class);

	public sendSynchSql() {
	}
	
	/**
	 * Hands the trust-store file to RESTgetPost, which supplies the HTTP calls used here.
	 */
	public sendSynchSql( String trustStoreFile) {
		super(trustStoreFile ) ;
	}
	
	/**
	 * Returns false on null JSON, and otherwise true only if Status, upper-cased, starts with
	 * "OK". A non-OK reply has already thrown further down, so callers see failures as exceptions,
	 * not false.
	 */
	public boolean httpPostOK( String urlStr, String description, String correlationID, String selectSQL )
					throws Exception
	{	
		// ""+correlationID sends a null ID as the text "null".
		JSONObject Jobj = getHttpPostRespJson(urlStr, description, ""+correlationID, selectSQL )  ;
		if (Jobj==null) {
			return false;
		}
		String status = (String) Jobj.get( "Status" );
		if (status.toUpperCase().startsWith("OK")) {
			return true;
		} else {
			return false;
		}
	}

	public JSONObject getHttpPostRespJson( String urlStr, String description, String correlationID, String selectSQL )
					throws Exception{	

		// Reaching the parse means the reply passed both the "ERROR:" check and the Status check
		// inside getHttpPostRespString.
		String respText = getHttpPostRespString(urlStr, description, ""+correlationID, selectSQL) ;
		JSONObject Jobj = null;
		try {
			// parseStrict rejects lenient JSON, and a top-level array fails the cast with
			// ClassCastException rather than ParseException.
			Jobj = (JSONObject) JSONValue.parseStrict(respText);
		} catch (ParseException e) {
			String msg= "ERROR/server: sendSynchDrillSql: ParseException for JSON response";
			logger.error(msg, e);
			// Rethrows as a plain Exception carrying the parser's message, after logging it with
			// the stack trace.
			throw new Exception( msg+e.getMessage() );
		}
		return Jobj;
	}
	
	public String getHttpPostRespString( String urlStr, String description, String correlationID, String selectSQL )
					throws Exception
	{
		// Values pair with these three names by index, and only slots 0 to 2 of paramVal are
		// filled.
		String[] paramName = { "description",
				"correlationID",
				"selectSQL" } ;
		String[] paramVal = new String[6]  ;
		paramVal[0]=description ;
		paramVal[1]=correlationID ;
		// A null query is sent as an empty selectSQL parameter.
		if (selectSQL==null) {
			paramVal[2] = "" ;
		} else {
			paramVal[2] = selectSQL ;
		}
		try {
			String result = httpPost( urlStr, paramName, paramVal ) ;
			// A reply starting with "ERROR:" becomes an exception before any parsing.
			if (result.startsWith("ERROR:")){
				String msg= "ERROR/server: getHttpPostRespString:"+result;
				logger.error(msg);
				throw new Exception(msg) ;
			}
			// If Status is absent, toString throws NullPointerException, and the catch below
			// handles it like any other failure.
			JSONObject jObj =  (JSONObject) JSONValue.parse(result) ;
			String status = jObj.get("Status").toString() ;
			if (!status.equalsIgnoreCase("OK")) {
				String msg= "ERROR/server: sendSynchSql:getHttpPostRespString:"+result;
				logger.error(msg);
				throw new Exception(msg) ;
			}	
			return result ;
		} catch( Exception e ) {
			logger.error("getHttpPostRespString=Exception:"+e.getMessage()+", URLin="+urlStr);
			throw e ;
		}
	}
	
	/**
	 * With an argument, main GETs it through httpsGet, whatever the URL prefix, prints the reply
	 * and exits. Otherwise it runs the sample calls below.
	 */
	public static void main(String[] args) throws Exception {

		sendSynchSql rgp = new sendSynchSql( )  ;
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
			System.exit(0);
		}
		// Empty ConnectException catches let main continue when a local server is not listening.
		try {
			System.out.println("LEE01 HTTP? INFO="+rgp.httpsGet("http://localhost:8000/EEA/exportSelect/info"));
		} catch( java.net.ConnectException e ) {
		}

		try {
			System.out.println("LEE01a HTTP? exportSelect="+rgp.httpGet("http://localhost:8000/EEA/exportSelect/get?description=1.1.1.24.1&correlationID=1574001&selectSQL=SELECT%20*%20FROM%20aggregator.statistics"));
			System.out.println("LEE01b HTTPS? exportSelect="+rgp.httpGet("https://localhost:8001/EEA/exportSelect/get?description=1.1.1.24.1&correlationID=1574001&selectSQL=SELECT * FROM aggregator.statistics"));
		} catch( java.net.ConnectException e ) {
		}
		try {
			System.out.println("LEE02 getHttpPostRespString="+rgp.getHttpPostRespString( "http://localhost:8000/EEA/exportSelect/get", "1.1.1.24.2",  "1574000", "SELECT * FROM aggregator.statistics LIMIT 2" ) );
		} catch (Exception e) {
			System.out.println("LEE02 Exception "+e.getMessage());
		}
		String[] paramName = { "description",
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
		} catch( Exception e) {
			System.out.println("LEE03 Exception="+e.getMessage());
		}
		try {
			resp = rgp.httpPost( "http://localhost:8000/EEA/exportSelect/get", paramName, paramVal ) ;
			System.out.println("LEE03a exportSelect POST response="+resp);
		} catch( Exception e) {
			System.out.println("LEE03a Exception="+e.getMessage());
		}
		
		// One catch covers all seven calls, so the first failure skips the rest of the block.
		try {
			System.out.println("LEE04 getHttpPostRespString="+rgp.getHttpPostRespString( "http://localhost:8000/EEA/exportSelect/get", "1.1.1.24.2", "1574001", "SELECT * FROM aggregator.statistics LIMIT 4" ));
			System.out.println("LEE05 httpPostFAIL="+rgp.getHttpPostRespString( "http://localhost:8000/EEA/exportSelect/get", "1.1.1.24.2", "1574000", "SELECT * FROM aggregator.statistics LIMIT 5" ));
			System.out.println("LEE06 getHttpPostRespString="+rgp.getHttpPostRespString( "http://localhost:8000/EEA/exportSelect/get", "1.1.1.24.2", "1574001", "SELECT * FROM aggregator.statistics LIMIT 6" ));
			System.out.println("LEE07 getHttpPostRespString="+rgp.getHttpPostRespString( "http://localhost:8000/EEA/exportSelect/get", "1.1.1.24.2", "1574001", "SELECT * FROM aggregator.statistics LIMIT 7" ));
			System.out.println("LEE08 getHttpPostRespString="+rgp.getHttpPostRespString( "http://localhost:8000/EEA/exportSelect/get", "1.1.1.24.2", "1574001", "SELECT * FROM aggregator.statistics LIMIT 8" ));
			System.out.println("LEE08 httpPostOK="+rgp.httpPostOK( "http://localhost:8000/EEA/exportSelect/get", "1.1.1.24.2", "1574001", "SELECT * FROM aggregator.statistics LIMIT 8" ));
			System.out.println("LEE08 HTTPS getHttpPostRespJson="+rgp.getHttpPostRespJson( "https://localhost:8001/EEA/exportSelect/get", "1.1.1.24.2", "1574001", "SELECT * FROM aggregator.statistics LIMIT 8" ));
		} catch( Exception e) {
			System.out.println("LEE04-8 Exception="+e.getMessage());
		}
		
		// This call sits outside any try block, so a failure of the HTTPS request ends main.
		JSONObject report = rgp.getHttpPostRespJson( "https://localhost:8001/EEA/exportSelect/get", "1.1.1.24.2", "1574001", "SELECT * FROM aggregator.statistics LIMIT 2" ) ;
		System.out.println("LEE99 json="+report.get("correlationID")+"."+report.get("Status")+"."+report.get("selectSQL")+"="+report.get("ResponseText"));
		// ResponseText must be a JSON object holding ReturnRowSet, an array whose rows are
		// themselves arrays; a different shape makes these casts throw ClassCastException.
		JSONObject Jrows = (JSONObject) report.get("ResponseText");
		
		JSONArray  Jarray = (JSONArray) Jrows.get("ReturnRowSet");
		for (int nn=0; nn< Jarray.size(); nn++){
			System.out.println("LEE99 JrowsN-"+nn+"="+Jarray.get(nn));
		}
		// The first loop printed whole rows. This one prints each row again and then its cells one
		// by one, labelled with the row index nn.
		for (int nn=0; nn< Jarray.size(); nn++){
			System.out.println("LEE99 JrowsN-"+nn+"="+Jarray.get(nn));
			JSONArray  JarrayMM = (JSONArray) Jarray.get(nn);
			for (int mm=0; mm< JarrayMM.size(); mm++){
				System.out.println("LEE99 JrowsMM-"+nn+"="+JarrayMM.get(mm));
			}			
		}

	}


}
