/*
 * Shows a read-only summary of the parameters behind a dataset's derived channels.
 * createFormContent builds four groups of read-only text fields and then calls viewupdate.
 * viewupdate first runs checkForDerivedChannels, which sets the boolean flags and speedOfSound
 * from the type keys of the dataset's derived and measured channels. It then fills the fields from
 * those flags, the dataset and RBRPreferences, and writes "n/a" where a parameter does not apply.
 * The flags are fields shared by both methods, so they must be refreshed before any field is
 * written, and dispose clears the dataset.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.GroupFactory;
import com.jalrivio.ruskin.ui.widgets.LabelFactory;
import com.jalrivio.ruskin.ui.widgets.RBRWidgetControl;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Form page whose widgets are created once in createFormContent and whose contents are rewritten
 * by each call to viewupdate, which subclasses can reach through the protected fields.
 */
public class DatasetParametersPropertyPage extends FormPage
{
    /**
     * Placeholder text written into any field whose parameter does not apply to the dataset or has
     * no value.
     */
    private static final String NOT_AVAILABLE = "n/a";

    private static final Logger LOG = Logger.getLogger(DatasetParametersPropertyPage.class);

    private static final String DEPTH_GROUP = Messages.DatasetParametersPropertyPageDEPTH_GROUP;

    private static final String ATMOSPHERIC_PRESSURE = Messages.DatasetParametersPropertyPageATMOSPHERIC_PRESSURE;

    protected static final String WATER_DENSITY = Messages.DatasetParametersPropertyPageWATER_DENSITY;

    private static final String LATTITUDE = Messages.DatasetParametersPropertyPageLATTITUDE;

    private static final String CONDUCTIVITY_GROUP = Messages.DatasetParametersPropertyPageCONDUCTIVITY_GROUP;

    private static final String COND_CORR_COEFFS = Messages.DatasetParametersPropertyPageCOND_CORR_COEFFS;

    private static final String SOS_EQUATION = Messages.DatasetParametersPropertyPageSOS_EQUATION;

    private static final String DENSITY_ANOMOLY = Messages.DatasetParametersPropertyPage_DENSITY_ANOMOLY;

    private static final String SPECIFIC_CONDUCTIVITY = Messages.DatasetParametersPropertyPage_SPECIFIC_CONDUCTIVITY;

    private static final String SALINITY = Messages.DatasetParametersPropertyPage_SALINITY;

    private static final String DISOLVEDO2_GROUP = Messages.DatasetParametersPropertyPage_DISOLVEDO2_GROUP;
    private static final String DISOLVEDO2_OXYGURARDCALCULATION = Messages.DatasetParametersPropertyPage_DISOLVEDO2_OXYGURARDCALCULATION;
    private static final String DISOLVEDO2_OXYGURARDUNITS = Messages.DatasetParametersPropertyPage_DISOLVEDO2_OXYGURARDUNITS;
    private static final String DISOLVEDO2_OPTODECALCULATION = Messages.DatasetParametersPropertyPage_DISOLVEDO2_OPTODECALCULATION;
    private static final String DISOLVEDO2_OPTODEUNITS = Messages.DatasetParametersPropertyPage_DISOLVEDO2_OPTODEUNITS;

    private static final String NOSENSOR_GROUP = Messages.DatasetParametersPropertyPage_NOSENSOR_GROUP;
    private static final String DEFAULT_SALINITY = Messages.DatasetParametersPropertyPage_DEFAULT_SALINITY;
    private static final String DEFAULT_HYDROSTATICPRESSURE = Messages.DatasetParametersPropertyPage_DEFAULT_HYDROSTATICPRESSURE;
    private static final String DEFAULT_TEMPERATURE = Messages.DatasetParametersPropertyPage_DEFAULT_TEMPERATURE;

    /**
     * Fetched from the default display when the class loads; SWT system colours belong to the
     * display and must not be disposed by this page.
     */
    private static final Color WHITE = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);

    /**
     * Set by the constructor and read throughout viewupdate; dispose sets it to null, so
     * viewupdate must not run after dispose.
     */
    protected IDataset dataset;
    protected Text atmoPressText;
    protected Text waterDensityText;
    protected Text lattitudeText;
    protected Text condCorrText;
    protected Text sosEqnText;
    protected Text densityAnomolyText;
    protected Text specificConductivityText;
    protected Text salinityText;

    protected Text oxyguardCalculationText;
    protected Text oxyguardUnits;
    protected Text optodeCalculationText;
    protected Text optodeUnits;

    protected Text defaultSalinityText;
    protected Text defaultHydroPressureText;
    protected Text defaultTemperatureText;

    protected Composite parentComposite;

    /**
     * Kept as a field so viewupdate can rewrite its text with a "(simplified)" or "(seawater)"
     * suffix.
     */
    protected Label waterDensityLabel;

    /**
     * Flags for which derived channels exist. checkForDerivedChannels sets them and viewupdate
     * reads them to choose between a value and "n/a".
     */
    protected boolean depth = false;
    protected boolean conductivity = false;
    protected boolean salinity = false;
    protected boolean dOOxyguard = false;
    protected boolean dOOxyguardConcentration = false;
    protected boolean dOOptodeStaturation = false;
    protected boolean density = false;

    /**
     * Type key of the speed-of-sound derived channel, or null when there is none; viewupdate maps
     * it to an equation name.
     */
    protected String speedOfSound = null;

    /**
     * Flags for measured channels, used to decide whether a preference default stands in for a
     * missing sensor.
     */
    protected boolean measuredTemperature = false;
    protected boolean measuredPressure = false;
    protected boolean measuredConductivity = false;

    public DatasetParametersPropertyPage(FormEditor editor, String id, String title, IDataset model)
    {
        super(editor, id, title);
        dataset = model;
    }

    /**
     * Scans the derived channels, then the measured channels, and sets the matching flags. While
     * derived channels exist the flags are only ever set to true, never cleared, so a flag that
     * became true on an earlier call stays true. All flags are reset only when the derived count
     * is zero.
     */
    protected void checkForDerivedChannels()
    {
        // Both counts are Integer objects, so the comparison with 0 and the loop bounds unbox
        // them; a null count would throw.
        Integer numOfDerivedChannels = dataset.getDerivedChannelCount();
        Integer numOfMeasuredChannels = dataset.getMeasuredChannelCount();

        // Measured channels are scanned only inside this branch. With no derived channels, the
        // measured flags are cleared rather than read from the dataset.
        if (numOfDerivedChannels != 0)
        {
            String key;
            LOG.info("DerivedChannels.....");
            for (int i = 0; i < numOfDerivedChannels; i++)
            {
                IRuskinChannel channel = dataset.getDerivedChannel(i);
                key = channel.getTypeKey();
                // Each channel's type key must be non-null, since equals is called on it. Each key
                // matches at most one branch of this chain.
                if (key.equals(ChannelKeyEnum.DEPTH.getKey()))
                {
                    depth = true;
                }
                else if (key.equals(ChannelKeyEnum.SALINITY.getKey()))
                {
                    salinity = true;
                }
                else if (key.equals(ChannelKeyEnum.SPECIFIC_CONDUCTIVITY.getKey()))
                {
                    conductivity = true;
                }
                else if (key.equals(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_CON_DERIVED.getKey()))
                {
                    dOOxyguardConcentration = true;
                }
                else if (key.equals(ChannelKeyEnum.DISOLVED_O2_OPTODE_SAT_DERIVED.getKey()))
                {
                    dOOptodeStaturation = true;
                }
                else if (key.equals(ChannelKeyEnum.DENSITY_ANOMOLY.getKey()))
                {
                    density = true;
                }
                else if (key.equals(ChannelKeyEnum.SPEED_OF_SOUND_UNESCO.getKey())
                        || key.equals(ChannelKeyEnum.SPEED_OF_SOUND_DELGROSSO.getKey())
                        || key.equals(ChannelKeyEnum.SPEED_OF_SOUND_WILSON.getKey()))
                {
                    // Any of the three equation keys is stored as-is. If more than one
                    // speed-of-sound channel exists, the last one scanned wins.
                    speedOfSound = key;
                }
                LOG.info("Key is " + key);
            }
            LOG.info("MeasuredChannels.....");
            for (int j = 0; j < numOfMeasuredChannels; j++)
            {
                IRuskinChannel channel = dataset.getMeasuredChannel(j);
                key = channel.getTypeKey();
                if (key.equals(ChannelKeyEnum.TEMPERATURE.getKey()))
                {
                    measuredTemperature = true;
                }
                else if (key.equals(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey())
                        || key.equals(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey()))
                {
                    measuredConductivity = true;
                }
                else if (key.equals(ChannelKeyEnum.PRESSURE.getKey()))
                {
                    measuredPressure = true;
                }
                LOG.info("Key is " + key);
            }
        }
        else
        {
            // No derived channels means nothing on the page applies, so every flag returns to its
            // initial state.
            depth = false;
            conductivity = false;
            salinity = false;
            dOOxyguard = false;
            dOOxyguardConcentration = false;
            dOOptodeStaturation = false;
            density = false;
            speedOfSound = null;

            measuredTemperature = false;
            measuredConductivity = false;
            measuredPressure = false;
        }

    }

    /**
     * Builds the conductivity group with five label and read-only text pairs. Only the
     * correction-coefficient field gets a wider hint, because it holds a bracketed list of
     * numbers.
     */
    private void createConductivityGroup(Composite parent)
    {
        Group conductivityGroup = GroupFactory.getGroup(parent, 4, CONDUCTIVITY_GROUP);

        LabelFactory.getLabel(conductivityGroup, COND_CORR_COEFFS);
        condCorrText = new Text(conductivityGroup, SWT.BORDER | SWT.READ_ONLY);
        // Each text gets its own GridData, and the cast below is safe only because that GridData
        // was just set on it.
        condCorrText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, false, false));
        ((GridData) condCorrText.getLayoutData()).widthHint = 120;

        LabelFactory.getLabel(conductivityGroup, SOS_EQUATION);
        sosEqnText = new Text(conductivityGroup, SWT.BORDER | SWT.READ_ONLY);
        sosEqnText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, false, false));
        ((GridData) sosEqnText.getLayoutData()).widthHint = 60;

        LabelFactory.getLabel(conductivityGroup, DENSITY_ANOMOLY);
        densityAnomolyText = new Text(conductivityGroup, SWT.BORDER | SWT.READ_ONLY);
        densityAnomolyText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, false, false));
        ((GridData) densityAnomolyText.getLayoutData()).widthHint = 60;

        LabelFactory.getLabel(conductivityGroup, SPECIFIC_CONDUCTIVITY);
        specificConductivityText = new Text(conductivityGroup, SWT.BORDER | SWT.READ_ONLY);
        specificConductivityText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, false,
                false));
        ((GridData) specificConductivityText.getLayoutData()).widthHint = 60;

        LabelFactory.getLabel(conductivityGroup, SALINITY);
        salinityText = new Text(conductivityGroup, SWT.BORDER | SWT.READ_ONLY);
        salinityText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, false, false));
        ((GridData) salinityText.getLayoutData()).widthHint = 60;
    }

    private void createDepthGroup(Composite parent)
    {
        // Builds the depth group with three label and read-only text pairs. It stores the water
        // density label as well as its text so the label can change later.
        Group depthGroup = GroupFactory.getGroup(parent, 6, DEPTH_GROUP);

        LabelFactory.getLabel(depthGroup, ATMOSPHERIC_PRESSURE);
        atmoPressText = new Text(depthGroup, SWT.BORDER | SWT.READ_ONLY);
        atmoPressText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, false, false));
        ((GridData) atmoPressText.getLayoutData()).widthHint = 60;

        waterDensityLabel = LabelFactory.getLabel(depthGroup, WATER_DENSITY);
        waterDensityText = new Text(depthGroup, SWT.BORDER | SWT.READ_ONLY);
        waterDensityText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, false, false));
        ((GridData) waterDensityText.getLayoutData()).widthHint = 60;

        LabelFactory.getLabel(depthGroup, LATTITUDE);
        lattitudeText = new Text(depthGroup, SWT.BORDER | SWT.READ_ONLY);
        lattitudeText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, false, false));
        ((GridData) lattitudeText.getLayoutData()).widthHint = 60;
    }

    /**
     * Builds the dissolved-oxygen group. Each of Oxyguard and Optode gets a calculation-method
     * field, 80 wide for names such as "Garcia and Gordon", and a units field.
     */
    private void createDisolvedO2Group(Composite parent)
    {
        // Dissolved O2 Group
        Group disolvedO2Group = GroupFactory.getGroup(parent, 4, DISOLVEDO2_GROUP);

        // Oxyguard
        LabelFactory.getLabel(disolvedO2Group, DISOLVEDO2_OXYGURARDCALCULATION);
        oxyguardCalculationText = new Text(disolvedO2Group, SWT.BORDER | SWT.READ_ONLY);
        oxyguardCalculationText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, false,
                false));
        ((GridData) oxyguardCalculationText.getLayoutData()).widthHint = 80;

        LabelFactory.getLabel(disolvedO2Group, DISOLVEDO2_OXYGURARDUNITS);
        oxyguardUnits = new Text(disolvedO2Group, SWT.BORDER | SWT.READ_ONLY);
        oxyguardUnits.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, false, false));
        ((GridData) oxyguardUnits.getLayoutData()).widthHint = 60;

        // Optode
        LabelFactory.getLabel(disolvedO2Group, DISOLVEDO2_OPTODECALCULATION);
        optodeCalculationText = new Text(disolvedO2Group, SWT.BORDER | SWT.READ_ONLY);
        optodeCalculationText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, false,
                false));
        ((GridData) optodeCalculationText.getLayoutData()).widthHint = 80;

        LabelFactory.getLabel(disolvedO2Group, DISOLVEDO2_OPTODEUNITS);
        optodeUnits = new Text(disolvedO2Group, SWT.BORDER | SWT.READ_ONLY);
        optodeUnits.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, false, false));
        ((GridData) optodeUnits.getLayoutData()).widthHint = 60;

    }

    /**
     * The order matters. All four groups must exist before the recursive colour update, and before
     * viewupdate, which writes into every text field created here.
     */
    @Override
    protected void createFormContent(IManagedForm managedForm)
    {
        super.createFormContent(managedForm);
        ScrolledForm form = managedForm.getForm();
        form.getBody().setLayout(new GridLayout());
        form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

        // A single white child composite holds all groups and becomes the scrolled form's content.
        parentComposite = new Composite(form.getBody(), SWT.NONE);
        parentComposite.setLayout(new GridLayout());
        parentComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        parentComposite.setBackground(WHITE);
        form.setContent(parentComposite);
        createDepthGroup(parentComposite);
        createConductivityGroup(parentComposite);
        createDisolvedO2Group(parentComposite);
        createNoSensorGroup(parentComposite);

        // Runs after all groups exist so the colour change reaches every child widget.
        RBRWidgetControl.updateSystemColourRecursively(parentComposite);
        viewupdate();
    }

    /**
     * Builds the group showing the preference defaults used in place of missing salinity, pressure
     * and temperature sensors.
     */
    private void createNoSensorGroup(Composite parent)
    {
        Group noSensorGroup = GroupFactory.getGroup(parent, 4, NOSENSOR_GROUP);

        LabelFactory.getLabel(noSensorGroup, DEFAULT_SALINITY);
        defaultSalinityText = new Text(noSensorGroup, SWT.BORDER | SWT.READ_ONLY);
        defaultSalinityText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, false, false));
        ((GridData) defaultSalinityText.getLayoutData()).widthHint = 60;

        LabelFactory.getLabel(noSensorGroup, DEFAULT_HYDROSTATICPRESSURE);
        defaultHydroPressureText = new Text(noSensorGroup, SWT.BORDER | SWT.READ_ONLY);
        defaultHydroPressureText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, false,
                false));
        ((GridData) defaultHydroPressureText.getLayoutData()).widthHint = 60;

        LabelFactory.getLabel(noSensorGroup, DEFAULT_TEMPERATURE);
        defaultTemperatureText = new Text(noSensorGroup, SWT.BORDER | SWT.READ_ONLY);
        defaultTemperatureText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, false,
                false));
        ((GridData) defaultTemperatureText.getLayoutData()).widthHint = 60;
    }

    /**
     * Releases the dataset reference after the superclass has disposed the page.
     */
    @Override
    public void dispose()
    {
        super.dispose();
        /*
         * Remove reference to data model when we no longer
         * needs it
         */
        dataset = null;
    }

    /**
     * Refreshes every field from the current dataset and preferences, and can be called
     * repeatedly. It returns at once if the widgets are gone, so a late refresh does not touch
     * disposed widgets.
     */
    protected void viewupdate()
    {
        if (parentComposite.isDisposed())
        {
            return;
        }

        // Flags must be recomputed first, because every branch below reads them.
        checkForDerivedChannels();

        String atmPressureString;
        if (depth)
        {
            // With a depth channel, a dataset pressure of null falls back to the preference value
            // cast to float. For example, a preference of 10.1325 displays as "10.1325".
            Float atmPressure = dataset.getAtmPressure();
            if (atmPressure == null)
            {
                atmPressure = (float) RBRPreferences.getAtmosphericPressure();
            }
            atmPressureString = atmPressure.toString();
        }
        else
        {
            atmPressureString = NOT_AVAILABLE;
        }
        atmoPressText.setText(atmPressureString);

        String waterDensityString;
        // Water density is shown only when pressure is measured. The label then names the
        // calculation mode, and a null density still shows "n/a".
        if (measuredPressure)
        {
            boolean simplifiedDensity = dataset.isSimplifiedDepthCalculation();
            waterDensityLabel.setText(WATER_DENSITY
                    + (simplifiedDensity ? " (simplified)" : " (seawater)"));

            Float waterDensity = dataset.getWaterDensity();
            if (waterDensity == null)
            {
                waterDensityString = NOT_AVAILABLE;
            }
            else
            {
                waterDensityString = waterDensity.toString();
            }
        }
        else
        {
            waterDensityString = NOT_AVAILABLE;
        }
        waterDensityText.setText(waterDensityString);

        // Latitude is always shown, as the string form of the dataset value followed by a degree
        // sign.
        lattitudeText.setText(dataset.getLatitude() + "\u00B0");

        // Formats the coefficients as a bracketed list. For {1.0, 2.0} the loop builds "[1.0, 2.0,
        // " and the replace below turns it into "[1.0, 2.0]". An empty array gives "[]" and a null
        // array gives "n/a". Elements must be non-null, since Double.toString takes a primitive.
        Double[] condCorrCoeffs = dataset.getCondCorrCoefficients();
        StringBuilder condCorrString;
        if (condCorrCoeffs != null)
        {
            condCorrString = new StringBuilder("[");
            for (Double coeff : condCorrCoeffs)
            {
                condCorrString.append(Double.toString(coeff) + ", ");
            }
            if (condCorrCoeffs.length > 0)
            {
                // swap the trailing ", " for the closing bracket
                condCorrString.replace(condCorrString.length() - 2, condCorrString.length(), "]");
            }
            else
            {
                condCorrString.append("]");
            }
        }
        else
        {
            condCorrString = new StringBuilder(NOT_AVAILABLE);
        }
        condCorrText.setText(condCorrString.toString());

        // Maps the stored speed-of-sound key to a display name. Any other non-null key leaves
        // "n/a".
        String sosEquation = NOT_AVAILABLE;
        if (speedOfSound != null)
        {
            if (speedOfSound.equals(ChannelKeyEnum.SPEED_OF_SOUND_UNESCO.getKey()))
            {
                sosEquation = "UNESCO";
            }
            else if (speedOfSound.equals(ChannelKeyEnum.SPEED_OF_SOUND_DELGROSSO.getKey()))
            {
                sosEquation = "Del Grosso";
            }
            else if (speedOfSound.equals(ChannelKeyEnum.SPEED_OF_SOUND_WILSON.getKey()))
            {
                sosEquation = "Wilson";
            }
        }
        sosEqnText.setText(sosEquation);

        // density
        if (density)
        {
            // These fields show a fixed unit or reference condition for the derived channel, not a
            // numeric value.
            densityAnomolyText.setText("kg/m\u00B3");
        }
        else
        {
            densityAnomolyText.setText(NOT_AVAILABLE);
        }

        // conductivity
        if (conductivity)
        {
            specificConductivityText.setText("25\u00B0C");
        }
        else
        {
            specificConductivityText.setText(NOT_AVAILABLE);
        }

        // salinity
        if (salinity)
        {
            salinityText.setText("PSU");
        }
        else
        {
            salinityText.setText(NOT_AVAILABLE);
        }

        // OxyGuard
        if (dOOxyguardConcentration)
        {
            // The preference index selects the units: 0 µmol/L, 1 mg/L, 2 mL/L. Any other index
            // leaves the units field with whatever text it held before this call.
            int units = RBRPreferences.getOxyguardDissolvedOxygenConcentrationUnitsIndex();
            if (units == 0)
            {
                oxyguardUnits.setText("\u00B5mol/L");
            }
            else if (units == 1)
            {
                oxyguardUnits.setText("mg/L");
            }

            else if (units == 2)
            {
                oxyguardUnits.setText("mL/L");
            }

            oxyguardCalculationText.setText("Weiss");
        }
        else
        {
            oxyguardCalculationText.setText(NOT_AVAILABLE);
            oxyguardUnits.setText(NOT_AVAILABLE);
        }

        // Optode
        if (dOOptodeStaturation)
        {
            // Optode units use their own index: 0 mg/L, 1 mL/L. Other values leave the previous
            // text in place.
            int units = RBRPreferences.getOptodeDissolvedOxygenConcentrationUnitsIndex();
            if (units == 0)
            {
                optodeUnits.setText("mg/L");
            }
            else if (units == 1)
            {
                optodeUnits.setText("mL/L");
            }
            optodeCalculationText.setText("Garcia and Gordon");

        }
        else
        {
            optodeCalculationText.setText(NOT_AVAILABLE);
            optodeUnits.setText(NOT_AVAILABLE);
        }

        // no sensor
        if (dOOxyguard || dOOxyguardConcentration || dOOptodeStaturation || density)
        {
            if (!measuredConductivity)
            {
                float val = (float) RBRPreferences.getSalinityWhenNoSensor();
                defaultSalinityText.setText(Float.toString(val));
            }
            else
            {
                defaultSalinityText.setText(NOT_AVAILABLE);
            }
        }
        else
        {
            defaultSalinityText.setText(NOT_AVAILABLE);
        }

        // The default hydrostatic pressure applies when salinity or specific conductivity is
        // derived but no pressure sensor exists.
        if (salinity || conductivity)
        {
            if (!measuredPressure)
            {
                float val = (float) RBRPreferences.getHydrostaticPressure();
                defaultHydroPressureText.setText(Float.toString(val));
            }
            else
            {
                defaultHydroPressureText.setText(NOT_AVAILABLE);
            }
        }
        else
        {
            defaultHydroPressureText.setText(NOT_AVAILABLE);
        }

        // The default temperature applies only to the oxygen calculations, and only when no
        // temperature sensor was measured.
        if (dOOxyguard || dOOxyguardConcentration || dOOptodeStaturation)
        {
            if (!measuredTemperature)
            {
                float val = (float) RBRPreferences.getTemperatureWhenNoSensor();
                defaultTemperatureText.setText(Float.toString(val));
            }
            else
            {
                defaultTemperatureText.setText(NOT_AVAILABLE);
            }
        }
        else
        {
            defaultTemperatureText.setText(NOT_AVAILABLE);
        }

        // Text lengths and the water density label may have changed, so the layout is recomputed
        // with changed=true before redrawing.
        parentComposite.layout(true);
        parentComposite.redraw();
    }
}
