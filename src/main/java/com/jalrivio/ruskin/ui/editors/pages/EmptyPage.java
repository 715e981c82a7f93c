/*
 * Builds the startup editor page, showing either a browser loading a remote endpoint or a bundled
 * background image scaled to fit. createFormContent chooses once: if the runtime option allows
 * dynamic content and a short connection probe to the endpoint succeeds, a full-size Browser is
 * added; otherwise a paint listener draws the image on the form body. The image is created lazily
 * through a class-wide resource manager, and each page's dispose releases that manager. A default
 * locale whose language is Chinese selects a different image and skips the probe, so it always
 * gets the image.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.rcp.util.IImageKeys;
import com.jalrivio.ruskin.ui.core.Colours;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.osgi.framework.FrameworkUtil;

/**
 * The definition of the default page on startup
 * Background image or online content depending on network availability
 */
public class EmptyPage extends FormPage {

    private static final Logger LOG = Logger.getLogger(EmptyPage.class);

    // Remote resource url (internet) for new content available to end users
    private static final String ONLINE_CONTENT_URL = RBRPreferences.getDynamicBackgroundEndpoint();
    private static final String ONLINE_CHINA_CONTENT_URL = RBRPreferences.getDynamicBackgroundEndpoint();

    /**
     * Shared by every instance, so images it creates outlive a single page until some page's
     * dispose releases them.
     */
    private static final LocalResourceManager RESOURCE_MANAGER = new LocalResourceManager(JFaceResources.getResources());

    /**
     * Fixed once at class load from the default locale, so a later locale change does not switch
     * the image.
     */
    private static final ImageDescriptor IMAGE_DESCRIPTOR;

    private static final String LOCALE_CHINA = "zh";

    /**
     * Created on first paint and re-created whenever it has been disposed.
     */
    private Image fOriginalImage;

    /**
     * Return true if locale is china else false.
     * compare with Language of China
     *
     * @return boolean
     */
    private static boolean isChinaLocale() {
        Locale currentLocale = Locale.getDefault();
        Locale chinaLocale = new Locale(LOCALE_CHINA);
        // Only the language is compared, so any Chinese-language locale matches, whatever its
        // country.
        return currentLocale.getLanguage().equals(chinaLocale.getLanguage());
    }

    static {
        String imageKey = isChinaLocale() ? "icons/RBRconcerto CTDuv background.png" : "icons/" + "RBR Ruskin SL4 splash V2D1 ML.png";
        IMAGE_DESCRIPTOR = ImageDescriptor.createFromURL(FileLocator.find(FrameworkUtil.getBundle(IImageKeys.class), new Path(imageKey), null));
    }

    public EmptyPage(final FormEditor editor, final String id, final String title) {
        super(editor, id, title);
    }

    private void createOfflineContent(final IManagedForm managedForm) {
        // No child widgets are added; the image is drawn directly on the body on every repaint.
        managedForm.getForm().getBody().addPaintListener(paintListener);
    }

    private void createOnlineContent(final IManagedForm managedForm) {
        final ScrolledForm form = managedForm.getForm();

        // One layout with zero margins and spacing is used on both the body and its parent, so the
        // browser reaches the form's edges.
        GridLayout formGL = new GridLayout();
        formGL.marginWidth = 0;
        formGL.verticalSpacing = 0;
        formGL.marginHeight = 0;

        form.getBody().setLayout(formGL);
        form.getParent().setLayout(formGL);
        // making sure the body GridData consumes all available space
        form.getBody().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        final Composite parent = new Composite(form.getBody(), SWT.NONE);
        parent.setLayout(new GridLayout(1, false));
        parent.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        parent.setBackground(Colours.WHITE);

        final Browser browser = new Browser(parent, SWT.NONE);
        browser.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        // load default or CN content
        browser.setUrl(isChinaLocale() ? ONLINE_CHINA_CONTENT_URL : ONLINE_CONTENT_URL);
    }

    /**
     * Example: part bounds 1100x700 and image 2000x1000 give a target of 1000x600, ratios 0.5 and
     * 0.6, ratio 0.5, so the image is drawn at 1000x500 with offset (50, 100).
     */
    private final PaintListener paintListener = event -> {
        // Scale the image proportionally to the available space
        try {
            // Also covers the case where dispose has already released the manager's images.
            if (fOriginalImage == null || fOriginalImage.isDisposed()) {
                fOriginalImage = RESOURCE_MANAGER.createImage(IMAGE_DESCRIPTOR);
            }

            final Rectangle bounds = getPartControl().getBounds();
            final Rectangle original = fOriginalImage.getBounds();
            final Rectangle destination = new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);

            // add a bit of white space between image and edges
            destination.width -= 100;
            destination.height -= 100;

            final double ratiox = (double) destination.width / original.width;
            final double ratioy = (double) destination.height / original.height;
            final double ratio = Math.min(ratiox, ratioy);
            destination.width = (int) (original.width * ratio);
            destination.height = (int) (original.height * ratio);

            final GC gc = event.gc;
            gc.setAntialias(SWT.ON);
            gc.setInterpolation(SWT.HIGH);

            gc.drawImage(fOriginalImage, 0, 0, original.width, original.height, (bounds.width - destination.width) / 2, (bounds.height - destination.height) / 2,
                    destination.width, destination.height);
        } catch (final Exception e) {
            // Logging instead of rethrowing keeps a failed paint from escaping the paint event.
            LOG.error(e.getMessage(), e);
        }
    };

    /**
     * Only opens a connection with a 3000 ms connect timeout; no response is read. Success means
     * reachable, and any URI, URL or I/O failure is logged and reported as offline. It blocks the
     * calling thread while connecting.
     */
    private boolean isOnline() {
        // Chinese-language locales never probe the network and always fall back to the image.
        if (isChinaLocale()) {
            return false;
        } else {
            try {
                URI uri = new URI(isChinaLocale() ? ONLINE_CHINA_CONTENT_URL : ONLINE_CONTENT_URL);
                URL url = uri.toURL();
                URLConnection connection = url.openConnection();
                connection.setConnectTimeout(3000);
                connection.connect();
                return true;
            } catch (IOException | URISyntaxException | IllegalArgumentException e) {
                LOG.error("Ruskin cannot open connection: " + e.getMessage());
                return false;
            }
        }

    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.forms.editor.FormPage#createFormContent(org.eclipse.ui.forms.IManagedForm)
     */
    @Override
    protected void createFormContent(final IManagedForm managedForm) {
        // Decided once when the form is built; a later change in connectivity does not switch the
        // page.
        if (isDynamicOnlineContentSupported()) {
            createOnlineContent(managedForm);
        } else {
            createOfflineContent(managedForm);
        }
    }

    @Override
    public void dispose() {
        // Releases images held by the class-wide manager, not just this page's.
        RESOURCE_MANAGER.dispose();
        super.dispose();
    }

    private boolean isDynamicOnlineContentSupported() {
        // The option is checked first, so the network probe runs only when dynamic content is
        // enabled.
        if (RuntimeOptions.isDynamicOnlineContentSupported()) {
            if (isOnline()) {
                return true;
            }
        }
        return false;
    }

}
