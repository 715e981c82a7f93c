package com.jalrivio.stm32flash.bsl;

public class BslCommandException extends Exception {}
