// Stand-in for the JDK's old JPEG encoder interface (com.sun.image.codec.jpeg), which this JDK does
// not ship.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageEncoder
{
    void encode(BufferedImage image) throws IOException;
}
