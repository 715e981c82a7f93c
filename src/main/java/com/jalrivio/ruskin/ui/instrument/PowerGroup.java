/*
 * Wraps one PowerComposite inside a grouped box and forwards dispose, populate and update to it.
 * Each forward is skipped while the composite is null.
 */
package com.jalrivio.ruskin.ui.instrument;

import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;

import java.util.Optional;

import org.eclipse.swt.widgets.Composite;

public class PowerGroup {

    private PowerComposite powerComposite;

    public PowerGroup(Composite parent, ClientL2Model instrument) {
        create(parent, instrument);
    }

    public void dispose() {
        Optional.ofNullable(powerComposite).ifPresent(PowerComposite::dispose);
    }

    public void populate() {
        Optional.ofNullable(powerComposite).ifPresent(PowerComposite::populate);
    }

    public void update() {
        Optional.ofNullable(powerComposite).ifPresent(PowerComposite::update);
    }

    private void create(Composite parent, ClientL2Model instrument) {
        // The group is created first and becomes the PowerComposite's parent, so all power widgets
        // sit inside it.
        Composite powerGroup = RBRGroup.get(parent);
        powerComposite = new PowerComposite(powerGroup, instrument);
    }

}
