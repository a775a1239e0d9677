// Stand-in for the JDK's old JPEG codec parameters (com.sun.image.codec.jpeg), which this JDK does
// not ship: the encoding quality handed on to ImageIO's JPEG writer.
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam
{
    private float quality = 0.75f;

    public float getQuality()
    {
        return quality;
    }
}
