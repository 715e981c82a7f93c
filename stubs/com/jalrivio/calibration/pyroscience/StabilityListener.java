package com.jalrivio.calibration.pyroscience;

public interface StabilityListener {}
