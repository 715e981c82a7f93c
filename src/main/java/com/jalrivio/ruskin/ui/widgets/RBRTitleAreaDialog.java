/*
 * Resizable, application-modal JFace title-area dialog that keeps its title and message in fields
 * and applies them once its contents exist. The constructors chain down to the Shell constructor,
 * which sets the shell style, and then store the title, message and minimum size. When the dialog
 * opens, createContents pushes the title and message into the shell and title area.
 * initializeBounds then enforces the minimum size, and getInitialLocation centres the dialog.
 */
package com.jalrivio.ruskin.ui.widgets;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class RBRTitleAreaDialog extends TitleAreaDialog {
	protected String		title	= "";
	private String			message	="";

	private int minWidth=0;
	private int minHeight=0;
	
	protected Point initiaLocation;

	public RBRTitleAreaDialog(final Shell parentShell) {
		super(parentShell);
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
	}

	public RBRTitleAreaDialog(final String title,final String message){
		// The workbench's modal dialog shell provider supplies the parent shell.
		this(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), title, message);
	}
	
	public RBRTitleAreaDialog(final Shell parentShell,final String title,final String message){
		this(parentShell);
		this.title=title;
		this.message=message;
	}
	
	public RBRTitleAreaDialog(final Shell parentShell,int minWidth,int minHeight){
		this(parentShell);
		this.minWidth = minWidth;
		this.minHeight = minHeight;
	}

	public RBRTitleAreaDialog(final Shell parentShell,final String title,final String message,int minWidth,int minHeight){
		this(parentShell, title, message, minWidth, minHeight,new Point(0, 0));
	}
	
	public RBRTitleAreaDialog(final Shell parentShell,final String title,final String message,int dialogWidth,int dialogHeight,Point intialLocation){
		this(parentShell,title,message);
		this.minWidth = dialogWidth;
		this.minHeight = dialogHeight;
		this.initiaLocation=intialLocation;
				
	}

	@Override
	protected Control createContents(final Composite parent){
		// The super call has to run first so the title area exists before setTitle and setMessage
		// write into it.
		final Control control = super.createContents(parent);

		getShell().setText(title);
		setTitle(title);
		setMessage(message);		
		return control;
	}
	
	

	@Override
	protected void initializeBounds(){
		super.initializeBounds();
		
		// The minimum is set before pack, so pack cannot shrink the shell below it. With the
		// default 0 by 0 minimum, pack alone decides the size.
		getShell().setMinimumSize(minWidth, minHeight);
		getShell().pack();		
	}
	protected Point getInitialLocation(Point initialSize){		
		Point shellCenter = getCenterPoint();
		// For example, parent bounds of x 100, y 50, 800 by 600 give a centre of (500, 350). A
		// dialog of 400 by 200 is then placed at (300, 250).
		return new Point(shellCenter.x -(initialSize.x/2), shellCenter.y-(initialSize.y/2));
	}
		
	private Point getCenterPoint() {
		Shell parentShell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
		// If there is no active shell, the dialog centres on the whole display.
		Rectangle shellBounds = parentShell==null?PlatformUI.getWorkbench().getDisplay().getBounds():parentShell.getBounds();
		return new Point(shellBounds.x+(shellBounds.width/2),
				shellBounds.y+(shellBounds.height/2));
	}

	@Override
	public void setMessage(String newMessage){
		super.setMessage(newMessage);
		// The field is kept in step so a later createContents shows the latest message.
		this.message=newMessage;
	}
	
	@Override
	public void setTitle(String newTitle){
		super.setTitle(newTitle);
		this.title=newTitle;
	}
	
}
