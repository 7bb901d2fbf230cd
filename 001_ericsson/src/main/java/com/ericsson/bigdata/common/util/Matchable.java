package com.ericsson.bigdata.common.util;

/**
 * Defines objects that are matchable with objects "defining" the pattern tested
 * against.
 *
 * It is up to the caller to provide the Objects that are "matching", whilst the
 * pattern provided here is used to test against an existing Object.
 */
public interface Matchable 
{
    /**
     * {@link Matchable} matching test.
     * Given pattern matches this object if every field in the pattern either
     * matches with the field value in this object, or the field value for the
     * given pattern is null (in which case it is ignored). <br>
     * <code>null</code> matches everything. Objects of different class never match.
     * @param pattern object to match with this instance. If pattern is an instance
     * of a subclass of this objects class, and the additional fields of the pattern
     * are non-null, they will be ignored.
     * @return True if pattern is matched (as explained in general description), False otherwise.
     */
    boolean matches(Matchable pattern);
    
}
