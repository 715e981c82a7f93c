/*
 * Records one data export as an EXPORT diagnostics event, using the file extension passed in as
 * its format; the bare constructor leaves the format empty.
 */
package com.jalrivio.ruskin.database.sqlite.usage;

public class ExportEvent extends InstrumentEvent
{
   private String exportFormat="";
   
   public ExportEvent()
   {
       eventType = DiagnosticsTableEnum.EXPORT;
   }
   
   
   public ExportEvent(String serial, long date, String extension)
   {
       eventType = DiagnosticsTableEnum.EXPORT;
       this.serial=serial;
       timeStamp=date;
       exportFormat=extension;
   }


public String getExportFormat()
{
    return exportFormat;
}

}
