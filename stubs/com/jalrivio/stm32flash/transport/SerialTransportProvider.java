package com.jalrivio.stm32flash.transport;

public class SerialTransportProvider {}
