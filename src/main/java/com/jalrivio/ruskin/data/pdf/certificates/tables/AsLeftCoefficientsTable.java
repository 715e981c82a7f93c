/*
 * Coefficient table titled "As Left Coefficients" that follows each set of coefficient rows with
 * an empty spacer row and then a row listing the core head heights.
 */
package com.jalrivio.ruskin.data.pdf.certificates.tables;

import com.jalrivio.ruskin.data.pdf.Border;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class AsLeftCoefficientsTable extends CoreCoefficientsTable
{

	protected static final int LABEL_MAX_CHAR = 10;
	protected static final int COEFFICIENT_MAX_CHAR = 15;

	private final List<Double> coreHeadsInMillimeters;

	public AsLeftCoefficientsTable(final double coreHeadInMillimeters)
	{
		this(List.of(coreHeadInMillimeters));
	}

	public AsLeftCoefficientsTable(final List<Double> coreHeadsInMillimeters)
	{
		super(new float[]
				  {
					  LABEL_MAX_CHAR,
					  COEFFICIENT_MAX_CHAR
				  });

		// List.copyOf keeps a fixed snapshot, so later changes to the caller's list do not alter
		// the head row; it throws on a null list or a null element.
		this.coreHeadsInMillimeters = List.copyOf(coreHeadsInMillimeters);
	}

	@Override
	public void add(double[] coefficients)
	{
		super.add(coefficients);
		addHeadRow();
	}

	protected void addHeadRow()
	{
		addRow(Collections.nCopies(getNumberOfColumns(), ""));
		// Each head is formatted to one decimal in the default locale and joined with " / ", so
		// heads 100 and 250 give "100.0 / 250.0".
		addCells("Head (mm):", coreHeadsInMillimeters.stream()
			.map(headInMillimeters -> String.format("%.1f", headInMillimeters))
			.collect(Collectors.joining(" / ")));
	}

	@Override
	protected String getTableTitle()
	{
		/* Override needed by super class, FormattedPdfTable, during creation */
		return "As Left Coefficients";
	}

	@Override
	public Border getBorder()
	{
		return Border.FULL;
	}
}
