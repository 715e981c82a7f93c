/*
 * Plain holder for a schedule's id, gate and mode, with id defaulting to -1 and gate to "none".
 * setGate maps null to "none", while the constructor and setMode store values as given, null
 * included.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes;

public class Schedule {

    private int id = -1;
    private String gate = "none";
    protected String mode = null;


    public Schedule() {}

    public Schedule(int id, String gate, String mode) {
        this.id = id;
        this.gate = gate;
        this.mode = mode;
    }

    public String getGate() {
        return gate;
    }

    public int getId() {
        return id;
    }

    public String getMode() {
        return mode;
    }

    public void setGate(String gate) {
        this.gate = gate == null ? "none" : gate;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
}
