package com.jalrivio.ruskin.data.gen4;

/**
 * Declares no methods; AutonomyEngine3_5 offers its calculations as static methods.
 */
public interface AutonomyEngine {
}
