/*
 * Wraps a javax.crypto AES cipher in ECB or CBC mode with PKCS5 padding, and uses one symmetric
 * key to encrypt and decrypt byte arrays, whole files and file streams. A constructor picks the
 * mode and key size, then either reads raw key bytes from a key file or builds a fixed default
 * key; the key, mode string and size are instance state that every later cipher is built from.
 * Encryption and decryption each create one Cipher lazily on first use and keep it for all later
 * calls, so the byte and file methods share it. The byte methods return null on failure and leave
 * text in getLastErrorMsg, while the file methods throw.
 */
package com.ericsson.bigdata.common.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AESdata {
    /**
     * Picks the mode string in init; any value other than CBC keeps ECB.
     */
    public enum AEStype {
        CBC,ECB
    }

    private final static String   ALGORITHM_CBC = "AES/CBC/PKCS5Padding";
    private final static String   ALGORITHM_ECB = "AES/ECB/PKCS5Padding";
    /**
     * Used only in CBC mode; its 16 characters give 16 UTF-8 bytes, the AES block size that
     * IvParameterSpec must match.
     */
    private final static String   IV = "0123456789654321"; 

    /**
     * Key length in bits; genKey and getKeyInputStream both take DEFAULT_KEY_SIZE_BIT/8 bytes, so
     * it must be set before either runs, and AES accepts only 128, 192 or 256 bits, so other sizes
     * make cipher.init in getCipher fail.
     */
    private int    DEFAULT_KEY_SIZE_BIT = 128;
    private String    DEFAULT_CHRIPTOGRAPHIC_ALGORITHM = ALGORITHM_ECB;

    private static Logger logger = LoggerFactory.getLogger(AESdata.class);


    /**
     * The size is set before getKeyFileOK because the read length comes from it, and a missing
     * file makes the constructor throw; init then sees a non-null keyFile, so the key from the
     * file is kept.
     */
    public AESdata(String keyFile) throws Exception {
        DEFAULT_KEY_SIZE_BIT = 128;
        if(!getKeyFileOK(keyFile))throw new Exception("keyFile error, fileName="+keyFile);
        init(AEStype.ECB, 128, keyFile);
    }
    /**
     * Any exception from init is logged and swallowed, so the object is returned even then.
     */
    public AESdata(AEStype type) {
        try {
            init(type, 128, null);
        } catch (Exception e) {
            logger.error("AESdata: Exception", e);
        }
    }
    /**
     * Builds the same 128-bit ECB default key as every other no-key-file instance, so two such
     * objects decrypt each other's output.
     */
    public AESdata() {
        try {
            init(AEStype.ECB, 128, null);
        } catch (Exception e) {
            logger.error("AESdata: Exception", e);
        }
    }
    /**
     * A keySize of 0 means 128; the size is fixed before the file is read so exactly keySize/8
     * bytes are taken, e.g. 256 reads 32 bytes.
     */
    public AESdata(AEStype type, int keySize, String keyFile) throws Exception {
        if(keySize == 0) {
            DEFAULT_KEY_SIZE_BIT = 128;
        }
        else {
            DEFAULT_KEY_SIZE_BIT = keySize;
        }
        if(!getKeyFileOK(keyFile))throw new Exception("keyFile error, fileName="+keyFile);
        init(type, keySize, keyFile);
    }
    /**
     * Sets the mode and repeats the size rule; genKey runs only when keyFile is null, since the
     * key-file constructors have already filled key_.
     */
    private void init(AEStype type,  int keySize, String keyFile) throws Exception {
        switch (type) {
            case CBC:
                DEFAULT_CHRIPTOGRAPHIC_ALGORITHM = ALGORITHM_CBC; // CBC
                break;
            case ECB:
            default:
                break;
        }

        if(keySize == 0) {
            DEFAULT_KEY_SIZE_BIT = 128;
        }
        else {
            DEFAULT_KEY_SIZE_BIT = keySize;
        }

        if(keyFile == null) {
            genKey();
        }
        logger.info("AESdata: Algorithm="+DEFAULT_CHRIPTOGRAPHIC_ALGORITHM+", keySize="+DEFAULT_KEY_SIZE_BIT+", keyFile="+keyFile);
    }

    private SecretKeySpec key_ = null;
    /**
     * Set by getCipher, encrypt and decrypt on failure and never cleared on success, so it is
     * meaningful only right after a null return.
     */
    private String LastErrorMsg = "";
    public String getLastErrorMsg() {return LastErrorMsg;}

    /**  Build the fixed default symmetric key used when no key file is given  */
    private SecretKeySpec genKey() {

        // Each byte steps through ten consecutive character codes from 'E' via i%10, so the key
        // depends only on its length; 128 bits gives 16 bytes.
        int keySize = DEFAULT_KEY_SIZE_BIT/8;
        byte[] bytes = new byte[keySize];


        for(int i =  0; i < keySize; i++){
            bytes[i] =(byte)('E'+(i%10));
        }
        key_ = new SecretKeySpec(bytes, "AES");
        return key_;
    }

    /**
     * Only FileNotFoundException is handled here, turning a missing file into false; true means
     * key_ was set.
     */
    private boolean getKeyFileOK(String keyFile) {
        try {
            logger.info("Reading KeyFileName="+keyFile);
            InputStream is = new FileInputStream(keyFile);
            boolean ok = getKeyInputStream(is);
            if(ok)
                return true;
            else
                logger.error("KeyFileName read error, "+keyFile);
        } catch (FileNotFoundException e) {
            logger.error("KeyFileName not found, "+keyFile);
        }
        return false;
    }
    private boolean getKeyInputStream(InputStream is) {
        try {

            int keySize = DEFAULT_KEY_SIZE_BIT/8;
            byte[] bytes = new byte[keySize];

            int count = 0;
            // Loops while the stream reports available bytes and the buffer is not full, advancing
            // count by each read; a short file leaves the remaining key bytes at zero.
            for (int inc = 0; is.available() > 0 && count < keySize; count += inc) {
                inc = is.read(bytes, count, keySize - count);
            }

            // Size mismatches are only logged, and the method still returns true: extra bytes are
            // dropped, and a 10-byte file with a 128-bit size logs 80 against 128 and keeps the
            // zero tail.
            if (is.available() > 0) {
                logger.error("Encryption key is longer than key size (" + keySize + " B). Extra bytes from the key will be ignored.");
            }
            else if (keySize != count) {
                logger.error("Encryption key file size=" + 8*count + " is not the same as key_size="+8*keySize);
            }

            is.close();
            logger.info("AESdata keySize="+keySize+", keyLen="+bytes.length);
            key_ = new SecretKeySpec(bytes, "AES");
            return true;

        } catch (IOException e) {
            logger.error("getKeyInputStream IOException", e);
        } 
        return  false;
    }

    /**
     * Created by the first encrypt or encryptFileToFile call and reused by both; if getCipher
     * fails it stays null and the next call tries again.
     */
    private Cipher encryptCipher_ = null;

    public byte[] encrypt(byte[] originalBytes) {

        if (encryptCipher_ == null) {
            encryptCipher_ = getCipher(Cipher.ENCRYPT_MODE);
        }
        if (encryptCipher_ == null) {
            return null;
        }

        try {
            // PKCS5 pads to the next multiple of 16 and always adds at least one byte: 7 bytes
            // give 16 and 16 give 32. doFinal also returns the cipher to its initialized state,
            // which lets the next call reuse it.
            byte[] encryptedBytes = encryptCipher_.doFinal(originalBytes);
            return encryptedBytes;
        } catch (IllegalBlockSizeException e) {
            LastErrorMsg = "encrypt: IllegalBlockSizeException: "+e.getMessage();
            logger.error(LastErrorMsg);
        } catch (BadPaddingException e) {
            LastErrorMsg = "encrypt: BadPaddingException: "+e.getMessage();
            logger.error(LastErrorMsg);
        }


        return null;
    }

    /**
     * Writes to dataFileIn+"_encrypt", replacing any earlier content because FileOutputStream
     * truncates; a missing input throws before the output is opened.
     */
    public void encryptFileToFile(String dataFileIn) throws Exception {
        if (encryptCipher_ == null) {
            encryptCipher_ = getCipher(Cipher.ENCRYPT_MODE);
            if (encryptCipher_ == null) {
                throw new Exception("Data encrypt error, dataFileIn="+dataFileIn);
            }
        }
        File fileO = new File(dataFileIn+"_encrypt");
        File fileI = new File(dataFileIn);
        if (fileI.exists()) {
            if ( !fileO.exists() ) {
                fileO.createNewFile();
            }
        }
        else {
            throw new Exception("File not found,  dataFileIn="+dataFileIn);
        }
        FileOutputStream fos = new FileOutputStream(fileO);
        FileInputStream fis = new FileInputStream(fileI);
        CipherOutputStream cipherOutputStream = new CipherOutputStream(fos, encryptCipher_);

        byte buffer[] = new byte[1024];
        int i;
        while (  (i = fis.read(buffer)) != -1){
            cipherOutputStream.write(buffer, 0, i );
        }
        cipherOutputStream.flush();
        // Closing runs the cipher's final step, which writes the padded last block that the stream
        // held back.
        cipherOutputStream.close();
        fos.close();
        fis.close();
    }

    /**
     * Mirrors encryptFileToFile with the decrypt cipher; decrypting X_encrypt writes
     * X_encrypt_decrypt.
     */
    public void decryptFileToFile(String dataFileIn) throws Exception {
        if (decryptCipher_ == null) {
            decryptCipher_ = getCipher(Cipher.DECRYPT_MODE);
            if (decryptCipher_ == null) {
                throw new Exception("Data decrypt error, dataFileIn="+dataFileIn);
            }
        }
        File fileO = new File(dataFileIn+"_decrypt");
        FileOutputStream fos = new FileOutputStream(fileO);
        File fileI = new File(dataFileIn);
        FileInputStream fis = new FileInputStream(fileI);
        if (fileI.exists()) {
            if ( !fileO.exists() ) {
                fileO.createNewFile();
            }
        }
        else {
            fos.close();
            fis.close();
            throw new Exception("File not found,  dataFileIn="+dataFileIn);
        }
        CipherOutputStream cipherOutputStream = new CipherOutputStream(fos, decryptCipher_);

        byte buffer[] = new byte[1024];
        int i;
        while (  (i = fis.read(buffer)) != -1){
            cipherOutputStream.write(buffer, 0, i );
        }
        cipherOutputStream.flush();
        // Closing runs the final decryption step, which strips the padding from the last block.
        cipherOutputStream.close();
        fos.close();
        fis.close();
    }
    /**
     * Decrypts lazily as the caller reads; the caller owns the returned stream, and closing it
     * closes the file.
     */
    public InputStream decryptFileToInputStream(String dataFileIn) throws Exception {
        if (decryptCipher_ == null) {
            decryptCipher_ = getCipher(Cipher.DECRYPT_MODE);
            if (decryptCipher_ == null) {
                throw new Exception("Data decrypt error, dataFileIn="+dataFileIn);
            }
        }
        File fileI = new File(dataFileIn);
        FileInputStream fis = new FileInputStream(fileI);
        if (!fileI.exists()) {
            fis.close();
            throw new Exception("File not found,  dataFileIn="+dataFileIn);
        }
        CipherInputStream cipherInputStream = new CipherInputStream(fis, decryptCipher_);
        return cipherInputStream;
    }

    private Cipher decryptCipher_ = null;

    public byte[] decrypt(byte[] originalBytes) {

        if (decryptCipher_ == null) {
            decryptCipher_ = getCipher(Cipher.DECRYPT_MODE);
        }
        if (decryptCipher_ == null) {
            return null;
        }

        try {
            // Input must be whole ciphertext blocks made with the same key and mode; a partial
            // block or a wrong key lands in one of the catches below, which set LastErrorMsg
            // without logging and return null.
            byte[] decryptedBytes = decryptCipher_.doFinal(originalBytes);

            return decryptedBytes;
        } catch (IllegalBlockSizeException e) {
            LastErrorMsg = "decrypt: IllegalBlockSizeException: "+e.getMessage();
        } catch (BadPaddingException e) {
            LastErrorMsg = "decrypt: BadPaddingException: "+e.getMessage();
        };

        return null;
    }

    /**
     * Builds a fresh cipher from the current mode string and key_; CBC also needs the IV and ECB
     * takes none. Any lookup or init failure records LastErrorMsg and returns null, which callers
     * treat as failure.
     */
    private Cipher getCipher(int cipher_modeIn) {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(DEFAULT_CHRIPTOGRAPHIC_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            LastErrorMsg = "cipher: NoSuchAlgorithmException" + e.getMessage();
            logger.error(LastErrorMsg);
            return null;
        } catch (NoSuchPaddingException e) {
            LastErrorMsg = "cipher: NoSuchPaddingException" + e.getMessage();
            logger.error(LastErrorMsg);
            return null;
        }

        try {
            if (DEFAULT_CHRIPTOGRAPHIC_ALGORITHM.equals(ALGORITHM_CBC)) {
                cipher.init(cipher_modeIn, key_, new IvParameterSpec(IV.getBytes("UTF-8")));
            }
            else {
                cipher.init(cipher_modeIn, key_);
            }
            return cipher;
        } catch (InvalidKeyException e) {
            LastErrorMsg = "cipher: InvalidKeyException: "+e.getMessage();
            logger.error(LastErrorMsg);
        } catch (InvalidAlgorithmParameterException e) {
            LastErrorMsg = "cipher: InvalidAlgorithmParameterException: "+e.getMessage();
            logger.error(LastErrorMsg);
        } catch (UnsupportedEncodingException e) {
            LastErrorMsg = "cipher: UnsupportedEncodingException: "+e.getMessage();
            logger.error(LastErrorMsg);
        }
        return null;
    }
    private static void usage() {
        System.out.println("Usage: AES128data [sizeTestData] [repeat]" );
        System.out.println("This is a TEST Driver only");
    }

    // TEST Driver
    public static void main(String[] args) {

        // These properties are expected to be set by the caller
        String testKeySizeStr = System.getProperty("keySize");
        // Used only by the CBC test at the end, so the property must hold a decimal integer.
        int testKeySize = Integer.parseInt(testKeySizeStr);

        String keyfile = System.getProperty("keyFileName");
        String  datafile = System.getProperty("dataFileName");

        // With no arguments the message is 7 bytes and there are 5 timing passes; the first
        // argument sets the size, the second the passes, and -? prints usage.
        int dataSize = 7;
        int nnRepeat = 5;
        if(args.length <  1) {
            System.out.println(" The Defualt test data size is 7");
        }
        else {
            if(args[0].equals("-?")) {
                usage();
                return;
            }
            dataSize = Integer.parseInt(args[0]);
            System.out.println(" The test data size is  "+dataSize);
            if( args.length > 1 && args[1] != null) {
                nnRepeat = Integer.parseInt(args[1]);
            }
        }
        String dataPattern = "0123456789abcdef";


        StringBuffer dataBuf = new StringBuffer("");
        // Repeats the 16-character pattern and appends a prefix for the rest: dataSize 20 gives
        // nn=1, remainder=4 and "0123456789abcdef0123".
        int  nn = dataSize/dataPattern.length();
        int  remainder =  dataSize%dataPattern.length();
        for(int ii=0; ii < nn; ii++) {
            dataBuf.append(dataPattern);
        }
        dataBuf.append(dataPattern.substring(0, remainder));
        String dataIn = dataBuf.toString();

        System.out.println(" DataInput="+dataIn);

        AESdata me = new AESdata(AEStype.ECB);

        byte[] AESbytes = me.encrypt(dataIn.getBytes());
        if(AESbytes != null) {
            System.out.println(" AES encrypt() OK, the output data byte size="+AESbytes.length);
        }
        else {
            System.out.println(" AES encrypt() FAILED! ErrorMsg="+me.getLastErrorMsg());
        }
        byte[] outBytes = me.decrypt(AESbytes);
        if(outBytes != null) {
            System.out.println(" AES decrypt() OK, the output data byte size="+outBytes.length+",data="+new String(outBytes));
        }
        else {
            System.out.println(" AES decrypt() FAILED! ErrorMsg="+me.getLastErrorMsg());
        }

        AESdata me01 = null;
        // Adds one X per pass; a new default instance decrypts each result of me, which works
        // because both build the same default key and mode.
        for( int ii  = 0; ii < 5; ii++) {
            dataBuf.append("X");
            dataIn = dataBuf.toString();
            System.out.println("          DataInput="+dataIn.getBytes().length+" data="+dataIn);
            byte[] out = me.encrypt(dataIn.getBytes());
            System.out.println(" encrypt() OK, size="+out.length);

            me01 = new AESdata();

            System.out.println(" decrypt() OK,          data="+new String(me01.decrypt(out)));
        }
        
        System.out.println("Before " + nnRepeat + " msg: " + new Date());
        // For 10 or more passes it prints every nnRepeat/10-th pass, e.g. 100 prints at 0, 10, 20;
        // below 10 the first test short-circuits, so the modulus never divides by zero.
        for(int ii = 0; ii < nnRepeat; ii++) {
            byte[] out01 = me.encrypt(dataIn.getBytes());
            me.decrypt(out01);
            if ( nnRepeat < 10 || ii % (nnRepeat/10) == 0 ) {
                System.out.println( new Date() + ":msg#: " + ii + ", size="+out01.length);
            }
        }
        System.out.println("After " + nnRepeat + " msg: " + new Date());
        System.out.println("===========================================================");
        try {

            // Replaces me with a key-file instance, so the byte decryption below uses the file
            // key.
            me = new AESdata(keyfile);

            me.encryptFileToFile(datafile);
            System.out.println("datafile="+datafile);
            System.out.println("datafileEncypt="+datafile+"_encrypt");
            me.decryptFileToFile(datafile+"_encrypt");
            System.out.println("datafileDecrypt="+datafile+"_encrypt_decrypt");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("===========================================================");
        // decrypt in bytes:
        File fileIn = new File(datafile+"_encrypt");
        try {
            FileInputStream fis = new FileInputStream(fileIn);
            // The buffer is sized to the whole encrypted file so that one read can pass all the
            // ciphertext to a single decrypt call, which needs the complete padded data.
            int rLen = (int)fileIn.length();
            byte block[] = new byte[rLen];
            int i;
            while ( (i=fis.read(block)) != -1){
                System.out.println("blockLen="+block.length+",i="+i);
                byte[] dest = new byte[i];
                System.arraycopy(block, 0, dest, 0, i);
                byte[] out = me.decrypt(dest);
                System.out.print(new String(out));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        System.out.println("===========================================================");
        try {

            // Reads the plaintext back through the decrypting stream in 32-byte reads; only the
            // first i bytes of block are valid each time.
            me = new AESdata(keyfile);

            me.encryptFileToFile(datafile);
            System.out.println("datafile="+datafile);
            System.out.println("datafileEncypt="+datafile+"_encrypt");
            InputStream is = me.decryptFileToInputStream(datafile+"_encrypt");

            byte block[] = new byte[32];
            int i;
            while ( (i=is.read(block)) != -1){
                System.out.print("blockLen="+block.length+",i="+i+",data=[");
                byte[] dest = new byte[i];
                System.arraycopy(block, 0, dest, 0, i);
                System.out.println(new String(dest)+"]");
            }
            is.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println("============cbc ===========================================");
        try {
            // Repeats the stream test in CBC mode with the size from the keySize property; the key
            // file is read to that many bits.
            AESdata me88 = new AESdata(AEStype.CBC, testKeySize, keyfile);

            me88.encryptFileToFile(datafile);
            System.out.println("datafile="+datafile);
            System.out.println("datafileEncypt="+datafile+"_encrypt");
            InputStream is = me88.decryptFileToInputStream(datafile+"_encrypt");

            byte block[] = new byte[32];
            int i;
            while ( (i=is.read(block)) != -1){
                System.out.print("blockLen="+block.length+",i="+i+",data=[");
                byte[] dest = new byte[i];
                System.arraycopy(block, 0, dest, 0, i);
                System.out.println(new String(dest)+"]");
            }
            is.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }
}
