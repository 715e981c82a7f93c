/*
 * Binds a Table to a TableViewerBuilder whose label provider formats each CalibrationPoint into
 * seven column texts. The column order must match LinearTable's labels: reference, temperature,
 * voltage ratio, calculated, residual, standard deviation and full scale. Reference and
 * temperature use three decimals and the rest use seven. Locale.ENGLISH gives a '.' separator, so
 * a voltage ratio of 0.5 shows as "0.5000000".
 */
package com.jalrivio.ruskin.calibration.radiometer;

import com.jalrivio.ruskin.ui.jface.builders.TableViewerBuilder;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;

import java.util.Locale;

import org.eclipse.swt.widgets.Table;

public class LinearTableViewer {

    /**
     * Private, so the class is used only through the static get method.
     */
    private LinearTableViewer() {

    }

    public static RBRTableViewer get(Table table) {
        RBRTableViewer viewer =
                new TableViewerBuilder() {

                    @Override
                    protected String getColumnText(Object element, int columnIndex) {
                        // The viewer's input elements are assumed to be CalibrationPoint objects,
                        // as updateTable supplies.
                        CalibrationPoint info = (CalibrationPoint) element;

                        String s; // NOSONAR
                        switch (columnIndex) {
                            case 0:
                                s = String.format(Locale.ENGLISH, "%.3f", info.getReferenceValue());
                                break;
                            case 1:
                                s = String.format(Locale.ENGLISH, "%.3f", info.getTemperature());
                                break;
                            case 2:
                                s = String.format(Locale.ENGLISH, "%.7f", info.getVoltageRatio());
                                break;
                            case 3:
                                s = String.format(Locale.ENGLISH, "%.7f", info.getCalculatedValue());
                                break;
                            case 4:
                                s = String.format(Locale.ENGLISH, "%.7f", info.getResidual());
                                break;
                            case 5:
                                s = String.format(Locale.ENGLISH, "%.7f", info.getStandardDeviation());
                                break;
                            case 6:
                                s = String.format(Locale.ENGLISH, "%.7f", info.getFullScaleValue());
                                break;
                            default:
                                // An index past the seven known columns shows its number in the
                                // cell instead of a value.
                                s = "Invalid column: " + columnIndex;
                        }
                        return s;
                    }
                }.build(table);

        return viewer;
    }
}
