package com.ericsson.bigdata.common.column;

import java.io.Serializable;
import java.util.Objects;

/**
 * A named column with its SQL type, GUI name and description. Fields are equal, hashed and
 * ordered by name.
 */
public abstract class AbstractField implements Serializable
{
	private static final long	serialVersionUID	= -3512240781150473214L;

	private String				name;
	private int					sqlType;
	private String				nameGui;
	private String				description;

	protected AbstractField()
	{
	}

	/**
	 * sqlType is a type name such as "BIGINT", stored as its java.sql.Types code.
	 */
	protected AbstractField( String name, String sqlType, String nameGui, String description ) throws IllegalArgumentException
	{
		this.name = name;
		this.sqlType = ColumnDefinition.sqlTypeToInt( sqlType );
		this.nameGui = nameGui;
		this.description = description;
	}

	public String getName()
	{
		return name;
	}

	public int getSqlType()
	{
		return sqlType;
	}

	public String getNameGui()
	{
		return nameGui;
	}

	public String getDescription()
	{
		return description;
	}

	@Override
	public boolean equals( Object o )
	{
		return o != null && o.getClass() == getClass() && Objects.equals( name, ((AbstractField) o).name );
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode( name );
	}

	public int compareTo( AbstractField o )
	{
		return name.compareTo( o.name );
	}
}
