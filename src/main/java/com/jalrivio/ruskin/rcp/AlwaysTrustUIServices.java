package com.jalrivio.ruskin.rcp;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.equinox.p2.core.UIServices;

/**
 * Keeps p2's full Available Software / install UI usable while auto-approving signer trust prompts.
 */
public class AlwaysTrustUIServices extends UIServices {

	private static final Logger LOG = Logger.getLogger(AlwaysTrustUIServices.class);

	private UIServices delegate;

	public AlwaysTrustUIServices(UIServices delegate) {
		this.delegate = delegate;
	}

	@Override
	public TrustInfo getTrustInfo(Certificate[][] untrustedChains, String[] unsignedDetail) {
		LOG.info("p2 trust check auto-approved (always trust); suppressing signer/unsigned prompt");

		List<Certificate> trusted = new ArrayList<>();
		if (untrustedChains != null) {
			for (Certificate[] chain : untrustedChains) {
				if (chain != null) {
					Collections.addAll(trusted, chain);
				}
			}
		}

		return new TrustInfo(trusted.toArray(new Certificate[0]), true, true);
	}

	@Override
	public AuthenticationInfo getUsernamePassword(String location) {
		if (delegate == null) {
			return AUTHENTICATION_PROMPT_CANCELED;
		}
		return delegate.getUsernamePassword(location);
	}

	@Override
	public AuthenticationInfo getUsernamePassword(String location, AuthenticationInfo previousInfo) {
		if (delegate == null) {
			return AUTHENTICATION_PROMPT_CANCELED;
		}
		return delegate.getUsernamePassword(location, previousInfo);
	}

	@Override
	public void showInformationMessage(String title, String message, String details) {
		if (delegate == null) {
			super.showInformationMessage(title, message, details);
			return;
		}
		delegate.showInformationMessage(title, message, details);
	}
}
