/*
 * Submits an SQL select to a REST endpoint by HTTP POST, together with output location and e-mail
 * fields, and reads back a JSON reply whose "Status" field must be OK. getHttpPostRespString
 * builds seven form parameters and posts them through the inherited httpPost. It throws when the
 * reply starts with "ERROR:" or its Status is not OK. getHttpPostRespJson parses the accepted text
 * strictly into a JSONObject, and httpPostOK reduces that object to a boolean. main runs a fixed
 * series of GET and POST calls against localhost endpoints and prints each reply.
 */
package com.ericsson.bigdata.common.restclient;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;
import net.minidev.json.parser.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class sendAsynchSql  extends RESTgetPost {
	private static Logger logger = LoggerFactory.getLogger(sendAsynchSql.class);

	public sendAsynchSql() {	
	}
	
	/**
	 * Hands the trust-store file to RESTgetPost, whose httpPost, httpGet and httpsGet this class
	 * uses.
	 */
	public sendAsynchSql( String trustStoreFile) {
		super(trustStoreFile ) ;
	}
	
	/**
	 * Returns false when the parsed JSON is null, and otherwise true only if Status, upper-cased,
	 * starts with "OK". getHttpPostRespString has already thrown on any Status other than OK,
	 * ignoring case, so a reply that gets here normally yields true, and failures reach the caller
	 * as exceptions.
	 */
	public boolean httpPostOK( String urlStr, String description, String correlationID, String selectSQL,
			String outputUserDirectory, String outputUserFileName, String userEmail, String emailSubject)
					throws Exception
	{	
		// ""+correlationID turns a null ID into the text "null" instead of passing null on.
		JSONObject Jobj = getHttpPostRespJson(urlStr, description, ""+correlationID, selectSQL, outputUserDirectory, outputUserFileName, userEmail, emailSubject )  ;
		if (Jobj==null) {
			return false;
		}
		// The cast throws ClassCastException if Status is present but not a JSON string.
		String status = (String) Jobj.get( "Status" );
		if (status.toUpperCase().startsWith("OK")) {
			return true;
		} else {
			return false;
		}
	}

	public JSONObject getHttpPostRespJson( String urlStr, String description, String correlationID, String selectSQL,
			String outputUserDirectory, String outputUserFileName, String userEmail, String emailSubject)
					throws Exception{	

		// Only text whose Status was accepted reaches the parser, because the call below throws on
		// "ERROR:" replies and non-OK Status.
		String respText = getHttpPostRespString(urlStr, description, ""+correlationID, selectSQL, 
				outputUserDirectory, outputUserFileName, userEmail, emailSubject);
		if (respText==null){
			return null;
		}
		JSONObject Jobj = null;
		try {
			// parseStrict rejects lenient JSON, and the cast assumes an object at the top level,
			// so a top-level array throws ClassCastException rather than ParseException.
			Jobj = (JSONObject) JSONValue.parseStrict(respText);
		} catch (ParseException e) {
			String msg= "ERROR/server: sendAsynchDrillSql: ParseException for JSON response";
			logger.error(msg, e);
			// Rethrows as a plain Exception with the parser's message appended, after logging it
			// with the stack trace.
			throw new Exception( msg+e.getMessage() );
		}
		return Jobj;
	}
	
	public String getHttpPostRespString( String urlStr, String description, String correlationID, String selectSQL,
			String outputUserDirectory, String outputUserFileName, String userEmail, String emailSubject)
					throws Exception
	{
		// paramName[i] is sent with paramVal[i], so the two seven-entry arrays must stay in the
		// same order; the keys go out exactly as written, including "UserEmail".
		String[] paramName = { "description",
				"correlationID",
				"selectSQL",
				"outputUserDirectory",
				"outputUserFileName",
				"UserEmail",
				"emailSubject"} ;
		String[] paramVal = new String[7]  ;
		paramVal[0]=description ;
		paramVal[1]=correlationID ;
		// A null query is sent as an empty selectSQL parameter, while the other six values pass
		// through unchanged, null included.
		if (selectSQL==null) {
			paramVal[2] = "" ;
		} else {
			paramVal[2] = selectSQL ;
		}
		paramVal[3] = outputUserDirectory ;
		paramVal[4] = outputUserFileName ;
		paramVal[5] = userEmail ;
		paramVal[6] = emailSubject ;
		try {
			String result = httpPost( urlStr, paramName, paramVal)  ;
			// A reply starting with "ERROR:" counts as failure and becomes an exception without
			// any attempt to parse it.
			if (result.startsWith("ERROR:")){
				String msg= "ERROR/server: getHttpPostRespString:"+result;
				logger.error(msg);
				throw new Exception(msg) ;
			}
			// The lenient parse is used only to read Status. If Status is missing, get returns
			// null and toString throws NullPointerException, which the catch below logs and
			// rethrows like any other failure.
			JSONObject jObj =  (JSONObject) JSONValue.parse(result) ;
			String status = jObj.get("Status").toString() ;
			if (!status.equalsIgnoreCase("OK")) {
				String msg= "ERROR/server: getHttpPostRespString:"+result;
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
	 * With an argument, main performs one GET on it, using httpsGet for URLs starting "https" and
	 * httpGet otherwise, prints the reply and exits. Without an argument it runs the fixed
	 * sequence below, and the calls outside any try block end main at the first exception.
	 */
	public static void main(String[] args) throws Exception {

		sendAsynchSql rgp = new sendAsynchSql( )  ;
		if (args.length>0){

			try { 
				String urlString = args[0] ;
				System.out.println("LEE00 urlString="+urlString);
				String jsonResp = null ;
				if (urlString.startsWith("https")){
					jsonResp = rgp.httpsGet(urlString) ;
					System.out.println("LEE00 HTTPS? INFO="+jsonResp);
				} else {
					jsonResp = rgp.httpGet(urlString) ;					
					System.out.println("LEE00 HTTP ? INFO="+jsonResp);
				}
			}
			catch( java.net.ConnectException e ) {    
				System.err.println( "Java Exception" + e.getMessage());
			}		
			System.exit(0);
		}
		
		// The empty ConnectException catch lets main go on to the HTTP calls when the HTTPS server
		// is not running.
		try {
			System.out.println("LEE01 HTTPS? INFO="+rgp.httpsGet("https://localhost:8001/EEA/exportSelect/info"));
		} catch( java.net.ConnectException e ) {
		}

		try {
			// The first URL carries its spaces percent-encoded as %20, while the next one sends
			// them raw and is labelled as the failing case.
			System.out.println("LEE01a HTTP? exportSelect="+rgp.httpsGet("https://localhost:8001/EEA/exportSelect/get?description=1.1.1.24.1&correlationID=1574001&selectSQL=SELECT%20*%20FROM%20aggregator.statistics"));
			System.out.println("LEE01b FAIL HTTP? exportSelect="+rgp.httpsGet("https://localhost:8001/EEA/exportSelect/get?description=1.1.1.24.1&correlationID=1574001&selectSQL=SELECT * FROM aggregator.statistics"));
		} catch (Exception e) {
			System.out.println("LEE01:"+e.getMessage());
		}
		try {
			System.out.println("LEE02 getHttpPostRespString="+rgp.getHttpPostRespString( "http://localhost:8000/EEA/exportSelect/get", "1.1.1.24.2",  "1574000", "SELECT * FROM aggregator.statistics LIMIT 2", "user0001", "file02", "" , "NoSubject" ) );
		} catch (Exception e) {
			System.out.println("LEE02 Exception="+e.getMessage());
		}
		// Only three parameters are used here, so these direct posts leave out the output and
		// e-mail fields.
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
		} catch (Exception e) {
			System.out.println("LEE03 Exception="+e.getMessage());
		}

		try {
			resp = rgp.httpPost( "http://localhost:8000/EEA/exportSelect/get", paramName, paramVal ) ;
			System.out.println("LEE04 exportSelect POST response="+resp);
		} catch (Exception e) {
			System.out.println("LEE04 Exception="+e.getMessage());
		}
		// This call sits outside any try block, so a failure here ends main with that exception.
		System.out.println("LEE04 getHttpPostRespString="+rgp.getHttpPostRespString( "http://localhost:8000/EEA/exportSelect/get", "1.1.1.24.2", "1574001", "SELECT * FROM aggregator.statistics LIMIT 4", "user0001", "file04", "" , "NoSubject" ));
		System.out.println("LEE05 httpPostFAIL="+rgp.getHttpPostRespString( "http://localhost:8000/EEA/exportSelect/get", "1.1.1.24.2", "1574000", "SELECT * FROM aggregator.XXXstatistics LIMIT 5", "user0001", "file05", "tester@mail.example" , "NoSubject" ));
		System.out.println("LEE06 getHttpPostRespString="+rgp.getHttpPostRespString( "http://localhost:8000/EEA/exportSelect/get", "1.1.1.24.2", "1574001", "SELECT * FROM aggregator.statistics LIMIT 6", "user0001", "file06", "" , "NoSubject" ));
		System.out.println("LEE07 getHttpPostRespString="+rgp.getHttpPostRespString( "http://localhost:8000/EEA/exportSelect/get", "1.1.1.24.2", "1574001", "SELECT * FROM aggregator.statistics LIMIT 7", "user0001", "file07", "" , "NoSubject" ));
		System.out.println("LEE08 getHttpPostRespString="+rgp.getHttpPostRespString( "http://localhost:8000/EEA/exportSelect/get", "1.1.1.24.2", "1574001", "SELECT * FROM aggregator.statistics LIMIT 8", "user0001", "file08", "tester@mail.example" , "NoSubject" ));
		System.out.println("LEE08 httpPostOK="+rgp.httpPostOK( "http://localhost:8000/EEA/exportSelect/get", "1.1.1.24.2", "1574001", "SELECT * FROM aggregator.statistics LIMIT 8", "user0001", "file08", "tester@mail.example" , "NoSubject" ));
		System.out.println("LEE08 getHttpPostRespJson="+rgp.getHttpPostRespJson( "http://localhost:8000/EEA/exportSelect/get", "1.1.1.24.2", "1574001", "SELECT * FROM aggregator.statistics LIMIT 8", "user0001", "file08", "tester@mail.example" , "NoSubject" ));
		
	}


}
