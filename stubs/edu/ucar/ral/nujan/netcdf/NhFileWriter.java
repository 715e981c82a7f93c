/*
 * Stand-in for Nujan (edu.ucar.ral.nujan.netcdf), a NetCDF writer that is not on Maven Central:
 * only the members Ruskin calls. The writing is handed on to edu.ucar:cdm's NetcdfFileWriter,
 * which writes NetCDF-3 files (netCDF-4/HDF5 would need the native library).
 */
package edu.ucar.ral.nujan.netcdf;

import java.io.File;
import java.io.IOException;

import ucar.nc2.NetcdfFileWriter;

/**
 * Writes one NetCDF file: first define the groups' dimensions, attributes and variables, then
 * {@link #endDefine()}, then write the variables' data, then {@link #close()}.
 */
public class NhFileWriter {

	/** Fail when the file exists. */
	public static final int OPT_NONE = 0;
	/** Replace an existing file. */
	public static final int OPT_OVERWRITE = 1;

	private final String path;
	final NetcdfFileWriter writer;
	private final NhGroup rootGroup;
	private boolean defining = true;
	private boolean closed;

	/**
	 * @param path the file to write
	 * @param optFlag {@link #OPT_OVERWRITE} to replace an existing file, {@link #OPT_NONE} to refuse
	 */
	public NhFileWriter(String path, int optFlag) throws NhException {
		this.path = path;
		File file = new File(path);
		if (file.exists()) {
			if (optFlag != OPT_OVERWRITE) {
				throw new NhException("File exists: " + path);
			}
			if (!file.delete()) {
				throw new NhException("Unable to replace " + path);
			}
		}
		try {
			this.writer = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, path);
		} catch (IOException e) {
			throw new NhException("Unable to create " + path + ": " + e.getMessage(), e);
		}
		this.rootGroup = new NhGroup(this, null);
	}

	public NhGroup getRootGroup() {
		return rootGroup;
	}

	public String getPath() {
		return path;
	}

	void checkDefining(String what) throws NhException {
		if (!defining) {
			throw new NhException("Can't " + what + " after endDefine");
		}
	}

	void checkWriting(String what) throws NhException {
		if (defining || closed) {
			throw new NhException("Can't " + what + (closed ? " after close" : " before endDefine"));
		}
	}

	/**
	 * Ends the definitions and creates the file; data can be written from now on.
	 */
	public void endDefine() throws NhException {
		checkDefining("end the definitions twice");
		try {
			writer.create();
		} catch (IOException e) {
			throw new NhException("Unable to create " + path + ": " + e.getMessage(), e);
		}
		defining = false;
	}

	/**
	 * Finishes the file; definitions not yet ended are ended first.
	 */
	public void close() throws NhException {
		if (closed) {
			return;
		}
		if (defining) {
			endDefine();
		}
		try {
			writer.close();
		} catch (IOException e) {
			throw new NhException("Unable to close " + path + ": " + e.getMessage(), e);
		} finally {
			closed = true;
		}
	}
}
