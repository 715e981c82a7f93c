package com.jalrivio.stm32flash;

public class FirmwareUpdater {}
