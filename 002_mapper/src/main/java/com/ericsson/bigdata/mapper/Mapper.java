/*
 * Base for lookups that turn an identifier into a map of column values. Subclasses implement get
 * and the key column count, and fill the column lists. They can keep results in the shared
 * per-identifier cache, which clear empties. readObject and writeObject convert one value between
 * text and the Java type for a java.sql.Types code, so text written for a code parses back under
 * the same code.
 */
package com.ericsson.bigdata.mapper;

import com.ericsson.bigdata.common.column.Dimension;
import com.ericsson.bigdata.common.identifier.Identifier;

import java.sql.Types;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Mapper<T extends Identifier> {
    
    protected static final Logger logger = LoggerFactory.getLogger(Mapper.class);
    
    /**
     * The getters below wrap this field only once, so reassigning it after the first getter call
     * is not seen by callers. Element changes still show, because the wrapper is a view of the
     * list.
     */
    protected List<Dimension> keyColumns;
    protected List<Dimension> dataColumns;

    protected volatile List<Dimension> keyColumnsUnmodifiableCopy; 
    protected volatile List<Dimension> dataColumnsUnmodifiableCopy;
    
    protected ConcurrentHashMap<T, Map<Dimension, Object>> cache = new ConcurrentHashMap<>();

    public abstract Map<Dimension, Object> get(T identifier);

    protected abstract int getKeyColumnCount();

    public final List<Dimension> getKeyColumnDefinitions() {
        // Double-checked: the unlocked test skips the lock once the view exists, and the re-test
        // inside the lock stops two threads from both building it. While keyColumns is null, the
        // method returns null and caches nothing.
        if (keyColumns != null && keyColumnsUnmodifiableCopy == null) {
            synchronized (this) {
                if(keyColumnsUnmodifiableCopy == null) {
                    keyColumnsUnmodifiableCopy = Collections.unmodifiableList(keyColumns);
                }
            }
        }

        return keyColumnsUnmodifiableCopy;
    }
    
    public final List<Dimension> getDataColumnDefinitions() {
        if (dataColumns != null && dataColumnsUnmodifiableCopy == null) {
            synchronized (this) {
                if(dataColumnsUnmodifiableCopy == null) {
                    dataColumnsUnmodifiableCopy = Collections.unmodifiableList(dataColumns);
                }
            }
        }

        return dataColumnsUnmodifiableCopy;
    }

    protected void clear(){
        cache.clear();
    }

    
    /**
     * Example: INTEGER with "42" gives Integer 42, and BIGINT with "42" gives Long 42. Non-numeric
     * text throws NumberFormatException. BIT and BOOLEAN give true only for "true" in any letter
     * case.
     */
    protected Object readObject(int sqlType,String stringObject) {
        switch (sqlType) {
        case Types.DOUBLE:
            return Double.parseDouble(stringObject);
        case Types.FLOAT:
            return Float.parseFloat(stringObject);
        case Types.INTEGER:
            return Integer.parseInt(stringObject);
        case Types.BIGINT:
            return Long.parseLong(stringObject);
        case Types.BIT:
        case Types.BOOLEAN:
            return Boolean.parseBoolean(stringObject);
        case Types.VARCHAR:
            return stringObject;
        case Types.SMALLINT:
            return Short.parseShort(stringObject);
        default:
            throw new MapperException("The read method for sql data type " + sqlType + " is unknown.");
        }
    }

    /**
     * A null value becomes the type's zero text: DOUBLE gives "0.0", INTEGER gives "0", BOOLEAN
     * gives "false" and VARCHAR gives "". The casts need the exact boxed type, so an Integer
     * passed with DOUBLE throws ClassCastException.
     */
    protected String writeObject(int sqlType,Object object) {
        StringBuilder stringBuilder = new StringBuilder();
        switch (sqlType) {
        case Types.DOUBLE:
            stringBuilder.append(object != null ? (Double) object : 0.0);
            break;
        case Types.FLOAT:
            // A null FLOAT or BIGINT is written as 0 too, so readObject can parse it back.
            stringBuilder.append(object != null ? (Float) object : 0f);
            break;
        case Types.INTEGER:
            stringBuilder.append(object != null ? (Integer) object : 0);
            break;
        case Types.BIGINT:
            stringBuilder.append(object != null ? (Long) object : 0L);
            break;
        case Types.BIT:
        case Types.BOOLEAN:
            stringBuilder.append(object != null ? (Boolean) object : false);
            break;
        case Types.VARCHAR:
            stringBuilder.append(object != null ? (String) object : "");
            break;
        case Types.SMALLINT:
            stringBuilder.append(object != null ? (Short) object : 0);
            break;
        default:
            throw new MapperException("The write method for " + object.getClass().getSimpleName() + " is unknown.");
        }
        return stringBuilder.toString();
    }

}
