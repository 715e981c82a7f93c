/*
 * Stand-in for Nujan (edu.ucar.ral.nujan.netcdf), a NetCDF writer that is not on Maven Central:
 * only the members Ruskin calls. The writing is handed on to edu.ucar:cdm's NetcdfFileWriter,
 * which writes NetCDF-3 files (netCDF-4/HDF5 would need the native library).
 */
package edu.ucar.ral.nujan.netcdf;

/**
 * A NetCDF file could not be defined or written.
 */
public class NhException extends Exception {

	private static final long serialVersionUID = 1L;

	public NhException(String message) {
		super(message);
	}

	public NhException(String message, Throwable cause) {
		super(message, cause);
	}
}
