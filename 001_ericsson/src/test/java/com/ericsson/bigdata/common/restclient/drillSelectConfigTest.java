/*
 * Runs an export-select query end to end through drillSelectConfig against the local test server
 * and a PostgreSQL database, failing over from a dead first URL. It creates a scratch schema with
 * a two-row table and checks the row set parsed from the returned status. It also checks the CSV
 * written for an export request and expects a query on a missing table to raise an error naming
 * that table. The schema is dropped at the end.
 */
package com.ericsson.bigdata.common.restclient;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class drillSelectConfigTest {
	@Test
	void exportSelect() throws Exception {
		Path dir = Files.createTempDirectory("stubsrv");
		String base = StandIn.start(dir);
		// URL01 on a port where nothing listens: every request fails over to URL02
		StandIn.put(dir, "serverREST/serverRest.tcpPorts.properties", "EEA.exportSelectURL01=http://127.0.0.1:" + StandIn.freePort()
				+ "/EEA/exportSelect/get\nEEA.exportSelectURL02=" + base + "/EEA/exportSelect/get\n");
		try (Connection c = DriverManager.getConnection(StandIn.JDBC); Statement st = c.createStatement()) {
			// Dropping first lets a rerun start from an empty schema when an earlier run did not
			// clean up.
			st.execute("DROP SCHEMA IF EXISTS stubsrv_j14 CASCADE; CREATE SCHEMA stubsrv_j14;"
					+ " CREATE TABLE stubsrv_j14.stats(tablename text, row_count int);"
					+ " INSERT INTO stubsrv_j14.stats VALUES ('p_hour', 270), ('p_fivemin', 57)");
			try {
				drillSelectConfig.init(base);
				String sql = "SELECT * FROM stubsrv_j14.stats ORDER BY row_count";
				parseReturnedRowSet rows = new parseReturnedRowSet(drillSelectConfig.getHttpPostStatus("d1", "1574011", sql));
				assertEquals("1574011", rows.getValue("correlationID"));
				assertEquals(2, rows.getSizeColumns());
				// Three rows for a two-row table. Row 1 is p_fivemin (57) and row 2 is p_hour
				// (270), in row_count order, and values keep their integer type.
				assertEquals(3, rows.getSizeRows());
				assertEquals("row_count", rows.getColumnName(1));
				assertEquals("p_fivemin", rows.getColumnValue(1, 0));
				assertEquals(270, rows.getReturnRow(2).get(1));

				drillSelectConfig.getHttpPostOKstatus("d2", "1574001", sql, "user0001", "file08.csv", "jdoe@mail.example", "subject");
				// The export writes a CSV with a header line into a folder named after the user
				// id, in ascending row_count order.
				assertEquals("tablename,row_count\np_fivemin,57\np_hour,270\n", Files.readString(dir.resolve("user0001/file08.csv")));

				Exception e = assertThrows(Exception.class, () -> drillSelectConfig.getHttpPostStatus("d3", "1", "SELECT * FROM stubsrv_j14.nosuch"));
				assertTrue(e.getMessage().contains("stubsrv_j14.nosuch"), e.getMessage());
			} finally {
				// Runs in finally so that the schema goes away even when an assertion fails.
				st.execute("DROP SCHEMA stubsrv_j14 CASCADE");
			}
		}
	}
}
