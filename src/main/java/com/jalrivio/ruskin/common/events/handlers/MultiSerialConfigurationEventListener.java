package com.jalrivio.ruskin.common.events.handlers;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.ui.MultiSerialConfigurationEvent;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.factory.product.MultiSerialConfiguration;
import com.jalrivio.ruskin.factory.product.component.SensorPackWrapper;
import com.jalrivio.ruskin.ui.pages.logger3.factory.MultiSerialConfigurationDialog;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

/**
 * This listener will catch the event where the user needs to select a serial address for a sensor pack,
 * and the user will then set the appropriate option.
 */

public class MultiSerialConfigurationEventListener
{
    /**
     * Created eagerly so the class loading registers this single instance for events.
     */
    private static final MultiSerialConfigurationEventListener INSTANCE = new MultiSerialConfigurationEventListener();
    /**
     * Guards against reentrant events while a dialog is open; such events are ignored.
     */
    private static boolean isMultiSerialConfigurationDialogOn = false;

    private MultiSerialConfigurationEventListener()
    {
        new EventManager(this);
    }

    public static MultiSerialConfigurationEventListener getInstance()
    {
        return INSTANCE;
    }

    /**
     * Static handler; it shows one dialog per sensor pack that has a serial address conflict.
     */
    @Subscribe
    public static void handleEvent(MultiSerialConfigurationEvent event)
    {
        // Return if the dialog box is already on
        if (isMultiSerialConfigurationDialogOn)
        {
            return;
        }

        MultiSerialConfiguration multiSerialConfiguration = event.getConfiguration();
        Map<SensorPackWrapper, Set<ModuleType>> serialIssues = event.getMap();

        // Nothing to configure without conflicts or a configuration object.
        if (serialIssues.isEmpty() || multiSerialConfiguration == null)
        {
            return;
        }

        for (Map.Entry<SensorPackWrapper, Set<ModuleType>> entry : serialIssues.entrySet())
        {
            SensorPackWrapper sensorPackWrapper = entry.getKey();
            String sensorPackCode = sensorPackWrapper.getSensorPack().getCode();

            Set<ModuleType> moduleTypeSet = entry.getValue();

            // Skip if the module type set is missing
            if (moduleTypeSet == null)
            {
                continue;
            }

            // Only the first module type of each set is offered; an empty set falls back to
            // UNKNOWN.
            ModuleType moduleType = moduleTypeSet.stream().findFirst().orElse(ModuleType.UNKNOWN);
            //Set the dialog to be on
            isMultiSerialConfigurationDialogOn = true;

            // call the dialog window, synchronised with main
            MultiSerialConfigurationDialog multiSerialConfigurationDialog =
                    new MultiSerialConfigurationDialog(sensorPackCode, moduleType, multiSerialConfiguration.getFECardAddresses());

            // Blocks until the user closes the dialog on the UI thread.
            Display.getDefault().syncExec(multiSerialConfigurationDialog::open);

            // Work out the actual address selected
            int currentSelctionIndex = multiSerialConfigurationDialog.getAddressSelectionIndex();
            // Maps the selected list index to an address; this list shrinks as addresses are
            // taken, so indexes are only valid against its current contents.
            int currentSelctionAddress = multiSerialConfiguration.getFECardAddresses().get(currentSelctionIndex);

            // Dialog is off now
            isMultiSerialConfigurationDialogOn = false;

            // The return code picks the action: OK assigns the chosen module, 5 assigns the
            // generic type, 12 cancels all configuration.
            switch (multiSerialConfigurationDialog.getReturnCode())
            {
                case Window.OK:
                    // Save the information selected
                    multiSerialConfiguration.addSelectedModule(currentSelctionAddress,
                            multiSerialConfigurationDialog.getModuleType());
                    multiSerialConfiguration.addSensorToMap(currentSelctionAddress, sensorPackWrapper.getSensorPack());
                    // The sensor pack remembers its address so later lookups agree with the
                    // configuration map.
                    sensorPackWrapper.setAddress(currentSelctionAddress);

                    // remove the unselected module address
                    multiSerialConfiguration.removeModuleAddressFromAvailableList(currentSelctionIndex);
                    break;

                // For this code only the generic module is recorded; the address stays available
                // and the sensor is not mapped.
                case 5:
                    // Use the generic module type for this address
                    ModuleType selectedModule = multiSerialConfiguration.getGenericModuleType(moduleType);
                    multiSerialConfiguration.addSelectedModule(currentSelctionAddress, selectedModule);
                    break;

                // Returning here skips the generic fill-in and the module configuration update
                // below.
                case 12:
                    multiSerialConfiguration.cancelProductConfiguration();
                    return;

                default:
                    // nothing to do here
            }
        }

        // Set all the non configured module types to be generic
        setNonConfiguredChannelsToGeneric(multiSerialConfiguration, multiSerialConfiguration.getFECardAddresses());

        //Update the FE Module Configuration
        multiSerialConfiguration.updateFEModuleConfiguration();
    }

    /**
     * Add any leftover unselected addresses to the list as generic ModuleTypes (FE3).
     */
    private static void setNonConfiguredChannelsToGeneric(MultiSerialConfiguration multiSerialConfiguration,
                                                          List<Integer> unselectedModuleAddresses)
    {
        // Addresses still in the list were not claimed by an OK choice and get FE3.
        unselectedModuleAddresses.forEach(address -> multiSerialConfiguration.addSelectedModule(address, ModuleType.FE3));
    }
}
