package com.jalrivio.msp43xflash;

public class FirmwareUpdater {}
