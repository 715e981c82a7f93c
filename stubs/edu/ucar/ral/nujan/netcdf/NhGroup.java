/*
 * Stand-in for Nujan (edu.ucar.ral.nujan.netcdf), a NetCDF writer that is not on Maven Central:
 * only the members Ruskin calls. The writing is handed on to edu.ucar:cdm's NetcdfFileWriter,
 * which writes NetCDF-3 files (netCDF-4/HDF5 would need the native library).
 */
package edu.ucar.ral.nujan.netcdf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ucar.nc2.Dimension;
import ucar.nc2.Group;
import ucar.nc2.Variable;

/**
 * A group of a file; NetCDF-3 has the root group only.
 */
public class NhGroup {

	private final NhFileWriter file;
	private final Group group;
	private final List<NhDimension> dimensions = new ArrayList<>();

	NhGroup(NhFileWriter file, Group group) {
		this.file = file;
		this.group = group;
	}

	/**
	 * Adds a dimension. A dimension of length 0 becomes the file's unlimited (record) dimension.
	 */
	public NhDimension addDimension(String name, int length) throws NhException {
		file.checkDefining("add dimension " + name);
		if (length < 0) {
			throw new NhException("Dimension " + name + " has a negative length");
		}
		Dimension dimension;
		try {
			dimension = length == 0 ? file.writer.addUnlimitedDimension(name)
					: file.writer.addDimension(group, name, length);
		} catch (IllegalArgumentException e) {
			throw new NhException("Unable to add dimension " + name + ": " + e.getMessage(), e);
		}
		NhDimension result = new NhDimension(name, length, dimension);
		dimensions.add(result);
		return result;
	}

	/**
	 * @return the dimensions, in the order they were added
	 */
	public NhDimension[] getDimensions() {
		return dimensions.toArray(new NhDimension[0]);
	}

	public void addAttribute(String name, int nhType, Object value) throws NhException {
		file.checkDefining("add attribute " + name);
		file.writer.addGroupAttribute(group, NhVariable.attribute(name, nhType, value));
	}

	/**
	 * Declares a variable.
	 *
	 * @param chunkLens Nujan's chunk sizes; NetCDF-3 does not chunk
	 * @param fillValue the value unwritten data reads as, or null for the type's default
	 * @param compressionLevel Nujan's compression; NetCDF-3 does not compress
	 */
	public NhVariable addVariable(String name, int nhType, NhDimension[] dims, int[] chunkLens, Object fillValue,
			int compressionLevel) throws NhException {
		file.checkDefining("add variable " + name);
		// Nujan writes netCDF-4 files and accepts string variables; this stub writes NetCDF-3, so
		// it throws instead.
		if (nhType == NhVariable.TP_STRING_VAR) {
			throw new NhException("Variable " + name + ": NetCDF-3 files hold no string variables");
		}
		NhDimension[] dimensionArray = dims == null ? new NhDimension[0] : dims;
		List<Dimension> shape = new ArrayList<>();
		for (NhDimension dimension : dimensionArray) {
			shape.add(dimension.dimension);
		}
		Variable variable;
		try {
			variable = file.writer.addVariable(group, name, NhVariable.dataType(nhType), shape);
		} catch (IllegalArgumentException e) {
			throw new NhException("Unable to add variable " + name + ": " + e.getMessage(), e);
		}
		if (variable == null) {
			throw new NhException("Unable to add variable " + name + " " + Arrays.toString(dimensionArray));
		}
		NhVariable result = new NhVariable(file, name, nhType, dimensionArray, variable);
		if (fillValue != null) {
			file.writer.addVariableAttribute(variable, NhVariable.attribute("_FillValue", nhType, fillValue));
		}
		return result;
	}
}
