package com.zallador.util;

import com.zallador.lang.Closure;
import com.wm.data.IData;

/**
 * Data converter
 * 
 *
 */
public class DataConverter
{
    /**
     * Converts the given value into a value of the specified type.
     * 
     * @param cls
     *            the desired type
     * @param value
     *            the value to convert
     * @param defVal
     *            the default value to use if we can't convert
     * @param closure
     *            the closure to use to do the conversion
     * 
     * @return the converted value
     */
    @SuppressWarnings( "unchecked" )
    public static <Type> Type getAsType(
        final Class cls, final Object value, final Type defVal, Closure<Object, Type> closure )
    {
        // The order matters. Null gives the default, and an instance of cls is returned unchanged.
        // Only after that is the closure tried. The cast to Type is unchecked, so cls and Type
        // must agree.
        if ( value == null ) return defVal;
        else if ( cls.isAssignableFrom( value.getClass() ) ) return (Type)value;
        else
        {
            // Without a closure nothing is converted, and a value of any other type yields the
            // default.
            if ( closure == null ) return defVal;
            final Type val = closure.invoke( value );
            // A closure may return null to signal failure, which also yields the default.
            return val == null ? defVal : val;
        }
    }
    
    /**
     * Overload - returns converted object, or same object if no conversion was required.
     * 
     * @param cls
     *            the desired type
     * @param value
     *            the value to convert
     * @param defVal
     *            the default value to use if we can't convert
     * 
     * @return the converted value, or same value passed in if no conversion was required
     */
    public static <Type> Type getAsType( final Class cls, final Object value, final Type defVal )
    {
        // Only values already of type cls pass through. For example, asking for String[] with a
        // single String returns defVal.
        return getAsType( cls, value, defVal, null );
    }
    
    /**
     * Returns a boolean equivalent for the value specified.
     * 
     * @param value
     *            the value from which to get the boolean equivalent.
     * 
     * @return a boolean equivalent.
     */
    public static Boolean getAsBoolean( final Object value )
    {
        // The default is false, so a null value or a value that is neither Boolean nor String
        // reads as false.
        return getAsBoolean( value, Boolean.valueOf( false ) );
    }
    
    /**
     * Returns a boolean equivalent for the value specified.
     * 
     * @param value
     *            the value from which to get the boolean equivalent.
     * @param defVal
     *            the default to use.
     * 
     * @return a boolean equivalent.
     */
    public static Boolean getAsBoolean( final Object value, final Boolean defVal )
    {
        return getAsType( Boolean.class, value, defVal, new Closure<Object, Boolean>()
        {
            public Boolean invoke( final Object val )
            {
                // Boolean values pass through unchanged. Strings follow Boolean's parsing, so
                // "TRUE" gives true and "yes" gives false. Any other type gives defVal.
                return val instanceof String ? new Boolean( val.toString() ) : defVal;
            }
        } );
    }
    
    /**
     * Returns an IData equivalent for the value specified.
     * 
     * @param value
     *            the value from which to get the IData equivalent.
     * 
     * @return an IData equivalent, or null if the value can't be converted to one.
     */
    public static IData getAsIData( final Object value )
    {
        return getAsIData( value, null );
    }
    
    /**
     * Returns an IData equivalent for the value specified, or the default value if the original
     * value can't be converted to an IData.
     * 
     * @param value
     *            the value from which to get the IData equivalent.
     * @param defVal
     *            the default value to use.
     * 
     * @return an IData equivalent, or the default value if the original value can't be converted to
     *         an IData.
     */
    public static IData getAsIData( final Object value, final IData defVal )
    {
        // Only IData instances pass, and no conversion is attempted.
        return getAsType( IData.class, value, defVal );
    }
    
    /**
     * Returns an IData array equivalent for the value specified.
     * 
     * @param value
     *            the value from which to get the IData array equivalent.
     * 
     * @return an IData array equivalent, or null if the value can't be converted to one.
     */
    public static IData[] getAsIDataArray( final Object value )
    {
        return getAsIDataArray( value, null );
    }
    
    /**
     * Returns an IData array equivalent for the value specified, or the default value if the
     * original value can't be converted to an IData array.
     * 
     * @param value
     *            the value from which to get the IData array equivalent.
     * @param defVal
     *            the default value to use.
     * 
     * @return an IData array equivalent, or the default value if the original value can't be
     *         converted to an IData array.
     */
    public static IData[] getAsIDataArray( final Object value, final IData[] defVal )
    {
        // Only an actual IData[] passes. A single IData or an IDataMap gives defVal.
        return getAsType( IData[].class, value, defVal );
    }
    
    /**
     * Returns an Integer equivalent for the value specified.
     * 
     * @param value
     *            the value from which to get the Integer equivalent.
     * 
     * @return an Integer equivalent, or null if the value can't be converted to an Integer.
     */
    public static Integer getAsInteger( final Object value )
    {
        // With a null default, a failed conversion is reported as null.
        return getAsInteger( value, null );
    }
    
    /**
     * Returns an Integer equivalent for the value specified, or the default value if the original
     * value can't be converted to an Integer.
     * 
     * @param value
     *            the value from which to get the Integer equivalent.
     * @param defVal
     *            the default value to use.
     * 
     * @return an Integer equivalent, or the default value if the original value can't be converted
     *         to an Integer.
     */
    public static Integer getAsInteger( final Object value, final Integer defVal )
    {
        return getAsType( Integer.class, value, defVal, new Closure<Object, Integer>()
        {
            public Integer invoke( final Object val )
            {
                try
                {
                    // Works on the text of any value. A Long 5 gives 5, while "12abc" or a number
                    // beyond the int range gives defVal.
                    return Integer.parseInt( val.toString() );
                }
                catch ( final NumberFormatException e )
                {
                    return defVal;
                }
            }
        } );
    }
    
    /**
     * Returns a Long equivalent for the value specified.
     * 
     * @param value
     *            the value from which to get the Long equivalent.
     * 
     * @return an Long equivalent, or null if the value can't be converted to an Long.
     */
    public static Long getAsLong( final Object value )
    {
        return getAsLong( value, null );
    }
    
    /**
     * Returns a Long equivalent for the value specified, or the default value if the original value
     * can't be converted to a Long.
     * 
     * @param value
     *            the value from which to get the Long equivalent.
     * @param defVal
     *            the default value to use.
     * 
     * @return an Long equivalent, or the default value if the original value can't be converted to
     *         a Long.
     */
    public static Long getAsLong( final Object value, final Long defVal )
    {
        return getAsType( Long.class, value, defVal, new Closure<Object, Long>()
        {
            public Long invoke( final Object val )
            {
                try
                {
                    // Same rule as getAsInteger with the long range. For example, Integer 7 gives
                    // 7L.
                    return Long.parseLong( val.toString() );
                }
                catch ( final NumberFormatException e )
                {
                    return defVal;
                }
            }
        } );
    }
    
    /**
     * Returns a String equivalent for the value specified.
     * 
     * @param value
     *            the value from which to get the String equivalent.
     * 
     * @return an String equivalent, or null if the value can't be converted to an String.
     */
    public static String getAsString( final Object value )
    {
        return getAsString( value, null );
    }
    
    /**
     * Returns a String equivalent for the value specified, or the default value if the original
     * value can't be converted to a String.
     * 
     * @param value
     *            the value from which to get the String equivalent.
     * @param defVal
     *            the default value to use.
     * 
     * @return an String equivalent, or the default value if the original value can't be converted
     *         to a String.
     */
    public static String getAsString( final Object value, final String defVal )
    {
        return getAsType( String.class, value, defVal, new Closure<Object, String>()
        {
            public String invoke( final Object val )
            {
                // Any non-null value that is not a String becomes its toString() text, so Integer
                // 42 gives "42".
                return val.toString();
            }
        } );
    }
    
    /**
     * Returns a non-empty String equivalent for the value specified, or the null if the original
     * value can't be converted to a non-empty String.
     * 
     * @param value
     *            the value from which to get the String equivalent.
     * 
     * @return an String equivalent, or null if the value can't be converted to a non-empty String.
     */
    public static String getAsNonEmptyString( final Object value )
    {
        return getAsNonEmptyString( value, null );
    }
    
    /**
     * Returns a non-empty String equivalent for the value specified, or the default value if the
     * original value can't be converted to a non-empty String.
     * 
     * @param value
     *            the value from which to get the String equivalent.
     * @param defVal
     *            the default value to use.
     * 
     * @return an String equivalent, or the default value if the original value can't be converted
     *         to a non-empty String.
     */
    public static String getAsNonEmptyString( final Object value, final String defVal )
    {
        // Called without defVal so that null and "" both reach the same check below and both yield
        // defVal.
        final String str = getAsString( value );
        return str == null || str.length() == 0 ? defVal : str;
    }
    
    /**
     * Returns a String array equivalent for the value specified.
     * 
     * @param value
     *            the value from which to get the String[] equivalent.
     * 
     * @return an String[] equivalent, or null if the value can't be converted to a String[].
     */
    public static String[] getAsStringArray( final Object value )
    {
        return getAsStringArray( value, null );
    }
    
    /**
     * Returns a String array equivalent for the value specified, or the default value if the
     * original value can't be converted to a String.
     * 
     * @param value
     *            the value from which to get the String[] equivalent.
     * @param defVal
     *            the default value to use.
     * 
     * @return an String[] equivalent, or the default value if the original value can't be
     *         converted to a String[].
     */
    public static String[] getAsStringArray( final Object value, final String[] defVal )
    {
        // There is no closure, so only an actual String[] is returned. A single String or a List
        // gives defVal.
        return getAsType( String[].class, value, defVal );
    }
}
