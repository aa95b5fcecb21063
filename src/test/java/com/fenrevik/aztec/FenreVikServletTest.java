/*
 * Starts one Jetty server for the whole class, with the webapp as deployed, and sends real HTTP
 * requests to both servlets. Each test reads the response headers and then the image body. Images
 * are decoded back to text with SymbolReader, or compared pixel by pixel with a symbol drawn
 * locally. The server is stopped only after every test has run.
 */
package com.fenrevik.aztec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Serves src/main/webapp, with its web.xml, from Jetty on a free port of this machine and asks
 * both servlets for symbols over HTTP.
 */
public class FenreVikServletTest
{
	private static Server server;
	private static String base;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port on loopback, so concurrent runs do not collide.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		// the servlets come from the build's classes
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		// The real port is known only once start has bound the connector, so the base URL is built
		// after it.
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		server.stop();
	}

	private static HttpURLConnection get(String path) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		// Asserting the status first keeps later reads off the error stream, and it also sends the
		// request.
		assertEquals(200, connection.getResponseCode());
		return connection;
	}

	private static BufferedImage image(HttpURLConnection connection) throws Exception
	{
		// Closing the stream after ImageIO reads it releases the connection for the next request.
		try (InputStream in = connection.getInputStream())
		{
			return ImageIO.read(in);
		}
	}

	@Test
	public void getReturnsAnUncachedGifOfTheData() throws Exception
	{
		HttpURLConnection connection = get("/FenreVikServlet?D=Hello%20Aztec&X=1");
		assertEquals("image/gif", connection.getContentType());
		assertEquals("no-cache", connection.getHeaderField("Pragma"));
		assertEquals("no-cache", connection.getHeaderField("Cache-Control"));
		// The Expires header must parse as a date equal to 0 ms; -1 would mean it was missing.
		assertEquals(0, connection.getHeaderFieldDate("Expires", -1));
		assertEquals("Hello Aztec", SymbolReader.decode(image(connection)));
	}

	@Test
	public void formatJpegReturnsTheTurnedColouredSymbol() throws Exception
	{
		HttpURLConnection connection = get("/FenreVikServlet?D=Hello%20Aztec&X=1&FORMAT=jpeg&ROTATE=90&BC=blue");
		assertEquals("image/jpeg", connection.getContentType());
		BufferedImage image = image(connection);
		assertEquals("Hello Aztec", SymbolReader.decode(image));
		// the centre of the bullseye is blue
		Color centre = new Color(image.getRGB(image.getWidth() / 2, image.getHeight() / 2));
		// JPEG is lossy, so the centre is checked against thresholds rather than an exact blue.
		assertTrue(centre.getBlue() > 200 && centre.getRed() < 60);
	}

	@Test
	public void postAnswersLikeGet() throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(base + "/FenreVikServlet").openConnection();
		// Enabling output turns the request into a POST whose body is the form-encoded data;
		// reading the content type sends it.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream())
		{
			out.write("D=Posted&X=1".getBytes("US-ASCII"));
		}
		assertEquals("image/gif", connection.getContentType());
		assertEquals("Posted", SymbolReader.decode(image(connection)));
	}

	@Test
	public void wAndHSetTheImageSize() throws Exception
	{
		BufferedImage image = image(get("/FenreVikServlet?D=Sized&W=300&H=200"));
		assertEquals(300, image.getWidth());
		assertEquals(200, image.getHeight());
	}

	@Test
	public void withoutDataTheSymbolSaysSo() throws Exception
	{
		assertEquals("NO DATA TO ENCODE", SymbolReader.decode(image(get("/FenreVikServlet?X=1"))));
	}

	@Test
	public void oversizedImagesAreRefused() throws Exception
	{
		// Huge WIDTH and HEIGHT, X=1 with IR=300, and a huge W and H on the secure servlet must
		// all give 400. The status is read directly here because get would fail on anything but
		// 200.
		String[] paths = {"/FenreVikServlet?D=x&WIDTH=5000&HEIGHT=5000", "/FenreVikServlet?D=x&X=1&IR=300", "/FenreVikSecureServlet?W=5000&H=5000"};
		for (String path : paths)
			assertEquals(path, 400, ((HttpURLConnection) new URL(base + path).openConnection()).getResponseCode());
	}

	@Test
	public void secureServletReturnsItsFixedSymbol() throws Exception
	{
		// D is given but expected to be ignored: the secure servlet always encodes
		// "SecureServlet".
		HttpURLConnection connection = get("/FenreVikSecureServlet?D=Ignored&X=1");
		assertEquals("image/gif", connection.getContentType());
		BufferedImage image = image(connection);

		// drawn the same way as the servlet draws it
		Aztec aztec = new Aztec();
		aztec.setDataToEncode("SecureServlet");
		aztec.setSize(170, 90);
		// The first paint lets the component size itself to the symbol, so the second, into an
		// image of exactly that size, matches the response's dimensions.
		aztec.paint(new BufferedImage(170, 90, BufferedImage.TYPE_BYTE_INDEXED).createGraphics());
		BufferedImage expected = new BufferedImage(aztec.getSize().width, aztec.getSize().height, BufferedImage.TYPE_INT_RGB);
		aztec.paint(expected.createGraphics());

		assertEquals(expected.getWidth(), image.getWidth());
		assertEquals(expected.getHeight(), image.getHeight());
		// the trial label may cover the rows above 24
		for (int y = 24; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				assertEquals(expected.getRGB(x, y), image.getRGB(x, y));
	}
}
