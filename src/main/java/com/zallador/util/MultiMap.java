package com.zallador.util;

import com.zallador.lang.ObjectExt;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Multi map
 * 
 * 
 */
public class MultiMap<K, V> extends AbstractMap<K, Collection<V>>
{
    private final Set<Map.Entry<K, Collection<V>>> _entrySet;
    
    /**
     * Constructs a new MultiMap object.
     */
    public MultiMap()
    {
        // Entries are kept sorted by key, then by value collection, through
        // MultiMapEntry.compareTo.
        _entrySet = new TreeSet<Map.Entry<K, Collection<V>>>();
    }
    
    /**
     * Adds a list of values for the name given. If the key has no collection yet, an empty one is
     * created for it first.
     * 
     * @param key
     *            the key for which to add the values
     * @param values
     *            the values to add to the key
     * 
     * @return the collection of values for the key, including the added values.
     */
    public Collection<V> put( final K key, final V... values )
    {
        // get() comes from AbstractMap and scans entrySet().
        Collection<V> coll = get( key );
        
        if ( coll == null )
        {
            coll = new ArrayList<V>();
            // This resolves to the Collection overload, not to this varargs one, because
            // non-varargs overloads are chosen first.
            put( key, coll );
        }
        
        // Values are appended to the stored collection itself, so the returned collection is live.
        // With no values, an empty list is still registered.
        for ( final V val : values )
            coll.add( val );
        
        return coll;
    }
    
    /**
     * @see java.util.AbstractMap#put(java.lang.Object, java.lang.Object)
     */
    @Override
    public Collection<V> put( final K key, final Collection<V> value )
    {
        // Linear scan by key. A match has its collection swapped in place, and the old collection
        // is returned.
        for ( final Map.Entry<K, Collection<V>> entry : _entrySet )
        {
            if ( key == null ? entry.getKey() == null : key.equals( entry.getKey() ) )
                return entry.setValue( value );
        }
        
        // No value set for key, so set new value...
        _entrySet.add( new MultiMapEntry<K, V>( key, value ) );
        return null;
    }
    
    /**
     * @see java.util.AbstractMap#entrySet()
     */
    @Override
    public Set<Map.Entry<K, Collection<V>>> entrySet()
    {
        // Returns the internal set itself, so AbstractMap's get, remove and size work directly on
        // it.
        return _entrySet;
    }
    
    /**
     * Map entry holding a key and its collection of values.
     * 
     */
    public class MultiMapEntry<K, V> implements Map.Entry<K, Collection<V>>,
        Comparable<Map.Entry<K, Collection<V>>>
    {
        /**
         * These K and V are the entry's own type parameters, separate from those of the outer
         * class.
         */
        private final K _key;
        private Collection<V> _value;
        
        /**
         * Constructs a map entry with the given key-value mapping.
         * 
         * @param key
         *            the key for the entry
         * @param value
         *            the value for the entry
         */
        public MultiMapEntry( final K key, final Collection<V> value )
        {
            _key = key;
            _value = value;
        }
        
        /**
         * @see java.util.Map.Entry#getKey()
         */
        public K getKey()
        {
            return _key;
        }
        
        /**
         * @see java.util.Map.Entry#getValue()
         */
        public Collection<V> getValue()
        {
            return _value;
        }
        
        /**
         * @see java.util.Map.Entry#setValue(java.lang.Object)
         */
        public Collection<V> setValue( final Collection<V> value )
        {
            final Collection<V> oldValue = _value;
            _value = value;
            return oldValue;
        }
        
        /**
         * Indicates whether or not this entry equals the one specified.
         * 
         * @param o
         *            the entry to compare to.
         * 
         * @return true if they are equal.
         */
        @Override
        public boolean equals( final Object o )
        {
            // Only MultiMapEntry instances can be equal; other Map.Entry types never are.
            return o instanceof MultiMapEntry
                && ObjectExt.areEqual( _key, ( (MultiMapEntry)o ).getKey() )
                && ObjectExt.areEqual( _value, ( (MultiMapEntry)o ).getValue() );
        }
        
        /**
         * Returns the hash code for this map entry.
         */
        @Override
        public int hashCode()
        {
            // Uses the key-xor-value hash formula of Map.Entry.
            return ( _key == null ? 0 : _key.hashCode() ) ^ ( _value == null ? 0 : _value.hashCode() );
        }
        
        /**
         * Compares this entry object to the one specified.
         * 
         * @param other
         *            the entry to compare to.
         * 
         * @return 0 if they are equal.
         */
        public int compareTo( final Map.Entry<K, Collection<V>> other )
        {
            int cmp = compareObjects( getKey(), other.getKey() );
            if ( cmp == 0 ) cmp = compareObjects( getValue(), other.getValue() );
            
            return cmp;
        }
        
        /**
         * Compares the object values specified.
         * 
         * @param first
         *            the first object.
         * @param second
         *            the second object.
         * 
         * @return 0 if the objects are equal.
         */
        @SuppressWarnings( "unchecked" )
        protected int compareObjects( final Object first, final Object second )
        {
            int cmp;
            
            // Null sorts after non-null, and pairs that cannot be compared count as greater.
            if ( first == second ) cmp = 0;
            else if ( first == null ) cmp = 1;
            else if ( second == null ) cmp = -1;
            else if ( first instanceof Comparable<?> && second instanceof Comparable<?> )
                cmp = ( (Comparable)first ).compareTo( (Comparable)second );
            else cmp = 1;
            
            return cmp;
        }
    }
}
