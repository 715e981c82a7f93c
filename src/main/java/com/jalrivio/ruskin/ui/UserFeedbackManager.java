/*
 * Turns certificate download and Salesforce connection events into user notifications through one
 * eagerly created instance, with a @Subscribe handler per event type. Failures show an error
 * notification carrying the event's message, and finished downloads show an info notification
 * listing the saved files.
 */
package com.jalrivio.ruskin.ui;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.salesforce.CertificateDownloadFailedEvent;
import com.jalrivio.ruskin.common.events.salesforce.CertificateDownloadFinishedEvent;
import com.jalrivio.ruskin.common.events.salesforce.SalesforceConnectionFailedEvent;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.rcp.l10n.Messages;

public class UserFeedbackManager {

	private static final UserFeedbackManager INSTANCE = new UserFeedbackManager();

	public static UserFeedbackManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Built with this instance while the static INSTANCE field is being initialised, so it is
	 * created once along with the single manager.
	 */
	private EventManager eventManager = new EventManager(this);

	private UserFeedbackManager() {
	}

	@Subscribe
	public void handle(CertificateDownloadFailedEvent event) {
		UserNotification.error(Messages.L2InformationPage_DOWNLOAD_ERROR, event.getErrorMessage());
	}

	@Subscribe
	public void handle(CertificateDownloadFinishedEvent event) {
		// The body is the saved-to label followed by each absolute path on its own line, so two
		// downloaded files give a three-line message.
		UserNotification.info(Messages.L2InformationPage_DOWNLOAD_SUCCESS,
				String.format("%s%n%s", Messages.L2InformationPage_DOWNLOAD_SAVED_TO,
						String.join(System.lineSeparator(), event.getDownloadAbsoluteFilePaths())));
	}

	@Subscribe
	public void handle(SalesforceConnectionFailedEvent event) {
		UserNotification.error("Salesforce connection failed", event.getFailureReason());
	}
}
