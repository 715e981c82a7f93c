package com.jalrivio.ruskin.feature.aggregate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.jalrivio.ruskin.ui.model.tridente.OpticalClientModel;

import java.time.Duration;
import java.util.HashMap;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;

/**
 * The aggregate upgrade job waits for an instrument to finish initialising before it checks it.
 */
public class TridenteAggregateUpgradeRunnableManagerTest {

	@Test
	public void instrumentShutDownWhileInitialisingEndsTheWait() {
		// The stub is still initialising but shutting down, and it is neither simulated, Tridente
		// nor interrogating modules, so only the shutdown can end the wait.
		OpticalClientModel instrument = new OpticalClientModel(null, new HashMap<>()) {
			@Override
			public boolean isSimulated() {
				return false;
			}

			@Override
			public boolean isInitialising() {
				return true;
			}

			@Override
			public boolean isInterrogatingFEModules() {
				return false;
			}

			@Override
			public boolean isShuttingDown() {
				return true;
			}

			@Override
			public boolean isTridente() {
				return false;
			}
		};
		TridenteAggregateUpgradeRunnableManager job = new TridenteAggregateUpgradeRunnableManager(instrument);
		// A wait that ignores the shutdown would hang, so the test fails after 5 s instead. The
		// job must end cancelled.
		assertEquals(Status.CANCEL_STATUS,
				assertTimeoutPreemptively(Duration.ofSeconds(5), () -> job.run(new NullProgressMonitor())));
	}
}
