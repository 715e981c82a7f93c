/*
 * Stand-in for Nujan (edu.ucar.ral.nujan.netcdf), a NetCDF writer that is not on Maven Central:
 * only the members Ruskin calls. The writing is handed on to edu.ucar:cdm's NetcdfFileWriter,
 * which writes NetCDF-3 files (netCDF-4/HDF5 would need the native library).
 */
package edu.ucar.ral.nujan.netcdf;

import java.io.IOException;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.MAMath;
import ucar.nc2.Attribute;
import ucar.nc2.Variable;

/**
 * A variable: declared with its type and dimensions while the file is being defined, given its
 * attributes then, and its data after {@link NhFileWriter#endDefine()}.
 */
public class NhVariable {

	public static final int TP_SBYTE = 1;
	public static final int TP_UBYTE = 2;
	public static final int TP_SHORT = 3;
	public static final int TP_INT = 4;
	public static final int TP_LONG = 5;
	public static final int TP_FLOAT = 6;
	public static final int TP_DOUBLE = 7;
	public static final int TP_CHAR = 8;
	public static final int TP_STRING_VAR = 9;

	private final NhFileWriter file;
	private final String name;
	private final int nhType;
	private final NhDimension[] dimensions;
	final Variable variable;

	NhVariable(NhFileWriter file, String name, int nhType, NhDimension[] dimensions, Variable variable) {
		this.file = file;
		this.name = name;
		this.nhType = nhType;
		this.dimensions = dimensions.clone();
		this.variable = variable;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return nhType;
	}

	public NhDimension[] getDimensions() {
		return dimensions.clone();
	}

	/**
	 * The NetCDF-3 type a Nujan type is stored as: 64-bit integers, which NetCDF-3 lacks, become
	 * doubles (exact up to 2^53).
	 */
	static DataType dataType(int nhType) throws NhException {
		switch (nhType) {
		case TP_SBYTE:
		// Nujan keeps unsigned bytes as their own type. Here both byte types become the signed
		// NetCDF-3 BYTE, so a variable's values above 127 read back negative.
		case TP_UBYTE:
			return DataType.BYTE;
		case TP_SHORT:
			return DataType.SHORT;
		case TP_INT:
			return DataType.INT;
		case TP_LONG:
		case TP_DOUBLE:
			return DataType.DOUBLE;
		case TP_FLOAT:
			return DataType.FLOAT;
		case TP_CHAR:
			return DataType.CHAR;
		case TP_STRING_VAR:
			return DataType.STRING;
		default:
			throw new NhException("Unknown Nujan type " + nhType);
		}
	}

	/**
	 * An attribute of the given Nujan type; numbers are stored in the type asked for.
	 */
	static Attribute attribute(String name, int nhType, Object value) throws NhException {
		if (value == null) {
			throw new NhException("Attribute " + name + " has no value");
		}
		if (nhType == TP_STRING_VAR || nhType == TP_CHAR) {
			return new Attribute(name, value.toString());
		}
		if (!(value instanceof Number)) {
			throw new NhException("Attribute " + name + " of numeric type " + nhType + " has the value " + value);
		}
		Number number = (Number) value;
		switch (dataType(nhType)) {
		case BYTE:
			return new Attribute(name, number.byteValue(), nhType == TP_UBYTE);
		case SHORT:
			return new Attribute(name, number.shortValue());
		case INT:
			return new Attribute(name, number.intValue());
		case FLOAT:
			return new Attribute(name, number.floatValue());
		default:
			return new Attribute(name, number.doubleValue());
		}
	}

	public void addAttribute(String attrName, int attrType, Object value) throws NhException {
		file.checkDefining("add attribute " + attrName + " to " + name);
		file.writer.addVariableAttribute(variable, attribute(attrName, attrType, value));
	}

	/**
	 * Writes data: a Java array (e.g. double[] for a one-dimensional double variable).
	 *
	 * @param startIxs where the data starts in each dimension; null for the start
	 */
	public void writeData(int[] startIxs, Object data) throws NhException {
		writeData(startIxs, data, false);
	}

	/**
	 * @param useLinear Nujan's choice of storage layout; NetCDF-3 has just one
	 */
	public void writeData(int[] startIxs, Object data, boolean useLinear) throws NhException {
		file.checkWriting("write " + name);
		if (data == null || !data.getClass().isArray()) {
			throw new NhException("Data for " + name + " must be an array");
		}
		int[] origin = startIxs == null ? new int[dimensions.length] : startIxs.clone();
		if (origin.length != dimensions.length) {
			throw new NhException("Start indexes for " + name + " must have " + dimensions.length + " values");
		}
		Array array = Array.factory(data);
		if (array.getRank() != dimensions.length) {
			throw new NhException("Data for " + name + " must have " + dimensions.length + " dimensions");
		}
		if (array.getDataType() != variable.getDataType()) {
			array = MAMath.convert(array, variable.getDataType());
		}
		try {
			file.writer.write(variable, origin, array);
		} catch (IOException | InvalidRangeException e) {
			throw new NhException("Unable to write " + name + ": " + e.getMessage(), e);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
