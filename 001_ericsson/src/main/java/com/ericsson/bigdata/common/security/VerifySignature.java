package com.ericsson.bigdata.common.security;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/*
 *  Provide a Verify function to verify a Signature of a File/DataFile by CEA verify certificate file 
 *  The signature is done using DSS: SHA1withDSA algorithm.  The CEA CA certificate 
 *  is loaded as a resource from the jar to verify the signature.
 */
public class VerifySignature {

public boolean doDebug_ = false;
public static final String certificate_path_ = "/com/ericsson/bigdata/common/security/CEAdev01.cert";



public VerifySignature () {}

public VerifySignature (boolean debugOn) {
  doDebug_ = debugOn;
}


private String LastErrorMsg_ = null;


public String getLastErrorMsg () {
  return LastErrorMsg_ ;
}




/* verifySignatureByCertificate()
 * Verify Signature of Data File using PublicKey from CA certificate
 * @param SignatureFileIn  - Signature Pathname to be verified  
 * @param DataFileIn       - Data File Pathname to be verified  
 * @return boolean   - signature comparison result, true=signature Verify O.K.
 *  
 */
public boolean verifySignatureByCertificate (String SignatureFileIn, String DataFileIn) {

  try {
    InputStream sfis = new FileInputStream(SignatureFileIn);
    InputStream dfis = new FileInputStream(DataFileIn);
    boolean verifies = verifySignatureByCertificate ( sfis,dfis );
    return verifies;
  } catch (FileNotFoundException e) {
    LastErrorMsg_ =  "verifySignature: " + e   ;
    return false;
  }
  
}




  /**
   * @param SignatureStreamIn   - Signature input stream
   * @param DataStreamIn        - Data File input stream  
   * @return boolean   - signature comparison result, true=signature Verify O.K.
   */
  public boolean verifySignatureByCertificate (InputStream SignatureStreamIn, InputStream DataStreamIn )
  {
    LastErrorMsg_ = null;

    if ( myOSisWindow() )
    {
      String sigAction = System.getProperty("CEAsignalVerify");
      if (sigAction != null && sigAction.equals("ignoreSig")) {
        System.err.println("verifySignature: ignore Signature Verify for PC/Eclipse TESTing ONLY. ");
        return true;
      }
    }
    
    InputStream certIS = VerifySignature.class.getResourceAsStream(certificate_path_);

    if ( certIS == null )
    {
      LastErrorMsg_=  "verifySignature failed - certificate not found in jar: "+certificate_path_;
      return false;
    }
    if ( doDebug_ )
      System.out.println("verifySignature: certificate found! VerifySignature.class.getResourceAsStream:"+certIS);
    
    
    boolean verifies = verifySignatureByCertificate ( certIS, SignatureStreamIn, DataStreamIn );
    return verifies;
  }

  

/* verifySignatureByCertificate()
 * Verify Signature of Data File using PublicKey from CA certificate
 * @param certificateISin  - CA certificate InputStream
 * @param SignatureISin    - Signature InputStream to be verified  
 * @param DataISin         - Data File InputStream to be verified  
 * @return boolean   - signature comparison result, true=signature Verify O.K.
 *  
 */
public boolean verifySignatureByCertificate (InputStream certificateISin, InputStream SignatureISin, InputStream DataISin )
{

  PublicKey pubKey = readCertificate ( certificateISin );
  if ( pubKey == null )  // LastErrorMsg_ is already filled in by readCertificate()
    return false;
  
  return verifySignature ( pubKey, SignatureISin, DataISin );

  
}



  /* verifySignature()
   * Verify Start of Signature InputStream using PublicKey created from CA certificate InputStream
   * @param pubKey          - PublicKey to be verified 
   * @param SignatureISin   - Signature InputStream to be verified  
   * @param DataISin        - Data File InputStream to be verified  
   * @return boolean        - signature comparison result, true=signature Verify O.K.
   *   
   */
  public boolean verifySignature (PublicKey pubKey, InputStream SignatureISin, InputStream DataISin )
  {
     
    try {
  
      // read up to 4096 bytes of the signature
      byte[] sigToVerify = new byte[4096];
      
      int totalLen = sigToVerify.length;
      
      int offset = 0;
      int len1 = SignatureISin.read( sigToVerify, offset, totalLen-offset) ;
      while (   len1 != -1  &&  ( offset < totalLen ) )
      {
        if ( doDebug_ )
        {
          System.out.println("DBG sigToVerify len1="+len1);          
        }
        
        if ( len1 > 0 )
        {
          offset += len1;
          len1 = SignatureISin.read( sigToVerify, offset, totalLen-offset) ;
        }
      }
      SignatureISin.close();
      
      if ( doDebug_ )
      {
        System.out.println("DBG sigToVerify.length="+offset);
      }

  
      
      Signature sig = Signature.getInstance ( "SHA1withDSA", "SUN" );

      sig.initVerify(pubKey);
      
      // update with Data File
      BufferedInputStream bufin2 = new BufferedInputStream(DataISin);
      byte[] buffer2 = new byte[1024];
      int count = 0;
      int len2 = bufin2.read(buffer2);
      
      while (len2 != -1) {
        if ( doDebug_ )
        {
          System.out.println("DBG DataISin len2="+len2);          
        }

        count += len2;
        if ( len2 > 0 )
        {
          sig.update(buffer2, 0, len2);
        }
        
        len2 = bufin2.read(buffer2);
      }
      bufin2.close();
      
      if ( doDebug_ )
      {
        System.out.println("DBG dataISin length="+count);
      }
  
      boolean verifies = sig.verify( sigToVerify, 0, offset );
  
      return verifies;
    }    catch (Exception e)
    {
      LastErrorMsg_ = "verifySignature caught exception "  + e.toString() ;
      System.err.println(LastErrorMsg_);
      return false;
    }
    
  } // verifySignature()
  
  
  
  /* readCertificate()
   * read Certificate file from InputStream
   * create PublicKey from certificate of CA
   *  @param fis      - certificate InputStream 
   *  @return PublicKey   - key , null for fail
   */
  private PublicKey readCertificate (InputStream fis )
  {
    CertificateFactory cf = null;
    try {
      cf = CertificateFactory.getInstance("X.509");
      Certificate cert = cf.generateCertificate(fis);
      fis.close();
  
      
      if ( doDebug_ )
      {
        System.out.println();
        System.out.println("Certificate Object Info: ");
        System.out.println("Type = "+cert.getType());
        System.out.println("toString = "+cert.toString());
        System.out.println("issuer="+((X509Certificate)cert).getIssuerX500Principal().getName());
        System.out.println("serialNum="+((X509Certificate)cert).getSerialNumber());          
      }
      
          
      PublicKey pubKey = cert.getPublicKey();
  
      return pubKey;
  
    } catch (CertificateException e) {
      LastErrorMsg_ = "readCertificate caught CertificateException " + e;
    } catch (Exception e) {
      LastErrorMsg_ = "readCertificate: " +  e;
    }
  
    return null;
  
  }
  
  
  
  
  /* isCommonJarSigned()
   *  Use following method as its easier to remember this name
   */
  public boolean isCommonJarSigned ()
  {
    return isMyJarSigned();
  }
  /* isMyJarSigned()
   * Security for preventing tempered with JAR files 
   * To Increase security, this class checks if common.jar is signed with an authorized certificate
   * @return boolean      - false for failed, true for passed.   Last error message set in class member LastErrorMsg_ .
   */
  public boolean isMyJarSigned () 
  {
    Certificate[] certificates;
   
    LastErrorMsg_ = null;
 
    if ( myOSisWindow() )
    {
      // check skipped on Windows and Mac OS X platforms
      LastErrorMsg_ = "TEST ONLY!  You are running under PC/Eclipse. common.jar Signing Check ignored ";
      System.err.println( LastErrorMsg_ );
      return true;
    }
    
    // this code needs to be run from JAR file to be "signed gracefully"
    certificates =  VerifySignature.class.getProtectionDomain().getCodeSource().getCertificates();
  
    return isMyJarSigned ( certificates );  // this enable other classes can use this to verify same cert
  }
  
  
  /*  isClassesSignedWithEricssonCertificate()
   *  Security for preventing tempered with class files
   *  To Increase security, this method checks that this jar and every given class
   *  are signed with the authorized certificate
   */
  
  private static boolean isMyJarSignedOK = false;
  
  public boolean isClassesSignedWithEricssonCertificate (Class<?> ... classes) {
    Certificate[] certificates;

    if (!isMyJarSignedOK) {
      isMyJarSignedOK = isMyJarSigned();
      if (!isMyJarSignedOK) {
        return false;
      }
    }
    
    for (Class<?> clazz : classes) {
      certificates = clazz.getProtectionDomain().getCodeSource().getCertificates();
      if (!isMyJarSigned(certificates)) {
        return false;
      }
    }

    return true;
  }
  
  
  private static final String CERTIFICATE_FINGERPRINT =
  "302c02144d11fa5cbb67ce937f9099676556b85d5a3c3d5602146fdc5c1d343b86f35051fe6645d4a84d675c5d36";  
  
  /* isMyJarSigned()
   * @param  Certificate[]
   * @return boolean 
   */
  public boolean isMyJarSigned( Certificate[] certificates ) {

    LastErrorMsg_ = null;
    
    if ( myOSisWindow() )
    {
      // check skipped on Windows and Mac OS X platforms
      LastErrorMsg_ = "TEST ONLY!  You are running under PC/Eclipse. class in Jar Signing Check ignored ";
      System.err.println( LastErrorMsg_ );
      return true;
    }
    
    if (certificates == null) {
      LastErrorMsg_ = "Jar is not signed or does not have an X509 Acme certificate. Exiting...";
      return false;
    }
    for (Certificate c : certificates) {

      if (c instanceof X509Certificate) {
        String fingerprint = hexify(((X509Certificate) c).getSignature());
        if (doDebug_ ) {
          System.out.println();
          System.out.println("Jar Certificate fingerprint: " + fingerprint);
          System.out.println("Jar Certificate should be  : " + CERTIFICATE_FINGERPRINT);
        }
        if (fingerprint.compareToIgnoreCase(CERTIFICATE_FINGERPRINT) == 0) {
          return  true;
        }
      }
    }
    LastErrorMsg_ = "Jar is signed with an invalid X509 certificate. Exiting...";
    return  false;
  }
  
  

  /**
   * Converts a byte array into a hex-printable string
   */
  public static String hexify(byte[] bytes) {
    final char[] hexDigits =
          { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
              'e', 'f' };

        StringBuffer buf = new StringBuffer (bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
          buf.append (hexDigits[ (bytes[i] & 0xf0) >> 4]);
          buf.append (hexDigits[bytes[i] & 0x0f]);
        }

        return buf.toString();
  } 
  

  

  /*  usage()
   *   
   */
  private static void usage ()
  {
    System.out.println("Usage: VerifySignature SignatureFIleIn DataFileIn ");
    System.out.println("         ");

  }
  
  private boolean myOSisWindow ()
  {
    String os = System.getProperties().getProperty("os.name");          

    if ( (os != null) && ( os.startsWith("Window") || os.startsWith("Mac OS X") ) )
    {
      return true;
    }
    return false;
  }
  


  /* main()
   *   test program  
   *   
   */
  public static void main(String[] args) {

    if ( (args.length < 2)  || (args[0].equals("-?"))) {
      usage();
      return;
    }

    System.out.println("VerifySignature:  Input: SignatureFile="+args[0]);
    System.out.println("VerifySignature:  Input:      DataFile="+args[1]);
    
    VerifySignature vs = null;
    String debugOn = System.getProperty("doDebug");
    if ( (debugOn !=null) && debugOn.equals("yes"))
    {
      vs = new VerifySignature (true);
    } else
    {
      vs = new VerifySignature ();
    }
    
    
    boolean JarSignedOK = vs.isMyJarSigned();
    if ( !JarSignedOK ) 
    {
      System.err.println("Jar is NOT Signed properly, Exiting ..." + vs.getLastErrorMsg() );
      
      System.exit(-1);
    }
    else
    {
    	System.out.println("Jar signging security checked OK.");    	
    }

 
    boolean isOK = vs.verifySignatureByCertificate(args[0], args[1]);
    if ( isOK )
    {
      System.out.println("VerifySignature: OK: finished successfully. SignatureFile matches Data file");
    } 
    else
    {
      if ( null != vs.getLastErrorMsg() )
        System.out.println("VerifySignature: FAILED: ErrorMsg="+ vs.getLastErrorMsg() );
      System.out.println("VerifySignature: FAILED: SignatureFile does NOT match DataFile.");
    }

  }
  


}
