/*
 * Shared string constants naming instrument models, for any class that reads them.
 */
package com.jalrivio.ruskin.ui;

public interface IInstrumentModels
{
	String MODEL_DBC200 = "DBC200"; //$NON-NLS-1$
	String MODEL_TDR_2050 = "TDR-2050"; //$NON-NLS-1$
	String MODEL_TWR_1234 = "TWR-1234"; //$NON-NLS-1$
	String MODEL_TR_1050 = "TR-1050"; //$NON-NLS-1$

}
