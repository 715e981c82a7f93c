/*
 * Builds a chart tooltip that shows one annotation's numbered type, title, details, and start and
 * end times. Depending on the annotation, it also shows GPS source and coordinates, or calibration
 * channel and reference fields, and lets the user edit them once enabled. Construction runs in a
 * fixed order: widgets from createContents are chained into a form layout by setLayoutData, filled
 * by setWidgetsFromAnnotation, then made read-only by setEnabled(false) and packed. Edits pass
 * through modify listeners that set a shared dirty flag and call verify; the calibration channel
 * choice is written straight into the annotation, while text edits stay in the widgets for the
 * getters to read. A DatasetChartingModelAnnotationChangedEvent for the same annotation refreshes
 * the calibration and time widgets and relays out the tooltip.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelAnnotationChangedEvent;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.channel.Channel;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Keeps one annotation for its whole lifetime and mirrors it into widgets; the dirty flag records
 * unsaved edits made in any of the fields.
 */
public class SwtAnnotationTooltip extends SwtTooltip
{
    /**
     * Placeholder text in both time labels until setTimeWidgetsFromAnnotation writes the
     * annotation's real start and end.
     */
    private static final String INITIAL_TIME = "2000-01-01 00:00:00";
    
    private static final String DEFAULT_ANNOTATION_NAME = Messages.SwtAnnotationTooltip_Annotation_Label_Default;
    private static final String REFERENCE_LABEL = Messages.SwtAnnotationTooltip_Reference_Label;
    private static final String TITLE_LABEL = Messages.SwtAnnotationTooltip_Title_Label;
    private static final String ANNOTATION_NAME_LABEL = Messages.SwtAnnotationTooltip_Annotation_Name_Label;
    private static final String DETAILS_LABEL = Messages.SwtAnnotationTooltip_Details_Label;
    private static final String DESCRIPTION_LABEL = Messages.SwtAnnotationTooltip_Annotation_Description_Label;
    private static final String LATITUDE_LABEL = Messages.SwtAnnotationTooltip_Latitude_Label;
    private static final String LONGITUDE_LABEL = Messages.SwtAnnotationTooltip_Longitude_Label;
    /**
     * Degree sign that the format "%s (%s)" puts in parentheses after the latitude and longitude
     * captions.
     */
    private static final String DEGREES_LABEL = "\u00B0";
    private static final String CHANNEL_LABEL = Messages.SwtAnnotationTooltip_Channel_Label;
    /**
     * Starting text of the latitude, longitude and reference value fields until the annotation's
     * values replace it.
     */
    private static final String DIGIT_ZERO = "0";
    /**
     * Created with this tooltip as argument and disposed by the listener that
     * listenForAnnotationChanges adds, when the tooltip is disposed.
     */
    private final EventManager eventManager = new EventManager(this);
    private Label annotationTypeLabel;
    private Label titleLabel;
    protected Text titleText;
    private Label detailsLabel;
    private Text detailsText;
    private Label latitudeLabel;
    private Text latitudeText;
    private Label longitudeLabel;
    private Text longitudeText;
    private Label sourceLabel;
    private Text sourceText;
    private Label startTimeLabel;
    private Label endTimeLabel;
    private Label calibrationChannelLabel;
    
    private Combo calibrationChannelCombo;
    private Label calibrationReferenceValueLabel;
    private Text calibrationReferenceValueText;
    private Label calibrationReferenceNameLabel;
    private Text calibrationReferenceNameText;
    /**
     * Controls gathered by addLabelAndText whose parent is the tooltip itself; setLayoutData
     * installs them as the tooltip's tab order.
     */
    private List<Control> tabableControls;
    /**
     * Fixed at construction; every refresh reads from it, and the calibration channel combo writes
     * its choice into it.
     */
    private final Annotation annotation;
    /**
     * Set by the edit listeners through setDirty, which keeps it false for a missing or
     * non-editable annotation.
     */
    private boolean dirty;
    
    /**
     * Shows whatever annotation the chart model has selected; setWidgetsFromAnnotation tolerates
     * null, but setLayoutData and setEnabled read the annotation without a null check.
     */
    public SwtAnnotationTooltip(final SwtChart parent, final int style) {
        this(parent, style, parent.getChartModel().getSelectedAnnotation());
    }
    
    public SwtAnnotationTooltip(final SwtChart parent, final int style, final Annotation annotation) {
        super(parent, style | 0x40000 | 0x40000000);
        this.tabableControls = new ArrayList<Control>();
        this.dirty = false;
        this.annotation = annotation;
        // Widgets are laid out before they are filled. setEnabled(false) then hides the rows the
        // annotation kind lacks and leaves every field read-only until a caller enables editing.
        this.listenForAnnotationChanges();
        this.setLayoutData();
        this.setWidgetsFromAnnotation();
        this.setEnabled(false);
        this.pack(true);
    }
    
    /**
     * Places one row: the label hangs off the previous control with a 3-pixel offset, at column
     * width x and row height y. The text starts 3 pixels after the label, lines up with it and
     * stretches to 8 pixels short of the right edge. Only text controls whose parent is the
     * tooltip itself are added to the collected tab list.
     */
    private void addLabelAndText(final Control attachment, final Control label, final Control text, final int x, final int y) {
        Control wParam = label;
        final FormData labelLayoutData = new FormData(x, y);
        labelLayoutData.left = new FormAttachment(attachment, 0, 16384);
        labelLayoutData.top = new FormAttachment(attachment, 3, 1024);
        wParam.setLayoutData(labelLayoutData);
        Control control = text;
        final FormData data = new FormData();
        data.left = new FormAttachment(label, 3, 131072);
        data.right = new FormAttachment(100, -8);
        data.top = new FormAttachment(label, 0, 128);
        control.setLayoutData(data);
        if (control.getParent() == this) {
            this.tabableControls.add(control);
        }
    }
    
    /**
     * Measures bottom-up and ignores the hints: an 8-pixel margin, then the type label's height
     * plus a 3-pixel gap, then the same for each visible row. Width grows only from the time
     * label, by twice its width plus 9. Example: rows 15 high, only title and details visible,
     * time label 120 wide: height 8+18+18+18+18+11=91 and width 8+249+8=265.
     */
    @Override
    public Point computeSize(final int wHint, final int hHint) {
        final Rectangle annotationBounds = (this.annotation == null) ? null : this.getParent().getObjectBounds(this.annotation);
        // With no annotation, or one for which the parent chart reports no bounds, the tooltip
        // takes no space at all.
        if (this.annotation == null || annotationBounds == null) {
            return new Point(0, 0);
        }
        int width = 8;
        int height = 8;
        height += this.annotationTypeLabel.computeSize(-1, -1).y + 3;
        if (this.titleLabel.isVisible()) {
            height += this.titleText.computeSize(-1, -1).y + 3;
        }
        if (this.detailsLabel.isVisible()) {
            height += this.detailsText.computeSize(-1, -1).y + 3;
        }
        if (this.startTimeLabel.isVisible()) {
            final Point p = this.startTimeLabel.computeSize(-1, -1);
            width += p.x * 2 + 9;
            height += p.y + 3;
        }
        if (this.annotation.isGps() && this.sourceLabel.isVisible()) {
            height += this.sourceText.computeSize(-1, -1).y + 3;
        }
        if (this.annotation.isGps() && this.latitudeLabel.isVisible()) {
            height += this.latitudeText.computeSize(-1, -1).y + 3;
        }
        if (this.annotation.isGps() && this.longitudeLabel.isVisible()) {
            height += this.longitudeText.computeSize(-1, -1).y + 3;
        }
        if (this.annotation.hasCalibrationChannel() && this.calibrationChannelLabel.isVisible()) {
            height += this.calibrationChannelCombo.computeSize(-1, -1).y + 3;
        }
        if (this.annotation.hasCalibrationReferenceValue() && this.calibrationReferenceValueLabel.isVisible()) {
            height += this.calibrationReferenceValueText.computeSize(-1, -1).y + 3;
        }
        if (this.annotation.requiresCalibrationReference() && this.calibrationReferenceNameText.isVisible()) {
            height += this.calibrationReferenceNameText.computeSize(-1, -1).y + 3;
        }
        final int calculateEdge = 10 + 1;
        height += calculateEdge;
        width += 2 * 4;
        // The contents panel gets the size without the final 15 pixels, so with the numbers above
        // it is 265x91 while 265x106 is returned.
        this.getContents().setSize(width, height);
        height += 15;
        return new Point(width, height);
    }
    
    @Override
    protected void createColorScheme() {
        this.createColorScheme(SwtTooltip.RGB_FOREGROUND_HOVER, SwtTooltip.RGB_BACKGROUND_HOVER);
    }
    
    /**
     * Creates every possible widget once, whatever the annotation kind; setEnabled later hides
     * rows the annotation lacks, and setLayoutData places only those it needs. Each control gets
     * the given font, and placeholder texts stand until setWidgetsFromAnnotation runs.
     */
    @Override
    protected void createContents(final Font font) {
        (this.annotationTypeLabel = new Label(this.getContents(), 1074020352)).setFont(font);
        this.annotationTypeLabel.setText(SwtAnnotationTooltip.DEFAULT_ANNOTATION_NAME);
        (this.titleLabel = new Label(this.getContents(), 1074135040)).setText(SwtAnnotationTooltip.TITLE_LABEL);
        this.titleLabel.setFont(font);
        (this.titleText = new Text(this.getContents(), 1074020352)).setText(SwtAnnotationTooltip.ANNOTATION_NAME_LABEL);
        this.titleText.setFont(font);
        // Each edit listener marks the tooltip dirty when the text differs from the annotation's
        // stored value and then validates it. The flag stays set until save clears it, so a field
        // edited back does not hide another field's edit. setDirty keeps the flag false for
        // annotations that cannot be edited.
        this.titleText.addModifyListener(event -> {
            this.setDirty(this.isDirty() || !this.titleText.getText().equals(this.annotation.getTitle()));
            this.verify();
            
            return;
        });
        (this.detailsLabel = new Label(this.getContents(), 1074135040)).setText(SwtAnnotationTooltip.DETAILS_LABEL);
        this.detailsLabel.setFont(font);
        (this.detailsText = new Text(this.getContents(), 1074020352)).setText(SwtAnnotationTooltip.DESCRIPTION_LABEL);
        this.detailsText.setFont(font);
        this.detailsText.addModifyListener(event -> {
            this.setDirty(this.isDirty() || !this.detailsText.getText().equals(this.annotation.getDescription()));
            this.verify();
            
            return;
        });
        (this.sourceLabel = new Label(this.getContents(), 1074135040)).setText(Messages.SwtAnnotationTooltip_Source_Label);
        this.sourceLabel.setFont(font);
        (this.sourceText = new Text(this.getContents(), 1074020352)).setText("");
        this.sourceText.setFont(font);
        this.sourceText.addModifyListener(event -> {
            this.setDirty(this.isDirty() || !this.sourceText.getText().equals(this.annotation.getSource()));
            this.verify();
            
            return;
        });
        (this.latitudeLabel = new Label(this.getContents(), 1074135040)).setText(String.format("%s (%s)", SwtAnnotationTooltip.LATITUDE_LABEL, SwtAnnotationTooltip.DEGREES_LABEL));
        this.latitudeLabel.setFont(font);
        (this.latitudeText = new Text(this.getContents(), 1074020352)).setText(SwtAnnotationTooltip.DIGIT_ZERO);
        this.latitudeText.setFont(font);
        this.latitudeText.addModifyListener(event -> {
            // Compared in the four-decimal form setWidgetsFromAnnotation fills the field with, so
            // 49.5 shown as "49.5000" does not count as changed.
            this.setDirty(this.isDirty() || !this.latitudeText.getText().equals(String.format(Locale.ROOT, "%.4f", this.annotation.getLatitude())));
            this.verify();

            return;
        });
        (this.longitudeLabel = new Label(this.getContents(), 1074135040)).setText(String.format("%s (%s)", SwtAnnotationTooltip.LONGITUDE_LABEL, SwtAnnotationTooltip.DEGREES_LABEL));
        this.longitudeLabel.setFont(font);
        (this.longitudeText = new Text(this.getContents(), 16384)).setText(SwtAnnotationTooltip.DIGIT_ZERO);
        this.longitudeText.setFont(font);
        this.longitudeText.addModifyListener(event -> {
            this.setDirty(this.isDirty() || !this.longitudeText.getText().equals(String.format(Locale.ROOT, "%.4f", this.annotation.getLongitude())));
            this.verify();

            return;
        });

        (this.calibrationChannelLabel = new Label(this.getContents(), 1074135040)).setText(SwtAnnotationTooltip.CHANNEL_LABEL);
        this.calibrationChannelLabel.setFont(font);
        // Each item's caption comes from createChannelLabel and is also the key under which its
        // Channel is stored with setData, so the combo text maps back to a channel. Hidden
        // channels and those not calibratable from annotations are left out; if two channels give
        // the same caption, the later one's Channel is stored under it.
        this.calibrationChannelCombo = new Combo(this.getContents(), 16396);
        for (final Channel channel : this.getModel().getChannels().stream()
                .filter(c -> !c.isHidden() && c.isCalibratableUsingAnnotations())
                .collect(Collectors.toList())) {
            final String name = this.createChannelLabel(channel);
            this.calibrationChannelCombo.add(name);
            this.calibrationChannelCombo.setData(name, channel);
            // Preselects the item whose channel id equals the annotation's current channel index.
            if (this.annotation != null && this.annotation.getChannelIndex() == channel.getId()) {
                this.calibrationChannelCombo.setText(name);
            }
        }
        // When no item matched, the text is emptied; getCalibrationChannelIndex reads an empty
        // text as no channel and falls back to the annotation's own index.
        if (this.calibrationChannelCombo.getSelectionIndex() < 0) {
            this.calibrationChannelCombo.setText("");
        }
        this.calibrationChannelCombo.setFont(font);
        this.calibrationChannelCombo.addModifyListener(event -> {
            final Channel selectedChannel = (Channel)this.calibrationChannelCombo.getData(this.calibrationChannelCombo.getText());
            // The dirty check must come before the write below: afterwards the ids would always
            // match, and a change would never mark the tooltip dirty. Unlike the text fields, this
            // choice takes effect on the annotation at once.
            this.setDirty(this.isDirty() || selectedChannel.getId() != this.annotation.getChannelIndex());
            this.annotation.setCalibrationChannelIndex(selectedChannel.getId());
            this.verify();
            
            return;
        });

        (this.calibrationReferenceValueLabel = new Label(this.getContents(), 1074135040)).setText(SwtAnnotationTooltip.REFERENCE_LABEL);
        this.calibrationReferenceValueLabel.setFont(font);
        (this.calibrationReferenceValueText = new Text(this.getContents(), 16384)).setText(SwtAnnotationTooltip.DIGIT_ZERO);
        this.calibrationReferenceValueText.setFont(font);
        this.calibrationReferenceValueText.addModifyListener(event -> {
            // Compared with Double.toString of the stored value, the form
            // setCalibrationWidgetsFromAnnotation writes. So 25.0 shown as "25.0" counts as
            // unchanged, but retyping it as "25" marks the tooltip dirty.
            this.setDirty(this.isDirty() || !this.calibrationReferenceValueText.getText().equals(Double.toString(this.annotation.getCalibrationReferenceValue())));
            this.verify();
            
            return;
        });
        (this.calibrationReferenceNameLabel = new Label(this.getContents(), 1074135040)).setText(SwtAnnotationTooltip.REFERENCE_LABEL);
        this.calibrationReferenceNameLabel.setFont(font);
        (this.calibrationReferenceNameText = new Text(this.getContents(), 16384)).setFont(font);
        // The reference name is display-only: it has no modify listener, and setEnabled keeps it
        // disabled in both modes.
        this.calibrationReferenceNameText.setEnabled(false);
        (this.startTimeLabel = new Label(this.getContents(), 1090781184)).setText(SwtAnnotationTooltip.INITIAL_TIME);
        this.startTimeLabel.setFont(font);
        (this.endTimeLabel = new Label(this.getContents(), 1090781184)).setText(SwtAnnotationTooltip.INITIAL_TIME);
        this.endTimeLabel.setFont(font);
        // Tabbing inside the contents follows field order from title to reference name, and the
        // tooltip tabs only into its contents. An exception here, such as one for a control that
        // is not a child of the contents, is logged and construction carries on.
        try {
            this.getContents().setTabList(new Control[] { this.titleText, this.detailsText, this.sourceText, this.latitudeText, this.longitudeText, this.calibrationChannelCombo, this.calibrationReferenceValueText, this.calibrationReferenceNameText });
            this.setTabList(new Control[] { this.getContents() });
        } catch (Exception e) {
            SwtAnnotationTooltip.LOG.error(e.getMessage(), (Throwable)e);
        }
    }
    
    public Annotation getAnnotation() {
        return this.annotation;
    }
    
    /**
     * Always a zero-size rectangle at the origin, never null, so the bounds test in isVisible
     * passes unless a subclass returns null.
     */
    protected Rectangle getAnnotationBounds() {
        return new Rectangle(0, 0, 0, 0);
    }
    
    /**
     * Reads the Channel stored under the combo's current text; when the text maps to none, such as
     * an empty text, the annotation's own channel index is returned.
     */
    protected int getCalibrationChannelIndex() {
        final Channel channel = (Channel)this.calibrationChannelCombo.getData(this.calibrationChannelCombo.getText());
        return (channel == null) ? this.annotation.getChannelIndex() : channel.getId();
    }
    
    /**
     * These getters return raw field text; parsing and range checks happen only in verify.
     */
    protected String getCalibrationReferenceValueText() {
        return this.calibrationReferenceValueText.getText();
    }
    
    protected String getDetailsText() {
        return this.detailsText.getText();
    }
    
    public Label getEndLabel() {
        return this.endTimeLabel;
    }
    
    protected String getLatitudeText() {
        return this.latitudeText.getText();
    }
    
    protected String getLongitudeText() {
        return this.longitudeText.getText();
    }
    
    protected String getSourceText() {
        return this.sourceText.getText();
    }
    
    /**
     * Returns the label with the annotation's type and numbering, not the title caption.
     */
    public Label getNameLabel() {
        return this.annotationTypeLabel;
    }
    
    public Label getStartLabel() {
        return this.startTimeLabel;
    }
    
    public Label getTitleLabel() {
        return this.titleLabel;
    }
    
    protected String getTitleText() {
        return this.titleText.getText();
    }
    
    public boolean isDirty() {
        return this.dirty;
    }
    
    @Override
    public boolean isVisible() {
        // Requires an annotation that is itself visible, non-null bounds from getAnnotationBounds,
        // and the widget's own SWT visibility.
        return this.getAnnotation() != null && this.getAnnotation().isVisible() && this.getAnnotationBounds() != null && super.isVisible();
    }
    
    @Subscribe
    public void annotationChangeHandler(final DatasetChartingModelAnnotationChangedEvent event) {
        // Only events about this tooltip's annotation, matched by equals, refresh anything.
        // Calibration and time widgets are rewritten, while title, details and GPS fields keep
        // whatever the user has typed.
        if (this.annotation.equals(event.getAnnotation())) {
            this.setCalibrationWidgetsFromAnnotation();
            this.setTimeWidgetsFromAnnotation();
        }
    }
    
    private void listenForAnnotationChanges() {
        // Adds a dispose listener that disposes the event manager together with the tooltip.
        this.addListener(SWT.Dispose, (SafeSwtEventListener)(e -> this.eventManager.dispose()));
    }
    
    private void setCalibrationWidgetsFromAnnotation() {
        if (this.annotation == null) {
            return;
        }


        // If the annotation's channel is not among the combo items, the first item is chosen and
        // its channel is written back into the annotation. With no items the annotation keeps its
        // channel.
        if (this.annotation.hasCalibrationChannel() && !this.calibrationChannelCombo.isDisposed()) {
            // Matching uses Channel equals against each item's stored data, so the first item
            // holding the model's channel for this index is selected.
            final Channel c = this.getModel().getChannelFromId(this.annotation.getChannelIndex());
            for (final String key : this.calibrationChannelCombo.getItems()) {
                if (this.calibrationChannelCombo.getData(key).equals(c)) {
                    this.calibrationChannelCombo.select(this.calibrationChannelCombo.indexOf(key));
                    break;
                }
            }
            if (this.calibrationChannelCombo.getSelectionIndex() < 0 && this.calibrationChannelCombo.getItemCount() > 0) {
                this.calibrationChannelCombo.select(0);
                final Channel channel = (Channel)this.calibrationChannelCombo.getData(this.calibrationChannelCombo.getText());
                this.annotation.setCalibrationChannelIndex(channel.getId());
            }
        }

        // The reference value field is made editable exactly when the annotation is, regardless of
        // setEnabled. A refresh from annotationChangeHandler can therefore unlock it while the
        // other fields stay read-only.
        if (this.annotation.hasCalibrationReferenceValue() && !this.calibrationReferenceValueText.isDisposed()) {
            this.calibrationReferenceValueText.setText(Double.toString(this.annotation.getCalibrationReferenceValue()));
            this.calibrationReferenceValueText.setEditable(this.annotation.isEditable());
        }
        if (this.annotation.requiresCalibrationReference() && !this.calibrationReferenceNameText.isDisposed()) {
            // The reference source name is always written read-only.
            this.calibrationReferenceNameText.setText(this.annotation.getCalibrationReferenceSourceName());
            this.calibrationReferenceNameText.setEditable(false);
        }
    }
    
    public void setDirty(final boolean value) {
        // A true value is dropped for a missing or non-editable annotation, so the flag can only
        // be set for editable ones; false always clears it.
        this.dirty = (value && this.annotation != null && this.annotation.isEditable());
    }
    
    @Override
    public void setEnabled(final boolean enabled) {
        // Row visibility follows the annotation kind, whatever enabled says; setLayoutData and
        // computeSize consult the same kind checks.
        this.latitudeLabel.setVisible(this.getAnnotation().isGps());
        this.latitudeText.setVisible(this.getAnnotation().isGps());
        this.longitudeLabel.setVisible(this.getAnnotation().isGps());
        this.longitudeText.setVisible(this.getAnnotation().isGps());
        this.sourceLabel.setVisible(this.getAnnotation().isGps());
        this.sourceText.setVisible(this.getAnnotation().isGps());
        this.calibrationChannelLabel.setVisible(this.getAnnotation().hasCalibrationChannel());
        this.calibrationChannelCombo.setVisible(this.getAnnotation().hasCalibrationChannel());
        this.calibrationReferenceValueLabel.setVisible(this.getAnnotation().hasCalibrationReferenceValue());
        this.calibrationReferenceValueText.setVisible(this.getAnnotation().hasCalibrationReferenceValue());
        this.calibrationReferenceNameLabel.setVisible(this.getAnnotation().requiresCalibrationReference());
        this.calibrationReferenceNameText.setVisible(this.getAnnotation().requiresCalibrationReference());
        // Editing needs both enabled and an editable annotation, plus the matching kind for the
        // GPS and calibration fields.
        final boolean edit = enabled && this.getAnnotation().isEditable();
        this.titleText.setEditable(edit);
        this.detailsText.setEditable(edit);
        this.sourceText.setEditable(edit && this.getAnnotation().isGps());
        this.latitudeText.setEditable(edit && this.getAnnotation().isGps());
        this.longitudeText.setEditable(edit && this.getAnnotation().isGps());
        this.calibrationChannelCombo.setEnabled(edit && this.getAnnotation().hasCalibrationChannel());
        this.calibrationReferenceValueText.setEditable(edit && this.getAnnotation().hasCalibrationReferenceValue());
        this.calibrationReferenceNameText.setEnabled(false);
        // Editable fields get a system colour background; read-only ones take the tooltip's own
        // background.
        if (edit) {
            this.titleText.setBackground(this.getDisplay().getSystemColor(1));
            this.detailsText.setBackground(this.getDisplay().getSystemColor(1));
            this.sourceText.setBackground(this.getDisplay().getSystemColor(1));
            this.latitudeText.setBackground(this.getDisplay().getSystemColor(1));
            this.longitudeText.setBackground(this.getDisplay().getSystemColor(1));
            this.calibrationChannelCombo.setBackground(this.getDisplay().getSystemColor(1));
            this.calibrationReferenceValueText.setBackground(this.getDisplay().getSystemColor(1));
        }
        else {
            this.titleText.setBackground(this.getBackground());
            this.detailsText.setBackground(this.getBackground());
            this.sourceText.setBackground(this.getBackground());
            this.latitudeText.setBackground(this.getBackground());
            this.longitudeText.setBackground(this.getBackground());
            this.calibrationChannelCombo.setBackground(this.getBackground());
            this.calibrationReferenceValueText.setBackground(this.getBackground());
        }
        // The superclass is told last, after every child has its editability and colours.
        super.setEnabled(enabled);
    }
    
    /**
     * Rebuilds the whole form layout from the annotation kind. The label column width is the
     * widest of the type, title and details labels, plus the source, latitude and longitude labels
     * for GPS annotations; every row uses the type label's height. Example: with type 90, title 40
     * and details 55 pixels wide, each label is 90 wide.
     */
    protected void setLayoutData() {
        final Point p = this.annotationTypeLabel.computeSize(-1, -1);
        int length = this.titleLabel.computeSize(-1, -1).x;
        length = Math.max(length, p.x);
        length = Math.max(length, this.detailsLabel.computeSize(-1, -1).x);
        if (this.annotation.isGps()) {
            length = Math.max(length, this.sourceLabel.computeSize(-1, -1).x);
            length = Math.max(length, this.latitudeLabel.computeSize(-1, -1).x);
            length = Math.max(length, this.longitudeLabel.computeSize(-1, -1).x);
        }
        // The type label is pinned 8 pixels from the left and top; each later row hangs off the
        // control stored in last before it.
        Control last = this.annotationTypeLabel;
        FormData data = new FormData();
        data.left = new FormAttachment(0, 8);
        data.top = new FormAttachment(0, 8);
        last.setLayoutData(data);
        last = this.annotationTypeLabel;
        this.addLabelAndText(last, this.titleLabel, this.titleText, length, p.y);
        last = this.titleLabel;
        this.addLabelAndText(last, this.detailsLabel, this.detailsText, length, p.y);
        last = this.detailsLabel;
        
        if (this.annotation.isGps()) {
            this.addLabelAndText(last, this.sourceLabel, this.sourceText, length, p.y);
            last = this.sourceLabel;
            this.addLabelAndText(last, this.latitudeLabel, this.latitudeText, length, p.y);
            last = this.latitudeLabel;
            this.addLabelAndText(last, this.longitudeLabel, this.longitudeText, length, p.y);
            last = this.longitudeLabel;
        }

        // Calibration channel block: the reference name row comes first, then the channel combo is
        // placed against the reference name text, widened 3 pixels on each side and offset 3
        // pixels. The channel label lines up with the name label and the combo, and the reference
        // value row follows.
        if (this.annotation.hasCalibrationChannel()) {
            this.addLabelAndText(last, this.calibrationReferenceNameLabel, this.calibrationReferenceNameText, length, p.y);
            last = this.calibrationReferenceNameLabel;
            Control control = this.calibrationChannelCombo;
            final FormData comboData = new FormData();
            comboData.left = new FormAttachment(this.calibrationReferenceNameText, -3, 16384);
            comboData.right = new FormAttachment(this.calibrationReferenceNameText, 3, 131072);
            comboData.top = new FormAttachment(this.calibrationReferenceNameText, 3, 1024);
            control.setLayoutData(comboData);
            last = control;
            control = this.calibrationChannelLabel;
            data = new FormData();
            data.right = new FormAttachment(this.calibrationReferenceNameLabel, 0, 131072);
            data.bottom = new FormAttachment(this.calibrationChannelCombo, 0, 16777216);
            control.setLayoutData(data);
            last = control;
            this.addLabelAndText(last, this.calibrationReferenceValueLabel, this.calibrationReferenceValueText, length, p.y);
            last = this.calibrationReferenceValueLabel;
        }

        // Also reached for annotations without a calibration channel, giving the reference value
        // its own row after the last placed label.
        if (this.annotation.hasCalibrationReferenceValue()) {
            this.addLabelAndText(last, this.calibrationReferenceValueLabel, this.calibrationReferenceValueText, length, p.y);
            last = this.calibrationReferenceValueLabel;
        }


        // The start and end time labels sit in the bottom-left and bottom-right corners, 8 pixels
        // in, apart from the chained rows; computeSize reserves a row for them.
        Control control = this.startTimeLabel;
        data = new FormData();
        data.left = new FormAttachment(0, 8);
        data.bottom = new FormAttachment(100, -8);
        control.setLayoutData(data);
        last = control;
        control = this.endTimeLabel;
        data = new FormData();
        data.right = new FormAttachment(100, -8);
        data.bottom = new FormAttachment(100, -8);
        control.setLayoutData(data);
        last = control;
        // Replaces the tooltip's tab list with the collected controls, overriding the list set in
        // createContents.
        this.setTabList(this.tabableControls.toArray(new Control[0]));
    }
    
    private void setTimeWidgetsFromAnnotation() {
        if (this.annotation == null || this.isDisposed()) {
            return;
        }
        // Both times are formatted with the model's UTC offset, and the tooltip is relaid out
        // because the label texts changed.
        this.startTimeLabel.setText(TimeUtils.formatInstantForRskOverview(this.annotation.getStart(), this.getModel().getParameters().getOffsetFromUTC()));
        this.endTimeLabel.setText(TimeUtils.formatInstantForRskOverview(this.annotation.getEnd(), this.getModel().getParameters().getOffsetFromUTC()));
        this.updateWidgetValues();
    }
    
    /**
     * Fills every field from the annotation; a null annotation leaves the widgets as created.
     * Setting the texts fires the edit listeners, which compare against the forms written here and
     * run verify.
     */
    public void setWidgetsFromAnnotation() {
        if (this.annotation == null) {
            return;
        }
        Annotation root;
        // Walks up to the nearest ancestor whose type is a root type, or to the topmost
        // annotation; an annotation with a root type is its own root.
        for (root = this.annotation; root.getParent() != null && !root.getAnnotationType().isRoot(); root = root.getParent()) {}
        long count = 0L;
        long index = 1L;
        // Numbers the annotation among its direct parent's children of the same type: count is how
        // many there are, index its 1-based position. Without a parent, count stays 0 and no
        // suffix is shown.
        if (this.annotation.getParent() != null) {
            final Annotation parent = this.annotation.getParent();
            count = parent.getChildren().stream().filter(a -> a.getAnnotationType().equals(this.annotation.getAnnotationType())).count();
            index = parent.getChildren().stream().filter(a -> a.getAnnotationType().equals(this.annotation.getAnnotationType())).collect(Collectors.toList()).indexOf(this.annotation) + 1L;
        }
        // The caption joins the pretty type, the root's 1-based place in the annotation manager's
        // matching set (entries before it plus one), and ":index" when there are several same-type
        // siblings. Example: a root with two entries before it and an annotation second of three
        // siblings gives "<type> 3:2".
        this.annotationTypeLabel.setText(this.annotation.getPrettyType() + " " + (this.getParent().getChartModel().getAnnotationManager().getMatchingAnnotationSet(root).headSet(root).size() + 1) + ((count > 1L) ? (":" + Long.toString(index)) : ""));
        this.titleText.setText(this.annotation.getTitle());
        this.titleText.setEditable(this.annotation.isEditable());
        this.detailsText.setText(this.annotation.getDescription());
        this.detailsText.setEditable(this.annotation.isEditable());
        if (this.annotation.isGps()) {
            this.sourceText.setText(String.format("%s", this.annotation.getSource()));
            this.sourceText.setEditable(this.annotation.isEditable());
            // Coordinates are shown with four decimal places and a point, so 12.3 appears as
            // "12.3000" in any locale, the form verify and save parse.
            this.latitudeText.setText(String.format(Locale.ROOT, "%.4f", this.annotation.getLatitude()));
            this.latitudeText.setEditable(this.annotation.isEditable());
            this.longitudeText.setText(String.format(Locale.ROOT, "%.4f", this.annotation.getLongitude()));
            this.longitudeText.setEditable(this.annotation.isEditable());
        }
        // Calibration and time widgets are filled last; the time step also relays out the tooltip
        // for the new texts.
        this.setCalibrationWidgetsFromAnnotation();
        this.setTimeWidgetsFromAnnotation();
    }
    
    protected void updateWidgetValues() {
        // Recomputes all layout data, packs, then requests a layout from the ancestors so the new
        // size takes effect.
        this.setLayoutData();
        this.pack();
        this.requestLayout();
    }
    
    /**
     * Checks edited values without saving them; a non-editable annotation always fails. The title
     * may have at most 64 characters and the details at most 512, and GPS latitude and longitude
     * must parse and lie within ±90 and ±180. Example: "91.0000" fails the range and "12,5" fails
     * parsing. Source and calibration fields are not checked, and the edit listeners ignore the
     * result.
     */
    protected boolean verify() {

        if (!this.getAnnotation().isEditable()) {
            return false;
        }
        boolean v = this.titleText.getText().length() <= 64;
        v &= (this.detailsText.getText().length() <= 512);
        try {
            if (this.annotation.isGps()) {
                double d = Double.parseDouble(this.latitudeText.getText());
                v &= (d >= -90.0 && d <= 90.0);
                d = Double.parseDouble(this.longitudeText.getText());
                v &= (d >= -180.0 && d <= 180.0);
            }
        }
        catch (NumberFormatException e) {
            v = false;
        }
        

        return v;
    }
    
    private String createChannelLabel(final Channel channel) {
        // Caption "id: long name", so channel 3 reads "3: " plus its long name; the combo also
        // uses it as the key for the stored channel.
        return String.format("%d: %s", channel.getId(), channel.getLongName());
    }
}
