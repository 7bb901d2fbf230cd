/*
 * Wraps one JSON response from an export-select server and reads its ResponseText.ReturnRowSet, an
 * array whose first row holds column names and whose later rows hold values. Either constructor
 * sets the JSON object. Every row accessor first calls getReturnRowSet, which looks up the array
 * once, caches it and recomputes the column count from row 0. main fetches a live response and
 * then exercises the accessors on a fixed sample.
 */
package com.ericsson.bigdata.common.restclient;

import com.ericsson.bigdata.common.config.ConfigurationManagerException;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*

{  "correlationID": "1574003",
   "Status": "OK",
   "description": "1.1.1.24.1",
   "selectSQL": "select *FROM aggregator.statistics LIMIT 2",
   "HTTPmethod": "GET",
   "EEA-APPL": "exportSelect",
   "ResponseText": {
					 "ReturnRowSet":[
									[
									 "schemaname",
									 "tablename",
									 "start_time",
									 "system_time",
									 "row_count"
									],[
									 "kpis_by_imsi_servicesbitmap",
									 "p_hour",
									 1366372800,
									 1435604174248,
									 270
									],[
									 "kpis_by_imsi_servicesbitmap",
									 "p_fivemin",
									 1366372500,
									 1435604174436,
									 57
									]
					 			   ]
	              }
}
*/
public class parseReturnedRowSet extends RESTgetPost
{
	private static Logger logger = LoggerFactory.getLogger(parseReturnedRowSet.class);
	private JSONObject myJson = null;

	public parseReturnedRowSet (String responseJsonString)
	{
		try {
			// A JSON array or other non-object value fails the cast, which is reported as
			// ConfigurationManagerException.
			myJson = (JSONObject) JSONValue.parse(responseJsonString);
		}
		catch (Exception e)
		{ throw new ConfigurationManagerException( "invalid JsonString"); }
	}

	public parseReturnedRowSet (JSONObject responseJson)
	{
		myJson = responseJson;
	}

	public String getValue (String tag)
	{
		// Any value is returned through toString, so nested objects come back as JSON text; a
		// missing tag gives null.
		Object obj = myJson.get(tag);
		if (obj != null) return obj.toString();
		else return null;
	}

	private JSONArray rowSet = null;
	private int sizeColumns = 0;

	public JSONArray getReturnRowSet()
	{  
		if (rowSet == null)
		{
			// Requires ResponseText to be an object holding ReturnRowSet; the lookup runs once and
			// later calls reuse rowSet.
			rowSet = (JSONArray) ((JSONObject)myJson.get("ResponseText")).get("ReturnRowSet");
		}
		// The column count comes from the header row, so an empty ReturnRowSet makes get(0) throw.
		sizeColumns = ((JSONArray)rowSet.get(0)).size();
		return rowSet;
	}

	public int getSizeColumns()
	{
		getReturnRowSet(); 
		return sizeColumns;
	}

	public int getSizeRows()
	{
		getReturnRowSet(); 
		// The count includes the header row: the sample in main gives 3, one header row and two
		// data rows.
		return rowSet.size();
	}

	public String getColumnName(int index)
	{
		getReturnRowSet(); 
		return (String)((JSONArray)rowSet.get(0)).get(index);
	}

	public JSONArray getReturnRow(int index)
	{
		getReturnRowSet(); 
		// Index 0 returns the header row; data rows start at 1.
		return (JSONArray) rowSet.get(index);
	}

	public String getColumnValue(int rowIndex, int columnIndex)
	{
		getReturnRowSet(); 
		// The cast requires the cell to be a JSON string; the sample in main quotes its numbers,
		// so getColumnValue(2, 4) gives "57".
		return (String)getReturnRow(rowIndex).get(columnIndex);
	}

	public static void main(String[] args) throws Exception
	{
		sendSynchSql rgp = new sendSynchSql();
		// Sends one synchronous select to a local server, then prints each row and each cell of
		// the returned row set.
		JSONObject report = rgp.getHttpPostRespJson( "https://localhost:8001/EEA/exportSelect/get", "1.1.1.24.2",
				"1574001", "SELECT * FROM aggregator.statistics LIMIT 2");
		System.out.println("TEST99 json=" + report.get("correlationID") + "." + report.get("Status") + "." + report.get("selectSQL") + "=" + report.get("ResponseText"));

		JSONObject Jrows = (JSONObject)report.get("ResponseText");
		JSONArray Jarray = (JSONArray)Jrows.get("ReturnRowSet");
		for (int nn = 0; nn < Jarray.size(); nn++)
		{
			System.out.println("TEST99 JrowsN-" + nn + "=" + Jarray.get(nn));
		}
		for (int nn = 0; nn < Jarray.size(); nn++)
		{
			System.out.println("TEST99 JrowsN-" + nn + "=" + Jarray.get(nn));
			JSONArray JarrayMM = (JSONArray)Jarray.get(nn);
			for (int mm = 0; mm < JarrayMM.size(); mm++)
			{
				System.out.println("TEST99 JrowsMM-" + nn + "=" + JarrayMM.get(mm));
			}
		}
		 
		String test_responseText1 =
			"{\"correlationID\": \"1574003\", "
		+   "\"Status\": \"OK\","
		+   "\"description\": \"1.1.1.24.1\","
		+   "\"selectSQL\": \"select *FROM aggregator.statistics LIMIT 2\","
		+   "\"HTTPmethod\": \"GET\","
		+   "\"EEA-APPL\": \"exportSelect\" ,"
		+   "\"ResponseText\": {\"ReturnRowSet\":"
		+   "["
		+         "[\"schemaname\","
		+         "\"tablename\","
		+         "\"start_time\","
		+         "\"system_time\","
		+         "\"row_count\"],"
		+         "[\"kpis_by_imsi_servicesbitmap\",\"p_hour\","
		+         "   \"1366372800\","
		+         "\"1435604174248\",\"270\"],"
		+         "[\"kpis_by_imsi_servicesbitmap\",\"p_fivemin\","
		+         "\"1366372500\",\"1435604174436\",\"57\"]"
		+   "]"
		+   "}"
		+   "}";

		// Parses the fixed sample text without any server, then walks its header and data rows.
		parseReturnedRowSet prs = new parseReturnedRowSet(test_responseText1);
		System.out.println("TEST11 correlationID=" +  prs.getValue("correlationID"));

		for (int mm = 0; mm < prs.getSizeColumns(); mm++)
		{
			System.out.println("TEST11 columnName-" + mm + "=" + prs.getColumnName(mm));
		}

		System.out.println("TEST11 getReturnRowSet=" + prs.getReturnRowSet());
		System.out.println("TEST11 sizeRows,sizeColumns=" + prs.getSizeRows() + "," + prs.getSizeColumns());
		System.out.println("TEST11 getReturnRow1=" + prs.getReturnRow(1));
		System.out.println("TEST11 getReturnRow1=" + prs.getReturnRow(2));
		for (int mm = 0; mm < prs.getSizeColumns(); mm++)
		{
			System.out.println("TEST11 columnValue-" + mm + "=" + prs.getColumnValue(2, mm));
		}      
	}
}
