package com.ericsson.bigdata.common.alarm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 *         Can read configuration from a propertyfile "alarm.conf"
 * 
 */
public class Config
{
   private String confFileName;

   private static Logger logA = LoggerFactory.getLogger("com.ericsson.cea.alarm");

   /* property keys of the database parameters */
   private static String DB_HOST = "db_host";
   private static String DB_PORT = "db_port";
   private static String DB_NAME = "db_name";
   private static String DB_USER = "db_user";
   private static String DB_PASSWORD = "db_password";

   /* property file, filename is confFileName */
   private Properties prop = new Properties();

   /**
    * If -DCEA_ALARMDB is set, it is used as the only source of parameters and alarm.conf is not
    * read. Otherwise the file on the classpath is used. Either way, the getters throw
    * NullPointerException for any key that is missing, except the password.
    */
   public Config() throws Exception {

      // Check if "-DCEA_ALARMDB" is set when the JVM was started
      //  -DCEA_ALARMDB="host=dbserver port=5431 dbname=postgres user=postgres password="
      //                 connecting to postgres database on dbserver server.
      String alarmDBstr = System.getProperty("CEA_ALARMDB");
      if (alarmDBstr != null) {
         // The key names are static, so once this branch runs, every later Config in the same JVM
         // looks up these shorter names, even one that reads alarm.conf.
         DB_HOST = "host";
         DB_PORT = "port";
         DB_NAME = "dbname";
         DB_USER = "user";
         DB_PASSWORD = "password";

         // Splits on the spaces outside quotes and turns the quotes into spaces, so that a quoted
         // value such as password='a b' arrives as one property. The getters trim the padding that
         // this leaves.
         String[] sa = alarmDBstr.split(" +(?=([^']*'[^']*')*[^']*$)");
         StringReader sr = null;
         try {
            for (int mm = 0; mm < sa.length; mm++) {
               sr = new StringReader(sa[mm].replace('\'', ' '));
               prop.load(sr);
            }
         } catch (Exception e) {
            logA.error("cea.alarm.Config: -DCEA_ALARMDB detected, Exception=" + e);
            throw e; // terminate, don't try filename without these params.
         }
         logA.info("cea.alarm.Config: -DCEA_ALARMDB detected, db_host=" + get_db_host() +
             ",db_port=" + get_db_port() + ",db_name=" + get_db_name() + ",db_user=" + get_db_user());
      } else {
         confFileName = "alarm.conf";
         getConfigFromPropertyFile();
         logA.info("cea.alarm.Config: uses alarm.conf file, db_host=" + get_db_host() +
             ",db_port=" + get_db_port() + ",db_name=" + get_db_name() + ",db_user=" + get_db_user());
      }
   }

   public String get_db_host()
   {
      return prop.getProperty(DB_HOST).trim();
   }

   public String get_db_port()
   {
      return prop.getProperty(DB_PORT).trim();
   }

   public String get_db_name()
   {
      return prop.getProperty(DB_NAME).trim();
   }

   public String get_db_user()
   {
      return prop.getProperty(DB_USER).trim();
   }

   /**
    * Unlike the other getters, this returns null when the key is absent.
    */
   public String get_db_password()
   {
      String pw = prop.getProperty(DB_PASSWORD);
      if (pw == null) {
         return pw;
      }
      return pw.trim();
   }

   /**
    * A missing file is skipped without any message, and an IOException is only printed, so in both
    * cases the properties stay empty.
    */
   public void getConfigFromPropertyFile()
   {
      try {
         URL url = ClassLoader.getSystemResource(confFileName);
         if (url != null) {
            prop.load(new FileInputStream(new File(url.getFile())));
         }
      }
      catch (IOException ex) {
         ex.printStackTrace();
      }
   }
}
