package com.jalrivio.ruskin.rcp.ui.splash;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.rcp.Activator;
import com.jalrivio.ruskin.rcp.Application;
import com.jalrivio.ruskin.ui.charting.ui.widget.util.ScreenUtils;

import java.time.Year;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.splash.EclipseSplashHandler;

public class SplashHandler extends EclipseSplashHandler
{

	private static void addBackground(Composite parent)
	{
        // On other platforms the background image is not added here at all.
        if (!RuntimeOptions.isMac())
        {
            return;
        }
        Label imageLabel = new Label(parent, SWT.TRANSPARENT);
		imageLabel.setImage(Activator.getInstance().getImageRegistry().get("splash.png"));
		imageLabel.setLocation(0, 0);
		imageLabel.setSize(imageLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	private static void addCopyright(Composite parent)
	{
        // The end year comes from the current clock, so the text changes with the system date.
        String text = String.format("© 2007-%d Example Instruments Inc.", Year.now().getValue());

		final Label copyrightLabel = new Label(parent, SWT.TRANSPARENT | SWT.LEFT | SWT.READ_ONLY);

        // Font size goes through ScreenUtils so the label scales with the display rather than
        // using a raw point size.
        final Font font = new Font(copyrightLabel.getDisplay(), new FontData("Arial", ScreenUtils.getFontSize(8), 0));
        final Color background = new Color(copyrightLabel.getDisplay(), new RGB(186, 12, 47));

		copyrightLabel.setForeground(copyrightLabel.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		copyrightLabel.setBackground(background);
		copyrightLabel.setText(text);
		copyrightLabel.setFont(font);

		copyrightLabel.setLocation(320, RuntimeOptions.isWindows() ? 315 : 320);
		copyrightLabel.setSize(copyrightLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		// SWT fonts and colours are operating system resources that are not freed automatically,
		// so they are disposed together with the label.
		copyrightLabel.addDisposeListener(new DisposeListener()
		{

			@Override
			public void widgetDisposed(DisposeEvent event)
			{
				font.dispose();
				background.dispose();
			}

		});

	}

	private static void addVersion(Composite parent)
	{

        String text = Application.getProductVersion();

		final Label versionLabel = new Label(parent, SWT.LEFT | SWT.READ_ONLY);

        final Font font = new Font(versionLabel.getDisplay(), new FontData("Arial", ScreenUtils.getFontSize(20), 0));
        final Color background = new Color(versionLabel.getDisplay(), new RGB(186, 12, 47));

		versionLabel.setForeground(versionLabel.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		versionLabel.setBackground(background);
		versionLabel.setText(text);
		versionLabel.setFont(font);

		versionLabel.setLocation(200, 60);
		versionLabel.setSize(versionLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		versionLabel.addDisposeListener(new DisposeListener()
		{

			@Override
			public void widgetDisposed(DisposeEvent event)
			{
				font.dispose();
				background.dispose();
			}

		});

		// The stream label is placed from the version label's location and size, so it must be
		// created after those are set.
		createStreamLabel(parent, versionLabel);

	}

	private static void createStreamLabel(Composite parent, final Label versionLabel)
	{
        // Without the factory role no stream label is created.
        if (!RuntimeOptions.hasFactoryRole())
        {
            return;
        }
        String text = toDisplayCase(RBRPreferences.getUpdatesStream());

		final Label streamLabel = new Label(parent, SWT.TRANSPARENT | SWT.LEFT | SWT.READ_ONLY);

        final Font font = new Font(streamLabel.getDisplay(), new FontData("Arial", ScreenUtils.getFontSize(14), 0));
        final Color background = new Color(streamLabel.getDisplay(), new RGB(186, 12, 47));

		streamLabel.setForeground(streamLabel.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		streamLabel.setBackground(background);
		streamLabel.setText(text);
		streamLabel.setFont(font);

		// Sits left-aligned with the version text, three pixels below its bottom edge.
		streamLabel.setLocation(versionLabel.getLocation().x, versionLabel.getLocation().y + versionLabel.getSize().y + 3);
		streamLabel.setSize(streamLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT));

        streamLabel.addDisposeListener(new DisposeListener()
        {

            @Override
            public void widgetDisposed(DisposeEvent event)
            {
                font.dispose();
                background.dispose();
            }

        });
	}

	/**
	 * Capitalises the first character of each word and lower-cases the rest, then forces "Rbr" to
	 * "RBR"; for example "beta-rbr_test" becomes "Beta-Rbr_Test" and then "Beta-RBR_Test". Null or
	 * empty input gives an empty string.
	 */
	private static String toDisplayCase(final String s)
	{
        if (s == null || s.isEmpty())
        {
            return "";
        }

		final StringBuilder sb = new StringBuilder();
		boolean capNext = true;
		for (char c : s.toCharArray())
		{
			c = capNext ? Character.toUpperCase(c) : Character.toLowerCase(c);
			// Any non-alphanumeric character starts a new word
			capNext = !Character.isLetterOrDigit(c);
			sb.append(c);
		}

		// The replacement runs after casing, so it also turns a word like "rbrx" into "RBRx", not
		// just a standalone "rbr".
		return sb.toString().replaceAll("Rbr", "RBR");
	}

	@Override
    public void init(Shell splash)
	{
		// The base init must run first so getContent returns the splash composite that the labels
		// are placed on.
		super.init(splash);

		addDecorators(getContent());
		addBackground(getContent());
	}

	public static void addDecorators(Composite parent)
	{
		addVersion(parent);
		addCopyright(parent);
	}

}
