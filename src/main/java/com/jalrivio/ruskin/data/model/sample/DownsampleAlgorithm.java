/*
 * Contract for a downsampler that iterates as samples and builds ScheduleSampleData for given
 * schedules under a progress monitor.
 */
package com.jalrivio.ruskin.data.model.sample;

import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public interface DownsampleAlgorithm extends Iterable<Sample> {
    
    ScheduleSampleData getDownsampledData(List<Schedule> schedules, IProgressMonitor monitor) throws InterruptedException;
    
}
