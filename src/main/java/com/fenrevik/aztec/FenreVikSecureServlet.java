package com.fenrevik.aztec;

import com.fenrevik.aztec.encoder.GifEncoder;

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
 * Servlet for encoding a fixed Aztec barcode as a GIF or JPEG image.
 * Please note the stream is set up as a BINARY stream.  It is therefore important to note that only images may be returned from this particular servlet.
 */

public class FenreVikSecureServlet extends HttpServlet
{
	private boolean debug;

	/**
	 * Largest image, in pixels, that a request may ask for (64 MB as RGB)
	 */
	private static final int MAX_PIXELS = 4096 * 4096;

	public FenreVikSecureServlet()
	{
		debug = false;
	}

	public void init() throws ServletException
	{
	}

	private Aztec getBarcode(HttpServletRequest req)
	{
		Aztec BC = new Aztec(); // Aztec

		// The data is fixed, and no request parameter changes what the symbol holds or how it is
		// built.
		BC.code = "SecureServlet";

		// NO PARAMETERS ARE READ IN, EVERYTHING REMAINS AT DEFAULT

		return BC;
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
			// generate the barcode
			Aztec BC = getBarcode(req);

			// WIDTH and HEIGHT are still parsed, so a non-integer there fails the request with
			// 400. NumberFormatException is an IllegalArgumentException.
			int nw, nh;

			// WIDTH and HEIGHT are only parsed; the size comes from W and H or from autosizing
			if (req != null)
				if (req.getParameter("WIDTH") != null && req.getParameter("HEIGHT") != null)
				{
					(new Integer(req.getParameter("WIDTH"))).intValue();
					(new Integer(req.getParameter("HEIGHT"))).intValue();
				}

			// if the W and H have been set, generate those as the new dimensions
			if (req != null && req.getParameter("W") != null && req.getParameter("H") != null)
			{
				// The pixel check below multiplies as long, so 65536 x 65536 cannot wrap to 0.
				// Zero or negative sizes make BufferedImage throw IllegalArgumentException, which
				// is answered with 400.
				nw = (new Integer(req.getParameter("W"))).intValue();
				nh = (new Integer(req.getParameter("H"))).intValue();
			}
			else
			{
				// do the default autosize during encoding
				BC.autoSize = true;
				// 170 x 90 is only a starting size, and the autosizing paint replaces it.
				BC.setSize(170, 90);

				// This scratch image only gives paint a Graphics to measure with. It is never
				// sent.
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

			if (debug)
				System.out.println("Size: " + nw + " " + nh);

			BC.setSize(nw, nh);

			BC.paint(g); // run the paint operation to create the graphic

			if (format.compareToIgnoreCase("gif") == 0)
			{
				BC.setSize(nw, nh);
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
			// The status can only change while nothing is committed. A failure after image bytes
			// were flushed leaves the client with a cut-off image.
			e.printStackTrace();
			// a bad number or size in the request is the client's error; no image is sent
			if (!res.isCommitted())
				res.sendError(e instanceof IllegalArgumentException ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException {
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
