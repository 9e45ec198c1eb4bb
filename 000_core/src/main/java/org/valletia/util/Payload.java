package org.valletia.util;

import java.io.ByteArrayOutputStream;

/**
*** Binary packet reader/writer (big-endian)
**/
public class Payload
{

    // ------------------------------------------------------------------------

    private static boolean debugLogging = true;

    /* enables/disables logging of short reads */
    public static void SetDebugLogging(boolean debug)
    {
        Payload.debugLogging = debug;
    }

    // ------------------------------------------------------------------------

    private byte                  payload[] = null;
    private int                   readIndex = 0;
    private ByteArrayOutputStream writeBuf  = null;

    /* write payload */
    public Payload()
    {
        this.writeBuf = new ByteArrayOutputStream();
    }

    /* read payload */
    public Payload(byte b[])
    {
        this.payload = (b != null)? b : new byte[0];
    }

    // ------------------------------------------------------------------------

    /* bytes left to read */
    public int getAvailableReadLength()
    {
        return (this.payload != null)? (this.payload.length - this.readIndex) : 0;
    }

    /* total readable length */
    public int getMaximumReadLength()
    {
        return (this.payload != null)? this.payload.length : 0;
    }

    /* reads up to len bytes (fewer when fewer are left) */
    public byte[] readBytes(int len)
    {
        int n = Math.max(0, Math.min(len, this.getAvailableReadLength()));
        if ((n < len) && Payload.debugLogging) {
            Print.logWarn("Payload overflow: requested " + len + ", available " + n);
        }
        byte b[] = new byte[n];
        if (n > 0) {
            System.arraycopy(this.payload, this.readIndex, b, 0, n);
            this.readIndex += n;
        }
        return b;
    }

    /* reads an unsigned big-endian value of len bytes (dft when fewer are left) */
    public long readULong(int len, long dft)
    {
        if ((len <= 0) || (this.getAvailableReadLength() < len)) {
            if (Payload.debugLogging) { Print.logWarn("Payload overflow: ULong[" + len + "]"); }
            this.readIndex = this.getMaximumReadLength();
            return dft;
        }
        long v = 0L;
        for (int i = 0; i < len; i++) {
            v = (v << 8) | (this.payload[this.readIndex++] & 0xFF);
        }
        return v;
    }

    /* reads a String of at most len bytes, ending at the first NUL (which is consumed) */
    public String readString(int len)
    {
        return this.readString(len, true);
    }

    /* varLength true: stop at NUL; false: read exactly len bytes (trailing NULs dropped) */
    public String readString(int len, boolean varLength)
    {
        int max = Math.max(0, Math.min(len, this.getAvailableReadLength()));
        int n = 0;
        if (varLength) {
            while ((n < max) && (this.payload[this.readIndex + n] != 0)) { n++; }
            String s = new String(this.payload, this.readIndex, n);
            this.readIndex += (n < max)? (n + 1) : n;
            return s;
        } else {
            byte b[] = this.readBytes(len);
            while ((n < b.length) && (b[n] != 0)) { n++; }
            return new String(b, 0, n);
        }
    }

    // ------------------------------------------------------------------------

    public void writeBytes(byte b[])
    {
        if (b != null) {
            this.writeBuf.write(b, 0, b.length);
        }
    }

    /* writes an unsigned big-endian value of len bytes */
    public void writeULong(long val, int len)
    {
        this.writeULong(val, len, true);
    }

    /* bigEndian false writes the least significant byte first */
    public void writeULong(long val, int len, boolean bigEndian)
    {
        for (int i = 0; i < len; i++) {
            int shift = bigEndian? (8 * (len - 1 - i)) : (8 * i);
            this.writeBuf.write((int)((val >>> shift) & 0xFF));
        }
    }

    /* writes exactly len bytes (NUL padded); padToLength false writes no padding past the string */
    public void writeString(String s, int len, boolean padToLength)
    {
        byte b[] = (s != null)? s.getBytes() : new byte[0];
        int n = Math.min(b.length, len);
        this.writeBuf.write(b, 0, n);
        int pad = padToLength? (len - n) : ((n < len)? 1 : 0);
        for (int i = 0; i < pad; i++) { this.writeBuf.write(0); }
    }

    /* number of bytes written (or readable) */
    public int getSize()
    {
        return (this.writeBuf != null)? this.writeBuf.size() : this.getMaximumReadLength();
    }

    public byte[] getBytes()
    {
        return (this.writeBuf != null)? this.writeBuf.toByteArray() : this.payload;
    }

}
