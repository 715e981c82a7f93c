package com.jalrivio.ruskin.ui.editors.factory.listeners;

import com.jalrivio.ruskin.ui.core.factory.ClientFactoryModel;
import com.jalrivio.ruskin.ui.editors.factory.pages.InstrumentFactoryPage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

/**
 * Text listener for the instrument factory page text boxes.
 * Input is restricted to digits, with at most 6 characters.
 *
 * */


public class InstrumentFactoryPageTextBoxListener implements ModifyListener, VerifyListener {

	/**
	 * Page whose store button is refreshed on every edit; cfm is the model marked dirty.
	 */
	InstrumentFactoryPage factoryPage;
	ClientFactoryModel cfm;

	public InstrumentFactoryPageTextBoxListener( InstrumentFactoryPage page, ClientFactoryModel cfm ) {
		this.factoryPage = page;
		this.cfm =cfm;
	}


	/**
	 * Any accepted change marks the model dirty and lets the page re-evaluate the store button.
	 */
	@Override
	public void modifyText( ModifyEvent event ) {

		cfm.setDirty(true);
		factoryPage.updateStoreButton();
	}

	@Override
	public void verifyText(VerifyEvent event) {
		((Text) event.widget).removeModifyListener(this);
		//		Assume we won't update
		event.doit = false;

		//		Get character
		char newchar = event.character;
		//		Get text from widget
		String string = ((Text) event.widget).getText();

		//       If digit return true.
		if (Character.isDigit(newchar) || event.text.chars().allMatch(Character::isDigit)) {
			// Digits are the only ordinary characters accepted; later checks may still override
			// this.
			event.doit = true;
		}

		//      If highlighted section is larger than the char it will be overwritten
		//      So we can update anyway.
		String selectedText = ((Text) event.widget).getSelectionText();

		//		Do not allow more than 6 characters
		if (string.length() - (event.end - event.start) + event.text.length() > 6) {
			// A change that would leave more than six characters is refused, even if it is all
			// digits.
			event.doit = false;
		}

		//		Allow backspace to delete
		if (newchar == SWT.BS) {
			event.doit = true;
		}

		// Delete and backspace are always accepted, even at the length limit, so the box can be
		// shortened.
		if (newchar == SWT.DEL || newchar == SWT.BS) {
			event.doit = true;
		}


		//		Reject a point if the text does not contain one yet
		if (!string.contains(".") && newchar == '.') {
			// A point typed into text without one is refused; any other non-digit was already
			// refused above.
			event.doit = false;
		}

		((Text) event.widget).addModifyListener(this);
	}

}
