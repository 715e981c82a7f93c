package com.jalrivio.ruskin.data.filewriters.xlsx;

import com.jalrivio.ruskin.data.dataset.IDataset;

import org.apache.poi.ss.usermodel.CellStyle;

public class MetaDataCommentSection implements ISection
{
    // Constants
    private static final String COMMENT_SECTION = "Comment";

    private IDataset dataSet;
    private CreateWorkbook workbook;

    /**
     * Constructs the MetaDataCommentSection object.
     *
     * @param dataSet - the current dataset
     * @param workbook the workbook to which the comment should be added
     */
    public MetaDataCommentSection(IDataset dataSet, CreateWorkbook workbook)
    {
        this.dataSet = dataSet;
        this.workbook = workbook;
    }

    /**
     * Adds the comment of the dataset to the workbook.
     */
    @Override
    public void create()
    {
        // The bar spans 5 columns, but the comment itself is merged over only columns 0 to 2.
        workbook.insertHeaderBar(COMMENT_SECTION, 5);
        workbook.advanceRow();
        workbook.getNextCell().setCellValue(dataSet.getComment());

        final int CHARACTERS_PER_LINE = 90;
        // This is a line estimate for wrapping; for example, 200 characters / 90 rounds up to 3
        // lines. An empty comment gives 0 and so a height of 0.
        int numberOfLines = (int) Math.ceil(dataSet.getComment().length() / (double) (CHARACTERS_PER_LINE));

        workbook.mergeCells(0, 2);

        CellStyle cs = workbook.wb.createCellStyle();
        cs.setWrapText(true);

        // The cell still points to the comment cell from getNextCell above.
        workbook.cell.setCellStyle(cs);
        workbook.row.setRowStyle(cs);
        // Multiplies the current default height by the line estimate to show the wrapped text.
        workbook.row.setHeight((short) (workbook.row.getHeight() * numberOfLines));
    }
}
