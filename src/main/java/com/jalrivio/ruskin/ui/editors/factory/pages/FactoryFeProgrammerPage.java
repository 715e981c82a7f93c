package com.jalrivio.ruskin.ui.editors.factory.pages;

import com.jalrivio.firmware.FirmwareException;
import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.msp43xflash.tibsl430.BslProvider;
import com.jalrivio.msp43xflash.tibsl430.DefaultBslProvider;
import com.jalrivio.msp43xflash.transport.TransportProvider;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.firmware.FirmwareUpdateProgressEvent;
import com.jalrivio.ruskin.common.events.firmware.FirmwareUpdateStatusEvent;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.firmware.FirmwareImportHandler;
import com.jalrivio.ruskin.firmware.FirmwareMeta;
import com.jalrivio.ruskin.firmware.FirmwareService;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.instrument.firmware.FirmwareUpdateUtility;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * A page within the Factory editor that flashes front-end (FE) module firmware
 * onto the FE board of an instrument.
 *
 * <p>The device is reached through the TI MSP430 BSL (boot strap loader) over
 * USB-HID via hid4java/hidapi. Once a device is detected the user selects an
 * FE module and one of its installed firmware images and uploads it.</p>
 */
public class FactoryFeProgrammerPage extends FormPage {

	private static final Logger LOG = Logger.getLogger(FactoryFeProgrammerPage.class);
	/**
	 * This is resolved when the class is loaded, so the class must first be loaded on the thread
	 * that owns the default Display.
	 */
	private static final Color WHITE = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);

	private static final String HID_FOUND = "HID device found.";
	private static final String HID_NOT_FOUND = "HID device not found.";
	private static final long POLL_INTERVAL_MS = 1500;

	/**
	 * RBR file types the user may import from disk on this page.
	 */
	private static final List<RBRFileTypeID> IMPORT_TYPES = List.of(RBRFileTypeID.RBRFW, RBRFileTypeID.RBRFW4,
		RBRFileTypeID.BIN);

	/**
	 * Each array holds one filter that combines all import types, for example "*.a;*.b" under one
	 * joined label.
	 */
	private static final String[] IMPORT_FILTER_NAMES = { IMPORT_TYPES.stream().map(RBRFileTypeID::getFilterLabel)
		.collect(Collectors.joining(", ")) };
	private static final String[] IMPORT_FILTER_EXTENSIONS = { IMPORT_TYPES.stream()
		.map(RBRFileTypeID::getFilterExtension).collect(Collectors.joining(";")) };

	private Display display;
	private Composite parent;
	private Label statusLabel;

	private Group firmwareGroup;
	private Combo feModuleCombo;
	private Combo firmwareCombo;
	private Button importButton;

	private Composite actionRow;
	private Button uploadButton;
	private ProgressBar progressBar;

	/** Distinct FE module types available in the installed firmware. */
	private List<String> feModuleTypes = new ArrayList<>();

	/** Firmware compatible with the selected FE module, parallel to the firmware combo. */
	private final List<FirmwareMeta> firmwareMetas = new ArrayList<>();

	private EventManager eventManager;

	/**
	 * Transport used <i>only</i> for device detection: presence is determined by
	 * the availability check of the BSL transport.
	 */
	private BslProvider detectionBsl;
	private TransportProvider detectionTransport;
	private DetectionThread detectionThread;

	/**
	 * hid4java services, looked up reflectively through {@link DefaultBslProvider}'s
	 * class loader.
	 */
	private Object hidServices;
	private Method mGetAttachedHidDevices;
	private Method mGetVendorId;
	private Method mGetProductId;
	private Method mGetManufacturer;
	private Method mGetProduct;
	private Method mGetPath;

	private String lastHidSignature;

	private volatile boolean running;
	private volatile boolean flashing;
	private boolean deviceAvailable;

	/** The user-selected FE firmware image; null until resolved. */
	private FirmwareImage firmwareImage;

	public FactoryFeProgrammerPage(final FormEditor editor, final String id, final String title) {
		super(editor, id, title);
	}

	@Override
	protected void createFormContent(final IManagedForm managedForm) {
		final ScrolledForm form = managedForm.getForm();

		display = PlatformUI.getWorkbench().getDisplay();

		final Composite body = form.getBody();
		body.setLayout(new GridLayout(1, false));
		body.setBackground(WHITE);

		parent = new Composite(body, SWT.NONE);
		parent.setLayout(new GridLayout(1, false));
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		parent.setBackground(WHITE);

		createFirmwareGroup(parent);

		actionRow = new Composite(parent, SWT.NONE);
		final GridLayout actionLayout = new GridLayout(2, false);
		actionLayout.marginWidth = 0;
		actionLayout.marginHeight = 0;
		actionRow.setLayout(actionLayout);
		actionRow.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		actionRow.setBackground(WHITE);

		uploadButton = new Button(actionRow, SWT.PUSH);
		uploadButton.setText("Upload");
		uploadButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		uploadButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				upload();
			}
		});

		progressBar = new ProgressBar(actionRow, SWT.SMOOTH);
		progressBar.setMaximum(100);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		statusLabel = new Label(parent, SWT.NONE);
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		statusLabel.setBackground(WHITE);

		// The event manager is created before detection starts so that progress and status events
		// are received from the first flash onward.
		eventManager = new EventManager(this);

		startDetection();
		updateStatusDisplay();
		relayout();
	}

	/**
	 * The firmware configuration box: FE module, firmware, and the import button.
	 */
	private void createFirmwareGroup(final Composite parentComposite) {
		firmwareGroup = new Group(parentComposite, SWT.NONE);
		firmwareGroup.setText("Firmware");
		firmwareGroup.setLayout(new GridLayout(2, false));
		firmwareGroup.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));

		// FE module selector.
		final Label feLabel = new Label(firmwareGroup, SWT.NONE);
		feLabel.setText("FE module:");
		feModuleCombo = new Combo(firmwareGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		feModuleCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		feModuleCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				onFeModuleSelected();
			}
		});

		// Firmware selector.
		final Label firmwareLabel = new Label(firmwareGroup, SWT.NONE);
		firmwareLabel.setText("Firmware:");
		firmwareCombo = new Combo(firmwareGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		firmwareCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		firmwareCombo.setEnabled(false);
		firmwareCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				onFirmwareSelected();
			}
		});

		// Import button to import firmware from disk
		importButton = new Button(firmwareGroup, SWT.PUSH);
		importButton.setText(Messages.FirmwareUpdateDialog_IMPORTING);
		final GridData importGD = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		importGD.horizontalSpan = 2;
		importButton.setLayoutData(importGD);
		importButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				importFirmware();
			}
		});

		populateFeModuleCombo();
	}

	/**
	 * Rebuilds the FE module combo from the (freshly read) set of installed
	 * front-end module types.
	 */
	private void populateFeModuleCombo() {
		feModuleTypes = getInstalledFeModuleTypes();
		feModuleCombo.removeAll();
		for (final String feType : feModuleTypes) {
			feModuleCombo.add(feType);
		}
		applyComboWidth(feModuleCombo);
	}

	/**
	 * The distinct front-end module types available in the installed firmware.
	 * 
	 * @return distinct, sorted FE module type strings.
	 */
	private static List<String> getInstalledFeModuleTypes() {
		// A TreeSet removes duplicate module types and sorts them, so the combo order and indices
		// are stable between repopulates.
		final Set<String> types = new TreeSet<>();
		for (final String name : FirmwareService.getInstalledFeFirmwareNames()) {
			final FirmwareMeta meta = FirmwareService.getFirmwareMetaByName(name);
			// Firmware without an FE type cannot be matched to a module, so it is left out of the
			// combo.
			if (meta != null && meta.getFeFwType() != null && !meta.getFeFwType().isEmpty()) {
				types.add(meta.getFeFwType());
			}
		}
		return new ArrayList<>(types);
	}

	/**
	 * FE module changed: re-filter the firmware combo to the firmware compatible
	 * with the selected FE module.
	 */
	private void onFeModuleSelected() {
		final int idx = feModuleCombo.getSelectionIndex();
		// Any earlier image is dropped first, so Upload stays disabled until a firmware compatible
		// with the new module has been resolved.
		firmwareImage = null;
		firmwareCombo.removeAll();
		firmwareMetas.clear();

		// Bounds are checked because the combo can have no selection (-1), and it could also be
		// out of step with feModuleTypes after a repopulate.
		if (idx >= 0 && idx < feModuleTypes.size()) {
			final String feType = feModuleTypes.get(idx);
			for (final String name : FirmwareService.getFeFirmwareNames(feType)) {
				final FirmwareMeta meta = FirmwareService.getFirmwareMetaByName(name);
				if (meta != null) {
					firmwareMetas.add(meta);
					firmwareCombo.add(describeMeta(meta));
				}
			}
		}
		applyComboWidth(firmwareCombo);
		relayout();

		// Default to the firmware with the highest version.
		final int latest = indexOfLatestFirmware();
		if (latest >= 0) {
			firmwareCombo.select(latest);
			onFirmwareSelected();
		}
		updateStatusDisplay();
	}

	/**
	 * Index of the firmware with the highest version, the first entry if none
	 * has a version, or -1 if the list is empty.
	 */
	private int indexOfLatestFirmware() {
		int best = -1;
		FirmwareVersion bestVersion = null;
		for (int i = 0; i < firmwareMetas.size(); i++) {
			final FirmwareVersion version = firmwareMetas.get(i).getVersion();
			// Entries without a version are never chosen over versioned ones. On equal versions
			// the earlier index wins, because only a strictly greater version replaces the best.
			if (version != null && (bestVersion == null || version.compareTo(bestVersion) > 0)) {
				bestVersion = version;
				best = i;
			}
		}
		// Fall back to the first item if no version could be determined.
		if (best < 0 && !firmwareMetas.isEmpty()) {
			best = 0;
		}
		return best;
	}

	/**
	 * Firmware selection changed: resolve the selected firmware image
	 */
	private void onFirmwareSelected() {
		final int idx = firmwareCombo.getSelectionIndex();
		if (idx >= 0 && idx < firmwareMetas.size()) {
			final FirmwareMeta meta = firmwareMetas.get(idx);
			FirmwareImage image = null;
			try {
				image = FirmwareService.getFirmwareImageByName(meta.getName());
			} catch (Exception ex) {
				LOG.error("Unable to load firmware " + meta.getName() + ": " + ex.getMessage(), ex);
			}
			// An image with no description counts as a load failure, just like a null image or an
			// exception.
			if (image == null || image.getDescription() == null) {
				firmwareImage = null;
				MessageDialog.openError(parent.getShell(), "Error", "Unable to load firmware image: " + meta.getName());
			} else {
				firmwareImage = image;
			}
			updateStatusDisplay();
		}
	}

	/**
	 * Imports a firmware file from disk (any of the file types in
	 * {@link #IMPORT_TYPES}). On success the FE module combo is refreshed and the
	 * imported firmware is selected if it is an FE module firmware; otherwise a
	 * hint is shown.
	 */
	private void importFirmware() {
		final FileDialog dlg = new FileDialog(parent.getShell(), SWT.OPEN);
		dlg.setText(Messages.FirmwareUpdateDialog_LABEL_BUTTON_SELECT_FILE);
		dlg.setFilterNames(IMPORT_FILTER_NAMES);
		dlg.setFilterExtensions(IMPORT_FILTER_EXTENSIONS);
		final String dir = RBRPreferences.getFirmwareImageDirectory();
		if (dir != null) {
			dlg.setFilterPath(dir);
		}
		final String path = dlg.open();
		if (path == null) {
			return;
		}

		// The directory the user browsed to is remembered even if the import then fails.
		RBRPreferences.setFirmwareImagesDirectory(dlg.getFilterPath());

		try {
			final FirmwareMeta meta = FirmwareImportHandler.importFile(path);
			if (meta != null) {
				onFirmwareImported(meta);
			}
		} catch (FirmwareException | IOException ex) {
			LOG.error("Failed to import firmware: " + ex.getMessage(), ex);
			MessageDialog.openError(parent.getShell(), "Import failed",
				Messages.FirmwareUpdateDialog_ERROR_MESSAGE_FAIL_TO_IMPORT_FIRMWARE + ": " + ex.getMessage());
		}
	}

	/**
	 * A firmware was successfully imported: refresh the FE module combo and, if
	 * the import was an FE module firmware, select its FE module and select it.
	 */
	private void onFirmwareImported(final FirmwareMeta meta) {
		populateFeModuleCombo();
		final String feType = meta.getFeFwType();
		// The module index is looked up only after populateFeModuleCombo, because an import can
		// add a new module type and shift the indices.
		final int idx = feType == null ? -1 : feModuleTypes.indexOf(feType);
		if (idx >= 0) {
			feModuleCombo.select(idx);
			onFeModuleSelected();
			// onFeModuleSelected has already picked the highest version, so the imported firmware
			// is selected explicitly afterwards even when it is not the latest.
			selectFirmwareByName(meta.getName());
		} else {
			relayout();
			MessageDialog.openInformation(parent.getShell(), "Firmware imported",
				meta.getName() + " was imported, but it is not an FE module firmware so it is not shown here.");
		}
	}

	private void selectFirmwareByName(final String name) {
		for (int i = 0; i < firmwareMetas.size(); i++) {
			if (firmwareMetas.get(i).getName().equals(name)) {
				firmwareCombo.select(i);
				onFirmwareSelected();
				return;
			}
		}
	}

	private static String describeMeta(final FirmwareMeta meta) {
		final FirmwareVersion version = meta.getVersion();
		if (version != null) {
			return String.format("%s  (v%s)", meta.getName(), version);
		}
		return meta.getName();
	}

	/**
	 * Ensure the combo is wide enough to show the longest item.
	 */
	private static void applyComboWidth(final Combo combo) {
		if (!(combo.getLayoutData() instanceof GridData)) {
			return;
		}
		final GridData gd = (GridData) combo.getLayoutData();
		int max = 0;
		final GC gc = new GC(combo);
		try {
			gc.setFont(combo.getFont());
			for (final String item : combo.getItems()) {
				max = Math.max(max, gc.textExtent(item).x);
			}
		} finally {
			gc.dispose();
		}
		// The extra 40 pixels leave room for the drop-down arrow and the borders beyond the
		// measured text width.
		gd.widthHint = max + 40;
	}

	/**
	 * Lays out the body again; the action row gets the width of the firmware box.
	 */
	private void relayout() {
		if (parent == null || parent.isDisposed()) {
			return;
		}
		if (actionRow != null && !actionRow.isDisposed() && actionRow.getLayoutData() instanceof GridData) {
			((GridData) actionRow.getLayoutData()).widthHint = firmwareGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		}
		parent.layout(true, true);
	}

	/**
	 * Uploads the selected firmware image to the FE board on a worker thread.
	 */
	private void upload() {
		// The flashing check stops a second upload from starting while the worker is still
		// running, even if the button has not been disabled yet.
		if (firmwareImage == null || flashing) {
			return;
		}
		// flashing is set on the UI thread before the worker starts. From that point the detection
		// thread stops probing and stops overwriting status updates.
		flashing = true;
		progressBar.setSelection(0);
		updateStatusDisplay();

		// The image is captured here so that a selection change during the flash cannot change
		// which image the worker writes.
		final FirmwareImage image = firmwareImage;
		final Thread worker = new Thread(() -> {
			boolean success = false;
			String message;
			try {
				FirmwareUpdateUtility.getUpdateUtility(image).flash();
				success = true;
				message = "Firmware " + describe(image) + " uploaded successfully.";
			} catch (InterruptedException ex) {
				// The interrupt status is restored so code further up on this thread can still see
				// that it was interrupted.
				Thread.currentThread().interrupt();
				message = ex.getMessage();
				LOG.error("FE board flash interrupted: " + message, ex);
			} catch (IOException | RuntimeException ex) {
				message = ex.getMessage();
				LOG.error("FE board flash failed: " + message, ex);
			}
			final boolean ok = success;
			final String result = message;
			// The result is always handed back to the UI thread, including on failure, because
			// finishUpload is what clears flashing. A RuntimeException thrown by flash() is
			// caught like an IOException, so this line still runs.
			display.asyncExec(() -> finishUpload(ok, result));
		}, "fe-programmer-flash");
		// As a daemon thread the worker does not keep the JVM alive if the application exits
		// during a flash.
		worker.setDaemon(true);
		worker.start();
	}

	private void finishUpload(final boolean success, final String message) {
		// flashing is cleared even when the page is already disposed, so the detection thread is
		// not left paused.
		flashing = false;
		if (parent == null || parent.isDisposed()) {
			return;
		}
		if (success) {
			progressBar.setSelection(100);
			MessageDialog.openInformation(parent.getShell(), "Success", message);
		} else {
			progressBar.setSelection(0);
			MessageDialog.openError(parent.getShell(), "Error",
				message == null ? "Firmware upload failed." : message);
		}
		updateStatusDisplay();
	}

	private void updateStatusDisplay() {
		if (parent == null || parent.isDisposed()) {
			return;
		}
		statusLabel.setText(deviceAvailable ? HID_FOUND : HID_NOT_FOUND);

		// Button enabled only with a ready device, a selected firmware and
		// not while flashing.
		uploadButton.setEnabled(!flashing && deviceAvailable && firmwareImage != null);

		// Lock the configuration controls while a flash is running.
		feModuleCombo.setEnabled(!flashing);
		// The firmware combo stays disabled while it is empty, which is the case until an FE
		// module has been chosen.
		firmwareCombo.setEnabled(!flashing && firmwareCombo.getItemCount() > 0);
		firmwareGroup.setEnabled(!flashing);
	}

	/** Human readable description of a firmware image for result messages. */
	private static String describe(final FirmwareImage image) {
		final String type = image.getFirmwareType();
		final FirmwareVersion version = image.getFirmwareVersion();
		final StringBuilder sb = new StringBuilder();
		if (type != null && !type.isEmpty()) {
			sb.append(type);
		}
		if (version != null) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(version);
		}
		return sb.length() == 0 ? "Firmware selected." : sb.toString();
	}

	// -- Detection thread ---------------------------------------------------

	private void startDetection() {
		running = true;

		LOG.info(
			"FE programmer: starting HID detection (hid4java/hidapi via DefaultBslProvider -> UsbHidTransportProvider; BSL matches TI VID 0x2047)");
		try {
			detectionBsl = new DefaultBslProvider();
			detectionTransport = detectionBsl.getTransportProvider();
			LOG.info("FE programmer: BSL transport provider = "
				+ (detectionTransport == null ? "null" : detectionTransport.getClass().getName()));
		} catch (final Exception e) {
			LOG.error("FE programmer: unable to initialise BSL transport: " + e.getMessage(), e);
		}
		initHidServices();
		logAttachedHidDevices("initial");
		detectionThread = new DetectionThread();
		detectionThread.setDaemon(true);
		detectionThread.start();
	}

	/**
	 * The device is considered present when the BSL transport reports it is available.
	 */
	private boolean isDeviceAvailable() {
		if (detectionTransport == null) {
			LOG.warn("FE programmer: detectionTransport is null; cannot check BSL availability");
			return false;
		}
		try {
			return detectionTransport.available();
		} catch (Exception e) {
			LOG.warn("FE programmer: BSL availability check threw: " + e.getMessage(), e);
			return false;
		}
	}

	// -- hid4java debug logging (reflection, via DefaultBslProvider's classloader) --

	private void initHidServices() {
		try {
			// hid4java is loaded through DefaultBslProvider's class loader so these are the same
			// classes and the same HidServices instance the BSL transport uses. Any failure here
			// leaves hidServices null, which turns off only the debug listing and not detection.
			final ClassLoader cl = DefaultBslProvider.class.getClassLoader();
			final Class<?> hidManagerClass = cl.loadClass("org.hid4java.HidManager");
			final Class<?> hidServicesClass = cl.loadClass("org.hid4java.HidServices");
			final Class<?> hidDeviceClass = cl.loadClass("org.hid4java.HidDevice");
			hidServices = hidManagerClass.getMethod("getHidServices").invoke(null);
			mGetAttachedHidDevices = hidServicesClass.getMethod("getAttachedHidDevices");
			mGetVendorId = hidDeviceClass.getMethod("getVendorId");
			mGetProductId = hidDeviceClass.getMethod("getProductId");
			mGetManufacturer = hidDeviceClass.getMethod("getManufacturer");
			mGetProduct = hidDeviceClass.getMethod("getProduct");
			mGetPath = hidDeviceClass.getMethod("getPath");
		} catch (final Throwable t) {
			hidServices = null;
			LOG.error("FE programmer: unable to initialise hid4java HidServices: " + t.getMessage(), t);
		}
	}

	/**
	 * Returns null, not an empty list, when hid4java could not be initialised, so callers can tell
	 * "unavailable" apart from "no devices attached".
	 */
	private List<?> attachedHidDevices() throws Exception {
		if (hidServices == null || mGetAttachedHidDevices == null) {
			return null;
		}
		return (List<?>) mGetAttachedHidDevices.invoke(hidServices);
	}

	private String describeHidDevice(final Object device) throws Exception {
		// The masks keep IDs as unsigned 16-bit values, so a negative short such as -1 prints as
		// 0xFFFF and not as a sign-extended int.
		final int vid = ((Number) mGetVendorId.invoke(device)).intValue() & 0xffff;
		final int pid = ((Number) mGetProductId.invoke(device)).intValue() & 0xffff;
		return String.format("vid=0x%04X pid=0x%04X mfr=%s product=%s path=%s", vid, pid, mGetManufacturer.invoke(device),
			mGetProduct.invoke(device), mGetPath.invoke(device));
	}

	private void logAttachedHidDevices(final String reason) {
		try {
			final List<?> devices = attachedHidDevices();
			if (devices == null) {
				LOG.warn("FE programmer: hidServices unavailable; cannot enumerate HID devices");
				return;
			}
			final StringBuilder sb = new StringBuilder();
			for (final Object device : devices) {
				sb.append(String.format("%n    %s", describeHidDevice(device)));
			}
			LOG.info("FE programmer: attached HID devices (" + reason + ", count=" + devices.size() + "):" + sb);
		} catch (final Throwable t) {
			LOG.error("FE programmer: HID enumeration failed: " + t.getMessage(), t);
		}
	}

	private void traceHidDevices() {
		try {
			final List<?> devices = attachedHidDevices();
			if (devices == null) {
				return;
			}
			final StringBuilder sig = new StringBuilder();
			for (final Object device : devices) {
				final int vid = ((Number) mGetVendorId.invoke(device)).intValue() & 0xffff;
				final int pid = ((Number) mGetProductId.invoke(device)).intValue() & 0xffff;
				sig.append(String.format("%04X:%04X|", vid, pid));
			}
			final String signature = sig.toString();
			// A full HID dump is logged only when the ordered list of VID:PID pairs differs from
			// the last poll. For example, "2047:0200|" becoming "" logs once, and identical polls
			// log nothing. The first call always logs, because lastHidSignature starts as null.
			if (!signature.equals(lastHidSignature)) {
				lastHidSignature = signature;
				logAttachedHidDevices("change");
			}
		} catch (final Throwable t) {
			LOG.error("FE programmer: HID enumeration failed: " + t.getMessage(), t);
		}
	}

	// -- Flash progress and status --

	@Subscribe
	public void handleFirmwareUpdateProgressEvent(final FirmwareUpdateProgressEvent event) {
		// Update the progress bar as the FE board is programmed.
		if (progressBar != null && !progressBar.isDisposed()) {
			// Progress is expected in 0..100, matching the bar maximum set when the page is built.
			progressBar.setSelection(event.getProgress());
		}
	}

	@Subscribe
	public void handleFirmwareUpdateStatusEvent(final FirmwareUpdateStatusEvent event) {
		// While flashing, the status label shows the flash status updates
		// instead of the HID detection status.
		if (flashing && statusLabel != null && !statusLabel.isDisposed()) {
			statusLabel.setText(event.getStatus());
		}
	}

	@Override
	public void dispose() {
		// running is cleared before the interrupt so that both the loop and any already-posted UI
		// update see the page as shut down.
		running = false;
		if (detectionThread != null) {
			detectionThread.interrupt();
			detectionThread = null;
		}
		closeDetectionTransport();
		if (eventManager != null) {
			eventManager.dispose();
			eventManager = null;
		}
		super.dispose();
	}

	/**
	 * Each resource is closed in its own try block and its field is cleared in finally. A failure
	 * closing one resource therefore never skips the others, and a second dispose() is a no-op.
	 */
	private void closeDetectionTransport() {
		try {
			if (detectionTransport != null) {
				detectionTransport.close();
			}
		} catch (IOException e) {
			LOG.debug("Error closing FE programmer transport: " + e.getMessage());
		} finally {
			detectionTransport = null;
		}
		try {
			if (detectionBsl != null) {
				detectionBsl.close();
			}
		} catch (IOException e) {
			LOG.debug("Error closing FE programmer BSL provider: " + e.getMessage());
		} finally {
			detectionBsl = null;
		}
		try {
			if (hidServices != null) {
				// shutdown is looked up on the runtime class because hid4java is reached only
				// through reflection.
				hidServices.getClass().getMethod("shutdown").invoke(hidServices);
			}
		} catch (final Throwable t) {
			LOG.debug("Error shutting down hid4java HidServices: " + t.getMessage());
		} finally {
			hidServices = null;
		}
	}

	/**
	 * Polls the BSL every {@link FactoryFeProgrammerPage#POLL_INTERVAL_MS}
	 * milliseconds, and updates the availability status on the UI.
	 */
	private final class DetectionThread extends Thread {

		/** Cached state for change-only trace logging. */
		private Boolean lastAvailable;

		private DetectionThread() {
			super("fe-programmer-detect");
		}

		@Override
		public void run() {
			// Polling stops when running is cleared or the thread is interrupted, and both happen
			// in dispose(). While a flash is in progress the device is not probed at all, so
			// detection never competes with the flash for the BSL transport.
			while (running && !isInterrupted()) {
				if (!flashing) {
					// The HID list is traced before the BSL is probed, so the log shows which
					// devices were attached when availability was decided.
					traceHidDevices();
					final boolean available = isDeviceAvailable();
					// The change is logged only on the first poll or when availability flips,
					// which keeps the log to one line per change instead of one every 1500 ms.
					if (lastAvailable == null || available != lastAvailable) {
						LOG.info("FE programmer: BSL available -> " + available);
						lastAvailable = available;
					}
					// The availability result is posted to the UI thread because SWT widgets may
					// only be touched from the display thread.
					display.asyncExec(() -> {
						// Everything is re-checked on the UI thread because the page may have been
						// disposed, or a flash may have started, between posting and running. This
						// stops a stale poll from overwriting the flash state.
						if (!running || flashing || parent == null || parent.isDisposed()) {
							return;
						}
						deviceAvailable = available;
						updateStatusDisplay();
					});
				}
				try {
					Thread.sleep(POLL_INTERVAL_MS);
				} catch (final InterruptedException e) {
					// Thread.sleep clears the interrupt flag when it throws. Re-setting the flag
					// here makes isInterrupted() true, so the loop exits on the next check.
					interrupt();
				}
			}
		}
	}
}
