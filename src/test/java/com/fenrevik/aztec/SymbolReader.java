package com.fenrevik.aztec;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.aztec.AztecDetectorResult;
import com.google.zxing.aztec.decoder.Decoder;
import com.google.zxing.aztec.detector.Detector;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

/**
 * Reads Aztec symbols back with ZXing, for the tests. Mirrored symbols are not accepted.
 */
public class SymbolReader
{
	/**
	 * Finds the symbol in an image: the image is centred on a white border first, since the
	 * detector starts its search at the middle.
	 */
	public static AztecDetectorResult detect(BufferedImage image) throws Exception
	{
		// Adds a 20-pixel white border on each side.
		int w = image.getWidth() + 40;
		int h = image.getHeight() + 40;
		BufferedImage padded = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = padded.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, w, h);
		g.drawImage(image, 20, 20, null);
		int[] pixels = padded.getRGB(0, 0, w, h, null, 0, w);
		// HybridBinarizer picks black and white against local thresholds, so coloured or JPEG
		// images still binarize.
		BitMatrix matrix = new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)).getBlackMatrix();
		// false: only unmirrored symbols are read.
		return new Detector(matrix).detect(false);
	}

	/**
	 * Returns the text of the symbol in an image.
	 */
	public static String decode(BufferedImage image) throws Exception
	{
		// Throws when no symbol is found or it fails to decode, which fails the calling test.
		return new Decoder().decode(detect(image)).getText();
	}

	/**
	 * Draws squares given as x, y, size triples in black on white, and returns the text they
	 * hold.
	 */
	public static String decodeSquares(List<int[]> squares, int width, int height) throws Exception
	{
		// The size must come from the export so squares keep their coordinates.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.black);
		for (int[] s : squares)
			g.fillRect(s[0], s[1], s[2], s[2]);
		return decode(image);
	}
}
