package com.fenrevik.aztec;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 *
 * The Aztec Applet provides encoding for Aztec Codes
 *
 */

public class AztecApplet extends Applet
{
	public Aztec BC = null;

/**
 * Indicate if in application run.
 */
	public boolean isStandalone = false;

/**
 * Generate a default class
 */
	public AztecApplet()
	{
		this.setLayout(new BorderLayout());
	}

/**
 * Runs the applet in a window as an application.
 *
 * @param args	parameters as NAME=VALUE
 */
	public static void main(String[] args)
	{
		AztecApplet applet = new AztecApplet();
		applet.isStandalone = true;
		Frame frame = new Frame("Aztec");
		frame.add("Center", applet);
		applet.init();
		// Command-line values go in after init(), so they win over anything init() read. A
		// standalone run reads nothing in init(), because getParameter hands back the default.
		for (int i = 0; i < args.length; i++)
		{
			int eq = args[i].indexOf('=');
			// eq > 0 skips arguments with no '=' and arguments with an empty name such as "=5". An
			// exception from setParameter is not caught here, unlike in initParam.
			if (eq > 0)
				applet.setParameter(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				System.exit(0);
			}
		});
		frame.pack();
		frame.setVisible(true);
		// started on the event thread, which also paints the window
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				applet.start();
				// This second pack picks up the size that the autosizing paint in start() gave the
				// barcode.
				frame.pack();
			}
		});
	}

/**
 * Automatically sizes the apparent size variables to the minimum required.
 */
	public void start()
	{
		// This must run after init() has created BC, or BC is still null.
		BC.paint(getGraphics()); // allows autosizing to happen
		BC.autoSize = false; // keeps it from auto sizing every time it refreshes
	}

/**
 * Refreshes the image... used to redraw if changing colors or parameters.
 */
	public void refresh()
	{
		// The barcode redraws into its own graphics first, and the applet tree is then repainted
		// on top of it.
		BC.paint(BC.getGraphics());
		paintAll(getGraphics());
	}

  /**
   * Creates the barcode component and reads the applet parameters
   */
	public void init()
	{
		try
		{
			// An existing Aztec is reused, so a second init() keeps the same settings. Re-adding
			// the same child moves it instead of duplicating it.
			if (BC == null)
				BC = new Aztec();
			this.add("Center", BC);
			// Parameters are applied in this order, and a later alias overwrites an earlier one. O
			// beats ROTATE, D beats BARCODE, BGC beats BACK_COLOR and BC beats BAR_COLOR.
			initParam("X");
			initParam("BAR_COLOR");
			initParam("BACK_COLOR");
			initParam("BARCODE");
			initParam("D");
			initParam("ROTATE");
			initParam("O");
			initParam("LM");
			initParam("TM");
			initParam("BGC");
			initParam("BC");
			initParam("IR");
			initParam("RI");
			initParam("PT");
			initParam("MA");
			initParam("NS");
			initParam("ECL");
		}
		catch (Exception e)
		{
			// Failures of single parameters are caught inside initParam. Only an error outside it,
			// such as from creating the Aztec, ends up here and stops the remaining parameters.
			System.err.println("Error: " + e.getMessage());
		}
	}

/**
 * Initialize a parameter
 *
 * @param nm	name of the parameter
 */
	private void initParam(String nm)
	{
		// Attempt to get the parameter
		String value;
		value = getStringParam(nm, "");
		// A missing or empty parameter leaves the Aztec default in place.
		if (value.length() == 0) // if not found exit subroutine
			return;
		// a bad value skips this parameter alone
		try
		{
			setParameter(nm, value);
		}
		catch (Exception e)
		{
			System.err.println("Error: " + nm + ": " + e.getMessage());
		}
	}

  /**
   * Set individual parameters for this barcode
   *
   * @param nm	parameter name
   * @param vl	value to set
   */
	public void setParameter(String nm, String vl)
	{
		// A null value is ignored. Names are case-sensitive, and an unknown name matches no branch
		// and changes nothing.
		if (vl == null)
			return;
		// ROTATE
		if (nm.compareTo("ROTATE") == 0)
		{
			// Decimals are accepted and cut toward zero: "90.7" gives 90 and "-0.5" gives 0.
			BC.rotate = (int) (new Double(vl)).doubleValue();
		}
		// X-DIMENSION
		if (nm.compareTo("X") == 0)
		{
			BC.setXDimensionCM(new Double(vl));
		}
		// LEFT MARGIN
		if (nm.compareTo("LM") == 0)
		{
			BC.leftMarginCM = new Double(vl);
		}
		// TOP MARGIN
		if (nm.compareTo("TM") == 0)
		{
			BC.topMarginCM = new Double(vl);
		}
		// COLOR OF THE BARS
		if (nm.compareTo("BAR_COLOR") == 0)
		{
			BC.barColor = convertColor(vl);
		}

		// COLOR OF THE BACKGROUND
		if (nm.compareTo("BACK_COLOR") == 0)
		{
			BC.backColor = convertColor(vl);
		}
		// DATA TO ENCODE (D is short for DATA)
		if (nm.compareTo("BARCODE") == 0 || nm.compareTo("D") == 0)
		{
			BC.setDataToEncode(vl);
		}
		// ROTATE
		if (nm.compareTo("O") == 0)
		{
			BC.rotate = (int) (new Double(vl)).doubleValue();
		}
		// COLOR OF THE BARS
		if (nm.compareTo("BC") == 0)
		{
			BC.barColor = convertColor(vl);
		}

		// COLOR OF THE BACKGROUND
		if (nm.compareTo("BGC") == 0)
		{
			BC.backColor = convertColor(vl);
		}
		// RESOLUTION
		if (nm.compareTo("IR") == 0)
		{
			BC.setPixelsPerCM(new Integer(vl));
		}

		// MESSAGE APPEND
		if (nm.compareTo("MA") == 0)
		{
			BC.setMessageAppend(vl);
		}
		// INITIALIZATION FOR READER
		if (nm.compareTo("RI") == 0)
		{
			// Only Y, YES, TRUE or T in any case give true. Every other value, including "1" or
			// "on", gives false.
			if (vl.toUpperCase().compareTo("Y") == 0 || vl.toUpperCase().compareTo("YES") == 0 || vl.toUpperCase().compareTo("TRUE") == 0 || vl.toUpperCase().compareTo("T") == 0)
				BC.readerInit = true;
			else
				BC.readerInit = false;
		}
		// Error Correction Level
		if (nm.compareTo("ECL") == 0)
		{
			// Values outside 1..99 are stored as 0, so "0" and "150" both become 0. A non-integer
			// throws NumberFormatException.
			int p = (new Integer(vl)).intValue();
			if (p < 1 || p > 99)
				BC.setErrorCorrectionLevel(0);
			else
				BC.setErrorCorrectionLevel(p);
		}
		// Number of Symbols
		if (nm.compareTo("NS") == 0)
		{
			int p = (new Integer(vl)).intValue();
			// Values below 1 become 1. There is no upper bound.
			if (p < 1)
				BC.numOfSym = 1;
			else
				BC.numOfSym = p;
		}
		// Process Tilde
		if (nm.compareTo("PT") == 0)
		{
			if (vl.toUpperCase().compareTo("Y") == 0 || vl.toUpperCase().compareTo("YES") == 0 || vl.toUpperCase().compareTo("TRUE") == 0 || vl.toUpperCase().compareTo("T") == 0)
				BC.applyTilde = true;
			else
				BC.applyTilde = false;
		}
	}

  /**
   * Function to convert a string to a color (used for the barcode and background colors)
   *
   * @param clrname name of the color
   */
	public Color convertColor(String clrname) // converts a string value to a color (used for the barcode and background colors)
	{
		// "NULL" yields a null color that the caller stores as is. Named colors match in any case.
		// Everything else goes to Color.decode, where "#FF0000" is red.
		if (clrname.toUpperCase().compareTo("NULL") == 0)
			return null;
		if (clrname.toUpperCase().compareTo("RED") == 0)
			return Color.red;
		if (clrname.toUpperCase().compareTo("BLACK") == 0)
			return Color.black;
		if (clrname.toUpperCase().compareTo("BLUE") == 0)
			return Color.blue;
		if (clrname.toUpperCase().compareTo("CYAN") == 0)
			return Color.cyan;
		if (clrname.toUpperCase().compareTo("DARKGRAY") == 0)
			return Color.darkGray;
		if (clrname.toUpperCase().compareTo("GRAY") == 0)
			return Color.gray;
		if (clrname.toUpperCase().compareTo("GREEN") == 0)
			return Color.green;
		if (clrname.toUpperCase().compareTo("LIGHTGRAY") == 0)
			return Color.lightGray;
		if (clrname.toUpperCase().compareTo("MAGENTA") == 0)
			return Color.magenta;
		if (clrname.toUpperCase().compareTo("ORANGE") == 0)
			return Color.orange;
		if (clrname.toUpperCase().compareTo("PINK") == 0)
			return Color.pink;
		if (clrname.toUpperCase().compareTo("WHITE") == 0)
			return Color.white;
		if (clrname.toUpperCase().compareTo("YELLOW") == 0)
			return Color.yellow;
		try
		{
			return Color.decode(clrname);
		}
		catch (Exception e)
		{
			// An unparseable color becomes black instead of failing the parameter.
			return Color.black;
		}
	}

  /**
   * Function to convert a string to a font
   *
   * @param fname font name (delimiter |)
   */
	public Font convertFont(String fname) // Format:  Name | style | size
	{
		// The format is "Name|style|size", so "Serif|BOLD|12" gives Serif bold at 12 points. The
		// style match is case-sensitive, and any other style gives plain.
		String[] tmp = convertList(fname);
		if (tmp == null)
			return null;
		if (tmp.length < 3)
			return null;
		int spec = Font.PLAIN;
		if (tmp[1].compareTo("BOLD") == 0)
			spec = Font.BOLD;
		if (tmp[1].compareTo("ITALIC") == 0)
			spec = Font.ITALIC;
		try
		{
			return new Font(tmp[0], spec, (new Integer(tmp[2])).intValue());
		}
		catch (Exception e)
		{
			// A size that is not an integer gives null, the same as fewer than three fields.
			return null;
		}
	}

  /**
   * Function to get a string parameter
   *
   * @param nm parameter name
   * @param msgdeflt parameter default value
   */
	protected String getStringParam(String nm, String msgdeflt)
	{
		return getParameter(nm, msgdeflt);
	}

  /**
   * Function to get a string parameter
   * When run standalone the default value is always returned
   *
   * @param nm parameter name
   * @param msgdeflt parameter default value
   */
	private String getParameter(String nm, String msgdeflt)
	{
		// In a standalone run the default always comes back. getParameter(String) depends on the
		// applet stub, which a standalone run never gets.
		if (isStandalone)
			return msgdeflt;
		else if (getParameter(nm) != null)
			return getParameter(nm);
		else
			return msgdeflt;
	}

  /**
   * Function to split a list of strings and return the strings as an array of strings
   * List delimiter is |
   *
   * @param lststr list of strings
   */
	private String[] convertList(String lststr)
	{
		int cntr = 0;
		String[] tmp = new String[500];
		// The string is split on '|' into at most 500 fields. Empty inner fields are kept but a
		// trailing empty one is dropped, so "a||b|" gives ["a","","b"]. An empty input gives null.
		int bpt = lststr.indexOf("|");
		while (bpt >= 0)
		{
			tmp[cntr++] = lststr.substring(0, bpt);
			lststr = lststr.substring(bpt + 1, lststr.length());
			bpt = lststr.indexOf("|");
		}
		if (lststr.compareTo("") != 0)
			tmp[cntr++] = lststr;
		if (cntr == 0)
			return null;
		String[] ftmp = new String[cntr];

		for (int a = 0; a < cntr; a++)
			ftmp[a] = tmp[a];
		return ftmp;
	}

  /**
   * Function to process for an integer parameter.
   * If non-existant or invalid, return the default value
   *
   * @param nm parameter
   * @param msgdeflt
   */
	private Integer getIntParam(String nm, Integer msgdeflt)
	{
		String tmp;
		try
		{
			tmp = getParameter(nm, "");
			// An empty value and a non-numeric value both return the default.
			if (tmp.compareTo("") == 0)
				return msgdeflt;
			return new Integer(tmp);
		}
		catch (Exception e)
		{
			return msgdeflt;
		}
	}

  /**
   * Function to process for a decimal parameter.
   * If non-existant or invalid, return the default value
   *
   * @param nm parameter
   * @param msgdeflt
   */
	private Double getDoubleParam(String nm, Double msgdeflt)
	{
		String tmp;
		try
		{
			tmp = getParameter(nm, "");
			if (tmp.compareTo("") == 0)
				return msgdeflt;
			return new Double(tmp);
		}
		catch (Exception e)
		{
			return msgdeflt;
		}
	}
}
