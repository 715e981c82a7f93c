package com.jalrivio.msp43xflash.firmware;

public class FirmwareImage {}
