package com.ericsson.bigdata.common.column;

import java.sql.Types;
import java.util.Properties;

/**
 * The known columns and their SQL types, from properties of column name = SQL type name.
 */
public class ColumnConfiguration
{
	private final Properties	columnTypes;

	public ColumnConfiguration( Properties columnTypes )
	{
		this.columnTypes = columnTypes;
	}

	/**
	 * A column not listed is taken as VARCHAR, the form its value is stored in.
	 */
	public Dimension getDimension( String columnName )
	{
		String sqlType = columnTypes.getProperty( columnName );
		return new Dimension( columnName, sqlType == null ? Types.VARCHAR : ColumnDefinition.sqlTypeToInt( sqlType ) );
	}
}
