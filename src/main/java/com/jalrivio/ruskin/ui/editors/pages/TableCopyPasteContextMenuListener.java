package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * <p>
 * Builds a copy/paste context menu for an instrument dataset table
 * </p>
 * 
 */
final class TableCopyPasteContextMenuListener implements SafeSwtEventListener
{
    /** Logger for this class */
    private static final Logger LOG = Logger.getLogger(TableCopyPasteContextMenuListener.class);
    /**Property used to indicate whether the whole table should be copied*/
    private static final String COPY_WHOLE_TABLE = "COPY_WHOLE_TABLE";
    /**Clipboard*/
    private final Clipboard clipboard;
    /**Dataset table*/
    private final Table table;
    /**Store button*/
    private final Button storeButton;
    /**Revert button*/
    private final Button revertButton;
    /**Text for copy table option*/
    private final String copyTableText;
    /**Text for copy row option*/
    private final String copyRowText;
    /**Text for paste table option*/
    private final String pasteTableText;
    /**Text for paste row option*/
    private final String pasteRowText;
    /**Instrument model*/
    private final ClientLoggerModel loggerModel;

    /**
     * Listens to a copy event
     */
    private final SelectionListener copySelectionListener = new SelectionListener()
    {
         @Override
        public void widgetDefaultSelected(SelectionEvent event)
        {
            // Do nothing
        }

         @Override
         public void widgetSelected(SelectionEvent event)
         {
             try
             {
                 //Find out whether the whole table should be copied
                 boolean wholeCopy = (Boolean)event.widget.getData(COPY_WHOLE_TABLE);
    
                 //Build selection
                 StringBuffer buffer = new StringBuffer();
                 // The whole-table option copies every row; the row option copies only the
                 // selected rows, which the menu enables only when exactly one row is selected.
                 TableItem[] items = (wholeCopy) ? table.getItems() : table.getSelection();
                 for (TableItem item : items)
                 {
                     for(int column = 0; column < table.getColumnCount(); column++)
                     {
                         String s = item.getText(column);
                         
                         // Every cell, the last one included, is followed by a tab, so a
                         // two-column row "A","B" becomes "A\tB\t\n"; the paste side splits on
                         // tabs and drops the trailing empty piece.
                         buffer.append(s).append("\t");
                     }
                     buffer.append("\n");
                 }
    
                 //Prepare clipboard
                 TextTransfer textTransfer = TextTransfer.getInstance();
                 // Placing text with TextTransfer replaces whatever the clipboard held before.
                 clipboard.setContents(new Object[] {buffer.toString()}, 
                                       new Transfer[] {textTransfer});
             }
             catch(Exception e)
             {
                 // Errors are logged rather than thrown so a failed copy leaves the table
                 // untouched and the menu usable.
                 LOG.error(e.getMessage(), e);
             }
         }
    };

    /**
     * Listens to a paste event
     */
    private final SelectionListener pasteSelectionListener = new SelectionListener()
    {
         @Override
        public void widgetDefaultSelected(SelectionEvent event)
        {
            // Do nothing
        }

         @Override
         public void widgetSelected(SelectionEvent event)
         {
             try
             {
                 //Find out whether the whole table should be pasted
                 boolean wholeCopy = (Boolean)event.widget.getData(COPY_WHOLE_TABLE);
    
                 //Read clipboard
                 TextTransfer transfer = TextTransfer.getInstance();
                 Object content = clipboard.getContents(transfer);
                 String pasteString = "";
                 if(content instanceof String)
                 {
                     pasteString = (String)content;
                 }
                 if(pasteString.isEmpty())
                 {
                     //Nothing to paste
                     return;
                 }
                 // String.split drops trailing empty strings, so the final newline written by the
                 // copy does not count as an extra row.
                 String[] items = pasteString.split("\n");
                 // For a whole-table paste, every table row is the target, so the clipboard must
                 // hold exactly as many lines as the table has rows; otherwise nothing is pasted.
                 TableItem[] selection = (wholeCopy) ? table.getItems() : table.getSelection();
                 if(items.length != selection.length)
                 {
                     //Clipboard rows don't match the target rows
                     return;
                 }
                 
                 // Redraw is switched off while cells change and switched back on afterwards; an
                 // exception thrown in between skips the call that turns it back on.
                 table.setRedraw(false);
                 for(int row = 0; row < items.length; row++)
                 {
                     String rowString = items[row];
                     // A blank clipboard line leaves the matching table row as it is.
                     if(rowString.isEmpty())
                     {
                         //Nothing to paste in this row
                         continue;
                     }
                     String[] columns = rowString.split("\t");
                     for(int column = 0; column < table.getColumnCount(); column++)
                     {
                         String original = selection[row].getText(column);
                         // Columns missing from the clipboard line are written as empty text, so a
                         // short line clears the trailing cells.
                         String s = (column < columns.length) ? columns[column] : "";
                         //Indicate whether there is a change at all
                         boolean noChange = original.equals(s);
                         
                         selection[row].setText(column, s);
                         
                         if((storeButton != null) && (!noChange))
                         {
                             // The buttons are set for every changed cell, so any change pasted
                             // enables them; storing also stays disabled while the
                             // instrument is logging.
                             storeButton.setEnabled((!loggerModel.isLoggingEnabled()) && (!noChange));
                         }
                         if((revertButton != null) && (!noChange))
                         {
                             revertButton.setEnabled(!noChange);
                         }
                     }
                 }
                 table.setRedraw(true);
             }
             catch(Exception e)
             {
                 LOG.error(e.getMessage(), e);
             }
         }
    };

    /**
     * <p>
     * Constructor.
     * <p>
     * 
     * @param clipboard Clipboard
     * @param table Dataset table
     * @param storeButton Store button
     * @param revertButton Revert button
     * @param copyTableText Text for copy table option
     * @param copyRowText Text for copy row option
     * @param pasteTableText Text for paste table option 
     * @param pasteRowText Text for paste row option
     * @param loggerModel Instrument model
     */
    public TableCopyPasteContextMenuListener(Clipboard clipboard, Table table, Button storeButton, Button revertButton,
                                             String copyTableText, String copyRowText, String pasteTableText, String pasteRowText,
                                             ClientLoggerModel loggerModel)
    {
        super();
        
        this.clipboard = clipboard;
        this.table = table;
        this.storeButton = storeButton;
        this.revertButton = revertButton;
        this.copyTableText = copyTableText;
        this.copyRowText = copyRowText;
        this.pasteTableText = pasteTableText;
        this.pasteRowText = pasteRowText;
        this.loggerModel = loggerModel;
    }

    @Override
    public void handler(Event event)
    {
        // A new popup menu is built every time the event fires, so the enabled states reflect the
        // selection and clipboard at that moment.
        Menu menu = new Menu(((Control)event.widget).getShell(), SWT.POP_UP);

        //Copy options
        MenuItem copyTableItem = new MenuItem(menu, SWT.PUSH);
        copyTableItem.setText(copyTableText);
        copyTableItem.addSelectionListener(copySelectionListener);
        // The flag stored on each item tells the shared listeners which rows to act on: TRUE means
        // the whole table, FALSE means the selection.
        copyTableItem.setData(COPY_WHOLE_TABLE, Boolean.TRUE);

        MenuItem copyRowItem = new MenuItem(menu, SWT.PUSH);
        copyRowItem.setText(copyRowText);
        copyRowItem.addSelectionListener(copySelectionListener);
        copyRowItem.setData(COPY_WHOLE_TABLE, Boolean.FALSE);
        //Enable row copy only when a single row is selected
        copyRowItem.setEnabled(table.getSelection().length == 1);

        //Paste options
        MenuItem pasteTableItem = new MenuItem(menu, SWT.PUSH);
        pasteTableItem.setText(pasteTableText);
        pasteTableItem.addSelectionListener(pasteSelectionListener);
        pasteTableItem.setData(COPY_WHOLE_TABLE, Boolean.TRUE);
        //Enable table paste only when text in clipboard fits the selected rows
        pasteTableItem.setEnabled(isPasteValidForSelection());

        MenuItem pasteRowItem = new MenuItem(menu, SWT.PUSH);
        pasteRowItem.setText(pasteRowText);
        pasteRowItem.addSelectionListener(pasteSelectionListener);
        pasteRowItem.setData(COPY_WHOLE_TABLE, Boolean.FALSE);
        //Enable row paste only when text in clipboard fits the selected rows
        pasteRowItem.setEnabled(isPasteValidForSelection());

        //Attach menu to the table
        table.setMenu(menu);
    }
    
    /**
     * <p>
     * Checks whether the clipboard contains text in the right format to be pasted over the selected dataset rows
     * </p>
     * <p>
     * Conditions:
     * <ul>
     * <li>Clipboard has text</li>
     * <li>Selected rows have the same number of rows as the clipboard</li>
     * <li>Each cell of the selected rows is empty exactly when the matching clipboard value is empty</li>
     * </ul>
     * </p>
     * 
     * @return <code>true</code> if all above conditions are met, <code>false</code> otherwise
     */
    private boolean isPasteValidForSelection()
    {
        //Check that text to paste exists
        TextTransfer transfer = TextTransfer.getInstance();
        // Anything that is not a String, such as null when the clipboard holds no text, is treated
        // as empty.
        Object content = clipboard.getContents(transfer);
        String pasteString = "";
        if(content instanceof String)
        {
            pasteString = (String)content;
        }
        if(pasteString.isEmpty())
        {
            //Nothing to paste
            return false;
        }
        //Check that text to paste and selection have the same number of rows
        String[] items = pasteString.split("\n");
        TableItem[] selection = table.getSelection();
        // Comparing the line count with the selection size means an empty selection never allows a
        // paste.
        if(items.length != selection.length)
        {
            //Clipboard rows don't match the selected rows
            return false;
        }
        //Check that each selection cell and the matching value to paste are
        //either both empty or both filled
        for(int row = 0; row < items.length; row++)
        {
            String[] columns = items[row].split("\t");
            for(int column = 0; column < table.getColumnCount(); column++)
            {
                String originalText = selection[row].getText(column);
                // An empty cell must not receive a value: the clipboard text "\t5" fits a row
                // showing "", "3" but not one showing "1", "3".
                if(originalText.isEmpty() && (column < columns.length) && !columns[column].isEmpty())
                {
                    //The rows are not compatible
                    return false;
                }
                // A filled cell must receive a value; a short or blank clipboard column would
                // clear it, so the paste is refused.
                if((!originalText.isEmpty()) && ((column >= columns.length) || columns[column].isEmpty()))
                {
                    //The rows are not compatible
                    return false;
                }
            }
        }
        //Text to paste passed all compatibility checks
        return true;
    }
}
