package com.zallador.util;

import com.zallador.lang.Closure;
import com.zallador.lang.ObjectExt;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Java map implementation for the use of IData objects. The entry set returned by this map is
 * sorted by key (i.e. field name). <br>
 * The IDataMap assumes you are only dealing with Strings for keys. Only the first field with a
 * given <i>name</i> is used for each <i>key</i>, so duplicate fields will not be detected or used.
 * 
 * 
 */
public class IDataMap extends AbstractMap<String, Object>
{
    /**
     * Shared cursor, present only while auto-management is on. When it is null, every operation
     * creates and destroys its own cursor.
     */
    private IDataCursor _cursor;
    private final IData _data;
    
    /**
     * Construct a map that wraps a given IData object
     * 
     * @param data
     *            the IData object to wrap
     * @param autoCursor
     *            whether or not to auto-manage an IDataCursor
     */
    public IDataMap( final IData data, final boolean autoCursor )
    {
        _data = data;
        // With autoCursor true, data must be non-null, because its cursor is taken right here.
        if ( autoCursor ) _cursor = data.getCursor();
    }
    
    /**
     * Construct a new map loading it with the objects in a two-dimensional array
     * 
     * @param data
     *            the two-dimensional array of objects in the form { key, value } where key is a
     *            String object
     */
    public IDataMap( final Object[][] data )
    {
        // Each row has the form { key, value }. Keys should be Strings, since every lookup casts
        // the key to String.
        this( IDataFactory.create( data ), true );
    }
    
    /**
     * Construct a new IDataMap object wrapping the given IData object
     * 
     * @param data
     */
    public IDataMap( final IData data )
    {
        this( data, true );
    }
    
    /**
     * Construct a new IDataMap object wrapping a new empty IData object
     */
    public IDataMap()
    {
        this( IDataFactory.create(), true );
    }
    
    /**
     * Construct a new IDataMap object wrapping a new empty IData object and putting all objects in
     * the Map passed in to the new IData object
     * 
     * @param other
     *            the Map containing the objects to put in the new IData object
     */
    public IDataMap( final Map<? extends String, ? extends Object> other )
    {
        this();
        // Entries are copied through put(), so IDataMap values end up stored as their IData.
        putAll( other );
    }
    
    /**
     * Returns the underlying IData object
     * 
     * @return the underlying IData object
     */
    public IData getIData()
    {
        return _data;
    }
    
    /**
     * Returns a valid, ready-to-use IDataCursor object which should be released when all operations
     * are completed.
     * 
     * @return a valid, ready-to-use IDataCursor object.
     */
    protected IDataCursor getCursor()
    {
        // The shared cursor is reused across calls, so it is moved home each time. A position left
        // by an earlier call is never carried over.
        final IDataCursor dc = _cursor == null ? _data.getCursor() : _cursor;
        dc.home();
        return dc;
    }
    
    /**
     * Releases/destroys an IDataCursor if it wasn't automatically created by this IDataMap object.
     * 
     * @param dc
     *            the IDataCursor object to release/destroy.
     */
    protected void release( final IDataCursor dc )
    {
        // Only cursors made for a single call are destroyed. The shared one stays open until
        // destroy().
        if ( _cursor == null && dc != _cursor ) dc.destroy();
    }
    
    /**
     * Destroys the internal IDataCursor object if it was automatically created.
     */
    public void destroy()
    {
        // After this the map keeps working, but it uses a fresh cursor for each operation.
        if ( _cursor != null )
        {
            _cursor.destroy();
            _cursor = null;
        }
    }
    
    /**
     * @see java.util.AbstractMap#get(java.lang.Object)
     */
    @Override
    public Object get( final Object key )
    {
        return runCursorOperation( new Closure<IDataCursor, Object>()
        {
            public Object invoke( final IDataCursor cursor )
            {
                // A non-String key throws ClassCastException. Only the first field with this name
                // is read.
                cursor.first( (String)key );
                return cursor.getValue();
            }
        } );
    }
    
    /**
     * Returns a boolean equivalent for the value specified.
     * 
     * @param key
     *            the name of the field from which to get the boolean equivalent.
     * 
     * @return a boolean equivalent.
     */
    public Boolean getAsBoolean( final Object key )
    {
        return getAsBoolean( key, Boolean.valueOf( false ) );
    }
    
    /**
     * Returns a boolean equivalent for the value specified.
     * 
     * @param key
     *            the name of the field from which to get the boolean equivalent.
     * @param defVal
     *            the default to use.
     * 
     * @return a boolean equivalent.
     */
    public Boolean getAsBoolean( final Object key, final Boolean defVal )
    {
        // The raw field value goes to DataConverter, so its rules apply. A null field value gives
        // defVal.
        return DataConverter.getAsBoolean( get( key ), defVal );
    }
    
    /**
     * Returns an IData equivalent for the value specified.
     * 
     * @param key
     *            the name of the field from which to get the IData equivalent.
     * 
     * @return an IData equivalent, or null if the value can't be converted to one.
     */
    public IData getAsIData( final Object key )
    {
        return getAsIData( key, null );
    }
    
    /**
     * Returns an IData equivalent for the value specified, or the default value if the original
     * value can't be converted to an IData.
     * 
     * @param key
     *            the name of the field from which to get the IData equivalent.
     * @param defVal
     *            the default value to use.
     * 
     * @return an IData equivalent, or the default value if the original value can't be converted to
     *         an IData.
     */
    public IData getAsIData( final Object key, final IData defVal )
    {
        return DataConverter.getAsIData( get( key ), defVal );
    }
    
    /**
     * Returns an IData array equivalent for the value specified.
     * 
     * @param key
     *            the name of the field from which to get the IData array equivalent.
     * 
     * @return an IData array equivalent, or null if the value can't be converted to one.
     */
    public IData[] getAsIDataArray( final Object key )
    {
        return getAsIDataArray( key, null );
    }
    
    /**
     * Returns an IData array equivalent for the value specified, or the default value if the
     * original value can't be converted to an IData array.
     * 
     * @param key
     *            the name of the field from which to get the IData array equivalent.
     * @param defVal
     *            the default value to use.
     * 
     * @return an IData array equivalent, or the default value if the original value can't be
     *         converted to an IData array.
     */
    public IData[] getAsIDataArray( final Object key, final IData[] defVal )
    {
        return DataConverter.getAsIDataArray( get( key ), defVal );
    }
    
    /**
     * Returns an Integer equivalent for the value specified.
     * 
     * @param key
     *            the name of the field from which to get the Integer equivalent.
     * 
     * @return an Integer equivalent, or null if the value can't be converted to an Integer.
     */
    public Integer getAsInteger( final Object key )
    {
        return getAsInteger( key, null );
    }
    
    /**
     * Returns an Integer equivalent for the value specified, or the default value if the original
     * value can't be converted to an Integer.
     * 
     * @param key
     *            the name of the field from which to get the Integer equivalent.
     * @param defVal
     *            the default value to use.
     * 
     * @return an Integer equivalent, or the default value if the original value can't be converted
     *         to an Integer.
     */
    public Integer getAsInteger( final Object key, final Integer defVal )
    {
        return DataConverter.getAsInteger( get( key ), defVal );
    }
    
    /**
     * Returns a Long equivalent for the value specified, or the default value if the original value
     * can't be converted to a Long.
     * 
     * @param key
     *            the name of the field from which to get the Long equivalent.
     * @param defVal
     *            the default value to use.
     * 
     * @return an Long equivalent, or the default value if the original value can't be converted to
     *         a Long.
     */
    public Long getAsLong( final Object key, final Long defVal )
    {
        return DataConverter.getAsLong( get( key ), defVal );
    }
    
    /**
     * Returns a Long equivalent for the value specified.
     * 
     * @param key
     *            the name of the field from which to get the Long equivalent.
     * 
     * @return an Long equivalent, or null if the value can't be converted to an Long.
     */
    public Long getAsLong( final Object key )
    {
        return getAsLong( key, null );
    }
    
    /**
     * Returns a String equivalent for the value specified.
     * 
     * @param key
     *            the name of the field from which to get the String equivalent.
     * 
     * @return an String equivalent, or null if the value can't be converted to an String.
     */
    public String getAsString( final Object key )
    {
        return getAsString( key, null );
    }
    
    /**
     * Returns a String equivalent for the value specified, or the default value if the original
     * value can't be converted to a String.
     * 
     * @param key
     *            the name of the field from which to get the String equivalent.
     * @param defVal
     *            the default value to use.
     * 
     * @return an String equivalent, or the default value if the original value can't be converted
     *         to a String.
     */
    public String getAsString( final Object key, final String defVal )
    {
        return DataConverter.getAsString( get( key ), defVal );
    }
    
    /**
     * Returns a non-empty String equivalent for the value specified, or the null if the original
     * value can't be converted to a non-empty String.
     * 
     * @param key
     *            the name of the field from which to get the String equivalent.
     * 
     * @return an String equivalent, or null if the value can't be converted to a non-empty String.
     */
    public String getAsNonEmptyString( final Object key )
    {
        return DataConverter.getAsNonEmptyString( get( key ) );
    }
    
    /**
     * Returns a non-empty String equivalent for the value specified, or the default value if the
     * original value can't be converted to a non-empty String.
     * 
     * @param key
     *            the name of the field from which to get the String equivalent.
     * @param defVal
     *            the default value to use.
     * 
     * @return an String equivalent, or the default value if the original value can't be converted
     *         to a non-empty String.
     */
    public String getAsNonEmptyString( final Object key, final String defVal )
    {
        return DataConverter.getAsNonEmptyString( get( key ), defVal );
    }
    
    /**
     * Returns a String array equivalent for the value specified.
     * 
     * @param key
     *            the name of the field from which to get the String[] equivalent.
     * 
     * @return an String[] equivalent, or null if the value can't be converted to a String[].
     */
    public String[] getAsStringArray( final Object key )
    {
        return getAsStringArray( key, null );
    }
    
    /**
     * Returns a String array equivalent for the value specified, or the default value if the
     * original value can't be converted to a String.
     * 
     * @param key
     *            the name of the field from which to get the String[] equivalent.
     * @param defVal
     *            the default value to use.
     * 
     * @return an String[] equivalent, or the default value if the original value can't be
     *         converted to a String[].
     */
    public String[] getAsStringArray( final Object key, final String[] defVal )
    {
        return DataConverter.getAsStringArray( get( key ), defVal );
    }
    
    /**
     * Gets a nested value by providing a variable number of field names. At least the last field
     * name is required. The first n field names (except the last) all have the be the names of
     * nested records that exist.
     * 
     * @param keys
     *            the keys used to get the value.
     * 
     * @return the value of the last key in the list.
     */
    public Object getNested( final Object... keys )
    {
        Object data = null;
        IDataMap map = this;
        // keys needs at least one element. With none, depth is -1 and reading keys[-1] throws
        // ArrayIndexOutOfBoundsException. All keys but the last must name nested records.
        final int depth = keys.length - 1;
        for ( int i = 0; i < depth; i++ )
        {
            final IData nestedData = map.getAsIData( keys[ i ] );
            // A missing level, or one that is not an IData, ends the walk, and the method returns
            // null.
            if ( nestedData == null )
            {
                map = null;
                break;
            }
            else map = new IDataMap( nestedData, false );
        }
        
        if ( map != null ) data = map.get( keys[ keys.length - 1 ] );
        return data;
    }
    
    /**
     * @see java.util.AbstractMap#put(java.lang.Object, java.lang.Object)
     */
    @Override
    public Object put( final String key, final Object value )
    {
        // A nested IDataMap is stored as its IData, so the record holds the IData and not the
        // wrapper.
        final Object val = value instanceof IDataMap ? ( (IDataMap)value ).getIData() : value;
        return runCursorOperation( new Closure<IDataCursor, Object>()
        {
            public Object invoke( final IDataCursor cursor )
            {
                Object prevVal = null;
                
                // An existing field is overwritten in place and keeps its position. Only the first
                // field with this name changes.
                if ( cursor.first( key ) )
                {
                    prevVal = cursor.getValue();
                    cursor.setValue( val );
                }
                else
                {
                    // New fields are appended after the last one, so the IData keeps insertion
                    // order.
                    cursor.last();
                    cursor.insertAfter( key, val );
                }
                
                // Returns null for a new key, as Map.put does, and also when the previous value
                // was null.
                return prevVal;
            }
        } );
    }
    
    /**
     * @see java.util.AbstractMap#remove(java.lang.Object)
     */
    @Override
    public Object remove( final Object key )
    {
        return runCursorOperation( new Closure<IDataCursor, Object>()
        {
            public Object invoke( final IDataCursor cursor )
            {
                // The cursor was just moved home by getCursor(), so the search for the key starts
                // from the first field. A key that is not there removes nothing.
                if ( !cursor.next( (String)key ) ) return null;
                final Object val = cursor.getValue();
                cursor.delete();
                return val;
            }
        } );
    }
    
    /**
     * @see java.util.AbstractMap#clear()
     */
    @Override
    public void clear()
    {
        runCursorOperation( new Closure<IDataCursor, Object>()
        {
            public Object invoke( final IDataCursor cursor )
            {
                // Deletes from the first field onward until delete() returns false, which ends the
                // loop.
                cursor.first();
                while ( cursor.delete() );
                return null;
            }
        } );
    }
    
    /**
     * @see java.util.AbstractMap#entrySet()
     */
    @Override
    public Set<Map.Entry<String, Object>> entrySet()
    {
        // A new TreeSet is built on each call, sorted by key. It is not backed by the map, so
        // adding to or removing from it leaves the IData unchanged. Each entry's setValue still
        // writes through to the map.
        final Set<Map.Entry<String, Object>> entries = new TreeSet<Map.Entry<String, Object>>();
        runCursorOperation( new Closure<IDataCursor, Object>()
        {
            public Object invoke( final IDataCursor cursor )
            {
                while ( cursor.next() )
                    entries.add( new IDataMapEntry( cursor.getKey() ) );
                return null;
            }
        } );
        return entries;
    }
    
    /**
     * The default implementation for a handling map entries for an IDataMap object
     * 
     */
    public class IDataMapEntry implements Map.Entry<String, Object>,
        Comparable<Map.Entry<String, Object>>
    {
        private final IDataMap _idataMap;
        private final String _key;
        
        /**
         * Constructs a map entry representing the key specified.
         * 
         * @param key
         *            the entry key.
         */
        protected IDataMapEntry( final String key )
        {
            // Keeps the outer map so that value reads and writes go through its cursor handling.
            _idataMap = IDataMap.this;
            _key = key;
        }
        
        /**
         * @see java.util.Map.Entry#getKey()
         */
        public String getKey()
        {
            return _key;
        }
        
        /**
         * @see java.util.Map.Entry#getValue()
         */
        public Object getValue()
        {
            // The value is read live on every call, not captured when the entry was made.
            return _idataMap.get( _key );
        }
        
        /**
         * @see java.util.Map.Entry#setValue(java.lang.Object)
         */
        public Object setValue( final Object value )
        {
            return _idataMap.put( _key, value );
        }
        
        /**
         * See if this entry is equal to the one specified.
         * 
         * @param o
         *            the entry to compare to.
         * 
         * @return true if they are equal.
         */
        @Override
        public boolean equals( final Object o )
        {
            if ( !( o instanceof Map.Entry<?, ?> ) ) return false;
            if ( o == this ) return true;
            
            final Map.Entry<Object, Object> other = (Map.Entry<Object, Object>)o;
            // Because the value is read live, both equality and hashCode change when the field
            // changes.
            return ObjectExt.areEqual( _key, other.getKey() )
                && ObjectExt.areEqual( getValue(), other.getValue() );
        }
        
        /**
         * Returns the hash code for this entry object.
         */
        @Override
        public int hashCode()
        {
            final Object val = getValue();
            // Uses the key-xor-value formula of Map.Entry, so it agrees with other entry types
            // that are equal under equals.
            return ( _key == null ? 0 : _key.hashCode() ) ^ ( val == null ? 0 : val.hashCode() );
        }
        
        /**
         * Compares the entry object specified with this entry object for order. Returns a negative
         * integer, zero, or a positive integer as this entry object is less than, equal to, or
         * greater than the specified entry object.
         * 
         * @param other
         *            the entry object to compare to.
         * 
         * @return a negative integer, zero, or a positive integer as this entry object is less
         *         than, equal to, or greater than the specified entry object.
         */
        public int compareTo( final Map.Entry<String, Object> other )
        {
            // Keys must be non-null. A null key on either side throws NullPointerException.
            int cmp = getKey().compareTo( other.getKey() );
            if ( cmp == 0 )
            {
                final Object thisVal = getValue();
                final Object otherVal = other.getValue();
                // For equal keys the values decide. Null sorts after non-null, and values that
                // cannot be compared count as greater.
                if ( thisVal == otherVal ) cmp = 0;
                else if ( thisVal == null ) cmp = 1;
                else if ( otherVal == null ) cmp = -1;
                else if ( thisVal instanceof Comparable<?> && otherVal instanceof Comparable<?> )
                    cmp = ( (Comparable)thisVal ).compareTo( (Comparable)otherVal );
                else cmp = 1;
            }
            
            return cmp;
        }
    }
    
    /**
     * Runs the cursor operation given in the closure using a properly obtained cursor.
     * 
     * @param cursorOperation
     *            the cursor operation to perform.
     * 
     * @return the return value of the closure.
     */
    protected <ReturnType> ReturnType runCursorOperation(
        final Closure<IDataCursor, ReturnType> cursorOperation )
    {
        // Every map operation goes through here, so cursor creation, homing and release stay in
        // one place.
        final IDataCursor cursor = getCursor();
        final ReturnType val = cursorOperation.invoke( cursor );
        release( cursor );
        return val;
    }
}
