package com.jalrivio.ruskin.ui.charting.deprecated.views.side;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.deprecated.views.AbstractPlotView;
import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEventType;
import java.util.ArrayList;
import java.util.List;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.jfree.data.general.SeriesChangeListener;

public class DataComposite extends AbstractSideComposite implements SeriesChangeListener {

	private static final Color GRAY = Display.getDefault().getSystemColor(SWT.COLOR_GRAY);

	private int nstat=100;
	private int calnstat=nstat;

	private Table dataTable;
	private Table calibrationTable;
	private final boolean live;
	private boolean statistics=false;
	private Spinner calSpinner;
	private boolean drawAvg=false;

	private Button buttonCopyTable;
	private StringBuilder textData;
	private TableCursor tableCursor;
	private int selctionForCopy=0;

	// Data for cell group copy
	private String[] avrCopy;
	private String[] valCopy;
	private String[] hexCopy;
	private String[] stdCopy;
	private final String[] lastCopy;

	private TableItem[] rowSelection;
	private TableItem cellCopyRowSelection;
	private int cellCopyColumnSelection;
	private int columnSelectedNumber;

	private TabFolder folder;
	private Composite wavetabMainComp;
	private Combo channels;
	private Integer channelIndx=null;
	private Combo calibrationOrderCombo;
	private Integer calibrationOrder=0;
	private boolean showRawChannels=false;
	private boolean hasSupportedSensors=false;

	private List<Integer> calPointsList=new ArrayList<Integer>();
	private boolean calibrationSelected=false;
	private List<IChannelType> visibleTypes;
	private boolean wasRawChanelsVisible=false;
	private Button singlePointCalibration;
	private boolean isSinglePointCalibration=false;

	private TabItem mainTab;
	private Composite tab1MainComp;
	private TabItem calibrationTab;
	private TabItem waveTab;

	private final IDataset dataset;
	private final AbstractPlotView plot;

	private Composite caltabMainComp;
	private boolean calTabPreviouslyOpened=false;


	private class FolderSelectionAdapter extends SelectionAdapter{

		@Override
		public void widgetSelected(SelectionEvent event) {

			TabItem[] items=folder.getSelection();

			// Tabs are told apart by their localized title, so the titles must stay distinct from
			// one another.
			if(items[0].getText().equalsIgnoreCase(Messages.DataComposite_MAIN_TAB_TITLE)){

				// Leaving the other tabs disposes their content so it is rebuilt on the next
				// visit; the main section is rebuilt only if it was disposed.
				if( calibrationTab!=null && caltabMainComp!=null )
					caltabMainComp.dispose();

				if( waveTab!=null && wavetabMainComp!=null )
					wavetabMainComp.dispose();

				if(tab1MainComp.isDisposed())
					fillMainSection();

				calibrationSelected=false;
				plot.enableShowHideChannelsAction(true);
				plot.enablePlotByChannelAction(true);
				getChartPanel().setisCalibration(false);
				getChartPanel().setisMS310(plot.isMS310());
				getChartPanel().setCalibrationPoints(null);
				if (!live) {
					getChartPanel().setNStat(nstat);
					getChartPanel().setDrawAvg(drawAvg);
				}
				// Restores raw-channel mode and the channel visibility saved on entering the
				// calibration tab, then clears the flag so this happens once per visit.
				if(calTabPreviouslyOpened) {
					calTabPreviouslyOpened=false;
					chartPanel.setRawChannels(wasRawChanelsVisible);
					if(visibleTypes!=null && visibleTypes.size()>0) {
						chartPanel.showHideAll(false);
						for(int i=0; i<visibleTypes.size(); i++)
							chartPanel.setChannelsVisibleByType(visibleTypes.get(i), true);
					}
				}
			}else if(items[0].getText().equalsIgnoreCase(Messages.DataComposite_WAVES_TAB_TITLE)){
				//If we come here from the calibration tab, need to select it so as to dispose it properly
				calibrationSelected=false;
				if(calibrationTab!=null && caltabMainComp!=null){
					folder.setSelection(calibrationTab);
					caltabMainComp.dispose();
				}
				plot.enableShowHideChannelsAction(true);
				plot.enablePlotByChannelAction(true);
				getChartPanel().setisCalibration(false);
				getChartPanel().setCalibrationPoints(null);
				if (!live) {
					getChartPanel().setNStat(nstat);
					getChartPanel().setDrawAvg(drawAvg);
				}
				if(calTabPreviouslyOpened) {
					calTabPreviouslyOpened=false;
					chartPanel.setRawChannels(wasRawChanelsVisible);
					if(visibleTypes!=null && visibleTypes.size()>0) {
						chartPanel.showHideAll(false);
						for(int i=0; i<visibleTypes.size(); i++)
							chartPanel.setChannelsVisibleByType(visibleTypes.get(i), true);
					}
				}
				fillWavesSection();
				if(mainTab!=null && tab1MainComp!=null)
					folder.setSelection(mainTab);
				folder.setSelection(waveTab);
			}else if(items[0].getText().equalsIgnoreCase(Messages.DataComposite_CALIBRATION_TAB_TITLE)){

				// Records which engineering channel types are visible before calibration narrows
				// the chart, so leaving the tab can restore them.
				calibrationSelected=true;
				plot.enableShowHideChannelsAction(false);
				plot.enablePlotByChannelAction(false);
				int countOfEngChannels=dataset.getEngineeringChannelCount();
				visibleTypes=new ArrayList<IChannelType>();
				for(int i=0; i<countOfEngChannels; i++) {
					boolean visible=chartPanel.isChannelTypeVisible(dataset.getEngineeringChannel(i).getType());
					if(visible)
						visibleTypes.add(dataset.getEngineeringChannel(i).getType());
				}
				wasRawChanelsVisible=chartPanel.isRawChannels();
				calTabPreviouslyOpened=true;

				fillCalibrationSection();
				if(hasSupportedSensors){
					// Enable calibration plot
					getChartPanel().setNStat(0);
					getChartPanel().setisCalibration(true);
					calnstat=Integer.parseInt(calSpinner.getText());
					getChartPanel().setSTDSampleSize(calnstat);
					getChartPanel().setDrawAvg(true);
					getChartPanel().setNStat(calnstat);
					if(calPointsList!=null &&  calPointsList.size()>0){
						Integer[] points=new Integer[calPointsList.size()];
						for(int k=0; k<points.length; k++)
							points[k]=calPointsList.get(k);

						getChartPanel().setCalibrationPoints(points);

					}
					if(channelIndx!=null){
						chartPanel.setRawChannels(showRawChannels);

						// count the entries before the selected one that carry the same name
						Integer selection = channels.getSelectionIndex();
						String selectedChannelName = channels.getItem(selection);

						Integer numberOfChannelsOfSameTypeBeforeSelectedChannel = 0;
						boolean containsDuplicateOfSelectedChannel = false;
						for (int i = 0; i < channels.getItemCount(); i++) {
							if (i < selection && channels.getItem(i).equals(selectedChannelName)) {
								numberOfChannelsOfSameTypeBeforeSelectedChannel++;
								containsDuplicateOfSelectedChannel = true;
							}
							else if (channels.getItem(i).equals(selectedChannelName) && i > selection)
								containsDuplicateOfSelectedChannel = true;
						}

						for(ChannelKeyEnum channel : ChannelKeyEnum.values()) {
							if(channel.getCalibrationName().equals(selectedChannelName)){
								break;
							}
						}

						int channelCount=dataset.getMeasuredChannelCount();

						int seriesSelectedCount = 0;
						for(int i=0; i<channelCount; i++) { //go through all the channels
							if(containsDuplicateOfSelectedChannel) {
								if(dataset.getMeasuredChannel(i).getType().getCalibrationName().equals(selectedChannelName)) {
									if(seriesSelectedCount == numberOfChannelsOfSameTypeBeforeSelectedChannel) {
										chartPanel.showOnlyChannel(i);
										channelIndx=i;
										break;
									}
									else
										seriesSelectedCount++;
								}
							}
							else {
								if(selectedChannelName.equals(dataset.getMeasuredChannel(i).getName())){ //when the channel name equals the name in the list
									chartPanel.showOnlyChannelType(dataset.getMeasuredChannel(i).getType());
									channelIndx=i;
									break;
								}
							}
						}
					}
					//eventually we update the singlePointCalibration Button with the boolean
					singlePointCalibration.setSelection(isSinglePointCalibration);
					calibrationOrderCombo.setEnabled(!isSinglePointCalibration);
					// Single-point calibration locks the order to the first combo entry (order 1)
					// and greys every calibration row except the first.
					if (isSinglePointCalibration) {
						calibrationOrderCombo.setText(calibrationOrderCombo.getItem(0));
						calibrationOrder=1;
						for (int i=1; i<calibrationTable.getItemCount(); i++) {
							calibrationTable.getItem(i).setBackground(GRAY);
						}
					}
				}else {
					//recompute layout
					folder.layout(true);
				}
				// Waves content is disposed while its tab is selected; main is selected before
				// calibration so the folder finishes on the calibration tab.
				if( waveTab!=null && wavetabMainComp!=null ){
					folder.setSelection(waveTab);
					wavetabMainComp.dispose();
				}
				folder.setSelection(mainTab);
				folder.setSelection(calibrationTab);
			}
			
			// update our side view (waves, data or calibration)
			getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
			getChartPanel().forceRedraw();
		}
	}



	private class CopyListener extends SelectionAdapter{

		/**
		 * Walks the same column order as copySelectedRow; each ++c only advances when its column
		 * is present, so c tracks the visible layout. Column 0 (the row label) is never matched,
		 * since c is already 1 at the first test.
		 */
		private void copySelectedCell(int row){
			TableItem item=dataTable.getItem(row);
			int c=0;
			if(++c==cellCopyColumnSelection)
				textData.append(getCopyValue(item.getText(c), row));
			else if(live && ++c==cellCopyColumnSelection)
				textData.append(getCopyLast(item.getText(c), row));
			else if(chartPanel.isRawChannels() && !statistics && ++c==cellCopyColumnSelection)
				textData.append(getCopyHex(item.getText(c), row));
			else if(statistics && ++c==cellCopyColumnSelection)
				textData.append(getCopyAverage(item.getText(c), row));
			else if(statistics && ++c==cellCopyColumnSelection)
				textData.append(getCopySTD(item.getText(c), row));
			else if(!chartPanel.isRawChannels() && ++c==cellCopyColumnSelection)
				textData.append(item.getText(c));
		}

		/**
		 * Emits one tab-separated line: label, value, then Last only when live, Hex only for raw
		 * channels without statistics, Average and STD together only with statistics, and the
		 * trailing column only when raw channels are off. The order must match the table's column
		 * order or the wrong cell text is read.
		 */
		private void copySelectedRow(int row){
			TableItem item=dataTable.getItem(row);
			int c=0;
			textData.append(item.getText(c));
			c++;
			textData.append("\t" + getCopyValue(item.getText(c), row));
			if(live){
				c++;
				textData.append("\t" + getCopyLast(item.getText(c), row));
			}
			if(chartPanel.isRawChannels() && !statistics){
				c++;
				textData.append("\t" + getCopyHex(item.getText(c), row));
			}
			if(statistics){
				c++;
				textData.append("\t" + getCopyAverage(item.getText(c), row));
				c++;
				textData.append("\t" + getCopySTD(item.getText(c), row));
			}
			if(!chartPanel.isRawChannels()){
				c++;
				textData.append("\t" + item.getText(c));
			}
		}

		/**
		 * A "-" cell is copied as shown; otherwise the stored copy value for that row is used
		 * instead of the display text.
		 */
		private String getCopyAverage(String text, int row) {
			return (!text.equals("-")) ? avrCopy[row] : text;
		}

		private String getCopyHex(String text, int row) {
			return (!text.equals("-")) ? hexCopy[row] : text;
		}

		/**
		 * Unlike the other getters this ignores the cell text and falls back to "-" only when no
		 * value is stored for the row.
		 */
		private String getCopyLast(String text, int row) {
			return (lastCopy[row]==null) ? "-" : lastCopy[row];
		}

		private String getCopySTD(String text, int row) {
			return (!text.equals("-")) ? stdCopy[row] : text;
		}

		private String getCopyValue(String text, int row) {
			return (!text.equals("-")) ? valCopy[row] : text;
		}

		@Override
		public void widgetSelected(SelectionEvent event) {
			Clipboard clipBoard = new Clipboard(dataTable.getDisplay());
			textData=new StringBuilder();
			int numberOfRows=dataTable.getItemCount();
			// Modes 0 and 1 both copy every row, separated by newlines with no trailing newline.
			if(selctionForCopy==0 || selctionForCopy==1){
				for(int i=0; i<numberOfRows; i++){
					copySelectedRow(i);
					if(i!=numberOfRows-1)
						textData.append("\n");
				}
			}
			else if(selctionForCopy==2){
				// Row labels are 1-based numbers, so label "j" maps to row j-1. The search for
				// each selected row resumes after the previous match, which assumes rowSelection
				// is in ascending table order; an out-of-order item is skipped and leaves an empty
				// line.
				int lastfound=0;
				for(int i=0; i<rowSelection.length; i++){
					for(int j=lastfound+1; j<=numberOfRows; j++){

						if(rowSelection[i].getText().equals(""+j)){
							lastfound=j;
							copySelectedRow(j-1);
							break;
						}
					}
					if(i!=rowSelection.length-1)
						textData.append("\n");
				}
			}
			else if(selctionForCopy==4){
				// Only the first row whose label matches is copied; if none matches, nothing is
				// added and the clipboard receives an empty string.
				for(int j=1; j<=numberOfRows; j++){

					if(cellCopyRowSelection.getText().equals(""+j)){
						copySelectedCell(j-1);
						break;
					}
				}
			}
			else if(selctionForCopy==3){
				// Same conditional column counting as copySelectedCell; at most one branch can
				// match columnSelectedNumber.
				int c=0;
				if(++c==columnSelectedNumber){
					for(int i=0; i<numberOfRows; i++){
						TableItem item=dataTable.getItem(i);
						textData.append(getCopyValue(item.getText(c), i));
						if(i!=numberOfRows-1)
							textData.append("\n");
					}
				}
				if(live && ++c==columnSelectedNumber){
					for(int i=0; i<numberOfRows; i++){
						TableItem item=dataTable.getItem(i);
						textData.append(getCopyLast(item.getText(c),i));
						if(i!=numberOfRows-1)
							textData.append("\n");
					}
				}
				if(chartPanel.isRawChannels() && !statistics && ++c==columnSelectedNumber){
					for(int i=0; i<numberOfRows; i++){
						TableItem item=dataTable.getItem(i);
						textData.append(getCopyHex(item.getText(c), i));
						if(i!=numberOfRows-1)
							textData.append("\n");
					}
				}
				if(statistics && ++c==columnSelectedNumber){
					for(int i=0; i<numberOfRows; i++){
						TableItem item=dataTable.getItem(i);
						textData.append(getCopyAverage(item.getText(c), i));
						if(i!=numberOfRows-1)
							textData.append("\n");
					}
				}
				if(statistics && ++c==columnSelectedNumber){
					for(int i=0; i<numberOfRows; i++){
						TableItem item=dataTable.getItem(i);
						textData.append(getCopySTD(item.getText(c), i));
						if(i!=numberOfRows-1)
							textData.append("\n");
					}
				}
				if(!chartPanel.isRawChannels() && ++c==columnSelectedNumber){
					for(int i=0; i<numberOfRows; i++){
						TableItem item=dataTable.getItem(i);
						textData.append(item.getText(c));
						if(i!=numberOfRows-1)
							textData.append("\n");
					}
				}
			}

			Transfer[] transfers=new Transfer[1];
			TextTransfer textTransfer = TextTransfer.getInstance();
			transfers[0]=textTransfer;
			clipBoard.setContents(new Object[]{textData.toString()}, transfers);
		}
	}


	private class ColumnSelection extends SelectionAdapter{

		private final String columnHeader;
		private final int columnNumber;

		public ColumnSelection(String header, int number){
			this.columnHeader=header;
			this.columnNumber=number;
		}

		/**
		 * Column mode is 3; the table cursor is placed on row 0 of the chosen column, and the
		 * button text shows the column header.
		 */
		@Override
		public void widgetSelected(SelectionEvent event) {
			buttonCopyTable.setText(columnHeader);
			buttonCopyTable.setEnabled(true);
			dataTable.setSelection(0);
			tableCursor.setSelection(0, columnNumber);
			selctionForCopy=3;
			columnSelectedNumber=columnNumber;
		}
	}

}
