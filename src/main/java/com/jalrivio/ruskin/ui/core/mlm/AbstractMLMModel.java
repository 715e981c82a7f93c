/*
 * Caches what is known about one instrument and tells registered JFace property-change listeners
 * when it changes. Queries that need the instrument itself are abstract and may throw the RBR
 * warning, error or fatal exceptions. setIsLocal and updateFields write fields first and then call
 * notifyInstrumentChangeListeners. That method sends one event to each listener unless
 * notifications are suppressed, though a forced call still gets through.
 */
package com.jalrivio.ruskin.ui.core.mlm;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.data.mlm.HEMDescription;
import com.jalrivio.ruskin.ui.core.InstrumentWarning;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.core.logger.InstrumentWarningHandler;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * Generic Model portion of Model-View-Controller an instrument.
 * 
 */
public abstract class AbstractMLMModel {

    private static final Logger LOG = Logger.getLogger(AbstractMLMModel.class);

    protected HEMDescription mlmDescription;

    /**
     * These boxed flags stay null until setIsLocal or updateFields assigns them, and getIsLocal
     * unboxes isLocal, so it throws NullPointerException if called first.
     */
    protected Boolean isLocal;
    protected Boolean isSimulated;

    protected String instrumentName;

    protected String model;

    protected FirmwareVersion firmwareVersion;

    protected String serialID;

    protected Boolean keptAwake;

    protected long modelLastModified;

    protected Integer hemBaud;
    protected Double hemChannelTimeout;
    protected Double hemSleepTimeout;

    /**
     * Synchronized Hashtable keyed by Integer, created here but never read or written by this
     * class itself.
     */
    protected Hashtable<Integer, Object[]> ssmTable = new Hashtable<Integer, Object[]>();

    /**
     * Within this class the list is only iterated, in order, by notifyInstrumentChangeListeners.
     */
    private final ArrayList<IPropertyChangeListener> changeListeners = new ArrayList<IPropertyChangeListener>();

    private Boolean suppressNotifications = false;
    
    public InstrumentWarningHandler iwh;

    protected AbstractMLMModel() {

    }

    /***
     * Gets the current instrument's firmware version
     * 
     * @return Firmware version of the instrument
     * @throws RBRWarningException
     * @throws RBRErrorException
     * @throws RBRFatalException
     */
    public abstract FirmwareVersion getFirmwareVersion() throws RBRFatalException,
            RBRErrorException, RBRWarningException;

    public abstract Integer getHEMBaud() throws RBRFatalException, RBRErrorException,
            RBRWarningException;

    public abstract Double getHEMChannelTimeout() throws RBRFatalException,
            RBRErrorException, RBRWarningException;

    public abstract HEMDescription getHEMDetails() throws RBRFatalException,
            RBRErrorException, RBRWarningException;

    public abstract Double getHEMSleepTimeout() throws RBRFatalException, RBRErrorException,
            RBRWarningException;

    public boolean getIsLocal() {
        return this.isLocal;
    }

    public abstract String getModel() throws RBRFatalException, RBRErrorException,
            RBRWarningException;

    public abstract String getSerialID() throws RBRFatalException, RBRErrorException,
            RBRWarningException;

    public abstract Integer[] getSSMChannels() throws RBRFatalException, RBRErrorException,
            RBRWarningException;

    /**
     * Empty here, so warnings passed in are ignored unless a subclass overrides it.
     */
    public void instrumentWarning(InstrumentWarning e) {
    }

    public abstract boolean isHardwareConnected() throws RBRFatalException,
            RBRWarningException, RBRErrorException;

    public abstract boolean isSimulated() throws RBRFatalException, RBRErrorException,
            RBRWarningException;

    protected void notifyInstrumentChangeListeners(InstrumentOperation operation) {
        notifyInstrumentChangeListeners(operation, false);
    }

    /**
     * Notify listeners of instrument changes.
     * 
     * @param operation
     *            The operation that is occurring
     * @param forceNotify
     *            Notify even while notifications are suppressed
     */
    protected void notifyInstrumentChangeListeners(InstrumentOperation operation,
            boolean forceNotify) {

        // Example: with suppression on, setIsLocal(true) sends nothing, yet a call with
        // forceNotify true still reaches every listener.
        if (!this.suppressNotifications || forceNotify) {
            for (IPropertyChangeListener listener : this.changeListeners) {
                // Each listener gets its own event with this model as source and
                // operation.toString() as the property name; old and new values are null, so
                // listeners must re-read the model.
                listener.propertyChange(new PropertyChangeEvent(this, operation.toString(),
                        null, null));
            }
        }

    }

    public abstract void setHEMChannelTimeout(Double timeout) throws RBRFatalException,
            RBRErrorException, RBRWarningException;

    public abstract void setHEMSleepTimeout(Double timeout) throws RBRFatalException,
            RBRErrorException, RBRWarningException;

    public void setIsLocal(boolean islocal) {
        this.isLocal = islocal;
        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
    }

    /**
     * Events skipped while suppressed are not queued or replayed, so callers that want listeners
     * updated afterwards must trigger a notification.
     */
    public void suppressNotifications(Boolean value) {
        this.suppressNotifications = value;
    }

    /**
     * Copies five field references from othermodel, while instrumentName, the HEM settings,
     * ssmTable, keptAwake and modelLastModified keep their values. A null othermodel throws
     * NullPointerException. The single USER_CHANGE event fires after every copy, so listeners see
     * all five new values together.
     */
    public void updateFields(AbstractMLMModel othermodel) {

        LOG.trace("Updating field from other model");

        this.isSimulated = othermodel.isSimulated;
        this.isLocal = othermodel.isLocal;
        this.model = othermodel.model;
        this.firmwareVersion = othermodel.firmwareVersion;
        this.serialID = othermodel.serialID;

        notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
    }

}
