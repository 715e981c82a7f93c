/*
 * Switches SWT controls between an active and an inactive look, choosing the action by control
 * type. Buttons, text fields, date controls and spinners are enabled or disabled. Labels are
 * recoloured black or gray instead, and combos get both changes. Controls of any other type are
 * left unchanged.
 */
package com.jalrivio.ruskin.ui;

import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class WidgetUtilities {
	
	/**
	 * Read once when the class is first used, so the workbench must already exist by then.
	 */
	static Display display = PlatformUI.getWorkbench().getDisplay();
	
	/**
	 * Has no null or disposed check, so the caller must pass a live control.
	 */
	public static void activate(Control control) {
		if(control instanceof Button)
			control.setEnabled(true);
		else if(control instanceof Label)
			control.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
		else if(control instanceof Combo){
			control.setEnabled(true);
			control.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
		}else if(control instanceof Text)
			control.setEnabled(true);
		else if(control instanceof DateTime)
			((DateTime)control).setEnabled(true);
		else if(control instanceof CDateTime)
			((CDateTime)control).setEnabled(true);
		else if(control instanceof Spinner)
			control.setEnabled(true);
	}
	
	public static void deactivate(Control control) {
		
		// Null or disposed controls are skipped without error.
		if(control!=null && !control.isDisposed()){
			if(control instanceof Button)
				control.setEnabled(false);
			else if(control instanceof Label)
				control.setForeground(display.getSystemColor(SWT.COLOR_GRAY));
			else if(control instanceof Combo){
				control.setEnabled(false);
				control.setForeground(display.getSystemColor(SWT.COLOR_GRAY));
			}else if(control instanceof Text)
				control.setEnabled(false);
			else if(control instanceof DateTime)
				((DateTime)control).setEnabled(false);
			else if(control instanceof CDateTime)
				((CDateTime)control).setEnabled(false);
			else if(control instanceof Spinner)
				control.setEnabled(false);
		}
	}
}
