package com.zallador.lang;

/**
 * A piece of code that takes one argument and answers a result.
 */
public interface Closure<In, Out>
{
    Out invoke( In arg );
}
