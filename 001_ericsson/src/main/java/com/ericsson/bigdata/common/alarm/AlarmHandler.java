/*
 * Records alarms in a PostgreSQL database over JDBC through one lazily created shared instance.
 * getInstance builds that instance from Config, while initInstance builds it from explicit
 * parameters; whichever runs first decides, and a failed attempt stops every later attempt. The
 * static doSendAlarm methods route through that instance to send. send adds a row to ALARM_HISTORY
 * and replaces the matching ALARM_STATE row in one transaction. The static type_, source_ and
 * host_ values come from the system properties "alarmType" and "cpt" and from the local host name,
 * and they fill in whatever the caller leaves out.
 */
package com.ericsson.bigdata.common.alarm;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmHandler
{
  /**
   * Values for the status argument, which is stored unchanged in the sixth column of both tables.
   */
  public static final int STATUS_OK = 0;
  public static final int STATUS_WARN = 1;
  public static final int STATUS_ERR = 2;
  private static Logger logA = LoggerFactory.getLogger("com.ericsson.cea.alarm");
  
  // connection parameters of the database server
  private String db_host;
  private String db_port;
  private String db_name;
  private String db_user;
  private String db_password;
  
  /**
   * Static and overwritten by each constructor run; these are the defaults used by sendAlarm and
   * the three-argument doSendAlarm.
   */
  private static String type_ = null;
  private static String source_ = null;
  private static String host_= null;
  
  /**
   * The body opens no connection; the database is first contacted in send(), so bad connection
   * parameters only show up there.
   */
  private AlarmHandler(String db_host, String db_port, String db_name, String db_user, String db_password) throws SQLException
  {
     this.db_host = db_host;
     this.db_port = db_port;
     this.db_name = db_name;
     this.db_user = db_user;
     this.db_password = db_password;
     try {
        host_ = InetAddress.getLocalHost().getHostName();
     } catch (UnknownHostException e) {
        e.printStackTrace();
        // A placeholder keeps host_ non-null, so alarms can still be written when the name lookup
        // fails.
        host_ = "??host??";
     }
     type_= System.getProperty("alarmType");
     if (type_ == null) {
        type_ = "??alarmType??";
     }
     source_= System.getProperty("cpt");
     if (source_ == null) {
        source_ = "??cpt??";
     }
     logA.info("AlarmHandler constructor initialized:type=" + type_ + ",source=" + source_ + ",host="+host_);
     logA.info("AlarmHandler constructor Jdbc:db_host=" + db_host + 
         ",db_port=" + db_port + ",db_name=" + db_name + ",db_user=" + db_user);
     // Only a missing password is logged; its value never is.
     if (this.db_password == null) {
        logA.info("AlarmHandler constructor Jdbc:db_password==null");
     }
   }
  
  private static AlarmHandler me_ = null;   
  /**
   * Once true, getInstance and initInstance return null without retrying.
   */
  private static boolean me_Failed = false;   // prevent repeated DB connections failure 
  public static AlarmHandler getInstance() {
     if (me_Failed == false && me_ == null) {
        try {
           // Config throws if the CEA_ALARMDB property cannot be parsed, and a getter throws
           // NullPointerException when a key is missing; both end in the catch below.
           Config cfg = new Config();
           me_ = new AlarmHandler(cfg.get_db_host(), cfg.get_db_port(), cfg.get_db_name(), cfg.get_db_user(), cfg.get_db_password() );
           me_Failed = false;
        } catch ( Exception e ) {
           logA.error( "AlarmHandler Exception: Alarm jdbc initialization failed. " + e.getMessage() );
           me_Failed = true;
           me_ = null;
        }     
     }
     return me_;
  }

  /**
   * Has effect only before any getInstance or doSendAlarm call; after that it returns the existing
   * instance, or null if creation already failed, and ignores its arguments.
   */
  public static AlarmHandler initInstance(String db_host, String db_port, String db_name, String db_user,String db_password) {
     if (me_Failed == false && me_ == null) {
        try {
           me_ = new AlarmHandler(db_host, db_port, db_name, db_user,db_password);
           me_Failed = false;
        } catch ( Exception e ) {
           logA.error( "AlarmHandler Exception: Alarm jdbc initialization failed. " + e.getMessage() );
           me_Failed = true;
           me_ = null;
        }     
     }
     return me_;
  }

  public static void doSendAlarm (String subtype, int status, String msg) {  
     // The return value is ignored and me_ is tested directly; when initialization has failed, the
     // alarm is dropped without further logging.
     getInstance();
     if (me_ != null) {
        me_.send(type_, subtype, host_, source_, status, msg);
     }
  }
    
  /**
   * Type and source come from the caller, but host is always this machine's name.
   */
  public static void doSendAlarm (String type, String subtype, String source, int status, String msg) {
     getInstance();
     if (me_ != null) {
        me_.send(type, subtype, host_, source, status, msg);
     }
  }

  public void sendAlarm (String subtype, int status, String msg) {  
     send(type_, subtype, host_, source_, status, msg);
  }
    
  /**
   * Shared by all sends and opened on the first one; it is reset to null after any SQL failure.
   */
  private Connection con_ = null;
  
  public void send(String type, String subtype, String host, String source, int status, String msg)
  {
     logA.info("Alarm:("+type+"),("+subtype+"),("+host+"),("+source+"),("+status+"),("+msg+")");
     
     try {
        if (con_ == null) {
           con_ = connectDB();
        }
        
        // Seconds since the epoch with a millisecond fraction, e.g. 1500 ms gives 1.5.
        double now = System.currentTimeMillis() / 1000.0;
        // VALUES is positional, so the parameter order must match the table's column order.
        PreparedStatement st = con_.prepareStatement("INSERT INTO ALARM_HISTORY VALUES (?, ?, ?, ?, ?, ?, ?)");
        st.setDouble(1, now);
        st.setString(2, type);
        st.setString(3, subtype);
        st.setString(4, host);
        st.setString(5, source);
        st.setInt(6, status);
        st.setString(7, msg);
        st.executeUpdate();
        st.close();
      
        // Deleting before inserting leaves exactly one ALARM_STATE row per (type, subtype, host,
        // source), even if duplicates existed.
        st = con_.prepareStatement("DELETE FROM ALARM_STATE WHERE TYPE=? AND SUBTYPE=? AND HOST=? AND SOURCE=?");
        st.setString(1, type);
        st.setString(2, subtype);
        st.setString(3, host);
        st.setString(4, source);
        st.executeUpdate();
        st.close();
        
        st = con_.prepareStatement("INSERT INTO ALARM_STATE VALUES (?, ?, ?, ?, ?, ?, ?)");
        st.setDouble(1, now);
        st.setString(2, type);
        st.setString(3, subtype);
        st.setString(4, host);
        st.setString(5, source);
        st.setInt(6, status);
        st.setString(7, msg);
        st.executeUpdate();
        st.close();
        // connectDB turns autocommit off, so the three statements take effect together or, if any
        // fails before this point, not at all.
        con_.commit();
     } catch (SQLException e) {
        reportJdbcError(e.getMessage());
        // The connection is closed and dropped so that the next send() opens a new one, and the
        // uncommitted statements are abandoned with it.
        try {
           if (con_ != null) con_.close();
        } catch (SQLException e1) {
           // a broken connection may fail to close; it is dropped all the same
        }
        con_ = null;
     }
  }
  
  private int jdbcErrorCount_ = 0;
  private long jdbcErrorTimeMilli_ = 0;
  /**
   * Five minutes, i.e. 300000 ms.
   */
  private long jdbcErrorTimeout_ = (5*60*1000);

  /**
   * Counts every failure but logs at most once per timeout window. The first error logs at once,
   * since jdbcErrorTimeMilli_ starts at 0. With errors at 0, 1, 2 and 6 minutes, the first logs a
   * count of 1, and the one at 6 minutes logs a count of 3.
   */
  private void reportJdbcError(String eMsg) {
     long now = System.currentTimeMillis();
     jdbcErrorCount_++;
     if (now - jdbcErrorTimeMilli_ > jdbcErrorTimeout_) {
        logA.error("SQLException: Alarm jdbc connect/write failed: (" + jdbcErrorCount_  +  ") times. " + eMsg);
        jdbcErrorTimeMilli_ = now;
        jdbcErrorCount_ = 0;
     }
  }

  public ResultSet getAlarmStates() throws SQLException
  {
     // Opens its own connection, separate from con_.
     Connection con = connectDB();
     Statement st = con.createStatement();
     ResultSet rs = st.executeQuery("SELECT * FROM ALARM_STATE");
     con.close();
     return rs;
  }
  
  public ResultSet getAlarmHistory() throws SQLException
  {
     Connection con = connectDB();
     Statement st = con.createStatement();
     ResultSet rs = st.executeQuery("SELECT * FROM ALARM_HISTORY");
     con.close();
     return rs;
  }
   
  public String getUsage()
  {
    String ret="";
    ret += "Usage: Alarm <type> <subtype> <host> <source> <status> <msg>\n";
    ret += "Where\n   <type> = type of the alarm, e.g., staple or ";
    ret += "capture_daemon, ... \n   <subtype> = e.g., packet_loss \n   ";
    ret += "<host> = e.g., server2\n   <source>= identify process e.g., ";
    ret += "staple2 or corr_0\n   <status>= number, 0=ok, 1..priorities";
    ret += "\n   <msg>=message\n";    
    return ret;
  }
  
  /**
   * Autocommit is disabled, so every caller that writes must commit.
   */
  private Connection connectDB() throws SQLException 
  {
    String url = "jdbc:postgresql://"+db_host + ":" + db_port + "/" + db_name;
    Connection con = DriverManager.getConnection(url, db_user, db_password);
    con.setAutoCommit(false);
    return con;
  }
 
  /**
   * Sends two OK alarms through the singleton, using parameters from Config.
   */
  public static void main(String [] args) {
    doSendAlarm("status", STATUS_OK, "AlarmHandler TEST01 started");
    doSendAlarm("status", STATUS_OK, "AlarmHandler TEST02 started");
  }
  
}
