package com.fenrevik.aztec.encoder;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes an image to a stream as a GIF, through the JDK's own GIF writer.
 */
public class GifEncoder
{
	private BufferedImage image;
	private OutputStream out;

/**
 * Prepares the encoding of an image.
 *
 * @param image	image to encode
 * @param out	stream the GIF is written to
 */
	public GifEncoder(BufferedImage image, OutputStream out)
	{
		// Only references are kept, so changes made to the image before encode show in the GIF.
		this.image = image;
		this.out = out;
	}

/**
 * Writes the image to the stream as a GIF.
 */
	public void encode() throws IOException
	{
		// ImageIO leaves the stream open; the caller closes it.
		ImageIO.write(image, "gif", out);
	}
}
