/*
 * Control command carrying a creep speed and distance as its two floats.
 */
package com.jalrivio.ruskin.winch;

public class SetCreepSpeedCommand extends ControlCommand {

    public SetCreepSpeedCommand(float speed, float distance) {
        super(SET_CREEP_SPEED_AND_DISTANCE, speed, distance);
    }

    public float getSpeed() {
        return getFloat1();
    }

    public float getDistance() {
        return getFloat2();
    }
}
