package com.jalrivio.msp43xflash.tibsl430.flash;

public class VerificationException extends Exception {}
