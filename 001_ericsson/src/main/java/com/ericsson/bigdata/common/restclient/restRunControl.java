/*
 * Runs a small per-run control endpoint over HTTP and, when configured, HTTPS, and also offers the
 * matching client calls. The constructor loads the port and URL properties and derives the path
 * prefix from the run id. The start methods then bind a server, register three paths served by
 * PostHandler, and run every request on one worker thread. Each request's GET query or POST body
 * is turned into a map by queryToMap. A /notify request passes that map to the restRunControl_IF
 * callback, /SHUTDOWN calls notifyMainExit after replying, and /status only answers. If the
 * constructor finds no properties, the start methods return without binding anything.
 */
package com.ericsson.bigdata.common.restclient;

import com.ericsson.bigdata.common.config.ParametersManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import net.minidev.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class restRunControl {
    private static Logger logger = LoggerFactory.getLogger(restRunControl.class);

    private String URLpath = null;  // e.g. /EEA/runControl/Aggregator01
    /**
     * Holds the keys <runId>.Http_Tcp, <runId>.Http_TcpSSL and EEA.URL.<runId>; it stays null only
     * when neither source could be opened.
     */
    private Properties properties = null;
    /**
     * Stays null when no properties were found, and both start methods test it as their "is set
     * up" flag.
     */
    private String myRunID_ = null;
    
    public restRunControl(String myRunID) {
        try {
            // serverConfig is tried first; any exception from it falls through to the file
            // fallback below.
            serverConfig sc = serverConfig.getInstance();
            properties = sc.getServerProperties();
        } catch (Exception e) {
            logger.error("restRunControl(): serverConfig with Exception" + e);       
            logger.warn("restRunControl(): TEST ONLY, try to use local URL or EEA-Zookeeper to get serverREST/serverRest.tcpPorts.properties");
            // The fallback file is read only when ParametersManager was initialised with a type
            // other than NONE; otherwise properties stays null.
            if (ParametersManager.getMyInitType() != ParametersManager.InitTypes.NONE) {
                InputStream is = ParametersManager.getFileByInitType("serverREST/serverRest.tcpPorts.properties");
                try {
                    // The object is created before load, so a failed load still leaves a non-null,
                    // possibly empty Properties; the constructor then carries on and the missing
                    // keys show up later as null lookups.
                    properties = new Properties();
                    properties.load(is);
                } catch (Exception e1) {
                    logger.error("restRunControl() neither RESTful URL nor local URL defined", e1);     
                }                                
            } else {
              logger.error("restRunControl() neither RESTful URL nor local URL defined");     
            } 
        }

        // Returning here leaves myRunID_ null, which is what makes the start methods skip binding.
        if (properties == null) { 
            logger.error("restRunControl() neither RESTful URL nor local URL defined");     
            return;
        }       

        myRunID_  = myRunID;
        // For run id Aggregator01 this gives /EEA/runControl/Aggregator01, the prefix of all three
        // contexts on both servers.
        URLpath = "/EEA/runControl/"+ myRunID;
        logger.info(myRunID + " URLpath=" + URLpath);
    }
    
    // Callbacks from the HTTP handlers to the main process
    public interface restRunControl_IF
    {
      /**
       * Runs on the server's worker thread with the parsed parameters of a /notify request, before
       * the reply is written, so a slow implementation delays the client.
       */
      void notifyMainEvent(Map<String, String>paramMap);
      /**
       * Runs on the worker thread after the /SHUTDOWN reply has been written; what stopping means
       * is left to the implementation.
       */
      void notifyMainExit();
    }

    /**
     * Stays null until startHttpServer binds, and goes back to null when create fails;
     * stopHttpServers tests it before stopping.
     */
    private HttpServer server = null;
    public void startHttpServer(restRunControl_IF mainNotifyIN) {
        if (myRunID_==null) {
            logger.warn("restRunControl is not set up ");
            return;
        }

        // For run id Aggregator01 the key is Aggregator01.Http_Tcp; a non-numeric value makes
        // parseInt throw NumberFormatException out of this method.
        String tcpPortStr  = properties.getProperty(myRunID_ + ".Http_Tcp");
        int tcpPort = 0;
        if (tcpPortStr!=null){
            logger.info(myRunID_ + " get Property " + myRunID_ + ".Http_Tcp=" + tcpPortStr);
            tcpPort = Integer.parseInt(tcpPortStr);
        } else {
            logger.error("restRunControl is not set up, tcp port, undefined Property=" + myRunID_ + ".Http_Tcp");
            return;
        }
        // Passed to the socket as the number of connections that may wait to be accepted.
        int tcpBacklog =  2;
        try {
            // Binds to all local addresses on the port; an IOException, for example a port already
            // in use, leaves no server.
            server = HttpServer.create(new InetSocketAddress(tcpPort), tcpBacklog);
        } catch (IOException e) {
            logger.error("restRunControl HttpServer.create for " + myRunID_ + ".Http_Tcp: exception=" +e);
            server = null;
            return;
        }

        // Contexts match by path prefix, and one handler class serves all three paths by checking
        // the path suffix itself.
        server.createContext(URLpath + "/status", new PostHandler(mainNotifyIN));
        server.createContext(URLpath + "/SHUTDOWN", new PostHandler(mainNotifyIN));
        server.createContext(URLpath + "/notify", new PostHandler(mainNotifyIN));



        // With one core and one maximum thread and an unbounded queue, requests are handled one at
        // a time in arrival order. The keep-alive only applies to threads beyond the core size, so
        // this single thread is not retired.
        ThreadPoolExecutor tpex = new ThreadPoolExecutor(1, 1, 60*60, TimeUnit.SECONDS, 
                new LinkedBlockingQueue<Runnable>());
        //                         corePPoolSize, maxThreadpoolSize, keepAliveTime , workQueue
        server.setExecutor(tpex);   // THis is used by all contexts

        logger.info( "restRunControl: The HTTP  httpRESTserver thread is running, lisening on TCP port=" +
                tcpPort + ", tcpBacklog=" + tcpBacklog);             
        // start returns at once; the server dispatches connections on its own thread.
        server.start();
        return;           
    }
    /**
     * Either server may be null. stop(3) waits up to 3 seconds for exchanges in progress, then
     * shutting down the executor lets queued tasks finish and ends the worker thread; the cast
     * holds because only these start methods set the executors.
     */
    public void stopHttpServers() {
        if (server!=null) {        
            logger.info( "restRunControl: The HTTP  httpRESTserver thread SHUTDOWN");
            server.stop(3);      
            ((ThreadPoolExecutor) server.getExecutor()).shutdown();
        }

        if (serverSSL!=null) {
            logger.info( "restRunControl: The HTTPS httpRESTserver thread SHUTDOWN");
            serverSSL.stop(3);      
            ((ThreadPoolExecutor) serverSSL.getExecutor()).shutdown();
        } 
    }


    private HttpsServer serverSSL = null;
    public void startHttpsServer(restRunControl_IF mainNotifyIN) {
        if (myRunID_==null) {
            logger.warn("restRunControl is not set up ");
            return;
        }

        // Unlike the HTTP port, a missing key is logged as a warning and the HTTPS server is
        // simply not started.
        String sslPortStr  = properties.getProperty(myRunID_ + ".Http_TcpSSL");
        int sslPort=0;
        
        if (sslPortStr!=null){
            logger.info(myRunID_ + " get Property " + myRunID_ + ".Http_TcpSSL=" + sslPortStr);           
            sslPort = Integer.parseInt(sslPortStr);    
        } else {
            logger.warn("restRunControl SSL tcp port is not set up, undefined Property=" + myRunID_ + ".Http_TcpSSL");
            return;
        }

        try { 
            SSLContext sslContext;

            // The default context takes its key and trust material from the JVM's standard
            // javax.net.ssl settings.
            sslContext = SSLContext.getDefault();
            serverSSL = HttpsServer.create(new InetSocketAddress(sslPort), 2);
    
            serverSSL.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
                // Called for each new connection, this applies the context's default SSL
                // parameters to it.
                public void configure(HttpsParameters params) {
                    SSLContext c = getSSLContext();
                    SSLParameters sslparams = c.getDefaultSSLParameters();
                    params.setSSLParameters(sslparams);
                }
            });              
        }

        catch (IOException e) {
            e.printStackTrace();
            serverSSL = null;
            return;
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
            serverSSL = null;
            return;
        }
        // These are the same three paths and handler as on the HTTP server, so both servers
        // deliver to the same callback.
        serverSSL.createContext(URLpath + "/status", new PostHandler(mainNotifyIN));
        serverSSL.createContext(URLpath + "/SHUTDOWN", new PostHandler(mainNotifyIN));
        serverSSL.createContext(URLpath + "/notify", new PostHandler(mainNotifyIN));


        ThreadPoolExecutor tpex = new ThreadPoolExecutor(1, 1, 60*60, TimeUnit.SECONDS, 
                                  new LinkedBlockingQueue<Runnable>());
        //                         corePPoolSize, maxThreadpoolSize, keepAliveTime , workQueue
        serverSSL.setExecutor(tpex);   // THis is used by all contexts

        int tcpBacklog =  2;   
        logger.info( "restRunControl: The HTTPS  httpRESTserver thread is running, lisening on SSL TCP port=" +
                sslPort + ", tcpBacklog=" + tcpBacklog);             
        serverSSL.start();

        return;
    }


    /**
     * Every reply, error texts included, is sent with status 200. The declared length is the byte
     * count of the encoded body, so it matches the data written, and closing the stream completes
     * the exchange.
     */
    private static void writeResponse(HttpExchange httpExchange, String response) throws IOException {
        byte[] body = response.getBytes();
        httpExchange.sendResponseHeaders(200, body.length);

        OutputStream os = httpExchange.getResponseBody();
        os.write(body);

        os.close();
    }

    /**
     * Holds the callback given at start time, which may be null; with null, /notify and /SHUTDOWN
     * only reply.
     */
    private static class PostHandler implements HttpHandler {
        private restRunControl_IF mainNotify = null;

        public PostHandler(restRunControl_IF mainNotifyIN) {
          mainNotify = mainNotifyIN;
        }

        public void handle(HttpExchange httpExchange) throws IOException {
                    
            Map<String, String> parms = null;
            
            // A GET reads only the query string; a GET without one yields null here and therefore
            // an empty map.
            if (httpExchange.getRequestMethod().equalsIgnoreCase("GET")) {
                parms = queryToMap(httpExchange.getRequestURI().getQuery());                
                logger.debug("MethodIn:" + httpExchange.getRequestMethod() + 
                        ", URIin:"+httpExchange.getRequestURI() + 
                        ", QueryIn:"+httpExchange.getRequestURI().getQuery() +
                        ", Path:"+httpExchange.getRequestURI().getPath());
            } else {
                logger.debug("MethodIn:"+httpExchange.getRequestMethod() +", URIin:"+httpExchange.getRequestURI() + ", Path:"+httpExchange.getRequestURI().getPath()); 
                InputStream is = httpExchange.getRequestBody();
                    
                // construct parms here
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line breaks, so a body sent over several lines is joined into one
                // string before parsing.
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
                rd.close();   
                
                // The body is parsed as form data, for example
                // startTime=123456789&DBtableName=testTable.p_fivemin.
                parms = queryToMap(sb.toString());
                if (logger.isDebugEnabled()) {
                    StringBuilder paramText = new StringBuilder();
                    for (String key :parms.keySet()) {
                        paramText.append(", " + key + "=" + parms.get(key));
                    }
                    logger.debug("POST: " + paramText.toString());
                }               
            }   
                
            // /status answers for any method and ignores the parameters, e.g. {"Status":"OK,
            // Process /EEA/runControl/Aggregator01/status is running"}.
            if (httpExchange.getRequestURI().getPath().endsWith("/status")) {                
                writeResponse(httpExchange, "{\"Status\":\"OK, Process "+ httpExchange.getRequestURI().getPath() + " is running\"}");  
                return;      
            } else if (httpExchange.getRequestURI().getPath().endsWith("/notify")) {   
                try {    
                    // Both startTime and DBtableName are required; if either is missing, an error
                    // text goes back with status 200 and the callback is not called.
                    String startTimeIn =  parms.get("startTime");
                    if (startTimeIn==null) {
                        writeResponse(httpExchange, "ERROR: startTimeIn parameter missing");
                        return;
                    }
                    String DBtableIn =  parms.get("DBtableName"); 
                    if (DBtableIn==null) {
                        writeResponse(httpExchange, "ERROR: DBtableName parameter missing");
                        return;
                    }
                    
                    JSONObject obj = new JSONObject() ;
                    obj.put("EEA-APPL", "restRunControl");
                    obj.put("Status", "OK");
                    obj.put("HTTPmethod", httpExchange.getRequestMethod());
                    
                    //put all other parameters/value in parms
                    for (String key : parms.keySet()) {
                        // Copied after the fixed keys, so a parameter named Status, HTTPmethod or
                        // EEA-APPL replaces that fixed value in the reply.
                        obj.put(key, parms.get(key));
                    }
                    
                    // The callback runs before the reply and gets the same map object that was
                    // parsed, not a copy made here.
                    if (mainNotify!=null) mainNotify.notifyMainEvent(parms);
                    
                    writeResponse(httpExchange, obj.toString());                        
                } catch (IOException e) {
                    String msg = "ERROR on server load file=serverRest.tcpPorts.properties";
                    logger.error("ERROR loadFromListOfExternalInterface: file=serverRest.tcpPorts.properties", e);
                    writeResponse(httpExchange, msg); 
                    return;
                }                    
            } else if (httpExchange.getRequestURI().getPath().endsWith("/SHUTDOWN")) {
                try {
                    JSONObject obj = new JSONObject() ;
                    obj.put("EEA-APPL", "restRunControl");
                    obj.put("Status", "OK");
                    obj.put("HTTPmethod", httpExchange.getRequestMethod());
                    
                    //put all other parameters/value in parms
                    for (String key : parms.keySet()) {
                        obj.put(key, parms.get(key));
                    }

                    // The reply is written before notifyMainExit, so the client gets its answer
                    // even if the callback ends the process.
                    writeResponse(httpExchange, obj.toString());       
                    
                    if (mainNotify!=null) mainNotify.notifyMainExit();
                    
                } catch (IOException e) {
                    String msg = "ERROR on server load file=serverRest.tcpPorts.properties";
                    logger.error("ERROR loadFromListOfExternalInterface: file=serverRest.tcpPorts.properties", e);
                    writeResponse(httpExchange, msg); 
                    return;
                }
            } else {
                // a context matches by prefix, e.g. /status/x reaches here: answer, so the client does not wait
                httpExchange.sendResponseHeaders(404, -1);
                httpExchange.close();
            }
        }
    }

    /**
     * Splits on & and then on =, e.g. a=1&flag&c=x%20y gives {a=1, flag=, c=x y}. A later
     * duplicate key overwrites an earlier one, and only values are URL-decoded.
     */
    static private Map<String, String> queryToMap(String query) {
        Map<String, String> result = new HashMap<String, String>();
        if (query == null) return result;
        for (String param : query.split("&")) {
            // For a=b=c the split yields three parts and only b is kept; for a= the trailing empty
            // part is dropped, so the value becomes an empty string.
            String pair[] = param.split("=");
            if (pair.length>1) {
                try {
                    result.put(pair[0], URLDecoder.decode(pair[1], "UTF-8")); 
                } catch (UnsupportedEncodingException e) {
                    // Every Java platform must support UTF-8, so this branch keeps the raw value
                    // only in principle.
                    result.put(pair[0], pair[1]); 
                    logger.error("queryToMap: UnsupportedEncodingException msg="+query, e);                
                }
            }else{
                result.put(pair[0], "");
            }
        }
        return result;
    }
    

    // Client Side:  
    //           Get URL to post from "EEA.URL.<RUNID>"
    private RESTgetPost httpPost = null;   
    
    public String clientRequestStatus() throws Exception {  
        if (httpPost==null) httpPost = new RESTgetPost();        
        // The target is the value of EEA.URL.<runId> with /status appended, e.g. the key
        // EEA.URL.Aggregator01; no parameters are sent.
        return (httpPost.httpPost(properties.getProperty("EEA.URL." + myRunID_) + "/status",null,null));    
    }
    
    public String clientRequestSHUTDOWN() throws Exception {  
        if (httpPost==null) httpPost = new RESTgetPost();        
        return (httpPost.httpPost(properties.getProperty("EEA.URL." + myRunID_) + "/SHUTDOWN",null,null));        
    }

    public String clientRequestNotify(String[] paramName, String[] paramVal) throws Exception {        
        if (httpPost==null) httpPost = new RESTgetPost();
        
        String httpString = properties.getProperty("EEA.URL." + myRunID_)+ "/notify";
        logger.debug("restRunControl.clientRequestNotify:" + httpString);
        // paramName and paramVal are handed on as parallel arrays; main fills them index by index.
        return (httpPost.httpPost(httpString, paramName, paramVal)); 
    }
     
    
    static public void main( String[] args ) throws Exception
    {  
      // Starts only the HTTP server, with a null callback, so /notify and /SHUTDOWN produce
      // replies but no callbacks.
      restRunControl rrcServer = new restRunControl("Aggregator01");
      
      // HTTP Server
      rrcServer.startHttpServer(null);
      
      // Any argument is printed and the process exits right after the server has started.
      if (args.length>0) {
          String urlString = args[0];
          System.out.println("DBG00 urlString="+urlString);
          System.exit(0);
      }
      
      // A second instance with the same run id acts as the client, reading its target URL from
      // EEA.URL.Aggregator01.
      restRunControl rrcClient = new restRunControl("Aggregator01");
      int count=0;            
      while(true) {
          // count is tested before it is incremented, so this runs on the fourth pass, about 30
          // seconds in.
          if (count==3) {
              rrcClient.clientRequestStatus();
              
              String[] paramName = new String[]{"startTime", "DBtableName"};
              
              String[] paramVal = new String[]{"123456789", "testTable.p_fivemin"};
              
              String resp = rrcClient.clientRequestNotify(paramName, paramVal);   
              System.out.println("DBG00 client resp="+resp);
              
              // The same arrays are reused, so the second notify differs only in startTime.
              paramVal[0] = "987654321";
              resp = rrcClient.clientRequestNotify(paramName, paramVal); 
              System.out.println("DBG01 client resp="+resp);
          }
          count++;
          
          // count exceeds 5 from the sixth pass on, so SHUTDOWN is sent on every later pass; with
          // the null callback the server keeps running and the loop goes on.
          if (count>5) {
              rrcClient.clientRequestSHUTDOWN();
          }
          
          Thread.sleep(10000);
      }    
    }
}
