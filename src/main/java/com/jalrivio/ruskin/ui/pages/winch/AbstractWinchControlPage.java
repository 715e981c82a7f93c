package com.jalrivio.ruskin.ui.pages.winch;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.winch.WinchDisconnectedEvent;
import com.jalrivio.ruskin.common.events.winch.WinchStateChangedEvent;
import com.jalrivio.ruskin.data.winch.Winch;
import com.jalrivio.ruskin.data.winch.WinchClientModel;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.rcp.util.LedImages;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IL2ServerModel;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2ServerModel;
import com.jalrivio.ruskin.ui.charting.ui.ChartPart;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.logger2.Chartable;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.RBRTabFolder;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;

/**
 * Base form page for controlling a winch: a side panel with position, velocity and operation mode, and a tab folder.
 */
public abstract class AbstractWinchControlPage extends FormPage implements IPropertyChangeListener {

    private final static Logger    LOG = Logger.getLogger(AbstractWinchControlPage.class);
    
    private static final int DISCONNECTED_HEADING_FONT_HEIGHT = 16;
    
    protected final Winch      winch;
    private final EventManager eventManager;

    private double            oldPosition;
    private Label             position;
    private Label             velocity;
    protected Label             operationModeLabel;
    protected Label             statusWarningsLed;
    protected GridData statusWordsAlertLedGD;

    private TabFolder folder;
	private Composite body;
	private Composite informationPanel;
	private Composite disconnectedPanel; 

    /**
     * Starts true so the first updateState call switches to the disconnected view if the winch is
     * not connected; if it is connected, nothing is toggled.
     */
    private boolean contentVisible = true; //only acts as seed and is evaluated in first call of updateState

	/**
	 * Hides or shows a control and removes it from or restores it to its GridLayout, so hidden
	 * panels take up no space. Null or disposed controls are ignored.
	 */
	private static void setExcluded(Control control, boolean excluded) {
		if (control == null || control.isDisposed()) return;

		control.setVisible(!excluded);
		if (control.getLayoutData() instanceof GridData) {
			((GridData) control.getLayoutData()).exclude = excluded;
		}
	}

    protected AbstractWinchControlPage(FormEditor editor, String id, String title, Winch winch) {
        super(editor, id, title);
        this.winch = winch;
        eventManager = new EventManager(this);
    }

    @Override
    public void createFormContent(IManagedForm form) {
        body = form.getForm().getBody();
        body.setLayout(new GridLayout(2, false));
        body.setBackground(Colours.WHITE);
        createInformationContent(body);
        createFolderContent(body);
        // The placeholder spans both columns and starts excluded, so the first layout shows only
        // the side panel and the folder.
        if (usesDisconnectedPlaceholder()) {
        	createDisconnectedPlaceholder(body);
        }
        // Runs before updateState so the live dataset exists before any content update.
        createWinchChartPart(getWinchL2Model(winch));
        // Disposing the body also disposes this page, which unsubscribes from events and stops
        // side threads.
        body.addDisposeListener(event -> dispose());
        // Sets the initial connection view, position and velocity without waiting for a winch
        // event.
        updateState();
    }

    @Override
    public void dispose() {
        disposeContent();
        eventManager.dispose();
        disposeSideThreads();
        super.dispose();
    }

    /**
     * Handles a disconnected event.
     * 
     * @param event the event triggered when the winch disconnects.
     */
    @Subscribe
    public void handleWinchDisconnectedEvent(WinchDisconnectedEvent event) {
        // Identity comparison: events for other winch instances are ignored.
        if (event.getWinch() != winch) {
            return;
        }
        // Events can arrive off the UI thread. Widget updates are posted to the display thread.
        Display.getDefault().asyncExec(this::updateState);
    }

    /**
     * Handles winch events.
     * 
     * @param event the event triggered when the winch state changes
     */
    @Subscribe
    public void handleWinchStateEvent(WinchStateChangedEvent event) {
        if (event.getWinch() != winch) {
            return;
        }

        // Runs on the event's thread, before the UI update is queued.
        onWinchStateEvent();
        Display.getDefault().asyncExec(this::updateState);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {}

    /**
     * Creates the Composite where position, velocity, operation mode and alert LEDs and messages will be stored.
     * 
     * @param panel the composite we are creating these Labels in.
     * @return the Composite that hosts position, velocity, operation mode and alert LEDs and messages
     */
    protected Composite createHeaderContainer(Composite panel) {
        return RBRGroup.get(panel, "");
    }

    protected Composite createNewTab(TabFolder f, String title) {
        TabItem tab = new TabItem(f, SWT.NONE);
        tab.setText(title);
        // Parented to the page's folder field, not to f, so this only works once
        // createFolderContent has assigned folder.
        Composite tabComp = RBRComposite.getColumned(folder, 1);
		
		GridLayout tabCompGL = new GridLayout();
		tabCompGL.numColumns = 3;
		tabCompGL.makeColumnsEqualWidth = false;
		tabComp.setLayout(tabCompGL);
		tabComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		
		tab.setControl(tabComp);
		return tabComp;
    }

    protected void createOperationModeLabel(Composite headerColumn) {
        operationModeLabel = RBRLabel.get(headerColumn, null, Messages.WinchControlPage_OPERATION_MODE);
    }
    /**
     * Creates the status panel inside the information panel.
     * 
     * @param panel the information panel of the page
     */
    protected abstract void createStatusPanel(Composite panel);

    protected abstract void createTabs(TabFolder folder);

    protected abstract String disconnectedText();

    protected void disposeContent() {
        // Intentionally empty: To be overridden.
    }

    protected void disposeSideThreads() {
    	// Intentionally empty: To be overridden.
	}

	protected int headerFontHeight() {
        return 12;
    }

    protected abstract boolean isContentCreated();

    /**
     * Allow modification of dataset as soon as it is created - no-op in default implementation (overriding classes override this method).
     *
     * @param rskFile the database associated with the current logging session
     */
    protected void onLiveDatasetCreated(RskFile rskFile) {
    	// Intentionally empty: To be overridden.
    }

    /**
     * Event after the winch state changes  - no-op in default implementation (overriding classes override this method).
     */
    protected void onWinchStateEvent() {
    	// Intentionally empty: To be overridden.
    }

    protected String reconnectingText() {
        return null;
    }

    /**
     * Default indent before the sidePanel.
     */
    protected int sidePanelTopIndent() {
        return 4;
    }

    /**
     * The page contents: To be provided by the implementing classes.
     */
    protected abstract void updateContent();

    /**
     * Requires operationModeLabel, which is created by createOperationModeLabel, so subclasses
     * that override that method must still assign it.
     */
    protected void updateOperationMode() {
        if (winch.isConnected()) {
            operationModeLabel.setText(winch.getMode());
            operationModeLabel.setForeground(Colours.BLACK);
        } else {
            operationModeLabel.setText(disconnectedText());
            operationModeLabel.setForeground(Colours.RED);
        }
        operationModeLabel.requestLayout();
    }

    /**
     * Whether page requires disconnected placeholder (not by default).
     * 
     * @return {@code true} if page requires disconnected placeholder else {@code false}.
     */
    protected boolean usesDisconnectedPlaceholder() {
    	return false;
    }

    /**
     * Creates the panel shown when the winch is disconnected.
     * 
     * @param parent the parent {@code Composite}.
     */
    private void createDisconnectedPlaceholder(Composite parent) {
        // One column, spanning both columns of the body's two-column grid.
        disconnectedPanel = RBRComposite.getColumnedSpanning(parent, 1, 2);
		disconnectedPanel.setBackground(Colours.WHITE);
		GridData panelGD = ((GridData) disconnectedPanel.getLayoutData());
		panelGD.horizontalAlignment = SWT.CENTER;
		panelGD.verticalAlignment = SWT.CENTER;
		panelGD.grabExcessHorizontalSpace = true;
		panelGD.grabExcessVerticalSpace = true;
		panelGD.exclude = true;
		disconnectedPanel.setVisible(false);

        Label heading = new Label(disconnectedPanel, SWT.CENTER);
        heading.setText(disconnectedText());
        heading.setBackground(Colours.WHITE);
        heading.setForeground(Colours.RED);
        heading.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
		FontData[] headingFontData = heading.getFont().getFontData();
		for (FontData fontData : headingFontData) {
			fontData.setHeight(DISCONNECTED_HEADING_FONT_HEIGHT);
			fontData.setStyle(SWT.BOLD);
		}
		// This font is created here, so it is disposed together with the heading label.
		Font headingFont = new Font(heading.getDisplay(), headingFontData);
		heading.setFont(headingFont);
        heading.addDisposeListener(event -> headingFont.dispose());

        // A null text means no subtitle label is created.
        String reconnecting = reconnectingText();
        if (reconnecting != null) {
            Label sub = new Label(disconnectedPanel, SWT.CENTER);
            sub.setText(reconnecting);
            sub.setBackground(Colours.WHITE);
            sub.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
        }
    }

    /**
     * Creates the folder UI.
     * 
     * @param body the body of the page in which the folder is hosted
     */
    private void createFolderContent(Composite body) {
        folder = RBRTabFolder.get(body);
        createTabs(folder);
    }

    /**
     * Creates the panel in which position, velocity and operation mode information are stored.
     * 
     * @param body the body of the page
     */
    private void createInformationContent(Composite body) {
        Composite panel = RBRComposite.getSidePanel(body, 3);
        informationPanel = panel;
        ((GridData) panel.getLayoutData()).verticalIndent = sidePanelTopIndent();
        Composite group = createHeaderContainer(panel);
        // label showing winch position
        position = RBRLabel.get(group, Messages.WinchControlPage_POSITION, String.valueOf(winch.getPosition()));

        // Copies the label's font data at headerFontHeight (12 by default) and applies it to every
        // control in the header group.
        FontData[] positionFontData = position.getFont().getFontData();
        for (FontData fontData : positionFontData) {
            fontData.setHeight(headerFontHeight());
        }
        Font newFont = new Font(position.getDisplay(), positionFontData);
        position.setFont(newFont);
        // A single font is shared by every child of the group. It is disposed only when the
        // position label goes away.
        position.addDisposeListener(event -> newFont.dispose());
        setFont(position, newFont);

        // label showing winch velocity
        velocity = RBRLabel.get(group, Messages.WinchControlPage_VELOCITY, String.valueOf(winch.getVelocity()));
        setFont(velocity, newFont);

        Composite columnedComposite = RBRComposite.getColumned(group, 2);
        // label showing operation mode
        createOperationModeLabel(columnedComposite);

        // LED showing alerts about the operation status of the winch (WARNING_ICON LED, color yellow)
        statusWarningsLed = RBRLabel.getLed(columnedComposite, false, "", LedImages.WARNING_ICON);
        statusWordsAlertLedGD = (GridData) statusWarningsLed.getLayoutData();
        statusWordsAlertLedGD.horizontalAlignment = SWT.CENTER;
		// Excluded from layout so the LED takes no space until it is shown.
		statusWordsAlertLedGD.exclude = true; // Will be included upon first updateState execution

        createStatusPanel(panel);
    }

    /**
     * Creates the live plot for the winch.
     * 
     * @param model the chartable model of the winch
     * @param page the page in which the live plot is created
     */
    private void createL2LivePlot(Chartable model, IWorkbenchPage page) {
        try {
            // Uses the serial ID as the secondary view ID, so each winch gets its own chart view.
            ChartPart part = (ChartPart) page.showView("com.jalrivio.ruskin.rcp.ui.views.chart", model.getSerialID(), IWorkbenchPage.VIEW_ACTIVATE);
            // The dataset has to be set on the model before the chart and onLiveDatasetCreated
            // read it.
            model.setDataset(winch.createLiveDataset(model));
            part.setDataset(model);
            
            onLiveDatasetCreated(model.getDataset().getDataReader().getRskFile());
        } catch (PartInitException e) {
            // If the view cannot be opened, the error is logged and no live dataset is created.
            // The caller still marks the chart model as set.
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Creates the winch chart part.
     * 
     * @param model the model on which chart is drawn
     */
    private void createWinchChartPart(Chartable model) {
        // The chart is created once per winch, so reopening the page does not open a second live
        // plot.
        if (winch.hasChartModel()) {
            return;
        }

        // With no active window or page, the chart model stays unset, so a later page creation
        // tries again.
        IWorkbenchWindow win = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (win == null) {
            return;
        }
        IWorkbenchPage page = win.getActivePage();
        if (page == null) {
            return;
        }
        createL2LivePlot(model, page);
        winch.setChartModel(model);
    }

    /**
     * Builds the attribute map for the winch client model.
     * 
     * @return a <code>Map</code> representing the model.
     */
    private Map<String, Object> getModelMap() {

        // Fixed attributes describe the winch to the client model as a networked, supported,
        // non-developer instrument. Only isSimulated comes from the winch.
        Map<String, Object> modelMap = new HashMap<>();
        modelMap.put("isDeveloperVersion", false);
        modelMap.put("firmware", 1.00D);
        modelMap.put("isNetworked", true);
        modelMap.put("firmwareType", FirmwareType.UNKNOWN);
        modelMap.put("isSimulated", winch.isSimulated());
        modelMap.put("isSupported", true);

        return modelMap;
    }

    private Chartable getWinchL2Model(Winch winch) {
        ICoreInstrument coreInstrument = winch.getInstrumentPersonna();
        IL2ServerModel serverInstrument = new L2ServerModel(coreInstrument);
        return new ChartableWinch(new WinchClientModel(serverInstrument, getModelMap(), winch));
    }

    /**
     * Sets the font of all the children of the label's parent composite.
     * 
     * @param label the label whose parent's children get the font
     * @param font the font being set for all the children
     */
    private void setFont(Label label, Font font) {
        for (Control c : label.getParent().getChildren()) {
            c.setFont(font);
        }
    }

    /**
     * Widgets may be missing before creation or disposed after the page closes, because updates
     * are posted asynchronously.
     */
    private boolean stateIsUpdatable() {
        return !(position == null || position.isDisposed() || velocity == null || velocity.isDisposed()) && isContentCreated();
    }

    private void updateConnectionView() {
    	// Pages without a placeholder never switch views.
    	if (disconnectedPanel == null || disconnectedPanel.isDisposed()) return;
		final boolean connected = winch.isConnected();
		// Only a change in connection state toggles visibility and triggers a full relayout.
		if (connected == contentVisible) return;
		contentVisible = connected;
		setExcluded(informationPanel, !connected);
		setExcluded(folder, !connected);
		setExcluded(disconnectedPanel, connected);
		if (body != null && !body.isDisposed()) {
			body.layout(true, true);
		}
    }

    private void updatePositionAndVelocity() {
        // The position is refreshed only when it changes, the velocity on every update.
        // oldPosition starts at 0, so a winch at exactly 0 is not drawn by this method at first.
        if (oldPosition != winch.getPosition()) {
            // Rounds to hundredths to detect values that format as zero. For example, -0.004 gives
            // round(-0.4) = 0, and abs() then prints "0.00".
            double oldPositionRounded = Math.round(winch.getPosition() * 100);
            double positionRounded = oldPositionRounded / 100D;
            if (positionRounded == 0) { // avoid showing "-0.00"
                position.setText(String.format("%.2f", (Math.abs(winch.getPosition()))));
            }
            else {
                position.setText(String.format("%.2f", (winch.getPosition())));
            }
            position.requestLayout();

            oldPosition = winch.getPosition();
        }
        velocity.setText(String.format("%.2f", winch.getVelocity()));
        velocity.requestLayout();
    }

    private void updateState() {
        // Runs before the updatable check so the view still switches while the content widgets are
        // unusable.
        updateConnectionView();

        if (!stateIsUpdatable()) {
            return;
        }
        updatePositionAndVelocity();
        updateContent();
    }

}
