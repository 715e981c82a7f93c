/*
 * Stand-in for the maker's MSP43x flashing library (com.jalrivio.msp43xflash), which can't be
 * had: only the members Ruskin calls.
 */
package com.jalrivio.msp43xflash.firmware;

/**
 * A firmware image for the MSP43x updater; the program only names the type (IL2Server).
 */
public class FirmwareImage {
}
