package com.zallador.lang;

import java.util.Properties;
import java.util.TreeSet;

/**
 * Utility class to provide convenience methods when dealing with certain Java language
 * features that work with both Properties as well as Strings/arrays.
 * 
 * 
 */
public class PropertyExt
{
    /**
     * Returns the value of the first system property that has a value that is NOT null, or this
     * method will return null.
     * 
     * @param propertyNames
     *            an array of property names
     * 
     * @return the value of the first System property that is not null.
     */
    public static String findFirst( String... propertyNames )
    {
        // Returns null when no name has a value. A property set to an empty string still counts as
        // found.
        return findValue( new Closure<String, Boolean>()
        {
            public Boolean invoke( final String propName )
            {
                final String value = System.getProperty( propName );
                return value != null;
            }
        }, propertyNames );
    }
    
    /**
     * Returns the value of the first system property that has a value that is NOT an empty or null
     * String.
     * 
     * @param propertyNames
     *            an array of property names
     * 
     * @return the value of the first System property that is not null or empty.
     */
    public static String findFirstNonEmpty( String... propertyNames )
    {
        // The null check runs first, so StringExt.isEmpty is only reached with a non-null value.
        return findValue( new Closure<String, Boolean>()
        {
            public Boolean invoke( final String propName )
            {
                final String value = System.getProperty( propName );
                return value != null && !StringExt.isEmpty( value );
            }
        }, propertyNames );
    }
    
    /**
     * Finds and returns the value associated with the name returned by the determiner closure
     * which works on the array of property names passed in.
     * 
     * @param determiner
     * @param propertyNames
     * 
     * @return the value of the property name selected by the determiner.
     */
    public static String findValue(
        final Closure<String, Boolean> determiner,
        final String... propertyNames )
    {
        // The chosen property is read a second time here. The result is null when the determiner
        // selects no name.
        final String propName = ArrayExt.find( propertyNames, determiner );
        return propName == null ? null : System.getProperty( propName );
    }
    
    /**
     * Helper method to print all defined properties (as Strings) to stdout. This is for convenient
     * debugging.
     */
    public static void dumpProperties()
    {
        final Properties props = System.getProperties();
        
        // A TreeSet lists the names alphabetically. Keys that are not Strings are left out.
        final TreeSet<String> names = new TreeSet<String>();
        for ( final Object key : props.keySet() )
        {
            if ( key instanceof String ) names.add( (String)key );
        }
        
        String value;
        for ( final String name : names )
        {
            value = System.getProperty( name );
            // Pads each name to a 40-character column, so "a.b" (3 characters) gets 37 leading
            // spaces. Names of 40 or more characters get no padding.
            for ( int i = 0; i < 40 - name.length(); i++ ) System.out.print( " " );
            System.out.println( name + " = " + value );
        }
    }
}
