/*
 * Abstract base that implements the instrument, property change and warning listener interfaces
 * with do-nothing bodies and fixed return values, so a subclass overrides only what it needs. No
 * state is kept: setters and listener registration discard their arguments, and getters return
 * constants. Most getters return null, 0, false or an empty string. isLocal returns true, and
 * getFirmwareVersion returns a version parsed from "0.0".
 */
package com.jalrivio.ruskin.ui.core;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.ui.core.logger.IDownloadMonitorListener;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.core.logger.INStatContainer;

import java.net.MalformedURLException;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public abstract class ClientModel implements IPropertyChangeListener, IInstrument, InstrumentWarningListener {

  /**
   * No listener reference is kept, so the matching remove and clean methods have nothing to undo
   * and no events are delivered from here.
   */
  @Override
  public void addDownloadMonitor(IDownloadMonitorListener list) {

  }

  @Override
  public void addPropertyChangeListener(IPropertyChangeListener listener) {

  }

  @Override
  public void cleanDownloadMonitor() {

  }

  @Override
  public double getCachedDownloadProgress() {
    return 0;
  }

  @Override
  public IDataset getDataset() {
    return null;
  }

  @Override
  public double getDownloadProgress() throws RBRFatalException, RBRErrorException, RBRWarningException {
    return 0;
  }

  @Override
  public FirmwareVersion getFirmwareVersion() {
    return FirmwareVersion.of("0.0");
  }

  @Override
  public String getHost() {
    return null;
  }

  @Override
  public int getRPCPort() {
    return 0;
  }

  @Override
  public String getSerialID() {
    return "";
  }

  @Override
  public SleepStatus getSleepStatus() {
    return null;
  }

  @Override
  public void initialise() throws RBRFatalException, RBRErrorException, RBRWarningException, MalformedURLException {

  }

  @Override
  public void instrumentWarning(InstrumentWarning warning) {

  }

  @Override
  public boolean isConnectedViaNetwork() {
    return false;
  }

  @Override
  public boolean isDownloadAvailable() throws RBRInstrumentException {
    return false;
  }

  @Override
  public boolean isInitialising() {
    return false;
  }

  @Override
  public boolean isLocal() {
    return true;
  }

  @Override
  public boolean isMicroSalinometer() {
    return false;
  }

  @Override
  public boolean isSimulated() {
    return false;
  }

  @Override
  public boolean isSupported() throws RBRFatalException, RBRErrorException, RBRWarningException {
    return false;
  }

  @Override
  public void propertyChange(PropertyChangeEvent event) {

  }

  @Override
  public void removeDownloadMonitor(IDownloadMonitorListener list) {

  }

  @Override
  public void removePropertyChangeListener(IPropertyChangeListener listener) {

  }

  @Override
  public void setConnected(boolean isConnected) {

  }

  @Override
  public void setConnectionTime(long date) {

  }

  @Override
  public void setDataset(IDataset dataset) {

  }

  @Override
  public void setHost(String host) {

  }

  @Override
  public void setINStatContainer(INStatContainer iNStatMVC) {

  }

  @Override
  public void setisInitialising(boolean flag) {

  }

  @Override
  public void setIsSupported(boolean flag) {

  }

  @Override
  public void setLocal(boolean localTest) {

  }

  @Override
  public void setRPCPort(int rpcPort) {

  }

  @Override
  public void setServiceName(String instrumentName) {

  }

  @Override
  public void setSleepStatus(SleepStatus instrumentSleepStatus) {

  }

  @Override
  public void startDownload(DownloadProperties downloadProperties)
      throws RBRFatalException, RBRErrorException, RBRWarningException {

  }

  @Override
  public void startDownload(IDataset dataset, boolean fullspeed, boolean benchmark, boolean openfile)
      throws RBRFatalException, RBRErrorException, RBRWarningException {

  }

  @Override
  public void startup() throws RBRFatalException, RBRErrorException, RBRWarningException, MalformedURLException {

  }

  @Override
  public void stopDownload() throws RBRFatalException, RBRErrorException, RBRWarningException {

  }

}
