/*
 * The form page shows a connected instrument's model, generation, serial, firmware and connection.
 * It also has a power group with source and voltage readings, a channel table with a certificate
 * download button, and an optional developer group. createFormContent builds these sections into a
 * four-column body, fills them with populate and then registers the page as a property-change
 * listener of the instrument; dispose removes that registration. A property change posts populate
 * to the UI thread. Voltage refresh and certificate download each run on a new background thread.
 * After reading, the refresh thread calls update, which again posts the label writes to the UI
 * thread.
 */
package com.jalrivio.ruskin.ui.pages.logger3;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.logger2.CertificateDownloader;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.instrument.table.ChannelTable;
import com.jalrivio.ruskin.ui.instrument.table.ChannelTableViewer;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.logger2.pages.L2FormPage;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.GroupBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.ImageButtonBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.EventListener;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class InformationPage extends L2FormPage implements IPropertyChangeListener {

	/**
	 * Starts the certificate download on its own named thread, so the button handler returns
	 * without waiting for network work.
	 */
	private class RequestCalibrationCertListener extends SelectionAdapter{
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Create a thread to perform the required network operations (e.g download file)
			new Thread(CertificateDownloader.withSalesforceSensors(instrument.getSerialID()), "Certificate Download Thread").start();
		}
	}
	
	private class BatteryVoltageSelectionListener extends SelectionAdapter{
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			new BatteryVoltageUpdateThread().start();
		}
	}
	
	/**
	 * Reads power information from the instrument off the UI thread. On RBRInstrumentException it
	 * only logs the message and leaves the labels as they were.
	 */
	private class BatteryVoltageUpdateThread extends Thread{
		private final Logger log = Logger.getLogger(BatteryVoltageUpdateThread.class);
		
		@Override
		public void run() {
			try {
				instrument.updatePowerInformation();
				update();
			} catch (RBRInstrumentException e) {
				log.error("Failed to read voltage: " + e.getMessage());
			}
		}
	}
	
	
	private static final Logger LOG = Logger.getLogger(InformationPage.class);
	
	public static boolean isWindows() {
		return RuntimeOptions.isWindows();
	}
	
	private static final String POWER_REFRESH_BUTTON_TOOLTIP = Messages.L2InformationPage_POWER_REFRESH_BUTTON_TOOLTIP;
	private static final String CHANNELS_GROUP_LABEL = Messages.CHANNELS;
	private static final String LABEL_SEPERATOR = ":"; 
	
	private Label powerSourceText;
	private Label intPowerText;
	private Label extPowerText;
	
	private Label firmwareLabel;
	
	private TableViewer channelTableViewer;
	/**
	 * Holds an English-locale decimal format whose pattern is applied in createFormContent.
	 */
	DecimalFormat threeDec = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
	protected Composite parent;
	protected Composite loggerSectionComposite;
	protected Button powerRefreshButton;
	
	public InformationPage(FormEditor editor, String id, String title, ClientL2Model instrument) {
		super(editor, id, title, instrument);
	}
	
	/**
	 * The table viewer is kept in a field so that populate can later set its input and check
	 * states.
	 */
	private void createChannelSection(Composite parent) {
		Group channelGroup = GroupBuilder.getBuilder(parent)
			.withBackground(Colours.WHITE)
			.withGD(new GridData(SWT.FILL, SWT.FILL, false, true))
			.withText(CHANNELS_GROUP_LABEL)
			.build();
		ChannelTable table = new ChannelTable(channelGroup);
		channelTableViewer = new ChannelTableViewer(table, instrument);
		table.pack();
		
		createCalibrationCertificatesDownloadButton(channelGroup);
	}
	
	/**
	 * The group has two columns, so each create step adds a caption label followed by its value
	 * label, and the pairs line up row by row.
	 */
	private void createDetailsGroup(Composite parent) {
	    Group detailsGroup = GroupBuilder.getBuilder(parent)
		    .withGD(new GridData(SWT.FILL, SWT.FILL, false, true))
		    .withText(Messages.L2InformationPage_DETAILS_GROUP)
		    .withGL(new GridLayout(2, false))
		    .withBackground(Colours.WHITE)
		    .build();
	    
	    createModelWidget(detailsGroup);
	    createGenerationWidget(detailsGroup);
	    createSerialWidget(detailsGroup);
	    createFirmwareWidget(detailsGroup);
	    setupConnectionWidgets(detailsGroup);
	    
	    if(isWindows()) {
	      WidgetUtilities.setCompositeColourRecursively(detailsGroup, Colours.WHITE);
	    }
	    
	    // Runs again after the Windows recolouring, so the firmware colours are the last ones
	    // applied to that label.
	    setFirmwareWidgetColour();
	}
	
	private void createCalibrationCertificatesDownloadButton(Composite parent) {
	  Composite composite = RBRComposite.getColumned(parent, 2);
	  RBRLabel.getDescription(composite, Messages.L2InformationPage_CALIBRATION_CERTS);
	  Button downloadCertificatesButton = RBRButton.getPush(composite, false, Messages.L2InformationPage_DOWNLOAD,
		      new EventListener[] { new RequestCalibrationCertListener() });

	  // Over Wi-Fi links the download button is disabled, and the explanation is set as the
	  // tooltip of its parent composite.
	  if (instrument.getLink().isWifi()) {
		downloadCertificatesButton.setEnabled(false);
		downloadCertificatesButton.getParent()
		    .setToolTipText(Messages.L2InformationPage_CALIBRATION_CERTS_WIFI_DISABLED);
	  }

	}
	
	private void createDeveloperSection(Composite parent) {
	    // The developer group appears only for a real, non-ASN instrument when the RAD runtime
	    // option is on.
	    if(!instrument.isSimulated() && RuntimeOptions.isRad() && !instrument.isAsnDevice() ) {
	      
	    	Group developerGroup = GroupBuilder.getBuilder(parent)
		    .withNumColumns(2)
		    .withGD(new GridData(SWT.FILL, SWT.FILL, false, true))
		    .withText(Messages.L2InformationPage_DEVELOPER_GROUP)
		    .build();
		
	    	LabelBuilder.getBuilder(developerGroup).withText(Messages.L2InformationPage_SVN + LABEL_SEPERATOR).build();
	    	LabelBuilder.getBuilder(developerGroup).withText(Integer.toString(instrument.getSVNVersion())).build();
		
	    	if(isWindows()) {
	    		WidgetUtilities.setCompositeColourRecursively(developerGroup, Colours.WHITE);
	    	}
	      }
	}
	
	private void createExternalPowerWidgets(Composite composite) {
		// Without external power no widgets are made and extPowerText stays null; update guards it
		// with the same hasExternalPower check.
		if(!instrument.hasExternalPower()) {
			return;
		}
		
		LabelBuilder.getBuilder(composite).withText(Messages.L2InformationPage_EXTERNAL + LABEL_SEPERATOR).build();
		extPowerText = LabelBuilder.getBuilder(composite)
			.withGD(new GridData(SWT.FILL, SWT.CENTER, false, false))
			.withWidthHint(50)
			.withMinimumWidth(50)
			.build();
	}
	
	private void createFirmwareWidget(Composite parent) {
	    LabelBuilder.getBuilder(parent).withText(Messages.L2InformationPage_FIRMWARE + LABEL_SEPERATOR).build();
	    firmwareLabel = LabelBuilder.getBuilder(parent).withText(instrument.getFirmwareString()).build();
	    setFirmwareWidgetColour();
	  }
	
	/**
	 * An instrument that needs an update and is a developer version gets an orange background with
	 * white text. A developer version alone gets orange text on the default background.
	 */
	private void setFirmwareWidgetColour() {
	    
	    //If a Ruskin update is required, we make the background ORANGE
	    if(instrument.isRuskinUpdateRequired()) {
	      firmwareLabel.setBackground(Colours.ORANGE);
	    }
	    
	    if(instrument.isDeveloperVersion()) {
	      //If the background is ORANGE, the text is WHITE; otherwise the text is ORANGE.
	      if(firmwareLabel.getBackground().equals(Colours.ORANGE)) {
	        firmwareLabel.setForeground(Colours.WHITE);
	      } else {
	        firmwareLabel.setForeground(Colours.ORANGE);
	      }
	    }
	  }
	
	@Override
	protected void createFormContent(IManagedForm managedForm) {
		super.createFormContent(managedForm);
		ScrolledForm form = managedForm.getForm();
		// A single zero-margin, zero-spacing layout is given to both the form body and its parent,
		// so the page content sits flush against the form edges.
		GridLayout formGL = new GridLayout();
		formGL.marginWidth = 0;
		formGL.verticalSpacing = 0;
		formGL.marginHeight = 0;
		
		form.getBody().setLayout(formGL);
		form.getParent().setLayout(formGL);
		form.getBody().setLayoutData(new GridData());
		// Four unequal columns hold the logger property section, the channel section and, when
		// shown, the developer section side by side.
		parent = CompositeBuilder.getBuilder(form.getBody())
			.withBackground(Colours.WHITE)
			.withNumColumns(4)
			.withColumnsEqualWidth(false)
			.build();
		
		// The localized pattern uses the English symbols set above. For example, 1.5 formats as
		// "1.500".
		threeDec.applyLocalizedPattern("0.000"); //$NON-NLS-1$
		
		createLoggerPopertySection(parent);
		createChannelSection(parent);
		createDeveloperSection(parent);
		// The page is filled before it registers as a listener, so the first property change
		// reaches widgets that already exist.
		populate();
		instrument.addPropertyChangeListener(this);
	}
	
	private void createSerialWidget(Composite parent) {
	    LabelBuilder.getBuilder(parent).withText(Messages.L2InformationPage_SERIAL + LABEL_SEPERATOR).build();
	    LabelBuilder.getBuilder(parent).withText(instrument.getSerialID()).build();
	}
	
	private void createGenerationWidget(Composite parent) {
	    LabelBuilder.getBuilder(parent).withText(Messages.L2InformationPage_GENERATION + LABEL_SEPERATOR).build();
	    LabelBuilder.getBuilder(parent).withText(instrument.getFirmwareType().getVintage(instrument.getPCBVersion())).build();
	  }
	

	private void createInternalPowerWidgets(Composite composite) {
		// Instruments on regulator power get no internal reading even if they have internal power.
		// intPowerText then stays null, which is why update checks the field itself.
		if(!instrument.hasInternalPower() || instrument.hasRegulatorPower()) {
			return;
		}
		LabelBuilder.getBuilder(composite).withText(Messages.L2InformationPage_INTERNAL + LABEL_SEPERATOR).build();
		intPowerText = LabelBuilder.getBuilder(composite)
			.withGD(new GridData(SWT.FILL, SWT.CENTER, false, false))
			.withWidthHint(50)
			.withMinimumWidth(50)
			.build();
	}
	
	protected void createLoggerPopertySection(Composite parent) {
		loggerSectionComposite = CompositeBuilder.getBuilder(parent)
			.withBackground(Colours.WHITE)
			.withGD(new GridData(SWT.FILL, SWT.TOP, false, false))
			.withGL(new GridLayout(1, false))
			.withMarginHeight(0)
			.withMarginWidth(0)
			.build();
		createDetailsGroup(loggerSectionComposite);
		createPowerGroup(loggerSectionComposite);
	}
	
	private void createModelWidget(Composite parent) {
	    LabelBuilder.getBuilder(parent).withText(Messages.L2InformationPage_MODEL + LABEL_SEPERATOR).build();
	    LabelBuilder.getBuilder(parent).withText(instrument.getModel()).build();
	  }
	
	private void createPowerGroup(Composite parent) {
		Group powerGroup = GroupBuilder.getBuilder(parent)
			.withText(Messages.L2InformationPage_POWER_GROUP)
			.withGD(new GridData(SWT.FILL, SWT.FILL, false, true))
			.withGL(new GridLayout(3, false))
			.withBackground(Colours.WHITE)
			.build();
		
		Composite composite = CompositeBuilder.getBuilder(powerGroup)
			.withGL(new GridLayout(2, false))
			.withMarginHeight(0)
			.withMarginWidth(0)
			.withGD(new GridData(SWT.FILL, SWT.FILL, false, true))
			.build();
		
		createSourcePowerWidgets(composite);
		createInternalPowerWidgets(composite);
		createExternalPowerWidgets(composite);
		
		// The refresh button appears only when there is a voltage to read. It spans three rows to
		// sit beside the source, internal and external lines.
		if (instrument.hasInternalPower() || instrument.hasExternalPower()) {
			powerRefreshButton = ImageButtonBuilder.getBuilder(powerGroup).withImage(Activator.getDefault().getImageRegistry().get("icons/buttons/arrow_refresh.png")) //$NON-NLS-1$
				.withGD(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 3))
				.withToolTip(POWER_REFRESH_BUTTON_TOOLTIP)
				.withEnabled(true)
				.withSelectionListener(new BatteryVoltageSelectionListener())
				.build();
		}
		if (isWindows()) {
	       WidgetUtilities.setCompositeColourRecursively(powerGroup, Colours.WHITE);
	       WidgetUtilities.setCompositeColourRecursively(composite, Colours.WHITE);
	    }
		
	}
	
	private void createSourcePowerWidgets(Composite composite) {
		LabelBuilder.getBuilder(composite).withText(Messages.L2InformationPage_POWER + LABEL_SEPERATOR).build();
		powerSourceText = LabelBuilder.getBuilder(composite)
			.withGD(new GridData(SWT.FILL, SWT.CENTER, false, false))
			.withWidthHint(50)
			.withMinimumWidth(50)
			.build();
	}
	
	@Override
	public void dispose() {
		// The check on instrument guards the listener removal, and super.dispose always runs.
		if (instrument != null) {
			instrument.removePropertyChangeListener(this);
		}
		super.dispose();
	}
	
	@Override
	public void populate() {
		// Nothing is done once the body is disposed or while the page is not active, so an
		// inactive page is only refreshed on a later populate.
		if (!parent.isDisposed() && isActive()) {
			update();
			channelTableViewer.setInput(instrument.getChannels());
			// Each row's data is cast to L2RuskinChannel, and its check box mirrors
			// isStatusEnabled after the input is replaced.
			for (TableItem item : channelTableViewer.getTable().getItems()) {
				L2RuskinChannel data = (L2RuskinChannel) item.getData();
				item.setChecked(data.isStatusEnabled());
			}
			channelTableViewer.refresh(true);
		}
	}
	
	@Override
	public void propertyChange(final PropertyChangeEvent arg0) {
		// populate touches widgets, so it is queued on the UI thread instead of running in the
		// thread that fired the change.
		Display.getDefault().asyncExec(() -> this.populate());
	}

	private void setupConnectionWidgets(Composite parent) {
		LabelBuilder.getBuilder(parent).withText(Messages.L2InformationPage_CONNECTION + LABEL_SEPERATOR).build();
		Label connectionInformation =LabelBuilder.getBuilder(parent).withText(instrument.getLink().toString()).build();
		
		// The tooltip depends on the link type. For example, a serial link at 115200 reads "Serial
		// Connection: 115200 BAUD"; both Wi-Fi variants show the port, and other links get an
		// empty tooltip.
		if(instrument.getLink().equals(Link.SERIAL)) {
			connectionInformation.setToolTipText("Serial Connection: " + Integer.toString(instrument.getSerialConnectionSpeed()) + " BAUD");
		}
		else if(instrument.getLink().equals(Link.TCP)) {
			connectionInformation.setToolTipText("TCP Connection: " + instrument.getPort());
		}
		else if(instrument.getLink().equals(Link.WIFI) || instrument.getLink().equals(Link.WIFI_WIFLY)) {
			connectionInformation.setToolTipText("Wi-Fi Connection: " + instrument.getPort());
		}
		else {
			connectionInformation.setToolTipText("");
		}
		
		connectionInformation.setEnabled(true);
	}
	
	@Override
	protected void update() {
		try {
			// The label writes run later on the UI thread, so the disposed check sits inside the
			// runnable in case the page closes first. The surrounding catch only covers posting
			// the runnable, not its body.
			Display.getDefault().asyncExec(() -> {
				if (parent.isDisposed()) {
					return;
				}
					
					powerSourceText.setText(instrument.getPowerSource().getName());
					if(instrument.hasExternalPower()) {
						// String.format uses the default locale, so 12.345 prints as "12.35V", or
						// with a comma separator in some locales.
						extPowerText.setText(String.format("%.2fV", instrument.getExternalPower()));
					}
					
					if(intPowerText != null) {
						intPowerText.setText(String.format("%.2fV", instrument.getInternalPower()));
					}
			});
		} catch (Throwable e) {
			LOG.error(e.getMessage(), e);
		}
	}
}
