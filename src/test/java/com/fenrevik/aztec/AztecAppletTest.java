/*
 * Checks AztecApplet in two roles: hosted, where a stub supplies parameters and the test starts
 * and refreshes the applet on the event thread, and standalone, where main builds its own window.
 * Screen results are checked by capturing the component's area with a Robot and decoding it with
 * SymbolReader. The parameter-conversion helpers are also called directly, with no window.
 */
package com.fenrevik.aztec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Robot;
import java.net.URL;
import java.util.Map;

import org.junit.Test;

/**
 * Runs the applet in real windows; it needs a display (the README's test command runs under
 * xvfb-run). Modules of 1 cm keep the symbol readable under the trial label.
 */
public class AztecAppletTest
{
	/**
	 * Plays the browser's part: hands the test's parameters to the applet.
	 */
	private static class Host implements AppletStub
	{
		private final Map<String, String> parameters;

		/**
		 * The map stands in for the page's parameters; a name it lacks reads as null, as an absent
		 * parameter would.
		 */
		Host(Map<String, String> parameters)
		{
			this.parameters = parameters;
		}

		public boolean isActive()
		{
			return true;
		}

		public URL getDocumentBase()
		{
			return null;
		}

		public URL getCodeBase()
		{
			return null;
		}

		public String getParameter(String name)
		{
			return parameters.get(name);
		}

		public AppletContext getAppletContext()
		{
			return null;
		}

		public void appletResize(int width, int height)
		{
		}
	}

	/**
	 * Waits for the event queue to drain, then pauses 500 ms so the paint lands, before capturing
	 * exactly the component's on-screen square.
	 */
	private static String readScreen(Aztec aztec, Dimension size) throws Exception
	{
		Robot robot = new Robot();
		robot.waitForIdle();
		robot.delay(500);
		return SymbolReader.decode(robot.createScreenCapture(new Rectangle(aztec.getLocationOnScreen(), size)));
	}

	@Test
	public void hostedAppletReadsItsParametersStartsAndRefreshes() throws Exception
	{
		AztecApplet applet = new AztecApplet();
		// ECL 150 is expected to read back as 0, NS 0 as one symbol, and PT "yes" and RI "no" as
		// true and false.
		applet.setStub(new Host(Map.of("D", "Hello Aztec", "X", "1", "BC", "blue", "BGC", "#ffff00", "ROTATE", "90", "ECL", "150", "NS", "0", "PT", "yes", "RI", "no")));
		applet.init();
		Aztec aztec = applet.BC;
		assertEquals("Hello Aztec", aztec.getDataToEncode());
		assertEquals(1.0, aztec.getXDimensionCM(), 0);
		assertEquals(Color.blue, aztec.getForeground());
		assertEquals(Color.yellow, aztec.getBackground());
		assertEquals(90, aztec.getRotationAngle());
		assertEquals(0, aztec.getErrorCorrectionLevel());
		assertEquals(1, aztec.getNumberOfSymbols());
		assertTrue(aztec.getApplyTilde());
		assertFalse(aztec.getReaderInitialization());

		Frame frame = new Frame();
		try
		{
			frame.add(applet);
			frame.setSize(900, 900);
			frame.setVisible(true);
			// the host starts and refreshes the applet on the event thread, where it also paints
			Dimension[] started = new Dimension[1];
			// The size is read in the same event-thread task as start, so it already shows the
			// layout that start applied.
			EventQueue.invokeAndWait(() ->
			{
				applet.start();
				started[0] = aztec.getSize();
			});
			// 19 modules of 38 pixels within 2-pixel margins
			assertEquals(new Dimension(726, 726), started[0]);
			assertFalse(aztec.getAutoSize());
			EventQueue.invokeAndWait(() ->
			{
				// Changing D alone leaves the symbol as it was; only refresh redraws it, which the
				// screen read then confirms.
				applet.setParameter("D", "Refreshed");
				applet.refresh();
			});
			assertEquals("Refreshed", readScreen(aztec, started[0]));
		}
		finally
		{
			frame.dispose();
		}
	}

	@Test
	public void standaloneMainShowsTheSymbolOfItsArguments() throws Exception
	{
		AztecApplet.main(new String[] {"D=Hello Aztec", "X=1", "BC=blue", "ROTATE=270"});
		Frame frame = null;
		// main leaves no reference to its window, so the test picks the showing frame whose first
		// component is an applet.
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && f.getComponent(0) instanceof AztecApplet)
				frame = f;
		try
		{
			AztecApplet applet = (AztecApplet) frame.getComponent(0);
			assertTrue(applet.isStandalone);
			assertEquals(Color.blue, applet.BC.getForeground());
			assertEquals(270, applet.BC.getRotationAngle());
			assertEquals("Hello Aztec", readScreen(applet.BC, new Dimension(726, 726)));
		}
		finally
		{
			frame.dispose();
		}

		AztecApplet applet = new AztecApplet();
		// With isStandalone set before init, the host's D is expected to be ignored and the
		// default data kept.
		applet.isStandalone = true;
		applet.setStub(new Host(Map.of("D", "From the host")));
		applet.init();
		assertEquals("123456789012", applet.BC.getDataToEncode());
	}

	@Test
	public void convertColorAndConvertFontReadParameterText()
	{
		AztecApplet applet = new AztecApplet();
		// Colour names match whatever their case, "#rrggbb" is read as hex, the text "null" gives
		// null and unknown text falls back to black.
		assertEquals(Color.blue, applet.convertColor("Blue"));
		assertEquals(new Color(0x12, 0x34, 0x56), applet.convertColor("#123456"));
		assertNull(applet.convertColor("null"));
		assertEquals(Color.black, applet.convertColor("no colour"));
		// Fonts are read as "name|STYLE|size"; text with only two parts gives null.
		assertEquals(new Font("Arial", Font.BOLD, 12), applet.convertFont("Arial|BOLD|12"));
		assertNull(applet.convertFont("Arial|12"));
	}
}
