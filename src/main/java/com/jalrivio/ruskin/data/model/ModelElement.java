/*
 * Gives model classes bound-property support through default methods that all hand off to the
 * PropertyChangeSupport returned by getPropertyChangeSupport(), the one method an implementor must
 * supply. The Enum overloads key listeners and events by the constant's name(), so an enum
 * constant and its String name reach the same listeners. getPropertyNames() works on its own,
 * deriving property names from the class's public accessor methods through reflection. dispose()
 * only detaches listeners.
 */
package com.jalrivio.ruskin.data.model;

import com.jalrivio.ruskin.data.model.util.StringUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Model element with an abstract {@link PropertyChangeSupport}.
 */
public interface ModelElement {

  public default void addPropertyChangeListener(final Enum<?> propertyEnum,
      final PropertyChangeListener listener) {
    // Passing a null enum throws NullPointerException here, before the support object is reached.
    addPropertyChangeListener(propertyEnum.name(), listener);
  }

  public default void addPropertyChangeListener(final PropertyChangeListener listener) {
    getPropertyChangeSupport().addPropertyChangeListener(listener);
  }

  public default void addPropertyChangeListener(final String propertyName,
      final PropertyChangeListener listener) {
    getPropertyChangeSupport().addPropertyChangeListener(propertyName, listener);
  }

  public default String asName(final String propertyName) {
    return StringUtils.toCamelCase(propertyName);
  }

  /**
   * Dispose of this object.
   */
  public default void dispose() {
    removeAllPropertyChangeListeners();
  }

  public default void fireIndexedPropertyChange(final String propertyName, final int index,
      final boolean oldValue, final boolean newValue) {
    // PropertyChangeSupport skips firing when the old and new primitive values are equal, so a
    // no-op update notifies nobody.
    getPropertyChangeSupport().fireIndexedPropertyChange(propertyName, index, oldValue, newValue);
  }

  public default void fireIndexedPropertyChange(final String propertyName, final int index,
      final int oldValue, final int newValue) {
    getPropertyChangeSupport().fireIndexedPropertyChange(propertyName, index, oldValue, newValue);
  }

  public default void fireIndexedPropertyChange(final String propertyName, final int index,
      final Object oldValue, final Object newValue) {
    getPropertyChangeSupport().fireIndexedPropertyChange(propertyName, index, oldValue, newValue);
  }

  public default void firePropertyChange(final Enum<?> propertyEnum, final boolean oldValue,
      final boolean newValue) {
    firePropertyChange(propertyEnum.name(), oldValue, newValue);
  }

  public default void firePropertyChange(final Enum<?> propertyEnum, final int oldValue,
      final int newValue) {
    firePropertyChange(propertyEnum.name(), oldValue, newValue);
  }

  public default void firePropertyChange(final Enum<?> propertyEnum, final Object oldValue,
      final Object newValue) {
    firePropertyChange(propertyEnum.name(), oldValue, newValue);
  }

  public default void firePropertyChange(final PropertyChangeEvent event) {
    getPropertyChangeSupport().firePropertyChange(event);
  }

  public default void firePropertyChange(final String propertyName, final boolean oldValue,
      final boolean newValue) {
    getPropertyChangeSupport().firePropertyChange(propertyName, oldValue, newValue);
  }

  public default void firePropertyChange(final String propertyName, final int oldValue,
      final int newValue) {
    getPropertyChangeSupport().firePropertyChange(propertyName, oldValue, newValue);
  }

  public default void firePropertyChange(final String propertyName, final Object oldValue,
      final Object newValue) {
    getPropertyChangeSupport().firePropertyChange(propertyName, oldValue, newValue);
  }

  /**
   * The returned array includes listeners registered for a single property, each wrapped as a
   * PropertyChangeListenerProxy.
   */
  public default PropertyChangeListener[] getPropertyChangeListeners() {
    return getPropertyChangeSupport().getPropertyChangeListeners();
  }

  public default PropertyChangeListener[] getPropertyChangeListeners(final Enum<?> propertyEnum) {
    return getPropertyChangeSupport().getPropertyChangeListeners(propertyEnum.name());
  }

  public default PropertyChangeListener[] getPropertyChangeListeners(final String propertyName) {
    return getPropertyChangeSupport().getPropertyChangeListeners(propertyName);
  }

  /**
   * Each add, remove and fire call goes through this object, so an implementation must return the
   * same instance every time or registered listeners are lost.
   */
  public PropertyChangeSupport getPropertyChangeSupport();

  /**
   * getMethods() also yields inherited public methods, so names such as "class" from getClass()
   * appear as well.
   */
  public default Set<String> getPropertyNames() {
    final Set<String> set = new HashSet<>();
    final Method[] methods = getClass().getMethods();
    final String[] prefixes = new String[] {"get", "set", "is", "has"};
    for (final Method m : methods) {
      final String name = m.getName();
      int prefixLength = 0;
      // The first matching prefix wins; "getValue" and "setValue" both reduce to "value", and the
      // set keeps only one copy.
      for (final String prefix : prefixes) {
        if (name.startsWith(prefix)) {
          prefixLength = prefix.length();
          break;
        }
      }
      // A method named exactly like a prefix, such as "get", is skipped because nothing follows
      // the prefix.
      if (prefixLength > 0 && name.length() > prefixLength) {
        // Only the first character is lowercased, so "getURL" gives "uRL"; Locale.ENGLISH keeps
        // the result the same under locales with special case rules.
        final String firstCharacter =
            name.substring(prefixLength, prefixLength + 1).toLowerCase(Locale.ENGLISH);
        final String remainder = name.substring(prefixLength + 1);
        set.add(String.format("%s%s", firstCharacter, remainder));
      }
    }
    return set;
  }

  public default boolean hasListeners(final Enum<?> propertyEnum) {
    // True when the property has its own listeners or when any listener is registered for all
    // properties.
    return getPropertyChangeSupport().hasListeners(propertyEnum.name());
  }

  public default boolean hasListeners(final String propertyName) {
    return getPropertyChangeSupport().hasListeners(propertyName);
  }

  public default void removeAllPropertyChangeListeners() {
    // Iterates over the array copy, so removal does not disturb the loop; proxies for named
    // listeners are unwrapped by the remove call, so those are removed too.
    for (final PropertyChangeListener listener : getPropertyChangeSupport()
        .getPropertyChangeListeners()) {
      removePropertyChangeListener(listener);
    }
  }

  public default void removePropertyChangeListener(final Enum<?> propertyEnum,
      final PropertyChangeListener listener) {
    removePropertyChangeListener(propertyEnum.name(), listener);
  }

  public default void removePropertyChangeListener(final PropertyChangeListener listener) {
    getPropertyChangeSupport().removePropertyChangeListener(listener);
  }

  public default void removePropertyChangeListener(final String propertyName,
      final PropertyChangeListener listener) {
    getPropertyChangeSupport().removePropertyChangeListener(propertyName, listener);
  }
}
