/*
 * Stand-in for Nujan (edu.ucar.ral.nujan.netcdf), a NetCDF writer that is not on Maven Central:
 * only the members Ruskin calls. The writing is handed on to edu.ucar:cdm's NetcdfFileWriter,
 * which writes NetCDF-3 files (netCDF-4/HDF5 would need the native library).
 */
package edu.ucar.ral.nujan.netcdf;

import ucar.nc2.Dimension;

/**
 * A dimension of a group.
 */
public class NhDimension {

	private final String name;
	private final int length;
	final Dimension dimension;

	NhDimension(String name, int length, Dimension dimension) {
		this.name = name;
		this.length = length;
		this.dimension = dimension;
	}

	public String getName() {
		return name;
	}

	public int getLength() {
		return length;
	}

	@Override
	public String toString() {
		return name + "(" + length + ")";
	}
}
