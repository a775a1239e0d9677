// Stand-in for the JDK's old JPEG codec factory (com.sun.image.codec.jpeg), which this JDK does not
// ship: the encoder it makes writes through ImageIO's JPEG writer.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class JPEGCodec
{
    /**
     * The image is ignored in this stub, unlike the JDK codec, which sets the encoded colour space
     * from the image's colour model; only a quality comes back.
     */
    public static JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image)
    {
        return new JPEGEncodeParam();
    }

    public static JPEGImageEncoder createJPEGEncoder(final OutputStream output, final JPEGEncodeParam param)
    {
        return new JPEGImageEncoder() {
            public void encode(BufferedImage image) throws IOException
            {
                Iterator writers = ImageIO.getImageWritersByFormatName("jpeg");
                if (!writers.hasNext())
                    throw new IOException("no JPEG writer");
                ImageWriter writer = (ImageWriter) writers.next();
                ImageOutputStream imageOutput = ImageIO.createImageOutputStream(output);
                try
                {
                    writer.setOutput(imageOutput);
                    ImageWriteParam writeParam = writer.getDefaultWriteParam();
                    writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    writeParam.setCompressionQuality(param.getQuality());
                    writer.write(null, new IIOImage(image, null, null), writeParam);
                }
                finally
                {
                    writer.dispose();
                    imageOutput.close();
                }
            }
        };
    }
}
