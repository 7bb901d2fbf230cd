package com.ericsson.bigdata.common.column;

import java.io.Serializable;
import java.sql.JDBCType;
import java.util.Objects;

/**
 * One table column: its name and its java.sql.Types code.
 */
public class ColumnDefinition implements Serializable
{
	private static final long	serialVersionUID	= 4711738339211640547L;

	private final String		name;
	private final int			sqlType;

	public ColumnDefinition( String name, int sqlType )
	{
		this.name = name;
		this.sqlType = sqlType;
	}

	public String getName()
	{
		return name;
	}

	public int getSqlType()
	{
		return sqlType;
	}

	/**
	 * java.sql.Types code to its type name, e.g. Types.BIGINT gives "BIGINT"; sqlTypeToInt reads
	 * the name back.
	 */
	public static String intToSqlType( int sqlType )
	{
		return JDBCType.valueOf( sqlType ).getName();
	}

	/**
	 * Type name, in any case, to its java.sql.Types code; an unknown name throws
	 * IllegalArgumentException.
	 */
	public static int sqlTypeToInt( String sqlType )
	{
		return JDBCType.valueOf( sqlType.trim().toUpperCase() ).getVendorTypeNumber();
	}

	@Override
	public boolean equals( Object o )
	{
		if ( !(o instanceof ColumnDefinition) )
			return false;
		ColumnDefinition other = (ColumnDefinition) o;
		return sqlType == other.sqlType && Objects.equals( name, other.name );
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode( name );
	}

	@Override
	public String toString()
	{
		return name;
	}
}
