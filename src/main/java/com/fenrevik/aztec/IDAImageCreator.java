package com.fenrevik.aztec;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Creates the off-screen image that Aztec paints into before it is rotated.
 */
public class IDAImageCreator
{
	private BufferedImage image = null;

/**
 * Creates an off-screen image of the given size.
 *
 * @param width	width in pixels
 * @param height	height in pixels
 */
	public Image getImage(int width, int height)
	{
		// Each call replaces the image, so getGraphics always draws on the image from the latest
		// call.
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		return image;
	}

/**
 * Returns a Graphics that draws on the image made by getImage.
 */
	public Graphics getGraphics()
	{
		// Call getImage first: until then image is null and this throws NullPointerException.
		return image.createGraphics();
	}
}
