package com.jalrivio.calibration.pyroscience;

public class OpHCalibrationPoint {}
