/*
 * Holds three independent number lists, two of doubles (c and x) and one of ints (n), which can be
 * built from arrays or lists and read back either as lists or as new primitive arrays. Both
 * constructors copy their input into new ArrayLists and treat a null argument as an empty list.
 * update() overwrites only those lists that the other instance has non-empty.
 */
package com.jalrivio.ruskin.data.factory.generation3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class EquationCoefficients {
	
	private List<Double>	c;
	private List<Double>	x;
	private List<Integer>	n;
	
	public EquationCoefficients(final double[] c, final double[] x, final int[] n) {
		
		this.c = new ArrayList<>();
		if(c != null) {
			this.c.addAll(Arrays.stream(c).boxed().collect(Collectors.toList()));
		}
		
		this.x = new ArrayList<>();
		if(x != null) {
			this.x.addAll(Arrays.stream(x).boxed().collect(Collectors.toList()));
		}
		
		this.n = new ArrayList<>();
		if(n != null) {
			this.n.addAll(IntStream.of(n).boxed().collect(Collectors.toList()));
		}
	}
	
	public EquationCoefficients(final List<Double> c, final List<Double> x, final List<Integer> n) {
		
		this.c = new ArrayList<>();
		if(c != null) {
			this.c.addAll(c);
		}
		
		this.x = new ArrayList<>();
		if(x != null) {
			this.x.addAll(x);
		}
		
		this.n = new ArrayList<>();
		if(n != null) {
			this.n.addAll(n);
		}
	}

	/**
	 * Returns the internal list itself, not a copy, so changes made through it alter this object;
	 * the same holds for getN() and getX().
	 */
	public List<Double> getC() {
		return this.c;
	}

	public double[] getCArray() {
		return this.c.stream().mapToDouble(Double::doubleValue).toArray();
	}

	public List<Integer> getN() {
		return this.n;
	}

	public int[] getNArray() {
		return this.n.stream().mapToInt(Integer::intValue).toArray();
	}

	public List<Double> getX() {
		return this.x;
	}

	public double[] getXArray() {
		return this.x.stream().mapToDouble(Double::doubleValue).toArray();
	}
	
	public boolean hasC() {
		return !this.c.isEmpty();
	}
	
	public boolean hasN() {
		return !this.n.isEmpty();
	}
	
	public boolean hasX() {
		return !this.x.isEmpty();
	}
	
	/**
	 * A non-empty list in update is taken by reference, so afterwards both objects share that
	 * list. An empty list leaves this object's value unchanged, so update() can never clear a
	 * list.
	 */
	public void update(final EquationCoefficients update) {
		
		if(update == null) {
			return;
		}
		
		if(update.hasC()) {
			this.c = update.getC();
		}
		
		if(update.hasX()) {
			this.x = update.getX();
		}
		
		if(update.hasN()) {
			this.n = update.getN();
		}
	}
}
