package com.jalrivio.msp43xflash.transport;

public interface TransportProvider {}
