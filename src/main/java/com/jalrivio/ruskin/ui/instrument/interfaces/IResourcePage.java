/*
 * Declares two notifications: the sampling period was updated, and resource estimates need
 * updating.
 */
package com.jalrivio.ruskin.ui.instrument.interfaces;

public interface IResourcePage
{
    void updatedSamplingPeriod();

    void updateResourceEstimates();
}
