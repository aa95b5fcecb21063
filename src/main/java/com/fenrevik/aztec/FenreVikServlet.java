package com.fenrevik.aztec;

import com.fenrevik.aztec.encoder.GifEncoder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for encoding an Aztec barcode as a GIF or JPEG image.
 * This servlet shows the minimal implementation of the AztecApplet for use in a HTTP servlet.  Please note the stream is set up as a BINARY stream.  It is therefore important to note that only images may be returned from this particular servlet.
 * Since this servlet may be embedded in HTML pages, it is important to make sure all methods match the details of the applet.
 */

public class FenreVikServlet extends HttpServlet
{
	private boolean debug;

	/**
	 * Largest image, in pixels, that a request may ask for (64 MB as RGB)
	 */
	private static final int MAX_PIXELS = 4096 * 4096;

	public FenreVikServlet()
	{
		debug = false;
	}

	public void init() throws ServletException
	{
	}

	/**
	 * Returns a barcode object containing the barcode desired
	 */
	private Aztec getBarcode(HttpServletRequest req) // code written to simulate the AztecApplet
	{
		Aztec BC = new Aztec(); // Aztec
		// When both are given, O is read after ROTATE and wins, and BARCODE wins over D. This is
		// the reverse of the applet, where D wins. With no data the symbol encodes "NO DATA TO
		// ENCODE".
		if (req != null)
		{
			// Pick out the parameters and assign to the barcode variables.
			if (req.getParameter("ECL") != null)
			{
				// Any non-integer number parameter throws NumberFormatException out of getBarcode,
				// which doGet answers with 400.
				int p = (new Integer(req.getParameter("ECL"))).intValue();
				// Values outside 1..99 become 0, the same rule the applet applies.
				if (p < 1 || p > 99)
					BC.ecl = 0;
				else
					BC.ecl = p;
			}
			if (req.getParameter("NS") != null)
			{
				int p = (new Integer(req.getParameter("NS"))).intValue();
				// Values below 1 become 1. There is no upper bound.
				if (p < 1)
					BC.numOfSym = 1;
				else
					BC.numOfSym = p;
			}
			// set the message append
			if (req.getParameter("MA") != null)
				BC.msgApp = req.getParameter("MA");
			// rotate the image
			if (req.getParameter("ROTATE") != null)
				BC.rotate = (new Integer(req.getParameter("ROTATE"))).intValue();
			// set left margin in cm
			if (req.getParameter("LM") != null)
				BC.leftMarginCM = (new Double(req.getParameter("LM"))).doubleValue();
			// rotate the image
			if (req.getParameter("O") != null)
				BC.rotate = (new Integer(req.getParameter("O"))).intValue();
			// set the top margin in cm
			if (req.getParameter("TM") != null)
				BC.topMarginCM = (new Double(req.getParameter("TM"))).doubleValue();
			// set the resolution of the image to be generated
			if (req.getParameter("IR") != null)
				BC.setPixelsPerCM((new Integer(req.getParameter("IR"))).intValue());
			// set the x dimension
			if (req.getParameter("X") != null)
				BC.X = (new Double(req.getParameter("X"))).doubleValue();
			// set the bar color
			if (req.getParameter("BC") != null)
				BC.barColor = convertColor(req.getParameter("BC"));
			// set the background color
			if (req.getParameter("BGC") != null)
				BC.backColor = convertColor(req.getParameter("BGC"));
			// set process tilde
			if (req.getParameter("PT") != null)
			{
				String cl = req.getParameter("PT");
				// Only Y, YES, TRUE or T in any case give true. Any other value gives false.
				if (cl.toUpperCase().compareTo("Y") == 0 || cl.toUpperCase().compareTo("YES") == 0 || cl.toUpperCase().compareTo("TRUE") == 0 || cl.toUpperCase().compareTo("T") == 0)
					BC.applyTilde = true;
				else
					BC.applyTilde = false;
			}
			// set appropriate reader initialization
			if (req.getParameter("RI") != null)
			{
				String cl = req.getParameter("RI");
				if (cl.toUpperCase().compareTo("Y") == 0 || cl.toUpperCase().compareTo("YES") == 0 || cl.toUpperCase().compareTo("TRUE") == 0 || cl.toUpperCase().compareTo("T") == 0)
					BC.readerInit = true;
				else
					BC.readerInit = false;
			}

			// set the barcode data
			if (req.getParameter("BARCODE") != null)
				BC.code = req.getParameter("BARCODE");
			else if (req.getParameter("D") != null)
				BC.code = req.getParameter("D");
			else
				BC.code = "NO DATA TO ENCODE";
		}
		else
			BC.code = "NO DATA TO ENCODE";

		return BC;
	}

	/**
	 * Returns a color for use in encoding
	 * Converts a string value to a color (used for the barcode and background colors)
	 */
	public Color convertColor(String clrname)
	{
		// This must keep matching AztecApplet.convertColor so that servlet and applet draw the
		// same colors. "NULL" gives a null color.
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
			// An unparseable color becomes black instead of failing the request.
			return Color.black;
		}
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		//This section forms the headers up front.

		String format = "gif"; // redirects traffic to the GIF codec
		if (req != null)
		{
			if (req.getParameter("FORMAT") != null)
				format = req.getParameter("FORMAT").toLowerCase();
			if (req.getParameter("I") != null)
				format = req.getParameter("I").toLowerCase();
			if (format.compareTo("gif") != 0)
				format = "jpeg";
		}

		res.setContentType("image/" + format); // defaults to JPEG if gif is not requested
		ServletOutputStream out = res.getOutputStream();

		// change response headers to ensure no caching occurs
		res.setHeader("Pragma", "no-cache");
		res.setHeader("Cache-Control", "no-cache");
		res.setDateHeader("Expires", 0);

		try
		{
			// generate the barcode from the request
			Aztec BC = getBarcode(req);

			int nw, nh;

			// if the width and height have been set, generate those as the new dimensions
			if (req != null && req.getParameter("WIDTH") != null && req.getParameter("HEIGHT") != null)
			{
				// A complete WIDTH/HEIGHT pair beats W/H, and one half of a pair alone is ignored.
				// The pixel check below multiplies as long, so huge values cannot wrap to a small
				// product.
				nw = (new Integer(req.getParameter("WIDTH"))).intValue();
				nh = (new Integer(req.getParameter("HEIGHT"))).intValue();
			}
			// if the W and H have been set, generate those as the new dimensions
			else if (req != null && req.getParameter("W") != null && req.getParameter("H") != null)
			{
				// With autoSize off, paint keeps the requested size instead of fitting the symbol.
				BC.autoSize = false;
				nw = (new Integer(req.getParameter("W"))).intValue();
				nh = (new Integer(req.getParameter("H"))).intValue();
			}
			else
			{
				// do the default autosize during encoding
				BC.autoSize = true;
				// 90 x 90 is only a starting size, and the autosizing paint replaces it.
				BC.setSize(90, 90);

				Graphics tmpg = (new BufferedImage(BC.getSize().width, BC.getSize().height, BufferedImage.TYPE_BYTE_INDEXED)).createGraphics();
				// run the paint routine with the tmpg to set the appropriate size
				BC.paint(tmpg);
				BC.invalidate(); // prevent autosize of screen

				// reset the width and height
				nw = BC.getSize().width;
				nh = BC.getSize().height;

				// kill the tmpg
				tmpg.dispose();
			}

			// a larger image is refused before it is allocated
			if ((long) nw * nh > MAX_PIXELS)
				throw new IllegalArgumentException("Image too large: " + nw + " x " + nh);

			// View current size
			BufferedImage img = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();

			// The size is set before paint so the symbol is laid out on the image just allocated.
			BC.setSize(nw, nh);

			BC.paint(g); // run the paint operation to create the graphic

			if (format.compareToIgnoreCase("gif") == 0)
			{
				GifEncoder encoder = new GifEncoder(img, out);
				encoder.encode();
			}
			else
			{
				// Send to the streamer
				ImageIO.write(img, "jpeg", out);
			}

		}
		catch (Exception e)
		{
			// The status can only change while nothing is committed. Once image bytes were flushed
			// the client gets a cut-off image.
			e.printStackTrace();
			// a bad number or size in the request is the client's error; no image is sent
			if (!res.isCommitted())
				res.sendError(e instanceof IllegalArgumentException ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException
	{
		try
		{
			// doPost declares only ServletException, so an IOException from doGet is logged here
			// and dropped.
			doGet(req, res);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
