/*
 * Builds a PDF pressure-stability report for one pressure channel, comparing each stored
 * calibration against the plateaus recorded in the dataset's PCal model. createCertificate opens
 * the document, then for each calibration computes, per enabled plateau, the error between the
 * pressure its coefficients give and the reference, collecting one series per calibration. The
 * core-plateau errors go into a chart drawn higher on the page, and the cold-plateau errors, after
 * a per-calibration regression offset, into a second chart below it. Both charts are painted
 * straight onto the page through the writer held in docWriter, so that writer must exist and the
 * document must be open before either plot method runs.
 */
package com.jalrivio.ruskin.data.pcal;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.filewriters.CreatePDFCertificate;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.images.Activator;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.graphics.RGB;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.statistics.Regression;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.osgi.framework.Bundle;

/**
 * Relies on the base class for docWriter, the fonts and format1Decimal used below.
 */
public class PcalStabilityCertificate extends CreatePDFCertificate{
	

	private static final Logger LOG = Logger.getLogger(PcalStabilityCertificate.class);

	/**
	 * Calculates the difference between the measured pressure at a plateau and the given reference
	 * The difference is calculated with the pressure calculated from the core calibration coefficients.
	 */
	private Double calculateCoreDifference(PCalModel info,
			PCalCoreInformation plateau, SFCalibration calib) {
		// Evaluates the core polynomial, the sum of c[i]*r^i in the plateau's voltage ratio r,
		// then returns reference minus that value plus the model's head. Example: c = {1, 100} and
		// r = 0.5 give 51; with reference 50 and head 0 the result is -1.
		double[] coefficients = calib.getCoreCoefficients();
		
		Double calculatedValue = 0.0;
		double voltageRatio = plateau.getMeasuredVoltageRatio();
		for (int i = 0; i < coefficients.length; i++) {
			calculatedValue += coefficients[i] * Math.pow(voltageRatio, i);
		}
		//... then subtract the given reference
		calculatedValue = plateau.getReferencePressureInDbar() - calculatedValue + info.getHead();		
		
		return calculatedValue;
	}
	
	private Double calculateCorrectionDifference(PCalModel info,
			PcalColdTemperatureCorrectionInformation plateau,
			SFCalibration calib, double correction) {
		// More than four correction coefficients selects the cubic form in
		// calculateCorrectionDifferenceCorr_pres2, which reads entries 1 to 4; otherwise only
		// entries 0 and 1 are used.
		if(calib.getCorrectionCoefficients().length > 4) {
		
			return calculateCorrectionDifferenceCorr_pres2(info,	plateau, calib, correction);
		}
		else {	
			
			double[] coefficients = calib.getCoreCoefficients();
			double calculatedValue = 0.0;
			double voltageRatio = plateau.getPressureVoltageRatio();
			for (int i = 0; i < coefficients.length; i++) {
				calculatedValue += coefficients[i] * Math.pow(voltageRatio, i);
			}
			
			// Offset of the bath from the model's calibration temperature; it scales both the
			// additive term and the divisor below.
			double temperatureDifference = plateau.getBathTemperature() - info.getTemperature();
			// Removes atmospheric pressure and the linear temperature term, divides by (1 +
			// k1*dT), then adds atmospheric pressure back before subtracting the shifted
			// reference. Example: polynomial 101, atm 10, k0 0.1, dT -10 and k1 0 give 101 - 10 +
			// 1 = 92, then 102; with reference 100 and correction 1 the result is 1.
			calculatedValue  = calculatedValue - plateau.getAtmPressure() - calib.getCorrectionCoefficients()[0] * temperatureDifference;
			double temp = calib.getCorrectionCoefficients()[1] * temperatureDifference;
			temp += 1;
			calculatedValue =   calculatedValue / temp;
			calculatedValue +=  plateau.getAtmPressure();
			//subtract the given reference
			calculatedValue = calculatedValue - (plateau.getReferencePressureInDbar() + correction);
			
			return calculatedValue;
		}
	}

/**
 * Same steps as the short form, but the additive temperature term is the cubic k1*dT + k2*dT^2 +
 * k3*dT^3 and the divisor is 1 + k4*dT. Example: dT = 2 with k1 to k3 of 0.1, 0.01 and 0.001 gives
 * 0.2 + 0.04 + 0.008 = 0.248 taken off before the division.
 */
private Double calculateCorrectionDifferenceCorr_pres2(PCalModel info,	PcalColdTemperatureCorrectionInformation plateau,
		SFCalibration calib, Double correction) {		
		double[] coefficients = calib.getCoreCoefficients();
		double calculatedValue =0.0;
		double voltageRatio = plateau.getPressureVoltageRatio();
		for (int i = 0; i < coefficients.length; i++) {
			calculatedValue += coefficients[i] * Math.pow(voltageRatio, i);
		}
		
		double deltaT = plateau.getBathTemperature() - info.getTemperature();
	
		calculatedValue  = calculatedValue - plateau.getAtmPressure() - calib.getCorrectionCoefficients()[1] * deltaT - calib.getCorrectionCoefficients()[2] *  Math.pow(deltaT,2)- calib.getCorrectionCoefficients()[3] *  Math.pow(deltaT,3);
		double temp = calib.getCorrectionCoefficients()[4] * deltaT;
		temp += 1;
		calculatedValue =   calculatedValue / temp;
		calculatedValue +=  plateau.getAtmPressure();
		//subtract the given reference
		calculatedValue = calculatedValue - (plateau.getReferencePressureInDbar() + correction);
		
		return calculatedValue;		
	
}
	
	/**
	 * Writes the whole report to fileDestination; each entry of allcalibrations becomes one curve
	 * in each chart, and fullScaleRangeInDbar scales the secondary percent axis.
	 */
	public void createCertificate( String fileDestination,
			L2Dataset dataset , SFCalibration[] allcalibrations,  Integer fullScaleRangeInDbar ) {

		PCalModel calibraitonPoints  =  dataset.getPCalCalibrationPageInformation(); 

		//
		// Document
		//
		Document document = new Document(PageSize.getRectangle(RuntimeOptions.getFacilityDocumentSize()), 10, 10, 10, 10);

		try {
			FileOutputStream fos = new FileOutputStream(fileDestination);
			// docWriter is set here because createPlot1 and createPlot2 read it to reach the
			// page's direct content.
			docWriter = PdfWriter.getInstance(document, fos);

			HeaderFooter footer = new HeaderFooter(new Phrase(RuntimeOptions.getFacilityFooterText()), false);
			footer.setAlignment(HeaderFooter.ALIGN_CENTER);
			footer.hasBorder(HeaderFooter.NO_BORDER);
			footer.setBorder(HeaderFooter.NO_BORDER);
			document.setFooter(footer);

			// Must be open before the plot methods take the writer's direct content.
			document.open();				 
			Bundle bundle = Activator .getDefault().getBundle();
			Path path = new Path("icons/factory/certificate/RBR_logo.png"); //$NON-NLS-1$
			URL url = FileLocator.find(bundle, path, Collections.emptyMap());
			Image rbrLogo = Image.getInstance(url);			
			rbrLogo.scalePercent(15);
			rbrLogo.setAlignment( 8 );
			rbrLogo.setIndentationLeft(10);

			Paragraph title = new Paragraph( "Pressure stability analysis",		HELVETICA_20_BOLD );
			title.setAlignment(Element.ALIGN_CENTER);
			title.setSpacingAfter(5);

			String labelStr = "Logger ID: " +  dataset.getLoggerModel() + "    " +
					"Serial No: " + dataset.getLoggerSerial() + "    " +
									"Channel No: " +  (calibraitonPoints.getChannelIndex()+1);
			Paragraph loggerInfo = new Paragraph( labelStr , HELVETICA_12_BOLD );
			loggerInfo.setAlignment(Element.ALIGN_CENTER);		
			loggerInfo.setSpacingAfter(20);

			//
			// Core Plots
			//		
			List<XYSeriesCollection> coreSeriesCollectionList = new ArrayList<XYSeriesCollection>();
			
			// One series per calibration, named by its calibration date; every calibration is
			// evaluated over the same core plateaus from the model, and disabled plateaus are left
			// out.
			for (SFCalibration calib : allcalibrations) {
				XYSeries series = new XYSeries(TimeUtils.formatInstantForCalibrationSeriesName(calib.getCalibrationDate()));
				
				PCalCoreInformation[] pcalCalibrationPoints = calibraitonPoints.getCoreCalibrationPoints();
				for (PCalCoreInformation plateau : pcalCalibrationPoints) {
					if (!plateau.isEnabled())
						continue;			
					series.add(plateau.getReferencePressureInDbar(), calculateCoreDifference(calibraitonPoints, plateau, calib));
				}
				XYSeriesCollection coreSeriescollection = new XYSeriesCollection();
				coreSeriescollection.addSeries(series);
				coreSeriesCollectionList.add(coreSeriescollection);				
			}
			createPlot1(coreSeriesCollectionList.toArray(new XYDataset[coreSeriesCollectionList.size()]), "Error vs. Pressure (Tcal = " + format1Decimal.format(calibraitonPoints.getTemperature()) + "\u00B0C)", fullScaleRangeInDbar);
			//
			// Cold Plots
			//		
			 coreSeriesCollectionList = new ArrayList<XYSeriesCollection>();
			 double coldTemperature = 0.0;
			
			for (SFCalibration calib : allcalibrations) {
				XYSeries series = new XYSeries(TimeUtils.formatInstantForCalibrationSeriesName(calib.getCalibrationDate()));
				// Reset on each pass so it sums the bath temperatures of the enabled cold
				// plateaus; since every pass reads the same plateaus, the mean left after the loop
				// feeds the chart title, or 0.0 when allcalibrations is empty.
				coldTemperature = 0.0;
				PcalColdTemperatureCorrectionInformation[] coldCalculatioInfo =  calibraitonPoints.getColdCorrectionCalibrationPoints();
				// Sized for all plateaus but filled only for enabled ones; indexCold counts the
				// filled entries, and Arrays.copyOf trims both arrays to that count before the
				// regression.
				double[] measuredPressure2 = new double[coldCalculatioInfo.length];
				double[] pressureDifference2 =  new double[coldCalculatioInfo.length];
				int indexCold = 0;
			 
				for (PcalColdTemperatureCorrectionInformation data : coldCalculatioInfo) {
					if (!data.isEnabled()) 
						continue;					
					measuredPressure2[indexCold] = data.getReferencePressureInDbar();
					// Each entry is the calculated pressure minus a temperature term minus the
					// reference. With more than four coefficients the term is a cubic in (bath
					// temperature minus entry 5) using entries 1 to 3; otherwise it is entry 0
					// times (bath temperature minus entry 2).
					if(calib.getCorrectionCoefficients().length > 4) {
						
						Double T = data.getBathTemperature() - calib.getCorrectionCoefficients()[5];									
						pressureDifference2[indexCold] = data.getCalculatedPressure() -  calib.getCorrectionCoefficients()[1] * T -  calib.getCorrectionCoefficients()[2] * Math.pow(T, 2)- calib.getCorrectionCoefficients()[3] * Math.pow(T, 3)  -  data.getReferencePressureInDbar() ;
					}
					else
						pressureDifference2[indexCold] =  data.getCalculatedPressure() -  calib.getCorrectionCoefficients()[0] * ( data.getBathTemperature() - calib.getCorrectionCoefficients()[2])-  data.getReferencePressureInDbar();
					coldTemperature +=  data.getBathTemperature();
					indexCold++;
				}	
				
				coldTemperature = coldTemperature/ indexCold;			
						
				double[] regressionResults = getRegression(Arrays.copyOf(measuredPressure2, indexCold), Arrays.copyOf(pressureDifference2, indexCold));
				// getOLSRegression returns {intercept, slope}, so correction is the fitted line
				// evaluated at x equal to coefficient 3, or coefficient 0 for the longer set.
				// Example: intercept 0.2, slope 0.001 and a coefficient of 100 give 0.3.
				double correction = calib.getCorrectionCoefficients()[3] * regressionResults[1] +  regressionResults[0];
				if(calib.getCorrectionCoefficients().length > 4)
					correction = calib.getCorrectionCoefficients()[0] * regressionResults[1] +  regressionResults[0];
				
				 PcalColdTemperatureCorrectionInformation[] plateaux =  calibraitonPoints.getColdCorrectionCalibrationPoints();
	 			 for (PcalColdTemperatureCorrectionInformation plateau : plateaux) {
						if (!plateau.isEnabled())
							continue;			
					// The fitted correction shifts the reference of every plateau for this
					// calibration before its error is plotted.
					series.add(plateau.getReferencePressureInDbar(),  calculateCorrectionDifference(calibraitonPoints, plateau, calib, correction));
				 }				
				
				XYSeriesCollection  coldSeriescollection = new XYSeriesCollection();
				coldSeriescollection.addSeries(series);				
				coreSeriesCollectionList.add(coldSeriescollection);				
			}
			createPlot2(coreSeriesCollectionList.toArray(new XYDataset[coreSeriesCollectionList.size()]), "Error vs. Pressure (Tcal = " + format1Decimal.format(coldTemperature) + "\u00B0C)",fullScaleRangeInDbar );			
						
			// Logo, title and logger line go into the normal text flow at the top, while both
			// charts sit at fixed page coordinates, so adding these after the plots does not move
			// the charts.
			document.add( rbrLogo );
			document.add( title );
			document.add( loggerInfo );
			document.addCreator( "RBR" );
			document.addSubject( "Calibration certificate" );
			document.addTitle(dataset.getLoggerModel() + " calibration");

		} catch (DocumentException de) {
			LOG.error(de.getMessage());
		} catch (IOException ioe) {
			LOG.error(ioe.getMessage());
		}

		// Runs outside the try, so the document is still closed after a DocumentException or
		// IOException has been logged.
		document.close();
	}


	private void createPlot1(XYDataset[] xyDataset, String title, Integer fullscaleRange){
		ChartFactory.setChartTheme(StandardChartTheme.createLegacyTheme());

		XYPlot plotForTemp = new XYPlot();
		JFreeChart chartForTemp = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, plotForTemp, true );
		
		// Each calibration's dataset gets its own renderer at the same index; each dataset holds a
		// single series, so series 0 of that renderer is the one painted.
		for (int i = 0; i < xyDataset.length; i++) {
			chartForTemp.getXYPlot().setDataset(i, xyDataset[i]);
			XYItemRenderer renderer1 = new  StandardXYItemRenderer();
			plotForTemp.setRenderer(i, renderer1);
			
			int colourSize = RBRPreferences.getChannelRgbDefaults().length;
			// Colours cycle through the channel palette: with 8 default colours, dataset 9 uses
			// colour 1.
			int colourIndex = i;
			if(i >= colourSize) colourIndex = i % colourSize;
			RGB rgb = RBRPreferences.getChannelRgbDefaults()[colourIndex];

			Color colour = new Color(rgb.red, rgb.green, rgb.blue);
			renderer1.setSeriesPaint(i, colour);
			renderer1.setSeriesPaint(0, colour);
		}
		//-- y-axis
		org.jfree.chart.axis.NumberAxis yAxis1 = new  org.jfree.chart.axis.NumberAxis("Error (dbar)");		
		plotForTemp.setRangeAxis(yAxis1);
		yAxis1.setAutoRange(true);
		yAxis1.setAutoRangeStickyZero(false);
		yAxis1.setAutoRangeIncludesZero(false);
		
		// No data is mapped to the second axis; its range is the first axis's range, read once
		// here and rescaled to percent of full scale. Example: -0.5 to 0.5 dbar with a 1000 dbar
		// range gives -0.05 to 0.05 %FS.
		NumberAxis yAxis2 = new NumberAxis("Error (%FS)");
		yAxis2.setRange( (yAxis1.getRange().getLowerBound() *100)/fullscaleRange, (yAxis1.getRange().getUpperBound() *100)/fullscaleRange);
		plotForTemp.setRangeAxis(1,yAxis2);		
				
		//-- x-axis
		org.jfree.chart.axis.NumberAxis xAxis = new org.jfree.chart.axis.NumberAxis("Pressure (dbar)");
		xAxis.setAutoRangeStickyZero(false);
		xAxis.setAutoRangeIncludesZero(false);
		xAxis.setAutoRange(true);
		plotForTemp.setDomainAxis(xAxis);
		
		plotForTemp.setOrientation(PlotOrientation.VERTICAL);					

		chartForTemp.setTitle(new TextTitle(title, new Font("Helvetica", Font.BOLD, 15)));
		chartForTemp.setBackgroundPaint(Color.white);
		chartForTemp.setBorderVisible(false);		

		// Renders the chart into a 500 by 240 template placed at x 38, y 400 on the current page,
		// above the chart from createPlot2.
		PdfContentByte dc = docWriter.getDirectContent();        
		PdfTemplate tp = dc.createTemplate(500, 240);
		Graphics2D g2 = tp.createGraphics(500, 240,new DefaultFontMapper());	
		Rectangle2D r2D = new Rectangle2D.Double(0, 0, 500, 240);
		chartForTemp.draw(g2, r2D, null);
		g2.dispose();
		
		dc.addTemplate(tp, 38, 400);
	}
	
	private void createPlot2(XYDataset[] xyDataset, String title, Integer fullscaleRange){
		ChartFactory.setChartTheme(StandardChartTheme.createLegacyTheme());

		XYPlot plotForTemp = new XYPlot();
		JFreeChart chartForTemp = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, plotForTemp, true );
		
		for (int i = 0; i < xyDataset.length; i++) {
			chartForTemp.getXYPlot().setDataset(i, xyDataset[i]);
			XYItemRenderer renderer1 = new  StandardXYItemRenderer();
			plotForTemp.setRenderer(i, renderer1);

			// wrap around the default colours when there are more calibrations than colours
			RGB rgb = RBRPreferences.getChannelRgbDefaults()[i % RBRPreferences.getChannelRgbDefaults().length];
			Color colour = new Color(rgb.red, rgb.green, rgb.blue);
			renderer1.setSeriesPaint(i, colour);
			renderer1.setSeriesPaint(0, colour);
		}
		//-- y-axis
		org.jfree.chart.axis.NumberAxis yAxis1 = new  org.jfree.chart.axis.NumberAxis("Error (dbar)");		
		plotForTemp.setRangeAxis(yAxis1);
		yAxis1.setAutoRange(true);
		yAxis1.setAutoRangeStickyZero(false);
		yAxis1.setAutoRangeIncludesZero(false);
		
		NumberAxis yAxis2 = new NumberAxis("Error (%FS)");
		yAxis2.setRange( (yAxis1.getRange().getLowerBound() *100)/fullscaleRange, (yAxis1.getRange().getUpperBound() *100)/fullscaleRange);
		plotForTemp.setRangeAxis(1,yAxis2);		
		
		//-- x-axis
		org.jfree.chart.axis.NumberAxis xAxis = new org.jfree.chart.axis.NumberAxis("Pressure (dbar)");
		xAxis.setAutoRangeStickyZero(false);
		xAxis.setAutoRangeIncludesZero(false);
		xAxis.setAutoRange(true);
		plotForTemp.setDomainAxis(xAxis);
		
		plotForTemp.setOrientation(PlotOrientation.VERTICAL);					

		chartForTemp.setTitle(new TextTitle(title, new Font("Helvetica", Font.BOLD, 15)));
		chartForTemp.setBackgroundPaint(Color.white);
		chartForTemp.setBorderVisible(false);		

		PdfContentByte dc = docWriter.getDirectContent();        
		PdfTemplate tp = dc.createTemplate(500, 240);
		Graphics2D g2 = tp.createGraphics(500, 240,new DefaultFontMapper());	
		Rectangle2D r2D = new Rectangle2D.Double(0, 0, 500, 240);
		chartForTemp.draw(g2, r2D, null);
		g2.dispose();
		
		// Same chart setup as createPlot1, but placed at y 100 so it spans 100 to 340, below the
		// first chart.
		dc.addTemplate(tp, 38, 100);
	
	}
	/**
	 * Packs paired x and y values into the n-by-2 array that Regression.getOLSRegression expects;
	 * both arrays must have the same length, as trimmed by the caller. Example: points (0, 1) and
	 * (10, 2) give {1, 0.1}.
	 */
	private double[] getRegression(double[] x, double[] y) {
		double[][] array = new double[x.length][2];
		for(int i = 0; i < x.length; i++){
			array[i][0] = x[i];
			array[i][1] = y[i];
		}
		return Regression.getOLSRegression(array);
	}

	

}
