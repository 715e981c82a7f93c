/*
 * Factory editor page for Solo3-family instruments. It passes null as the parent constructor's
 * last argument and installs the solo3 InstrumentTab as its logger section, with style 0 on
 * Windows and 262144 elsewhere.
 */
package com.jalrivio.ruskin.ui.pages.solo3.factory;

import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.pages.logger3.factory.InstrumentPage;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.editor.FormEditor;

public class SL3InstrumentPage extends InstrumentPage {
	public SL3InstrumentPage(FormEditor editor, String id, String title, ClientL2Model instrument) {
		super(editor, id, title, instrument, null);
    }
	@Override
    protected void createLoggerSection(Composite parent) {
        setInstrumentTab(new InstrumentTab(this, getFactoryInstrument(),
                    this.instrument, parent, isWindows ? 0 : 262144));
    }
}
