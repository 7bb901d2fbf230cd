/*
 * Generates a random 128-bit AES key with a KeyGenerator and writes its raw 16 bytes to a file,
 * the form AES128data's key-file constructor reads. main picks the output name, calls genKey and
 * then writeFile, and reports the result on standard output or standard error.
 */
package com.ericsson.bigdata.common.security;

import java.io.FileOutputStream;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

 /**
 * 
 * This Utility Class provides method to generate AES 128-bit keybytes
 * and write to a FileName, which can then be used for the AES128 encryption/decryption. 
 */

public class AES128keyGen
{
    private static final String DEFAULT_CHRIPTOGRAPHIC_ALGORITHM = "AES";
    private static final int DEFAULT_KEY_SIZE_BIT = 128;
    private static Logger logger = LoggerFactory.getLogger(AES128keyGen.class);
    /**
     * Holds the latest key; genKey replaces it with the generator's encoded bytes.
     */
    private byte[] AESkeyBytes = new byte[16];
    
    public AES128keyGen()
    {
    }

    /**
     * Initialized with 128 bits and the generator's default randomness, the key's getEncoded gives
     * its raw 16 bytes. Any failure is logged and returns null.
     */
    private byte[] genKey()
    {
        SecretKey key = null;
        try
		{
			KeyGenerator kgen = KeyGenerator.getInstance(DEFAULT_CHRIPTOGRAPHIC_ALGORITHM);
	        kgen.init(DEFAULT_KEY_SIZE_BIT);
	        key = kgen.generateKey();
	        
	        AESkeyBytes = key.getEncoded();
		}
        catch(NoSuchAlgorithmException e)
        {
            logger.error("generating AES 128-bit key Error, NoSuchAlgorithmException: " + e);
            return null;
        }
		catch (Exception e) 
		{
            logger.error("generating AES 128-bit key Exception: " + e);
			return null;
		}

        return AESkeyBytes;
    }

    /**
     * Creates or overwrites the file and writes the bytes unchanged with no header or encoding;
     * any exception is logged and yields false.
     */
    public boolean writeFile(String fileName,  byte[] aesKey)
    {
    	try
    	{
            FileOutputStream out = new FileOutputStream(fileName);
            out.write(aesKey);
            out.close();	
            return true;
    	}
        catch(Exception e)
        {
            logger.error("writing file Exception: " + e);
            return false;
        }      	
    }
    
    private static void usage()
    {
        System.out.println("Usage: AES128bit [outputKeyFileName] ");
        System.out.println("   Default outputKeyFileName is AES128keyFile");
    }

    public static void main (String[] args)
    {
    	// Output name when no argument is given; -? prints usage instead of generating a key.
    	String keyFile="AES128keyFile";
    	
	    if (args.length < 1)
	    {
	        System.out.println(" The Default outputKeyFileName is " + keyFile);
	
	    }
	    else
        {
            if(args[0].equals("-?"))
            {
                usage();
                return;
            }
    	    keyFile=args[0];
    	    System.out.println(" The output Key File will be stored in File: " + keyFile);
        }

	    AES128keyGen me = new AES128keyGen();
    	byte[] AESbytes = me.genKey();
		// A null key means generation failed, so nothing is written.
		if (AESbytes != null)
	    {
		    boolean ok = me.writeFile (keyFile, AESbytes);
		    if (!ok)
		    {
		    	System.err.println(" The output Key File can not be created: " + keyFile);
		    }
		    else
		    {
		    	System.out.println(" The AES 128-bit key file has been successfully generated: " + keyFile);		    
		    }
	    }
		else
		{
			System.err.println(" The output Key File will be stored in File: " + keyFile);
		}
    }

}
