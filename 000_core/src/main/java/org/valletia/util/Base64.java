package org.valletia.util;

import java.math.BigInteger;

/**
*** Base64 decoding of keyed (hidden) strings.
*** The key-based decoding is not available in this build: a blank string decodes to an empty
*** array, anything else throws Base64DecodeException.
**/
public class Base64
{

    /**
    *** Thrown when a string cannot be decoded
    **/
    public static class Base64DecodeException
        extends Exception
    {
        public Base64DecodeException(String msg)
        {
            super(msg);
        }
    }

    // ------------------------------------------------------------------------

    public static byte[] decode(String b64, BigInteger key)
        throws Base64DecodeException
    {
        if (StringTools.isBlank(b64)) {
            return new byte[0];
        }
        throw new Base64DecodeException("Keyed decoding is not available");
    }

}
