package com.jalrivio.ruskin.ui.widgets.texts;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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
    // Events from any widget other than a Text are ignored.
    if (e.getSource() instanceof Text)
    {
      final Text textField = (Text) e.getSource();
      // Double.parseDouble throws NumberFormatException on empty or non-numeric text, so a
      // half-typed or cleared field ends the handler before the preference is written; the
      // previous stored value is kept.
      final double value = Double.parseDouble(textField.getText());
      RBRPreferences.setDouble(preferenceKey, value);
    }
  }
}
