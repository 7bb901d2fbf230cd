package com.ericsson.bigdata.common.column;

import java.io.Serializable;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A dimension to filter or group by, over one column or several: an interval dimension gives its
 * min column first and its max column second.
 */
public class Dimension implements Serializable
{
	private static final long				serialVersionUID	= -6402512896640930563L;

	public static final Dimension			IMSI				= new Dimension( "imsi", Types.BIGINT );

	private final String					name;
	private final List<ColumnDefinition>	columnDefinition;

	public Dimension( String name, int sqlType )
	{
		this( name, new ColumnDefinition( name, sqlType ) );
	}

	public Dimension( String name, ColumnDefinition... columns )
	{
		this.name = name;
		this.columnDefinition = new ArrayList<ColumnDefinition>( Arrays.asList( columns ) );
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The type of the first column.
	 */
	public int getSqlType()
	{
		return columnDefinition.get( 0 ).getSqlType();
	}

	public List<ColumnDefinition> getColumnDefinition()
	{
		return columnDefinition;
	}

	/**
	 * The column text for SELECT and GROUP BY: the column names joined by ", ".
	 */
	public String toSql()
	{
		StringBuilder sql = new StringBuilder();
		for ( ColumnDefinition column : columnDefinition )
		{
			sql.append( sql.length() == 0 ? "" : ", " ).append( column.getName() );
		}
		return sql.toString();
	}

	@Override
	public boolean equals( Object o )
	{
		if ( !(o instanceof Dimension) )
			return false;
		Dimension other = (Dimension) o;
		return Objects.equals( name, other.name ) && columnDefinition.equals( other.columnDefinition );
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
