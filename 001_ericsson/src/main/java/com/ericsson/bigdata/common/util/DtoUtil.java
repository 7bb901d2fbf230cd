package com.ericsson.bigdata.common.util;

import java.lang.reflect.Field;

/**
 * Utilities for handling DTO classes. Note that {@link Object#equals(Object)}
 * and {@link Object#hashCode()} for DTOs should always be implemented using one of
 * {@link #safeEquals(Object, Object)} or {@link #genHashCode(Object...)} in the
 * implementation. Additionally, {@link Object#toString()} can be implemented with
 * {@link #fieldsToString(Object)}.  
 */
public class DtoUtil
{
    public static final int PRIME = 31;

    /**
     * Combines hashes in order, with null counting as 0, e.g. hash values 1 and 2 give
     * (31*1+1)*31+2 = 994.
     */
    public static int genHashCode(Object... objects)
    {
        int result = 1;
        for (Object o : objects)
        {
            result = PRIME * result + (o == null ? 0 : o.hashCode());
        }
        return result;
    }

    public static boolean safeEquals(Object first, Object second)
    {
        if (first == null)
        {
            return second == null;
        }
        else
        {
            return first.equals(second);
        }
    }

    /**
     * Returns the values of all fields declared by the object's class as a String. The
     * format (very rough json without ending and closing {) is:
     * <p><code>Class name [field1 = value, field2 = value, ...]</code></p>
     */
    public static String fieldsToString(Object object)
    {
        String result = "";
        String DELIMITER = ", ";
        
        // Only fields declared by the object's own class are listed; inherited fields are left
        // out.
        result = result.concat(object.getClass().getSimpleName() + " [");
        for (Field field : object.getClass().getDeclaredFields())
        {
            field.setAccessible(true);
            try
            {
                result = result.concat(field.getName() + " = " + field.get(object) + DELIMITER);
            }
            catch (IllegalArgumentException | IllegalAccessException e)
            {
                result = result.concat(field.getName() + " = not accessible value" + DELIMITER);
            }
        }
        // Cuts the trailing ", "; with no fields it instead cuts the " [" and leaves just the
        // class name plus "]".
        result = result.substring(0, result.length() - 2).concat("]");
        return result;
    }
}
