/*
 * Wraps a Winch as an Eclipse editor input, so editors can be opened on it and matched by the
 * wrapped winch. equals and hashCode both defer to the winch when one is set and fall back to
 * identity otherwise, which keeps them consistent. The name and tooltip both come from the winch's
 * getModel value, and the input reports no persistence, no image and that it does not exist.
 */
package com.jalrivio.ruskin.ui;

import com.jalrivio.ruskin.data.winch.Winch;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * The {@link IEditorInput} for editing a {@link Winch}.
 */
public class WinchEditorInput implements IEditorInput {

	private final Winch model;

	public WinchEditorInput(Winch input) {
		this.model = input;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof WinchEditorInput) {
			if (this.model != null) {
				//
				// With a model set, inputs wrapping equal winches are equal
				//
				return this.model.equals(((WinchEditorInput) obj).getWinch());
			}
		}
		return super.equals(obj);
	}

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// The input itself is offered before the wrapped winch, and any other requested type
		// yields null.
		if (adapter.isInstance(this)) {
			return adapter.cast(this);
		} else if (adapter.isInstance(this.model)) {
			return adapter.cast(this.model);
		}
		return null;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public String getName() {
		return this.model.getModel();
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return this.getName();
	}

	public Winch getWinch() {
		return this.model;
	}

	@Override
	public int hashCode() {
		if (this.model != null) {
			return this.model.hashCode();
		}
		return super.hashCode();
	}

}
