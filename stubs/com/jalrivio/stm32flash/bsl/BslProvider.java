package com.jalrivio.stm32flash.bsl;

public class BslProvider {}
