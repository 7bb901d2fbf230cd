package com.ericsson.bigdata.common.security;

import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This utility class provides ability to encrypt and decrypt Strings.
 * Encrypted Strings are saved in a file.
 *
 */
public class PasswordEncryptor {

  private static final String DEFAULT_CHRIPTOGRAPHIC_ALGORITHM="AES";

  private static final int DEFAULT_KEY_SIZE_BIT = 128;

  private static final String DEFAULT_CHARACTER_ENCODING = "UTF-8";

  private static Logger logger = LoggerFactory.getLogger(PasswordEncryptor.class);

  private final String cipherAlgorithm;
  private final int keySizeByte;
  private final SecretKeySpec secret;

  /**
   * Constructs a new encryptor using customized encryption key file with specific encryption parameters.
   * Encryption parameter changes are not supported. The default should be used.
   * @param in                Input stream of the encryption key file.
   * @param cipherAlgorithm   Specify the cryptographic algorithm to use.
   * @param keySizeBit        Bit size of the key.
   *
   */
  public PasswordEncryptor(InputStream in, String cipherAlgorithm, int keySizeBit) throws IOException, IllegalArgumentException{
    this.cipherAlgorithm = cipherAlgorithm;
    this.keySizeByte = keySizeBit/8;
    this.secret = readKeyFile(in);
  }

  /**
   * Constructs a new encryptor using customized encryption key file.
   * Encryption parameter changes are not supported. The default should be used.
   * @param in                Input stream of the encryption key file.
   */
  public PasswordEncryptor(InputStream in) throws IOException, IllegalArgumentException{
    this(in, DEFAULT_CHRIPTOGRAPHIC_ALGORITHM, DEFAULT_KEY_SIZE_BIT);
  }

  /**
   * Constructs a new encryptor using customized encryption key file.
   * Encryption parameter changes are not supported. The default should be used.
   * @param keyFileName   String Name of the encryption key file.
   * @throws  IOException
   */
  public PasswordEncryptor(String keyFileName) throws IOException, IllegalArgumentException{
    this(new FileInputStream(keyFileName));
  }

  /**
   * Reads the encryption key file.
   * If the key file content is smaller then the expected key size then missing bytes will be padded.
   * The padding function might be not secure and should be refactored to use a more secure mechanism.
   * @param in            Input stream of the encryption key file.
   */
  private SecretKeySpec readKeyFile(InputStream in) throws IOException, IllegalArgumentException {
    byte[] keyBytes = new byte[keySizeByte];
    byte[] recvBytes = readBytes(in, keySizeByte);

    logger.info("readKeyFile InputStrem size=" + recvBytes.length);

    //If the key file contains the full key size
    if(recvBytes.length == keySizeByte){
      return new SecretKeySpec(recvBytes, this.cipherAlgorithm);
    } else {
      //We do pad the key if it is shorter then than the expected size
      System.arraycopy(recvBytes,0,keyBytes,0,recvBytes.length);
      logger.debug("Encryption key is only " + recvBytes.length+ " B while key size is "+keySizeByte+" B. " +
              "Missing bytes will be padded using a deterministic algorithm.");
      //The missing bytes will be padded using a DETERMINISTIC algorithm (which is not secure!) based on the byte position
      for (int i = recvBytes.length; i < keySizeByte; i++) {
        keyBytes[i] = (byte) (0x30 + (i % 10));
      }
      return new SecretKeySpec(keyBytes, this.cipherAlgorithm);
    }
  }

  /**
   * Read data from input stream.
   * @param input   Input stream to read.
   * @param maxLength    Max bytes we expect.
   */
  private byte[] readBytes(InputStream input, int maxLength) throws IOException {

    byte[] b = new byte[maxLength];
    int offset = 0, size = 0;

    while (size != -1 && offset < maxLength) {
      size = input.read(b, offset, maxLength-offset);
      if (size != -1) {
        logger.info("Read " + size + " bytes of data.");
        offset+=size;
      }
    }

    logger.debug("Size="+offset+" bytes of inputstream data.");
    input.close();

    return Arrays.copyOf(b, offset);
  }


  /**
   * Decrypt data stored in byte array.
   * @param encryptedBytes
   * @return
   * @throws IOException
   * @throws GeneralSecurityException
   */
  public String decrypt(byte[] encryptedBytes) throws IOException, GeneralSecurityException {

    // perform decryption

    Cipher cipher = Cipher.getInstance(cipherAlgorithm);
    cipher.init( Cipher.DECRYPT_MODE,secret);
    byte[] decryptedBytes = cipher.doFinal(encryptedBytes);

    // create decrypted string

    return new String(decryptedBytes,DEFAULT_CHARACTER_ENCODING);

  }


  /**
   * Decrypt data from an input stream.
   * @param input
   * @param maxLength
   * @return
   * @throws IOException
   * @throws GeneralSecurityException
   */
  public String decrypt(InputStream input, int maxLength) throws IOException, GeneralSecurityException {

    byte[] recvBytes = readBytes(input, maxLength);

    logger.info("decrypt InputStrem size=" + recvBytes.length);

    return decrypt(recvBytes);
  }


  /**
   * Decrypt data stored in a file.
   * @param fileName The name of the file to decrypt.
   * @return A String with decrypted data.
   * @throws IOException
   * @throws GeneralSecurityException
   */
  public String decrypt(String fileName) throws IOException, GeneralSecurityException {

    File inputFile = new File(fileName);
    FileInputStream in = new FileInputStream(inputFile);

    // read input file

    byte[] encryptedBytes = new byte[(int) inputFile.length()];
    in.read(encryptedBytes);
    in.close();

    return decrypt(encryptedBytes);
  }


  /**
   * Encrypt a string into a file.
   * @param fileName    Name of the file to write.
   * @param password    String to be encrypted.
   * @throws IOException
   * @throws GeneralSecurityException
   */
  public void encrypt(String fileName, String password) throws IOException, GeneralSecurityException {


    // convert password to byte array
    byte[] originalBytes = password.getBytes(DEFAULT_CHARACTER_ENCODING);

    // perform encryption
    Cipher cipher = Cipher.getInstance(cipherAlgorithm);
    cipher.init(Cipher.ENCRYPT_MODE, secret);
    byte[] encryptedBytes = cipher.doFinal(originalBytes);

    // create encrypted data file

    FileOutputStream out = new FileOutputStream(fileName);
    out.write(encryptedBytes);
    out.close();

  }



  /**
   * Example
    At least two arguments are required: first one is the encryption key file, second one is the file where
    the encrypted password will be saved to. An optional third argument "test" decrypts the saved file again.
    The password is taken from the system property pwIN, otherwise it is read from the console.
   * @param args
   */
  public static void main(String[] args) {

    if (args.length < 2) {
      System.out.println("Usage: AES128bit  keyFile encryptedPasswordFile");
      System.exit(-1);
    }

    String keyFile = args[0];
    String passwordFile = args[1];

    String password = System.getProperty("pwIN");

    try {

      if( password == null) {

        Console con = System.console();
        if (con == null) {
          System.err.println("ERROR: This code needs to be run from command line");
          System.err.println("ERROR: encrypted passwordFile is NOT created");
          System.exit(-1);
        }
        String password2 = "";
        do {
          System.out.print("Enter password:");
          password = new String(con.readPassword());
          System.out.print("Enter password again:");
          password2 = new String(con.readPassword());
          if(password.equals(password2)) break;

          System.out.println("ERROR! Passwords do not match");
        } while(true);
      }


      PasswordEncryptor encryptor = new PasswordEncryptor(keyFile);

      encryptor.encrypt(passwordFile, password);

      System.out.println("Encrypted password successfully saved to " + passwordFile);
      
      if (args.length > 2 && args[2].equalsIgnoreCase("test")) {
        String decryptedPassword = encryptor.decrypt(passwordFile);
        System.out.println("Decrypted password: " + decryptedPassword);
      }	

    } catch (Exception e) {

      System.err.println("Exception during encryption (or decryption):");
      e.printStackTrace();

    }

  }
}
