/*
 * Builds a dataset overview page in three columns: a deployment card with logger identity, timing
 * and marker counts, the dataset's schedule cards, and a file information card. Labels are created
 * with a "-" placeholder. Two background tasks then fill them, one for deployment times and one
 * for sample and marker counts, so the page is built without waiting for the dataset queries. Each
 * task posts its results back to the display thread through updateLabel, which skips labels
 * already disposed. dispose cancels both tasks and disposes the schedule cards. The futures and
 * the cards stay null until createFormContent has run.
 */
package com.jalrivio.ruskin.ui.editors.gen4;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.marker.MarkerGroup;
import com.jalrivio.ruskin.data.model.marker.MarkerSeverity;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.editors.gen4.dataset.DatasetScheduleCards;
import com.jalrivio.ruskin.ui.swt.widgets.Label;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRForm;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;
import com.jalrivio.ruskin.ui.widgets.custom.card.Card;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Form page showing an overview of a dataset.
 */
public class Gen4RSKDatasetOverviewPage extends FormPage {

    private static final Logger LOG = Logger.getLogger(Gen4RSKDatasetOverviewPage.class);
    private static final String ID = "DatasetOverviewPageID"; //$NON-NLS-1$

    private DatasetScheduleCards scheduleCards;
    private final RSKDataset dataset;

    /**
     * Hold the futures of the two background tasks so dispose can cancel them.
     */
    private Future<?> deploymentFuture;
    private Future<?> statisticsFuture;

    public Gen4RSKDatasetOverviewPage(FormEditor editor, RSKDataset dataset) {
        super(editor, ID, Messages.PropertiesEditor_DATASET_OVERVIEW);

        this.dataset = dataset;
    }

    @Override
    public void dispose() {
        // The null checks cover a page disposed before its content was created.
        if (deploymentFuture != null) {
            deploymentFuture.cancel(true);
        }

        if (statisticsFuture != null) {
            statisticsFuture.cancel(true);
        }

        // scheduleCards is likewise null until column 2 is built; the file info card is not held,
        // so only the schedule cards are disposed here.
        Optional.ofNullable(scheduleCards).ifPresent(DatasetScheduleCards::dispose);
    }

    @Override
    protected void createFormContent(IManagedForm managedForm) {
        super.createFormContent(managedForm);
        create(managedForm);
    }

    private void addDeploymentInformation(final Composite parent) {

        // The "-" placeholders stay visible until the background task fills them, and stay for
        // good if the task fails before reaching them.
        final Label deploymentStartTimeLabel = RBRLabel.get(parent, Messages.Gen4RSKDatasetOverviewPage_ENABLED, "-");
        final Label deploymentFirstSampleTimeLabel = RBRLabel.get(parent, Messages.Gen4RSKDatasetOverviewPage_FIRST_SAMPLE, "-");
        final Label deploymentLastSampleTimeLabel = RBRLabel.get(parent, Messages.Gen4RSKDatasetOverviewPage_LAST_SAMPLE, "-");
        final Label deploymentTimeOffsetLabel = RBRLabel.get(parent, Messages.Gen4RSKDatasetOverviewPage_TIMEZONE, "-");
        final Label deploymentTimeDriftLabel = RBRLabel.get(parent,
                true,
                Messages.Gen4RSKDatasetOverviewPage_CLOCK_OFFSET,
                Messages.Gen4RSKDatasetOverviewPage_CLOCK_OFFSET_TOOLTIP,
                "-",
                Messages.Gen4RSKDatasetOverviewPage_CLOCK_OFFSET_TOOLTIP);

        // runAsync runs the task on the common ForkJoinPool, and each result reaches its label
        // through updateLabel.
        this.deploymentFuture = CompletableFuture.runAsync(() -> {
            updateLabel(deploymentStartTimeLabel, formatDate(dataset.getLoggingStart()));
            updateLabel(deploymentFirstSampleTimeLabel, formatDate(dataset.getFirstSampleTime()));
            updateLabel(deploymentLastSampleTimeLabel, formatDate(dataset.getLastSampleTime()));
            updateLabel(deploymentTimeOffsetLabel, getUTCOffset());
            // Drift is shown in milliseconds, so a drift of 250 becomes "250 ms".
            updateLabel(deploymentTimeDriftLabel, String.format("%d ms", dataset.getLoggerTimeDrift()));
        }).exceptionally(e -> {
            LOG.error("Failed to update dataset deployment information: " + e.getMessage());
            return null;
        });
    }

    private void addEventInformation(final Composite parent) {

        final Label numberOfSamplesLabel = RBRLabel.get(parent, Messages.DatasetOverviewPropertyPage_NUM_OF_SAMPLES, "-");
        final Label numberOfErrorsLabel = RBRLabel.get(parent, Messages.RSKDatasetOverviewPage_NUM_OF_ERRORS_LABEL, "-");
        final Label numberOfWarningsLabel = RBRLabel.get(parent, Messages.RSKDatasetOverviewPage_NUM_OF_WARNINGS_LABEL, "-");
        final Label numberOfInformationLabel = RBRLabel.get(parent, Messages.RSKDatasetOverviewPage_NUM_OF_INFORMATION_LABEL, "-");
        // The diagnostic label exists only with the factory role and the trace label only with the
        // developer option. Otherwise they are null, yet they are still passed to updateLabel,
        // which leaves the null case to WidgetUtilities.isAccessible.
        final Label numberOfDiagnosticLabel = RuntimeOptions.hasFactoryRole() ? //
                RBRLabel.get(parent, Messages.RSKDatasetOverviewPage_NUM_OF_DIAGNOSTICS_LABEL, "-") : null; //$NON-NLS-1$
        final Label numberOfTraceLabel = RuntimeOptions.isDeveloper() ? //
                RBRLabel.get(parent, Messages.RSKDatasetOverviewPage_NUM_OF_TRACE_LABEL, "-") : null; //$NON-NLS-1$

        statisticsFuture = CompletableFuture.runAsync(() -> {

            // The groups decide which markers count towards each severity total.
            final Set<MarkerGroup> groups = getMarkerGroups();
            // The sample count goes through the long overload, so it gets grouping separators like
            // the marker counts.
            updateLabel(numberOfSamplesLabel, dataset.getNSamples());
            updateLabel(numberOfErrorsLabel, dataset.getMarkerCount(MarkerSeverity.ERROR, groups));
            updateLabel(numberOfWarningsLabel, dataset.getMarkerCount(MarkerSeverity.WARNING, groups));
            updateLabel(numberOfInformationLabel, dataset.getMarkerCount(MarkerSeverity.INFORMATION, groups));
            updateLabel(numberOfDiagnosticLabel, dataset.getMarkerCount(MarkerSeverity.DIAGNOSTIC, groups));
            updateLabel(numberOfTraceLabel, dataset.getMarkerCount(MarkerSeverity.TRACE, groups));

        }).exceptionally(e -> {
            LOG.error("Failed to update dataset statistics: " + e.getMessage());
            return null;
        });
    }

    private static Set<MarkerGroup> getMarkerGroups() {
        // EnumSet.of gives a mutable set, so the adds below work on it.
        final Set<MarkerGroup> groups = EnumSet.of( //
                MarkerGroup.USER);

        // This check uses isFactory, not hasFactoryRole. A developer gets {USER, FACTORY,
        // DEVELOPMENT}, a factory user who is not a developer gets {USER, FACTORY}, and anyone
        // else gets {USER}.
        if (RuntimeOptions.isFactory() || RuntimeOptions.isDeveloper()) {
            groups.add(MarkerGroup.FACTORY);
        }

        if (RuntimeOptions.isDeveloper()) {
            groups.add(MarkerGroup.DEVELOPMENT);
        }

        return groups;
    }

    private void create(IManagedForm managedForm) {
        final ScrolledForm form = RBRForm.getPageForm(managedForm);
        final Composite parent = RBRComposite.getBackground(form.getBody());

        createColumns(parent);
    }

    private void createColumn1(final Composite parent) {
        final Composite column1 = RBRComposite.getWithoutMargins(parent);
        createDeploymentInformation(column1);
    }

    private void createColumn2(final Composite parent) {
        final Composite column2 = RBRComposite.getWithoutMargins(parent);
        scheduleCards = new DatasetScheduleCards(column2, dataset);
    }

    private void createColumn3(final Composite parent) {
        final Composite column3 = RBRComposite.getWithoutMargins(parent);
        new DatasetFileInfoCard(column3, dataset);
    }

    private void createColumns(Composite parent) {
        // The three columns are filled in this order: deployment, schedules, file info.
        final Composite columns = RBRComposite.getColumnedWithoutMargins(parent, 3);

        createColumn1(columns);
        createColumn2(columns);
        createColumn3(columns);
    }

    private void createDeploymentInformation(final Composite parent) {
        final Card card = new Card(parent, 1);

        // The title joins model and serial with one space; getLoggerFirmware must not return null,
        // since toString is called on it.
        card.setTitle(String.format("%s %s", dataset.getLoggerModel(), dataset.getLoggerSerial()));
        card.setSubheader(dataset.getLoggerFirmware().toString());
        card.addSeparator();

        addDeploymentInformation(RBRGroup.get(card, Messages.DatasetSelectionTable_DEPLOYMENT));
        addEventInformation(RBRGroup.get(card, Messages.Gen4RSKDatasetOverviewPage_STATISTICS));
    }

    private String formatDate(long instant) {
        // Every date uses the dataset's own UTC offset, the same value getUTCOffset displays.
        return TimeUtils.formatInstantForRskOverview(instant, dataset.getParameters().getOffsetFromUTC());
    }

    private String getUTCOffset() {
        final double offsetFactor = dataset.getParameters().getOffsetFromUTC();
        // An offset that is NaN or infinite shows "Unknown"; otherwise the parentheses are
        // stripped from the offset string.
        if (Double.isFinite(offsetFactor)) {
            return TimeUtils.getUTCOffsetString(offsetFactor).replace("(", "") //$NON-NLS-1$ $NON-NLS-1$
                                                  .replace(")", ""); //$NON-NLS-1$ $NON-NLS-1$
        }
        return "Unknown"; //$NON-NLS-1$
    }

    private void updateLabel(Label label, long value) {
        // "%,d" adds grouping for the default locale, so 1234567 becomes "1,234,567" in an English
        // locale.
        updateLabel(label, String.format("%,d", value)); //$NON-NLS-1$
    }

    private void updateLabel(Label label, String value) {
        // SWT widgets may only be changed on the display thread, so the change is queued there;
        // asyncExec returns at once, so the background task does not wait for the UI.
        Display.getDefault().asyncExec(() -> {
            // The page may be disposed before the queued runnable runs; the check then skips the
            // update instead of touching a disposed widget.
            if (!WidgetUtilities.isAccessible(label)) {
                return;
            }
            label.setText(value);
            label.requestLayout();
        });
    }
}
