package com.jalrivio.ruskin.ui.gen4.pa10;

import com.jalrivio.ruskin.ui.swt.widgets.Text;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

/**
 * Verify-only filter for a hex register field of the form "0x" plus up to four hex digits; the
 * modify callback does nothing.
 */
public class RegisterHexValueVerifyListener implements ModifyListener, VerifyListener {

	@Override
	public void modifyText(ModifyEvent e) {

	}

	@Override
	public void verifyText(VerifyEvent e) {
		char[] chars = e.text.toCharArray();
		/* allow only hex characters (also the 'x' after '0') */
		for (char charAt : chars) {
			boolean isBackspace = charAt == 8;
			boolean isHexDigit = Character.digit(charAt, 16) >= 0 || (e.start == 1 && charAt == 'x');
			// Length the text would have after this edit, counting one char for the insert:
			// replacing nothing in "0x12" gives 4 - 0 + 1 = 5, so it is allowed, while a seventh
			// char is refused.
			boolean dontAllowMoreCharacters = (((Text) e.widget).getText().length() - (e.end - e.start) + 1) > 6;// ("0x" + 4 digits)
			e.doit = (isHexDigit && !dontAllowMoreCharacters) || isBackspace;
			// These position checks run after doit is set, so they override it even for backspace.
			if (e.start == 0 && charAt != '0') {// the first char must always be '0'
				e.doit = false;
				break;
			} else if (e.start == 1 && charAt != 'x') {// the second char must always be 'x'
				e.doit = false;
				break;
			} else if (!e.doit) {// stop checking once we know that the string is not OK
				break;
			}
		}
	}
}
