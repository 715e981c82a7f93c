package com.jalrivio.msp43xflash;

public class ApplicationProperties {}
