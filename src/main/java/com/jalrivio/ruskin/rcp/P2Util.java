package com.jalrivio.ruskin.rcp;

import java.util.Optional;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;

import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.osgi.framework.ServiceReference;

public final class P2Util {

	/**
	 * Prefers the agent of the default provisioning UI session; otherwise asks the OSGi agent
	 * provider service for a new agent.
	 */
	public static IProvisioningAgent getProvisioningAgent() throws ProvisionException {

		Optional<IProvisioningAgent> sharedAgent = Optional.ofNullable(ProvisioningUI.getDefaultUI())
				.map(ProvisioningUI::getSession).map(ProvisioningSession::getProvisioningAgent);

		if (sharedAgent.isPresent()) {
			return sharedAgent.get();
		}

		ServiceReference<?> providerRef = Activator.getInstance().getBundleContext()
				.getServiceReference(IProvisioningAgentProvider.SERVICE_NAME);

		// Both a missing service reference and a missing service object end in a
		// ProvisionException rather than a null return.
		if (providerRef == null) {
			throw new ProvisionException("No provisioning agent provider is available");
		}

		IProvisioningAgentProvider provider = (IProvisioningAgentProvider) Activator.getInstance()
				.getBundleContext().getService(providerRef);

		if (provider == null) {
			throw new ProvisionException("No provisioning agent provider is available");
		}

		// A null location is passed to createAgent, so the provider picks the location itself.
		IProvisioningAgent newAgent = provider.createAgent(null);
		return newAgent;
	}

	/**
	 * True only when agent is the very same instance as the default UI session's agent; false for
	 * null or when there is no default UI.
	 */
	public static boolean isSharedAgent(IProvisioningAgent agent) {
		return Optional.ofNullable(agent)
				.flatMap(a -> Optional.ofNullable(ProvisioningUI.getDefaultUI()).map(ProvisioningUI::getSession)
						.map(ProvisioningSession::getProvisioningAgent).filter(sharedAgent -> sharedAgent == a))
				.isPresent();
	}

	private P2Util() {
	}

}
