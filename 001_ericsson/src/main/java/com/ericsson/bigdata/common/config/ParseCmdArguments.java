/*
 * Parses command-line arguments once, in the constructor, with Commons CLI's GnuParser. It uses
 * either a default option set (-s / --start-time, which takes a value) or Options supplied by the
 * caller. Option values can then be looked up by long name or short character. If parsing fails,
 * the error is logged and cmd stays null, so every lookup returns null.
 */
package com.ericsson.bigdata.common.config;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParseCmdArguments 
{
	private static Logger logR = LoggerFactory.getLogger(ParseCmdArguments.class);

	private CommandLine cmd=null;
	private Options options=null;
	
	public ParseCmdArguments( String[] args )
	{
		options = new Options();
		options.addOption("s", "start-time", true, "Specify start time (in unix timestamp) from which ESR records should be read (optional)");
		init( args );
	}
	
	public ParseCmdArguments( String[] args, Options opts )
	{
		options = opts;
		init(args);
	}
	
	private void init( String[] args )
	{
		CommandLineParser parser = new GnuParser();
		try
		{
			// With stopAtNonOption false, an option that is not defined fails the whole parse. For
			// example, "-s 5 -D x" with the default options yields no values at all, not even for
			// -s.
			cmd = parser.parse(options, args, false);
		}
		catch (ParseException e)
		{
			logR.error("Command line argument parsing exception." , e);
		}
	}
	
	public String getProperty( String key )
	{
		// cmd is null only when init caught a ParseException.
		if( cmd == null )
			return null;
		String value = cmd.getOptionValue(key);

		if( value != null )
		{
			logR.debug("Using command line argument key="+key+", value="+value);
			return value;
		}
		return null;
	}

	/**
	 * Looks up by short option name. A character with no defined option gives null.
	 */
	public String getProperty( char key )
	{
		if( cmd == null )
			return null;
		String value = cmd.getOptionValue(key);

		if( value != null )
		{
			logR.debug("Using command line argument key="+key+", value="+value);
			return value;
		}
		return null;
	}

	
	// test main
	public static void main(String[] args) 
	{
		if( args.length == 0 )
		{
			System.out.println("TEST args is EMPTY");
		}
		
		ParseCmdArguments tv = new ParseCmdArguments( args );
		System.out.println("arg=start-time, value="+tv.getProperty("start-time"));
		System.out.println("arg=s, value="+tv.getProperty('s'));
		System.out.println("arg=D, value="+tv.getProperty('D'));
		
		System.out.println("==========================================");

		Options options = new Options();
		options.addOption("s", "start-time", true, "Specify start time (in unix timestamp) from which ESR records should be read (optional)");
		options.addOption("D", "DD", true, "what is D");
		
		// Reparses the same args, now with -D/--DD defined, so -D values become visible.
		tv = new ParseCmdArguments( args, options );
		System.out.println("arg=start-time, value="+tv.getProperty("start-time"));
		System.out.println("arg=s, value="+tv.getProperty('s'));
		System.out.println("arg=DD, value="+tv.getProperty("DD"));
		System.out.println("arg=D, value="+tv.getProperty('D'));

	}

}
