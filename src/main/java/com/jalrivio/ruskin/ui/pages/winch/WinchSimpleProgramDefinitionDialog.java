/*
 * Collects the parameters of a simple winch sequence: a name, a length in metres, downcast and
 * upcast speeds in metres per second, dwell and interval times, and an iteration count. The text
 * field inherited from InputDialog is hidden. Each widget's modify listener writes its converted
 * value into a public field and calls validateInput, which runs the nested Validator against those
 * same fields through a weak reference to the dialog. Callers read the results through the getters
 * after the dialog closes, and may set starting values through the setters before the area is
 * built, because each spinner is seeded from its field.
 */
package com.jalrivio.ruskin.ui.pages.winch;

import java.lang.ref.WeakReference;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class WinchSimpleProgramDefinitionDialog extends InputDialog {

	  /**
	   * Checks the dialog's fields rather than the passed text, which comes from the hidden input
	   * field. Returns null (no error) while no dialog is attached or after the dialog has been
	   * collected.
	   */
	  static class Validator implements IInputValidator {
	    private WeakReference<WinchSimpleProgramDefinitionDialog> reference;

	    /**
	     * Validates the String. Returns null for no error, or an error message
	     * string
	     * 
	     * @param newText
	     *          the text to check
	     */
	    @Override
	    public String isValid(String newText) {
	      if (reference == null) {
	        return null;
	      }

	      WinchSimpleProgramDefinitionDialog dialog = reference.get();
	      if (dialog == null) {
	        return null;
	      }

	      if (dialog.getName().isEmpty()) {
	        return "The sequence requires name.";
	      }

	      // Travel time each way in milliseconds. With the defaults, 100 m at 1 m/s gives 100000
	      // ms down and 100000 ms up. Adding the 60000 ms dwell gives 260000 ms, which is below
	      // the 900000 ms interval, so the input passes.
	      double downTime = dialog.getLength() / dialog.getDowncastSpeed() * 1000.0;
	      double upTime = dialog.getLength() / dialog.getUpcastSpeed() * 1000.0;
	      
	      double time = downTime + upTime+ dialog.getDwellTime();
	      
	      // An interval of zero skips this check. Otherwise one full cast plus the dwell must
	      // finish strictly before the interval ends.
	      if (time >= dialog.getIntervalTime() && dialog.getIntervalTime() != 0) {
	        return "Interval time is too short; there will be no pause after returning to the HOME position."; 
	      }

	      return null;
	    }
	    
	    /**
	     * Sets the dialog to validate. The dialog is held through a weak reference.
	     * @param dialog the dialog to validate
	     */
	    public void setDialog(WinchSimpleProgramDefinitionDialog dialog)  {
	      reference = new WeakReference<>(dialog);
	    }

	  };

	  private static final int NUMBER_OF_DIGITS = 2;

	  /**
	   * Current values edited by the widgets. Length is in metres and the speeds are in metres per
	   * second.
	   */
	  public String name = "";
	  public double length = 100.0;
	  public double downcastSpeed = 1.0;
	  public double upcastSpeed = 1.0;
	  // dwell and interval times are kept in milliseconds
	  public int dwellTime = 60000;
	  public int intervalTime = 900000;
	  public int iterations = 0;


	  public WinchSimpleProgramDefinitionDialog(Shell parentShell) {
	    // The validator is built before this dialog exists, so its link back to the dialog can
	    // only be set after the super constructor returns. The initial input text is empty and is
	    // never shown.
	    super(  parentShell, 
		    "Simple Sequence Definition", 
		    "Please provide the following parameters to create a sequence definition:", 
		    "", 
		    new Validator());

	    // Set the weak reference to this dialog on the validator
	    if (getValidator() instanceof Validator) {
	      ((Validator) getValidator()).setDialog(this);
	    }
	  }

	@Override
    protected Control createDialogArea(Composite parent) {
        // Builds the inherited area with its text field hidden, then adds a two-column grid of
        // equal-width label and input cells.
        Composite area = getClearedDialogArea(parent);
        Composite composite = new Composite(area, SWT.NONE);
        composite.setLayout(new GridLayout(2, true));

        // sequence name
        final Label sequenceLabel = new Label(composite, SWT.NONE);
        sequenceLabel.setText("Sequence Name:");
        sequenceLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        final Text sequenceName = new Text(composite, SWT.SINGLE | SWT.BORDER);
        // Each listener stores the new value and revalidates, so the error message tracks every
        // edit.
        sequenceName.addModifyListener(event -> {
          name = ((Text) event.widget).getText();
          validateInput();
        });
	    sequenceName.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

	    // length
	    final Label lengthLabel = new Label(composite, SWT.NONE);
	    lengthLabel.setText("Length (m):");
	    lengthLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
	    final Spinner lengthSpinner = new Spinner(composite, SWT.END);
	    // Spinner values are hundredths: 10000 with two digits shows 100.00 m, and the range runs
	    // from 10.00 to 2000.00 m. The listener divides by 100 to get metres.
	    lengthSpinner.setValues(10000, 1000, 200000, 2, 1, 100);
	    lengthSpinner.addModifyListener(event -> {
          length = ((Spinner) event.widget).getSelection() / 100.0;
	      validateInput();
	    });
	    // Seeds the spinner from the field, so a length set through setLength before opening is
	    // shown. For example, 100.0 m becomes 10000.
	    lengthSpinner.setSelection((int) (length * 100.0));
	    lengthSpinner.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

	    // downcast speed
	    final Label downcastLabel = new Label(composite, SWT.NONE);
	    downcastLabel.setText("Downcast Speed (m/s):");
	    downcastLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
	    final Spinner downcastSpinner = new Spinner(composite, SWT.END);
	    // The spinner runs from 0.10 to 10.00 m/s, which keeps the speed used as a divisor in the
	    // validator above zero.
	    downcastSpinner.setValues(100, 10, 1000, 2, 1, 100);
	    downcastSpinner.addModifyListener(event -> {
          downcastSpeed = ((Spinner) event.widget).getSelection() / 100.0;
	      validateInput();
	    });
	    downcastSpinner.setSelection((int) (downcastSpeed * 100.0));
	    downcastSpinner.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

	    // upcast speed
	    final Label upcastLabel = new Label(composite, SWT.NONE);
	    upcastLabel.setText("Upcast Speed (m/s):");
	    upcastLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
	    final Spinner upcastSpinner = new Spinner(composite, SWT.END);
	    upcastSpinner.setValues(100, 10, 1000, 2, 1, 100);
	    upcastSpinner.addModifyListener(event -> {
	      upcastSpeed = ((Spinner) event.widget).getSelection() / 100.0;
	      validateInput();
	    });
	    upcastSpinner.setSelection((int) (upcastSpeed * 100.0));
	    upcastSpinner.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

	    // dwell time
	    final Label dwellTimeLabel = new Label(composite, SWT.NONE);
	    dwellTimeLabel.setText("Dwell Time (minutes):");
	    dwellTimeLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
	    final Spinner dwellTimeSpinner = new Spinner(composite, SWT.END);
	    // Minutes from 0 to 1440, stored as milliseconds; 2 minutes becomes 120000 ms.
	    dwellTimeSpinner.setValues(1, 0, 1440, 0, 1, 10);
	    dwellTimeSpinner.addModifyListener(event -> {
	      dwellTime = (int) (((Spinner) event.widget).getSelection() * 60000.0);
	      validateInput();
	    });
	    // Converts milliseconds back to whole minutes, truncating, so 90000 ms shows as 1.
	    dwellTimeSpinner.setSelection((int) (dwellTime / 60000.0));
	    dwellTimeSpinner.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

	    // interval
	    final Label intervalLabel = new Label(composite, SWT.NONE);
	    intervalLabel.setText("Interval Time (minutes):");
	    intervalLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
	    final Spinner intervalSpinner = new Spinner(composite, SWT.END);
	    // A zero interval is allowed and turns off the validator's timing check.
	    intervalSpinner.setValues(15, 0, 1440, 0, 1, 10);
	    intervalSpinner.addModifyListener(event -> {
	      intervalTime = (int) (((Spinner) event.widget).getSelection() * 60000.0);
	      validateInput();
	    });
	    intervalSpinner.setSelection((int) (intervalTime / 60000.0));
	    intervalSpinner.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

	    // iterations
	    final Label iterationLabel = new Label(composite, SWT.NONE);
	    iterationLabel.setText("Iterations:");
	    iterationLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
	    final Spinner iterationSpinner = new Spinner(composite, SWT.END);
	    // Iterations run from 0 to 1000 in steps of 1, starting at the field's value of 0.
	    iterationSpinner.setValues(0, 0, 1000, 0, 1, 10);
	    iterationSpinner.addModifyListener(event -> {
          iterations = ((Spinner) event.widget).getSelection();
	      validateInput();
	    });
	    iterationSpinner.setSelection(iterations);
	    iterationSpinner.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

	    // The name is the first value the validator requires, so keyboard focus starts in its
	    // field.
	    sequenceName.forceFocus();

	    return area;
	  }

	  /**
	   * InputDialog's own area builder creates the message label and text field. Hiding that text
	   * field leaves the widgets added in createDialogArea as the only inputs.
	   */
	  protected Composite getClearedDialogArea(Composite parent) {
	    Composite composite = (Composite) super.createDialogArea(parent);
	    getText().setVisible(false);
	    return composite;
	  }

	  public double getDowncastSpeed() {
	    return downcastSpeed;
	  }

	  public int getDwellTime() {
	    return dwellTime;
	  }

	  public int getIntervalTime() {
	    return intervalTime;
	  }

	  public int getIterations() {
	    return iterations;
	  }

	  public double getLength() {
	    return length;
	  }

	  public String getName() {
	    return name;
	  }

	  public double getUpcastSpeed() {
	    return upcastSpeed;
	  }

	  public void setDowncastSpeed(double downcastSpeed) {
	    this.downcastSpeed = downcastSpeed;
	  }

	  public void setDwellTime(int dwellTime) {
	    this.dwellTime = dwellTime;
	  }

	  public void setIntervalTime(int intervalTime) {
	    this.intervalTime = intervalTime;
	  }

	  public void setIterations(int iterations) {
	    this.iterations = iterations;
	  }

	  public void setLength(double length) {
	    this.length = length;
	  }

	  public void setName(String name) {
	    this.name = name;
	  }

	  public void setUpcastSpeed(double upcastSpeed) {
	    this.upcastSpeed = upcastSpeed;
	  }

}
