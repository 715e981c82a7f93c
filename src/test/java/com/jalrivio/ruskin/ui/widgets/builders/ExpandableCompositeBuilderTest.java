/*
 * Creates a Label directly in the shell and builds an ExpandableComposite with
 * ExpandableCompositeBuilder, passing the label as client. The test then checks that getClient
 * returns that same label instance.
 */
package com.jalrivio.ruskin.ui.widgets.builders;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.junit.jupiter.api.Test;

/**
 * A client made before the composite becomes the built composite's client.
 */
class ExpandableCompositeBuilderTest {

	@Test
	void existingControlBecomesTheClient() {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		Shell shell = new Shell(Display.getDefault());
		try {
			Label client = new Label(shell, SWT.NONE);
			// The client's parent is the shell, not the composite being built.
			ExpandableComposite composite = ExpandableCompositeBuilder.getBuilder(shell).withClient(client).build();
			assertSame(client, composite.getClient());
		} finally {
			shell.dispose();
		}
	}
}
