package com.jalrivio.ruskin.calibration.oph;

import com.jalrivio.calibration.pyroscience.Foil;

/**
 * Builds an optical pH foil from values typed in by a customer. A blank serial number is
 * allowed, but a blank sensor code or pKa, or a pKa that is not a number, yields null.
 */
public final class CustomerFoilInput {
    public static Foil parseOrNull(String serialNumberInput, String sensorCodeInput, String pKaInput) {
        // Null inputs are treated as empty. Surrounding whitespace is trimmed before any check.
        String serial = (serialNumberInput == null) ? "" : serialNumberInput.trim();
        String sensorCode = (sensorCodeInput == null) ? "" : sensorCodeInput.trim();
        String pKaText = (pKaInput == null) ? "" : pKaInput.trim();

        if (sensorCode.isEmpty() || pKaText.isEmpty()) {
            return null;
        }

        double pKaValue;
        try {
            // Accepts anything Double.parseDouble accepts, including "NaN" and "Infinity".
            pKaValue = Double.parseDouble(pKaText);
        } catch (NumberFormatException e) {
            return null;
        }

        // Only serial, sensor code and pKa come from the user. Every other field is empty or 0.0.
        return new Foil("", serial, "", sensorCode, pKaValue, 0.0, 0.0);
    }

    private CustomerFoilInput() {}
}
