package com.wm.driver.data.fs;

/**
 * Turns the keys and values FSData keeps into bytes and back, with coders taken from a pool.
 */
final class FSDataCoder
{
    private static final CPool pool = new CPool(4, 0);

    /**
     * Only the static methods are used.
     */
    private FSDataCoder()
    {
    }

    static byte[] encode(Object o) throws FSDataCoderException
    {
        try
        {
            // Any failure, of the pool or of the codec, comes out as FSDataCoderException.
            return ((PCodec) pool.allocate()).encode(o);
        }
        catch (Exception e)
        {
            throw new FSDataCoderException(e);
        }
    }

    static Object decode(byte[] b) throws FSDataCoderException
    {
        try
        {
            return ((PCodec) pool.allocate()).decode(b);
        }
        catch (Exception e)
        {
            throw new FSDataCoderException(e);
        }
    }
}
