/*
 * Builds a form page showing an instrument's memory capacity and usage, download progress and
 * estimated time remaining, along with a comment box, a slow-connection checkbox and a download
 * button. createFormContent lays out the widgets and then calls populate. populate sets the
 * checkbox from the connection speed and calls update, which reads the download progress and puts
 * the widgets into an idle, running or finished state. A button click either stops a running
 * download or starts one into a new dataset, asks for a file name and logs a header; in tcal modes
 * it also makes sure each temperature channel has an immersion record.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.dataset.MiscUtils;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.tcal.DatabaseWriter;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Baudrates;
import com.jalrivio.ruskin.ui.WidgetUtilities;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Widgets are held as fields so that update can change their text, visibility and enabled state on
 * every refresh after createFormContent has built them once.
 */
@Deprecated
public class InstrumentDownloadPage extends RBRInstrumentFormPage
{
    /**
     * Class logger for diagnostics, kept apart from instrumentLogger, which receives the
     * per-download header written by logLoggerInformation.
     */
    private final static Logger       LOG                     = Logger.getLogger(InstrumentDownloadPage.class);

    public static final String                          ID                = "com.jalrivio.ruskin.views.properties.instrument.InstrumentDownloadView";
    private static final String       MEMORY_CAPACITY         = Messages.InstrumentDownloadPage_MEMORY_CAPACITY;
    private static final String       MEMORY_USED             = Messages.InstrumentDownloadPage_MEMORY_CONSUMED;

    private static final String       MEMORY_EMPTY            = Messages.InstrumentDownloadPage_MEMORY_EMPTY;

    private static final String       DOWNLOAD                = Messages.InstrumentDownloadPage_DOWNLOAD;
    private static final String COMMENT_TOOLTIP = Messages.InstrumentDownloadPage_COMMENT_TOOLTIP;
    private static final String SLOW_CONNECTION_TOOLTIP = Messages.InstrumentDownloadPage_CSLOW_CONNECTION_TOOLTIP;

    private final Logger              instrumentLogger        = Log4JLogger.getInstrumentLogger();

    /**
     * Path chosen in the save dialog; the button handler sets it before logLoggerInformation reads
     * it, and it stays null until a save is first accepted.
     */
    private String                    fullfilename            = null;

    private Text textmemorycapacity;
    private Text textmemoryused;

    private Label                     labelmemorycapacity;
    private Label                     labelmemoryused;
                                    
    private Button                    downloadButton;
    private Button                    slowConnectionButton;

    ProgressBar                       downloadprogressbar;

    private Label                     labelLoggerWillBePaused;
                                     
    /**
     * Dataset handed to the instrument when a download starts; a new one replaces it on every
     * start.
     */
    RuskinDataset dataset;

    Thread                            updateDownloadProgressThread;
    private CDateTime downloadremainingCDateTime;
    Runnable                          downloadProgressRunnable;
    Thread                            downloadProgressThread;

    private Section downloadSection;
   
    /**
     * A single listener instance, attached to the download button in createFormContent.
     */
    private final SelectionAdapter downloadSelectionAdapter = new DownloadSelectionAdapter();
    private final Color            colorWhite               = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);

	private Label commentLabel;

	private Text commentText;

	/**
	 * Content composite of the download section; update and the button handler return early once
	 * it is disposed, so they do nothing after the page's widgets are gone.
	 */
	private Composite parent;
	
	/**
	 * Created only in tcal or tcal-server mode and null otherwise; update and the button handler
	 * read it only behind the same mode check.
	 */
	private Combo bath;
   

    public InstrumentDownloadPage(FormEditor editor, String id, String title, ClientLoggerModel instrument)
    {
        super(editor, id, title, instrument);
    }

    /**
     * Create the Download section of a ruskin data file.
     * Display the size of the logger memory and the download progress bar, as well as the remaining time at which data should be fully loaded in memory.
     * Includes a comment box to the user for each logged file
     */
    @Override
    protected void createFormContent(IManagedForm managedForm)
    {
        // Builds one section on the form body, then fills its client composite row by row: each
        // label takes the left column of the two-column grid and its control takes the right.
        ScrolledForm form = managedForm.getForm();
        FormToolkit formToolkit = managedForm.getToolkit();
        form.getBody().setLayout(new GridLayout());
        form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

        downloadSection = formToolkit.createSection(form.getBody(), 4096);
        GridData gd_downloadSection = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd_downloadSection.heightHint = 477;
        downloadSection.setLayoutData(gd_downloadSection);

        // Stored in the parent field because update and the button handler test it for disposal.
        parent = formToolkit.createComposite(downloadSection);
        downloadSection.setClient(parent);
        downloadSection.setText(instrument.getInstrumentName());
        downloadSection.setBackground(colorWhite);

        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        parent.setLayout(gridLayout);
        parent.setBackground(colorWhite);

        labelmemorycapacity = new Label(parent, SWT.NONE);
        labelmemorycapacity.setText(MEMORY_CAPACITY);
        labelmemorycapacity.setBackground(colorWhite);

        textmemorycapacity = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
        textmemorycapacity.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        labelmemoryused = new Label(parent,SWT.NONE);
        labelmemoryused.setText(MEMORY_USED);
        labelmemoryused.setBackground(colorWhite);

        textmemoryused = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
        textmemoryused.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        Label downloadProgressLabel = new Label(parent, SWT.NONE);
        downloadProgressLabel.setLayoutData(new GridData());
        formToolkit.adapt(downloadProgressLabel, true, true);
        downloadProgressLabel.setText(Messages.InstrumentDownloadPage_DOWNLOAD_PROGRESS);

        downloadprogressbar = new ProgressBar(parent, SWT.SMOOTH);
        downloadprogressbar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        downloadprogressbar.setMaximum(100);
        downloadprogressbar.setBackground(colorWhite);

        Label downloadTimeRemainingLabel = new Label(parent, SWT.NONE);
        downloadTimeRemainingLabel.setLayoutData(new GridData());
        formToolkit.adapt(downloadTimeRemainingLabel, true, true);
        downloadTimeRemainingLabel.setText(Messages.InstrumentDownloadPage_DOWNLOAD_TIME_REMAINING);

        // Starts with selection, minimum and maximum all at zero; update sets a millisecond range
        // while a download runs and collapses it back to zero when idle.
        downloadremainingCDateTime = new CDateTime(parent, 8192);
        downloadremainingCDateTime.setLayoutData(new GridData());
        downloadremainingCDateTime.setVisible(true);
        downloadremainingCDateTime.setEditable(false);
        downloadremainingCDateTime.setNullText("--:--:--");
        downloadremainingCDateTime.setSelection(0L);
        downloadremainingCDateTime.setMinimum(0L);
        downloadremainingCDateTime.setMaximum(0L);
        downloadremainingCDateTime.pack();

        // Fills the left grid cell so the hidden profiling notice lands in the right column.
        new Label(parent, SWT.NONE); // blank space
        
        labelLoggerWillBePaused = new Label(parent, SWT.NONE);
        labelLoggerWillBePaused.setVisible(false);

        commentLabel = new Label(parent,SWT.NONE);
        commentLabel.setText(Messages.InstrumentDownloadPage_COMMENT_LABEL);
        commentLabel.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER,false,false));
        commentLabel.setToolTipText(COMMENT_TOOLTIP);
        commentLabel.setBackground(colorWhite);

        commentText = new Text(parent, SWT.BORDER);
        commentText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        commentText.setToolTipText(COMMENT_TOOLTIP);

        // Fills the left cell so the button composite below sits in the right column under the
        // comment field.
        new Label(parent, SWT.NONE); // blank space

        // Nested two-column grid with equal widths. Without tcal, the checkbox and the download
        // button sit side by side. In tcal mode, a blank cell and the bath composite push the
        // button onto a second row next to the bath selector.
        Composite comp = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout();
        gl.numColumns = 2;
        gl.makeColumnsEqualWidth = true;
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        comp.setLayout(gl);
        comp.setLayoutData(gd);
        comp.setBackground(colorWhite);
        
        slowConnectionButton = new Button(comp,SWT.CHECK);
        slowConnectionButton.setText(Messages.InstrumentDownloadPage_SLOW_CONNECTION);
        slowConnectionButton.setToolTipText(SLOW_CONNECTION_TOOLTIP);
        slowConnectionButton.setBackground(colorWhite);
        
        if (RuntimeOptions.isTcal() || RuntimeOptions.isTcalServer())
        {
        	new Label(comp, SWT.NONE); // blank space
            
            Composite bathComp = new Composite(comp, SWT.NONE);
            GridLayout bathComp_gl = new GridLayout();
            bathComp_gl.numColumns = 2;
            bathComp_gl.makeColumnsEqualWidth = false;
            GridData bathComp_gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
            bathComp.setLayout(bathComp_gl);
            bathComp.setLayoutData(bathComp_gd);
            bathComp.setBackground(colorWhite);
            
        	Label bathLabel = new Label(bathComp,SWT.NONE);
        	GridData bathLabelGridData = new GridData();
        	bathLabel.setLayoutData(bathLabelGridData);
        	bathLabel.setText("Bath: ");
        	bathLabel.setBackground(colorWhite);
        	
        	bath = new Combo(bathComp, SWT.DROP_DOWN);
            GridData bathGD = new GridData();
            bath.setLayoutData(bathGD);
        	// The list starts at "n/a", which update treats as no bath chosen, keeping the
        	// download button disabled until another item is picked.
        	bath.setItems(new String[] {"n/a", "Bath1", "Bath2", "Bath3", "Bath4"});
        	bath.setText(bath.getItem(0));
        	bath.setEnabled(true);
        }

        // Only update sets this button's text, switching it between the download, cancel and
        // memory-empty labels.
        downloadButton = new Button(comp, SWT.NONE);
        downloadButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        downloadButton.addSelectionListener(downloadSelectionAdapter);

        try
        {
            // If the capacity cannot be read, the field is left blank and the page is still built.
            textmemorycapacity.setText(instrument.getMemoryCapacity().toString());
        }
        catch (RBRFatalException | RBRWarningException | RBRErrorException e)
        {
            // no-op
        }
       
        // Runs once here so the checkbox and the state-dependent widgets match the instrument
        // before the page is shown.
        populate();
    }

    /**
     * Formats epoch milliseconds through TimeUtils with a zero offset; used for both host and
     * logger times in the log header.
     */
    private String getTime(long ldt)
    {
        return TimeUtils.formatInstantWithOffset(ldt,0.0);
    }

    /**
     * Writes a block of lines to the instrument log describing the logger and the target file. The
     * button handler calls it only after a file name has been accepted, so fullfilename is
     * non-null here.
     */
    private void logLoggerInformation()
    {
        try
        {
            instrumentLogger.info("----------------------------------------");

            // Locale.ENGLISH keeps a dot as the decimal separator whatever the default locale; a
            // version of 1.5 becomes "1.50".
            String fwVersion = String.format(Locale.ENGLISH,
                    "%2.02f",
                    instrument.getFirmwareVersion());
           
            instrumentLogger.info("RBR " + instrument.getModel() + " " + fwVersion + " " + instrument.getSerialID() + "  (Ruskin version number - " + System.getProperty("Ruskin.fullversion") + ")");

            instrumentLogger.info("Is Simulated:                " + instrument.isSimulated());
            instrumentLogger.info("Host time:                   " + getTime(System.currentTimeMillis()));
            instrumentLogger.info("Logger downloaded at logger time:   " + getTime(instrument.getTime()));

            instrumentLogger.info("Logger status:                      " + instrument.getInstrumentState());

            instrumentLogger.info("Data was written to a file:         " + fullfilename);
            instrumentLogger.info("\r\n");
        }

        catch (RBRInstrumentException e1)
        {
            // An instrument failure partway through keeps the lines already written and only logs
            // a warning; the download carries on.
            LOG.warn(e1.getSeverity()+":"+e1.getMessage());
        }

    }

    @Override
    public void populate()
    {
        // Maps the connection speed to the checkbox: any speed below the default baud rate ticks
        // it, and an equal or higher speed clears it.
        Integer currentspeed = instrument.getConnectionSpeed();

        if (currentspeed >= Baudrates.BAUD_DEFAULT.getBaud())
            this.slowConnectionButton.setSelection(false);
        else
            this.slowConnectionButton.setSelection(true);

        update();
    }

    @Override
    public void update()
    {
        // update can run after the page is closed; checking the parent first avoids touching
        // disposed widgets.
        if (parent.isDisposed())
            return;

        Integer memoryused;

        try
        {
    		// The paused notice shows only when 6 Hz profiling and logging are both enabled and
    		// the logger clock lies strictly between the logging start and end times; at exactly
    		// the start or end time it stays hidden.
    		if(instrument.is6HzProfilingEnabled() &&
    		   instrument.isLoggingEnabled() &&
			   (instrument.getTime() > instrument.getLoggingStartTime()) &&
			   (instrument.getTime() < instrument.getLoggingEndTime()))
    		{
    			labelLoggerWillBePaused.setText(Messages.InstrumentDownloadPage_PROFILING_PAUSED);
	            labelLoggerWillBePaused.setVisible(true);
    		}
    		else
    		{
    			labelLoggerWillBePaused.setVisible(false);
    		}

    		// Progress is a percentage, and intValue truncates it, so 42.9 shows as 42 on a bar
    		// whose maximum is 100.
    		Double downloadprogress = instrument.getDownloadProgress();
    		downloadprogressbar.setSelection(downloadprogress.intValue());

	        // Three states follow from progress: strictly between 0 and 100 means running, exactly
	        // 0 means idle, and any other value, such as 100, falls through to the final branch.
	        if ( (downloadprogress > 0) && (downloadprogress < 100) ) // Download is *currently running
	        {
	            Integer downloadsecondsremaining = instrument.getDownloadTimeRemaining();
	            // MAX_VALUE and MIN_VALUE mark an unknown remaining time; in that case the range
	            // is zeroed and a warning is logged.
	            if (downloadsecondsremaining != Integer.MAX_VALUE && downloadsecondsremaining != Integer.MIN_VALUE)
	            {
	                // Seconds become milliseconds for the date-time widget, with the selection at
	                // the top of a range starting at zero; for 90 seconds remaining, both the
	                // maximum and the selection become 90000.
	                downloadremainingCDateTime.setMaximum(downloadsecondsremaining * 1000);
	                downloadremainingCDateTime.setMinimum(0L);
	                downloadremainingCDateTime.setSelection(downloadsecondsremaining * 1000);
	                downloadremainingCDateTime.setVisible(true);
	                downloadremainingCDateTime.pack();
	            }
	            else
	            {
	                downloadremainingCDateTime.setMinimum(0L);
	                downloadremainingCDateTime.setMaximum(0L);
	                downloadremainingCDateTime.setEditable(false);
	                LOG.warn("Could not parse the download time remaining");
	            }
	            // While a download runs, the same button cancels it, because the handler sees
	            // progress above zero and calls stopDownload. The checkbox and comment are locked
	            // so they cannot change mid-download.
	            downloadButton.setText(Messages.InstrumentDownloadPage_CANCEL_DOWNLOAD);
	            WidgetUtilities.activate(downloadButton);

	            WidgetUtilities.deactivate(slowConnectionButton);
	        	WidgetUtilities.deactivate(commentText);
	        	WidgetUtilities.deactivate(commentLabel);
	        }

	        else if (downloadprogress == 0) // Idle state - download is *not* currently running
	        {
	            // Memory used is refreshed only in the idle state, so the field keeps its last
	            // value during a download.
	            memoryused = instrument.getMemoryUsed();

	            textmemoryused.setText(memoryused.toString());

	            // In tcal mode a bath has to be chosen before downloading
	            if ( (RuntimeOptions.isTcal() || RuntimeOptions.isTcalServer()) && bath.getText().equals("n/a") )
	            {
	            	// This check comes before the memory check. So in tcal modes with "n/a"
	            	// selected, the button reads download but stays disabled even when memory
	            	// holds data.
	            	downloadButton.setText(DOWNLOAD);
	                downloadButton.setEnabled(false);

	                downloadremainingCDateTime.setEditable(false);
	                downloadremainingCDateTime.setMinimum(0L);
	                downloadremainingCDateTime.setMaximum(0L);

	                slowConnectionButton.setEnabled(false);
	                
	                WidgetUtilities.deactivate(commentText);
	            	WidgetUtilities.deactivate(commentLabel);
	            }
	            else if (memoryused <= 0)
	            {
	                // With no used memory, the button shows the memory-empty text and is disabled,
	                // along with the checkbox and comment.
	                downloadButton.setText(MEMORY_EMPTY);
	                downloadButton.setEnabled(false);

	                downloadremainingCDateTime.setEditable(false);
	                downloadremainingCDateTime.setMinimum(0L);
	                downloadremainingCDateTime.setMaximum(0L);

	                slowConnectionButton.setEnabled(false);
	                
	                WidgetUtilities.deactivate(commentText);
	            	WidgetUtilities.deactivate(commentLabel);
	            }
	            else
	            {
	            	// Data is present and, in tcal modes, a bath is chosen, so the button,
	            	// checkbox and comment are all enabled.
	            	downloadButton.setText(DOWNLOAD);
	                downloadButton.setEnabled(true);

	                downloadremainingCDateTime.setMinimum(0L);
	                downloadremainingCDateTime.setMaximum(0L);
	                downloadremainingCDateTime.setEditable(false);

	                slowConnectionButton.setEnabled(true);
	                
	                WidgetUtilities.activate(commentText);
	            	WidgetUtilities.activate(commentLabel);
	            }
	        }

	     // Download is done, should transfer data, then progress will reset
	        else
	        {
	        	// Only the comment widgets are re-enabled here; the button and checkbox keep
	        	// whatever state the previous refresh left.
	        	LOG.trace("Should transfer data, then progress will reset");
	        	WidgetUtilities.activate(commentText);
            	WidgetUtilities.activate(commentLabel);
	        }
        }
        catch (RBRInstrumentException e)
        {
            LOG.warn(e.getSeverity()+":"+e.getMessage());
        }
    }

    /**
     * Handles both start and cancel for the download button, choosing by the instrument's current
     * progress rather than by the button's label.
     */
    private final class DownloadSelectionAdapter extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            try
            {

                if (parent.isDisposed())
                    return;

                // Any progress above zero, including a finished transfer, makes a click stop the
                // download.
                if (instrument.getDownloadProgress() > 0)
                {
                    instrument.stopDownload();
                }

                else
                {
                    // An uncalibrated instrument only produces a client warning; no dataset is
                    // created and no download starts.
                    if (!instrument.isCalibrated())
                    {
                        instrument.iwh.notifyClientProblem(Messages.InstrumentDownloadPage_WARNING, Messages.InstrumentDownloadPage_INSTRUMENT_NOT_CALIBRATED);
                    }
                    else
                    {
                        LOG.info("starting d/l");
                        dataset = new RuskinDataset();
                        String comment = commentText.getText();
                        if (comment != null)
                        {
                            dataset.setComment(comment);
                        }
                        
                        // The checkbox is inverted: unticked means full speed.
                        boolean fullspeed = !slowConnectionButton.getSelection();

                        String suggestedFileName = MiscUtils.getSuggestedFilename(instrument.getSerialID());
                        // The preference to always download the entire memory is passed as the
                        // benchmark flag.
                        boolean benchmark  = RBRPreferences.isAlwaysDownloadEntireMemory();
                        
                        // The download starts before the save dialog opens. The file name is
                        // attached to the dataset afterwards, and cancelling the dialog stops the
                        // transfer already under way.
                        instrument.startDownload(dataset ,fullspeed,benchmark,true);

                        // If any channel's type key matches the generic key, the save dialog
                        // offers the text file type; otherwise it offers the hex type.
                        Boolean hasGenericCard = false;
                        MeasuredChannel measuredChannels[] = instrument.getInstrumentChannels();
                        for (MeasuredChannel measuredChannel : measuredChannels) {
                            if (measuredChannel.getType().getKey().equals(ChannelKeyEnum.GENERIC.getKey())) {
                                hasGenericCard = true;
                                break;
                            }
                        }

                        fullfilename = FileUtilities.saveAsDialog((hasGenericCard)?RBRFileTypeID.RTEXT_EU:RBRFileTypeID.HEX, suggestedFileName, RBRPreferences.getHexFilesDirectory());

                        /* Remember the last directory used for consistency */
                        if (fullfilename != null)
                        {
                            dataset.setFilename(fullfilename);
                            dataset.setFileFullPath(fullfilename);

                            // Keeps everything before the last file separator as the next
                            // suggested directory; for "/data/run/log.hex" that is "/data/run".
                            String dir = fullfilename.substring(0, fullfilename.lastIndexOf(System.getProperty("file.separator")));

                            RBRPreferences.setHexFilesDirectory(dir);
                        }
                        else // If the user cancelled the save dialog, also
                             // cancel the download
                        {
                            LOG.info("cancelling d/l");
                            instrument.stopDownload();
                            return;
                        }

                        // Reached only on the accepted-file path, so the header names the chosen
                        // file.
                        logLoggerInformation();

                        if(RuntimeOptions.isTcal() || RuntimeOptions.isTcalServer()){
                        	DatabaseWriter db = new DatabaseWriter();
                        	// The serial ID is parsed as an integer to look up the logger's
                        	// database ID, which the channel and immersion queries below use.
                        	Integer loggerID = db.getLoggerIDfromDB(Integer.parseInt(instrument.getSerialID()));
                        	if (loggerID == null)
                			{
                				LOG.error("Logger not found in database");
                			}
                        	// Indices of the logger's temperature channels; each one gets its own
                        	// immersion record.
                        	Integer channelIndex[] = db.getChannelIndex(ChannelKeyEnum.TEMPERATURE.getKey(),loggerID);
                        	Integer bathID = DatabaseWriter.getBathId(bath.getText());
                 		   	// The reference sensor name is built from the last character of the
                 		   	// bath name, so "Bath2" gives "Sprt2".
                 		   	String sprtName = "Sprt"+bath.getText().substring(bath.getText().length()-1);
                 		   	Integer sprtID = DatabaseWriter.getSprtId(sprtName);
                 		   	Integer immersionID = null;
                 		   
                 		   	Long startTimeMillis = instrument.getLoggingStartTime();
                 		   	Long endTimeMillis = instrument.getLoggingEndTime();
                 		   
                 		   	LOG.info("Checking for immersions...");
                 		   	// For each temperature channel, looks for an immersion covering the
                 		   	// logging start and end times and creates one only if none exists, so
                 		   	// repeating the download adds no second record for the same range.
                 		   	for (Integer element : channelIndex)
                        	{
                 		   		immersionID = db.getImmersionID(loggerID,element,startTimeMillis,endTimeMillis);
                 		   		
		                 		if(immersionID == null){ //no immersion for given logger/channel/time range
		                 		   LOG.info("No immersion for channel "+element +" ..... creating one");
		                 		   db.createImmersion(loggerID,element,bathID,sprtID,startTimeMillis,endTimeMillis);
		                 		   // Looks the record up again after creating it, so the log
		                 		   // reports whether the new immersion can be found.
		                 		   immersionID = db.getImmersionID(loggerID,element,startTimeMillis,endTimeMillis);
		                 		   if(immersionID == null)
		                 			   LOG.info("Failed to create immersion for channel "+element);
		                 		   else
		                 			   LOG.info("Created immersion "+immersionID + " for channel "+element);
		                 		   
		                 		}
		                		else
		                			LOG.info("Immersion "+ immersionID + " already created for channel "+element);
                 		   	}
                 		   	LOG.info("Finished checking for and adding immersions.");
                        } // end tcal
                    }
                }
            }
            catch (RBRInstrumentException e1)
            {
                LOG.error(e1.getMessage());
            }
        }
    } //end private final class DownloadSelectionAdapter extends SelectionAdapter

}
