package com.jalrivio.msp43xflash.tibsl430;

public class DefaultBslProvider {}
