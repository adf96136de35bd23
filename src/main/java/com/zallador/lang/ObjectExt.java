package com.zallador.lang;

/**
 * Helpers for plain objects.
 */
public class ObjectExt
{
    /**
     * Null-safe equals: two nulls are equal, a null and a non-null are not.
     */
    public static boolean areEqual( final Object first, final Object second )
    {
        return first == null ? second == null : first.equals( second );
    }
}
