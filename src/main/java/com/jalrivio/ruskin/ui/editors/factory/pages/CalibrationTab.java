/*
 * Builds a "Calibrations" tab that lists calibration records in a table beside a browser preview
 * of the selected record's certificate. fillTab creates the widgets. Selecting a row calls
 * updateBrowser, which writes that certificate's bytes to a temporary PDF and points the browser
 * at the converted file. Each row has a Print button in a fifth column that opens the previewed
 * PDF, and a Print all button collects every row's certificate body, merges them into one
 * temporary PDF and opens it. Row i, printButtons[i] and tableContent[i] stay aligned because the
 * content provider hands the array to the viewer unchanged.
 */
package com.jalrivio.ruskin.ui.editors.factory.pages;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.pdf.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.PartInitException;

/**
 * fillTab must run before any listener fires, because table, browser and printButtons are only
 * created there.
 */
public class CalibrationTab {
    private static final Logger LOG                              = Logger.getLogger(CalibrationTab.class);

    private static final String CALIBRATION_COLUMN               = "Calibration";
    private static final String CALIBRATION_DATE_COLUMN          = "Date";
    private static final String INSTRUMENT_COLUMN                = "Instrument";
    private static final String CHANNEL_COLUMN                   = "Channel";
    private TableViewer         tableViewer;
    private Table               table;
    /**
     * The constructor clones this array, so later reordering or replacement of elements in the
     * caller's array does not change the rows; the SFCalibration objects themselves are shared.
     */
    private final SFCalibration[] tableContent;
    private Browser             browser;
    private final TabFolder     folder;
    private Composite           tabComp;
    private Composite           main;
    /**
     * Refers to the PDF written by the most recent updateBrowser call that found a certificate;
     * PrintListener opens whichever file this refers to.
     */
    private File                tempFile;
    private Button[]            printButtons;
    private Button              printAllButton;
    /**
     * Each listener is a single instance shared by every Print button (or by the Print all
     * button); PrintListener identifies the row by comparing the event source against
     * printButtons.
     */
    private final PrintListener    printListener    = new PrintListener();
    private final PrintAllListener printAllListener = new PrintAllListener();

    public CalibrationTab(final TabFolder folder, final SFCalibration[] calibrations, final int style) {
        super();
        this.folder = folder;
        this.tableContent = calibrations.clone();
    }

    private void attachContentProvider(final TableViewer viewer) {
        viewer.setContentProvider(new IStructuredContentProvider() {
            @Override
            public void dispose() {
            }

            @Override
            public Object[] getElements(final Object inputElement) {
                // The input set in createWidgets is the SFCalibration array itself, so the cast
                // returns it and rows appear in array order.
                return (Object[]) inputElement;
            }

            @Override
            public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
            }
        });
    }

    private void attachLabelProvider(final TableViewer viewer) {
        viewer.setLabelProvider(new ITableLabelProvider() {
            @Override
            public void addListener(final ILabelProviderListener listener) {
            }

            @Override
            public void dispose() {
            }

            @Override
            public Image getColumnImage(final Object element, final int columnIndex) {
                return null;
            }

            @Override
            public String getColumnText(final Object element, final int columnIndex) {
                if (element == null) {
                    return "";
                }
                // Column 4 is covered by the row's Print button, so it falls through to the empty
                // string. Column 3 joins key and index with a dash, e.g. key "T" and index 2 give
                // "T-2".
                switch (columnIndex) {
                    case 0:
                        return ((SFCalibration) element).getName();
                    case 1:
                        return TimeUtils.formatInstantForCalibrationCertificate(((SFCalibration) element).getCalibrationDate());
                    case 2:
                        return ((SFCalibration) element).getInstrumentName();
                    case 3:
                        return ((SFCalibration) element).getChannelKey() + "-" + ((SFCalibration) element).getChannelIndex();
                }
                return "";
            }

            @Override
            public boolean isLabelProperty(final Object element, final String property) {
                return false;
            }

            @Override
            public void removeListener(final ILabelProviderListener lpl) {
            }
        });

    }

    private TableViewer buildAndLayoutTable(final Table table) {
        final TableViewer tableViewer = new TableViewer(table);

        final GridData tableGD = new GridData(SWT.FILL, SWT.FILL, true, false);
        // With vertical grab off, the table asks for 200 pixels of height instead of stretching
        // with the tab.
        tableGD.heightHint = 200;
        table.setLayoutData(tableGD);

        TableColumn column = new TableColumn(table, SWT.LEFT);
        column.setText(CALIBRATION_COLUMN);
        column.pack();

        column = new TableColumn(table, SWT.LEFT);
        column.setText(CALIBRATION_DATE_COLUMN);
        column.pack();

        column = new TableColumn(table, SWT.LEFT);
        column.setText(INSTRUMENT_COLUMN);
        column.pack();

        column = new TableColumn(table, SWT.LEFT);
        column.setText(CHANNEL_COLUMN);
        column.pack();

        // The unnamed fifth column is the cell each row's Print button is placed in; it keeps a
        // fixed 50-pixel width instead of being packed.
        column = new TableColumn(table, SWT.LEFT);
        column.setText("");
        column.setWidth(50);
        column.setResizable(false);

        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        return tableViewer;
    }

    private void createPDFViewer(final Composite parent) {
        browser = new Browser(parent, SWT.NONE);
        final GridData browserGD = new GridData(SWT.FILL, SWT.FILL, true, true);
        browser.setLayoutData(browserGD);
    }

    private void createWidgets(final Composite parent) {
        final Composite tableComposite = new Composite(parent, SWT.NONE);
        final GridLayout tableCompositeGL = new GridLayout(1, false);
        tableComposite.setLayout(tableCompositeGL);
        final GridData selectionCompositeGD = new GridData(SWT.FILL, SWT.TOP, false, false);
        tableComposite.setLayoutData(selectionCompositeGD);

        table = new Table(tableComposite, SWT.BORDER);
        tableViewer = buildAndLayoutTable(table);

        attachContentProvider(tableViewer);
        attachLabelProvider(tableViewer);

        // Each selection change re-runs updateBrowser, so the preview and tempFile follow the
        // selected row.
        table.addListener(SWT.Selection, (SafeSwtEventListener) event -> updateBrowser());

        // Input must be set before the buttons are built, because the button count is taken from
        // the table items this creates.
        tableViewer.setInput(tableContent);

        // Packing after the input is set sizes columns 0 to 3 to their texts; column 4 is skipped
        // so it keeps its 50-pixel width.
        for (int i = 0; i < table.getColumns().length; i++) {
            if (i != 4) {
                table.getColumns()[i].pack();
            }
        }

        printButtons = new Button[table.getItems().length];
        for (int i = 0; i < table.getItems().length; i++) {
            printButtons[i] = new Button(table, SWT.NONE);
            printButtons[i].setText("Print");
            printButtons[i].setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            printButtons[i].addSelectionListener(printListener);

            // The TableEditor positions button i over the cell at row i, column 4, and the grab
            // flags make it fill that cell.
            final TableEditor editor = new TableEditor(table);

            editor.grabHorizontal = true;
            editor.grabVertical = true;
            editor.setEditor(printButtons[i], table.getItem(i), 4);
            editor.layout();
        }

        printAllButton = new Button(tableComposite, SWT.PUSH);
        printAllButton.setText("Print all");
        printAllButton.addSelectionListener(printAllListener);
    }

    public void fillTab() {

        final TabItem tab = new TabItem(folder, SWT.NONE);
        tab.setText("Calibrations");

        // Tab contents must be children of the folder itself and attached with setControl, which
        // is why tabComp is parented to folder.
        tabComp = new Composite(folder, SWT.NONE);
        GridData tabCompGD = new GridData(SWT.FILL, SWT.FILL, true, true);
        final GridLayout tabCompGL = new GridLayout();
        tabComp.setLayoutData(tabCompGD);
        tabComp.setLayout(tabCompGL);

        tab.setControl(tabComp);

        main = new Composite(tabComp, SWT.NONE);
        // Children fill the two columns in creation order, so createWidgets must run before
        // createPDFViewer to put the table left and the browser right.
        main.setLayout(new GridLayout(2, false));
        GridData mainGD = new GridData(SWT.FILL, SWT.FILL, true, true);
        main.setLayoutData(mainGD);
        createWidgets(main);
        createPDFViewer(main);

        // Programmatic setSelection does not fire SWT.Selection, so updateBrowser is called
        // directly to preview the first certificate.
        if (tableContent != null && tableContent.length > 0) {
            table.setSelection(0);
            updateBrowser();
        }

        tabComp.pack();

    }

    private class PrintListener extends SelectionAdapter {
        private final Logger LOG = Logger.getLogger(PrintListener.class);

        @Override
        public void widgetSelected(final SelectionEvent event) {
            try {
                for (int i = 0; i < printButtons.length; i++) {
                    if (event.getSource().equals(printButtons[i])) {
                        // Selecting the row first makes updateBrowser rewrite tempFile with this
                        // row's certificate; if the row was already selected, the earlier preview
                        // already wrote it.
                        if (table.getSelectionIndex() != i) {
                            table.setSelection(i);
                            updateBrowser();
                        }
                        // A row without a certificate has no file of its own, so nothing is opened.
                        if (tableContent[i].getCertificate() == null) {
                            return;
                        }
                        break;
                    }
                }
                // tempFile is left from the last preview, which wrote the pressed row's
                // certificate.
                FileUtilities.openPDF(tempFile);
            } catch (IOException | PartInitException e) {
                LOG.error(e.getMessage());
            }
        }
    }

    private class PrintAllListener extends SelectionAdapter {
        private final Logger LOG = Logger.getLogger(PrintAllListener.class);

        @Override
        public void widgetSelected(final SelectionEvent event) {
            // The array has one slot per row, filled in table order.
            final byte[][] pdfList = new byte[tableContent.length][];
            for (int i = 0; i < pdfList.length; i++) {
                pdfList[i] = tableContent[i].getCertificateBody();
            }
            try {
                byte[] byteDocument = PdfDocument.merge(pdfList);
                // Each press writes a new temporary file, marked for deletion when the JVM exits;
                // try-with-resources closes the stream before openPDF uses the file.
                File file = File.createTempFile("printPDF", ".pdf");
                file.deleteOnExit();
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(byteDocument);
                }
                FileUtilities.openPDF(file);
            } catch (IOException | PartInitException e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    private void updateBrowser() {
        // With no selection (index -1) the preview is cleared and tempFile is left untouched.
        if (tableViewer.getTable().getSelectionIndex() < 0) {
            browser.setText("");
            return;
        }

        // The table's selection index is used directly as the tableContent index, which relies on
        // rows matching array order.
        final SFCalibration certificate = tableContent[tableViewer.getTable().getSelectionIndex()];
        // A row without a certificate leaves both the browser content and tempFile as they were.
        if (certificate.getCertificate() == null) {
            return;
        } else {
            try {
                // Each preview creates a new temporary file rather than overwriting the previous
                // one; every one is marked for deletion at JVM exit.
                tempFile = File.createTempFile("calPDF", ".pdf");
                tempFile.deleteOnExit();
                try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                    fos.write(certificate.getCertificateBody());
                }
                // The written PDF is passed to FactoryCalibrationApprovalPage.convertPdfToImage,
                // and the browser loads the returned file through its file URL.
                File tempImageFile = FactoryCalibrationApprovalPage.convertPdfToImage(tempFile);
                browser.setUrl(tempImageFile.toURI().toURL().toExternalForm());
            } catch (IOException e) {
                // A write or conversion failure is only logged, so the browser keeps showing the
                // earlier content.
                LOG.error(e.getMessage());
            }
        }
    }
}
