/*
 * Describes a KPI column: the name, SQL type, GUI name and description kept by AbstractField, plus
 * a required source, an optional unit, an optional Filter list, a free-form filter string and an
 * SQL grouping method defaulting to SUM. Identity pairs the source with the inherited key, and
 * equals also compares filter lists regardless of order. The static use_kpi_sourceAndname switch,
 * shared by every instance in the JVM, decides whether column names and sort order include the
 * source.
 */
package com.ericsson.bigdata.common.column;

import com.ericsson.bigdata.common.filter.Filter;

import java.util.ArrayList;
import java.util.List;

public class Kpi extends AbstractField implements Comparable<Kpi>
{
	private static final long	serialVersionUID	= -7738944819556396222L;

	/** KPI holding the sample count. */
	public static final Kpi		SAMPLES				= new Kpi("", "samples", "BIGINT", "samples", null, null);

	private String				source;
    private List<Filter> 		filters;
    private String 				filterString;
    private String 				unit;

	/**
	 * Public, static and mutable, so one change affects getColumnName and compareTo for every Kpi
	 * at once; sorted collections built earlier may no longer match the new order.
	 */
	public static boolean		use_kpi_sourceAndname	= true;

	public static boolean isUse_kpi_sourceAndname()
{
	return use_kpi_sourceAndname;
}


public static void setUse_kpi_sourceAndname( boolean use_kpi_sourceAndname )
{
	Kpi.use_kpi_sourceAndname = use_kpi_sourceAndname;
}


	public Kpi()
	{
	}


	/**
	 * Turns the int SQL type back into a String via ColumnDefinition.intToSqlType for the
	 * String-taking constructor; filters, filterString and sqlGroupMethod are not carried over, so
	 * the copy has no filters and groups with SUM.
	 */
	public Kpi( Kpi o )
	{
		this( o.getSource(), o.getName(), ColumnDefinition.intToSqlType( o.getSqlType() ), o.getNameGui(), o.getDescription(), o.getUnit() );
	}


	public Kpi( String source, String name, String sqlType, String nameGui, String description, String unit ) throws IllegalArgumentException
	{
	    this(source, name, sqlType, nameGui, description, unit, null);
    }

	/**
	 * A null source is refused because hashCode, equals, compareTo and toString all dereference
	 * it; the filters list is stored as given, not copied.
	 */
	public Kpi( String source, String name, String sqlType, String nameGui, String description, String unit, List<Filter> filters ) throws IllegalArgumentException
	{
		super( name, sqlType, nameGui, description );
		if ( source == null )
		{
			throw new IllegalArgumentException( "Constructor requires non-null source parameter" );
		}
		this.source = source;
		this.unit = unit;
		this.filters = filters;
	}


    /**
     * @param filterString
     */
    public void setFilterString(String filterString){
        this.filterString = filterString;
    }
    public String getFilterString(){
        return this.filterString;
    }

	public String getSource()
	{
		return source;
	}


	public void setFilters( List<Filter> filters )
	{
		this.filters = filters;
	}


	/**
	 * Creates the list on first use; otherwise it appends to the very list given to the
	 * constructor or setFilters, so that holder sees the new filter too.
	 */
	public void addFilter( Filter filter )
	{
		if ( null == filters )
			filters = new ArrayList<Filter>();
		filters.add( filter );
	}


	public List<Filter> getFilters()
	{
		return filters;
	}


	public String getUnit()
	{
		return unit;
	}


	/**
	 * Returns the column name corresponding to this KPI.
	 * 
	 * @return the column name
	 */
	public String getColumnName()
	{
		// Example: source "net" and name "drops" give "net_drops" with the switch on, "drops" with
		// it off.
		return isUse_kpi_sourceAndname() ?
				   getSource() + '_' + getName() :
				   getName();
	}


	@Override
	public int hashCode()
	{
		// Column Kpi has in reality a composite key (source-name).
		return super.hashCode() ^ source.hashCode();
	}


	/**
	 * A null filter list never equals a non-null one, even an empty one. Non-null lists match when
	 * sizes agree and each contains the other, so [a, b] equals [b, a].
	 */
	@Override
	public boolean equals( Object o )
	{
		if ( o instanceof Kpi )
		{
			Kpi other = (Kpi) o;
			boolean ret = source.equals( other.source ) && super.equals( other );
			if ( ret )
			{
				// test when one Kpi contains filters and not the other
				if ( (null == filters && null != other.filters) || (null != filters && null == other.filters) || (null != filters && null != other.filters && filters.size() != other.filters.size()) )
				{
					ret = false;
				}
				// test if filters are not the same
				if ( ret && null != filters && null != other.filters )
				{
					ret = filters.containsAll( other.filters ) && other.filters.containsAll( filters );
				}
			}
			return ret;
		}
		else
			return false;
	}


	/**
	 * Order of KPIs is determined first by sources. If the source attribute is the same, then the
	 * super class' compare() is used to establish order.
	 */
	@Override
	public int compareTo( Kpi o )
	{
		// With the switch off the source is ignored; with it on, source "a" sorts before "b"
		// whatever the names.
		if ( !use_kpi_sourceAndname )
		{
			return super.compareTo( o );
		}

		int sourceResult = source.compareTo( o.source );
		return sourceResult == 0 ?
				   super.compareTo( o ) :
				   sourceResult;
	}


	@Override
	public String toString()
	{
		if ( null != filters )
		{
			StringBuilder ret = new StringBuilder( source + "." + this.getName() );
			for ( Filter filter : filters )
			{
				ret.append( ", Filter : " + filter.toString() );
			}
			return ret.toString();
		} else
			return source + "." + this.getName();
	}

	// By default we aggregate using SUM
	private String sqlGroupMethod = "SUM";

    public String getSqlGroupMethod()
    {
        return sqlGroupMethod;
    }

    public void setSqlGroupMethod(String sqlMethod)
    {
        sqlGroupMethod = sqlMethod;
    }
}
