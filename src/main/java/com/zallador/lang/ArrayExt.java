package com.zallador.lang;

/**
 * Helpers for arrays.
 */
public class ArrayExt
{
    /**
     * Returns the first element for which the determiner answers true, or null when none does.
     */
    public static <T> T find( final T[] array, final Closure<T, Boolean> determiner )
    {
        for ( final T element : array )
        {
            if ( Boolean.TRUE.equals( determiner.invoke( element ) ) ) return element;
        }
        return null;
    }
}
