/*
 * Provides a scripting console with blue output text and red user input. Each new instance is
 * stored in the static thisConsole. displayOutAsync queues the write on the workbench display and
 * sends it through that stored console, so it reaches the most recently constructed one.
 */
package com.jalrivio.ruskin.ui.consoles;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.IOConsoleInputStream;
import org.eclipse.ui.console.IOConsoleOutputStream;

public class ScriptingConsole extends IOConsole {


    static ScriptingConsole thisConsole = null;
    public static final String ID = "com.jalrivio.ruskin.console.scriptingconsole";

    private final IOConsoleOutputStream outMessageStream;
    private final IOConsoleInputStream inMessageStream;

    public ScriptingConsole() {
        super("Scripting", null);
        setScriptingConsole(this);
        outMessageStream = newOutputStream();
        outMessageStream.setColor(Display.getDefault().getSystemColor(SWT.COLOR_BLUE));
        inMessageStream= getInputStream();
        inMessageStream.setColor(Display.getDefault().getSystemColor(SWT.COLOR_RED));
    }

    public void displayOut(final String message){
        try{
            outMessageStream.write(message);
        }
        catch (IOException e){

        }
    }

    public void displayOutAsync(final String message){
        String newMessage = message;
        // Nothing is queued once the workbench display has been disposed.
        if (!PlatformUI.getWorkbench().getDisplay().isDisposed()){
            PlatformUI.getWorkbench().getDisplay().asyncExec(()->thisConsole.displayOut(newMessage));
        }
    }

    private static void setScriptingConsole(final ScriptingConsole newConsole){
        thisConsole = newConsole;
    }

}
