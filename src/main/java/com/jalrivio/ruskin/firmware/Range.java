/*
 * Holds one version range with a priority label, filled from JSON by Jackson through the keys
 * priority, minversion and maxversion.
 */
package com.jalrivio.ruskin.firmware;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Range {

		/**
		 * Priority is kept as raw text, while the version bounds are floats.
		 */
		@JsonProperty("priority")
		private String priority;
		@JsonProperty("minversion")
		private float minVersion;
		@JsonProperty("maxversion")
		private float maxVersion;

		public String getPriority() {
			return priority;
		}

		public void setPriority(String priority) {
			this.priority = priority;
		}

		public float getMinVersion() {
			return minVersion;
		}

		public void setMinVersion(float minVersion) {
			this.minVersion = minVersion;
		}

		public float getMaxVersion() {
			return maxVersion;
		}

		public void setMaxVersion(float maxVersion) {
			this.maxVersion = maxVersion;
		}
}
