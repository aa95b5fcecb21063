package com.fenrevik.aztec;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.Serializable;
import java.util.Calendar;

/**
* Aztec 2D Barcode
* 
* <p> Draws an Aztec symbol for the data to encode on an AWT canvas and can export
* the symbol as SVG or EPS.
*/
public class Aztec extends Canvas implements Serializable
{
	/**
	 * The text actually encoded: code after optional tilde expansion. nextSymbol reads it through
	 * xin, and it is reassigned before every build.
	 */
	private String  msg = "BarcodeMaker.example, Inc.";
	private int     flags = 0;
	/**
	 * The chosen mode path as a NUL-terminated string of latch letters and decimal counts, for
	 * example "D12". computePaths rejects paths longer than 2044 chars, so a terminator always
	 * fits in the 2048 slots.
	 */
	private char[]	bpat = new char[2048];
	/**
	 * 0 selects a compact symbol, nonzero a full symbol with reference grid lines. This changes
	 * the bullseye size, the layer capacity and the mode message layout.
	 */
	private int     core = 0;
	private int     centery = 0;
	private int     centerx = 0;
	private int     nlayers = 0;
	private int     nwords = 0;
	private int     ndata = 0;
	private int     ncheck = 0;
	private int     gfield = 0;
	private int     ppoly = 0;
	/**
	 * Data words followed by check words. 1664 is the 12-bit word count of a 32-layer full symbol:
	 * the layers give 19968 bits, and 19968 / 12 = 1664. One more slot holds the word that
	 * generateChecks shifts in.
	 */
	private int     word[] = new int[1665];
	private int     xin = 0;
	/**
	 * Structured append header, NUL-terminated. nextSymbol reads it before msg. Everything written
	 * into it must leave at least one NUL, because each append searches for the first NUL.
	 */
	private char[]  sah = new char[50];
	private int     xsa = 0;
	private int     symmax = 0;
	private int     cols = 0;
	private int     rows = 0;
	/**
	 * Each of these six-slot arrays is indexed by mode: 0 upper, 1 lower, 2 mixed, 3 punct, 4
	 * digit, 5 binary. len holds the cheapest bit cost of a path ending in that mode; flen holds
	 * the next step's values before they are committed.
	 */
	private int     len[] = new int[6];
	private int     flen[] = new int[6];
	/**
	 * ndat holds the number of characters still pending in the current mode, not yet written into
	 * pat as a count.
	 */
	private int     ndat[] = new int[6];
	private int     fndat[] = new int[6];
	private String  pat[] = new String[6];
	private String  fpat[] = new String[6];
	private int     backto;
	private int     idx = 0; 
	private int     bmsk = 0; 
	private int     pix = 0;
	/**
	 * log and alog are indexed up to gfield - 1, and gfield reaches 4096, so 5000 entries cover
	 * every field used.
	 */
	private int     log[] = new int[5000];
	private int     alog[] = new int[5000];
	/**
	 * The code to encode.
	 * <p>Initially set to "123456789012".</p>
	 * @see #setDataToEncode
	 * @see #getDataToEncode
	 */
	public String code = "123456789012";
	protected static final int d1 = 3;
	/**
	 * Left margin of the barcode from the left edge (in CM).
	 * <p>Initially set to .06.</p>
	 * @see #setLeftMarginCM
	 * @see #getLeftMarginCM
	 */
	public double leftMarginCM = 0.06;
	/** 
	 * Top margin of the barcode from the top edge (in CM).
	 * <p>Initially set to .06.</p>
	 * @see #setTopMarginCM
	 * @see #getTopMarginCM
	 */
	public double topMarginCM = 0.06;
	protected int leftMarginPixels = 0;
	protected int topMarginPixels = 0;
	private int endOfCode = 0;
	private int suplementTopMargin;
	/**
	 * The background color where the barcode is drawn upon.
	 * <p>Initially set to white.</p>
	 * @see #setBackground
	 * @see #getBackground
	 */	
	public Color backColor = Color.white;
	protected int narrowBarPixels = 0;
	protected int widthBarPixels = 0;
	protected double narrowBarCM = 0.0;
	protected double widthBarCM = 0.0;
	/**
	 * Defines how many pixels per CM the image is scaled.
	 * <p>Initially set to 38.</p>
	 * @see #setPixelsPerCM
	 * @see #getPixelsPerCM
	 */
	public int resolution = 38;
	protected int barHeightPixels = 0;
	/**
	 * X dimension of the narrow(smallest) element in the barcode (in CM) length.
	 * <p>Initially set to .06.  This can be adjusted to create sharper images upon print.</p>
	 *
	 * @see #setXDimensionCM
	 * @see #getXDimensionCM
	 */

	public double X = 0.06;
	/**
	 * The width of the image generated.
	 * <p>Initially set to 140.</p>
	 * <p> This property is ignored when AutoSize is set to True.</p>
	 * @see #setImageSize
	 * @see #setAutoSize
	 */
	public int width = 140;
	/**
	 * The height of the image generated.
	 * <p>Initially set to 140.</p>
	 * <p> This property is ignored when AutoSize is set to True.</p>
	 * @see #setImageSize
	 * @see #setAutoSize
	 */
	public int height = 140;
	/**
	 * These are set from width and height only at construction. After that, each draw or export
	 * recomputes them from the symbol size.
	 */
	public int pWidth = width;
	public int pHeight = height;
	/**
	 * Determines if the image size will be calculated automatically. 
	 * <p>Initially set to true</p>
	 * @see #setAutoSize
	 * @see #getAutoSize
	 */
	public boolean autoSize = true;
	/**
	 * The color of the bars in the image when it is generated.
	 * <p>Initially set to black.</p>
	 * @see #setForeground
	 * @see #getForeground
	 */	
	public Color barColor = Color.black;
	/**
	 * An angle in degrees of the rotation of the image.
	 * <p>Must be 0, 90, 180, 270.  Other angles draw the image unrotated.</p>
	 * <p>Initially set to 0.</p>
	 * @see #setRotationAngle
	 * @see #getRotationAngle
	 */	
	public int rotate = 0;
	/**
	 * Represents how many symbols the message will be divided among.
	 *
	 * @see #setNumberOfSymbols
	 * @see #getNumberOfSymbols
	 */	
	public int numOfSym = 1;
	/**
	 * Represents how many error correction words will be generated in the barcode.
	 * This should only be changed by advanced users.
	 *
	 * @see #setErrorCorrectionLevel
	 * @see #getErrorCorrectionLevel
	 */	
	public int ecl = 0; //Error Correction Level: 0-99 valid range
	/**
	 * When multiple symbols are used, this string can be used to tell the decoder
	 * what message corresponds to this symbol.  This is similar to a header in
	 * a file.
	 *
	 * @see #setMessageAppend
	 * @see #getMessageAppend
	 */	
	public String  msgApp = "";
	/**
	 * Used to tell the decoder this is a reader initialization barcode instead of
	 * real data.
	 *
	 * @see #setReaderInitialization
	 * @see #getReaderInitialization
	 */	
	public boolean readerInit = false;
	protected int currentX = 0;
	protected int currentY = 0;
	public int dotPixels = 0;
	/**
	 * Allows the symbol to process tilde sequences in the code
	 * when this is set to true.  Pass the tilde sequences
	 * for carriage returns, backslash and tilde like this:
	 * "Carriage Return: ~d013, Backslash: ~d092, Tilde: ~d126"
	 * <br />The default is false.
	 *
	 * @see #setApplyTilde
	 * @see #getApplyTilde
	 */	
	public boolean applyTilde = false;
	/**
	 * Setters raise this flag when the module layout may change. Color setters leave it alone,
	 * because colors do not affect the layout.
	 */
	public boolean reBuild = true;
	private String internalCode = "";

	/**
	* This method sets the Bar Code data.
	* @see #getDataToEncode
	*/
	public void setDataToEncode(String code)
	{
		this.code = code;
		this.reBuild = true;
		invalidate();
	}
	/**
	* Method that gets the Data for the barcode.
	* @see #setDataToEncode
	*/
	public String getDataToEncode()
	{
		return code;
	}
	/**
	* This method sets the left margin from the left edge (in CM).
	* If this is set to zero, there is no left margin.
	* @see #getLeftMarginCM
	*/
	public void setLeftMarginCM(double leftMarginCM)
	{
		this.leftMarginCM = leftMarginCM;
		reBuild = true;
		this.invalidate();
	}
	/**
	* This method gets the left margin size from the left edge (in CM).
	* @see #setLeftMarginCM
	*/
	public double getLeftMarginCM()
	{
		return leftMarginCM;
	}
	/**
	* This method sets the top margin from the top edge (in CM).
	* If this is set to zero, there is no top margin.
	* @see #getTopMarginCM
	*/
	public void setTopMarginCM(double topMarginCM)
	{
		this.topMarginCM = topMarginCM;
		reBuild = true;
		invalidate();
	}
	/**
	* This method gets the top margin size from the top edge (in CM).
	* @see #setTopMarginCM
	*/
	public double getTopMarginCM()
	{
		return topMarginCM;
	}
	/**
	* This method sets the background color of the image.
	* @see #getBackground
	*/
	public void setBackground(Color backColor)
	{
		this.backColor = backColor;
		invalidate();
	}
	/**
	* This method gets the background color of the image.
	* @see #setBackground
	*/
	public Color getBackground()
	{
		return backColor;
	}
	/**
	* This method sets the resolution of the image (in pixels per CM).
	* @see #getPixelsPerCM
	*/
	public void setPixelsPerCM(int resolution)
	{
		this.resolution = resolution;
		invalidate();
	}
	/**
	* This method gets the resolution of the image (in pixels per CM).
	* @see #setPixelsPerCM
	*/
	public int getPixelsPerCM()
	{
		return resolution;
	}
	/**
	* This method sets the X dimension of the narrow(smallest) element in the barcode (in CM) length.
	* <p>This can be adjusted to create sharper images upon print.</p>
	* @see #getXDimensionCM
	*/
	public void setXDimensionCM(double X)
	{
		this.X = X;
		reBuild = true;
		invalidate();
	}
	/**
	* This method gets the X dimension of the narrow(smallest) element in the barcode (in CM) length.
	* @see #setXDimensionCM
	*/
	public double getXDimensionCM()
	{
		return X;
	}
	/**
	* This method sets whether the image size will be calculated automatically or using values 
	*	provided by ImageWidth and ImageHeight.
	* @see #getAutoSize
	*/
	public void setAutoSize(boolean autoSize)
	{
		this.autoSize = autoSize;
		invalidate();
	}
	/**
	* This method gets whether the image size will be calculated automatically or using values 
	*	provided by ImageWidth and ImageHeight.
	* @see #setAutoSize
	*/
	public boolean getAutoSize()
	{
		return autoSize;
	}
	/**
	*	Use this property to manually set the image size.
	**/
	public void setImageSize(int width, int height)
	{
		autoSize = false;
		this.setSize(width, height);
	}
	public Dimension getPreferredSize()
	{
		return new Dimension(pWidth, pHeight);
	}
	public Dimension getMinimumSize()
	{
		return new Dimension(8, 8);
	}
	/**
	* This method sets color of the bars in the image when it is generated.
	* @see #getForeground
	*/
	public void setForeground(Color barColor)
	{
		this.barColor = barColor;
		invalidate();
	}
	/**
	* This method gets color of the bars in the image when it is generated.
	* @see #setForeground
	*/
	public Color getForeground()
	{
		return barColor;
	}
	/**
	* This method sets an angle in degrees of the rotation of the image.
	* <p>Must be 0, 90, 180, 270.  Angles other then 90, 180 and 270 are ignored like 0.</p>
	* @see #getRotationAngle
	*/
	public void setRotationAngle(int rotate)
	{
		this.rotate = rotate;
		invalidate();
	}
	/**
	* This method gets an angle in degrees of the rotation of the image.
	* @see #setRotationAngle
	*/
	public int getRotationAngle()
	{
		return rotate;
	}
	/**
	* This method sets An Aztec 2D Barcode allows data to be continued over multiple symbols.
	*	This value represents how many symbols the message will be divided among.
	* @see #getNumberOfSymbols
	*/
	public void setNumberOfSymbols(int numOfSym)
	{
		// Counts below 1 are stored as 1, so numOfSym > 1 always means structured append.
		if (numOfSym < 1)
			this.numOfSym = 1;	
		else
			this.numOfSym = numOfSym;	
		reBuild = true;
		invalidate();
	}
	/**
	* This method gets how many symbols the message will be divided among.
	* @see #setNumberOfSymbols
	*/
	public int getNumberOfSymbols()
	{
		return numOfSym;
	}
	/**
	* This method sets error correction level.
	*  This should only be changed by advanced users who understand what they are doing.
	* @see #getErrorCorrectionLevel
	*/
	public void setErrorCorrectionLevel(int ecl)
	{  
		// The setter clamps to 0..99, so the special layouts for ecl 101..104, 201..232 and 300
		// can only be reached by assigning the public field.
		if (ecl <= 0)
		this.ecl = 0;	
		else if (ecl > 99)	
		this.ecl = 99;	
		else
		this.ecl = ecl;	
		reBuild = true;
		invalidate();
	}
	/**
	* This method gets error correction level.
	*  This should only be changed by advanced users who understand what they are doing.
	* @see #setErrorCorrectionLevel
	*/
	public int getErrorCorrectionLevel()
	{
		return ecl;
	}    
        public void setMessageAppend(String msgApp)
	{
            this.msgApp = msgApp;
            reBuild = true;
            invalidate();
	}    
        public String getMessageAppend()
	{
            return msgApp;
	}  
        public void setReaderInitialization(boolean readerInit)
	{
            this.readerInit = readerInit;
            reBuild = true;
            invalidate();
	}
        public boolean getReaderInitialization()
	{
            return readerInit;
	}
	/**
	 * Converts the CM settings to pixels for the exports. A negative margin or an X of 0 keeps the
	 * previous pixel value. Example: X = 0.06 at 38 px/cm gives 2.28, truncated to 2 pixels;
	 * anything under 1 becomes 1.
	 */
	private void updatePixelValues()
	{
		if (leftMarginCM >= 0)
			leftMarginPixels = (int)(leftMarginCM * resolution);
		if (topMarginCM >= 0)
			topMarginPixels = (int)(topMarginCM * resolution);
		if (X != 0)
			dotPixels = (int) (X * resolution);
		if (dotPixels < 1)
			dotPixels = 1;	
	} 
	/**
		Sets whether tilde sequences in the code are applied.
	*/
	public void setApplyTilde(boolean applyTilde)
	{
		this.applyTilde = applyTilde;
		reBuild = true;
		invalidate();
	}
	/**
		Gets whether tilde sequences in the code are applied.
	*/
	public boolean getApplyTilde()
	{
		return applyTilde;
	}
        /**
         * Draws the background and the symbol at the margins, then stores the preferred size. The
         * symbol is always drawn unrotated; paint rotates the result afterwards.
         */
        protected void paintBasis(Graphics g)
        {    
			if (leftMarginCM >= 0)
				leftMarginPixels = (int)(leftMarginCM * resolution);
			if (leftMarginPixels < 1 && leftMarginPixels > 0)
				leftMarginPixels = 1;
			if (topMarginCM >= 0)
				topMarginPixels = (int)(topMarginCM * resolution);
			if (topMarginPixels < 1 && topMarginPixels > 0)
				topMarginPixels = 1;
			if (X != 0)
				dotPixels = (int) (X * resolution);
			if (dotPixels < 1)
				dotPixels = 1;	
			
	
			if (code.length() == 0)
				return;				

			g.setColor(backColor);
			

			int ix = 0;
			int iy = 0;
			int iWidth = getSize().width;
			int iHeight = getSize().height;
			// For 90 and 270 the picture is turned afterwards, so the background is filled with
			// width and height swapped to cover the turned area.
			if (rotate != 0 && rotate != 180)
				g.fillRect(ix, iy, iHeight, iWidth); //invert for 90 and 270 rotate
			else
				g.fillRect(ix, iy, iWidth, iHeight);
			////////////////////////////////////////////
			////build the bitmap if necessary
			if (bitmap == null || reBuild)
			{
				////remove rebuild indicator
				reBuild = false;
                                int[] wcLocal;
				////check data boundaries
				if (code.length() == 0)
					return;

				////fix data input
                                if (applyTilde)
                                    msg = expandTilde(code);
                                else
                                    msg = code;

				// All encoder state is cleared before the build. bpat must be NUL-filled in
				// particular, because readCount and encodeData stop at the first NUL.
				for (int i=0; i < bpat.length; i++)
					bpat[i] = '\0';
				for (int i=0; i < word.length; i++)
					word[i] = 0;
				for (int i=0; i < len.length; i++)
					len[i] = 0;
				for (int i=0; i < flen.length; i++)
					flen[i] = 0;
				for (int i=0; i < ndat.length; i++)
					ndat[i] = 0;
				for (int i=0; i < fndat.length; i++)
					fndat[i] = 0;
				for (int i=0; i < pat.length; i++)	
					pat[i] = "";
				for (int i=0; i < fpat.length; i++)	
					fpat[i] = "";
				for (int i=0; i < log.length; i++)	
					log[i]=0;
				for (int i=0; i < alog.length; i++)	
					alog[i]=0;
                                try
				{
                                    // Returns the symbol packed one bit per module: ((cols + 7) /
                                    // 8) bytes per row, most significant bit first.
                                    wcLocal = this.buildCodewords(1, 0);
                                    //build bitmap
					int[][] bmLocal;

					// rows and cols are only known once buildCodewords has run setupLayout, so
					// this allocation must come after that call.
					bmLocal = new int[rows][];

					for (int i = 0; i < rows; i++)
					{
						bmLocal[i]=new int[cols];
					}
					fillBitmap(bmLocal, wcLocal);
				
					////store the results
					bitmap = bmLocal;	
				}
				catch (Exception e){g.drawString("Error Correction Level is too high for the amount of data encoded",0,0);}
			}                     
			////////////////////////////////////////////
			////verify bitmap state
			if (bitmap == null)
				return;
				
			////init for drawing
			int xtemp = leftMarginPixels;
			// bitmap is set back to null after drawing, so every paint rebuilds the symbol from
			// code.
			int ytemp = topMarginPixels;
			////draw the barcode bitmap
			for (int y = 0; y < rows; y++)
			{
				for (int x = 0; x < cols; x++)
				{
					////draw this dot
					if (bitmap[y][x] != 0)
						fillDot(g, xtemp + (dotPixels * x), ytemp + (dotPixels  * y), dotPixels, barColor);
					else	
						fillDot(g, xtemp + (dotPixels * x), ytemp + (dotPixels  * y), dotPixels, backColor);                                      
				}
			}
                        ////free bitmap memory
			bitmap = null;
			////////////////////////////////////////////
			////output complete
			currentX = (dotPixels * cols) + leftMarginPixels;
			// currentX and currentY are the symbol's far edge including the leading margin. Adding
			// the margin again makes the right and bottom margins match the left and top ones.
			// Example: 2-pixel modules, 15 columns and a 2-pixel margin give currentX = 32 and
			// pWidth = 34.
			currentY = (dotPixels * rows) + topMarginPixels;
                        // The preferred size is swapped for 90 and 270 so it matches the rotated
                        // picture that paint draws.
                        if (rotate != 0 && rotate != 180)
                        {
                            pHeight = currentX + leftMarginPixels;
                            pWidth = currentY + topMarginPixels;
                        }
                        else
                        {
                            pHeight = currentY + topMarginPixels;
                            pWidth = currentX + leftMarginPixels;
                        }    
                        if (this.autoSize)
                            this.setSize(pWidth, pHeight);  
                        // The demo label is drawn only when the current millisecond is below 400,
                        // about 40 % of draws. The rectangle blanks the area behind the text
                        // first.
                        if (Calendar.getInstance().get(Calendar.MILLISECOND) < 400)
                        {
                            Font fo = new java.awt.Font("Arial", 0, 11);							
		            g.setFont(fo);		
                            int fontHeight = g.getFontMetrics().getHeight();
		            
                            g.setColor(backColor);
                            g.fillRect(leftMarginPixels, ix, 125, topMarginPixels + fontHeight + 3);
                            g.setColor(barColor);
                            g.drawString("BarcodeMaker DEMO", leftMarginPixels, iy + topMarginPixels + fontHeight);	
                        }
                        
        }	      

        /**
         * Returns the symbol as an SVG document, with each dark module drawn as a square of twice
         * the screen module size. Returns "" for empty data or when no symbol could be built.
         */
        public String createSVG()
        {
            int     wcVLocal[];
            int[][] bmLocal;
            String backColorHex;
            String barColorHex;
            StringBuffer sb;

            
            
            sb = new StringBuffer();

            // dotPixels is recomputed from X here on every call. As long as X is nonzero, the
            // doubling below does not build up across repeated exports.
            updatePixelValues();           
                        
            if (code.length() == 0)
                return "";                    			
            			
            ////////////////////////////////////////////
            ////output structure                                      
            int ix = 0;
            int iy = 0;          

            if (bitmap == null)// Build in case the symbol was not drawn yet.
            {
                ////check data boundaries
		if (code.length() == 0)
		    return "";

                try
		{
                    // Re-running the setters clamps ecl to 0..99 and numOfSym to at least 1, and
                    // raises reBuild. Any special ecl value is therefore not used by the export.
                    reapplySettings();
                    if (applyTilde)
                        msg = expandTilde(code);
                    else
                        msg = code;

                    wcVLocal = this.buildCodewords(1, 0);
                    //build bitmap
                    bmLocal = new int[rows][];
		    for (int i = 0; i < rows; i++)
                    {
                        bmLocal[i]=new int[cols];
                    }
                    fillBitmap(bmLocal, wcVLocal);

                    ////store the results
                    bitmap = bmLocal;
                }
                catch (Exception e){}
            }                   
            
            ////////////////////////////////////////////
            ////verify bitmap state
            if (bitmap == null)
               return "";
			           
            dotPixels = dotPixels * 2;   

            // getRGB returns ARGB. For a color whose alpha is at least 0x10 the hex string has 8
            // digits, and dropping the first two leaves RRGGBB. Example: opaque red gives
            // ffff0000, which becomes #ff0000.
            backColorHex = "#" + Integer.toHexString(backColor.getRGB()).substring(2);
            barColorHex = "#" + Integer.toHexString(barColor.getRGB()).substring(2);
                                    
                        
            sb.append("<?xml version='1.0' standalone='no' ?>\r\n");
            sb.append("<!DOCTYPE svg PUBLIC '-//W3C//DTD SVG 1.1//EN' 'http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd'>\r\n");
            sb.append("<svg width='" + (cols * dotPixels) + "' height='" + (rows * dotPixels) + "' version='1.1' xmlns='http://www.w3.org/2000/svg'>\r\n");
            sb.append("  <g id='svg_barcode'>\r\n");
            sb.append("    <g id='background' fill='" + backColorHex + "' stroke='" + backColorHex + "'>\r\n");
            sb.append("      <rect x='0' y='0' width='" + (cols * dotPixels) + "' height='" + (rows * dotPixels) + "' />\r\n");
            sb.append("    </g>\r\n");
            sb.append("    <g id='pattern' fill='" + barColorHex + "' >\r\n");
            ////draw the barcode bitmap
            for (int y = 0; y < rows; y++) 
            {
                for (int x = 0; x < cols; x++)
                {                           
                    if (bitmap[y][x] != 0)
                    {
                        sb.append("    <rect x='" + (dotPixels * x) + "' y='" + (dotPixels  * y) + "' width='" + (dotPixels) + "' height='" + (dotPixels) + "' />\r\n");                   
                    }
                }
            }     
            sb.append("    </g>\r\n");
            ////draw demo string            
            if (Calendar.getInstance().get(Calendar.MILLISECOND) < 400)                                                                    
            {                
                sb.append("    <text x='" + (ix + leftMarginPixels) + "' y='" + (iy + topMarginPixels + 11) + "' fill='#000000' font-size ='11' font-family ='Arial'>"  + "BarcodeMaker " + (char)68 + (char)69 + (char)77 + (char)79 + "</text>\r\n");
            }                                      
            sb.append("  </g>\r\n");
            sb.append("</svg>\r\n");
            ////free bitmap memory
            bitmap = null;
                
            ////////////////////////////////////////////
            ////output complete
            currentX = (dotPixels * cols);
            currentY = (dotPixels * rows);
            if (rotate != 0 && rotate != 180)
            {
                pHeight = currentX + leftMarginPixels;
                pWidth = currentY + topMarginPixels;
            }
            else
            {
                pHeight = currentY + topMarginPixels;
                pWidth = currentX + leftMarginPixels;
            }   
            if (autoSize)
                this.setSize(pWidth, pHeight);
                            
                        
            return sb.toString();
        }
        /**
         * Returns the symbol as EPS: a background rectangle, then one filled square path per dark
         * module, at twice the screen module size. Returns "" for empty data or when no symbol
         * could be built.
         */
        public String createEPS()
        {
            int     wcVLocal[];
            int[][] bmLocal;
            int tempInt;
            String backColorHex;
            String barColorHex;
            String floatValHex;
            float redNum;
            float greenNum;
            float blueNum;
            String tempStr;
            StringBuffer sb;
            
            
            sb = new StringBuffer();

            updatePixelValues();           
                        
            if (code.length() == 0)
                return "";                    			
            			
            ////////////////////////////////////////////
            ////output structure                                      
            int ix = 0;
            int iy = 0;          

            if (bitmap == null)// Build in case the symbol was not drawn yet.
            {
                ////check data boundaries
		if (code.length() == 0)
		    return "";

                try
		{
                    reapplySettings();
                    if (applyTilde)
                        msg = expandTilde(code);
                    else
                        msg = code;

                    wcVLocal = this.buildCodewords(1, 0);
                    //build bitmap
                    bmLocal = new int[rows][];
		    for (int i = 0; i < rows; i++)
                    {
                        bmLocal[i]=new int[cols];
                    }
                    fillBitmap(bmLocal, wcVLocal);

                    ////store the results
                    bitmap = bmLocal;
                }
                catch (Exception e){}
            }                   
            
            ////////////////////////////////////////////
            ////verify bitmap state
            if (bitmap == null)
               return "";
			           
            // This assigns the field itself, so this.dotPixels below is the doubled size too.
            dotPixels = this.dotPixels * 2;

           
            tempStr = Integer.toHexString(barColor.getRGB()).substring(2);
            //Red	
            floatValHex = tempStr.substring(0, 2);
            // Each hex channel is scaled to the 0..1 range used by setrgbcolor. Example: ff gives
            // 1.0 and 80 gives about 0.502.
            tempInt = Integer.parseInt(floatValHex, 16);
            redNum = tempInt / 255f;
            //Green	
            floatValHex = tempStr.substring(2, 4);
            tempInt = Integer.parseInt(floatValHex, 16);
            greenNum = tempInt / 255f;
            //Blue	
            floatValHex = tempStr.substring(4, 6);
            tempInt = Integer.parseInt(floatValHex, 16);
            blueNum = tempInt / 255f;
            barColorHex = redNum + " " + greenNum + " " + blueNum;

            tempStr = Integer.toHexString(backColor.getRGB()).substring(2);
            //Red	
            floatValHex = tempStr.substring(0, 2);
            tempInt = Integer.parseInt(floatValHex, 16);
            redNum = tempInt / 255f;
            //Green	
            floatValHex = tempStr.substring(2, 4);
            tempInt = Integer.parseInt(floatValHex, 16);
            greenNum = tempInt / 255f;
            //Blue	
            floatValHex = tempStr.substring(4, 6);
            tempInt = Integer.parseInt(floatValHex, 16);
            blueNum = tempInt / 255f;
            backColorHex = redNum + " " + greenNum + " " + blueNum;
                  
            sb.append("%!PS-Adobe-3.0 EPSF-3.0\r\n");
            sb.append("%%Creator: BarcodeMaker\r\n");
            sb.append("%%Title: qrcode\r\n");
	    // The bounding box starts at the origin and spans the doubled module grid.
	    sb.append("%%BoundingBox: 0 0 " + ((cols) * dotPixels) + " " + ((rows) * dotPixels) + "\r\n");
            sb.append("%%DocumentData: Clean7Bit\r\n");
            sb.append("%%EndComments\r\n");
            sb.append("%%BeginProlog\r\n");
            sb.append("/bd { bind def } bind def\r\n");
            sb.append("/incompound false def\r\n");
            sb.append("/m { moveto } bd\r\n");
            sb.append("/l { lineto } bd\r\n");
            sb.append("/*U { /incompound false def f} bd\r\n");
            sb.append("/k { setrgbcolor } bd\r\n");
            sb.append("/c { curveto } bd\r\n");
            sb.append("/F { incompound not {fill} if } bd\r\n");
            sb.append("/f { closepath F } bd\r\n");
            sb.append("/S { stroke } bd\r\n");
            sb.append("/*u { /incompound true def } bd\r\n");
            sb.append("/K { k } bd\r\n");
            sb.append("%%EndProlog\r\n");
            sb.append("%%BeginSetup\r\n");
            sb.append("%%EndSetup\r\n");
            sb.append(backColorHex + " k\r\n");
            sb.append("0 0 m\r\n");
            sb.append("0 0 l\r\n");
            sb.append(((cols) * dotPixels) + " 0 l\r\n");
            sb.append(((cols) * dotPixels) + " " + ((rows) * dotPixels) + " l\r\n");
            sb.append("0 " + ((rows) * dotPixels) + " l\r\n");
            sb.append("f\r\n");
            sb.append("*U\r\n");

                        
            sb.append(barColorHex + " k\r\n");
            ////draw the barcode bitmap
            int pageHeight = (rows) * this.dotPixels;
            for (int y = 0; y < rows; y++) 
            {
                for (int x = 0; x < cols; x++)
                {                           
                    if (bitmap[y][x] != 0)
                    {   
                        // Each module is traced from its top-left corner, right, down, then left,
                        // and closed by "f", which fills it.
                        int x1 = (x * this.dotPixels);
                        int y1 = (pageHeight - (y * this.dotPixels));
                        sb.append(x1 + " " +  y1 + " m\r\n");
                        sb.append(x1 + " " +  y1 + " l\r\n");
                        
                        x1 = ((x +1) * this.dotPixels);
                        y1 = (pageHeight - (y * this.dotPixels));                        
                        sb.append(x1 + " " +  y1 + " l\r\n");
                        
                        x1 = ((x +1) * this.dotPixels);
                        y1 = (pageHeight - ((y +1) * this.dotPixels));                        
                        sb.append(x1 + " " +  y1 + " l\r\n");
                        
                        x1 = (x * this.dotPixels);
                        y1 = (pageHeight - ((y +1) * this.dotPixels));                        
                        sb.append(x1 + " " +  y1 + " l\r\n");

                        sb.append("f\r\n");
                    }
                }
            }     
            sb.append("*U\r\n");
            sb.append("%%Trailer\r\n");
            sb.append("%%EOF\r\n");
            
            ////draw demo string            
            if (Calendar.getInstance().get(Calendar.MILLISECOND) < 400)                                                                    
            {                
                sb.append("    <text x='" + (ix + leftMarginPixels) + "' y='" + (iy + topMarginPixels + 11) + "' fill='#000000' font-size ='11' font-family ='Arial'>"  + "BarcodeMaker " + (char)68 + (char)69 + (char)77 + (char)79 + "</text>\r\n");
            }
            ////free bitmap memory
            bitmap = null;
                
            ////////////////////////////////////////////
            ////output complete
            currentX = (this.dotPixels * cols);
            currentY = (this.dotPixels * rows);
            if (rotate != 0 && rotate != 180)
            {
                pHeight = currentX + leftMarginPixels;
                pWidth = currentY + topMarginPixels;
            }
            else
            {
                pHeight = currentY + topMarginPixels;
                pWidth = currentX + leftMarginPixels;
            }   
            if (autoSize)
                this.setSize(pWidth, pHeight);
                            
                        
            return sb.toString();
        }              
        
        /**
         * Runs each setter on its own current value so the clamping and the reBuild flag apply
         * again before an export builds the symbol.
         */
        private void reapplySettings()
        {
            this.setDataToEncode(code);
            this.setApplyTilde(applyTilde);
            this.setReaderInitialization(readerInit);
            this.setNumberOfSymbols(numOfSym);
            this.setErrorCorrectionLevel(ecl);
        }
                                            
        private void fillDot(Graphics g, int x, int y, int dotPixels, Color c)
        {
            g.setColor(c);            
            g.fillRect(x, y, dotPixels, dotPixels);
        }            
        
        /**
         * With a rotation, the symbol is painted into an offscreen image and the turned copy is
         * drawn. Without one, it is painted straight onto g.
         */
        public void paint (Graphics g)
        {
            Graphics useGraphics = g;
            Image mainBmp = null;

            if (rotate != 0)
            {
                // draw into an offscreen image so it can be rotated afterwards
                String v = System.getProperty("java.version"); 
                // This checks whether the version string starts with "1.0" or "1.1"; those
                // runtimes take the createImage path.
                if (v.indexOf("1.0") != 0 && v.indexOf("1.1") != 0)                        
                {
                    IDAImageCreator aic = new IDAImageCreator();
                    mainBmp = aic.getImage(this.getSize().width, this.getSize().height);
                    useGraphics = aic.getGraphics();
                }
                else
                {
                    mainBmp = createImage(this.getSize().width, this.getSize().height);
                    useGraphics = mainBmp.getGraphics();
                }
            }
                    
            // The whole component is cleared on the real Graphics even when drawing offscreen, so
            // areas the turned image does not cover show the background.
            g.setColor(backColor);
            g.fillRect(0,0, this.getSize().width, this.getSize().height);
            paintBasis(useGraphics);

            if (rotate != 0)
            {
                // Only the symbol plus its leading margins is turned. rotate crops to this size,
                // bounded by the image size.
                int screenWidth = currentX + leftMarginPixels;
                int screenHeight = currentY + topMarginPixels;  
                Image temp = rotate(mainBmp, rotate, screenWidth, screenHeight);
                // rotate returns null when the pixel grab fails or the angle is not 90, 180 or
                // 270; the unturned image is drawn instead.
                if (temp == null)                
                {
                    g.drawImage(mainBmp, 0, 0, null);
                }
                else
                    g.drawImage(temp, 0, 0, null);
            }
        }             
                                                             
        /**
         *  Rotates a given image by 90, 180 or 270 degrees.
         **/                
        protected Image rotate(Image image, int angle, int maxWidth, int maxHeight)
        {
            // Turns a crop of maxWidth by maxHeight pixels. For 90 and 270 the result has those
            // dimensions swapped. Returns null on failure or for any other angle.
            int width = image.getWidth(null);                     
            int height = image.getHeight(null);  
            if (maxWidth > width)
                maxWidth = width;
            if (maxHeight > height)
                maxHeight = height;
            int[] pixels = new int[width * height];      
            int[] pixels2 = new int[maxWidth * maxHeight];                        
                                                        
            // The source stride is the full image width, even though only the crop is copied.
            PixelGrabber pg = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
            try 
            {   
                pg.grabPixels();
            } 
            catch (InterruptedException e) 
            {
                System.err.println("interrupted waiting for pixels!");
                return null;
            }
            if ((pg.getStatus() & ImageObserver.ABORT) != 0) 
            {
                System.err.println("image fetch aborted or errored");
                return null;
            }                      
                                                
            // Source column y becomes destination row maxWidth-1-y, and source row x becomes the
            // destination column: a quarter turn counterclockwise. Example: the top-right source
            // pixel lands at the top-left.
            if (angle == 90)
            {
                for (int y=0; y < maxWidth; y++)
                {
                    for (int x=0; x < maxHeight; x++)
                    {
                        pixels2[(maxHeight*((maxWidth-1)-y))+x] = pixels[x*width+y];                        
                    }      
                }  
                return Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(maxHeight, maxWidth, pixels2, 0 ,maxHeight));                                
            }
            else if (angle == 180)
            {
                // Both row and column are mirrored, so source (0,0) lands at the bottom-right.
                for (int y=0; y < maxWidth; y++)
                {
                    for (int x=0; x < maxHeight; x++)
                    {                           
                        pixels2[(((maxHeight-1)-x)*maxWidth)+((maxWidth-1)-y)] = pixels[x*width+y];                            
                    }      
                }   
                return Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(maxWidth, maxHeight, pixels2, 0 ,maxWidth));                      

            }
            else if (angle == 270)
            {
                // Source column y becomes destination row y, and source row x becomes column
                // maxHeight-1-x: a quarter turn clockwise. Example: the top-left source pixel
                // lands at the top-right.
                for (int y=0; y < maxWidth; y++)
                {
                    for (int x=0; x < maxHeight; x++)
                    {
                        pixels2[(y*maxHeight)+((maxHeight-1)-x)] = pixels[x*width+y];                        
                    }
                }  
                return Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(maxHeight, maxWidth, pixels2, 0 ,maxHeight));                                                  
            }                            
            else
                return null;
        }    
               
        private int[][] bitmap;

        private String expandTilde(String src)
        {
            // Replaces each "~dNNN" with the char of decimal value NNN, capped at 255. Example:
            // "~d013" becomes one char 13 and "~d999" becomes char 255. A tilde not starting such
            // a sequence is copied, and the chars after it are copied as usual.
            int i = 0;
            int len = src.length();  
            String src2 = "";
            boolean foundTilde = true;

            for (i = 0; i < len; i++)
            {
                char t = src.charAt(i);
                foundTilde = true;
                if (t == '~')
                {
                    // a tilde in the last position is dropped
                    if (i < len -1)
                    {                   
                        // The four chars after the tilde must exist ("d" and three digits);
                        // otherwise the tilde is copied as text.
                        if (src.charAt(i + 1) == 'd' && i < len -4)
                        {                                                                       
                            String t2 = src.substring(i + 2, (i + 2) + 3);
                            try
                            {
                                int intVal = Integer.parseInt(t2);                                
                                if (intVal > 255)
                                    intVal = 255;
                                src2 = src2 + (char)intVal;  
                                // The loop's own i++ makes five: the tilde, 'd' and the three
                                // digits are consumed.
                                i+= 4; 
                                foundTilde = false;
                            }
                            catch (Exception ex)
                            {
                                System.err.println("Error in Apply Tilde " + ex.toString());
                            }     
                        }                                         
                        // The tilde was not consumed as a ~dNNN sequence, so it stays literal.
                        if (foundTilde)
                        {
                            src2 = src2 + '~';
                        }
                    }
                }
                else
                    src2 = src2 + t;
            }           
            return src2;
        }
        
        private void fillBitmap(int[][] bm, int[] wdVArray)
        {

            // Unpacks the byte-packed symbol into one int per module. Each row starts on a fresh
            // byte, most significant bit first. Example: with 19 columns, a row uses 3 bytes, and
            // the last byte gives only its top 3 bits to x = 16..18.
            int wd = 0;

            int mask = 0;

            ////start the loops
            int wc = 0;
            for (int y = 0; y < rows; y++)
            {
                for (int x = 0; x < cols; x++)
                {
                    // every row starts on a new byte
                    if (x % 8 == 0)
                    {
                        wd = wdVArray[wc++];
                        mask = 0x80;
                    }
                    if (x < cols)
                    {
                        if ((wd & mask) != 0)
                        {
                            bm[y][x] = 0x1;
                        }
                        else
                        {
                            bm[y][x] = 0x0;
                        }
                        mask >>= 1;
                    }
                }
            }
        }     
        private int[] buildCodewords(int buildBits, int byteCheck)
        {
            // Chooses the layout, encodes msg and fills the packed bitmap. It returns ((cols + 7)
            // / 8) * rows bytes, or an empty array when nothing fits even at ecl 99, or when
            // buildBits is 0 (layout only). ecl is raised temporarily while searching for a fit
            // and restored before returning.
            boolean         done;
            int             dt = 1;
            int[]           packedBitmap;
            String          sep = " ";

            int oldecl = ecl;

            ////compute paths
            for (int i = 0; i < sah.length; i++)
                sah[i] = '\0';


  		    // ecl 300 skips path finding entirely: dt stays 1 and setupLayout builds the fixed
  		    // special case symbol.
  		    if (ecl != 300)    // 300 selects the special case symbol
            {
	            xin = 0; //index
	            // The first pass uses an unbounded bit limit, only to estimate the data bits
	            // (ndata) that setupLayout sizes against.
	            dt = computePaths(20000);
	        }


	        ////set up the matrix
	        done = dt != 0;
	        while (done)
	        {
		        done = false;
		        // Returns the packed byte count of the chosen layout, or 0 when no layer count
		        // holds the data.
		        dt = setupLayout();

		        if (dt != 0 && nlayers != 0)
                {
                    for (int i = 0; i < sah.length; i++)
                        sah[i] = '\0';
			        
			        if (numOfSym > 1)
			        {
				        // a message append is framed by spaces
                        if (msgApp.length() != 0)
                        {
                            for (int i = 0; i < sah.length; i++)
                            {                                
                                if (sah[i] == '\0')
                                {  
                                    System.arraycopy(sep.toCharArray(), 0, sah, i, sep.length());
                                    break;
                                }
                            }
                            for (int i = 0; i < sah.length; i++)
                            {                               
                                if (sah[i] == '\0')
                                {      
                                    System.arraycopy(msgApp.toCharArray(), 0, sah, i, msgApp.length());
                                    break;
                                }
                            }
                            for (int i = 0; i < sah.length; i++)
                            {                               
                                if (sah[i] == '\0')
                                {      
                                    System.arraycopy(sep.toCharArray(), 0, sah, i, sep.length());
                                    break;
                                }
                            }
				        }

                        // Structured append: part letter and symbol count letter
                        String header = "A" + (char)('A' + numOfSym - 1);
                        // The header is the part letter followed by 'A' + (numOfSym - 1). Example:
                        // 3 symbols give "AC" for the first part.
                        for (int i = 0; i < sah.length; i++)
                        {
                            if (sah[i] == '\0')
                            {     
                                System.arraycopy(header.toCharArray(), 0, sah, i, header.length());
                                break;
                            }
                        }
			        }

                    // nwords is a bit count at this point. It is divided into words for the trial
                    // encode and restored afterwards, because the outer loop may call setupLayout
                    // again. Word size and field follow the layer count: up to 2 layers use 6-bit
                    // words in GF(64), up to 8 use 8-bit words in GF(256), up to 22 use 10-bit
                    // words in GF(1024), and more use 12-bit words in GF(4096).
                    int oldnwords = nwords;

			        ////set up the parameters for the GF
			        if      (nlayers <= 2) { nwords /= 6; gfield = 64;   ppoly = 0x43;  }
			        else if (nlayers <= 8) { nwords /= 8; gfield = 256;  ppoly = 0x12D; }
			        else if (nlayers <= 22){ nwords /= 10;gfield = 1024; ppoly = 0x409; }
			        else                   { nwords /= 12;gfield = 4096; ppoly = 0x1069;}
                    done = true;

			        while (done)
			        {
				        done = false;
                        xin = 0; //index

				        //first do all symbols but the last
                        if (numOfSym > 1)
                        {
                            // Every symbol but the last is limited to symmax bits. Each encodeData
                            // advances xin past that symbol's characters, so the next computePaths
                            // continues from there.
                            for (int s = 1; dt != 0 && s < numOfSym; s++)
                            {
                                computePaths(symmax);
                                encodeData();

                                // Fewer than 2 words left for checks counts as not fitting.
                                if (ncheck < 2)
                                    dt = 0;
                            }
                            //Now calculate the remainder
                            if (dt != 0)
                            {
                                computePaths(20000);
                            }
                        }

				        ////encode the data
				        if (dt != 0)
				        {
					        ////generate codewords
                            encodeData();

					        ////check for overflow
                            if (ncheck < 2)
					        {
						        //check if we can adjust to fit some parts
						        if ((ecl >= 100) && (numOfSym > 1))
						        {
							        // For a forced layout split over several symbols, the
							        // per-symbol bit limit is raised by one and the trial is
							        // repeated.
							        symmax++;
							        done = true;
						        }
						        else
							        dt = 0;
					        }
				        }
			        }
                    // nwords goes back to bits so the division below, or a new setupLayout, starts
                    // from the bit count.
                    nwords = oldnwords;
		        }
		        ////raise the error correction level until the data fits
		        if (dt == 0 && ecl < 99)
		        {
			        // The first retry from the default (0) jumps to 24 %; after that ecl grows by
			        // 1 up to 99.
			        if (ecl != 0)
				        ecl++;
			        else ecl = 24;
			        done = true;
		        }
	        }
	

	        // Sized from the last setupLayout result, so it matches rows and cols.
	        packedBitmap = new int[dt];
	        if (dt == 0 || buildBits == 0)
            {
                ecl = oldecl;
                return packedBitmap;
            }

	        ////layers is zero for the special case
	        if (nlayers != 0)
	        {
                for (int i = 0; i < sah.length; i++)
                    sah[i] = '\0';

                // The header is rebuilt from scratch so the part letter starts again at the first
                // letter for the real encode.
		        if (numOfSym > 1)
		        {
                    if (msgApp.length() != 0)
                    {
					    for (int i = 0; i < sah.length; i++)
                        {                                
                            if (sah[i] == '\0')
                            {  
                                System.arraycopy(sep.toCharArray(), 0, sah, i, sep.length());
                                break;
                            }
                        }
                        for (int i = 0; i < sah.length; i++)
                        {                               
                            if (sah[i] == '\0')
                            {      
                                System.arraycopy(msgApp.toCharArray(), 0, sah, i, msgApp.length());
                                break;
                            }
                        }
                        for (int i = 0; i < sah.length; i++)
                        {                               
                            if (sah[i] == '\0')
                            {      
                                System.arraycopy(sep.toCharArray(), 0, sah, i, sep.length());
                                break;
                            }
                        }
				    }
                    // Structured append: part letter and symbol count letter
                    String header = "A" + (char)('A' + numOfSym - 1);
                    for (int i = 0; i < sah.length; i++)
                    {
                        if (sah[i] == '\0')
                        {     
                            System.arraycopy(header.toCharArray(), 0, sah, i, header.length());
                            break;
                        }
                    }
		        }
		
		        //setup the parameters for the GF
		        if      (nlayers <= 2) { 
				        // This converts bits to words. Example: a 2-layer compact symbol has 240
				        // bits, giving 40 six-bit words.
				        nwords /= 6; 
				        gfield = 64; 
				        ppoly = 0x43;  }
		        else if (nlayers <= 8) { 
				        nwords /= 8; 
				        gfield = 256; 
				        ppoly = 0x12D; }
		        else if (nlayers <= 22){
				        nwords /= 10;
				        gfield = 1024;
				        ppoly = 0x409; }
		        else                   {
				        nwords /= 12; 
				        gfield = 4096;  
				        ppoly = 0x1069;}
		
		        ////encode the data
		        xin = 0; //index	
		        if (numOfSym > 1)
		        {
			        for (int s = 1; s < numOfSym; s++)
			        {
				        // The same sequence as the trial pass, but each symbol is now drawn,
				        // shifted right one symbol width plus a gap column.
				        computePaths(symmax);
				        // Encode the data
				        encodeData();
				        //calculate valid solution
				        if (generateChecks() != 0)
				        {
					        //generate the bitmap
					        drawSymbol(packedBitmap);
					        //update the centers for the next symbol
					        centerx += rows + 1;
					        ////increment the part letter
					        for (int k = 0; k < sah.length; k++)
					        {
						        if (sah[k] == '\0')
						        {
							        // The part letter sits two chars before the terminating NUL,
							        // since the header's two letters are always last.
							        sah[k - 2]++;
							        break;
						        }
					        }
				        } 
			        }
                    //now calculate the remainder
                    computePaths(20000);
		        }
		
		        //encode the data
		        encodeData();
		        //calculate valid solution
		        dt = generateChecks();
	        }

	        ////generate the bitmap
	        if (dt != 0)
		        drawSymbol(packedBitmap);	

	        // ecl may have been raised while searching for a fit; the caller's value is put back.
	        ecl = oldecl;
	        return packedBitmap;
        }
        /**
         * Finds the cheapest sequence of mode latches, shifts and character counts for the input,
         * by dynamic programming over the six modes. It stops once the current best path would
         * exceed maxdat bits. The path is stored in bpat and its bit cost in ndata, and xin is
         * rewound to where it started. Returns 0 when the path outgrows bpat or an invalid escape
         * is met, otherwise 1.
         */
        private int computePaths(int maxdat)
        {
            int dt = 0;
            // SCORE[i][j] is the bit cost of latching from mode i to mode j. Example: upper to
            // digit costs one 5-bit code, and lower to upper costs 10 bits (mixed, then upper).
            // Leaving binary costs nothing, since binary ends after its count.
            int[][] SCORE = {
		                    {0, 5, 5,10, 5,10},
		                    {10,0, 5,10, 5,10},
		                    { 5,5, 0, 5,10,10},
		                    { 5,10,10,0, 10,15},
		                    { 4, 9, 9,14, 0,14},
		                    { 0, 0, 0, 0, 0, 0}
	                };	

            // bits per char in UPPER, lower, MIXED, punct, DIGIT, BINARY
            int[] ESCAPE_LENGTH = {5, 5, 5, 5, 4, 8};
	        // encodeData must re-read the same characters, so the start position is saved and
	        // restored at the end.
	        int savepoint = xin;


	        //init scores
	        xsa = 0;
	        for (int p = 0; p < 6; p++)
	        {
		        // 30000 marks a mode as unreachable until a latch reaches it. Only upper is
		        // reachable at the start.
		        len[p] = 30000;
		        pat[p] = "";
		        fpat[p] = "";
		        ndat[p] = 0;
	        }
	        len[0] = 0;
	        // backto is the mode a binary run returns to: upper, lower or mixed if binary was
	        // entered from there, otherwise upper.
	        backto = 1;
	        int inputMode = 0;

	        //gather the source string while the max length is not yet exceeded
	        while (len[inputMode] < maxdat && (dt = nextSymbol()) >= 0)
	        {
			        // When a binary run is cheaper than the mode it returns to, the path in that
			        // mode is replaced by the binary path at no extra cost.
			        if (len[5] < len[backto]) { ext(5, backto); len[backto] = len[5] + SCORE[5][backto]; }

			        for (int i = 0; i < 5; i++)
				        for (int j = 0; j < 6; j++)
					        if (len[j] > len[i] + SCORE[i][j]) 
						    {
							    ext(i,j);
							    len[j] = len[i] + SCORE[i][j];
							    // Binary entered from punct or digit returns to upper.
							    if (j == 5) backto = (i <= 2 ? i : 0);
						    }	         

			        //Update paths for escape sequences
			        for (int i = 0; i < 6; i++)
				        flen[i] = 30000;

			        // high counts the extra bits of an ESC-digit sequence; it is added to the
			        // punct shift costs below.
			        int high = 0;
			        for (int i = 0; i < 6; i++)
			        {
				        // A zero code means the character cannot be written in mode i, so that
				        // mode stays at 30000 for this step.
				        int ec = lookupCode(dt, i);
				        if (ec != 0)
				        {
							    fpat[i] = pat[i];
							    fndat[i] = ndat[i] + 1;
							    // Staying in the mode costs one character of that mode's width,
							    // for example 4 bits in digit and 8 in binary.
							    flen[i] = len[i] + ESCAPE_LENGTH[i];

							    //a long binary run needs an extended count
							    if (i == 5 && fndat[5] == 32) flen[5] += 11;

							    // Punct code 257 is the ESC-digit sequence: 3 bits of digit count
							    // plus 4 bits per digit, and the digits are consumed here.
							    if (ec == 257)
							    {
								    flen[i] += 3;
                                    high = 3;
								    int blocks = nextSymbol()-'0';
								    if (blocks > 0 && blocks < 8)
								    {
									    for (; blocks > 0; blocks--)
									    {
										    flen[i] += 4;
										    high += 4;
										    nextSymbol();
									    }
								    }
							    }
	                        else if (ec > 257) 
							    {
								    // Codes above 257 stand for two characters, so the cost and
								    // the pending count both double.
								    flen[i] += ESCAPE_LENGTH[i];
								    fndat[i]++;

								    //a long binary run needs an extended count
								    if (i == 5 && fndat[5] == 32) flen[5] += 11;			    
							    }
				        }
			        }
	
			        //update upper and punct pats
			        int u = lookupCode(dt, 0);
			        if (u != 0)
			        {
			            // An upper-case character can be reached with a one-character shift: from
			            // lower it costs 5 + 5 bits, from digit 4 + 5.
			            if (flen[1] > len[1] + 10) { markPath(1, "u", 10); }
						if (flen[4] > len[4] +  9) { markPath(4, "u", 9); }
			        }
			        int p = lookupCode(dt, 3);
			        if (p != 0)
			        {
						// A punct character can be reached with a shift from upper, lower, mixed
						// (5 + 5) or digit (4 + 5), plus any ESC-digit bits.
						for (int i = 0; i < 3; i++)
							if (flen[i] > len[i] + 10 + high) { markPath(i, "p", 10 + high); }
						if (flen[4] > len[4] +  9 + high) { markPath(4, "p", 9 + high); }
			        }

	                ////Update path information
			        ////find the lowest cost, it is now the current mode
			        inputMode = 0;
			        // The cheapest mode after this character becomes the mode the loop condition
			        // checks against maxdat.
			        for (int p2 = 0; p2 < 6; p2++)
			        {
				        len[p2] = flen[p2];
				        if (len[p2] < len[inputMode]) inputMode = p2;
			            ndat[p2] = fndat[p2];
			        	pat[p2] = fpat[p2];

					    //return if the string is too long
                        if (pat[p2].length() > 2044)
				        {
					        // Beyond 2044 chars the path could not be copied into bpat with its
					        // terminator.
					        return 0;
				        }
            		}
            }
            ////check if an invalid escape sequence stopped the input
            if (dt == -2) return 0;

            ////add on the pending count if necessary
            if (ndat[inputMode] != 0)
            {
                // The pending character count is closed off. Example: a path "D" with 12 digits
                // pending becomes "D12".
                pat[inputMode] = pat[inputMode] + ndat[inputMode];
            }
            char[] temp = pat[inputMode].toCharArray();

            for (int i=0; i < bpat.length; i++)
                bpat[i] = '\0';

            System.arraycopy(temp, 0, bpat, 0, temp.length);
            ndata = len[inputMode];
            // Only the path is kept from this pass; encodeData reads the characters again from
            // here.
            xin = savepoint;
            return 1;
        }

        /**
         * Returns the next input symbol: header chars first, then msg. ". ", ", ", ": " and CR LF
         * are returned as single values 256..259, and a valid ESC-digit sequence as 260. Returns
         * -1 at the end of input or for an invalid header escape, and -2 for an invalid escape in
         * msg.
         */
        private int nextSymbol()
        {
            int _char;
            if (sah[xsa] != '\0')
            {
                _char = sah[xsa++];

                // Pairs are merged so modes that have a code for the whole pair can use it.
                if (_char == '\r'   ) if (sah[xsa] == '\n')   { xsa++; _char = 256; }
                if (_char == '.'    ) if (sah[xsa] == ' ' )   { xsa++; _char = 257; }
                if (_char == ','    ) if (sah[xsa] == ' ' )   { xsa++; _char = 258; }
                if (_char == ':'    ) if (sah[xsa] == ' ' )   { xsa++; _char = 259; }
              
                // In the header, escapes are only recognised when flags is exactly 1.
                if (flags == 1)
                {
                    if (_char == 27) 
                    {
                        switch (msg.charAt(xin)) 
					    {
						    //  Special case escape sequences
						    case 27:   xin++;       break;
						    case '1': case '2': case '3': case '4': case '5': case '6':
							// ESC followed by n (1..6) must have n more digits after the n;
							// otherwise l is set to 10 to mark failure. The digits are left in
							// place for the caller to read.
							int l=1; for (l=1; l <= msg.charAt(xin)-'0'; l++) if (msg.charAt(xin+l) < '0' || msg.charAt(xin+l) > '9') l = 10;
							if (l < 10) _char = 260; 
							else	    _char = -1;
						    break;
						    case '0':  _char = 260;   break;
						    default:   _char = -1;  
					    } 
                    }                    
                }
            }
            else if (xin < msg.length())
            {
                _char = msg.charAt(xin++);
                // A pair can only form when another character follows.
                if (xin < msg.length()) 
                {
                    if (_char=='\r'   ) if (msg.charAt(xin)=='\n')   { xin++; _char = 256; }
                    if (_char=='.'    ) if (msg.charAt(xin)==' ' )   { xin++; _char = 257; }
                    if (_char==','    ) if (msg.charAt(xin)==' ' )   { xin++; _char = 258; }
                    if (_char==':'    ) if (msg.charAt(xin)==' ' )   { xin++; _char = 259; }

                    if (flags != 0)
                    {                      
                        if (_char == 27) 
                        {
                                switch (msg.charAt(xin)) 
                                {
                                                //  Special case escape sequences
                                        case 27:   xin++;       break;
                                        case '1': case '2': case '3': case '4': case '5': case '6':
                                        int l=1; for (l=1; l <= msg.charAt(xin)-'0'; l++) if (msg.charAt(xin+l) < '0' || msg.charAt(xin+l) > '9') l = 10;
                                        if (l < 10) _char = 260; 
                                        else	    _char = -2;
                                        break;
                                        case '0':  _char = 260;   break;
                                        default:   _char = -2;  
                                } 
                        }                  
                    }
                }
            }
            else
                _char = -1;
            return _char;
        }
        /**
         * Returns one more than the character's value in the given mode, so that 0 can mean "not
         * available". Values above 257 pack two characters: the low bits hold the first value + 1
         * and the bits above 8 hold the second + 1.
         */
        private int lookupCode(int symbol, int mode)
        {
            ////find the symbol code position
            {
                switch (mode)
                {
                    case 0:
                        {
                            // Example: ' ' returns 2 and is written as 1; 'A' returns 3 and is
                            // written as 2.
                            if (symbol == ' ') return 2;
                            if (symbol >= 'A' && symbol <= 'Z') return symbol - 'A' + 3;
                            break;
                        }
                    case 1:
                        {
                            if (symbol == ' ') return 2;
                            if (symbol >= 'a' && symbol <= 'z') return symbol - 'a' + 3;
                            break;
                        }
                    case 2:
                        {
                            if (symbol == ' ') return 2;
                            if (symbol >=  1 && symbol <= 13) return symbol -  1 + 3;
                            if (symbol >= 27 && symbol <= 31) return symbol - 27 + 16;
                            if (symbol == '@' ) return 21; if (symbol == '\\') return 22;
                            if (symbol >= '^' && symbol <= '`') return symbol - '^' + 23;
                            if (symbol == '|' ) return 26; if (symbol == '~' ) return 27;
                            // CR LF returns 3087: the low 5 bits of 3086 give 14 (CR), and 3087 >>
                            // 8 = 12 gives 11 (LF).
                            if (symbol == 127 ) return 28; if (symbol == 256 ) return 3087;
                            break;
                        }
                    case 3:
                        {
                            // 260 returns 257, which is written as 0 in 5 bits and followed by the
                            // digit count.
                            if (symbol == 260) return 257; if (symbol == '\r') return 2;
                            if (symbol >= 256 && symbol <= 259) return symbol - 256 + 3;
                            if (symbol >= '!' && symbol <= '/') return symbol -  '!' +  7;
                            if (symbol >= ':' && symbol <= '?') return symbol -  ':' + 22;
                            if (symbol == '[') return 28; if (symbol == ']') return 29;
                            if (symbol == '{') return 30; if (symbol == '}') return 31;
                            break;
                        }
                    case 4:
                        {
                            if (symbol == ' ') return 2;
                            if (symbol >= '0' && symbol <= '9') return symbol - '0' + 3;
                            if (symbol == ',') return 13; if (symbol == '.') return 14;
                            if (symbol == 257) return 526;				 // ". " pair
                            if (symbol == 258) return 525;		         // ", " pair
                            break;
                        }
                    case 5:
                        {
                            // Any byte value fits in binary as itself.
                            if (symbol < 256) return symbol + 1;
                            if (symbol == 256) return 2830;			 // CR LF 256+3+2571
                            if (symbol == 257) return 8495;				 // ". " pair
                            if (symbol == 258) return 8493;				 // ", " pair
                            if (symbol == 259) return 8507;				 // ": " pair
                            break;
                        }
                }
            }
            return 0;
        }
        private void ext(int w, int v)
        {
            // Extends mode v's path from mode w: w's path, its pending count closed off, then the
            // latch letters from w to v. The new mode starts with no pending characters.
            String[][] ESCAPE_CODE=
                        {
                            {"",  "L", "M","MP","D","B"},     // from upper case
                            {"MU", "",  "M","MP","D","B"},    // from lower case
                            {"U", "L", "","P","UD","B"},      // from mixed case
                            {"U","UL","UM", "","UD","UB"},    // from punct
                            {"U","UL","UM","UMP", "","UB"},   // from digit
                            {"U", "L", "M", "P","D",  ""}     // from binary
                        };

            pat[v] = pat[w];

            if (ndat[w] != 0)
            {       
                pat[v] = pat[v] + ndat[w];               
            }

            pat[v] = pat[v] + ESCAPE_CODE[w][v];
            ndat[v] = 0;                   
        }

        ////*****************************************************************************************************************************//
        ////* markPath                                                                                                                  *//
        ////*****************************************************************************************************************************//
        private void markPath(int p, String e, int n)
        {
            // Like ext, but appends a one-character shift ("u" or "p"), so the path stays in mode
            // p with n bits added.
            fpat[p] = pat[p];

            if (ndat[p] != 0)            
                fpat[p] = fpat[p] + ndat[p];
                

            fpat[p] = fpat[p] + e;
            fndat[p] = 0;

            flen[p] = len[p] + n; 
        }
        private static int roundDownWords(int n)
        {
            // Word size follows the total bit count and gives the largest whole-word count that
            // fits. Example: 500 bits use 8-bit words, giving 496.
            int bits;
            if (n <= 382) bits = 6;
            else if (n <= 2046) bits = 8;
            else if (n <= 10234) bits = 10;
            else bits = 12;
            return n - n % bits;  // Round back down to word boundary
        }
        private int setupLayout()
        {
            // Picks the smallest layer count that holds the data plus the requested check share,
            // and sets rows, cols and the center. ndata is in bits here. Returns the packed byte
            // count ((cols + 7) / 8) * rows, or 0 when nothing fits.
            if (numOfSym > 1)
            {
                // For split data, each symbol gets an even share plus 20 bits, plus room for the
                // message append header.
                ndata = (ndata/numOfSym) + 20;                                                                  // Estimated word count
                if (msgApp.length() != 0) ndata += (10 + 5*(msgApp.length()));  // Include message append

                symmax = ndata - 10;                                                                        // Max symbol word count (for path length)
            }

            nwords = 0;
            nlayers = 0;
            core = 0;
            // ecl below 100 sizes by data and check share. 101..104 force a compact symbol with
            // ecl - 100 layers, 201..232 a full symbol with ecl - 200 layers, and 300 the fixed
            // special case with 7 words and no layers.
            if (ecl < 100)
            {
                int fwd;
                // Example with ecl 0 and 100 data bits: (100 + 18) / 0.77 gives 153 bits. With ecl
                // 25 and 150 bits: 150 + ceil(3750 / 75) = 200.
                if (ecl==0) fwd = (int) ((ndata + 18) / 0.77);		                                        // default full size
                else        fwd = ndata + ((ecl *ndata + 100 - ecl - 1)/(100 - ecl));				    // Minimum words required with ecl% error codewords   

	            // Compact is used while it holds up to 608 bits. With reader initialization it is
	            // only allowed when one compact layer (102 bits) is enough.
	            if ((!readerInit && ndata <= 512 && fwd <= 608) || fwd <= 102) // compact symbol when the data fits
                {
                    // Layer n of a compact symbol adds (n + 2) * 32 + 8 bits. Example: 1 layer
                    // gives 104 bits, which round down to 102 (17 six-bit words).
                    do
                    {		            
                        ////create N-extra layers
                        nlayers++;
                        ////get (data + check) bits
                        nwords +=  (nlayers + 2)*32 + 8; 
                    } while (roundDownWords(nwords) < fwd);  
                }
                else
                {
                    // Layer n of a full symbol adds (n + 3) * 32 bits. Example: 1 layer gives 128
                    // bits, which round down to 126 (21 six-bit words).
                    do
                    {
                        //create N-extra layers
                        nlayers++;
                        //get (data + check) bits
                        nwords += (nlayers + 3) * 32;
                    } while (roundDownWords(nwords) < fwd);
                     // full symbol allows 32 layers, 22 with reader initialization
                     if (!readerInit && nlayers <= 32 || nlayers <= 22) core = 1;              
                     else		                nwords = 0;  
                }
            }
            else
            {
                ////restricted layer arrangements
                if      (ecl >= 101 && ecl <= 104)  { core = 0; nlayers = ecl - 100; } 
                else if (ecl >= 201 && ecl <= 232)  { core = 1; nlayers = ecl - 200; } 
                else if (ecl ==300)                 { numOfSym = 1; nwords = 7; }

                // reader initialization limits the layer count
                if (readerInit && (core == 0 && nlayers > 1 || nlayers > 22)) nlayers = 0;

                // layer
                if (nlayers != 0)
                {
                    // With a forced layer count, capacity is summed the same way; nwords becomes 0
                    // if the data does not fit.
                    for (int i = 1; i <= nlayers; i++)  
                    {
                        if (core != 0) nwords += (i+3)* 32;         // core
                        else	      nwords += (i+2)*32 + 8;	// compact
                    }

                    // there are not enough words in nlayers for the required data
                    if (roundDownWords(nwords) < ndata) nwords = 0;
                }
            }

            ////calculate the mapping matrix
            if (nwords != 0)
            {
                // Example: a 1-layer compact symbol is 15 modules wide and a 1-layer full symbol
                // is 19.
                if (core == 0)  
                    rows = 11 + (nlayers << 2);
                else  
                {
                    rows = 15 + 4 * nlayers;
                    // Full symbols add two rows for every 15 rows from the center outward, for the
                    // reference grid. Example: 5 layers give 35 + 2 = 37.
                    rows += 2 * ((rows - 2) / (30));
                }

                // Symbols sit side by side with one blank column between them. Example: rows 15
                // and 3 symbols give 47 columns.
                cols = rows * numOfSym + numOfSym -1;
                //Center the barcode in (x, y);
                centerx = centery = rows >> 1; 
            }

            // Example: 19 columns need 3 bytes per row, so 19 rows give 57 bytes.
            int byteCount = 0;
            if (nwords != 0)    
                byteCount = (((cols + 7) >> 3) * rows);              
            
            
            return byteCount;
        }
        void pushBits(int k, int value)
        {
	        // Appends the low k bits of value, most significant first. word[ndata] carries a
	        // leading 1 above its bits until the word is complete.
	        while (k-- != 0)
	        {           	           	            
                word[ndata] = (word[ndata] << 1) + (value >> k) % 2;         // Add next bit
		
                // Once that leading 1 reaches gfield, the word is complete. It is removed, and the
                // next word starts with a fresh leading 1.
                if (word[ndata] >= gfield)	{ word[ndata] -= gfield; word[++ndata] = 1; } // Start the next word
                // stuff a bit when a word would be all zeros or all ones
		        if (word[ndata] == gfield / 2)	{ word[ndata] = 1; word[++ndata] = 1; }
		        // Bit stuffing, shown with 6-bit words: after 5 zero bits (value 32 with the
		        // marker) the word is closed as 000001; after 5 one bits (63) it is closed as
		        // 111110. No word is ever all zeros or all ones.
		        if (word[ndata] == gfield - 1)	{ word[ndata] = gfield - 2; word[++ndata] = 1; }
	        }
        }

        private int encodeEscape(int m)                   // Encode escape and subsequent char
        {
         	// Writes the next input symbol in mode m. Code 257 is followed by its 3-bit digit
         	// count and the digits. Returns 1 when a two-character code was written, so callers
         	// advance their count by two.
         	int     code;          
            int[]   escl = {5, 5, 5, 5, 4, 8}; // Bits for UPPER, lower, MIXED, punct, DIGIT, BINARY

	        code = lookupCode(nextSymbol(), m);
            if (code > 0) pushBits(escl[m], code - 1);                  // Output escape sequence

	        if (code == 257)		                                     // Use punct, digcnt used for words
	        {
  		        // The digit count is read straight from the input, as the next character minus
  		        // '0'.
  		        int digcnt = nextSymbol() - '0';                            // Get digit count
  		        pushBits(3, digcnt);                                    // Output digit count
  		        if (digcnt > 0 && digcnt < 8)
  		        {
			        for (; digcnt > 0 ; --digcnt)
			        {
				        int lookup = lookupCode(nextSymbol(), 4);
				        if (lookup > 0) pushBits(4, lookup - 1);			// Output digit
			        }
  		        }
        	}
            else if (code > 257)
	        {
		        // Character from different trio
		        pushBits(escl[m], (code >> 8) - 1);
		        return 1;
	        }
	        return 0;
        }

        private int readCount()
        {
            // Decimal digits in the path are returned as count + 0x100, so a count never clashes
            // with a mode letter. Example: "12" returns 268.
            int     i = bpat[pix++];
            if ( i >= '0' && i <= '9')
            {
                i -= '0';
                while (bpat[pix] >= '0' && bpat[pix] <= '9') 
		        {	        		
			        i *= 10;
                    i += (bpat[pix++] - '0');
		        }
		        i += 0x100;    // counts are returned above the character range
	        }
        	return i;
        }
        void encodeData()
        {                                           // Read input data and collect into words	
	        // Converts the path in bpat and the input into words in word[0..ndata-1], then sets
	        // ncheck to the words left for checks. The modes and counts must follow computePaths
	        // exactly, because the layout was sized from its cost.
	        int         m;
            int         i;

	        xsa = 0;
	        ndata = 0;	

            pix = 0;
	        m = 0;


	        // The marker bit for pushBits' first word.
	        word[0] = 1;                                                  // place a code word at beginning
	        if (numOfSym > 1) // Handle structured append
	        {
               // Code 29 latches upper to mixed and code 29 again latches mixed back to upper.
               // This is how the header starts, and the mode stays upper as the path assumes.
               pushBits(5, 29);
               pushBits(5, 29);
	        }    
	        do
	        {
		        i = readCount();                                    // Read next count field	           
                if (i == 0) continue;                               // zero count fields dropped

 		        switch (m)
 		        {
                    case 0:                                         // UPPER CASE (default)
                        if (i < 256)
                        {
                            if (i == 'p')      // punct shift
                            {
                                pushBits(5, 0);
                                encodeEscape(3);                        // Output the escape and next char			
                            }  
                            if (i == 'L')                                       // switch to lower		
                            {                    
                                pushBits(5, 28);
                                m = 1;
                            }

                            if (i == 'M')                                      // M or D go to mixed or digit	                            
                            {
                                pushBits(5, 29);
                                m = 2;
                            }

                            if (i == 'D')                                        
                            {
                                pushBits(5, 30);
                                m = 4;
                            }

                            if (i == 'B')                                  // switch to binary gp	
                            {
                                pushBits(5, 31);
                                m = 5;
                            }
                            break;
                        }
                        // A count field writes that many upper-case characters. Two-character
                        // codes advance the counter by an extra step.
                        int sb1 = 256;                                                    // or process char as UPPER
                        for (; sb1 < i; sb1++)             
                        {                                            
                            sb1+= encodeEscape(0);
                        }
                        break;
                    case 1:                                     // lower CASE
                        if (i < 256){

                            if (i == 'p')                       // punct shift
                            {                            
                                pushBits(5, 0);
                                encodeEscape(3);                        // Output the escape and next char
                            }
                            
				            if (i == 'u')                           // Upper shift
                            {                            
                                pushBits(5, 28);
                                encodeEscape(0);
                            }

				            if (i == 'M')	  // M or D go to mixed or digit
                            {
                                pushBits(5, 29);
                                m = 2;
                            }

				            if (i == 'D')
                            {
                                pushBits(5, 30);
                                m = 4;
                            }

                            if (i == 'B')	  // switch to binary gp
                            {
                                pushBits(5, 31);
                                m = 5;
                            }
                            break;
                        }
                        for (int sb = 256; sb < i;)	// or process char as lower
                        {                                            
                            sb+=encodeEscape(1);	// Output char and keep count			
                            sb++;
                        }
                        break;
                    case 2:                              // MIXED CASE
                        if (i < 256)
                        {
                            if (i == 'p')         // punct shift                            
                            {
                                pushBits(5, 0);
                                encodeEscape(3);                 // Output the escape and next char
                            }         
                            if (i == 'L')                                    // return to lower case
                            {                            
                                pushBits(5, 28);
                                m = 1;
                            } 
                                
                            if (i == 'U')									// switch to upper
                            {                            
                                pushBits(5, 29);
                                m = 0;
                            }

				            if (i == 'P')
                            {
                                pushBits(5, 30);
                                m = 3;
                            }
				
				            if (i == 'B')	// switch to binary gp
                            {
                                pushBits(5, 31);
                                m = 5; 
                            }
                            break;
                        }

                        for (int sb = 256; sb < i; )	// or process char as mixed
                        {
                            sb+=encodeEscape(2);
                            sb++;
                        }
                        break;
                    case 3:
                        if (i < 256)
                        {
                            if (i == 'U')	  // back to upper
                            {                            
                                pushBits(5, 31);
                                m = 0;
                            }            
                            break;
                        }
                        for (int sb = 256; sb < i;)	// or process char as punct
                        {
                            sb+=encodeEscape(3);
                            sb++;
                        }
                        break;
                    case 4:
                        if (i < 256) 
                        {                              
                            if (i == 'p') // punct shift                            
                            {                               
                                pushBits(4, 0);
                                encodeEscape(3);   // Output the escape and next char
                            }

                            if (i == 'U')	// switch to upper
                            {                            
                                pushBits(4, 14);
                                m = 0;
                            }

				            if (i == 'u')	// Upper shift
                            {                            
                                pushBits(4, 15);
                                encodeEscape(0);
                            }
                            break;
                        }
                        for (int sb = 256; sb < i; )	// or process char as digit
                        {
                            sb+=encodeEscape(4);	// Output digit, incrementing count
                            sb++;
                        }
                        break;
                    default:                                  // case = 5, BINARY MODE
                        if (i < 256)
                        {
                            if (i == 'U')	// then switch to upper
                            {                            
                                m = 0;
                            }	
                            if (i == 'L')            // switch to lower
                            {                            
                                m = 1;
                            }	
                            if (i == 'M')	// switch to mixed
                            {                            
                                m = 2;
                            }	 
	                        break;
                        }

				        // Binary writes its count before the bytes. Example: 40 bytes give 5 zero
				        // bits, then 9 in 11 bits.
				        int binaryCount = i - 0x100;	        // Get actual count
				        if (binaryCount < 32)
                        {          		// Output count field			
                            pushBits(5, binaryCount);
                        }
                        else
                        {
                            pushBits(5, 0);
                            pushBits(11, binaryCount - 31);     // 11-bit extended count
                        }

                        for (int sb = 0; sb < binaryCount; )
                        {
                            sb += encodeEscape(5);		// Output binary code
                            sb++;
                        }        

                        break;
                    }
            	}        	
            	while (bpat[pix] != '\0');        

	            //flush
            	while (word[ndata]>1) pushBits(1,1);

	            // After padding the last word with 1 bits, ndata counts whole words. The words
	            // left over hold the checks.
	            ncheck = nwords - ndata;        
        }
        private int gfMul(int a, int b, int gf)
        {
            // Multiplication through log tables. Zero has no logarithm, so it is handled first.
            if (a==0 || b==0) 
                return 0;       
            return alog[(log[a] + log[b]) % (gf - 1)];  
        }
        
        int generateChecks()
        {            
            // Reed-Solomon checks over GF(gfield) with reduction polynomial ppoly. The ncheck
            // check words are written after the ndata data words. The tables are rebuilt on every
            // call because drawSymbol switches to GF(16) for the mode message.
            int     i, j, k;            
            // One coefficient more than there are check words.
            int[]   poly = new int[ncheck + 1];
    
            //generate logarithm and exponent tables
            log[0] = 1 - gfield;
            // log[0] is a placeholder; gfMul returns before reading it.
            alog[0] = 1;
            for (i = 1; i < gfield; i++)
            {                
                // Each power doubles the last and reduces by ppoly once it overflows. Example in
                // GF(16) with 0x13: alog[4] = 16 ^ 0x13 = 3.
                alog[i] =  alog[i-1] * 2;                
                if (alog[i] >= gfield) alog[i] ^= ppoly;         
                log[alog[i]] = i;
            }

            for (i = 1; i <= ncheck; i++)  poly[i] = 0;
            poly[0] = 1;

            //generate check equation in polynomial form
            for (i = 1; i <= ncheck; i++)
            {
                // This builds the generator as the product of (x + alog[i]) for i = 1..ncheck.
                poly[i] = poly[i-1];
                for (j = i-1; j >= 1; j--)  poly[j] = poly[j-1] ^ gfMul(poly[j], alog[i], gfield);                
                poly[0] = gfMul(poly[0], alog[i], gfield);
            }

            //zero the check bytes
            for (i = ndata; i <= ndata+ncheck; i++) word[i] = 0;

            //generate the check bytes
            for (i=0; i<ndata; i++)
            {
                // The division runs as a shift register: word[ndata..ndata+ncheck-1] holds the
                // running remainder, and the zeroed word[ndata+ncheck] shifts in.
                k  = (word[ndata] ^ word[i]);
                for (j=0; j < ncheck; j++)
                {
                    word[ndata+j] = word[ndata+j+1] ^ (gfMul(k, poly[ncheck-j-1], gfield));
                }
            }
		
            return 1;
        }


        ////*****************************************************************************************************************************//
        ////* setModule                                                                                                                 *//
        ////*****************************************************************************************************************************//
        private void setModule(int x, int y, int[] bm)
        {
            // Sets one module in the packed bitmap, relative to the current symbol center, using
            // the same most-significant-bit-first layout that fillBitmap reads. Example: 15
            // columns with center 7: module (0,0) is byte 14, bit 0.
            bm [ ((centerx + x) / 8) + (((7 + cols) / 8) * (centery + y)) ] |= 1<< (7 - ((centerx + x) % 8));              
        }

        ////*****************************************************************************************************************************//
        ////* placeForward                                                                                                              *//
        ////*****************************************************************************************************************************//
        private void placeForward(int x, int y, int[] bm)
        {   

            // Walks word[idx] from bit 3 down to bit 0, then moves to the next word. It is only
            // used for the 4-bit mode message words.
            if ((word[idx] & bmsk) != 0)
                setModule(x, y, bm);

            ////update the loop vars
            if (bmsk > 1) 
                bmsk >>= 1;
            else     
            { 
                bmsk = 8; 
                idx++; 
            }
        }
    
        ////*****************************************************************************************************************************//
        ////* placeBackward                                                                                                             *//
        ////*****************************************************************************************************************************//
        private void placeBackward(int x, int y, int[] bm)
        {
            //point to the next byte
            if (idx >= 0)
            {   
		        //place in matrix
		        if ((word[idx] & bmsk) != 0) setModule(x,y, bm);
		        //update the loop vars
                if (bmsk < (gfield >> 1)) bmsk <<= 1;
                else               
                { 
                    // placeBackward walks each word from its lowest bit to its top bit and moves
                    // to the previous word. Since drawing starts at the last word, word 0 ends up
                    // in the outermost layer.
                    bmsk= 1; 
                    idx--; 
                }
            }
        }

        private void drawSymbol(int[] bm)
        {

            // Draws the finder, the orientation marks, the reference grid for full symbols, the
            // data spiral and the mode message into the packed bitmap bm. It changes word, ndata
            // and ncheck; gfield and ppoly are restored at the end.
            int     i, k;
            int     r, r1;
            int     layer;

	        int ai;
	        //draw the bulls eye
	        if (core != 0) ai = 7; else ai = 5;
	        // Rings at even radii up to 4 (compact) or 6 (full) form the bullseye.
	        for (i = 0; i < ai; i += 2)	
		        for (k = -i; k <= i; k++)	
                {
                    setModule( i,k, bm); 
                    setModule(-i,k, bm);
                    setModule( k,i, bm); 
                    setModule( k,-i, bm);
                }
            
            // orientation marks
            setModule( -ai,     -(ai - 1), bm);
            // Six dark modules at three corners just outside the bullseye mark orientation.
            setModule( -ai,     -ai, bm);
            setModule( -(ai - 1), -ai, bm);
            setModule( ai,    -ai, bm);
            setModule( ai,    -(ai - 1), bm);
            setModule( ai,     ai - 1, bm);

	        //draw the reference grid lines
	        if (core != 0)
	        {
		        // Dark modules every other position along lines at multiples of 16 from the
		        // center.
		        for (i = -(rows >> 2); i <= (rows >> 2); i++)
			        for (k = -(rows >> 2); k <= (rows >> 2); k++)
				        if ( i % 8 == 0 || k % 8 == 0)
					        setModule( ((2 * i)), (2 * k), bm);
	        }

	        // Placement starts from the lowest bit of the last word.
	        idx = nwords - 1;
	        bmsk = 1;

	        //draw the spiral, two modules per layer
	        r = ai;
	        // Each layer is two modules thick: r1 is the inner ring and r the outer. Example: for
	        // a compact symbol, the first layer uses radii 6 and 7.
	        for (layer = 0; layer < nlayers; layer++)
	        {
		        //move out one layer, skipping the reference grid lines
		        r1 = r + 1;
		        // Radii on the grid lines are skipped. Example: a full symbol whose previous layer
		        // ended at 15 uses 17 and 18 next.
		        if (core != 0 && ( ((r1) % 16)) == 0) r1++;
		        r = r1 + 1;
		        if (core != 0 && ( ((r) % 16)) == 0) r++;

		        //PLACETOP:
        		    for (i = 1 - r1; i <=  r ; i++) if (core==0 || i % 16 != 0) { placeBackward(i,-r1, bm); placeBackward(i,-r, bm); }

        		    //PLACERIGHT:
        		    for (i = 1 - r1; i <=  r; i++) if (core==0 || i % 16 != 0) { placeBackward( r1, i, bm); placeBackward( r, i, bm); }

        		    //PLACEBOTTOM:
        		    for (i =  r1- 1; i >= -r; i--) if (core==0 || i % 16 != 0) { placeBackward(i, r1, bm); placeBackward(i, r, bm); }

        		    //PLACELEFT:
        		    for (i =  r1- 1; i >= -r; i--) if (core==0 || i % 16 != 0) { placeBackward(-r1, i, bm); placeBackward(-r, i, bm); }
	        }	 

			// The mode message is coded in GF(16), so the data field is saved to restore
			// afterwards.
			int GF = gfield;
			int PP = ppoly;
            //draw the mode message
            if (core != 0)
            {
                // The full mode message is 4 words of 4 bits (5 bits of layers - 1, then 11 bits
                // of data words - 1) plus 6 check words: 40 modules.
                word[0] = (nlayers - 1) >> 1;
		        word[1] = ( 8*((nlayers -1) % 2) ) + ( (ndata -1) >> 8 );
		        word[2] = ((ndata -1) >> 4) & 0xF;
		        word[3] = (ndata -1) & 0xF;				
		        // Reader initialization sets the top bit of the data word count field.
		        if (readerInit) word [1] |= 4;
		        ndata = 4;
		        ncheck = 6;
		        gfield = 0x10;
		        ppoly = 0x13;
                generateChecks();				
			
		        bmsk = 8;
                idx=0;
		        // Five modules on each side of the center on each edge at radius 7. The center
		        // position is skipped because it lies on a grid line.
		        for(i=-5; i<0; i++)
			        placeForward(i,-7, bm);
		        for(i=1 ; i<6; i++)
			        placeForward(i, -7, bm);	

		        for(i=-5; i<0; i++)
			        placeForward(7, i, bm);
		        for(i=1 ; i<6; i++)
			        placeForward(7, i, bm);

		        for(i=5;  i>0; i--)
			        placeForward(i, 7, bm);
		        for(i=-1 ; i>-6; i--)
			        placeForward(i, 7, bm);	

		        for(i=5;  i>0; i--)
			        placeForward(-7, i, bm);
		        for(i=-1 ; i>-6; i--)
			        placeForward(-7, i, bm);		
	        }
            else
            {
				if (nlayers != 0)
				{
				    // The compact mode message is 2 words (2 bits of layers - 1, then 6 bits of
				    // data words - 1) plus 5 check words: 28 modules. Reader initialization sets
				    // the top bit of the 6-bit count.
				    word[0] = ((nlayers - 1) << 2) + ( (ndata -1) >> 4 );
				    word[1] = (ndata -1) & 0xF;
				    if (readerInit) word[0] |= 1<<1;
				}
                else
                {
                    // The special case symbol stores a number 0..255 from msg as two 4-bit words.
                    // msg must parse as an integer here, or this throws.
                    int value = Integer.parseInt(msg) % 256;
                    word[0]=(value / 16);
					word[1]=(value % 16); 
                }
		        ndata=2;
		        ncheck=5;
		        gfield = 0x10;
		        ppoly  = 0x13;
		
                generateChecks();
				//mask the mode message of the special case symbol
				if (nlayers == 0)
					for (i = 0; i < 7; i++)
						word[i] = word[i] ^ 10;

		        // Seven modules per side at radius 5, clockwise from the top.
		        bmsk = 8; 
		        idx = 0;

		        for(i=-3; i<=3; i++)	placeForward(i, -5, bm);
		        for(i=-3; i<=3; i++)    placeForward(5, i, bm);
		        for(i= 3; i>=-3;i--)	placeForward(i,  5, bm);
		        for(i= 3; i>=-3;i--)    placeForward(-5, i, bm);	
	        }
			// The data field is put back for the next symbol of a structured append.
			gfield = GF;
			ppoly = PP;
        }
    }
