package com.jalrivio.ruskin.rcp.handlers;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;

/**
 * Forwards progress to the wrapped monitor but keeps its own fixed task name. Sub-task text is
 * replaced with a running percentage.
 */
class P2UpdateMonitorWrapper extends ProgressMonitorWrapper
{
    private double totalWork = 0;
    private double totalWorkDone = 0;
    private final String taskname;

    protected P2UpdateMonitorWrapper( String taskname, IProgressMonitor monitor )
    {
        super( monitor );
        this.taskname = taskname;
    }

    @Override
    public void beginTask( String name, int totalWork )
    {
        this.totalWork = totalWork;
        // The name passed in is ignored in favour of the fixed task name.
        super.beginTask( taskname, totalWork );
    }

    @Override
    public void done()
    {
        // Setting done to the full total makes the last message read 100%.
        totalWorkDone = totalWork;
        updateProgress();
        super.done();
    }

    private String getProgressMessage()
    {
        // For example, 30 of 120 units gives 25%. If totalWork is 0, the division by zero on
        // doubles does not throw, and the cast yields 0 for NaN or Integer.MAX_VALUE for infinity.
        int percent = (int)( totalWorkDone / totalWork * 100.0 );
        return String.format( "%d%% completed", percent );
    }

    @Override
    public void internalWorked( double work )
    {
        totalWorkDone += work;
        updateProgress();
        super.internalWorked( work );
    }

    @Override
    public void setTaskName( String name )
    {
        // Incoming task names are ignored here as well.
        super.setTaskName( taskname );
        updateProgress();
    }

    @Override
    public void subTask( String name )
    {
        // Incoming sub-task text is dropped and replaced with the percentage.
        updateProgress();
    }

    private void updateProgress()
    {
        super.subTask( getProgressMessage() );
    }

    @Override
    public void worked( int work )
    {
        totalWorkDone += work;
        updateProgress();
        super.worked( work );
    }
}
