/*
 * Checks utility classes: ordered system property lookup and the property dump, MultiMap appending
 * and replacing, DataConverter conversions with fallbacks, IDataMap as a Map view over an IData
 * record, and NetUtil's address lookup. Only the property test changes global state: it sets
 * system properties and redirects System.out, restoring the stream in a finally block.
 */
package com.zallador;

import static org.junit.Assert.*;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.zallador.lang.PropertyExt;
import com.zallador.net.NetUtil;
import com.zallador.util.DataConverter;
import com.zallador.util.IDataMap;
import com.zallador.util.MultiMap;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class UtilitiesTest
{
    @Test
    public void propertiesAreFoundInOrder()
    {
        System.setProperty( "zt.empty", "" );
        System.setProperty( "zt.full", "value" );
        // findFirst returns the first property that is set, even if empty, while findFirstNonEmpty
        // skips empty ones; both give null when nothing qualifies.
        assertEquals( "", PropertyExt.findFirst( "zt.none", "zt.empty", "zt.full" ) );
        assertEquals( "value", PropertyExt.findFirstNonEmpty( "zt.none", "zt.empty", "zt.full" ) );
        assertNull( PropertyExt.findFirst( "zt.none", "zt.none2" ) );
        assertNull( PropertyExt.findFirstNonEmpty( "zt.none", "zt.empty" ) );

        final PrintStream out = System.out;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Auto-flush ensures the dump is in bytes before the stream is restored.
        System.setOut( new PrintStream( bytes, true ) );
        try
        {
            PropertyExt.dumpProperties();
        }
        finally
        {
            System.setOut( out );
        }
        final String dump = bytes.toString();
        // Names are padded on the left before ' = value', and the order check expects zt.empty
        // before zt.full.
        assertTrue( dump.contains( "                                zt.full = value" ) );
        assertTrue( dump.indexOf( "zt.empty =" ) < dump.indexOf( "zt.full =" ) );
    }

    @Test
    public void multiMapAppendsReplacesAndSorts()
    {
        final MultiMap<String, Integer> map = new MultiMap<String, Integer>();
        // A varargs put appends to the key's values and a collection put replaces them. entrySet
        // iterates keys in sorted order, and a missing key gives null.
        map.put( "b", 1, 2 );
        map.put( "b", 3 );
        map.put( "a", Arrays.asList( 9 ) );
        assertEquals( Arrays.asList( 1, 2, 3 ), map.get( "b" ) );
        map.put( "b", Arrays.asList( 5 ) );
        assertEquals( Arrays.asList( 5 ), map.get( "b" ) );
        final Iterator<Map.Entry<String, Collection<Integer>>> it = map.entrySet().iterator();
        assertEquals( "a", it.next().getKey() );
        assertEquals( "b", it.next().getKey() );
        assertNull( map.get( "c" ) );
    }

    @Test
    public void dataConverterConvertsOrFallsBack()
    {
        // Strings are read ignoring case, and null is false. A value that is not a boolean, such
        // as 5, returns the given default.
        assertTrue( DataConverter.getAsBoolean( "TRUE" ) );
        assertFalse( DataConverter.getAsBoolean( null ) );
        assertTrue( DataConverter.getAsBoolean( 5, Boolean.TRUE ) );
        assertEquals( Integer.valueOf( 12 ), DataConverter.getAsInteger( "12" ) );
        // A Long is narrowed to Integer. '12abc' gives null. 99999999999 overflows int and so
        // returns the fallback 7, yet fits a long.
        assertEquals( Integer.valueOf( 5 ), DataConverter.getAsInteger( 5L ) );
        assertNull( DataConverter.getAsInteger( "12abc" ) );
        assertEquals( Integer.valueOf( 7 ), DataConverter.getAsInteger( "99999999999", 7 ) );
        assertEquals( Long.valueOf( 99999999999L ), DataConverter.getAsLong( "99999999999" ) );
        assertEquals( Long.valueOf( 3 ), DataConverter.getAsLong( "x", 3L ) );
        assertEquals( "42", DataConverter.getAsString( 42 ) );
        assertEquals( "d", DataConverter.getAsString( null, "d" ) );
        assertEquals( "d", DataConverter.getAsNonEmptyString( "", "d" ) );
        assertNull( DataConverter.getAsNonEmptyString( null ) );
        // Values already of the wanted type come back as the same instance, and other types give
        // null. getAsIDataArray returns its fallback when the first argument is a single IData.
        final String[] strings = { "a" };
        assertSame( strings, DataConverter.getAsStringArray( strings ) );
        assertNull( DataConverter.getAsStringArray( "a" ) );
        final IData data = IDataFactory.create();
        assertSame( data, DataConverter.getAsIData( data ) );
        assertNull( DataConverter.getAsIData( "a" ) );
        final IData[] array = { data };
        assertSame( array, DataConverter.getAsIDataArray( array ) );
        assertSame( array, DataConverter.getAsIDataArray( data, array ) );
    }

    @Test
    public void iDataMapReadsAndWritesTheRecord()
    {
        final IData inner = IDataFactory.create( new Object[][] { { "leaf", "x" } } );
        // getNested descends through IData values; a missing key or a non-IData value such as '1'
        // yields null.
        final IDataMap map = new IDataMap( new Object[][] { { "b", "1" }, { "a", inner } } );
        assertEquals( "1", map.get( "b" ) );
        assertEquals( Integer.valueOf( 1 ), map.getAsInteger( "b" ) );
        assertEquals( "x", map.getNested( "a", "leaf" ) );
        assertNull( map.getNested( "missing", "leaf" ) );
        assertNull( map.getNested( "b", "leaf" ) );

        // put returns the previous value. A new key is appended to the underlying record, so its
        // cursor order is b, a, c.
        assertEquals( "1", map.put( "b", "2" ) );
        assertNull( map.put( "c", "3" ) );
        final IDataMap view = new IDataMap( map.getIData() );
        assertEquals( Arrays.asList( "b", "a", "c" ), new java.util.ArrayList<String>( keysInOrder( view ) ) );

        // entrySet is sorted by key, unlike the record, and setValue writes through to the map.
        final Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
        final Map.Entry<String, Object> first = it.next();
        assertEquals( "a", first.getKey() );
        assertEquals( "b", it.next().getKey() );
        first.setValue( "new" );
        assertEquals( "new", map.get( "a" ) );

        assertEquals( "3", map.remove( "c" ) );
        assertNull( map.remove( "c" ) );
        assertEquals( 2, map.size() );
        map.clear();
        assertTrue( map.isEmpty() );

        // Built from a Map, an IDataMap value is stored as its underlying IData, not as the
        // wrapper.
        final Map<String, Object> other = new LinkedHashMap<String, Object>();
        other.put( "k", new IDataMap( inner ) );
        final IDataMap copy = new IDataMap( other );
        assertSame( inner, copy.get( "k" ) );
    }

    private static java.util.List<String> keysInOrder( final IDataMap map )
    {
        final java.util.List<String> keys = new java.util.ArrayList<String>();
        final com.wm.data.IDataCursor cursor = map.getIData().getCursor();
        while ( cursor.next() ) keys.add( cursor.getKey() );
        // destroy releases the cursor once the record has been walked.
        cursor.destroy();
        return keys;
    }

    @Test
    public void uniqueAddressIsFound()
    {
        // Only non-null results are checked, since the address depends on the host.
        assertNotNull( NetUtil.getUniqueIPAddress() );
        assertNotNull( NetUtil.getUniqueIPAddressName() );
    }
}
