/*
 * Makes a DSA signature over a data file and writes the raw signature bytes to the data file name
 * plus ".sig". The path overload opens the key file and passes the stream on; that overload
 * decodes the PKCS#8 bytes into a DSA private key through the SUN provider and hands it to the
 * overload that hashes the file with SHA1withDSA. Each step catches every exception, prints it and
 * returns false, so callers see only a boolean. The static doDebug_ flag, set by main from the
 * doDebug system property, turns on extra output.
 */
package com.ericsson.bigdata.common.security;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/* 
 * Create a Digital Signature:
 *         input: private key file, data file
 *         output: signature binary file 
 */
public class CreateSignature {

    /**
     * Static, so it applies to every call in the process; main sets it only for doDebug=yes.
     */
    public static boolean doDebug_ = false;

    private CreateSignature() {
    }

    /**
     * @param privateKeyFileIn private key file
     * @param DataFileIn data file
     * @return boolean true: if success otherwise false.
     */
    public static boolean createSignature(String privateKeyFileIn, String DataFileIn) {
        try {
            if (doDebug_)
                System.out.println("createSignature: DataFileIn=" + DataFileIn + " ,privateKeyFileIn=" + privateKeyFileIn);

            FileInputStream keyfisF = new FileInputStream(privateKeyFileIn);

            // The stream overload closes this stream through its try-with-resources.
            return CreateSignature.createSignature(keyfisF, DataFileIn);

        } catch (Exception e) {
            System.err.println("createSignature caught exception " + e.toString());
            e.printStackTrace();
        }

        return false;
    }

    public static boolean createSignature(InputStream keyfis, String DataFileIn) {
        // keyfis is closed when this block exits, on success or failure, and its whole content is
        // taken as the encoded key.
        try (keyfis) {
            byte[] encKey = keyfis.readAllBytes();



            PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(encKey);

            // The bytes must encode a PKCS#8 DSA private key; anything else makes generatePrivate
            // throw, giving false.
            KeyFactory keyFactory = KeyFactory.getInstance("DSA", "SUN");

            PrivateKey privKey = keyFactory.generatePrivate(privKeySpec);

            return createSignature(privKey, DataFileIn);

        } catch (Exception e) {
            System.err.println("createSignature caught exception " + e.toString());
            e.printStackTrace();
        }

        return false;
    }

    /**
     * @param privateKeyIn  private key
     * @param DataFileIn dataFile
     * @return boolean true if success otherwise false.
     */
    protected static boolean createSignature(PrivateKey privateKeyIn, String DataFileIn) {
        try {
            Signature dsa = Signature.getInstance("SHA1withDSA", "SUN");
            dsa.initSign(privateKeyIn);


            FileInputStream fis = new FileInputStream(DataFileIn);
            BufferedInputStream bufin = new BufferedInputStream(fis);
            byte[] buffer = new byte[1024];
            int len;
            // read returns -1 only at end of file, so every byte of the data file goes into the
            // signature before sign is called.
            while ((len = bufin.read(buffer)) >= 0) {
                dsa.update(buffer, 0, len);
            }
            bufin.close();

            /* Now that all the data to be signed has been read in, 
               generate a signature for it. */

            byte[] realSig = dsa.sign();
            if (doDebug_) {
                System.out.println("createSignature: " + dsa.toString());
            }
            // An existing .sig file is overwritten.
            return CreateSignature.bytesToFile(realSig, DataFileIn + ".sig");

        } catch (Exception e) {
            System.err.println("createSignature caught exception " + e.toString());
            e.printStackTrace();
        }

        return false;
    }

    private static boolean bytesToFile(byte[] key01, String outputFileName) {
        try (FileOutputStream keyfos01 = new FileOutputStream(outputFileName)) {
            keyfos01.write(key01);
            return true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.err.println("bytesToFile(): file creation ERROR: " + outputFileName);
        return false;
    }

    private static void usage() {
        System.out.println("Usage: CreateSignature privateKeyFilename DataFileIn ");
        System.out.println("         output signature file will be: DataFileIn.sig");
    }

    public static void main(String[] args) {
        String debugOn = System.getProperty("doDebug");

        if ((debugOn != null) && debugOn.equals("yes"))
            doDebug_ = true;


        // Needs at least two arguments, and the first must not be -?; any further arguments are
        // ignored.
        if ((args.length >= 2) && (!args[0].equals("-?"))) {
            boolean isOK = false;
            System.out.println("CreateSignature:  Input:  privatekeyFile=" + args[0] + ", dataFile=" + args[1]);
            System.out.println("CreateSignature:  Output: sigatureFile=" + args[1] + ".sig");
            isOK = CreateSignature.createSignature(args[0], args[1]);
            if (isOK)
                System.out.println("CreateSignature: finished successfully. Siganture file created: " + args[1] + ".sig");
            else
                System.err.println("CreateSignature: FAILed to finish with ERROR!");
        } else {
            usage();
            return;
        }
    }
}
