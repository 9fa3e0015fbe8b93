/*
 * Groups small enums: QRMode lists run states, and ActivationValidity maps each validity kind to a
 * fixed int code and back through a table filled when the enum loads.
 */
package com.dralenia.peig.utils;

import android.util.SparseArray;

import java.util.EnumSet;

public final class Enums {

	private Enums() {
	};

	public enum QRMode {
		RUNNING, STOPPED, STARTING, PAUSED, ERROR;
	}

	public enum ActivationValidity {

		ONETIME(1), THIRTY_MIN(2), THIRTY_MIN_INACTIVE(3), UNLOCK_SESSION(4), UNLIMITED(
				5);

		private final int mCode;

		/**
		 * Capacity 2 only presizes the table; it grows as all five codes are added.
		 */
		private static final SparseArray<ActivationValidity> MAPPING = new SparseArray<ActivationValidity>(
				2);

		static {
			for (ActivationValidity aval : EnumSet
					.allOf(ActivationValidity.class)) {
				MAPPING.put(aval.getCode(), aval);
			}
		}

		private ActivationValidity(int c) {
			this.mCode = c;
		}

		public int getCode() {
			return mCode;
		}

		/**
		 * For example, get(3) gives THIRTY_MIN_INACTIVE, and get(9) or get(null) gives null.
		 */
		public static ActivationValidity get(Integer code) {
			return (code != null) ? MAPPING.get(code.intValue()) : null;
		}
	}
}
