/*
 * An HttpServer on the given port, using four worker threads, sends every request to handle, which
 * picks a handler by path prefix; any exception becomes a 500 reply with the exception text.
 * Parameters are read from the raw query first and then from the body, so a body value replaces a
 * query value of the same name. File paths go through inFolder, which resolves them inside the
 * folder and rejects any that normalize to a place outside it. exportSelect opens a new JDBC
 * connection for each request and puts the column labels in row zero, which is why RowCount
 * subtracts one. Alarm lines are appended under a lock on the server object.
 */
package com.ericsson.bigdata.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * Stand-in for the configuration server, the export-select server and the alarm receiver (see
 * README.md, "Stand-ins"). One HTTP server does their work from a folder of files and a JDBC URL:
 * <ul>
 * <li>/EEA/serverREST/clientURL/GetProperties: the file serverREST/serverRest.tcpPorts.properties;
 * GetFileByPath (filePath) and GetEEAzkFile/&lt;path&gt;: any file in the folder;
 * getAggregatorNotifyURI (DBtableName): from serverREST/master.properties and EEA.URL.&lt;instance&gt;;
 * getAggregatorDB (getFile = key, pw, user or jdbcURL): the file aggregator/&lt;getFile&gt;.</li>
 * <li>/EEA/exportSelect/get: runs selectSQL over JDBC and answers the row set, or writes it as CSV
 * to outputUserDirectory/outputUserFileName in the folder; /EEA/exportSelect/info.</li>
 * <li>/EES/postNGEEalarm/add: appends the alarm to EES/postNGEEalarm.log in the folder;
 * /EES/postNGEEalarm/info.</li>
 * </ul>
 * Parameters come from the query and from a form-encoded body alike.
 */
public class EeaRestServer
{
	private static final String CONFIG = "/EEA/serverREST/clientURL/";
	private static final String EXPORT = "/EEA/exportSelect/";
	private static final String ALARM = "/EES/postNGEEalarm/";
	private static final String[] ASYNCH_FIELDS = { "outputUserDirectory", "outputUserFileName", "UserEmail", "emailSubject" };

	private final Path folder;
	private final String jdbcUrl;

	private EeaRestServer( Path folder, String jdbcUrl )
	{
		this.folder = folder;
		this.jdbcUrl = jdbcUrl;
	}

	/**
	 * args = port, folder, JDBC URL (user and password as URL parameters).
	 */
	public static void main( String[] args ) throws IOException
	{
		if ( args.length < 3 )
		{
			System.err.println( "Usage: EeaRestServer port folder jdbcURL" );
			System.exit( 1 );
		}
		EeaRestServer me = new EeaRestServer( Paths.get( args[1] ).toAbsolutePath().normalize(), args[2] );
		HttpServer server = HttpServer.create( new InetSocketAddress( Integer.parseInt( args[0] ) ), 0 );
		server.createContext( "/", me::handle );
		server.setExecutor( Executors.newFixedThreadPool( 4 ) );
		server.start();
		System.out.println( "EeaRestServer: port " + args[0] + ", folder " + me.folder );
	}

	private void handle( HttpExchange ex ) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getPath();
			Map<String, String> parms = parameters( ex );
			if ( path.startsWith( CONFIG ) )
				config( ex, path.substring( CONFIG.length() ), parms );
			else if ( path.equals( EXPORT + "get" ) )
				reply( ex, 200, exportSelect( ex, parms ).toJSONString() );
			else if ( path.equals( EXPORT + "info" ) )
				reply( ex, 200, info( "exportSelect", "runs selectSQL (description or callerID, correlationID; asynchronous: "
						+ String.join( ", ", ASYNCH_FIELDS ) + ") on the database and answers the row set or writes it to the file" ) );
			else if ( path.equals( ALARM + "add" ) )
				reply( ex, 200, alarm( ex, parms ).toJSONString() );
			else if ( path.equals( ALARM + "info" ) )
				reply( ex, 200, info( "postNGEEalarm", "records alarms (resourceID, notificationID, messageText) in EES/postNGEEalarm.log" ) );
			else
				reply( ex, 404, "Not found: " + path );
		}
		catch ( Exception e )
		{
			reply( ex, 500, "ERROR: " + e );
		}
	}

	private void config( HttpExchange ex, String service, Map<String, String> parms ) throws IOException
	{
		if ( service.equals( "GetProperties" ) )
			file( ex, "serverREST/serverRest.tcpPorts.properties" );
		else if ( service.equals( "GetFileByPath" ) )
			file( ex, parms.get( "filePath" ) );
		else if ( service.startsWith( "GetEEAzkFile/" ) )
			file( ex, service.substring( "GetEEAzkFile/".length() ) );
		else if ( service.equals( "getAggregatorDB" ) && parms.getOrDefault( "getFile", "" ).matches( "key|pw|user|jdbcURL" ) )
			file( ex, "aggregator/" + parms.get( "getFile" ) );
		else if ( service.equals( "getAggregatorNotifyURI" ) )
		{
			String table = parms.get( "DBtableName" );
			Properties ports = properties( "serverREST/serverRest.tcpPorts.properties" );
			for ( Map.Entry<Object, Object> entry : properties( "serverREST/master.properties" ).entrySet() )
			{
				String url = ports.getProperty( "EEA.URL." + entry.getKey().toString().split( "\\.", 2 )[0] );
				if ( url != null && entry.getValue().toString().equalsIgnoreCase( table ) )
				{
					reply( ex, 200, url + "/notify?DBtableName=" + table + "&startTime=0" );
					return;
				}
			}
			reply( ex, 404, "Unknown DBtableName: " + table );
		}
		else
			reply( ex, 404, "Not found: " + service );
	}

	private JSONObject exportSelect( HttpExchange ex, Map<String, String> parms ) throws IOException
	{
		JSONObject obj = answer( ex, "exportSelect", parms );
		obj.putIfAbsent( "description", parms.get( "callerID" ) );
		boolean asynch = parms.containsKey( "outputUserFileName" );
		JSONArray rows = new JSONArray();
		try ( Connection conn = DriverManager.getConnection( jdbcUrl ); Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery( parms.getOrDefault( "selectSQL", "" ) ) )
		{
			ResultSetMetaData md = rs.getMetaData();
			JSONArray names = new JSONArray();
			for ( int i = 1; i <= md.getColumnCount(); i++ )
				names.add( md.getColumnLabel( i ) );
			rows.add( names );
			while ( rs.next() )
			{
				JSONArray row = new JSONArray();
				for ( int i = 1; i <= md.getColumnCount(); i++ )
				{
					Object v = rs.getObject( i );
					row.add( v == null || v instanceof Number || v instanceof Boolean ? v : v.toString() );
				}
				rows.add( row );
			}
		}
		catch ( SQLException e )
		{
			obj.put( "Status", "ERROR" );
			obj.put( "ResponseText", e.getMessage() );
			return obj;
		}
		JSONObject text = new JSONObject();
		if ( asynch )
		{
			Path out = inFolder( parms.get( "outputUserDirectory" ) + "/" + parms.get( "outputUserFileName" ) );
			if ( out == null )
			{
				obj.put( "Status", "ERROR: output file outside the folder" );
				return obj;
			}
			Files.createDirectories( out.getParent() );
			try ( Writer w = Files.newBufferedWriter( out, StandardCharsets.UTF_8 ) )
			{
				for ( Object row : rows )
					w.write( csv( (JSONArray) row ) );
			}
			text.put( "OutputFile", folder.relativize( out ).toString() );
			text.put( "RowCount", rows.size() - 1 );
		}
		else
			text.put( "ReturnRowSet", rows );
		obj.put( "ResponseText", text );
		return obj;
	}

	private JSONObject alarm( HttpExchange ex, Map<String, String> parms ) throws IOException
	{
		JSONObject obj = answer( ex, "postNGEEalarm", parms );
		String resourceID = parms.get( "resourceID" ), notificationID = parms.get( "notificationID" );
		if ( resourceID == null || resourceID.isEmpty() || notificationID == null || notificationID.isEmpty() )
		{
			obj.put( "Status", "ERROR: resourceID and notificationID are required" );
			return obj;
		}
		Path log = folder.resolve( "EES/postNGEEalarm.log" );
		Files.createDirectories( log.getParent() );
		String line = Instant.now() + "\t" + resourceID + "\t" + notificationID + "\t" + parms.getOrDefault( "messageText", "" ) + "\n";
		synchronized ( this )
		{
			Files.write( log, line.getBytes( StandardCharsets.UTF_8 ), StandardOpenOption.CREATE, StandardOpenOption.APPEND );
		}
		return obj;
	}

	private static JSONObject answer( HttpExchange ex, String appl, Map<String, String> parms )
	{
		JSONObject obj = new JSONObject();
		obj.put( "Status", "OK" );
		obj.put( "EEA-APPL", appl );
		obj.put( "HTTPmethod", ex.getRequestMethod() );
		obj.putAll( parms );
		return obj;
	}

	private static String info( String appl, String text )
	{
		JSONObject obj = new JSONObject();
		obj.put( "Status", "OK" );
		obj.put( "EEA-APPL", appl );
		obj.put( "INFO", "Stand-in " + appl + " server: " + text );
		return obj.toJSONString();
	}

	private static String csv( JSONArray row )
	{
		StringBuilder sb = new StringBuilder();
		for ( Object v : row )
		{
			String s = v == null ? "" : v.toString();
			if ( s.matches( "(?s).*[,\"\\n\\r].*" ) ) s = "\"" + s.replace( "\"", "\"\"" ) + "\"";
			sb.append( sb.length() == 0 ? "" : "," ).append( s );
		}
		return sb.append( "\n" ).toString();
	}

	/**
	 * The file of the folder at path, or null when it leaves the folder.
	 */
	private Path inFolder( String path )
	{
		if ( path == null ) return null;
		Path p = folder.resolve( path.startsWith( "/" ) ? path.substring( 1 ) : path ).normalize();
		return p.startsWith( folder ) ? p : null;
	}

	private void file( HttpExchange ex, String path ) throws IOException
	{
		Path p = inFolder( path );
		if ( p == null || !Files.isRegularFile( p ) )
			reply( ex, 404, "File not found: " + path );
		else
			reply( ex, 200, Files.readAllBytes( p ) );
	}

	private Properties properties( String path ) throws IOException
	{
		Properties prop = new Properties();
		Path p = inFolder( path );
		if ( Files.isRegularFile( p ) )
			try ( InputStream is = Files.newInputStream( p ) )
			{
				prop.load( is );
			}
		return prop;
	}

	private static Map<String, String> parameters( HttpExchange ex ) throws IOException
	{
		Map<String, String> parms = new HashMap<String, String>();
		String body = new String( ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 );
		for ( String query : new String[] { ex.getRequestURI().getRawQuery(), body } )
		{
			if ( query == null ) continue;
			for ( String pair : query.split( "&" ) )
			{
				if ( pair.isEmpty() ) continue;
				String[] nv = pair.split( "=", 2 );
				parms.put( URLDecoder.decode( nv[0], StandardCharsets.UTF_8 ), nv.length > 1 ? URLDecoder.decode( nv[1], StandardCharsets.UTF_8 ) : "" );
			}
		}
		return parms;
	}

	private static void reply( HttpExchange ex, int code, String text ) throws IOException
	{
		reply( ex, code, text.getBytes( StandardCharsets.UTF_8 ) );
	}

	private static void reply( HttpExchange ex, int code, byte[] bytes ) throws IOException
	{
		ex.sendResponseHeaders( code, bytes.length == 0 ? -1 : bytes.length );
		ex.getResponseBody().write( bytes );
		ex.close();
	}
}
