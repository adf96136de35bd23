package com.zallador.lang;

/**
 * Helpers for Strings.
 */
public class StringExt
{
    /**
     * Returns true when the String is null or has no characters.
     */
    public static boolean isEmpty( final String str )
    {
        return str == null || str.length() == 0;
    }
}
