/*
 * Shows PAA10 pressure calibration validation results as two titled rows of status cards inside a
 * vertically scrolling area under the given parent. The constructor builds the cards from the
 * supplied validation data. onAnnotationChanged is marked @Subscribe for the EventManager created
 * with this instance. For calibration-plateau annotations on this dataset's file, it revalidates
 * over the annotation's start and end, replaces the data and rebuilds the cards. The scrolled
 * composite is created once and reused, while its content child is torn down and recreated. Each
 * card is derived from the data field at build time.
 */
package com.jalrivio.ruskin.ui.editors.pages.pcal;

import com.jalrivio.ruskin.calibration.validation.paa10.Paa10PressureCalibrationValidationData;
import com.jalrivio.ruskin.calibration.validation.paa10.Paa10PressureCalibrationValidator;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelAnnotationChangedEvent;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.builders.ScrolledCompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.custom.card.status.Pa10ValidationCard;
import com.jalrivio.ruskin.ui.widgets.status.Status;
import com.jalrivio.ruskin.ui.widgets.status.StatusItem;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class Paa10StatusCards {

    /**
     * Pixel gap used twice: as the vertical spacing between stacked titles and rows in the
     * content, and as the horizontal spacing between cards in a row.
     */
    private static final int CARD_SPACING = 10;

    private final Composite parent;
    private final RSKDataset dataset;
    private final EventManager eventManager = new EventManager(this);

    /**
     * Not final because an annotation change replaces it with revalidated data; every
     * create...Status method reads this field when the cards are built.
     */
    private Paa10PressureCalibrationValidationData data;
    /**
     * Kept across rebuilds; it is null only until the first createContent call.
     */
    private ScrolledComposite scrolled;
    /**
     * The current card container inside the scroller; it is set to null during a rebuild so the
     * resize listener skips it.
     */
    private Composite content;

    public Paa10StatusCards(Composite parent, Paa10PressureCalibrationValidationData data) {
        this.parent = parent;
        // Taken once from the initial data and never changed; it is used to filter events by file
        // path and to revalidate.
        this.dataset = data.getDataset();
        this.data = data;

        createContent();

        // Releases the event manager when the parent goes away, so no rebuild is attempted on a
        // dead widget tree.
        parent.addDisposeListener(e -> {
            eventManager.dispose();
        });
    }

    @Subscribe
    public void onAnnotationChanged(DatasetChartingModelAnnotationChangedEvent event) {
        // Events for other files are ignored by comparing the datasource with this dataset's full
        // path; Objects.equals also copes with a null datasource.
        if (!Objects.equals(event.getDatasource(), dataset.getFileFullPath())) {
            return;
        }

        Annotation annotation = event.getAnnotation();
        if (annotation == null) {
            return;
        }

        // Only calibration-plateau annotations trigger revalidation; other annotation types leave
        // the cards unchanged.
        if (annotation.getAnnotationType() != AnnotationType.CALIBRATION_PLATEAU) {
            return;
        }

        // The new data must be assigned before rebuildContent, because the rebuilt cards read this
        // field.
        data = Paa10PressureCalibrationValidator.revalidate(dataset, annotation.getStart(), annotation.getEnd());
        rebuildContent();
    }

    private void rebuildContent() {
        // Does nothing when the widgets are already disposed, or before the scroller has been
        // created.
        if (parent.isDisposed() || scrolled == null || scrolled.isDisposed()) {
            return;
        }

        // Disposing every child of the scroller removes the old content and its cards, but keeps
        // the scroller itself for createContent to reuse.
        for (Control child : scrolled.getChildren()) {
            child.dispose();
        }

        // Cleared so that a resize during the rebuild does not measure a disposed composite.
        content = null;
        createContent();
        // Passing true and true marks the layout as changed and lays out all descendants, so the
        // new cards are positioned.
        parent.layout(true, true);
    }

    private void createContent() {
        // The scroller is built only on the first call, or again if it has been disposed.
        if (scrolled == null || scrolled.isDisposed()) {
            scrolled = ScrolledCompositeBuilder.getBuilder(parent, SWT.V_SCROLL)
                .withBackground(parent.getBackground())
                .withExpandHorizontal(true)
                .withExpandVertical(true)
                .build();

            // On each resize, the minimum size is recomputed from the content's preferred size, so
            // the vertical scrollbar appears once the cards are taller than the viewport.
            scrolled.addListener(SWT.Resize, e -> {
                if (content == null || content.isDisposed()) {
                    return;
                }
                scrolled.setMinSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT));
            });
        }

        // The cast below assumes this helper gives the composite a GridLayout.
        content = RBRComposite.getWithoutMargins(scrolled);
        GridLayout layout = (GridLayout) content.getLayout();
        layout.verticalSpacing = CARD_SPACING;

        // The content must be attached to the scroller before its minimum size is computed below.
        scrolled.setContent(content);

        // The sections stack in order: Verification first, then offset correction.
        createValidationSection(content);

        createOffsetCorrectionSection(content);

        content.layout(true, true);
        // Uses the preferred size with unconstrained width and height as the scroll minimum.
        scrolled.setMinSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        parent.redraw();
        parent.requestLayout();
    }

    private void createValidationSection(Composite host) {
        RBRLabel.getTitle(host, false, "Verification");

        // The row's column count is taken from this list's size, so each card gets its own column.
        List<StatusItem> cardItems = List.of(
            createAtmosphericValidationStatus(),
            createAtmosphericStandardDeviationStatus()
        );

        Composite row = createCardRow(host, cardItems.size());

        for (StatusItem item : cardItems) {
            new Pa10ValidationCard(row, item);
        }
    }

    private void createOffsetCorrectionSection(Composite host) {
        // Arrays.toString renders the coefficients as a bracketed, comma-separated list, or as
        // "null" if there are none.
        RBRLabel.getTitle(host, false, "Offset correction "+ Arrays.toString(data.getOffsetCorrectionCoefficients()));

        List<StatusItem> cardItems = List.of(
            createAtmosphericOffsetStatus(),
            createAtmosphericStandardDeviationStatus()
        );

        Composite row = createCardRow(host, cardItems.size());

        for (StatusItem item : cardItems) {
            new Pa10ValidationCard(row, item);
        }
    }

    private Composite createCardRow(Composite host, int columns) {
        // A grid row with one column per card, equal column widths and CARD_SPACING between cards.
        // Both casts assume the helper sets a GridLayout and GridData.
        Composite row = RBRComposite.getColumnedWithoutMargins(host, columns);

        GridLayout rowLayout = (GridLayout) row.getLayout();
        rowLayout.horizontalSpacing = CARD_SPACING;
        rowLayout.makeColumnsEqualWidth = true;

        GridData rowData = (GridData) row.getLayoutData();
        // The row does not grab extra height and sits at the top, so rows stay packed rather than
        // spreading across the scroll area.
        rowData.grabExcessVerticalSpace = false;
        rowData.verticalAlignment = GridData.BEGINNING;

        return row;
    }

    private StatusItem createAtmosphericValidationStatus() {
        Status status = data.isAtmosphericPressureWithinTolerance() ? Status.VALID : Status.INVALID;

        String value = String.format("%.5f dbar", data.getAtmosphericPressureUncorrectedError());
        // The comparison sign comes from the tolerance flag, not from comparing these numbers
        // here. For example, an error of -0.00321 within a tolerance of 0.01 gives the value
        // "-0.00321 dbar" and the description "0.00321 < 0.01000 dbar".
        String description = String.format(
            "%.5f %s %.5f dbar",
            Math.abs(data.getAtmosphericPressureUncorrectedError()),
            data.isAtmosphericPressureWithinTolerance() ? "<" : ">",
            data.getAcceptanceTolerance()
        );

        return new StatusItem(
            status,
            "Atmospheric error",
            value,
            description,
            ""
        );
    }

    private StatusItem createAtmosphericOffsetStatus() {
        // The error remaining after correction equals sensor plus offset minus reference. For
        // example, 10.1300 + (-0.0200) - 10.1050 = 0.0050, shown as "0.00500 dbar".
        double calibratedOffset = data.getAtmosphereSensorPressure() + data.getOffsetCorrection() - data.getAtmosphereReferencePressure();
        String value = String.format("%.5f dbar", calibratedOffset);
        String notes = String.format("Coefficient: %.5f", data.getOffsetCorrection());
        String description = String.format(
            "%.4f + %.4f - %.4f dbar",
            data.getAtmosphereSensorPressure(),
            data.getOffsetCorrection(),
            data.getAtmosphereReferencePressure()
        );

        // This card's status is fixed at VALID, whatever the computed offset.
        return new StatusItem(
            Status.VALID,
            "Atmospheric error",
            value,
            description,
            notes
        );
    }

    private StatusItem createAtmosphericStandardDeviationStatus() {
        // The value and the description both show the standard deviation of the sensor pressure in
        // the atmosphere data, checked against the sensor tolerance.
        Status status = data.isAtmosphericStandardDeviationValid() ? Status.VALID : Status.INVALID;

        String value = String.format("%.5f dbar", data.getAtmosphereData().getSensorPressureStdDev());
        String description = String.format(
            "%.5f %s %.5f dbar",
            data.getAtmosphereData().getSensorPressureStdDev(),
            data.isAtmosphericStandardDeviationValid() ? "<" : ">",
            data.getSensorStandardDeviationTolerance()
        );

        return new StatusItem(
            status,
            "Atmospheric STdev",
            value,
            description,
            ""
        );
    }
}
