package com.jalrivio.ruskin.data.glissando;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.winch.WinchStateChangedEvent;
import com.jalrivio.ruskin.server.glissando.ApiException;
import com.jalrivio.ruskin.server.glissando.dto.DeploymentResponse;
import com.jalrivio.ruskin.server.glissando.dto.DeploymentStateDetails;
import com.jalrivio.ruskin.server.glissando.dto.StateDetailsResponse;
import com.jalrivio.ruskin.server.glissando.dto.StateResponse;

import org.apache.log4j.Logger;

/**
 * Handles periodic status polling for Glissando winches.
 *
 * <p>This poller runs in its own thread, polling the device state, state details and deployment
 * every 250ms to update winch state from HTTP responses.</p>
 */
public class GlissandoStatusPoller implements Runnable {

  private static final Logger LOG = Logger.getLogger(GlissandoStatusPoller.class);

  // Polling configuration constants
  static final int POLL_PERIOD_MS = 250;
  /**
   * Deployment details are fetched on one poll in four, so 4 × 250 ms gives about one fetch per
   * second.
   */
  private static final int DEPLOYMENT_REFRESH_POLLS = 4; // Refresh deployment details every 4 polls (~1 second)
  /**
   * 8 failed polls × 250 ms is about 2 seconds without a response before the device is reported
   * lost.
   */
  private static final int DISCONNECT_THRESHOLD = 8; // Consider disconnected after 8 consecutive failures (~2 seconds)

  private final GlissandoV2 glissando;

  /**
   * Volatile because stop() is called from another thread and the loop must see the change.
   */
  private volatile boolean running = true;
  private Integer lastDeploymentId = null;
  private int deploymentPollCounter = 0;
  private boolean networkConnected = true;
  private int consecutiveFailures = 0;

  /**
   * Create a new status poller for the given Glissando device.
   *
   * @param glissando The Glissando device to poll
   */
  public GlissandoStatusPoller(GlissandoV2 glissando) {
    this.glissando = glissando;
  }

  /**
   * Main polling loop.
   */
  @Override
  public void run() {
    while (running && !Thread.currentThread().isInterrupted()) {
      try {
        // Sleeping first spaces every attempt, including the retries after a failure, 250 ms
        // apart.
        Thread.sleep(POLL_PERIOD_MS);

        // Fetch current status and details from the device
        StateResponse statusResponse = glissando.httpClient.getState();
        StateDetailsResponse detailsResponse = glissando.httpClient.getStateDetails();

        // Handle network reconnection
        if (!networkConnected) {
          // Reported once, on the first successful poll after a loss, so the restore callback
          // never repeats.
          glissando.onNetworkRestored();
          networkConnected = true;
        }
        // Any single success resets the count, so only unbroken runs of failures lead to a
        // disconnect.
        consecutiveFailures = 0;

        // Process responses and update state
        populateStatusOverview(statusResponse, detailsResponse);
        
        try {
          // Runs after the status is applied, so a failed deployment fetch cannot undo or hide the
          // status update for this poll.
          refreshDeploymentIfNeeded(statusResponse);
        } catch (ApiException e) {
          // Non-fatal: deployment details are supplementary, we still have status/details
          LOG.warn(String.format("Glissando deployment refresh failed: %s", e.getMessage()), e);
        }

      } catch (ApiException e) {
        // HTTP error - increment failure counter
        LOG.warn(String.format("Glissando status poll failed: %s", e.getMessage()), e);
        consecutiveFailures++;
        
        // Mark network as disconnected after threshold
        if (networkConnected && consecutiveFailures >= DISCONNECT_THRESHOLD) {
          networkConnected = false;
          // Resetting here, together with the networkConnected check, means onNetworkLost fires
          // once for each outage rather than on every later failure.
          consecutiveFailures = 0;
          glissando.onNetworkLost();
        }
      } catch (InterruptedException e) {
        // Thread interrupted - exit gracefully
        Thread.currentThread().interrupt();
        break;
      } catch (RuntimeException e) {
        // Unexpected error - log but continue polling
        LOG.error("Unexpected error in Glissando status poller: " + e.getMessage(), e);
      }
    }
  }

  /**
   * Stop the polling loop.
   */
  public void stop() {
    running = false;
  }

  // ================================================================================================
  // Status Processing
  // ================================================================================================

  /**
   * Process status and details responses and update state.
   *
   * @param statusResponse Status response from the device
   * @param detailsResponse Details response from the device
   */
  private void populateStatusOverview(StateResponse statusResponse, StateDetailsResponse detailsResponse) {
    // Apply core status values
    glissando.applyStatus(statusResponse);

    // Apply status and details together
    glissando.applyDetails(statusResponse, detailsResponse);

    // Fire state changed event
    EventManager.async(new WinchStateChangedEvent(glissando, glissando));
  }

  /**
   * Refresh deployment-specific data from the supplied state summary.
   *
   * @param statusResponse Latest state summary from the device
   * @throws ApiException if deployment retrieval fails
   */
  private void refreshDeploymentIfNeeded(StateResponse statusResponse) throws ApiException {
    Integer currentDeploymentId = statusResponse.getDeploymentId();
    // Null-aware comparison: a change to or from no deployment, or between two ids, all count as
    // changed.
    boolean deploymentIdChanged = currentDeploymentId == null
        ? lastDeploymentId != null
          : !currentDeploymentId.equals(lastDeploymentId);

        if (deploymentIdChanged) {
          lastDeploymentId = currentDeploymentId;
          // A new deployment resets the counter so its details are fetched on this same poll
          // instead of waiting out the cycle.
          deploymentPollCounter = 0;
          if (currentDeploymentId == null) {
            glissando.setCurrentDeployment(null);
            glissando.setCurrentDeploymentState(null);
            // When a deployment ends, the stored deployment data is cleared once, with no fetch.
            return;
          }
        }

        if (currentDeploymentId == null) {
          return;
        }

        if (deploymentPollCounter == 0) {
          DeploymentResponse deployment = glissando.httpClient.getDeployment(currentDeploymentId);
          glissando.setCurrentDeployment(deployment);

          // Also fetch deployment state
          DeploymentStateDetails deploymentState = glissando.httpClient.getDeploymentState(currentDeploymentId);
          glissando.setCurrentDeploymentState(deploymentState);
        }

        // Cycles 0..3. If either fetch above throws, this line is skipped, so the counter stays at
        // 0 and the fetch is retried on the next poll.
        deploymentPollCounter = (deploymentPollCounter + 1) % DEPLOYMENT_REFRESH_POLLS;
  }
}
