package com.jalrivio.ruskin.ui.instrument.information;

import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Predicate;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class Gen4ParametersComposite extends ParametersComposite
{
    /** The paint listener for highlighting Text widgets containing relevant channel parameters. */
    private HighlightTextPaintListener highlightPaintListener;
    
    /**
     * Constructs a new GEN4 parameters composite.
     * 
     * @param parent
     *            the parent composite
     * @param instrument
     *            the instrument to display information on
     */
    public Gen4ParametersComposite(Composite parent, ClientL2Model instrument)
    {
        super(parent, instrument);
        
        highlightPaintListener = new HighlightTextPaintListener();
    }
    
    /**
     * Highlights any parameters relevant to the selected channel.
     * 
     * @param channel
     *            the currently selected channel, may be {@code null}
     */
    public void highlightRelevantParameters(L2RuskinChannel channel)
    {
        // With no selected channel, the current highlighting stays as it is. It is not cleared.
        if (channel == null)
        {
            return;
        }
        
        // Remove highlighting from all parameter fields.
        parameterFields.values()
                       .forEach(field ->
        {
            if (WidgetUtilities.isAccessible(field))
            {
                field.removePaintListener(highlightPaintListener);
                // A redraw is needed so that the removed border disappears at once and not only on
                // the next paint.
                field.redraw();
            }
        });
        
        // Highlight parameter fields relevant to the selected channel.
        for (Map.Entry<ChannelParameter, Text> entry : parameterFields.entrySet())
        {
            ChannelParameter param = entry.getKey();
            Text text = entry.getValue();
            
            // Fields whose widgets have been disposed are skipped, because calling a disposed SWT
            // widget throws.
            if (!WidgetUtilities.isAccessible(text))
            {
                continue;
            }
            
            // This uses the same predicate as showParameter, so a field is highlighted exactly
            // when the channel is one that caused the field to be shown.
            Predicate<L2RuskinChannel> condition = filterCondition(param);
            
            if (condition.test(channel))
            {
                text.addPaintListener(highlightPaintListener);
                text.redraw();
            }
        }
    }
    
    /**
     * Each override is an AND: a parameter appears only if both this instrument's channels use it
     * and the superclass rules require it. The subclass can only hide fields, never add them.
     */
    @Override
    protected boolean requiresAtmosphereParameter()
    {
        // Only shown if a channel uses the parameter and the super
        // implementation requires it.
        return showParameter(ChannelParameter.ATMOSPHERIC_PRESSURE) && super.requiresAtmosphereParameter();
    }
    
    @Override
    protected boolean requiresAverageSoundSpeedParameter()
    {
        return showParameter(ChannelParameter.AVERAGE_SOUND_OF_SPEED) && super.requiresAverageSoundSpeedParameter();
    }
    
    @Override
    protected boolean requiresDensityParameter()
    {
        return showParameter(ChannelParameter.DENSITY) && super.requiresDensityParameter();
    }
    
    @Override
    protected boolean requiresPressureParameter()
    {
        return showParameter(ChannelParameter.PRESSURE) && super.requiresPressureParameter();
    }
    
    @Override
    protected boolean requiresSalinityParameter()
    {
        return showParameter(ChannelParameter.SALINITY) && super.requiresSalinityParameter();
    }
    
    @Override
    protected boolean requiresSpecificConductivityParameter()
    {
        return showParameter(ChannelParameter.SPECIFIC_CONDUCTIVITY) && super.requiresSpecificConductivityParameter();
    }
    
    @Override
    protected boolean requiresTemperatureParameter()
    {
        return showParameter(ChannelParameter.TEMPERATURE) && super.requiresTemperatureParameter();
    }
    
    /**
     * Creates a filter condition to determine the visibility of channel
     * parameters. The condition (predicate) to use depends on the type of
     * instrument for which the parameters are to be shown. For SL4 instruments
     * we need to check for ODO channels as hidden ODO channels might require
     * only a depth, sea pressure or pressure calibration, which would otherwise
     * "enable" the Salinity parameter on this composite.
     * 
     * @param type
     *            the channel parameter (also known as a "calibration
     *            requirement") for which to get the filter condition (must not
     *            be {@code null})
     * @return the filter condition for the given channel parameter (will not be
     *         {@code null})
     */
    private Predicate<L2RuskinChannel> filterCondition(ChannelParameter type)
    {
        // Small loggers use their own predicate table, because channels there map to parameters
        // differently.
        if (instrument.isSmallLogger())
        {
            return filterSl4Channel(type);
        }
        
        return switch (type)
        {
            case TEMPERATURE -> L2RuskinChannel::requiresTemperatureSetting;
            case PRESSURE -> L2RuskinChannel::requiresPressureSetting;
            case ATMOSPHERIC_PRESSURE -> L2RuskinChannel::requiresAtmosphericPressureSetting;
            case DENSITY -> IRuskinChannel::isDepthChannel;
            case SPECIFIC_CONDUCTIVITY -> IRuskinChannel::isSpecificConductivityChannel;
            case AVERAGE_SOUND_OF_SPEED -> L2RuskinChannel::requiresAvgSoundOfSpeedSetting;
            case SALINITY -> L2RuskinChannel::requiresSalinitySetting;
            // Altitude matches every channel, so its field is highlighted whatever channel is
            // selected.
            case ALTITUDE -> c -> true;
        };
    }
    
    /**
     * Creates a filter condition for SL4 instruments for the given channel
     * parameter.
     * 
     * @param type
     *            the channel parameter (also known as a "calibration
     *            requirement") for which to get the filter condition (must not
     *            be {@code null})
     * @return the filter condition for the given channel parameter (will not be
     *         {@code null})
     */
    private Predicate<L2RuskinChannel> filterSl4Channel(ChannelParameter type)
    {
        // Only the three parameters listed are ever shown on small loggers. Every other parameter
        // matches no channel, so showParameter returns false for it.
        return switch (type)
        {
            case ATMOSPHERIC_PRESSURE -> isDepthOrSeaPressureChannel();
            case DENSITY -> IRuskinChannel::isDepthChannel;
            // Salinity depends on ODO concentration channels here, not on a salinity setting. This
            // stops hidden ODO depth or pressure calibrations from turning the field on.
            case SALINITY -> L2RuskinChannel::isODOConcentrationChannel;
            default -> c -> false;
        };
    }
    
    /**
     * Creates a filter condition to determine the visibility of the ODO
     * "atmospheric_pressure" parameter.
     * 
     * @return the filter condition (will not be {@code null})
     */
    private Predicate<L2RuskinChannel> isDepthOrSeaPressureChannel()
    {
        // The cast gives the method reference a target type, so that Predicate.or can be chained
        // from it.
        return ((Predicate<L2RuskinChannel>) IRuskinChannel::isDepthChannel).or(IRuskinChannel::isSeapressureChannel);
    }
    
    /**
     * Determines whether the given parameter should be shown or hidden. A
     * channel parameter should only be shown when instrument has at least one
     * channel that uses the said parameter. For example, on SL4 instruments
     * the salinity parameter appears if the instrument has at least 1 ODO
     * channel.
     * 
     * @param type
     *            the type of parameter (also known as a "calibration
     *            requirement") to determine visibility of (must not be
     *            {@code null})
     * @return {@code true} if the given channel parameter should be visible,
     *         {@code false} otherwise
     */
    private boolean showParameter(ChannelParameter type)
    {
        // An instrument with no channels shows none of these parameters. The filter is evaluated
        // per channel and stops at the first match.
        return Arrays.asList(instrument.getChannels())
                     .stream()
                     .filter(filterCondition(type))
                     .findFirst()
                     .isPresent();
    }
}
