/*
 * Merges a sample stream and a break stream into one stream by timestamp, taking whichever head is
 * earlier on each call. The result is time-ordered only if each provider is. At construction,
 * breaks before lowerBound are skipped; later, the first break beyond upperBound ends the break
 * stream. The sample stream itself is not bounded.
 */
package com.jalrivio.ruskin.data.model.sample;

import java.util.Iterator;

public class DownsampleWithBreaksIterator implements Iterator<Sample> {
    private final Iterator<Sample> sampleProvider;
    private final Iterator<Sample> breakProvider;
    
    private Sample currentSample = null;
    private Sample currentBreak = null;
    private final double upperBound;
    
    public DownsampleWithBreaksIterator(Iterator<Sample> sampleProvider, Iterator<Sample> breakProvider, double lowerBound, double upperBound) {
        this.sampleProvider = sampleProvider;
        this.breakProvider = breakProvider;
        this.upperBound = upperBound;
        
        currentSample = sampleProvider.hasNext() ? sampleProvider.next() : null;
        
        // With a null break provider, samples pass through unchanged.
        if(breakProvider != null) {
            // Skips null breaks and breaks before lowerBound; if the provider runs out,
            // currentBreak stays null.
            do {
                if(!breakProvider.hasNext()) {
                    return;
                }
                currentBreak = breakProvider.next();
            } while (currentBreak == null || !(currentBreak.getTimestamp() >= lowerBound));
        }
    }
    
    @Override
    public boolean hasNext() {
        return currentSample != null || currentBreak != null;
    }
    
    @Override
    public Sample next() {
        Sample sample = null;
        
        // A break goes first only if strictly earlier, so on equal timestamps the sample is
        // emitted first.
        if(currentBreak != null && (currentSample == null || (currentBreak.getTimestamp() < currentSample.getTimestamp()))) {
            /* Break is before the next sample */
            sample = currentBreak;
            // After construction, a null from the break provider also ends the breaks.
            currentBreak = breakProvider.hasNext() ? breakProvider.next() : null;
            
            // A break exactly at upperBound is still emitted; the first one beyond it stops all
            // later breaks.
            if(currentBreak != null && currentBreak.getTimestamp() > upperBound) {
                currentBreak = null;
            }
        } else if(currentSample != null){
            /* Sample is before the next break */
            sample = currentSample;
            currentSample = sampleProvider.hasNext() ? sampleProvider.next() : null;
        }
        
        // Returns null only when both streams are exhausted.
        return sample;
    }
}
