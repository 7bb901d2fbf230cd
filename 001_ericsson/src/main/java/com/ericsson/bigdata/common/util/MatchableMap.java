package com.ericsson.bigdata.common.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Map that can be matched based on other {@link Map}s, according to the definition
 * in {@link Matchable#matches(Matchable)}. This class should only be used for maps
 * that can be compared with "some" equals: the keys of two equal Maps must always
 * be assignment compatible, and the values too.
 */
public class MatchableMap<K, V> extends HashMap<K, V> implements Matchable
{
    /** Serial version UID */
    private static final long serialVersionUID = 1L;

    /**
     * Default empty constructor.
     */
    public MatchableMap()
    {
        super();
    }
    
    /**
     * Construct MatchableMap from map of same type as this instance.
     */
    public MatchableMap(Map<K,V> m)
    {
        super(m);
    }

    /**
     * {@link Matchable} test against given pattern. Pattern Map must be a <code>MatchableMap</code>.
     * Given pattern matches this object if every field in the pattern either
     * matches with the field value in this map, or the field value for the given
     * pattern is null (in which case it is ignored).
     * <code>null</code> matches everything. Objects of different class never match.
     * @param pattern object to match with this instance. May be a subclass, or
     * equal class.
     * @return True if pattern is matched (as explained in general description),
     * False otherwise.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean matches(Matchable pattern)
    {
        if (pattern == null)
        {
            return true;
        }
        else if (!this.getClass().isAssignableFrom(pattern.getClass()))
        {
            return false;
        }
        else
        {
            MatchableMap<K,V> other = getClass().cast(pattern);

            // loop over all key/value pairs from pattern and check that each pattern
            // value is either null, or equal to the value this map holds for its key
            Iterator<Entry<K,V>> it = other.entrySet().iterator();
            boolean matching = true;
            // Stops at the first entry that does not match.
            while(matching && it.hasNext())
            {
                Entry<K,V> patternkv = it.next();
                V thisval = this.get(patternkv.getKey());
                // A null pattern value matches any value, including a missing key; a non-null
                // value needs an equal value in this map, so keys held only by this map are
                // ignored and an empty pattern always matches.
                matching = patternkv.getValue() == null || (thisval != null && thisval.equals(patternkv.getValue())); 
            }
            return matching;
        }
    }
    
    
}
