/*
 * Checks that AbstractWinchControlPage.updateState writes the winch velocity into the velocity
 * label on every call, including when only the velocity changes while the position stays at 5. The
 * page is an anonymous subclass whose content hooks do nothing. Its position and velocity labels
 * are injected by reflection, and the winch is a dynamic proxy that reads a shared array, so the
 * test changes the velocity between two reflective updateState calls.
 */
package com.jalrivio.ruskin.ui.pages.winch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.data.winch.Winch;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.junit.jupiter.api.Test;

/**
 * Side panel of a winch page: the velocity shown follows the winch, also when it stops without its position changing.
 */
class AbstractWinchControlPageTest {

	@Test
	void velocityIsShownWhenTheWinchStopsInPlace() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		// Index 0 is the position and index 1 the velocity; the proxy reads the array on each
		// call, so writing index 1 later changes what updateState sees.
		double[] positionAndVelocity = { 5, 1.5 };
		Winch winch = (Winch) Proxy.newProxyInstance(Winch.class.getClassLoader(), new Class<?>[] { Winch.class },
				(proxy, method, args) -> switch (method.getName()) {
					case "getPosition" -> positionAndVelocity[0];
					case "getVelocity" -> positionAndVelocity[1];
					// Other Winch methods answer false when they return boolean and null
					// otherwise; a null returned for another primitive type makes the proxy throw
					// NullPointerException.
					default -> method.getReturnType() == boolean.class ? false : null;
				});
		// isContentCreated reports true, and the status panel, tabs and content update are left
		// empty, so updateState works on the two labels set below.
		AbstractWinchControlPage page = new AbstractWinchControlPage(null, "winch", "Winch", winch) {
			@Override
			protected void createStatusPanel(Composite panel) {
			}

			@Override
			protected void createTabs(TabFolder folder) {
			}

			@Override
			protected String disconnectedText() {
				return "";
			}

			@Override
			protected boolean isContentCreated() {
				return true;
			}

			@Override
			protected void updateContent() {
			}
		};
		Shell shell = new Shell(Display.getDefault());
		try {
			Label velocity = new Label(shell, SWT.NONE);
			set(page, "position", new Label(shell, SWT.NONE));
			set(page, "velocity", velocity);
			// updateState is private, so it is fetched from AbstractWinchControlPage and made
			// accessible before being invoked on the subclass instance.
			Method updateState = AbstractWinchControlPage.class.getDeclaredMethod("updateState");
			updateState.setAccessible(true);

			updateState.invoke(page);
			// A velocity of 1.5 is expected with two decimals.
			assertEquals("1.50", velocity.getText());
			// Only the velocity drops to 0 while the position stays 5, which is the stop-in-place
			// case; the label must still change to "0.00".
			positionAndVelocity[1] = 0;
			updateState.invoke(page);
			assertEquals("0.00", velocity.getText());
		} finally {
			shell.dispose();
		}
	}

	/**
	 * Looks the field up on AbstractWinchControlPage, because the anonymous subclass's own class
	 * does not declare it.
	 */
	private static void set(AbstractWinchControlPage page, String name, Object value) throws ReflectiveOperationException {
		Field f = AbstractWinchControlPage.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(page, value);
	}
}
