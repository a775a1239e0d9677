/*
 * Writes an image as GIF with ImageIO. A BufferedImage is written as it is; any other image is
 * first drawn into a new ARGB buffer. The stream is flushed but left open.
 */
package com.talrero.berkeley.guiutil;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Writes an image to a stream in the GIF format.
 */
public class GifEncoder {

  private Image image;
  private OutputStream output;

  public GifEncoder(Image image, OutputStream output) {
    this.image = image;
    this.output = output;
  }

  public void encode() throws IOException {
    BufferedImage buffered;
    if (image instanceof BufferedImage) {
      buffered = (BufferedImage) image;
    } else {
      // ImageIcon waits for the image to load so its size is known; an unknown size of -1 is
      // raised to 1.
      ImageIcon loaded = new ImageIcon(image);
      buffered = new BufferedImage(Math.max(1, loaded.getIconWidth()), Math.max(1, loaded.getIconHeight()),
          BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = buffered.createGraphics();
      g.drawImage(loaded.getImage(), 0, 0, null);
      g.dispose();
    }
    // ImageIO.write returns false when no writer takes this image, which becomes an IOException.
    if (!ImageIO.write(buffered, "gif", output)) {
      throw new IOException("no GIF writer for this image");
    }
    output.flush();
  }
}
