/*
 * Holds one candidate flat stretch of samples as start and end indices plus a variance, with a
 * three-line text form.
 */
package com.jalrivio.ruskin.data.plateaus;

public class Plateau {
	private int    start;
	private int    end;
	private double variance;

    public Plateau(int start, int end, double variance) {
        this.start = start;
        this.end = end;
        this.variance = variance;
    }

    public int getEnd() {
        return end;
    }

    public int getStart() {
        return start;
    }

    public double getVariance() {
        return variance;
    }

    /**
     * Only the bounds can change; variance has no setter, so after PlateauFactory moves a start,
     * the stored variance still describes the old span.
     */
    public void setEnd(int end) {
        this.end = end;
    }

    public void setStart(int start) {
        this.start = start;
    }

	@Override
    public String toString() {
        StringBuilder buf = new StringBuilder();

        buf.append("Start sample:       ").append(getStart()).append("\n");
        buf.append("Ending sample:      ").append(getEnd()).append("\n");
        buf.append("Plateau variance:  ").append(getVariance()).append("\n");

        return buf.toString();
    }
}
