/*
 * Extends the MLM description with three Integer GID entries by widening the accepted key set,
 * leaving storage and lookup to the inherited store and read.
 */
package com.jalrivio.ruskin.data.mlm;

import com.jalrivio.ruskin.data.instruments.InvalidDescriptionException;
import com.jalrivio.ruskin.data.instruments.InvalidKeyException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SSMDescription extends MLMDescription {	
	
	protected enum SSMKey {
		GID1, GID2, GID3
	}
	
	/**
	 * Hides the parent's set and holds the string of every MLMDKey plus every SSMKey.
	 */
	private static final Set<String> REQUIRED_KEYS = new HashSet<String>();
	
	static {
		for (MLMDKey k: MLMDKey.values()) {
			REQUIRED_KEYS.add(k.toString());
		}
		for (SSMKey k: SSMKey.values()) {
			REQUIRED_KEYS.add(k.toString());
		}
	}
	
	/**
	 * Runs after the implicit no-argument parent constructor; store(String, Object) uses the
	 * overridden getRequiredKeys(), so GID keys are accepted here although MLMDescription's map
	 * constructor rejects them.
	 */
	public SSMDescription(Map<String, Object> m) throws InvalidDescriptionException {
		for (Map.Entry<String, Object> e: m.entrySet()) {
			try {
				store(e.getKey(), e.getValue());
			} catch (InvalidKeyException e1) {
				throw new InvalidDescriptionException();
			}
		}
	}
	
	public SSMDescription() {}
	
	/**
	 * Boxed return, so an unset GID gives null instead of throwing.
	 */
	public Integer getGID1() {
		return (Integer) read(SSMKey.GID1);
	}
	
	public Integer getGID2() {
		return (Integer) read(SSMKey.GID2);
	}
	
	public Integer getGID3() {
		return (Integer) read(SSMKey.GID3);
	}
	
	/**
	 * Read-only view, unlike the parent, which returns its set directly.
	 */
	@Override public Set<String> getRequiredKeys() {
		return Collections.unmodifiableSet(REQUIRED_KEYS);
	}
	
	public void setGID1(Integer value) {
		store(SSMKey.GID1, value);
	}
	
	public void setGID2(Integer value) {
		store(SSMKey.GID2, value);
	}
	
	public void setGID3(Integer value) {
		store(SSMKey.GID3, value);
	}
}
