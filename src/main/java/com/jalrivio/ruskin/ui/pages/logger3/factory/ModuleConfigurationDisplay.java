/*
 * Shows module-specific configuration editors in a single-column composite inside the given
 * parent. The constructor builds that composite, and each call to update clears it and fills it
 * with the editors that match the module's type. The firmware type is consulted only for optical
 * modules. The channel table is passed only to the multi-serial editors. After the editors are
 * rebuilt, both composites are laid out again so that the new children get their size.
 */
package com.jalrivio.ruskin.ui.pages.logger3.factory;

import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.ui.listeners.PageResizeListener;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ModuleConfigurationDisplay {
	protected Composite parent;
	protected L2FactoryModel factoryInstrument;
	protected ChannelTable channelTable;
	
	/**
	 * Created by buildControls and reused across updates; every editor is attached here, and its
	 * children are replaced on each update.
	 */
	private Composite mainComposite;

	public ModuleConfigurationDisplay(Composite parent, L2FactoryModel factoryInstrument, ChannelTable channelTable) {
		this.parent = parent;
		this.factoryInstrument = factoryInstrument;
		this.channelTable = channelTable;
		// buildControls runs inside the constructor, so update depends on it having set
		// mainComposite.
		buildControls();
	}

	protected void buildControls() {
		mainComposite = RBRComposite.getColumned(parent, 1);
		mainComposite.addListener(SWT.Resize, new PageResizeListener(mainComposite));
	}
	
	public void update(AbstractFEModule module) {
		// Disposing the previous module's editors first keeps them from piling up beside the new
		// ones.
		for (Control control : mainComposite.getChildren()) {
			control.dispose();
		}
		
		// A type with no case here adds no editor, leaving the composite empty; a null module
		// throws a NullPointerException at getType.
		switch(module.getType()) {
		case SL2_VOLT:
		case SL3_VOLT:
		case FE_VOLT:
		case FE_V2:
			new VoltageTableDisplay(mainComposite, factoryInstrument).update(module);
			break;
		case SL3_SERIAL:
		case SL3_SERIAL_CH0:
		case SL3_SERIAL_CH1:
		case SL3_SERIAL_CH2:
		case SL3_SERIAL_CH3:
			new SerialSLConfigurationTableEditor(mainComposite, factoryInstrument).update(module);
			break;
		case FE_BPR:
		case FE_FREQ:
			new ParosTableDisplay(mainComposite, factoryInstrument).update(module);
			break;
		case FE_SLRT:
		case FE_SLRT_CH0:
		case FE_SLRT_CH1:
		case FE_SLRT_CH2:
		case FE_SLRT_CH3:
		case FE_SLRT_CH4:
		case FE_SLRT_CH5:
		case FE_SLRT_CH6:
		case FE_SLRT_CH7:
		case FE_SLRT_CH8:
		case FE_SLRT_CH9:
		case FE_SLRT_CH10:
		case FE_SLRT_CH11:
			new SerialSLConfigurationTableEditor(mainComposite, factoryInstrument).update(module);
			break;
		case FE_SERIAL_A0A:
			new SerialA0AConfigurationTableEditor(mainComposite, factoryInstrument, module).update(module);
			break;
		case FE_SERIAL_A0A_LEGACY:
			new SerialA0ALegacyConfigurationTableEditor(mainComposite, factoryInstrument, module).update(module);
			break;
		case FE_UVLED: 
			new UVConfigurationTableEditor(mainComposite, module).update(module);
			break;
		case FE_CROVER:
			new SerialCRoverConfigurationTableEditor(mainComposite, factoryInstrument).update(module);
			break;
		case FE3:
			// The multi-serial editor is only constructed here, not updated; the final argument is
			// 3 here and 4 for FE4.
			new MultiSerialConfigurationTableEditor(mainComposite, factoryInstrument, channelTable, 3);
			break;
		case FE3_ECO:
		case FE3_PA10:
		case FE3_SLRT:
		case FE3_STMS:
			new SerialSLConfigurationTableEditor(mainComposite, factoryInstrument).update(module);
			// Created after the SL editor, so it comes after it among mainComposite's children.
			new MultiSerialConfigurationTableEditor(mainComposite, factoryInstrument, channelTable, 3);
			break;
		case FE4:
			new MultiSerialConfigurationTableEditor(mainComposite, factoryInstrument, channelTable, 4);
			break;
		case FE4_ECO:
		case FE4_SLRT:
		case FE4_STMS:
			new SerialSLConfigurationTableEditor(mainComposite, factoryInstrument).update(module);
			new MultiSerialConfigurationTableEditor(mainComposite, factoryInstrument, channelTable, 4);
			break;
		case OPTICAL:
		case OPTICAL_SYSTEM_1:
		case OPTICAL_SYSTEM_2:
		case OPTICAL_SYSTEM_3:
		case OPTICAL_SYSTEM_4:
			// Quadrante firmware swaps only the data-acquisition editor; both gain-switching
			// editors below are added either way.
			if(factoryInstrument.getFirmwareType().isQuadrante()) {
				new QuadranteConfigurationTableEditor(mainComposite, factoryInstrument).update(module);
			} else {
				new OpticalDataAcquisitionConfigurationTableEditor(mainComposite, factoryInstrument).update(module);
			}
			new OpticalFactoryGainSwitchingConfigurationTableEditor(mainComposite, factoryInstrument).update(module);
			new OpticalDeploymentGainSwitchingConfigurationTableEditor(mainComposite, factoryInstrument).update(module);
			break;
		}
		
		// The composites are laid out again and a layout is requested, so sizes are recomputed
		// after the set of children changed.
		mainComposite.layout(true);
		parent.layout(true);
		parent.requestLayout();
		mainComposite.requestLayout();
	}

}
