package com.fenrevik.aztec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Paints and exports symbols and reads them back with ZXing. The trial label may be drawn over
 * the top-left corner of any of them: with 50-pixel modules its band ends above the centres of
 * the first row, and the exports are read from their squares, not from the label.
 */
public class AztecTest
{
	/**
	 * With 1 cm modules this gives 50 pixels per module.
	 */
	private static final int MODULE = 50;
	/**
	 * Pixels the tests expect around the symbol on each side.
	 */
	private static final int MARGIN = 3;

	private static Aztec aztec(String data)
	{
		Aztec aztec = new Aztec();
		aztec.setPixelsPerCM(MODULE);
		aztec.setXDimensionCM(1.0);
		aztec.setDataToEncode(data);
		return aztec;
	}

	/**
	 * Paints on a large image and returns the part the component sized itself to.
	 */
	private static BufferedImage paint(Aztec aztec)
	{
		// A canvas far larger than any symbol here lets paint size the component freely; the crop
		// never passes 3000.
		aztec.setSize(3000, 3000);
		BufferedImage image = new BufferedImage(3000, 3000, BufferedImage.TYPE_INT_RGB);
		aztec.paint(image.createGraphics());
		Dimension size = aztec.getSize();
		return image.getSubimage(0, 0, Math.min(size.width, 3000), Math.min(size.height, 3000));
	}

	private static int modules(Aztec aztec)
	{
		// For example, a width of 756 gives (756 - 6) / 50 = 15 modules.
		return (aztec.getSize().width - 2 * MARGIN) / MODULE;
	}

	private static boolean dark(BufferedImage image, int column, int row)
	{
		// Samples the centre of the module; a channel sum under 384 means an average below 128.
		Color c = new Color(image.getRGB(MARGIN + column * MODULE + MODULE / 2, MARGIN + row * MODULE + MODULE / 2));
		return c.getRed() + c.getGreen() + c.getBlue() < 384;
	}

	private static String text(int length)
	{
		StringBuilder sb = new StringBuilder();
		// Lines mix letters, digits, punctuation and CR LF, and are cut to the exact length.
		for (int i = 0; sb.length() < length; i++)
			sb.append("Aztec line " + i + ", mode: Mixed.\r\n");
		return sb.substring(0, length);
	}

	/**
	 * Returns the dark modules of an SVG export as x, y, size triples.
	 */
	private static List<int[]> svgSquares(String svg)
	{
		List<int[]> squares = new ArrayList<>();
		// Only rects after id='pattern' count as modules.
		Matcher rect = Pattern.compile("<rect x='(\\d+)' y='(\\d+)' width='(\\d+)'").matcher(svg.substring(svg.indexOf("id='pattern'")));
		while (rect.find())
			squares.add(new int[] {Integer.parseInt(rect.group(1)), Integer.parseInt(rect.group(2)), Integer.parseInt(rect.group(3))});
		return squares;
	}

	/**
	 * Returns the dark modules of an EPS export as x, y, size triples, with y turned downwards:
	 * the export traces each from its top left corner to the right, with y upwards.
	 */
	private static List<int[]> epsSquares(String eps)
	{
		Matcher box = Pattern.compile("%%BoundingBox: 0 0 (\\d+) (\\d+)").matcher(eps);
		assertTrue(box.find());
		int height = Integer.parseInt(box.group(2));
		List<int[]> squares = new ArrayList<>();
		// The pattern needs CR LF line ends; from each path the first point is the top left and
		// the third point's x gives the size.
		Matcher path = Pattern.compile("(\\d+) (\\d+) m\r\n\\d+ \\d+ l\r\n(\\d+) \\d+ l\r\n").matcher(eps.substring(eps.indexOf("*U")));
		while (path.find())
			squares.add(new int[] {Integer.parseInt(path.group(1)), height - Integer.parseInt(path.group(2)), Integer.parseInt(path.group(3)) - Integer.parseInt(path.group(1))});
		return squares;
	}

	private static String decodeSVG(String svg) throws Exception
	{
		Matcher size = Pattern.compile("<svg width='(\\d+)' height='(\\d+)'").matcher(svg);
		assertTrue(size.find());
		return SymbolReader.decodeSquares(svgSquares(svg), Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2)));
	}

	@Test
	public void paintDrawsTextOfEveryModeAndSizesToTheSymbol() throws Exception
	{
		String data = "Aztec 2D. Code, mixed: 1234567890\r\n#x\u00e9~|";
		Aztec aztec = aztec(data);
		BufferedImage image = paint(aztec);
		assertEquals(data, SymbolReader.decode(image));
		assertTrue(SymbolReader.detect(image).isCompact());
		assertEquals(aztec.getSize().width, modules(aztec) * MODULE + 2 * MARGIN);
	}

	@Test
	public void largeTextMakesAFullSymbolWithReferenceGrid() throws Exception
	{
		String data = text(300);
		Aztec aztec = aztec(data);
		BufferedImage image = paint(aztec);
		assertEquals(data, SymbolReader.decode(image));
		assertFalse(SymbolReader.detect(image).isCompact());
		// the grid line 16 modules above the centre alternates dark and light
		int centre = modules(aztec) / 2;
		for (int x = -16; x <= 16; x++)
			assertEquals(x % 2 == 0, dark(image, centre + x, centre - 16));
	}

	@Test
	public void thirtyTwoLayersHoldTheLargestData() throws Exception
	{
		// 604 is 151 modules of 4 pixels; the ecl 232 test shows that 32 layers make 151 modules.
		String data = "AZTEC".repeat(600);
		Aztec aztec = new Aztec();
		aztec.setDataToEncode(data);
		String svg = aztec.createSVG();
		assertTrue(svg.contains("<svg width='604'"));
		assertEquals(data, decodeSVG(svg));
	}

	@Test
	public void rotationTurnsThePaintedSymbol() throws Exception
	{
		// the corners of a compact bullseye that carry orientation marks, unturned: top left
		// and top right
		int[][] darkCorners = {{0, 0, 2, 2, 12, 2}, {90, 0, 2, 2, 2, 12}, {180, 0, 2, 12, 12, 12}, {270, 0, 12, 2, 12, 12}};
		for (int[] turn : darkCorners)
		{
			Aztec aztec = aztec("HELLO");
			aztec.setRotationAngle(turn[0]);
			BufferedImage image = paint(aztec);
			assertEquals("HELLO", SymbolReader.decode(image));
			int dark = 0;
			// The corners at radius 5 from the centre 7 of a 15-module compact symbol.
			for (int[] corner : new int[][] {{2, 2}, {12, 2}, {12, 12}, {2, 12}})
				if (dark(image, corner[0], corner[1]))
					dark++;
			assertEquals(2, dark);
			assertTrue(dark(image, turn[2], turn[3]) && dark(image, turn[4], turn[5]));
		}
	}

	@Test
	public void createSVGHoldsTheSymbol() throws Exception
	{
		assertEquals("Hello SVG", decodeSVG(aztec("Hello SVG").createSVG()));
		// Empty data gives an empty string, not an empty SVG document.
		assertEquals("", aztec("").createSVG());
	}

	@Test
	public void createEPSHoldsTheSymbol() throws Exception
	{
		String eps = aztec("Hello EPS").createEPS();
		Matcher box = Pattern.compile("%%BoundingBox: 0 0 (\\d+) (\\d+)").matcher(eps);
		assertTrue(box.find());
		assertEquals("Hello EPS", SymbolReader.decodeSquares(epsSquares(eps), Integer.parseInt(box.group(1)), Integer.parseInt(box.group(2))));
		assertEquals("", aztec("").createEPS());
	}

	@Test
	public void structuredAppendSplitsTheDataOverSymbols() throws Exception
	{
		String data = "Structured append splits this text over three symbols.";
		Aztec aztec = aztec(data);
		aztec.setNumberOfSymbols(3);
		aztec.setMessageAppend("DOC7");
		BufferedImage image = paint(aztec);
		int size = (aztec.getSize().height - 2 * MARGIN) / MODULE;
		// Three symbols side by side with one light module between them, e.g. size 15 gives 47
		// modules.
		assertEquals(aztec.getSize().width, (3 * size + 2) * MODULE + 2 * MARGIN);
		String joined = "";
		String last = "";
		for (int i = 0; i < 3; i++)
		{
			// Symbol i starts at column i * (size + 1).
			String part = SymbolReader.decode(image.getSubimage(MARGIN + i * (size + 1) * MODULE, MARGIN, size * MODULE, size * MODULE));
			// Each part opens with an 8-character header: space, message ID, space, the symbol's
			// letter from A, then C for three symbols.
			assertTrue(part, part.startsWith(" DOC7 " + (char) ('A' + i) + "C"));
			joined += part.substring(8);
			last = part;
		}
		assertEquals(data, joined);
		// both exports hold all three symbols, at twice the module size; the last one is read
		int scale = 2 * MODULE;
		// The third symbol starts after two symbols and their gaps, at 100 pixels per module.
		int offset = 2 * (size + 1) * scale;
		for (List<int[]> squares : List.of(svgSquares(aztec.createSVG()), epsSquares(aztec.createEPS())))
		{
			List<int[]> lastSquares = new ArrayList<>();
			for (int[] s : squares)
				if (s[0] >= offset)
					lastSquares.add(new int[] {s[0] - offset, s[1], s[2]});
			assertEquals(last, SymbolReader.decodeSquares(lastSquares, size * scale, size * scale));
		}
	}

	@Test
	public void tildeSequencesBecomeCharactersOnlyWhenApplied() throws Exception
	{
		// ~d followed by three digits is a decimal character code; ~dxyz has no digits and stays
		// as written.
		Aztec aztec = aztec("A~d013~d010B~dxyz");
		aztec.setApplyTilde(true);
		assertEquals("A\r\nB~dxyz", SymbolReader.decode(paint(aztec)));
		aztec.setApplyTilde(false);
		assertEquals("A~d013~d010B~dxyz", SymbolReader.decode(paint(aztec)));
	}

	@Test
	public void errorCorrectionLevelIsClampedAndTheFieldForcesLayouts() throws Exception
	{
		Aztec aztec = aztec("HELLO");
		aztec.setErrorCorrectionLevel(-5);
		assertEquals(0, aztec.getErrorCorrectionLevel());
		aztec.setErrorCorrectionLevel(150);
		assertEquals(99, aztec.getErrorCorrectionLevel());

		// Setting the field directly skips the setter's clamp to 0..99; 101 gives a 15-module
		// compact symbol and 201 a 19-module full one.
		aztec.ecl = 101;
		BufferedImage image = paint(aztec);
		assertEquals(15, modules(aztec));
		assertTrue(SymbolReader.detect(image).isCompact());
		assertEquals("HELLO", SymbolReader.decode(image));

		aztec.ecl = 201;
		image = paint(aztec);
		assertEquals(19, modules(aztec));
		assertFalse(SymbolReader.detect(image).isCompact());
		assertEquals("HELLO", SymbolReader.decode(image));

		// 32 layers, nearly all of them check words, in 5-pixel modules
		aztec.ecl = 232;
		// 0.1 cm at 50 pixels per cm gives 5-pixel modules, so 151 modules take 761 pixels with
		// the margins.
		aztec.setXDimensionCM(0.1);
		image = paint(aztec);
		assertEquals(151 * 5 + 2 * MARGIN, aztec.getSize().width);
		assertEquals("HELLO", SymbolReader.decode(image));

		// the rune: 11 modules, its number in the first 8 bits of the ring, masked with 1010
		Aztec rune = aztec("123");
		rune.ecl = 300;
		image = paint(rune);
		assertEquals(11, modules(rune));
		int value = 0;
		for (int x = 2; x <= 8; x++)
			value = value * 2 + (dark(image, x, 0) ? 1 : 0);
		// Seven bits run along the top row; the eighth is on the right side, two modules down.
		value = value * 2 + (dark(image, 10, 2) ? 1 : 0);
		assertEquals(123, value ^ 0xAA);
	}

	@Test
	public void readerInitializationKeepsCompactOnlyForOneLayer() throws Exception
	{
		// a compact symbol has an orientation mark on its top left corner at radius 5; a full
		// symbol's bullseye leaves that ring light
		Aztec aztec = aztec("HELLO");
		aztec.setReaderInitialization(true);
		BufferedImage image = paint(aztec);
		assertEquals(15, modules(aztec));
		assertTrue(dark(image, 2, 2));

		// Thirty characters take more than one layer, so with reader initialization the symbol is
		// full.
		aztec.setDataToEncode(text(30));
		image = paint(aztec);
		int centre = modules(aztec) / 2;
		assertFalse(dark(image, centre - 5, centre - 5));

		aztec.setReaderInitialization(false);
		image = paint(aztec);
		centre = modules(aztec) / 2;
		assertTrue(dark(image, centre - 5, centre - 5));
	}

	@Test
	public void tooMuchDataForTheLevelDrawsNoSymbol() throws Exception
	{
		// Each is too much: 100 characters at level 99, 100 characters forced into the layout of
		// 101, and 3100 characters, beyond the 3000 that 32 layers hold.
		Aztec chosen = aztec(text(100));
		chosen.setErrorCorrectionLevel(99);
		Aztec forced = aztec(text(100));
		forced.ecl = 101;
		Aztec largest = aztec("AZTEC".repeat(620));
		for (Aztec aztec : new Aztec[] {chosen, forced, largest})
		{
			aztec.setSize(3000, 3000);
			BufferedImage image = new BufferedImage(3000, 3000, BufferedImage.TYPE_INT_RGB);
			aztec.paint(image.createGraphics());
			// nothing dark below the trial label's band
			for (int y = 40; y < 3000; y += 5)
				for (int x = 0; x < 3000; x += 5)
					assertEquals(-1, image.getRGB(x, y));
		}
	}

	@Test
	public void paintFollowsMarginsXResolutionColoursAndImageSize() throws Exception
	{
		Aztec aztec = new Aztec();
		aztec.setDataToEncode("HELLO");
		aztec.setPixelsPerCM(40);
		aztec.setXDimensionCM(1.0);
		aztec.setLeftMarginCM(1.0);
		aztec.setTopMarginCM(2.0);
		aztec.setForeground(Color.blue);
		aztec.setBackground(Color.yellow);
		BufferedImage image = paint(aztec);
		// Margins are applied on both sides: 40 + 15 × 40 + 40 = 680 wide and 80 + 600 + 80 = 760
		// high.
		assertEquals(new Dimension(680, 760), aztec.getSize());
		// Module 7, 7 is the dark centre of the bullseye; module 8, 7 is on its light ring.
		assertEquals(Color.blue.getRGB(), image.getRGB(40 + 7 * 40 + 20, 80 + 7 * 40 + 20));
		assertEquals(Color.yellow.getRGB(), image.getRGB(40 + 8 * 40 + 20, 80 + 7 * 40 + 20));
		assertEquals("HELLO", SymbolReader.decode(image));

		aztec.setImageSize(200, 100);
		aztec.paint(image.createGraphics());
		// A fixed image size overrides the size taken from the symbol.
		assertEquals(new Dimension(200, 100), aztec.getSize());
	}
}
