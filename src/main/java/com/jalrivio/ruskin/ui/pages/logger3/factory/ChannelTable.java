package com.jalrivio.ruskin.ui.pages.logger3.factory;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.logger2.ChannelStatus;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelType;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.ImageButtonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * 
 * ChannelTable is responsible for creating, maintaining, and updating the configured modules
 * table.
 * 
 */
public class ChannelTable {

	private final Logger LOG = Logger.getLogger(ChannelTable.class);

	// ICONS - UP, DOWN, TOP, BOTTOM
	private static Image TOP_ICON = Activator.getDefault().getImageRegistry()
			.get("icons/factory/top_arrow_16.png");

	private static Image UP_ICON = Activator.getDefault().getImageRegistry()
			.get("icons/factory/up_arrow_16.png");

	private static Image DOWN_ICON = Activator.getDefault().getImageRegistry()
			.get("icons/factory/down_arrow_16.png");

	private static Image BOTTOM_ICON = Activator.getDefault().getImageRegistry()
			.get("icons/factory/bottom_arrow_16.png");

	// MODULE TABLE COLUMN LABELS
	private static final String INDEX_PROPERTY = "#";

	private static final String MODULE_PROPERTY = "Module";

	private static final String TYPE_PROPERTY = "Type";

	private static final String NAME_PROPERTY = "Channel name";

	private static final String VISIBILITY_PROPERTY = "Visibility";

	private static final String EMPTY_STRING = "";

	// COLORS
	private final Color GRAY = Display.getDefault().getSystemColor(SWT.COLOR_GRAY);

	private final Composite parent;
	private TableViewer channelTableViewer;

	// table column widths
	private final int[] macColumnWidths = {70, 50, 110, 240, 80};
	private final int[] windowsColumnWidths = {70, 55, 110, 220, 80};

	// objects used to maintain the module table
	protected Table table;
	protected final L2FactoryModel instrument;
	protected final InstrumentTab factoryTab;
	protected Button topButton, upButton, downButton, bottomButton;

	// the set of configured modules
	private AbstractFEModule[] tableContent;

	private ComboBoxViewerCellEditor channelNameComboBox;

	private ComboBoxViewerCellEditor channelVisibilityComboBox;

	protected TableOrderingButtonListener tableOrderingButtonListener =
			new TableOrderingButtonListener();

	/**
	 * Creates the channel table and its controls inside the given parent.
	 */
	public ChannelTable(Composite parent, L2FactoryModel instrument, InstrumentTab factoryTab) {
		this.instrument = instrument;
		this.parent = parent;
		this.factoryTab = factoryTab;
		buildControls();
	}

	/**
	 * This method associates the table body with a set of ComboBoxViewerCellEditors which enable the
	 * user to alter value(s)
	 */
	private void attachCellEditors(final TableViewer viewer, Composite parent) {
		// Create the cell editors
		viewer.setCellModifier(new ICellModifier() {
			@Override
			public boolean canModify(Object element, String property) {
				if (element == null || property == null) {
					return false;
				}

				if (instrument.getConfiguration() != null || instrument.isAutoConfigured()) {
					return false;
				}

				// return false and don't allow cell editing if the module has an address of 240
				// or above
				if (property.equals(NAME_PROPERTY)) {
					// Modules at address 240 or above cannot have their channel name edited.
					if (((AbstractFEModule) element).getAddress() >= 240) {
						return false;
					}

					L2ChannelKeyEnum[] supportedChannels =
							((AbstractFEModule) element).getSupportedChannels(
									instrument.getDescription().getFirmwareVersion(),
									instrument.getDescription().getFirmwareType());
					// if the key is Unknown, set the new channel key to the first supported channel
					// key
					if (((AbstractFEModule) element).getChannel().getChannel()
							.equals(L2ChannelKeyEnum.UNKNOWN)) {
						((AbstractFEModule) element).setChannel(
								new L2FactoryChannel(supportedChannels[0].getKey()));
					}
					// if there is only one option, do not allow the editor to pop up and set the
					// value, just return false
					if (supportedChannels.length > 1) {
						String[] supportedChannelNames = new String[supportedChannels.length];
						for (int i = 0; i < supportedChannelNames.length; i++) {
							supportedChannelNames[i] =
									supportedChannels[i].getFactoryChannelOptionName();
						}
						// sort channel names alphabetically
						Arrays.sort(supportedChannelNames);

						channelNameComboBox.setInput(supportedChannelNames);
						return true;
					}
					return false;
				} else if (property.equals(INDEX_PROPERTY) || //
						property.equals(MODULE_PROPERTY) || //
						property.equals(TYPE_PROPERTY)) {
					return false;
				} else if (property.equals(VISIBILITY_PROPERTY)
						&& !instrument.isCapableChannelStatus()) {
					return false;
				}
				return true;
			}

			@Override
			public Object getValue(Object element, String property) {
				if (element == null || property == null) {
					return EMPTY_STRING;
				} else {
					if (property.equals(NAME_PROPERTY)) {
						return ((AbstractFEModule) element).getChannel().getChannel()
								.getFactoryChannelOptionName();
					} else if (property.equals(INDEX_PROPERTY)) {
						return Integer.toString(
								((AbstractFEModule) element).getChannel().getIndex());
					} else if (property.equals(VISIBILITY_PROPERTY)) {
						return ((AbstractFEModule) element).getChannel()
								.getFactoryLoggerStatusString();
					} else {
						return EMPTY_STRING;
					}
				}
			}

			@Override
			public void modify(Object element, String property, Object value) {
				if (value == null || element == null || property == null) {
					return;
				} else {
					// The modifier receives the TableItem rather than the module, so the module is
					// read from the item data.
					TableItem tableItem = (TableItem) element;
					AbstractFEModule data = (AbstractFEModule) tableItem.getData();

					// store old channel key info needed for Rinko type switches
					L2FactoryChannel oldChannel = data.getChannel();

					// user is modifying the Name channels
					if (property.equals(NAME_PROPERTY)) {
						L2ChannelKeyEnum[] supportedChannels = data.getSupportedChannels(
								instrument.getDescription().getFirmwareVersion(),
								instrument.getDescription().getFirmwareType());
						for (int i = 0; i < supportedChannels.length; i++) {
							String channelname =
									supportedChannels[i].getFactoryChannelOptionName();
							// Entries are matched by display name, so two supported keys that
							// share an option name would both match.
							if (channelname.equals(value.toString())) {
								// if the channel being modified is the same as the one selected,
								// the user cancelled out of the combobox selection and nothing
								// needs to change
								if (!data.getChannel().getChannel().equals(supportedChannels[i])) {

									// When a module leaves TEMPERATURE_RINKO, the first DO rinko
									// module found switches to the variant that uses RBR
									// temperature. It takes the index and enabled state of the
									// channel being replaced.
									if (data.getChannel().getChannel()
											.equals(L2ChannelKeyEnum.TEMPERATURE_RINKO)) {

										// Need to switch temperature channel that depends on the
										// do rinko and visa versa
										//
										// get the list of modules
										TableItem[] items = table.getItems();
										// search for the correct modules to do the switch
										for (TableItem item : items) {
											AbstractFEModule module =
													(AbstractFEModule) item.getData();
											if (module.getChannel().getChannel()
													.equals(L2ChannelKeyEnum.DISSOLVED_O2_RINKO)) {
												module.setChannel(new L2FactoryChannel(
														L2ChannelKeyEnum.DISSOLVED_O2_RINKO_RBR_TEMP
																.getKey()));
												module.getChannel()
														.setIndex(oldChannel.getIndex());
												module.getChannel()
														.setIsEnabled(oldChannel.isEnabled());
												viewer.refresh(module);
												break;
											} else if (module.getChannel().getChannel().equals(
													L2ChannelKeyEnum.DISSOLVED_O2_RINKO_B)) {
												module.setChannel(new L2FactoryChannel(
														L2ChannelKeyEnum.DISSOLVED_O2_RINKO_B_RBRT
																.getKey()));
												module.getChannel()
														.setIndex(oldChannel.getIndex());
												module.getChannel()
														.setIsEnabled(oldChannel.isEnabled());
												viewer.refresh(module);
												break;
											}
										}
									} else if (supportedChannels[i]
											.equals(L2ChannelKeyEnum.DISSOLVED_O2_RINKO_RBR_TEMP)) {
										// if a temperature rinko channel exists, use the plain
										// do rinko channel instead
										TableItem[] items = table.getItems();
										for (TableItem item : items) {
											AbstractFEModule module =
													(AbstractFEModule) item.getData();
											if (module.getChannel().getChannel()
													.equals(L2ChannelKeyEnum.TEMPERATURE_RINKO)) {
												supportedChannels[i] =
														L2ChannelKeyEnum.DISSOLVED_O2_RINKO;
												break;
											}
										}
									} else if (supportedChannels[i]
											.equals(L2ChannelKeyEnum.DISSOLVED_O2_RINKO_B_RBRT)) {
										// if a temperature rinko channel exists, use the plain
										// do rinko B channel instead
										TableItem[] items = table.getItems();
										for (TableItem item : items) {
											AbstractFEModule module =
													(AbstractFEModule) item.getData();
											if (module.getChannel().getChannel()
													.equals(L2ChannelKeyEnum.TEMPERATURE_RINKO)) {
												supportedChannels[i] =
														L2ChannelKeyEnum.DISSOLVED_O2_RINKO_B;
												break;
											}
										}
									} else if (supportedChannels[i]
											.equals(L2ChannelKeyEnum.TEMPERATURE_RINKO)) {
										// The temperature rinko takes the place of the do rinko
										// temp
										// so need to do a switch

										// get the list of modules
										TableItem[] items = table.getItems();

										// search for the correct modules to do the switch
										for (TableItem item : items) {
											AbstractFEModule module =
													(AbstractFEModule) item.getData();
											if (module.getChannel().getChannel().equals(
													L2ChannelKeyEnum.DISSOLVED_O2_RINKO_RBR_TEMP)) {
												module.setChannel(new L2FactoryChannel(
														L2ChannelKeyEnum.DISSOLVED_O2_RINKO
																.getKey()));
												module.getChannel()
														.setIndex(oldChannel.getIndex());
												module.getChannel()
														.setIsEnabled(oldChannel.isEnabled());
												viewer.refresh(module);
												break;
											}
										}
									}

									// swap out the channel and keep the old indexes
									// keep the index and visible status
									L2FactoryChannel old = data.getChannel();

									// A new channel object replaces the old one, so the index and
									// enabled state are copied across by hand.
									data.setChannel(new L2FactoryChannel(
											supportedChannels[i].getKey()));

									data.getChannel().setIndex(old.getIndex());
									data.getChannel().setIsEnabled(old.isEnabled());
								}
							}
						}
					} else if (property.equals(VISIBILITY_PROPERTY)) {
						data.getChannel().setStatusVisible(ChannelStatus.isVisible(value.toString()));
					}
					// then refresh this value
					instrument.setSelectedModule(
							tableContent[table.getSelectionIndex()]);
					factoryTab.updateLoggerType();
					factoryTab.updateModuleProperties();
					viewer.refresh(data);
					notifyInstrumentChangeListeners();
				}
			}
		});

		channelNameComboBox = new ComboBoxViewerCellEditor(parent, SWT.READ_ONLY);
		channelNameComboBox.setContentProvider(new ArrayContentProvider());
		channelNameComboBox.setLabelProvider(new LabelProvider());

		channelVisibilityComboBox = new ComboBoxViewerCellEditor(parent, SWT.READ_ONLY);
		channelVisibilityComboBox.setContentProvider(new ArrayContentProvider());
		channelVisibilityComboBox.setLabelProvider(new LabelProvider());
		channelVisibilityComboBox.setInput(ChannelStatus.getFactoryVisibilityOptions());

		// Only the name and visibility columns, 3 and 4, have editors; the other slots stay null.
		// The order of the properties below must match the column order.
		CellEditor[] editors = new CellEditor[5];
		editors[3] = channelNameComboBox;
		editors[4] = channelVisibilityComboBox;
		viewer.setCellEditors(editors);
		viewer.setColumnProperties(new String[] {INDEX_PROPERTY, MODULE_PROPERTY, TYPE_PROPERTY,
				NAME_PROPERTY, VISIBILITY_PROPERTY});
	}

	/**
	 * The content provider class is responsible for providing objects to the viewer. In this case,
	 * we simply return the module array we populated above.
	 */
	private void attachContentProvider(TableViewer viewer) {
		viewer.setContentProvider(new IStructuredContentProvider() {
			@Override
			public void dispose() {}

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}

			@Override
			public Object[] getElements(Object inputElement) {
				// The input is always the AbstractFEModule array passed to setInput.
				return (Object[]) inputElement;
			}
		});
	}

	/**
	 * The label provider converts each AbstractFEModule object into a displayable form (each table
	 * column)
	 */
	private void attachLabelProvider(TableViewer viewer) {
		viewer.setLabelProvider(new ITableLabelProvider() {
			@Override
			public void removeListener(ILabelProviderListener lpl) {}

			@Override
			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			@Override
			public void dispose() {}

			@Override
			public void addListener(ILabelProviderListener listener) {}

			@Override
			public String getColumnText(Object element, int columnIndex) {
				if (element == null) {
					return EMPTY_STRING;
				}

				AbstractFEModule module = (AbstractFEModule) element;

				switch (columnIndex) {
					case 0:
						int index = module.getChannel().getIndex();
						// Disabled channels carry index -1, and 0 is treated the same way; both
						// are shown as a dash.
						return (index < 1) ? "-" : Integer.toString(index);
					case 1:
						return String.valueOf(module.getAddress());
					case 2:
						return module.getType().getTypeString();
					case 3:
						L2FactoryChannel channel = module.getChannel();
						if (channel.isStatisticsChannel()) {
							return channel.getName();
						} else {
							return channel.getChannel().getFactoryChannelOptionName();
						}
					case 4:
						return module.getChannel().getFactoryLoggerStatusString();
					default:
						return String.format("Invalid column: %d", columnIndex);
				}
			}

			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				return null;
			}
		});
	}

	/**
	 * The structured viewer wraps a SWT table. Lays out the given SWT table and its columns and
	 * creates the structured viewer for it.
	 * 
	 * @return the viewer wrapping the table
	 */
	private TableViewer buildAndLayoutTable(Table table) {
		TableViewer tableViewer = new TableViewer(table);

		// Layout the table... SWT.FILL allows it to participate in auto-layout
		GridData tableGD = new GridData(SWT.FILL, SWT.FILL, false, true);
		table.setLayoutData(tableGD);

		// create the different columns
		TableColumn column = new TableColumn(table, SWT.CENTER);
		column.setText(INDEX_PROPERTY);
		column.setWidth(isWindows() ? windowsColumnWidths[0] : macColumnWidths[0]);

		column = new TableColumn(table, SWT.CENTER);
		column.setText(MODULE_PROPERTY);
		column.setWidth(isWindows() ? windowsColumnWidths[1] : macColumnWidths[1]);

		column = new TableColumn(table, SWT.CENTER);
		column.setText(TYPE_PROPERTY);
		column.setWidth(isWindows() ? windowsColumnWidths[2] : macColumnWidths[2]);
		column.setAlignment(SWT.LEFT);

		column = new TableColumn(table, SWT.CENTER);
		column.setText(NAME_PROPERTY);
		column.setWidth(isWindows() ? windowsColumnWidths[3] : macColumnWidths[3]);
		column.setAlignment(SWT.LEFT);

		column = new TableColumn(table, SWT.CENTER);
		column.setText(VISIBILITY_PROPERTY);
		column.setWidth(isWindows() ? windowsColumnWidths[4] : macColumnWidths[4]);

		// Make lines and header visible
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		return tableViewer;
	}

	/**
	 * Builds the controls (buttons and table) on the Channel Page.
	 * 
	 * Listeners for the buttons and the table are attached here.
	 */
	private void buildControls() {

		// Set up the composite to hold the table/buttons
		Composite composite = CompositeBuilder.getBuilder(parent).withNumColumns(2)
				.withMarginHeight(0).withMarginWidth(0)
				.withGD(new GridData(SWT.FILL, SWT.FILL, false, false)).withHeightHint(200).build();

		table = new Table(composite, SWT.CHECK | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.BORDER);

		Composite buttonComp = CompositeBuilder.getBuilder(composite).withNumColumns(1)
				.withMarginHeight(0).withMarginWidth(0)
				.withGD(new GridData(SWT.FILL, SWT.FILL, false, false)).build();

		GridData imageGD = new GridData(SWT.LEFT, SWT.TOP, false, false);
		topButton = ImageButtonBuilder.getBuilder(buttonComp).withImage(TOP_ICON)
				.withSelectionListener(tableOrderingButtonListener).withGD(imageGD).build();
		upButton = ImageButtonBuilder.getBuilder(buttonComp).withImage(UP_ICON)
				.withSelectionListener(tableOrderingButtonListener).withGD(imageGD).build();
		downButton = ImageButtonBuilder.getBuilder(buttonComp).withImage(DOWN_ICON)
				.withSelectionListener(tableOrderingButtonListener).withGD(imageGD).build();
		bottomButton = ImageButtonBuilder.getBuilder(buttonComp).withImage(BOTTOM_ICON)
				.withSelectionListener(tableOrderingButtonListener).withGD(imageGD).build();

		// set up the table viewer with its content and label providers
		channelTableViewer = buildAndLayoutTable(table);
		attachContentProvider(channelTableViewer);
		attachLabelProvider(channelTableViewer);

		// Adding editors to our table so we can modify
		attachCellEditors(channelTableViewer, table);

		// creating the modules table from the scratch
		createTable();

		// selection event handler that occurs when the user switches modules
		table.addListener(SWT.Selection, (SafeSwtEventListener) event -> {
			if (event.detail == SWT.CHECK) {
				TableItem row = (TableItem) event.item;
				AbstractFEModule element = (AbstractFEModule) row.getData();

				// auto configuration check
				deviceAutoConfigurationCheck(row, element);

				// just return if the check state already matches the channel state
				if ((element.getChannel().isEnabled() && row.getChecked())
						|| (!element.getChannel().isEnabled() && !row.getChecked())) {
					return;
				}

				// update the module visibility properties based on if it is checked
				element.getChannel().setIsEnabled(row.getChecked());

				// then select the row that was changed
				table.setSelection(row);

				// update the selected row's appearance;
				boolean enabled = element.getChannel().isEnabled();
				boolean performAction = false;
				int index = 0;

				// and the indexes of other visible rows.
				for (AbstractFEModule module : tableContent) {
					if (module.equals(element)) {
						// update this item first
						performAction = true;
						if (enabled) {
							module.getChannel().setIndex(index + 1);
						} else {
							module.getChannel().setIndex(-1);
						}
					} else if (performAction) {
						if (enabled) {
							if (module.getChannel().getIndex() != -1) {
								module.getChannel().setIndex(module.getChannel().getIndex() + 1);
							}
						} else {
							if (module.getChannel().getIndex() != -1) {
								module.getChannel().setIndex(module.getChannel().getIndex() - 1);
							}
						}
					} else {
						if (module.getChannel().getIndex() != -1) {
							// Remembers the highest index above the changed row so it can take the
							// next number.
							index = module.getChannel().getIndex();
						}
					}
				}

				// check if advanced channels are still valid
				checkForDependentChannels();

				for (TableItem item : channelTableViewer.getTable().getItems()) {
					updateRowSelection(item);
				}
				factoryTab.updateLoggerType();
			}

			instrument.setConfiguredModules(tableContent);

			// update the button states for the selected modules
			updateControls();

			// update the selected module
			instrument.setSelectedModule(
					tableContent[table.getSelectionIndex()]);
			factoryTab.updateModuleProperties();
		});

		// mouse move handler that shows the channel key as a tooltip over the channel name column
		table.addListener(SWT.MouseMove, (SafeSwtEventListener) event -> {
			Point pt = new Point(event.x, event.y);
			TableItem item = table.getItem(pt);
			if (item == null) {
				table.setToolTipText(null);
				return;
			}

			// grab the module data
			AbstractFEModule module = (AbstractFEModule) item.getData();

			// get cell and display tooltip as appropriate
			if (channelTableViewer.getCell(pt) != null) {

				// show the channel key as the tooltip for the channel name combo box
				if (channelTableViewer.getCell(pt).getColumnIndex() == 3) {
					table.setToolTipText(module.getChannel().getChannel().getKey());
				} else {
					table.setToolTipText(null);
				}
			} else {
				table.setToolTipText(null);
			}
		});

		// set up the button states on table layout creation
		updateControls();
	}

	/**
	 * Checks to see if advanced channels are still active through their dependencies. This
	 * typically should only happen if a module is disabled.
	 * 
	 * <b>If conductivity is not enabled and salinity is, disable it <br />
	 * If pressure is not enabled and depth is, disable it <br />
	 * If conductivity is not enabled and specific conductivity is, disable it <br />
	 * If conductivity is not enabled and speed of sound is, disable it <br />
	 * </b>
	 */
	protected void checkForDependentChannels() {
		boolean hasConductivity = false;
		boolean hasPressure = false;
		boolean hasBPRPressurePeriod = false;
		boolean hasBPRTemperaturePeriod = false;
		boolean hasBPRDerivedPressure = false;

		// The first pass only records which base channels, and the derived BPR pressure, are
		// enabled. The second pass disables derived channels whose source is gone. The channel
		// indexes are then renumbered, since some channels may have been turned off.
		for (TableItem row : channelTableViewer.getTable().getItems()) {
			AbstractFEModule data = (AbstractFEModule) row.getData();
			L2ChannelType type = new L2ChannelType(data.getChannel().getChannel());
			if (type.isDerived()) {
				// among derived channels only the derived BPR pressure is tracked
				if (type.isDerivedBPRPressureChannel()) {
					// if this channel is enabled, set the flag to true
					if (data.getChannel().isEnabled()) {
						hasBPRDerivedPressure = true;
					}
				}
				// these are the base channels so we need to check to see if they are enabled
			} else if (type.isConductivityChannel()) {
				// if this channel is enabled, set the flag to true
				if (data.getChannel().isEnabled()) {
					hasConductivity = true;
				}
			} else if (type.isPressureChannel()) {
				// if this channel is enabled, set the flag to true
				if (data.getChannel().isEnabled()) {
					hasPressure = true;
				}
			} else if (type.isBPRPressurePeriodChannel()) {
				// if this channel is enabled, set the flag to true
				if (data.getChannel().isEnabled()) {
					hasBPRPressurePeriod = true;
				}
			} else if (type.isBPRTemperaturePeriodChannel()) {
				// if this channel is enabled, set the flag to true
				if (data.getChannel().isEnabled()) {
					hasBPRTemperaturePeriod = true;
				}
			}
		}

		for (TableItem row : channelTableViewer.getTable().getItems()) {
			AbstractFEModule data = (AbstractFEModule) row.getData();
			L2ChannelType type = new L2ChannelType(data.getChannel().getChannel());
			if (type.isDerived()) {
				if (data.getChannel().isEnabled()) {
					if (type.isSalinityChannel()) {
						data.getChannel().setIsEnabled(hasConductivity);
					} else if (type.isDepthChannel()) {
						// turn depth off if both pressure and derived BPR pressure return false
						data.getChannel().setIsEnabled(hasPressure || hasBPRDerivedPressure);
					} else if (type.isPressureChannel()) {
						// if this is a derived pressure channel
						if (type.isDerivedBPRPressureChannel()) {
							// check for the dependant channels
							data.getChannel()
									.setIsEnabled(hasBPRPressurePeriod && hasBPRTemperaturePeriod);
						} else {
							// turn pressure off if both pressure and derived BPR pressure return
							// false
							data.getChannel().setIsEnabled(hasPressure || hasBPRDerivedPressure);
						}
					} else if (type.isSpeedOfSoundChannel()) {
						data.getChannel().setIsEnabled(hasConductivity);
					} else if (type.isSpecificConductivityChannel()) {
						data.getChannel().setIsEnabled(hasConductivity);
					} else if (type.isDerivedBPRPressureChannel()) {
						data.getChannel().setIsEnabled(hasBPRPressurePeriod
								&& hasBPRTemperaturePeriod);
					} else if (type.isDerivedBPRTemperatureChannel()) {
						data.getChannel().setIsEnabled(hasBPRTemperaturePeriod);
					}
				}
			}
		}
		updateChannelIndex();
	}

	/**
	 * Starts the background thread that populates the module table.
	 */
	public void createTable() {
		new ModuleInterrogationThread().start();
	}

	public class ModuleInterrogationThread extends Thread {

		private final Logger LOG = Logger.getLogger(ModuleInterrogationThread.class);

		Integer moduleAddress;

		List<AbstractFEModule> moduleList;

		/**
		 * Filters out modules carrying conductivity-derived channels (salinity, specific
		 * conductivity and speed of sound).
		 */
		private List<AbstractFEModule> filterConductivityDerivedChannels(
				List<AbstractFEModule> modules) {

			return new ArrayList<>(
					modules.stream().filter(m -> m.getChannel() != null) //
							.filter(m -> !m.hasSalinityChannel()) //
							.filter(m -> !m.hasSpecificConductivityChannel()) //
							.filter(m -> !m.hasSpeedOfSoundChannel()) //
							.collect(Collectors.toList()) //
			);
		}

		private boolean isConductivityChannelPresent(List<AbstractFEModule> modules) {
			return modules.stream() //
					.filter(m -> m.getChannel() != null) //
					.anyMatch(m -> m.hasConductivityChannel()); //
		}


		/**
		 * Establish the table from the scratch.
		 * <p>
		 * The source for it is either the already set up module list of the instrument or the list
		 * of interrogated modules, which is polled while the interrogation is running.
		 * <p>
		 * If no conductivity channel is present, modules with conductivity-derived channels are
		 * filtered out.
		 */
		@Override
		public void run() {

			// If the modules are already set up, they are shown once on the UI thread and no
			// polling takes place.
			if (instrument.hasSetupHWModules()) {

				tableContent = instrument.getConfiguredModules();

				Display.getDefault().asyncExec(() -> {
					if (table.isDisposed()) {
						return;
					}

					channelTableViewer.setInput(tableContent);

					// update all the table settings
					for (TableItem item : channelTableViewer.getTable().getItems()) {
						updateRowSelection(item);
					}

					table.select(0);
					updateControls();
					channelTableViewer.refresh();

					factoryTab.finishPopulate();
				});
				return;
			}

			// Polls every 200 ms while the modules are being interrogated. Each pass repaints the
			// table from the current list and stops early if the table has been disposed.
			while (instrument.isInterrogatingFEModules() && !table.isDisposed()) {
				moduleAddress = instrument.getCurrentInterrogationAddress();

				moduleList = instrument.getChannelModuleList();
				setupTable(moduleList, true);

				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					LOG.error(e.getMessage());
				}
			}

			moduleList = instrument.getChannelModuleList();

			setupTable(moduleList, false);
			instrument.syncSalesforceInfoWithInterrogatedModules();
			tableContent = instrument.getConfiguredModules();
			
			// duplicate the interrogation results
			AbstractFEModule[] hwModules = new AbstractFEModule[tableContent.length];
			for (int i = 0; i < hwModules.length; i++) {
				hwModules[i] = (AbstractFEModule) tableContent[i].clone();
				if (!hwModules[i].equals(tableContent[i])) LOG.error("HOW DOES IT NOT EQUAL");
			}
			instrument.setInterrogatedModules(hwModules);
			// Indexes follow the array position, so disabled rows leave gaps. For example,
			// enabled, disabled, enabled gives indexes 1 and 3.
			setupIndex();
			instrument.setConfiguredModules(tableContent);
			tableContent = instrument.getConfiguredModules();
			
			// release the interrogated module list
			moduleList = null;
		}

		/*
		 * Assigns each enabled channel an index based on its position in the table
		 */
		private void setupIndex() {
			
			// if enabled, drop the enabled channels in incrementally
			for (int i = 0; i < tableContent.length; i++) {
				if (tableContent[i].getChannel().isEnabled()) {
					tableContent[i].getChannel().setIndex(i + 1);
				}
			}
		}

		private void setupTable(List<AbstractFEModule> modules, boolean isInterrogating) {

			if (modules != null) {

				// The table is only rebuilt when the module count changes, so an unchanged count
				// keeps the clones and edits already made.
				if ((tableContent == null) || (tableContent.length != modules.size())) {

					// Salinity, specific conductivity and speed of sound modules are dropped when
					// no conductivity channel is present.
					List<AbstractFEModule> modulesList = isConductivityChannelPresent(modules)
							? modules : filterConductivityDerivedChannels(modules);

					tableContent = new AbstractFEModule[modulesList.size()];
					for (int i = 0; i < modulesList.size(); i++) {
						tableContent[i] = (AbstractFEModule) modulesList.get(i).clone();
					}
				}
			} else {
				tableContent = new AbstractFEModule[0];
			}

			sortModules();

			Display.getDefault().asyncExec(() -> {
				if (table.isDisposed()) {
					return;
				}

				// Nothing is repainted while logging is enabled on the factory page.
				if (factoryTab.getFactoryPage().isLoggingEnabled()) {
					return;
				}

				if (isInterrogating) {
					factoryTab.getFactoryPage().messageLabel
							.setText(String.format("Interrogating FE...%d", moduleAddress));
				}

				channelTableViewer.setInput(tableContent);

				// update all the table settings
				for (TableItem item : channelTableViewer.getTable().getItems()) {
					updateRowSelection(item);
				}

				// select the first row
				table.select(0);

				// An empty table leaves the selection at -1, so the selected module is not set in
				// that case.
				if (table.getSelectionIndex() >= 0) {
					instrument.setSelectedModule(tableContent[table.getSelectionIndex()]);
				}

				channelTableViewer.refresh();
			});
		}

	}

	/**
	 * Restores the table content from the interrogated hardware modules and shows it in the table
	 * view.
	 */
	public void revertTable() {
		
		AbstractFEModule[] hwModules = instrument.getInterrogatedModules();
		tableContent = new AbstractFEModule[hwModules.length];
		// Copies each module and its channel, so later edits leave the interrogated snapshot as
		// it was.
		for (int i = 0; i < hwModules.length; i++) {
			tableContent[i] = hwModules[i].copy();
		}
		instrument.setConfiguredModules(tableContent);

		Display.getDefault().asyncExec(() -> {
			if (table.isDisposed()) {
				return;
			}

			sortModules();

			channelTableViewer.setInput(tableContent);

			// update all the table settings
			for (TableItem item : channelTableViewer.getTable().getItems()) {
				updateRowSelection(item);
			}

			// select the first row
			table.select(0);

			updateControls();
			channelTableViewer.refresh();

			factoryTab.finishPopulate();
		});
	}
	
	/**
	 * Sorts module list array to make enabled and ordered channels before the disabled ones, and
	 * then sorts them by index order (channel order).
	 */
	private void sortModules() {

		// Bubble sort: enabled rows rise above disabled ones, and among enabled rows a lower index
		// rises above a higher one. The inner loop always starts at 1, so each outer pass rescans
		// the whole array.
		for (int i = 0; i < tableContent.length - 1; i++) {

			for (int j = 1; j < tableContent.length; j++) {

				// if the current row is enabled, and the previous isn't. or
				// if the current rows index, is less than the previous index, then swap places in
				// the loop
				if (tableContent[j].getChannel().isEnabled() && //
						(!tableContent[j - 1].getChannel().isEnabled() || //
								(tableContent[j].getChannel().getIndex() < //
										tableContent[j - 1].getChannel().getIndex()))) {

					AbstractFEModule placeHolder = tableContent[j];

					tableContent[j] = tableContent[j - 1];
					tableContent[j - 1] = placeHolder;
				}
			}
		}

		// need to check for unknown channels on a readback, if so, set them to the module's
		// default channel.
		for (int i = 0; i < tableContent.length; i++) {
			// A readback can leave a module with the UNKNOWN key. It is replaced by the module's
			// default channel, and the enabled flag and index are carried over so the ordering
			// just computed is kept.
			if (tableContent[i].getChannel().getChannel().equals(L2ChannelKeyEnum.UNKNOWN)) {

				boolean isEnabled = tableContent[i].getChannel().isEnabled();
				int index = tableContent[i].getChannel().getIndex();

				tableContent[i]
						.setChannel(new L2FactoryChannel(
								tableContent[i].getDefaultModuleChannel(instrument.getDescription().getFirmwareType(),
										instrument.getDescription().getFirmwareVersion()).getKey()));

				tableContent[i].getChannel().setIsEnabled(isEnabled);
				tableContent[i].getChannel().setIndex(index);
			}
		}

		// resave the table values
		instrument.setConfiguredModules(tableContent);
	}

	/**
	 * Updates the module channel indexes. Enabled channels are assigned new incremental indices,
	 * disabled ones get -1.
	 * 
	 */
	private void updateChannelIndex() {

		int index = 1;

		for (TableItem row : channelTableViewer.getTable().getItems()) {
			AbstractFEModule data = (AbstractFEModule) row.getData();
			if (data.getChannel().isEnabled()) {
				data.getChannel().setIndex(index++);
			} else {
				data.getChannel().setIndex(-1);
			}
		}
	}

	/**
	 * updates the enabled state of the up/down/top/bottom buttons for changing the order of the
	 * logging channels
	 */
	public void updateControls() {
		// get the selection index
		int selectionIndex = table.getSelectionIndex();

		// With no selection, row 0 is selected so that the buttons, and the callers that index by
		// the selection, have a row to work with.
		if (selectionIndex == -1) {
			table.select(0);
			selectionIndex = 0;
		}

		boolean editable = !instrument.isAutoConfigured();

		int numOfItems = table.getItems().length;

		// then update each of the buttons such that they are only enabled under the correct
		// conditions.
		upButton.setEnabled(editable && (selectionIndex > 0));
		topButton.setEnabled(editable && (selectionIndex > 0));
		downButton.setEnabled(editable && (selectionIndex < numOfItems - 1));
		bottomButton.setEnabled(editable && (selectionIndex < numOfItems - 1));
	}

	/**
	 * updates the table with the latest configured values and the appropriate colors for the rows.
	 * It then sends a refresh request to the table to update the view
	 * 
	 * @param sort
	 *            whether to sort the modules first
	 */
	public void updateTable(boolean sort) {

		tableContent = instrument.getConfiguredModules();

		if (sort) {
			sortModules();
		}

		// update the table and refresh the controls
		channelTableViewer.setInput(tableContent);

		// without a configuration, the count and hydrostatic pressure channels follow the regimes
		// setting
		boolean performAction = false;
		boolean add = false;
		boolean subtract = false;
		int index = 0;

		// and the indexes of other visible rows.
		for (TableItem row : channelTableViewer.getTable().getItems()) {
			AbstractFEModule data = (AbstractFEModule) row.getData();
			// With no configuration, COUNT is turned off when regimes are not allowed, and
			// HYDROSTATIC_PRESSURE is turned on when they are. The enabled rows after the change
			// are then shifted by one to keep the numbering continuous.
			if (instrument.getConfiguration() == null) {
				if (data.getChannel().getChannel().equals(L2ChannelKeyEnum.COUNT)) {
					if (!instrument.getDescription().isRegimesAllowed()) {
						if (data.getChannel().isEnabled()) {
							data.getChannel().setIsEnabled(false);
							data.getChannel().setIndex(-1);
							subtract = true;
							performAction = true;
						}
					}
				} else if (data.getChannel().getChannel().equals(L2ChannelKeyEnum.HYDROSTATIC_PRESSURE)) {
					if (instrument.getDescription().isRegimesAllowed()) {
						if (!data.getChannel().isEnabled()) {
							data.getChannel().setIsEnabled(true);
							// Takes the number after the last enabled row seen above it.
							data.getChannel().setIndex(++index);
							add = true;
							performAction = true;
						}
					}
				} else {
					if (data.getChannel().isEnabled()) {
						if (performAction) {
							if (add) {
								data.getChannel().setIndex(data.getChannel().getIndex() + 1);
							}
							if (subtract) {
								data.getChannel().setIndex(data.getChannel().getIndex() - 1);
							}
						}
						index = data.getChannel().getIndex();
					}
				}
			}
			row.setChecked(data.getChannel().isEnabled());
			row.setBackground(data.getChannel().isEnabled() ? null : GRAY);
			channelTableViewer.refresh(data);
		}
	}

	/**
	 * Sets the check mark of the row from the channel state and colors disabled rows gray
	 * 
	 * @param row
	 *            item to update
	 */
	public void updateRowSelection(TableItem row) {
		AbstractFEModule data = (AbstractFEModule) row.getData();
		row.setChecked(data.getChannel().isEnabled());

		// fill the table with the color gray for disabled modules.
		row.setBackground(data.getChannel().isEnabled() ? null : GRAY);

		channelTableViewer.refresh(data);
	}

	/**
	 * gets the currently selected module object
	 * 
	 */
	public AbstractFEModule getSelectedModule() {
		// Throws an exception if nothing is selected, since getSelectionIndex then returns -1.
		return (AbstractFEModule) table.getItem(table.getSelectionIndex()).getData();
	}

	protected void deviceAutoConfigurationCheck(TableItem row, AbstractFEModule element) {
		// Undoes the user's check change when the instrument is auto-configured.
		if (instrument.isAutoConfigured()) {
			row.setChecked(element.getChannel().isEnabled());
		}
	}

	protected InstrumentTab getInstrumentTab() {
		return factoryTab;
	}
	

	private static boolean isWindows() {
		return RuntimeOptions.isWindows();
	}

	/**
	 * Notify upper layers of instrument change
	 */
	protected void notifyInstrumentChangeListeners() {
		instrument.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
	}

	protected void refreshTableView() {
		// Renumbers the enabled rows 1..n in table order before repainting the view.
		updateChannelIndex();
		channelTableViewer.refresh();
	}

	public class TableOrderingButtonListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			TableItem row = table.getItem(table.getSelectionIndex());
			AbstractFEModule element = (AbstractFEModule) row.getData();
			int selectionIndex = table.indexOf(row);

			// update the tableContent array accordingly
			if (e.widget.equals(upButton)) {
				for (int i = 0; i < tableContent.length; i++) {
					if (tableContent[i].equals(element)) {
						// Shifts the row above down one slot and puts the element in its place;
						// the button is only enabled when the selection is above row 0, so i - 1
						// is never negative here.
						System.arraycopy(tableContent, i - 1, tableContent, i, 1);
						tableContent[i - 1] = element;

						// update the indexes as appropriate
						if (element.getChannel().isEnabled()
								&& tableContent[i].getChannel().isEnabled()) {
							tableContent[i].getChannel()
									.setIndex(tableContent[i].getChannel().getIndex() + 1);
							tableContent[i - 1].getChannel()
									.setIndex(tableContent[i - 1].getChannel().getIndex() - 1);
						}
						break;
					}
				}
			} else if (e.widget.equals(topButton)) {
				// Walks from the end so each arraycopy shifts the row at i one place down before
				// row i - 1 is moved, opening slot 0 for the element. Rows from the selected one
				// onward are only rewritten by copies from above, so the old position of the
				// element is overwritten.
				for (int i = tableContent.length - 1; i >= 0; i--) {
					if (i < selectionIndex) {

						// update the indexes as appropriate
						if (element.getChannel().isEnabled()
								&& tableContent[i].getChannel().isEnabled()) {
							// Each enabled row passed over moves down one index while the enabled
							// element moves up one. With indexes 1, 2, 3 and the third row sent to
							// the top, the result is 1, 2, 3 for the element, row one and row two.
							tableContent[i].getChannel()
									.setIndex(tableContent[i].getChannel().getIndex() + 1);
							element.getChannel().setIndex(element.getChannel().getIndex() - 1);
						}
						System.arraycopy(tableContent, i, tableContent, i + 1, 1);
					}
				}
				tableContent[0] = element;
			} else if (e.widget.equals(downButton)) {
				for (int i = 0; i < tableContent.length; i++) {
					if (tableContent[i].equals(element)) {
						// Shifts the row below up one slot and puts the element after it; the
						// button is disabled on the last row, so i + 1 stays in range.
						System.arraycopy(tableContent, i + 1, tableContent, i, 1);
						tableContent[i + 1] = element;

						// update the indexes as appropriate
						if (element.getChannel().isEnabled()
								&& tableContent[i].getChannel().isEnabled()) {
							tableContent[i].getChannel()
									.setIndex(tableContent[i].getChannel().getIndex() - 1);
							tableContent[i + 1].getChannel()
									.setIndex(tableContent[i + 1].getChannel().getIndex() + 1);
						}
						break;
					}
				}
			} else if (e.widget.equals(bottomButton)) {
				// Walks forward so each arraycopy moves the row at i one slot up into the space
				// left by the previous one; the element is written into the last slot afterwards.
				for (int i = 0; i < tableContent.length; i++) {
					if (i > selectionIndex) {

						// update the indexes as appropriate
						if (element.getChannel().isEnabled()
								&& tableContent[i].getChannel().isEnabled()) {
							// Each enabled row passed over moves up one index while the enabled
							// element moves down one, the mirror of the top button.
							tableContent[i].getChannel()
									.setIndex(tableContent[i].getChannel().getIndex() - 1);
							element.getChannel().setIndex(element.getChannel().getIndex() + 1);
						}
						System.arraycopy(tableContent, i, tableContent, i - 1, 1);
					}
				}
				tableContent[tableContent.length - 1] = element;
			}

			// update the table
			channelTableViewer.setInput(tableContent);

			// this refreshes the row selection
			for (TableItem item : channelTableViewer.getTable().getItems()) {
				row = item;
				updateRowSelection(row);
			}

			// update the button states for the selected modules
			updateControls();
			factoryTab.updateLoggerType();

			notifyInstrumentChangeListeners();
		}
	}
}
