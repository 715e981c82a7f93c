/*
 * Runs an attitude self-calibration on the instrument at one front-end address and shows its
 * progress in a modal dialog. The constructor schedules a background job and then opens the dialog
 * on the UI thread. The job sends a start command until the reported status leaves the not-started
 * values. It then reads the status every 200 ms until it equals "complete" or the job is
 * cancelled. Each reading is stored in the shared status field and passed to the dialog through
 * Display.asyncExec, where a four-digit status colours three circles. Closing the dialog other
 * than by OK sends a stop command when calibration is not complete, and cancels the job.
 */
package com.jalrivio.ruskin.server.logger3;

import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;

import java.util.Arrays;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Coordinates with {@link ICoreInstrument} to manage the self calibration processes of the attitude
 * inertial measurement unit.
 */
public class AttitudeSelfCalibrationUtility {

	private final static Logger LOG = Logger.getLogger(AttitudeSelfCalibrationUtility.class);

	private static final RGB RGB_GREY = new RGB(128, 128, 128);
	private static final RGB RGB_GREEN = new RGB(0, 255, 0);
	private static final RGB RGB_YELLOW = new RGB(255, 255, 0);
	private static final RGB RGB_ORANGE = new RGB(255, 150, 45);
	private static final RGB RGB_RED = new RGB(255, 0, 0);

	/**
	 * {@link Event#widget} must have its data set to the integer state of the sensor image to draw.
	 * 0: red, 1: orange, 2: yellow, 3: green.
	 * 
	 * Any other value is drawn grey.
	 */
	private static final SafeSwtEventListener PAINT_LISTENER = event -> {
		// The data is an Integer set by UtilityDialog.updateStatus, so it stays null until the
		// first four-digit status arrives.
		Integer state = (Integer) event.widget.getData();

		if (state == null) {
			return; // nothing to paint yet
		}

		// These GC colours are saved so they can be put back after the circle is drawn.
		Color foreground = event.gc.getForeground();
		Color background = event.gc.getBackground();

		event.gc.setForeground(event.display.getSystemColor(SWT.COLOR_BLACK));

		Color fillColor = null;

		// A new Color is made on each paint and disposed at the end, so no colour outlives one
		// paint. For example, state 2 fills yellow, while 7 or -1 fills grey.
		switch (state) {
		case 0:
			fillColor = new Color(event.display, RGB_RED);
			break;
		case 1:
			fillColor = new Color(event.display, RGB_ORANGE);
			break;
		case 2:
			fillColor = new Color(event.display, RGB_YELLOW);
			break;
		case 3:
			fillColor = new Color(event.display, RGB_GREEN);
			break;
		default:
			fillColor = new Color(event.display, RGB_GREY);
			break;
		}

		event.gc.setBackground(fillColor);

		Point size = ((Control) event.widget).getSize();
		// The circle fits the smaller side, so a 16x20 label gets a 16-pixel circle. The minus one
		// keeps it inside the widget, because SWT ovals span width + 1 pixels.
		int min = Math.min(size.x, size.y);

		// The fill is drawn first so the black outline drawn next stays on top of it.
		event.gc.fillOval(0, 0, min - 1, min - 1);
		event.gc.drawOval(0, 0, min - 1, min - 1);

		// cleanup
		event.gc.setForeground(foreground);
		event.gc.setBackground(background);

		if (fillColor != null) {
			fillColor.dispose();
		}
	};

	private static final String MESSAGE_WINDOW_TITLE = "Self calibration utility";

	private static final String MESSAGE_TITLE_IN_PROGRESS = "Calibration in progress...";
	private static final String MESSAGE_TITLE_COMPLETE = "Calibration complete";

	private static final String STATUS_TITLE = "Status";

	private static final String STATUS_STAGE_INITIALIZING = "initializing";
	private static final String STATUS_STAGE_COMPLETE = "complete";
	private static final String STATUS_STAGE_UNCALIBRATED = "uncalibrated";
	private static final String STATUS_STAGE_DEFAULT = "default";
	private static final String STATUS_STAGE_LOADED = "loaded";
	private static final String STATUS_STAGE_RUNNING = "running";

	private static final String LABEL_MAGNETOMETER = "Compass";
	private static final String LABEL_ACCELEROMETER = "Accelerometer";
	private static final String LABEL_GYROSCOPE = "Gyroscope";

	/**
	 * The same number is used both to read the configuration table and to address the written
	 * commands.
	 */
	private static final int TABLE_TYPE = 12;

	private final ICoreInstrument instrument;
	private final int address;

	/**
	 * This field is assigned on the UI thread by openDialog. Status updates reach it only through
	 * later asyncExec runnables.
	 */
	private UtilityDialog dialog;

	/**
	 * This field is shared by the job thread and the UI thread. It starts as a not-started value,
	 * so the first polling pass sends the start command.
	 */
	private String status = STATUS_STAGE_UNCALIBRATED;
	private Job calibrationMonitorJob;

	/**
	 * The constructor returns at once, because the job runs in the background and the dialog opens
	 * asynchronously.
	 */
	public AttitudeSelfCalibrationUtility(ICoreInstrument instrument, int address) {
		this.instrument = instrument;
		this.address = address;

		monitorStatus();

		openDialog();
	}

	/**
	 * Returns "" when there is no response or the CRC fails. Since "" is not a not-started value,
	 * it counts as started but not complete, and polling goes on. For example, "cal_status = 0312"
	 * followed by two CRC chars yields "0312".
	 */
	private String getStatus() throws RBRErrorException {
		char[] response =
				instrument.readFEConfigurationTable(address, TABLE_TYPE);

		if (response == null || !CRC16CCITT.hasValidCRC(response)) {
			return "";
		}

		// strip the trailing 2-char CRC
		String value =
				String.valueOf(Arrays.copyOf(response, response.length - 2));

		return parseValueFromResponse("cal_status", value);
	}

	private boolean isComplete() {
		return status.equals(STATUS_STAGE_COMPLETE);
	}

	/**
	 * Returns true while the job is scheduled, waiting, sleeping or running, that is, in any state
	 * other than NONE.
	 */
	public boolean isRunning() {
		if (calibrationMonitorJob.getState() != Job.NONE) {
			return true;
		}

		return false;
	}

	/**
	 * Any other text, including "" and exception messages, counts as started.
	 */
	private boolean isStarted() {
		// Not started if status is any of these
		if (!status.equals(STATUS_STAGE_UNCALIBRATED) && !status.equals(STATUS_STAGE_DEFAULT)
				&& !status.equals(STATUS_STAGE_LOADED)) {
			return true;
		}

		return false;
	}

	private void monitorStatus() {
		calibrationMonitorJob = new Job("Write configuration to instrument") {

			private void monitorCalibrationProcess(final IProgressMonitor monitor) {
				// Loops until the instrument reports "complete" or the job is cancelled,
				// polling every 200 ms; a failed read is shown as the status and polling goes on.
				while (!monitor.isCanceled() && !isComplete()) {
					try {
						// This is checked on every pass, so if the status drops back to a
						// not-started value the start loop runs again.
						if (!isStarted()) {
							startCalibrationProcess(monitor);
						}

						updateStatus(getStatus());
					} catch (RBRErrorException e) {
						LOG.error(e.getMessage(), e);
						// An error message stored as the status counts as started, so it does not
						// trigger another start command.
						updateStatus(e.getMessage());
					}
					wait(200);
				}
			}

			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				monitorCalibrationProcess(monitor);
				// Returns OK whether the loop ended by completion or by cancellation.
				return Status.OK_STATUS;
			}

			// Sends the start command, waits 3 s and rereads the status, repeating until the
			// status leaves the not-started values or the job is cancelled. A failed write or read
			// stores its message as the status, which also ends this loop.
			private void startCalibrationProcess(final IProgressMonitor monitor) {
				LOG.error("STARTED: " + status);
				while (!monitor.isCanceled() && !isStarted()) {
					try {
						start();
						wait(3000);

						updateStatus(getStatus());
					} catch (InstrCommException e) {
						LOG.error(e.getMessage(), e);
						updateStatus(e.getMessage());
					} catch (RBRErrorException e) {
						LOG.error(e.getMessage(), e);
						updateStatus(e.getMessage());
					}
				}
			}

			// An interrupt only ends the sleep early. The calling loops then check cancellation
			// and completion again.
			private void wait(final int millis) {
				try {
					Thread.sleep(millis);
				} catch (InterruptedException e) {
				}
			}
		};

		// A user job is shown in the workbench progress UI.
		calibrationMonitorJob.setUser(true);
		calibrationMonitorJob.schedule();
	}

	private void openDialog() {
		Display.getDefault().asyncExec(() -> {
			dialog = new UtilityDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell());

			// open() returns OK only through the OK button, which is enabled only after
			// completion. Cancel or closing the window gives a different code.
			if (dialog.open() != Window.OK) {
				if (!isComplete()) {
					try {
						stop();
					} catch (InstrCommException e) {
						LOG.error(e.getMessage(), e);
						// If the stop command fails, its message replaces the status, and the log
						// line below shows it.
						status = e.getMessage();
					}
					LOG.error("STOPPED: " + status);
				}
			}

			// However the dialog closed, polling is cancelled so the job stops writing to a closed
			// dialog.
			if (isRunning()) {
				calibrationMonitorJob.cancel();
			}
		});
	}

	/**
	 * Splits on " = " and returns the second part when there are at least two parts and the
	 * trigger appears anywhere in the text. For example, "cal_status = 0312" gives "0312", and "a
	 * = b = c" with the trigger gives "b". Otherwise the text is returned unchanged.
	 */
	private String parseValueFromResponse(final String trigger, final String response) {
		String[] responses = response.split(" = ");

		if (responses.length >= 2 && response.contains(trigger)) {
			return responses[1];
		}

		return response;
	}

	/**
	 * This can be called from any thread. The dialog is closed on the UI thread, and close()
	 * returns false if the dialog refuses to close.
	 */
	public void shutdown() {
		LOG.error("Shutdown called");
		calibrationMonitorJob.cancel();

		Display.getDefault().asyncExec(() -> {
			if (!dialog.close()) {
				LOG.error("Dialog didn't close!");
			}
		});
	}

	private void start() throws InstrCommException {
		write("cal_go");
	}

	private void stop() throws InstrCommException {
		write("cal_stop");
	}

	private void updateStatus(final String status) {
		// The field is set before the UI update is posted, so the job's next isComplete or
		// isStarted check sees the new value at once.
		this.status = status;

		// Notify dialog to show updated info
		Display.getDefault().asyncExec(() -> dialog.updateStatus(status));
	}

	private void write(final String command) throws InstrCommException {
		// For example, address 5 and "cal_go" produce "write hardwarefeaddress 5 12 6\rcal_go".
		// The count is the command's character length.
		String value = "write hardwarefeaddress " + Integer.toString(address) + " "
				+ Integer.toString(TABLE_TYPE) + " " + command.length() + "\r" + command;

		instrument.writeCommandToLogger(value);
	}

	private final class UtilityDialog extends RBRTitleAreaDialog {

		/**
		 * These labels are painted by PAINT_LISTENER from the Integer state stored in their data.
		 */
		Label magnetometerImage;
		Label accelerometerImage;
		Label gyroscopeImage;

		public UtilityDialog(final Shell parentShell) {
			super(parentShell);
			setShellStyle(SWT.CLOSE | SWT.RESIZE | SWT.PRIMARY_MODAL);
		}

		@Override
		public void create() {
			super.create();

			setTitle(MESSAGE_TITLE_IN_PROGRESS);
			setMessage(STATUS_TITLE + " = " + STATUS_STAGE_INITIALIZING);
		}

		@Override
		protected void createButtonsForButtonBar(final Composite parent) {
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);

			// OK stays disabled until completion, and Cancel is the default button.
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		}

		@Override
		protected Control createContents(final Composite parent) {
			Control control = super.createContents(parent);

			getShell().setText(MESSAGE_WINDOW_TITLE);
			// The shell is sized to fit the dialog contents.
			getShell().pack();

			return control;
		}

		@Override
		protected Control createDialogArea(final Composite parent) {
			Composite area = (Composite) super.createDialogArea(parent);

			// The gyroscope circle sits at 10% from the top and 20% from the left. Each later
			// circle is placed 5 px below the previous one, left-aligned with it. Each text label
			// sits 5 px to the right of its circle, aligned to its top.
			Composite group = new Composite(area, SWT.NONE);
			group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

			FormLayout layout = new FormLayout();
			group.setLayout(layout);

			/* GYROSCOPE */
			gyroscopeImage = new Label(group, SWT.SHADOW_OUT | SWT.NO_BACKGROUND | SWT.TRANSPARENT);
			gyroscopeImage.addListener(SWT.Paint, PAINT_LISTENER);
			FormData formData = new FormData();
			formData.height = 16;
			formData.width = 16;
			formData.top = new FormAttachment(10, 0);
			formData.left = new FormAttachment(20, 0);
			gyroscopeImage.setLayoutData(formData);

			Label gyroscopeLabel = new Label(group, SWT.SHADOW_OUT | SWT.NO_BACKGROUND | SWT.TRANSPARENT);
			gyroscopeLabel.setText(LABEL_GYROSCOPE);
			formData = new FormData();
			formData.top = new FormAttachment(gyroscopeImage, 0, SWT.TOP);
			formData.left = new FormAttachment(gyroscopeImage, 5);
			gyroscopeLabel.setLayoutData(formData);

			/* ACCELEROMETER */
			accelerometerImage = new Label(group, SWT.SHADOW_OUT | SWT.NO_BACKGROUND | SWT.TRANSPARENT);
			accelerometerImage.addListener(SWT.Paint, PAINT_LISTENER);
			formData = new FormData();
			formData.height = 16;
			formData.width = 16;
			formData.top = new FormAttachment(gyroscopeImage, 5);
			formData.left = new FormAttachment(gyroscopeImage, 0, SWT.LEFT);
			accelerometerImage.setLayoutData(formData);

			Label accelerometerLabel = new Label(group, SWT.SHADOW_OUT | SWT.NO_BACKGROUND | SWT.TRANSPARENT);
			accelerometerLabel.setText(LABEL_ACCELEROMETER);
			formData = new FormData();
			formData.top = new FormAttachment(accelerometerImage, 0, SWT.TOP);
			formData.left = new FormAttachment(accelerometerImage, 5);
			accelerometerLabel.setLayoutData(formData);

			/* MAGNETOMETER */
			magnetometerImage = new Label(group, SWT.SHADOW_OUT | SWT.NO_BACKGROUND | SWT.TRANSPARENT);
			magnetometerImage.addListener(SWT.Paint, PAINT_LISTENER);
			formData = new FormData();
			formData.height = 16;
			formData.width = 16;
			formData.top = new FormAttachment(accelerometerImage, 5);
			formData.left = new FormAttachment(accelerometerImage, 0, SWT.LEFT);
			magnetometerImage.setLayoutData(formData);

			Label magnentometerLabel = new Label(group, SWT.SHADOW_OUT | SWT.NO_BACKGROUND | SWT.TRANSPARENT);
			magnentometerLabel.setText(LABEL_MAGNETOMETER);
			formData = new FormData();
			formData.top = new FormAttachment(magnetometerImage, 0, SWT.TOP);
			formData.left = new FormAttachment(magnetometerImage, 5);
			magnentometerLabel.setLayoutData(formData);

			area.pack();

			return area;
		}

		public void updateStatus(final String status) {
			// Updates posted by asyncExec can arrive after the dialog has closed. They are dropped
			// here.
			if (getShell() == null || getShell().isDisposed()) {
				return;
			}

			try {
				// The first digit is ignored, and the next three give the gyroscope, accelerometer
				// and magnetometer states. For example, "0312" shows green, orange and yellow. A
				// digit from 4 to 9 shows grey.
				if (status.matches("\\d{4}")) {
					int gyroscope = Integer.parseInt(status.substring(1, 2));
					int accelerometer = Integer.parseInt(status.substring(2, 3));
					int magnetometer = Integer.parseInt(status.substring(3, 4));

					gyroscopeImage.setData(Integer.valueOf(gyroscope));
					accelerometerImage.setData(Integer.valueOf(accelerometer));
					magnetometerImage.setData(Integer.valueOf(magnetometer));

					gyroscopeImage.redraw();
					accelerometerImage.redraw();
					magnetometerImage.redraw();
				}
			} catch (Exception e) {
				// irrelevant, just ignore
			}

			// This reads the outer status field, which the outer updateStatus sets before posting
			// this call.
			if (isComplete()) {
				setTitle(MESSAGE_TITLE_COMPLETE);
				setMessage(null);
				getButton(IDialogConstants.OK_ID).setEnabled(true);
				getButton(IDialogConstants.CANCEL_ID).setEnabled(false);
			} else {
				// Any status that is not complete is shown here, including "" and error messages,
				// even when no circles changed.
				setMessage(STATUS_TITLE + " = " + STATUS_STAGE_RUNNING + " (" + status + ")");
			}

			// The shell is repacked so that longer status messages still fit.
			getShell().pack();
		}
	}
}
