/*
 * Gives a connected instrument a command terminal inside an Eclipse form page: a read-only
 * transcript above a single-line input with command history, plus an Unlock checkbox. Enter in the
 * input echoes the command after the prompt and hands it to runCommand. runCommand shows a waiting
 * marker, sends the command to the instrument model on a background thread, then swaps the marker
 * for the reply on the UI thread. While the page is active, a view whose part name contains
 * "ChartPart" is minimized; it is restored when the page is deactivated or disposed. The key
 * handlers and runCommand share inputOffset, the history list and its index.
 */
package com.jalrivio.ruskin.ui.pages.logger3.factory;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.data.logger2.L2HexUtilities;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.logger2.pages.L2FormPage;
import com.jalrivio.ruskin.ui.swt.widgets.Text;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;

public class TerminalPage extends L2FormPage implements IPropertyChangeListener
{
	private static final Logger LOG = Logger.getLogger(TerminalPage.class);
	/**
	 * Words for a SimpleContentProposalProvider created in createFormContent with filtering on.
	 */
	private static final String[] COMMAND_SUGGESTIONS =
	{ "id", "unlock", "lock", "channel", "channels", "pause" };
	private boolean isWindows;

	private EventManager eventManager;
	private ClientL2Model instrument;

	private final List<String> commandHistory = new ArrayList<>();
	/**
	 * After each command this equals commandHistory.size(), one past the newest entry. It is -1
	 * only before the first command. Example with history ["id","lock"]: the index is 2, Up gives
	 * 1 "lock", Up gives 0 "id", and a further Up stays at 0.
	 */
	private int historyIndex = -1;
	/**
	 * Lets the first focus on the transcript pass focus to the input once; later focus events are
	 * left alone.
	 */
	private boolean onLoad = true;
	private StyledText terminalText;

	public TerminalPage(final FormEditor editor, final String id, final String title, final ClientL2Model instrument, final EventManager eventManager)
	{
		super(editor, id, title, instrument);
		this.instrument = instrument;
		this.isWindows = RuntimeOptions.isWindows();
		this.eventManager = eventManager;
	}

	private String prompt = ">> ";
	/**
	 * Character offset in the transcript where the current input begins. The transcript key
	 * handler blocks Backspace, Delete, Up and Left at or before this offset. runCommand moves it
	 * to the end of the text after each append.
	 */
	private int inputOffset = 0;
	private IViewReference chartPart;
	private IWorkbenchPage page;

	private Text commandInput;
	private Button unlockCheck;

	@Override
	protected void createFormContent(final IManagedForm managedForm)
	{
		final Composite parent = managedForm.getForm().getBody();
		parent.setLayout(new FillLayout());
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		container.setLayout(layout);

		Composite terminalComposite = new Composite(container, SWT.NONE);
		terminalComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		terminalComposite.setLayout(new GridLayout(2, false));

		terminalText = new StyledText(terminalComposite, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		final GridData terminalTextData = new GridData(SWT.FILL, SWT.FILL, true, true);
		terminalTextData.horizontalSpan = 2;
		terminalText.setLayoutData(terminalTextData);
		// A single Font is shared by the transcript and the input, and is disposed when the
		// transcript is disposed.
		Font font = new Font(terminalText.getDisplay(), "Courier New", 12, SWT.NORMAL);

		terminalText.setFont(font);
		terminalText.addDisposeListener(e -> font.dispose());
		terminalText.setEditable(false);
		terminalText.setWordWrap(true);
		// The transcript is still empty here, so the offset starts at 0.
		inputOffset = terminalText.getCharCount();
		terminalText.setCaretOffset(inputOffset);

		terminalText.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				// Keep the caret from moving or deleting before the input start
				if ((e.keyCode == SWT.BS || e.keyCode == SWT.DEL) && terminalText.getCaretOffset() <= inputOffset)
				{
					e.doit = false;
				}
				if (e.keyCode == SWT.ARROW_UP || e.keyCode == SWT.ARROW_LEFT)
				{
					if (terminalText.getCaretOffset() <= inputOffset)
					{
						e.doit = false;
					}
				}
				// Enter in the transcript runs the trimmed text after inputOffset, if any, but
				// does not add it to the history. doit is cleared so no newline is inserted.
				if (e.character == SWT.CR)
				{
					final String fullText = terminalText.getText();
					final String command = fullText.substring(inputOffset).trim();
					if (!command.isEmpty())
					{
						terminalText.append("\n");
						runCommand(command);
					}
					e.doit = false;
				}
			}
		});

		terminalText.addFocusListener(new FocusListener()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
			}

			@Override
			public void focusGained(FocusEvent e)
			{
				if (onLoad == true)
				{
					commandInput.setFocus();
					onLoad = false;
				}
			}
		});

		commandInput = new Text(terminalComposite, SWT.BORDER | SWT.SINGLE);
		commandInput.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		commandInput.setFont(font);
		commandInput.setFocus();

		final SimpleContentProposalProvider proposalProvider = new SimpleContentProposalProvider(COMMAND_SUGGESTIONS);
		proposalProvider.setFiltering(true);

		commandInput.forceFocus();
		commandInput.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				if (e.keyCode == SWT.CR)
				{
					final String command = commandInput.getText().trim();
					if (!command.isEmpty())
					{
						terminalText.append(prompt + command + "\n");
						commandHistory.add(command);
						// Pointing past the newest entry makes the next Up show the most recent
						// command.
						historyIndex = commandHistory.size();
						commandInput.setText("");
						runCommand(command);
					}
				}
				else if (e.keyCode == SWT.ARROW_UP)
				{
					if (historyIndex > 0)
					{
						historyIndex--;
						commandInput.setText(commandHistory.get(historyIndex));
						commandInput.setSelection(commandInput.getText().length());
					}
					e.doit = false;
				}
				else if (e.keyCode == SWT.ARROW_DOWN)
				{
					// Down moves toward newer entries. From the newest entry (index == size-1), or
					// from past it, it resets to size and clears the input, ready for a new
					// command.
					if (historyIndex < commandHistory.size() - 1)
					{
						historyIndex++;
						commandInput.setText(commandHistory.get(historyIndex));
						commandInput.setSelection(commandInput.getText().length());
					}
					else
					{
						historyIndex = commandHistory.size();
						commandInput.setText("");
					}
					e.doit = false;
				}
			}
		});

		unlockCheck = new Button(terminalComposite, SWT.CHECK);
		unlockCheck.setText("Unlock");
		unlockCheck.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		// Checked by default; its state is read in each runCommand and passed to the instrument
		// with the command.
		unlockCheck.setSelection(true);
		unlockCheck.addListener(SWT.Selection, event -> commandInput.setFocus());

		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

		page.isPageZoomed();
		page.findView("ChartPart");
		final IViewReference viewReferences[] = page.getViewReferences();
		// Each view whose part name contains "ChartPart" is minimized, and the last one found is
		// kept so setActive and dispose can toggle it.
		for (IViewReference view : viewReferences)
		{
			if(view.getPartName().contains("ChartPart"))
			{
				chartPart = view;
				System.out.println("VIEW : ");
				page.setPartState(view, IWorkbenchPage.STATE_MINIMIZED);
			}
		}
	}

	private long parseClock(final String clockResponse)
	{
		// Generation 4 replies hold key=value as their third space-separated token. Other replies
		// hold it as their first comma-separated field. Example: "a b t=123" gives 123. Malformed
		// input throws.
		if (instrument.isGeneration4())
		{
			final String[] split = clockResponse.split(" ");
			final String[] split2 = split[2].split("=");
			final String datetimeStr = split2[1].trim();
			return Long.parseLong(datetimeStr);
		}
		else
		{
			final String[] responseSplit = clockResponse.split(",");
			final String[] dateTimeSplit = responseSplit[0].split("=");
			return Long.parseLong(dateTimeSplit[1].trim());
		}
	}

	private int parseSerial(final String idResponse)
	{
		final String[] responseSplit = idResponse.split(",");
		// The value after "=" in the fourth comma-separated field, e.g. "a,b,c,sn=42" gives 42.
		final String[] dateTimeSplit = responseSplit[3].split("=");
		return Integer.parseInt(dateTimeSplit[1].trim());
	}

	// Combines CRCs of the serial number and the logger-epoch time into a 32-bit key
	private Long computeKey(final long date, final int serialNumber)
	{
		final long secondsSinceYear2000 = TimeUtils.calculateSecondsFromLoggerEpoch(date);
		final char serial[] = L2HexUtilities.intArrayToCharArray(new int[]
		{ serialNumber });
		// The seconds value is cast to int, so only its low 32 bits reach the CRC.
		final char time[] = L2HexUtilities.intArrayToCharArray(new int[]
		{ (int) secondsSinceYear2000 });
		final int serialCRC = CRC16CCITT.calculateCRC(serial);
		final int timeCRC = CRC16CCITT.calculateCRC(time);
		// High word is the top 16 bits of the serial XOR the time CRC. Low word is the low 16 bits
		// of the seconds XOR the serial CRC. Both are masked to 16 bits, so the key lies in
		// 0..0xFFFFFFFF.
		final long MSW = ((serialNumber >> 16 & 0xFFFF) ^ timeCRC) & 0xFFFF;
		final long LSW = ((secondsSinceYear2000 & 0xFFFF) ^ serialCRC) & 0xFFFF;
		final Long key = (MSW << 16) + LSW;
		return key;
	}

	private int getUnlockCode(final String response, final String serialNumber)
	{
		try
		{
			// Any non-numeric reply yields 0 rather than an exception.
			return Integer.parseInt(response.trim());
		}
		catch (NumberFormatException nfe)
		{
			return 0;
		}
	}

	private void runCommand(final String command)
	{
		// Read on the UI thread, since SWT widgets cannot be queried from the worker.
		final boolean needsUnlock = unlockCheck.getSelection();
		// Disabled until the reply is shown, so the input can start only one command at a time.
		commandInput.setEnabled(false);

		// The later replaceTextRange covers everything from here to the end of the text. Example:
		// with the marker at 40 and 52 characters in the text, 12 characters are replaced by the
		// reply.
		final int waitingOffset = terminalText.getCharCount();
		terminalText.append("[waiting…]\n");
		inputOffset = terminalText.getCharCount();
		terminalText.setTopIndex(terminalText.getLineCount() - 1);

		final Display display = terminalText.getDisplay();
		final Thread worker;
		worker = new Thread(() ->
		{
			final String response = send(command, needsUnlock);
			// SWT widgets may only be changed on the UI thread. The isDisposed check covers the
			// page closing while the instrument call is still pending.
			display.asyncExec(() ->
			{
				if (terminalText.isDisposed()) return;
				terminalText.replaceTextRange(waitingOffset, terminalText.getCharCount() - waitingOffset, response + "\n");
				inputOffset = terminalText.getCharCount();
				terminalText.setTopIndex(terminalText.getLineCount() - 1);
				commandInput.setEnabled(true);
				commandInput.setFocus();
			});
		}, "sl4-terminal-command");
		// A daemon thread, so a pending instrument call does not keep the JVM running.
		worker.setDaemon(true);
		worker.start();
	}

	private String send(final String message, final boolean needsUnlock)
	{
		final String response = instrument.sendTerminalCommand(message, needsUnlock);
		final StringBuilder result = new StringBuilder();
		// Each reply line gets a "<< " prefix to mirror the ">> " prompt. Example: "a\nb" becomes
		// "<< a\n<< b\n", and runCommand appends one more newline.
		for (final String line : response.split("\n"))
			result.append("<< ").append(line).append("\n");
		return result.toString();
	}

	@Override
	protected void update()
	{
	}

	@Override
	protected void populate()
	{
	}

	@Override
	public void dispose()
	{
		// Hands the chart view back in its normal state when the page closes.
		if(chartPart != null)
			page.setPartState(chartPart, IWorkbenchPage.STATE_RESTORED);
		
		super.dispose();
	}

	@Override
	public void setActive(boolean active)
	{
		super.setActive(active);
		// The chart view stays minimized only while this page is the active one.
		if (active)
		{
			if(chartPart != null)
				page.setPartState(chartPart, IWorkbenchPage.STATE_MINIMIZED);
		}
		else
		{
			if(chartPart != null)
				page.setPartState(chartPart, IWorkbenchPage.STATE_RESTORED);
		}

	}

	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		System.out.println("ProprtyChange:: " + event.toString());
	}

}
