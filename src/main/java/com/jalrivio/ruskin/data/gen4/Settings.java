package com.jalrivio.ruskin.data.gen4;

import java.util.Objects;

/**
 * Holds the prompt and confirmation flags of an L2 instrument's settings; both default to true.
 */
public class Settings {
	
	private boolean prompt = true;
	private boolean confirmation = true;
	
	/**
	 * Instantiates a new instance.
	 *
	 * @param other the object to copy, not null
	 */
	public Settings(final Settings other) {
		// A null source fails fast with a message rather than a bare NullPointerException when a
		// field is read.
		Objects.requireNonNull(other, "Settings cannot be null");
		this.prompt = other.prompt;
		this.confirmation = other.confirmation;
	}
	
	/**
	 * Instantiates a new instance.
	 *
	 * @param prompt the prompt to set
	 * @param confirmation the confirmation to set
	 */
	public Settings(final boolean prompt, final boolean confirmation) {
		this.prompt = prompt;
		this.confirmation = confirmation;
	}

	/**
	 * Gets the value for the confirmation attribute of the 'settings' tag on the L2 instrument.
	 * 
	 * @return true if set, else false
	 */
	public boolean getConfirmation() {
		return confirmation;
	}
	
	/**
	 * Gets the value for the prompt attribute of the 'settings' tag on the L2 instrument.
	 * 
	 * @return the prompt value
	 */
	public boolean getPrompt() {
		return prompt;
	}
	
	/**
	 * Sets the confirmation setting.
	 *
	 * @param confirmation the confirmation value
	 */
	public void setConfirmation(final boolean confirmation) {
		this.confirmation = confirmation;
	}
	
	/**
	 * Sets the prompt setting.
	 *
	 * @param prompt the prompt value
	 */
	public void setPrompt(final boolean prompt) {
		this.prompt = prompt;
	}
	
}
