package com.jalrivio.ruskin.ui.views.navigator.view;

/**
 * The columns of the navigator tree, in the order they appear in the tree: the node itself, its
 * serial number and the streaming, auto-stop, auto-download and auto-deploy status icons.
 */
public enum NavigatorColumn implements ITreeColumn
{
    /**
     * The declaration order is the column order: getIndex returns the ordinal, so inserting or
     * moving a constant shifts the index of every later column.
     */
    NODE("Name"),
    PROPERTY_1("Serial"),
    PROPERTY_2("Streaming"),
    PROPERTY_3("Auto-stop"),
    PROPERTY_4("Auto-download"),
    PROPERTY_5("Auto-deploy");

    private final String label;

    private NavigatorColumn(final String label)
    {
        this.label = label;
    }

    /**
     * @return the position of the column in the tree; NODE is 0 and PROPERTY_5 is 5
     */
    @Override
    public int getIndex()
    {
        return ordinal();
    }

    @Override
    public String getLabel()
    {
        return label;
    }

    @Override
    public String toString()
    {
        return getLabel();
    }
}
