/*
 * A landscape certificate built from fixed literal header values with its own title;
 * getCertificate constructs it and builds it, and because createBody is not overridden it has only
 * the header.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import java.io.IOException;

public class LandscapeTemplatePdfCertificate extends LandscapePdfCertificate {

	private static final String TITLE_TEXT = "Pressure Offset and Full Scale Certificate";

	public static LandscapeTemplatePdfCertificate getCertificate() throws IOException {
		final LandscapeTemplatePdfCertificate certificate = new LandscapeTemplatePdfCertificate();
		certificate.buildCertificate();
		return certificate;
	}

    public LandscapeTemplatePdfCertificate() {
        // All six header values are literals, so every certificate of this type has the same
        // header.
        super("C-XXXXXXX", "RBR", "RBRlegato C.T.D, Oceanix, 2000dbar, wet bay", "XXXXXXX", "2000", "240XXX");
    }

    @Override
    public String getTitle() {
        return TITLE_TEXT;
    }
}
