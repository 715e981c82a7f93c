/*
 * Supplies both the rows and the cell text for a JFace table of CalibrationData points.
 * getElements passes an input CalibrationData array straight through as the rows, and
 * getColumnText picks raw or calibrated figures per row from isDisplayRawValues, filling five
 * columns.
 */
package com.jalrivio.ruskin.ui.editors.pages.logger2;

import java.util.Locale;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class CalibrationPointProvider extends LabelProvider implements ITableLabelProvider, IStructuredContentProvider
{


	@Override
	public Image getColumnImage(Object element, int columnIndex)
	{
		// No column shows an icon.
		return null;
	}


	@Override
	public String getColumnText(Object element, int columnIndex)
	{

		if (element instanceof CalibrationData)
		{
			CalibrationData data = (CalibrationData)element;
			// A disabled row shows blank in every column, whatever values it holds.
			if (!data.isEnabled())
			{
				return "";
			}

			if (data.isDisplayRawValues())
			{
				switch (columnIndex)
				{
					case 0:
						// Locale.ENGLISH keeps a dot as the decimal separator whatever the
						// platform locale; a raw average of 1.5 shows as 1.500000. Every raw-mode
						// column uses six decimals.
						return data.getAverageRawValue() == null ? "" : String.format(Locale.ENGLISH, "%.6f", data.getAverageRawValue());
					case 1:
						return data.getStandardDeviationRawValue() == null ? "" : String.format(Locale.ENGLISH, "%.6f", data
								.getStandardDeviationRawValue());
					case 2:
						return data.getReferenceValue() == null ? "" : String.format(Locale.ENGLISH, "%.6f", data.getReferenceValue());
					case 3:
						return data.getCalibrationResidual() == null ? "" : String.format(Locale.ENGLISH, "%.6f", data
								.getCalibrationResidual());
					case 4:
						return data.getStandardDeviationReferenceValue() == null ? "" : String.format(Locale.ENGLISH, "%.6f", data
								.getStandardDeviationReferenceValue());
					// Columns beyond 4 fall through to the empty string below.
					default:
						break;
				}
			}
			else
			{
				switch (columnIndex)
				{
					case 0:
						return data.getAverageCalibratedValue() == null ? "" : String.format(Locale.ENGLISH, "%.6f", data
								.getAverageCalibratedValue());
					case 1:
						// In calibrated mode the two spreads and the residual use seven decimals,
						// so 0.00012 shows as 0.0001200, while the average and the reference keep
						// six.
						return data.getStandardDeviationCalibratedValue() == null ? "" : String.format(Locale.ENGLISH, "%.7f", data
								.getStandardDeviationCalibratedValue());
					case 2:
						return data.getReferenceValue() == null ? "" : String.format(Locale.ENGLISH, "%.6f", data.getReferenceValue());
					case 3:
						return data.getCalibrationResidual() == null ? "" : String.format(Locale.ENGLISH, "%.7f", data
								.getCalibrationResidual());
					case 4:
						return data.getStandardDeviationReferenceValue() == null ? "" : String.format(Locale.ENGLISH, "%.7f", data
								.getStandardDeviationReferenceValue());
					default:
						break;
				}
			}
		}
		return "";
	}


	@Override
	public Object[] getElements(Object inputElement)
	{
		// Any other input, including null, yields null rather than an empty array.
		if (inputElement instanceof CalibrationData[])
		{
			return (CalibrationData[])inputElement;
		}
		return null;
	}


	/**
	 * No state here depends on the input, so a change needs no handling.
	 */
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
	}

}
