package com.jalrivio.ruskin.ui.calibration;

/**
 * Holds no state or behaviour; the class body is empty.
 */
public class ClientCCalModel {
}
