package com.ericsson.bigdata.common.security;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;

/*
 *  Provide an Export function to export a "PrivateKey" object from a JKS certificate.
 *  Essentially, it opens the JKS certificate and extracts the PrivateKey object. 
 *  The PrivateKey is then converted to binary, and written to the file specified.
 */
public class ExportPrivateKey {

public static boolean doDebug_ = false;

    private ExportPrivateKey()
    {

    }


    /**
     * Create PrivateKey binary file from KeyStore file (.JKS).
     * 
     * @param filename          - Keystore file name.
     * @param storePassWin      - Keystore password
     * @param aliasIn           - Alias of the key entry in the keystore
     * @param privateKeyFileNameOut - Output PrivateKey filename
     * @return boolean          - true for success, false for failure
     * 
     */
    public static boolean createPrivateKeyFileFromKeyStore( String filename, String storePassWin, String aliasIn, String privateKeyFileNameOut)
    {

        PrivateKey privK = readKeystoreFile( filename,  storePassWin, aliasIn);
        if ( privK == null ) {
            return false;
        }
        
        byte[] key01 = privK.getEncoded();  // save encoded private key as binary file
        boolean fileOutOK = bytesToFile( key01, privateKeyFileNameOut);
        
        if ( fileOutOK )
        {  
            if ( doDebug_ )
            {
                System.out.println("createPrivateKeyFileFromKeyStore: PrivateKey generated in file="+privateKeyFileNameOut);
            }
            return true;
        }
        
        return false;

    } //createPrivateKeyFileFromKeyStore()
    
    
    
    /**
     * Read KeyStore file (.JKS) and extract PrivateKey entry
     * 
     * @param filename          - Keystore file name.
     * @param storePassWin      - Keystore password
     * @param aliasIn           - Alias of the key entry in the keystore
     * @return PrivateKey       - PrivateKey from keystore, null for failure
     * 
     */
    public static PrivateKey readKeystoreFile(String filename,  String storePassWin, String aliasIn  )
    {
        
        KeyStore ks = null;
        try {
            ks = KeyStore.getInstance(KeyStore.getDefaultType());
            if ( doDebug_ )
            {
                System.out.println();
                System.out.println("CertificateFactory Object Info: ");
                System.out.println("Type = "+ks.getType());
                System.out.println("Provider = "+ks.getProvider());
                System.out.println("toString = "+ks.toString());
            }
            
            char[] password = storePassWin.toCharArray();
            FileInputStream fis = null;
            try {
                
                fis = new FileInputStream(filename);
                ks.load(fis, password);
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }
            
            KeyStore.ProtectionParameter protParam =     new KeyStore.PasswordProtection(password);
            KeyStore.PrivateKeyEntry pkEntry = 
                (KeyStore.PrivateKeyEntry)ks.getEntry(aliasIn, protParam);
            
            PrivateKey myPrivateKey = pkEntry.getPrivateKey();
            if ( doDebug_ ) 
            {
                System.out.println();
                System.out.println("PublicKey Object Info: ");
                System.out.println("Algorithm = "+myPrivateKey.getAlgorithm());
                System.out.println("Format = "+myPrivateKey.getFormat());
                System.out.println("toString = "+myPrivateKey.toString());
            }
            
            return myPrivateKey;
            
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        
        return null;

    } // readKeystoreFile()
    

    
    /*  bytesToFile()
     *  save bytes to binary file
     *  @param key01          - bytes array
     *  @param outputFileName - file to save bytes
     *   
     */
    private static boolean bytesToFile(byte[] key01, String outputFileName) {

        try (FileOutputStream keyfos01 = new FileOutputStream(outputFileName)) {

            keyfos01.write(key01);
            return true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        System.err.println("bytesToFile(): file creation ERROR: "+outputFileName);
        return false;

    }
    
    
    /*  usage()
     *  usage help
     */  
    private static void usage() {
        System.out.println("Usage: ExportPrivateKey KeyStoreFile, storePass, alias, privateKeyOutFilename ");
    }
    
    public static void main(String[] args) {
         
        String debugOn = System.getProperty("doDebug");
        if ( (debugOn !=null) && debugOn.equals("yes"))
        {
            doDebug_ = true;
        }


        if ( (args.length < 4) || args[0].equals("-?") ) {
            usage();
            return;
        }

        System.out.println("ExportPrivateKey:  Input:    keyStoreFile="+args[0]+", with alias="+args[2]);
        System.out.println("ExportPrivateKey:  Output: privateKeyFile="+args[3]);
        
        boolean isOK = createPrivateKeyFileFromKeyStore( args[0], args[1], args[2], args[3]);
        if ( isOK )
        {
            System.out.println("ExportPrivateKey: finished successfully. PrivateKey file created: "+args[3]);
        }
        else
        {
            System.err.println("ExportPrivateKey: failed to finish with ERROR!");
        }

    }
    


}
