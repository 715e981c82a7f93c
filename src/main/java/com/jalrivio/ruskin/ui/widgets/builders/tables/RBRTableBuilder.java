/*
 * Configures and creates an RBRTable with preset defaults (font, fill in both directions, extra
 * vertical space, visible header and lines) that later with calls can override, plus a list of
 * columns added only when build runs.
 */
package com.jalrivio.ruskin.ui.widgets.builders.tables;

import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.ui.widgets.RBRTable;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class RBRTableBuilder extends TableBuilder<RBRTableBuilder, RBRTable>{

	public static RBRTableBuilder getBuilder(Composite parent) {
		return new RBRTableBuilder(parent);
	}
	
	@Override
	protected RBRTableBuilder self() {
		return this;
	}

	/**
	 * Kept parallel to columnWidths: withColumn is the only place either list grows, so index i of
	 * both lists describes one column.
	 */
	private List<String> columnLabels = new ArrayList<>();
	private List<Integer> columnWidths = new ArrayList<>();
	
	private RBRTableBuilder(Composite parent) {
		super(parent, 67600);
		
		withFont(FontConstants.DEFAULT_UNICODE_FONT);
		withGrabExcessVerticalSpace(true);
		withHeaderVisible(true);
		withHorizontalAlignment(SWT.FILL);
		withLinesVisible(true);
		withVerticalAlignment(SWT.FILL);
	}
	
	@Override
	public RBRTable build() {
		RBRTable table = super.build(new RBRTable((Composite) parent, style));
		
		// Columns are added after super.build has applied the shared composite and table settings,
		// in the order withColumn was called.
		for (int i = 0; i < columnLabels.size(); i++) {
			table.addColumn(columnLabels.get(i), columnWidths.get(i));
		}
		
		return table;
	}
	
	public RBRTableBuilder withColumn(String label, int width) {
		columnLabels.add(label);
		columnWidths.add(width);
		
		return this;
	}
	
	public RBRTableBuilder withColumns(String[] columns, int width) {
		for (String columnTitle : columns) {
			withColumn(columnTitle, width);
		}
		
		return this;
	}
}
