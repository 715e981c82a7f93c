package com.jalrivio.transport;

public class Transport {}
