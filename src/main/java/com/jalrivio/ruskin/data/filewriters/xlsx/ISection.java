/*
 * Declares a single no-argument create step; each shown implementation appends its rows to a
 * workbook it holds.
 */
package com.jalrivio.ruskin.data.filewriters.xlsx;

public interface ISection
{
    void create();
}
