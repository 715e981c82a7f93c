package com.jalrivio.ruskin.data.gen4;

public class AutonomyEngine3_5 {
}
