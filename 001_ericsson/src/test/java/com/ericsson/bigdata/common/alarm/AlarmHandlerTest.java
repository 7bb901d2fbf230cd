package com.ericsson.bigdata.common.alarm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AlarmHandlerTest
{
   static final String PG = "jdbc:postgresql://127.0.0.1:5432/";
   // database and role of this test; the handler connects as the role
   final String db = "alarm_t" + System.nanoTime();

   /**
    * Opens a fresh superuser connection to the given database for a single statement and closes it
    * again, so no admin session stays open to block DROP DATABASE.
    */
   void admin(String database, String sql) throws Exception {
      try (Connection c = DriverManager.getConnection(PG + database, "postgres", "")) {
         c.createStatement().execute(sql);
      }
   }

   /**
    * Reduces each row to columns 2, 3, 5, 6 and 7 joined by commas, with column 6 read as an int:
    * a STATUS_WARN send with text "first" becomes "t,s,src,1,first".
    */
   static List<String> rows(ResultSet rs) throws Exception {
      List<String> l = new ArrayList<>();
      while (rs.next()) {
         l.add(rs.getString(2) + "," + rs.getString(3) + "," + rs.getString(5) + "," + rs.getInt(6) + "," + rs.getString(7));
      }
      return l;
   }

   /**
    * Counts the server sessions logged in as the role. pg_stat_activity is read from the test
    * database, because the view lists sessions of every database.
    */
   static int sessions(String role) throws Exception {
      try (Connection c = DriverManager.getConnection(PG + "test", "postgres", "")) {
         ResultSet rs = c.createStatement().executeQuery("SELECT count(*) FROM pg_stat_activity WHERE usename = '" + role + "'");
         rs.next();
         return rs.getInt(1);
      }
   }

   @Test
   void historyAppendedStateReplaced() throws Exception {
      admin("test", "CREATE DATABASE " + db);
      try (InputStream in = AlarmHandler.class.getResourceAsStream("/alarm_schema.sql")) {
         admin(db, new String(in.readAllBytes(), "UTF-8"));
         // every value but the last is quoted: Config splits the properties at "' "
         System.setProperty("CEA_ALARMDB", "host='127.0.0.1' port='5432' dbname='" + db + "' user='" + db + "' password='pw'");
         AlarmHandler h = AlarmHandler.getInstance();

         // the server refuses the login (the role does not exist yet): logged, not thrown
         PrintStream err = System.err;
         ByteArrayOutputStream log = new ByteArrayOutputStream();
         System.setErr(new PrintStream(log, true));
         try {
            h.send("t", "s", "h", "src", AlarmHandler.STATUS_ERR, "refused");
         } finally {
            System.setErr(err);
         }
         assertTrue(log.toString().contains("Alarm jdbc connect/write failed"), log.toString());

         admin("test", "CREATE ROLE " + db + " LOGIN");
         admin(db, "GRANT ALL ON ALARM_HISTORY, ALARM_STATE TO " + db);
         h.send("t", "s", "h", "src", AlarmHandler.STATUS_WARN, "first");
         h.send("t", "s", "h", "src", AlarmHandler.STATUS_ERR, "second");
         // Both sends stay in history, in order. The state keeps one row for t, s, src, holding
         // the later status 2 and its text.
         assertEquals(List.of("t,s,src,1,first", "t,s,src,2,second"), rows(h.getAlarmHistory()));
         assertEquals(List.of("t,s,src,2,second"), rows(h.getAlarmStates()));

         // a broken connection is dropped: the failing send is lost, the next one reconnects
         admin("test", "SELECT pg_terminate_backend(pid, 5000) FROM pg_stat_activity WHERE usename = '" + db + "'");
         // This send meets the terminated session and is not stored. History ends with three rows,
         // first, second and third, not four.
         h.send("t", "s", "h", "src", AlarmHandler.STATUS_OK, "lost");
         h.send("t", "s", "h", "src", AlarmHandler.STATUS_OK, "third");
         assertEquals(3, rows(h.getAlarmHistory()).size());
         assertEquals(List.of("t,s,src,0,third"), rows(h.getAlarmStates()));

         // a write the server refuses closes the handler's connection, so no session is left open
         admin(db, "REVOKE ALL ON ALARM_STATE FROM " + db);
         // The state write fails once ALARM_STATE is revoked.
         h.send("t", "s", "h", "src", AlarmHandler.STATUS_OK, "refused");
         int open = sessions(db);
         // Polls up to 50 times at 100 ms, about 5 seconds, because the server can still list a
         // session for a moment after the client closes it.
         for (int i = 0; i < 50 && open > 0; i++) {
            Thread.sleep(100);
            open = sessions(db);
         }
         assertEquals(0, open);
      } finally {
         // The database is dropped before the role, because its grants to the role would otherwise
         // stop DROP ROLE; WITH (FORCE) ends any session still connected.
         admin("test", "DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
         admin("test", "DROP ROLE IF EXISTS " + db);
      }
   }

   @Test
   void unquotedAlarmDbProperties() throws Exception {
      // Without quotes every value still splits at the spaces, and the empty password at the end
      // comes back as "".
      System.setProperty("CEA_ALARMDB", "host=dbserver port=5431 dbname=alarms user=postgres password=");
      Config cfg = new Config();
      assertEquals(List.of("dbserver", "5431", "alarms", "postgres", ""),
            List.of(cfg.get_db_host(), cfg.get_db_port(), cfg.get_db_name(), cfg.get_db_user(), cfg.get_db_password()));
   }
}
