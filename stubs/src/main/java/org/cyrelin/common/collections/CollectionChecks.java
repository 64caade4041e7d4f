/*
 * Stand-in for the class of the same name in the maker's common-utils library, which no package
 * registry serves. It provides only the members that this project uses.
 */
package org.cyrelin.common.collections;

import java.util.Collections;
import java.util.Map;

/**
 * Run-time type checks for collections that arrive untyped, for example from Spring
 * configuration.
 */
public abstract class CollectionChecks
{
    protected CollectionChecks()
    {
        // Not for instantiation.
    }

    /**
     * Checks that every key and value of a map is of the given classes and gives a typed view of
     * it. The view is the map itself, checked: putting a key or value of another class through the
     * view throws a {@link ClassCastException}. Null keys and values pass the checks.
     *
     * @param map The map to check, not null.
     * @param keyClass The class every key must be an instance of.
     * @param valueClass The class every value must be an instance of.
     * @return A type-checked view of <code>map</code>.
     * @throws ClassCastException if a key or value is not of the required class.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> check(Map<?, ?> map, Class<K> keyClass, Class<V> valueClass)
    {
        for (Map.Entry<?, ?> entry : map.entrySet())
        {
            Object key = entry.getKey();
            Object value = entry.getValue();

            if (key != null && !keyClass.isInstance(key))
            {
                throw new ClassCastException("Map key '" + key + "' is a " + key.getClass().getName() +
                        ", not a " + keyClass.getName() + ".");
            }
            if (value != null && !valueClass.isInstance(value))
            {
                throw new ClassCastException("Map value '" + value + "' for key '" + key + "' is a " +
                        value.getClass().getName() + ", not a " + valueClass.getName() + ".");
            }
        }

        return Collections.checkedMap((Map<K, V>) map, keyClass, valueClass);
    }
}
