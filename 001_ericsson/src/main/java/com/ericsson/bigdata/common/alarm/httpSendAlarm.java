/*
 * Offers static HTTP helpers that send alarm notifications as form posts and read back the
 * replies. httpGet and httpPost return the response body as one string, or a string starting with
 * "ERROR:" for a non-200 status or an I/O failure; they rethrow ConnectException so callers can
 * tell an unreachable server from other failures. httpPostOK builds three form fields, calls
 * httpPost, reads the "Status" field of the JSON reply, and turns every failure into false. main
 * sends test requests to a local server.
 */
package com.ericsson.bigdata.common.alarm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class httpSendAlarm
{
   private static Logger logger = LoggerFactory.getLogger(httpSendAlarm.class);
 
   /**
    * Do HTTP GET
    * @param urlStr
    * @return the response body, or a string starting with "ERROR:" on failure
    * @throws ConnectException
    */
   public static String httpGet(String urlStr) throws ConnectException
   {
      // Declared outside the try so the IOException handler can disconnect it.
      HttpURLConnection conn = null;      
      try {
         URL url = new URL(urlStr);
         conn = (HttpURLConnection)url.openConnection();
     
         // A non-200 status becomes a marker string rather than an exception; callers test for the
         // "ERROR:" prefix.
         if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            return "ERROR:HttpResponseCode=" + conn.getResponseCode();
         } 
           
         BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
         StringBuilder sb = new StringBuilder();
         String line;
         // readLine drops line terminators, so "a\nb" comes back as "ab".
         while ((line = rd.readLine()) != null) {
            sb.append(line);
         }
         rd.close();
         conn.disconnect();
         return sb.toString();
      } 
      catch (ConnectException e) {
         logger.error("URL string=" + urlStr + ", " + e.getMessage());
         throw e;
      }
      catch (IOException e) {
         logger.error("URL string=" + urlStr + ", " + e.getMessage());
         if (conn != null) { conn.disconnect(); }
         return "ERROR:Java Exception=URL string=" + urlStr + ", " + e.getMessage();
      }  
   }
  
  /**
   * httpPostOK(): returns true if no error and {"Status":"OK"} is found in string.
   * @param urlStr
   * @param resourceID
   * @param notificationID
   * @param messageText
   * @return
   */
  public static boolean httpPostOK(String urlStr, String resourceID, int notificationID, String messageText) {
     // Passes the number as a decimal string, e.g. 1574000 becomes "1574000".
     return httpPostOK(urlStr, resourceID, ""+notificationID, messageText);
  }
  public static boolean httpPostOK(String urlStr, String resourceID, String notificationID, String messageText) {	  
     String [] paramName = { "resourceID", "notificationID", "messageText" };
     String [] paramVal = new String[3];
     paramVal[0]=resourceID;
     paramVal[1]=notificationID;
     // URLEncoder.encode throws on null, so a missing message is sent as an empty value.
     if (messageText == null) {
        paramVal[2]="";
     } else {
        paramVal[2]=messageText;   
     }
     try {
       String result = httpPost(urlStr, paramName, paramVal);
       if (result.startsWith("ERROR:") == false) {
          // expected response: {"Status":"OK",...}
          JSONObject jObj = (JSONObject)JSONValue.parse(result);
          // A reply with no Status field, or one that is not a JSON object, throws here and ends
          // as false in the catch below.
          String status = jObj.get("Status").toString();
          if (status.equalsIgnoreCase("OK")) { 
             return true; 
          } else {
             return false; 
          }
       } else {
    	   logger.error("httpPostOK=false:" + result + ", URLin=" + urlStr);
    	   return false;
       }
     } catch(Exception e) {
    	 logger.error("httpPostOK=Exception:" + e.getMessage() + ", URLin=" + urlStr);
         return false;
     }     
  }
  /**
   * Do HTTP POST
   * @param urlStr
   * @param paramName
   * @param paramVal
   * @return the response body, or a string starting with "ERROR:" on failure
   * @throws Exception 
   */
   public static String httpPost(String urlStr, String [] paramName, String [] paramVal) throws Exception
   {
      HttpURLConnection conn = null;      
      // Created outside the try, so a MalformedURLException reaches the caller instead of becoming
      // an "ERROR:" string.
      URL url = new URL(urlStr);
      try {
         conn = (HttpURLConnection) url.openConnection();
         conn.setRequestMethod("POST");
         conn.setDoOutput(true);
         conn.setDoInput(true);
         conn.setUseCaches(false);
         conn.setAllowUserInteraction(false);
         conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

         // Create the form content
         OutputStream out = conn.getOutputStream();
         Writer writer = new OutputStreamWriter(out, "UTF-8");
         // Writes name=encodedValue& for each pair, e.g.
         // "resourceID=x&notificationID=1&messageText=&". Names are written unencoded, and
         // paramVal must be at least as long as paramName.
         for (int i=0; i < paramName.length; i++) { 
            writer.write(paramName[i]); writer.write("="); 
            writer.write(URLEncoder.encode(paramVal[i], "UTF-8")); 
            writer.write("&"); 
         }
         // Closing the writer sends the whole body before getResponseCode waits for the reply.
         writer.close();
         out.close();
	     
         if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return "ERROR:HttpResponseCode=" + conn.getResponseCode();
         } 
             
         BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
         StringBuilder sb = new StringBuilder();
         String line;
         while ((line = rd.readLine()) != null) {
            sb.append(line);
         }
         rd.close();
         conn.disconnect();
         return sb.toString();
      }
      catch (ConnectException e) {
           logger.error("URL string=" + urlStr + ", " + e.getMessage());
           throw e;
      }
      catch (IOException e) {
           logger.error("URL string=" + urlStr + ", " + e.getMessage());
           if (conn != null) { conn.disconnect(); }
           return "ERROR:Java Exception=URL string=" + urlStr + ", " + e.getMessage();
      }  
   }
  
  /**
   * With more than two arguments, "info" queries the info endpoint and stops; any other first
   * argument is a base URL used for one GET with the next two arguments. The built-in tests then
   * run only if the fourth argument is "INFO". With two or fewer arguments, they run directly.
   */
  public static void main(String [] args) throws Exception {
     String resp;
     if (args.length > 2) {
        try {
           if (args[0].equalsIgnoreCase("info")) {
              System.out.println("Server INFO=" + httpGet("http://localhost:8000/EES/postNGEEalarm/info"));
              System.out.println("Client Arguments= e.g.: http://localhost:8000     1.1.1.24.1      1574001");
              return;
           } else {
              System.out.println("LEE00 INFO=" + httpGet(args[0] + "/EES/postNGEEalarm/add?resourceID="+args[1]+"&notificationID="+args[2]));
           }
        } catch (ConnectException e) { }
        // only continue with the built-in tests when "INFO" is given as fourth argument
        if (args.length <= 3 || !args[3].equalsIgnoreCase("INFO")) { return; }
     }
     try {
        resp = httpGet("http://localhost:8000/EES/postNGEEalarm/add?resourceID=1.1.1.24.1&notificationID=1574000");
        System.out.println("LEE02 GET response=" + resp);
     } catch (ConnectException e) {
     }
     // A null message exercises the empty-value path of httpPostOK.
     System.out.println("LEE02 httpPostOK=" + httpPostOK("http://localhost:8000/EES/postNGEEalarm/add","1.1.1.24.2",1574000,null));

     String [] paramName = { "resourceID", "notificationID", "messageText" };
     String [] paramVal = { "1.1.1.24.2", "1574001", "This is an NGEE error message" };
     try {
        resp = httpPost("http://localhost:8000/EES/postNGEEalarm",  paramName, paramVal);
        System.out.println("LEE03 POST response=" + resp);
     } catch (IOException e) { System.out.println("LEE03 Exception="+e.getMessage()); }
     // Posts to the path without the /add segment and prints whatever httpPostOK returns.
     System.out.println("LEE03 httpPostFAIL=" + httpPostOK("http://localhost:8000/EES/postNGEEalarm","1.1.1.24.2",1574001,"This is an NGEE message") +
    		 ", USE=http://localhost:8000/EES/postNGEEalarm");

     try {
        // Sends the same fields to the /add path.
        resp = httpPost("http://localhost:8000/EES/postNGEEalarm/add",  paramName, paramVal);
        System.out.println("LEE04 postNGEEalarm response=" + resp);
     } catch (IOException e) { System.out.println("LEE04 Exception="+e.getMessage()); }
     System.out.println("LEE04 httpPostOK=" + httpPostOK("http://localhost:8000/EES/postNGEEalarm/add","1.1.1.24.2","1574001","This is an NGEE message"));
 }
}
