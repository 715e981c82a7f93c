/*
 * A generic fluent builder for SWT tables that records optional table settings and selection
 * listeners, then applies them to a table after the CompositeBuilder settings. B is the concrete
 * builder type that every setter returns through self(), so subclass builders keep their own type
 * in call chains, and T is the table class built. The no-argument build creates a plain Table,
 * while subclasses pass their own table instance to build(T).
 */
package com.jalrivio.ruskin.ui.widgets.builders.tables;

import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * An extended {@link CompositeBuilder}, specific for building tables. 
 */
public class TableBuilder<B extends TableBuilder<B, T>, T extends Table> extends CompositeBuilder<B, T> {

	/**
	 * Create an instance of the table builder.
	 * @param parent The composite wherein the table will be built. 
	 * @return The builder.
	 */
	public static TableBuilder<?, ?> getBuilder(Composite parent) {
		return new TableBuilder<>(parent, SWT.NONE);
	}
	
	/**
	 * Each setting below is null until its with method is called; build skips null ones, so only
	 * the given values change the table's SWT defaults.
	 */
	private int[] columnOrder;
	
	private Color headerBackground;

	private Color headerForground;
	
	private Boolean headerVisible;

	private Integer itemCount;

	private Boolean linesVisible;

	private Integer selection;
	
	private List<SelectionListener> selectionListeners = new ArrayList<>();

	private TableColumn sortColumn;

	private Integer sortDirection;

	private Integer topIndex;

	protected TableBuilder(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	public T build() {
		// Builds a plain Table; subclasses tied to a Table subclass override this to supply their
		// own instance, as RBRTableBuilder does.
		return this.build((T) new Table((Composite) parent, style));
	}

	@Override
	public T build(T table) {
		// Composite-level settings are applied first, then the table-specific ones, and selection
		// listeners last, in the order they were added.
		super.build(table);

		Optional.ofNullable(columnOrder).ifPresent(table::setColumnOrder);
		Optional.ofNullable(headerBackground).ifPresent(table::setHeaderBackground);
		Optional.ofNullable(headerForground).ifPresent(table::setHeaderForeground);
		Optional.ofNullable(headerVisible).ifPresent(table::setHeaderVisible);
		Optional.ofNullable(itemCount).ifPresent(table::setItemCount);
		Optional.ofNullable(linesVisible).ifPresent(table::setLinesVisible);
		Optional.ofNullable(selection).ifPresent(table::setSelection);
		Optional.ofNullable(sortColumn).ifPresent(table::setSortColumn);
		Optional.ofNullable(sortDirection).ifPresent(table::setSortDirection);
		Optional.ofNullable(topIndex).ifPresent(table::setTopIndex);

		selectionListeners.forEach(table::addSelectionListener);
		
		return (T) table;
	}

	public B withColumnOrder(int[] columnOrder) {
		this.columnOrder = columnOrder;

		return self();
	}

	public B withHeaderBackground(Color headerBackground) {
		this.headerBackground = headerBackground;

		return self();
	}

	public B withHeaderForground(Color headerForground) {
		this.headerForground = headerForground;

		return self();
	}

	public B withHeaderVisible(boolean headerVisible) {
		this.headerVisible = headerVisible;

		return self();
	}

	public B withItemCount(int itemCount) {
		this.itemCount = itemCount;

		return self();
	}

	public B withLinesVisible(boolean linesVisible) {
		this.linesVisible = linesVisible;

		return self();
	}

	public B withSelection(int selection) {
		this.selection = selection;

		return self();
	}

	public B withSelectionListener(SelectionListener listener) {
		// A null listener is dropped here, so build never registers null.
		Optional.ofNullable(listener).ifPresent(selectionListeners::add);
		
		return self();
	}

	public B withSortColumn(TableColumn sortColumn) {
		this.sortColumn = sortColumn;

		return self();
	}

	public B withSortDirection(int sortDirection) {
		this.sortDirection = sortDirection;

		return self();
	}
}
