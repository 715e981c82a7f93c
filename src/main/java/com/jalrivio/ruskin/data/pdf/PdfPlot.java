package com.jalrivio.ruskin.data.pdf;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;

import de.rototor.pdfbox.graphics2d.PdfBoxGraphics2D;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.util.Matrix;
import org.eclipse.swt.graphics.RGB;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

/**
 * Chart-backed page element: builds a JFreeChart once at construction and draws it into the PDF as
 * a form XObject on each render call.
 */
public class PdfPlot implements PdfContent
{
    /**
     * Locale.ENGLISH keeps the decimal separator a dot whatever the default locale; "0.######"
     * drops trailing zeros, so 2.5 prints "2.5" and 10 prints "10".
     */
    private static final DecimalFormat BAND_LABEL_FORMAT = 
            new DecimalFormat( "0.######", DecimalFormatSymbols.getInstance( Locale.ENGLISH ) );
    
    private final int           width;
    private final int           height;
    private float               xCoord = 0f;
    private float               yCoord = 0f;
    private final String        plotTitle;
    private final JFreeChart    chart;
    private final XYPlot        xyPlot;
    private Point2D             absolutePosition;
    
    public static PdfPlot getPlot( XYDataset xyDataset,
                                   String plotTitle,
                                   String xAxisLabel,
                                   String yAxisLabel,
                                   int width,
                                   int height,
                                   double verticalRange )
    {
        return new PdfPlot( xyDataset, plotTitle, xAxisLabel, yAxisLabel, width, height, verticalRange );
    }
    
    public static PdfPlot getPlot( XYDataset xyDataset,
                                   String plotTitle,
                                   String xAxisLabel,
                                   String yAxisLabel,
                                   int width,
                                   int height,
                                   double verticalRange,
                                   boolean showGraphLegend )
    {
        return new PdfPlot( xyDataset, plotTitle, xAxisLabel, yAxisLabel, width, height, verticalRange,
                new AxisFormat(), showGraphLegend );
    }
    
    /**
     * Use this factory method for cases where a decimal axis label is most appropriate.
     */
    public static PdfPlot getPlotWithDecimalAxis( XYDataset xyDataset,
                                                  String plotTitle,
                                                  String xAxisLabel,
                                                  String yAxisLabel,
                                                  int width,
                                                  int height,
                                                  double verticalRange )
    {
        return new PdfPlot( xyDataset, plotTitle, xAxisLabel, yAxisLabel, width, height, verticalRange,
                new AxisDoubleFormat(), false );
    }
    
    public static PdfPlot getPlot( double[] xValues,
                                   double[] yValues,
                                   String plotTitle,
                                   String xAxisLabel,
                                   String yAxisLabel,
                                   int width,
                                   int height,
                                   double verticalRange )
    {
       final XYDataset xyDataset = new XYSeriesCollection( getXYSeries( xValues, yValues ) );
       return new PdfPlot( xyDataset, plotTitle, xAxisLabel, yAxisLabel, width, height, verticalRange );
    }
    
    public static PdfPlot getPlot( final XYDataset[] xyDatasets,
                                   String title,
                                   String xAxisLabel,
                                   String yAxisLabel,
                                   int width,
                                   int height )
    {
        // The first dataset only seeds the chart; the loop below puts every dataset, the first one
        // included, in its own slot with its own renderer.
        final PdfPlot plot = new PdfPlot( xyDatasets[0], title, xAxisLabel, yAxisLabel, width, height, 1 );
        for( int i = 0; i < xyDatasets.length; i++ )
        {
            plot.chart.getXYPlot().setDataset( i, xyDatasets[i] );
            
            XYItemRenderer renderer = new StandardXYItemRenderer();
            plot.chart.getXYPlot().setRenderer( i, renderer );

            // cycle through the default channel colours
            int colorIndex = RBRPreferences.getChannelRgbDefaults().length;
            // Wraps the index into the palette length, so with 8 defaults dataset 9 takes colour
            // 1.
            colorIndex = i >= colorIndex ? i % colorIndex : i;
            RGB rgb = RBRPreferences.getChannelRgbDefaults()[colorIndex];
            Color color = new Color( rgb.red, rgb.green, rgb.blue );
            renderer.setSeriesPaint( i, color );
            // Each dataset sits in slot i but holds its series at index 0, so paint on series 0 is
            // what colours the line; the paint on series i only matters for multi-series datasets.
            renderer.setSeriesPaint( 0, color );
        }
        
        // The axes built in the constructor are swapped out here; verticalRange 1 given above has
        // no effect once this auto-ranging axis is set.
        final NumberAxis rangeAxis = new NumberAxis( "Error (°C)" );
        plot.chart.getXYPlot().setRangeAxis( rangeAxis );
        rangeAxis.setAutoRange( true );
        rangeAxis.setAutoRangeStickyZero( false );
        rangeAxis.setAutoRangeIncludesZero( false );

        final NumberAxis axis2 = new NumberAxis( "Temperature (°C)" );
        axis2.setAutoRangeStickyZero( false );
        axis2.setAutoRangeIncludesZero( false );
        axis2.setAutoRange( true );
        plot.chart.getXYPlot().setDomainAxis( axis2 );
        
        plot.chart.getXYPlot().setOrientation( PlotOrientation.VERTICAL );
        
        return plot;
    }
    
    public PdfPlot( XYDataset xyDataset, 
                    String plotTitle, 
                    String xAxisLabel, 
                    String yAxisLabel, 
                    int width, 
                    int height, 
                    double verticalRange )
    {
        this( xyDataset, plotTitle, xAxisLabel, yAxisLabel, width, height, verticalRange, new AxisFormat(), false );
    }
    
    public PdfPlot( XYDataset xyDataset, 
                    String plotTitle, 
                    String xAxisLabel, 
                    String yAxisLabel, 
                    int width, 
                    int height, 
                    double verticalRange,
                    boolean showGraphLegend )
    {
        this( xyDataset, plotTitle, xAxisLabel, yAxisLabel, width, height, verticalRange, new AxisFormat(), showGraphLegend );
    }
    
    public PdfPlot( XYDataset xyDataset, 
                    String plotTitle, 
                    String xAxisLabel, 
                    String yAxisLabel, 
                    int width, 
                    int height, 
                    double verticalRange,
                    NumberFormat numberFormat,
                    boolean showGraphLegend )
    {
        this.width  = width;
        this.height = height;
        this.plotTitle = plotTitle;
                
        chart = createChart( xyDataset, plotTitle, xAxisLabel, yAxisLabel, verticalRange, showGraphLegend );
        xyPlot = (XYPlot) chart.getPlot();
        // Range axis is fixed symmetric about zero, e.g. verticalRange 5 gives -5..5;
        // setVerticalRange can override it later.
        xyPlot.getRangeAxis().setRange( 0 - verticalRange, verticalRange );
        // Replaces the factory renderer so points show markers as well as lines; any per-series
        // paint must be set after this call.
        xyPlot.setRenderer( new XYLineAndShapeRenderer( true, true ) );
        // The cast holds because createXYLineChart builds a NumberAxis for the domain.
        NumberAxis domainAxis = (NumberAxis) xyPlot.getDomainAxis();
        domainAxis.setNumberFormatOverride( numberFormat );
    }
    
    /**
     * Adds a second range axis which is symmetrically set around zero.
     * @param label axis name
     * @param limit symmetrical range limit (+/- limit)
     */
    public void addSecondRangeAxis( String label, double limit )
    {
        addSecondRangeAxis( label, 0 - limit, limit );
    }

    /**
     * Adds a second range axis with the specified lower and upper limits.
     * @param label axis name
     * @param lowerLimit axis lower limit
     * @param upperLimit axis upper limit
     */
    public void addSecondRangeAxis( String label, double lowerLimit, double upperLimit )
    {
        NumberAxis axis = new NumberAxis( label );
        axis.setRange( lowerLimit, upperLimit );
        xyPlot.setRangeAxis( 1, axis );
    }

    /**
     * Returns the alignment for the object on the page
     *
     * @return The alignment for the object on the page
     */
    @Override
    public int getAlignment()
    {
        // Fixed value; setAlignment leaves it unchanged.
        return 1;
    }

    @Override
    public double getHeight( PdfRenderContext context ) 
    {
        return this.height;
    }
    
    /**
     * Sets the horizontal axis range (sometimes called domain axis range). In a typical profile graph this would
     * correspond to user-specified parameter values with time on the vertical axis.
     * <p>
     * NOTE: By design, this also sets a number format on the domain axis whose number of decimal places
     * is determined by the axis range span.
     * 
     * @param lowerBound lower axis range bound
     * @param upperBound upper axis range bound
     */
    public void setHorizontalRange( final double lowerBound, final double upperBound )
    {
        NumberAxis domainAxis  = (NumberAxis) xyPlot.getDomainAxis();
        domainAxis.setAutoRange( false );
        domainAxis.setRange( lowerBound, upperBound );
        // Overwrites any format chosen at construction, including the decimal axis format.
        domainAxis.setNumberFormatOverride( axisFormat( upperBound - lowerBound ) );
    }

    /**
     * Determines suitable axis labelling for the given range span: at least one decimal place,
     * more for smaller spans.
     */
    private static NumberFormat axisFormat( final double range )
    {
        // Decimal places grow as the span shrinks, with a minimum of 1: span 20 gives log10(10)=1
        // so 1 place, span 0.2 gives log10(0.1)=-1 so 1 place, span 0.02 gives 2 places. A zero or
        // negative span falls back to 1.
        final int decimalPlaces = ( range > 0 ) ? Math.max( 1, -(int) Math.floor( Math.log10( range / 2.0 ) ) ) : 1;
        StringBuilder format = new StringBuilder( "0." );
        for( int i = 0; i < decimalPlaces; ++i )
            format.append( '0' );
        return new DecimalFormat( format.toString(), DecimalFormatSymbols.getInstance( Locale.ENGLISH ) );
    }

    /**
     * Sets the vertical range (sometimes called range axis range). In a typical profile graph would correspond to
     * pressure or depth values.
     *
     * @param lowerBound lower axis range bound
     * @param upperBound upper axis range bound
     */
    public void setVerticalRange( final double lowerBound, final double upperBound )
    {
        NumberAxis rangeAxis  = (NumberAxis) xyPlot.getRangeAxis();
        rangeAxis.setAutoRange( false );
        rangeAxis.setRange( lowerBound, upperBound );
    }
    
    /**
     * Returns the width of the object in points. Note that PDF defines 1 unit = 1/72 of an inch.
     *
     * @return The width of the object in points
     */
    @Override
    public double getWidth()
    {
        return width;
    }

    /**
     * Sets the absolute position of the object on the page.
     *
     * @param x The absolute x coordinate on the page
     * @param y The absolute y coordinate on the page
     */
    @Override
    public void setAbsolutePosition( int x, int y )
    {
        absolutePosition = new Point2D.Float( x, y );
    }

    /**
     * Ignored; plots always use the alignment returned by {@link #getAlignment()}.
     *
     * @param alignment the requested alignment
     */
    @Override
    public void setAlignment( int alignment )
    {

    }
    
    /**
     * Sets the line color for a series in the plot.
     * E.g. For typical multi-channel profile graph, we could call this 10 times,
     * each time specifying a different channel color.
     * 
     * @param series series index
     * @param rgb new RGB color
     */
    public void setLineColor( int series, RGB rgb )
    {
        Color color = new Color( rgb.red, rgb.green, rgb.blue );
        XYItemRenderer renderer = xyPlot.getRenderer( series );
        if( renderer == null )
            renderer = xyPlot.getRenderer();
        if( renderer != null )
            renderer.setSeriesPaint( series, color );
        else
            LOG.warn( "Renderer not found for series: " + series );
    }
    
    /**
     * Displays a highlighted, shaded section of the graph in the horizontal (i.e. parallel to range)
     * direction. In a typical depth profile, parallel to the depth or pressure axis.
     * 
     * @param lowerBound lower axis range bound
     * @param upperBound upper axis range bound
     * @param color fill color
     */
    public void addHorizontalBand( final double lowerBound, final double upperBound, final Color color )
    {
        final IntervalMarker intervalMarker = new IntervalMarker( lowerBound, upperBound, color );
        intervalMarker.setAlpha( 0.1f );
        xyPlot.addRangeMarker( intervalMarker, Layer.BACKGROUND );
        // Only the upper bound ends up in the label, so a band is assumed to be symmetric about
        // zero.
        addBandLabel( upperBound );
    }
    
    /**
     * Displays a highlighted, shaded section of the graph in the vertical (i.e. parallel to domain)
     * direction. In a typical time series would highlight a certain period of time.
     * 
     * @param lowerBound lower axis range bound
     * @param upperBound upper axis range bound
     * @param color fill color
     */
    public void addVerticalBand( final double lowerBound, final double upperBound, final Color color )
    {
        final IntervalMarker intervalMarker = new IntervalMarker( lowerBound, upperBound, color );
        intervalMarker.setAlpha( 0.1f );
        xyPlot.addDomainMarker( intervalMarker, Layer.BACKGROUND );
        addBandLabel( upperBound );
    }
    
    private void addBandLabel( final double upperBound )
    {
        // The label sits at the top-left corner of the current axis ranges, so set axis ranges
        // before adding bands; later range changes leave the label where it was.
        final double xPos = xyPlot.getDomainAxis().getLowerBound();
        final double yPos = xyPlot.getRangeAxis().getUpperBound();
        final XYTextAnnotation annotation = new XYTextAnnotation( bandLabel( upperBound ), xPos, yPos );
        annotation.setFont( new Font( Font.SANS_SERIF, Font.PLAIN, 9 ) );
        // Semi-transparent grey so the label does not hide the data under it.
        annotation.setPaint( new Color( 64, 64, 64, 128 ) );
        annotation.setTextAnchor( TextAnchor.TOP_LEFT );
        xyPlot.addAnnotation( annotation );
    }
    
    private static String bandLabel( final double upperBound )
    {
        return "±" + BAND_LABEL_FORMAT.format( Math.abs( upperBound ) ) + " dbar";
    }
    
    @Override
    public void render( PdfRenderContext context ) throws IOException 
    {
        // A copy is taken because the cursor object is shared and gets modified at the end of this
        // method.
        final Point2D originalCursor = (Point2D) context.getCursor().clone();
        float x = getX( context, xCoord );
        // PDF y grows upward, so the plot's bottom edge lies height below the cursor minus any
        // offset.
        float y = (float) originalCursor.getY() - yCoord - height;

        if( absolutePosition != null ) 
        {
            x = (float) absolutePosition.getX();
            // The absolute y is treated as the plot's top edge.
            y = (float) absolutePosition.getY() - height;
        }
            
        LOG.info( String.format( " Rendering plot: '%s' - %.0f x %.0f - X=%.0f Y=%.0f", plotTitle, (float) width,
                (float) height, x, y ) );
        
        final PdfBoxGraphics2D pdfBoxGraphics2D = new PdfBoxGraphics2D( context.getPdDocument(), width, height );
        final Rectangle2D r2D = new Rectangle2D.Double( 0, 0, width, height );
        chart.draw( pdfBoxGraphics2D, r2D, null );
        // Must be disposed before getXFormObject, which only yields the finished form once drawing
        // has ended.
        pdfBoxGraphics2D.dispose();

        final PDFormXObject xform = pdfBoxGraphics2D.getXFormObject();
        final Matrix matrix = Matrix.getTranslateInstance( x, y );
        
        PDPageContentStream contentStream = context.getContentStream();
        // Save/restore keeps the translation from carrying over to later content on the same
        // stream.
        contentStream.saveGraphicsState();
        contentStream.transform( matrix );
        contentStream.drawForm( xform );
        contentStream.restoreGraphicsState();
        
        // Flow layout moves the cursor below the plot with a 5-point gap; absolutely placed plots
        // leave the cursor where it was.
        if( absolutePosition == null )
            context.getCursor().setLocation( originalCursor.getX(), y - 5 );
        else
            context.getCursor().setLocation( originalCursor );
    }
    
    private JFreeChart createChart( final XYDataset xyDataset, 
                                    String plotTitle, 
                                    String xAxisLabel, 
                                    String yAxisLabel, 
                                    double verticalRange,
                                    boolean showGraphLegend ) 
    {
        // Sets the theme globally on ChartFactory, so every chart created afterwards uses it as
        // well.
        ChartFactory.setChartTheme( StandardChartTheme.createLegacyTheme() );
        final JFreeChart chart = ChartFactory.createXYLineChart( plotTitle, 
                                                                 xAxisLabel, 
                                                                 yAxisLabel, 
                                                                 xyDataset,
                                                                 PlotOrientation.VERTICAL, 
                                                                 showGraphLegend, 
                                                                 false,
                                                                 false );
        chart.setTitle( new TextTitle( plotTitle, new Font( "Helvetica", Font.BOLD, 10 ) ) );
        chart.setBackgroundPaint( Color.white );
        chart.setBorderVisible( false );
        if( showGraphLegend )
        {
            LegendTitle legend = chart.getLegend();
            Font font = new Font( "Helvetica", Font.PLAIN, 8 );
            legend.setItemFont( font );
            legend.setPosition( RectangleEdge.BOTTOM );
            legend.setFrame( BlockBorder.NONE );
        }
        
        return chart;
    }
    
    private static XYSeries getXYSeries( final double[] xValues, final double[] yValues )
    {
        // No auto-sort keeps points in array order, as a profile needs; duplicate x values are
        // allowed. yValues must be at least as long as xValues.
        final XYSeries xySeries = new XYSeries( "XYSeries", false, true );
        for( int i = 0; i < xValues.length; i++ )
        {
            xySeries.add( xValues[i], yValues[i] );
        }
        
        return xySeries;
    }
    
    public XYPlot getXyPlot()
    {
        return xyPlot;
    }



}
