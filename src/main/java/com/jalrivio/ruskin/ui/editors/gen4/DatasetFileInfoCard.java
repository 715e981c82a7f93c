/*
 * Builds a card of file facts for one dataset: its location, the software and database versions,
 * the storage structure and the file size. The card can also hold a pair of buttons beside those
 * facts. The constructor stores the dataset before calling create, because every label and both
 * button listeners read it. Users with the factory role get buttons that open the file or its
 * folder, and see only the file name. Other users get the full path and no buttons.
 */
package com.jalrivio.ruskin.ui.editors.gen4;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.DbTypeLabel;
import com.jalrivio.ruskin.ui.swt.ImageUtils;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.custom.card.Card;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class DatasetFileInfoCard extends Card {

    private static final int ICON_SIZE = 16;

    /**
     * Both icons are static, so they are made once per class load and shared by every card; FILE
     * is scaled to ICON_SIZE.
     */
    private static final Image FILE = ImageUtils.resize("icons/status/storage_on.png", ICON_SIZE);
    private static final Image FOLDER = Activator.getDefault().getImageRegistry().get("icons/navigator/folder.gif");

    private final RSKDataset dataset;

    public DatasetFileInfoCard(final Composite parent, final RSKDataset dataset) {
        super(parent);
        this.dataset = dataset;
        // The card itself is the parent, so the columned composite is placed inside it.
        create(this);
    }

    private void create(final Composite parent) {

        // The columns are filled in order, the information column first and then the buttons.
        final Composite formatColumnComposite = RBRComposite.getColumnedWithoutMargins(parent, 2);

        createInformationColumn(formatColumnComposite);
        createFileOpenButton(formatColumnComposite);
    }

    private void createFileOpenButton(final Composite parent) {
        // Without the factory role nothing is added here, and the second column stays empty.
        if (!RuntimeOptions.hasFactoryRole()) {
            return;
        }

        final Composite buttonsComposite = RBRComposite.getColumnedWithoutMargins(parent, 2);

        // Each listener copies the full path at this moment; a later change to the dataset's path
        // does not reach it.
        RBRButton.getImage(buttonsComposite, false, null, "Click to open this file in the system default app", FILE,
                new FileOpenSelectionListener(dataset.getFileFullPath()));

        RBRButton.getImage(buttonsComposite, false, null, "Click to open the folder containing this file", FOLDER,
                new FolderOpenSelectionListener(dataset.getFileFullPath()));
    }

    private void createInformationColumn(final Composite parent) {
        final Composite informationComposite = RBRComposite.getWithoutMargins(parent);

        RBRLabel.get(informationComposite, Messages.DatasetOverviewPropertyPage_FILELOCATION, getFileName());
        RBRLabel.get(informationComposite, Messages.RSKFileOverviewPage_Ruskin_Version, dataset.getVersion());
        // getDBVersion must not return null here, since toString is called on it directly.
        RBRLabel.get(informationComposite, Messages.RSKFileOverviewPage_Version, dataset.getDBVersion().toString());
        RBRLabel.get(informationComposite, Messages.RSKFileOverviewPage_Structure,
                DbTypeLabel.getForGen4(dataset.getDbType(), dataset.getDataStorageType()));
        RBRLabel.get(informationComposite, Messages.RSKFileOverviewPage_Size,
                FileUtilities.toDisplayFileSize(dataset.getFileSize()));
    }

    private String getFileName() {
        // Uses the same role check as createFileOpenButton: with the factory role only the name is
        // shown, otherwise the full path.
        return RuntimeOptions.hasFactoryRole() ? dataset.getFilename() : dataset.getFileFullPath();
    }
}
