/*
 * Information page that lays out instrument facts in two columns: the left holds instrument
 * details and power source, the right the Gen4 parameters. Each section composite is created
 * against its column and not stored, so the page keeps no references to them and performs no
 * updates of its own.
 */
package com.jalrivio.ruskin.ui.gen4;

import com.jalrivio.ruskin.ui.instrument.information.Gen4ParametersComposite;
import com.jalrivio.ruskin.ui.instrument.information.InstrumentDetailsComposite;
import com.jalrivio.ruskin.ui.instrument.information.PowerSourceComposite;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.model.gen4.Gen4FormPage;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.editor.FormEditor;

public class Gen4InformationPage extends Gen4FormPage {

    public Gen4InformationPage( FormEditor editor, String id, String title, Gen4ClientModel instrument ) {
    	super(editor, id, title, instrument);
    }
    
    @Override
    protected void createContent(Composite parent) {
        // Two columns; each createColumn call adds one child composite, filling them left to
        // right.
        final Composite columns = RBRComposite.getColumned( parent, 2 );
		createColumn1( columns );
        createColumn2( columns );
    }
    
    private void createColumn1( Composite parent ) {
        final Composite column1 = RBRComposite.get( parent );
        new InstrumentDetailsComposite( column1, instrument );
        new PowerSourceComposite( column1, instrument );
    }

    private void createColumn2( Composite parent ) {
        final Composite column2 = RBRComposite.get( parent );
        new Gen4ParametersComposite( column2, instrument );
    }
}
