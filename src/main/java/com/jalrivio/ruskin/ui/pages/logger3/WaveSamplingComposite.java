/*
 * Adds a wave bandwidth section to the burst sampling controls, with text fields for instrument
 * altitude and expected mean water depth. Each edit is written straight into the shared model
 * (instrument) and then triggers a refresh of the labels below. When depth is at least the
 * altitude, these labels show the maximum wave frequency and minimum wave period that the model
 * supplies; otherwise an orange message appears. The constructor lets the superclass build its
 * controls, adds the section into mainComposite, then calls updateState. updateState refreshes the
 * superclass state before the bandwidth, and setBandwidth does nothing while the section is not
 * yet built.
 */
package com.jalrivio.ruskin.ui.pages.logger3;

import com.jalrivio.ruskin.data.twr.Waves;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.TextBuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A composite that contains the configuration settings for wave sampling.
 */
public class WaveSamplingComposite extends BurstSamplingComposite
{
	private static final String	WAVE_PERIODS_MIN_LABEL			= Messages.WaveSamplingComposite_PERIOD_MIN_RADIO_LABEL;
	private static final String	INSTRUMENT_HEIGHT_TOOL_TIP		= Messages.TWRConfigurationPage_INSTRUMENT_HEIGHT_TOOL_TIP;
	private static final String	ALTITUDE_LABEL					= Messages.WaveSamplingComposite_ALTITUDE_LABEL;
	private static final String	EXPECTED_WATER_DEPTH_TOOLTIP	= Messages.TWRConfigurationPage_EXPECTED_WATER_DEPTH_TOOL_TIP;
	private static final String	MEAN_DEPTH_LABEL				= Messages.WaveSamplingComposite_MEAN_DEPTH_LABEL;
	private static final String	MISSING_ALTITUDE_OR_MEANDEPTH	= Messages.TWRConfigurePage_MISSING_ALTITUDE_OR_MEANDEPTH;
	private static final String	WAVE_BANDWIDTH_MAX_LABEL		= Messages.WaveSamplingComposite_WAVE_BANDWIDTH_MAXIMUM_LABEL;
	private static final String	ALTITUDE_LARGERTHAN_MEANDEPTH	= Messages.TWRConfigurePage_ALTITUDE_LARGERTHAN_MEANDEPTH;

	private Composite			bandwidthComposite;
	private Text				instrumentAltitudeText;
	private Text				waterMeanDepthText;
	private Label				bandwidthLabel;
	private Label				periodLabel;
	
	/**
	 * Handles the altitude entry
	 */
	private class InstrumentAltitudeListener implements ModifyListener, VerifyListener
	{
			/**
			 * Stores the parsed altitude in the model on every change, then refreshes the labels
			 * from the field texts.
			 */
			@Override
			public void modifyText(ModifyEvent event)
			{
				// An empty field or a lone point is stored as altitude 0 rather than parsed, because
				// parsing either would throw.
				if(((Text)event.widget).getText().equalsIgnoreCase("") || ((Text)event.widget).getText().equals("."))
				{
					instrument.setInstrumentAltitude(0); 
				}
				else
				{
					double dValue = Double.parseDouble(((Text) event.widget).getText());
					instrument.setInstrumentAltitude(dValue); 
				}
				setBandwidth();
			}
			@Override
			public void verifyText(VerifyEvent event)
			{
				((Text)event.widget).removeModifyListener(this);
				// Rejects by default; each check below can only allow the key. So '5' typed into
				// "1.2" passes, '.' typed into "1.2" is refused because a point is already there,
				// and 'a' is refused.
				event.doit = false;
				char entry = event.character;
				String text = ((Text) event.widget).getText();
				if (Character.isDigit(entry))
				{
					event.doit = true;
				}
				if (entry == SWT.BS)
				{
					event.doit = true;
				}
				if ((entry == SWT.BS) || (entry == SWT.DEL))
				{
					event.doit = true;
				}
				// Allows at most one decimal point in the field.
				if (!text.contains(".") && (entry == '.'))
				{
					event.doit = true;
				}
				((Text)event.widget).addModifyListener(this);
		
			}
	}
	
	
	/**
	 * Handles water depth entry
	 */
	private class MeanDepthListener implements ModifyListener, VerifyListener
	{
			@Override
			public void modifyText(ModifyEvent event)
			{
				// As with altitude, an empty field or a lone point is stored as depth 0 instead of
				// being parsed.
				if(((Text)event.widget).getText().equalsIgnoreCase("") || ((Text)event.widget).getText().equals("."))
				{
					instrument.setBurstMeanDepth(0); 
				}
				else
				{
					double dValue = Double.parseDouble(((Text) event.widget).getText());
					instrument.setBurstMeanDepth(dValue); 
				}
				// The refresh reads both text fields, not the model, to choose which message to
				// show.
				setBandwidth();
			}
			@Override
			public void verifyText(VerifyEvent event)
			{
				((Text)event.widget).removeModifyListener(this);
				event.doit = false;
				char entry = event.character;
				String text = ((Text) event.widget).getText();
				if (Character.isDigit(entry))
				{
					event.doit = true;
				}
				if ((entry == SWT.BS) || (entry == SWT.DEL))
				{
					event.doit = true;
				}
				if (!text.contains(".") && (entry == '.'))
				{
					event.doit = true;
				}
				((Text)event.widget).addModifyListener(this);
		
			}
	}
	
	
	/**
	 * Each instance serves as both the verify listener and the modify listener for its field. It
	 * is created after the superclass constructor returns but before createBandwidthSection
	 * registers it.
	 */
	private InstrumentAltitudeListener instrumentAltitudeListener = new InstrumentAltitudeListener();
	private MeanDepthListener meanDepthListener = new MeanDepthListener();
	

	public WaveSamplingComposite(Composite parent, int style, ClientL2Model instrument)
	{
		// The superclass builds the burst controls and mainComposite, which hosts the section
		// added next.
		super(parent, style, instrument);
		createBandwidthSection(mainComposite);
		updateState();
	}

	private void createBandwidthSection(Composite parent)
	{
		// A two-column grid: each text field is followed by its label, and the bandwidth and
		// period labels each span both columns.
		bandwidthComposite = CompositeBuilder.getBuilder(parent)
				.withGL(new GridLayout(2, false))
				.withMarginHeight(0)
				.withGD(new GridData(SWT.FILL, SWT.TOP,false,false))
				.build();

		// Limited to 7 characters and filled from Double.toString of the model altitude, so 12.5
		// appears as "12.5".
		instrumentAltitudeText = TextBuilder.getBuilder(bandwidthComposite)
				.withGD(new GridData(SWT.LEFT, SWT.CENTER, false, false))
				.withWidthHint(50)
				.withTextLimit(7)
				.withToolTip(INSTRUMENT_HEIGHT_TOOL_TIP)
				.withText(Double.toString(instrument.getInstrumentAltitude()))
				.withModifyListener(instrumentAltitudeListener)
				.withVerifyListener(instrumentAltitudeListener)
				.build();
		LabelBuilder.getBuilder(bandwidthComposite).withText(ALTITUDE_LABEL).build();

		waterMeanDepthText = TextBuilder.getBuilder(bandwidthComposite)
				.withGD(new GridData(SWT.LEFT, SWT.CENTER, false, false))
				.withWidthHint(50)
				.withTextLimit(7)
				.withToolTip(EXPECTED_WATER_DEPTH_TOOLTIP)
				.withText(Double.toString(instrument.getBurstMeanDepth()))
				.withModifyListener(meanDepthListener)
				.withVerifyListener(meanDepthListener)
				.build();
		LabelBuilder.getBuilder(bandwidthComposite).withText(MEAN_DEPTH_LABEL).build();

		// Wraps long text; its text and colour are set by setBandwidth or by the check below.
		bandwidthLabel = LabelBuilder.getBuilder(bandwidthComposite)
				.withStyle(SWT.WRAP)
				.withGD(new GridData(SWT.FILL, SWT.CENTER, false, true,2,3))
				.build();
		
		periodLabel = LabelBuilder.getBuilder(bandwidthComposite)
				.withGD(new GridData(SWT.FILL, SWT.CENTER, false, false,2,3))
				.withText(WAVE_PERIODS_MIN_LABEL)
				.build();

		if (waterMeanDepthText.getText().equalsIgnoreCase("")|| instrumentAltitudeText.getText().equalsIgnoreCase(""))
		{
			bandwidthLabel.setForeground(Colours.ORANGE);
			String info = MISSING_ALTITUDE_OR_MEANDEPTH;
			bandwidthLabel.setText(info);
		}
		else
		{	
			// bandwidthComposite is already assigned here, so setBandwidth runs in full instead of
			// returning early.
			setBandwidth();
		}
		// Sizes the composite to its content once the labels have text.
		bandwidthComposite.pack(true);
	}

	@Override
	protected void createBurstLength(Composite parent)
	{

		// Wave sampling uses the simplified burst length controls.
		createSimplifiedBurstLength(parent);
	}

	
	@Override
	protected boolean isFast()
	{
		// Whether fast mode applies comes from the model.
		return instrument.hasFastWaves();
	}
	


	private void setBandwidth()
	{
		// Returns early for any call made before createBandwidthSection has assigned the
		// composite.
		if (bandwidthComposite == null)
		{
			return;
		}
		else if (waterMeanDepthText.getText().equalsIgnoreCase("")
				|| instrumentAltitudeText.getText().equalsIgnoreCase("")
				|| waterMeanDepthText.getText().equals(".")
				|| instrumentAltitudeText.getText().equals("."))
		{
			// Either field is empty or holds only a point, so the orange message is shown and the
			// period is hidden. This path returns before the enabled state of the fields is
			// updated.
			bandwidthLabel.setForeground(Colours.ORANGE);
			String info = MISSING_ALTITUDE_OR_MEANDEPTH;
			bandwidthLabel.setText(info);
			periodLabel.setVisible(false);
			bandwidthComposite.update();
			bandwidthComposite.layout();
			return;
		}

		// Equal values count as valid. Depth 10 with altitude 2.5 shows the bandwidth; depth 10
		// with altitude 12 shows the orange altitude message.
		if (Double.parseDouble(waterMeanDepthText.getText()) >= Double.parseDouble(instrumentAltitudeText
				.getText()))
		{
			// The values come from the model, which the listeners have already updated with both
			// entries.
			Waves.WaveBandwidth bandwidth = instrument.getWaveBandwidth();

			bandwidthLabel.setForeground(Colours.BLACK);
			Double maxWaveFrequency = bandwidth.getMaxFrequency();
			// A frequency of 0.25 is shown as "<label> 0.2500 Hz"; the period below uses two
			// decimals, as in "4.00 secs".
			String bw = String.format("%s %.4f Hz", WAVE_BANDWIDTH_MAX_LABEL, maxWaveFrequency);
			bandwidthLabel.setText(bw);

			periodLabel.setForeground(Colours.BLACK);
			double minWavePeriod = bandwidth.getMinPeriod();
			String period = String.format("%s %.2f secs", WAVE_PERIODS_MIN_LABEL, minWavePeriod);
			periodLabel.setText(period);
			periodLabel.setVisible(true);
		}
		else
		{
			bandwidthLabel.setForeground(Colours.ORANGE);
			String info = ALTITUDE_LARGERTHAN_MEANDEPTH;
			bandwidthLabel.setText(info);
			periodLabel.setVisible(false);
		}
		// Both fields are locked while the model reports logging as enabled.
		waterMeanDepthText.setEnabled(!instrument.isLoggingEnabled());
		instrumentAltitudeText.setEnabled(!instrument.isLoggingEnabled());
		
		// Lays the composite out again so that changed or wrapped label text is re-measured.
		bandwidthComposite.update();
		bandwidthComposite.layout();
		
	}
	
	@Override
	public void updateState()
	{
	
		// Skips every refresh once the isDisposed flag is set, since the widgets can no longer be
		// used.
		if (isDisposed)
		{
			return;
		}
		// The superclass refreshes first, and then setBandwidth reapplies the labels and the
		// enabled state of the fields.
		super.updateState();
		setBandwidth();
	}
}
