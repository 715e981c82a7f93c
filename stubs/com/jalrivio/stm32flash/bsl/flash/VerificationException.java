package com.jalrivio.stm32flash.bsl.flash;

public class VerificationException extends Exception {}
