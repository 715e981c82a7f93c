package com.jalrivio.ruskin.ui.widgets.texts;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.ui.widgets.RBRSpinner;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * A listener to link a double value from a text field to the user preferences.
 * It will only save the value of the text field in the preferences.
 * 
 */
public class StoredDoublePreferenceListener implements ModifyListener
{

  private final String preferenceKey;

  /**
   * @param key preference to save the value in.
   */
  public StoredDoublePreferenceListener(final String key)
  {
    super();
    preferenceKey = key;
  }

  /**
   * Link the preference with the value of the text field.
   */
  @Override
  public void modifyText(ModifyEvent e)
  {
    // A spinner (the winch pages' fields) stores its selection; other widgets than a Text and a
    // spinner are ignored.
    if (e.getSource() instanceof Spinner)
    {
      RBRPreferences.setDouble(preferenceKey, RBRSpinner.doubleFromSelection((Spinner) e.getSource()));
    }
    else if (e.getSource() instanceof Text)
    {
      final Text textField = (Text) e.getSource();
      // A half-typed or cleared field does not parse; the preference is then not written and the
      // previous stored value is kept.
      try
      {
        final double value = Double.parseDouble(textField.getText());
        RBRPreferences.setDouble(preferenceKey, value);
      }
      catch (NumberFormatException ignored)
      {
        // The previous stored value stays.
      }
    }
  }
}
