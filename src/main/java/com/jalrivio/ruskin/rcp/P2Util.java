package com.jalrivio.ruskin.rcp;

import java.util.Optional;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.core.UIServices;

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
			return alwaysTrusting(sharedAgent.get());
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
		return alwaysTrusting(newAgent);
	}

	/**
	 * Hands the agent the AlwaysTrustUIServices, which approve the update site's content without
	 * the signer and authority prompts, around the agent's own UI services.
	 */
	private static IProvisioningAgent alwaysTrusting(IProvisioningAgent agent) {
		UIServices services = (UIServices) agent.getService(UIServices.SERVICE_NAME);
		if (!(services instanceof AlwaysTrustUIServices)) {
			agent.registerService(UIServices.SERVICE_NAME, new AlwaysTrustUIServices(services));
		}
		return agent;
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
