package org.valletia.opt.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Vector;

import javax.swing.JComponent;

/**
*** Vertical bar meter panel
**/

public class VBarMeter
    extends VBox
{

    // ------------------------------------------------------------------------
    // ScaleFtn
    
    /**
    *** The scale interface passed to the meter to plot a scaled value.
    **/
    public static interface ScaleFtn {
        /**
         * Expected to map a raw value into 0..1; scaleValue clamps any result outside that range.
         */
        public double scale(double value);
    }
    
    // ------------------------------------------------------------------------
    // Color Constants
    
    public final static Color COLOR_GREEN       = new Color(0,129,0);
    public final static Color COLOR_YELLOW      = new Color(255,255,0);
    public final static Color COLOR_RED         = new Color(255,8,8);
    public final static Color COLOR_BACKGROUND  = new Color(197,194,197);
    public final static Color COLOR_VALUE       = Color.gray;
    public final static Color COLOR_NO_VALUE    = new Color(220,220,220);
    
    // ------------------------------------------------------------------------

    public final static int TICK_NONE   = 0;
    public final static int TICK_RIGHT  = 1;
    public final static int TICK_LEFT   = 2;
    
    // ------------------------------------------------------------------------

    private VMeterComponent meterView = null;
    
    // ------------------------------------------------------------------------
    
    private String vertTitle      = null;
    /**
     * Never null: setLabels replaces null with an empty array.
     */
    private String labels[]       = new String[0];

    private Color rangeGreen      = COLOR_GREEN;
    private Color rangeYellow     = COLOR_YELLOW;
    private Color rangeRed        = COLOR_RED;
    /**
     * Null until a range is set; getColorRange substitutes a single black range at 0.0.
     */
    private ColorRange colorRange[] = null;
    private int  meterWidth       = 23;   // Width of meter bar
    private int  lineWidth        = 3;    // Width of divider lines
    private int  tickWidth        = 2;    // Height of small tick lines
    private int  tickPos          = TICK_RIGHT; // Tick position: Right/Left/None
    private Font titleFont        = VBox.FONT_DIALOG_BOLD(17);
    private Font labelFont        = VBox.FONT_DIALOG_BOLD(14);
    
    private double value          = 0.0;
    private Color valueColor      = COLOR_VALUE;
    private Color noValueColor    = COLOR_NO_VALUE;
    
    private double scaleLow       = 0.0;
    private double scaleHigh      = 100.0;
    private ScaleFtn scaleFtn     = null;
    
    // ------------------------------------------------------------------------

    public VBarMeter()
    {
        this(null, null, false);
    }
    
    public VBarMeter(String title, String label, boolean bordered)
    {
        super(title, label, bordered);
        this.setBackground(COLOR_BACKGROUND);
        this.meterView = this.createComponent();
        super.setComponentListeners(this.meterView);
        this.setGBCX(0.5, 0, 1, 0, 0);
        this.setGBCY(0.5, 0, 1, 0, 0);
        this.add(this.meterView, this.getDefaultGBC());
    }

    // ------------------------------------------------------------------------

    protected VMeterComponent createComponent()
    {
        return new VMeterComponent();
    }
    
    public class VMeterComponent
        extends JComponent
    {
        protected void paintMeter(Graphics g, int x, int y)
        {
            FontMetrics fm = g.getFontMetrics(labelFont); // the labels are drawn in labelFont
            int h          = this.getHeight();
            int marginTop    = 0;
            int marginBottom = 0;
            int marginLeft   = getTitleWidth();
            int marginRight  = getLabelWidth();
            ColorRange cr[]  = getColorRange();
            
            // meter coordinates, relative to containing component's origin position
            int meterX      = x + marginLeft;
            int meterY      = y + marginTop;
            // The bottom lineWidth pixels stay free for the bottom border line.
            int meterHeight = (h - meterY) - lineWidth - marginBottom;
            // title coordinates, relative to containing component's origin position
            int titleX      = meterX - 5;
            // Title baseline sits at the bar's bottom; the text is later rotated -90 degrees so it
            // reads upward.
            int titleY      = meterY + meterHeight;

            // ticks
            int tickLength  = (int)Math.round(meterWidth * 0.4);    // Length of small ticks 
            int majorTickCount = getLabelCount();                   // Count of large ticks
            // Five steps per label gap, with every fifth tick a major one, e.g. 3 labels give 10
            // steps and 11 positions. With one label the count is 0, so pct below is NaN,
            // Math.round(NaN) is 0, and the only label lands at the bottom.
            int totalTickCount = (majorTickCount - 1) * 5;          // Count of ticks and small ticks

            // We use our own coordinates to begin with
            g.translate(meterX, meterY);
    
            // Base color
            g.setColor(noValueColor);
            g.fillRect(0, 0, meterWidth, meterHeight);
        
            // Value fill
            double plotValue = getScaledValue();
            if (plotValue > 0.0) {
                int valueWidth  = meterWidth;
                // Filled from the bottom up, e.g. value 0.5 on a 200 pixel bar gives 100 pixels.
                int valueHeight = (int)Math.round(plotValue * meterHeight);
                g.setColor(valueColor);
                // The fill starts at lineWidth, right of the left border. It is drawn before the
                // borders so they paint over its edges.
                g.fillRect(lineWidth, meterHeight - valueHeight, valueWidth, valueHeight);
            }
            
            // Top/bottom lines
            g.setColor(cr[ 0                      ].getColor());
            g.fillRect(0, meterHeight, meterWidth + lineWidth, lineWidth); // bottom
            g.setColor(cr[ cr.length - 1          ].getColor());
            g.fillRect(0, 0          , meterWidth            , lineWidth); // top
            
            // Outline and/or color range
            int lastY = meterHeight + lineWidth;
            // Side border segments: range r runs from the next range's percent (or the top) down
            // to where the previous segment ended. The first percent is never read, so segment 0
            // always reaches the bottom line. Example with ranges 0.0, 0.6, 0.85, meterHeight 200
            // and lineWidth 3: segments 80..203, 30..80 and 0..30.
            for (int r = 0; r < cr.length; r++) {
                g.setColor(cr[r].getColor());
                double pct = ((r + 1) < cr.length)? cr[r + 1].getPercent() : 1.0;
                int Y = meterHeight - (int)Math.round(pct * meterHeight);
                int H = lastY - Y;
                g.fillRect(0        , Y       , lineWidth    , H); // left
                g.fillRect(meterWidth, Y       , lineWidth    , H); // right
                lastY = Y;
            }

            // Draw ticks and small ticks
            int tickPos = getTickPosition(); // Right/Left
            // Any position other than TICK_NONE enables ticks.
            boolean hasTicks = (tickPos == TICK_NONE)? false : true;
            int r = 0;
            g.setFont(labelFont);
            Color tickColor = Color.black;
            for (int i = 0; i <= totalTickCount; i++) {
                double pct = (double)i / (double)totalTickCount;
                // Since pct only grows, r only moves forward. A tick takes the color of the last
                // range whose percent it strictly exceeds; ticks at or below the first range's
                // percent stay black.
                while ((r < cr.length) && (pct > cr[r].getPercent())) { 
                    tickColor = cr[r++].getColor(); 
                }
                int Y = meterHeight - (int)Math.round(pct * meterHeight); // Y coordinate of tick
                if ((i % 5) == 0) { // large ticks
                    // draw tick
                    int X = lineWidth;
                    // Major ticks skip both ends, where the top and bottom lines already sit, and
                    // span the full inner width whatever the tick position.
                    if (hasTicks && (i > 0) && (i < totalTickCount)) {
                        g.setColor(tickColor);
                        g.fillRect(X, Y, meterWidth - lineWidth, tickWidth);
                    }
                    // draw string
                    int ndx = i / 5;
                    if ((ndx < labels.length) && (labels[ndx] != null) && !labels[ndx].equals("")) {
                        int lblWid = fm.stringWidth(labels[ndx]);
                        // Centered within the label band right of the bar.
                        int XX = meterWidth + ((marginRight - lblWid) / 2);
                        int YY = Y + 5;  // 5=fudge
                        // The first label moves up and the last label down, relative to the common
                        // +5 baseline offset.
                        if (ndx == 0) {
                            YY -= 4;
                        } else
                        if (ndx == (labels.length - 1)) {
                            YY += 6; // 4,6=fudges
                        }
                        g.setColor(Color.black);
                        g.drawString(labels[ndx], XX, YY);
                    }
                } else { // small ticks
                    if (hasTicks) {
                        // Any value other than TICK_RIGHT, including TICK_LEFT, puts small ticks
                        // at the left inner edge.
                        int X = ((tickPos == TICK_RIGHT)? (meterWidth - tickLength) : lineWidth);
                        // draw small tick
                        g.setColor(tickColor);
                        g.fillRect(X, Y, tickLength, tickWidth);
                    }
                }
            }
        
            // Restore the original translation
            g.translate(-meterX, -meterY);
            
            // Title (vertically aligned)
            if (hasTitle() && (g instanceof Graphics2D)) {
                g.setFont(titleFont);
                g.setColor(Color.black);
                Graphics2D g2 = (Graphics2D)g;
                g2.translate(titleX, titleY);
                g2.rotate(-Math.PI / 2.0);
                g2.drawString(vertTitle, 0, 0);
                // Undone in reverse order: rotate back first, then translate back.
                g2.rotate(Math.PI / 2.0);
                g2.translate(-titleX, -titleY);
            }

        }
        
        /**
        *** Paints the component
        *** @param g  The Graphics
        **/
        protected void paintComponent(Graphics g)
        {
            // The caller's color is restored after painting.
            Color oldColor = g.getColor();
            
            // Background
            g.setColor(VBarMeter.this.getBackground());
            g.fillRect(0, 0, this.getWidth(), this.getHeight());

            // paint meter
            this.paintMeter(g, 0, 0);

            g.setColor(oldColor);
            
        }
        
    }
    
    // ------------------------------------------------------------------------

    /**
    *** Gets the meter value
    *** @return The meter value
    **/
    public double getMeterValue()
    {
        return this.value;
    }
    
    /**
    *** Sets the meter value
    *** @param val The meter value
    **/
    public void setMeterValue(double val)
    {
        this.value = val;
        // Only the value setter repaints; the other setters shown take effect on the next paint.
        this.repaint();
    }

    /**
    *** Sets the meter value
    *** @param val The meter value
    **/
    public void setValue(double val)
    {
        this.setMeterValue(val);
    }

    // ------------------------------------------------------------------------
    
    /**
    *** Sets the color of the meter
    *** @param value   The value color to set
    *** @param noValue The no-value color to set
    **/
    public void setValueColors(Color value, Color noValue)
    {
        this.valueColor   = (value != null)?   value   : COLOR_VALUE;
        this.noValueColor = (noValue != null)? noValue : COLOR_NO_VALUE;
    }

    // ------------------------------------------------------------------------

    /**
    *** Sets the scale range and scale function for this meter
    *** @param low    The low value for the scale range
    *** @param high   The high value for the scale range
    *** @param scale  The scale function (may set null to use the default linear scaling)
    **/
    public void setScale(double low, double high, ScaleFtn scale)
    {
        this.scaleLow  = low;
        this.scaleHigh = high;
        this.scaleFtn  = scale;
    }

    /**
    *** Sets the scale range for this meter
    *** @param low    The low value for the scale range
    *** @param high   The high value for the scale range
    **/
    public void setScale(double low, double high)
    {
        this.setScale(low, high, null);
    }

    /**
    *** Scale/Convert the specified value to a normalized number between 0 and 1.
    *** @param value  The value to scale
    *** @return The new scaled value between 0 and 1
    **/
    public double scaleValue(double value)
    {
        double v = 0.0;
        if (this.scaleFtn != null) {
            v = this.scaleFtn.scale(value);
        } else {
            // Linear mapping, e.g. low 0, high 200 and value 50 give 0.25.
            v = (value - this.scaleLow) / (this.scaleHigh - this.scaleLow);
        }
        // Results from a custom ScaleFtn are clamped too.
        if (v < 0.0) { return 0.0; }
        if (v > 1.0) { return 1.0; }
        return v;
    }

    /**
    *** Gets the scaled value of the meter
    *** @return The scaled value of the meter
    **/
    protected double getScaledValue()
    {
        return this.scaleValue(this.value);
    }

    // ------------------------------------------------------------------------
    
    /**
    *** Gets the width of the meter bar
    *** @return The width of the meter bar
    **/
    public int getMeterWidth()
    {
        return this.meterWidth;
    }
    
    /**
    *** Sets the width of the meter bar
    *** @param width The width of the meter bar
    **/
    public void setMeterWidth(int width)
    {
        // Values below 5 are raised to 5.
        this.meterWidth = (width > 5)? width : 5;
    }
    
    // ------------------------------------------------------------------------
    
    /**
    *** Sets the background colors for the meter color ranges (Green/Yellow/Red).
    *** These values are only used when setColorRange is called.
    *** @param G The green range color
    *** @param Y The yellow range color
    *** @param R The red range color
    **/
    public void setRangeColors(Color G, Color Y, Color R)
    {
        this.rangeGreen  = (G != null)? G : COLOR_GREEN;
        this.rangeYellow = (Y != null)? Y : COLOR_YELLOW;
        this.rangeRed    = (R != null)? R : COLOR_RED;
    }

    // ------------------------------------------------------------------------
    
    /**
    *** Returns the ColorRange array of defined colors
    *** @return The array of ColorRange
    **/
    protected ColorRange[] getColorRange()
    {
        // The default keeps paintMeter's cr[0] access valid when no range was set.
        if (this.colorRange == null) {
            this.colorRange = new ColorRange[] {
                new ColorRange(0.0, Color.black),
            };
        }
        return this.colorRange;
    }

    /**
    *** Sets the color range for Green/Yellow/Red. Colors beyond the specified range are not
    *** used; all Green/Yellow/Red values are set with actual values.  Specified values must
    *** represent normalized values between 0 and 1.  Invalid values (values >= 1, or values < 0)
    *** are ignored.  At least one valid ColorRange value must be specified.
    *** @param G The green range color
    *** @param Y The yellow range color
    *** @param R The red range color
    **/
    public void setScaledColorRange(double G, double Y, double R)
    {
        Vector<ColorRange> v = new Vector<ColorRange>();
        // Only values in [0, 1) are kept, so the array may end up with fewer than three entries,
        // or none. paintMeter needs at least one.
        if ((G >= 0.0) && (G < 1.0)) { 
            v.add(new ColorRange(G, this.rangeGreen)); 
        } 
        if ((Y >= 0.0) && (Y < 1.0)) { 
            v.add(new ColorRange(Y, this.rangeYellow)); 
        }
        if ((R >= 0.0) && (R < 1.0)) { 
            v.add(new ColorRange(R, this.rangeRed)); 
        }
        this.colorRange = v.toArray(new ColorRange[v.size()]);
        // Sorted ascending by percent; paintMeter's border segments and tick colors rely on this
        // order.
        for (int i = 0; i < this.colorRange.length; i++) {
            for (int j = i + 1; j < this.colorRange.length; j++) {
                if (this.colorRange[j].getPercent() < this.colorRange[i].getPercent()) {
                    ColorRange cr = this.colorRange[i];
                    this.colorRange[i] = this.colorRange[j];
                    this.colorRange[j] = cr;
                }
            }
        }
    }

    /**
    *** Sets the color range for Green/Yellow/Red. Colors beyond the specified range are not
    *** used; all Green/Yellow/Red values are set with actual values.
    *** @param G The green range color
    *** @param Y The yellow range color
    *** @param R The red range color
    **/
    public void setColorRange(double G, double Y, double R)
    {
        // Inputs are in meter units and are converted with the current scale, so setScale must
        // come first. With scale 0..100, (0, 60, 85) gives 0.0, 0.6 and 0.85; any input at or
        // above high clamps to 1.0 and is dropped.
        this.setScaledColorRange(this.scaleValue(G), this.scaleValue(Y), this.scaleValue(R));
    }

    // ------------------------------------------------------------------------
    
    /**
    *** Returns true if a vertical title has been set
    *** @return True if a vertical title has been set
    **/
    protected boolean hasTitle()
    {
        return ((this.vertTitle != null) && !this.vertTitle.equals(""))? true : false;
    }

    /**
    *** Returns the width of the vertical titlebar
    *** @return  The width of the vertical titlebar
    **/
    protected int getTitleWidth()
    {
        // E.g. the default 17 point title font gives a 19 pixel band; no title gives 0.
        return this.hasTitle()? (this.titleFont.getSize() + 2) : 0;
    }

    /**
    *** Sets the vertically aligned meter title
    *** @param title The vertically aligned meter title
    **/
    public void setTitle(String title)
    {
        this.vertTitle = title;
    }

    /**
    *** Sets the vertically aligned meter title font
    *** @param font The title font
    **/
    public void setTitleFont(Font font)
    {
        this.titleFont = font;
    }
    
    // ------------------------------------------------------------------------
    
    /**
    *** Returns true if an array of labels has been set
    *** @return True if an array of labels has been set
    **/
    protected boolean hasLabels()
    {
        if ((this.labels == null) || (this.labels.length == 0)) {
            return false;
        } else {
            for (int i = 0; i < this.labels.length; i++) {
                if ((this.labels[i] != null) && !this.labels[i].equals("")) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
    *** Returns the width of the label titlebar
    *** @return  The width of the label titlebar
    **/
    protected int getLabelWidth()
    {
        if ((this.labels == null) || (this.labels.length == 0)) {
            return 0;
        }
        // Measures with labelFont, the font used to draw the labels.
        FontMetrics fm = super.getFontMetrics(this.labelFont); 
        int w = 0;
        for (int i = 0; i < this.labels.length; i++) {
            if ((this.labels[i] != null) && !this.labels[i].equals("")) {
                int lw = fm.stringWidth(this.labels[i]);
                if (lw > w) { w = lw; }
            }
        }
        // Adds 4 pixels of padding to the widest label; all-blank labels give 0.
        return (w > 0)? (w + 4) : 0;
    }

    /**
    *** Sets the array of meter labels
    *** @param labels The array of meter labels
    **/
    public void setLabels(String labels[])
    {
        this.labels = (labels != null)? labels : new String[0];
    }

    /**
    *** Sets the meter label font
    *** @param font The label font
    **/
    public void setLabelFont(Font font)
    {
        this.labelFont = font;
    }
    
    /**
    *** Gets the number of labels currently defined for this meter panel
    *** @return The number of labels currently defined for this meter panel
    *** @see #setLabels(String[])
    **/
    public int getLabelCount()
    {
        return (this.labels != null)? this.labels.length : 0;
    }

    // ------------------------------------------------------------------------
    
    /**
    *** Sets the tick position
    *** @param tickPos The tick position (TICK_RIGHT, TICK_LEFT, or TICK_NONE)
    **/
    public void setTickPosition(int tickPos)
    {
        this.tickPos = tickPos;
    }
    
    /**
    *** Gets the tick position
    *** @return The tick position (TICK_RIGHT, TICK_LEFT, or TICK_NONE)
    **/
    public int getTickPosition()
    {
        return this.tickPos;
    }

    // ------------------------------------------------------------------------
    
    /**
    *** Sets the height of the small divider tick lines 
    *** @param width The height of the small divider tick lines
    **/
    public void setTickWidth(int width)
    {
        this.tickWidth = (width > 0)? width : 1;
    }
    
    /**
    *** Gets the height of the small divider tick lines 
    *** @return The height of the small divider tick lines
    **/
    public int getTickWidth()
    {
        return this.tickWidth;
    }
    
    // ------------------------------------------------------------------------
    
    /**
    *** Sets the height of the top/bottom line lines 
    *** @param width The height of the top/bottom line lines
    **/
    public void setLineWidth(int width)
    {
        this.lineWidth = (width > 0)? width : 1;
    }
    
    /**
    *** Gets the height of the top/bottom line lines 
    *** @return The height of the top/bottom line lines
    **/
    public int getLineWidth()
    {
        return this.lineWidth;
    }
    
    // ------------------------------------------------------------------------
    
    /**
    *** Gets the prefered size of this panel (the results of this method may differ
    *** from what you may eventually set the panel width/height to be)
    *** @return The preferred size of this panel
    **/
    public Dimension getPreferredSize()
    {
        // With the defaults and no title or labels: 23 + 3 = 26.
        int w = this.meterWidth + this.lineWidth + this.getTitleWidth() + this.getLabelWidth();
        int h = -1;
        return new Dimension(w,h);
    }
    
    // ------------------------------------------------------------------------
    
    /**
    *** ColorRange key object
    **/
    public static class ColorRange
    {
        private double percent = 0.0;
        private Color color    = Color.black;
        public ColorRange(double pct, Color color)
        {
            this.percent = pct;
            this.color   = color;
        }
        public double getPercent()
        {
            return this.percent;
        }
        public Color getColor()
        {
            return this.color;
        }
        public String toString()
        {
            return this.percent + ":" + this.color;
        }
    }
    
    // ------------------------------------------------------------------------

}
