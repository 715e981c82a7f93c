/*
 * Runnable task that fills the calibration model's plateau data for one annotation, so the work
 * can be handed to another thread.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

import com.jalrivio.ruskin.data.model.annotation.Annotation;

class AnnotationDataUpdate implements Runnable {

    private final CalibrationModel model;

    private final Annotation annotation;


    public AnnotationDataUpdate(CalibrationModel model, Annotation annotation) {
        this.model = model;
        this.annotation = annotation;
    }

    @Override
    public void run() {
        try {
            model.populatePlateauData(annotation);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag so the running thread can still see it, and the task
            // then ends without rethrowing.
            Thread.currentThread().interrupt();
        }
    }

}
