/*
 * A static helper that delegates equality to java.util.Objects.equals.
 */
package com.mivorio.dev230101.app279728;

import java.util.Objects;

public final class ObjectUtil {
	private ObjectUtil() {
	}

	/** Null-safe equality. */
	public static boolean equal(Object a, Object b) {
		return Objects.equals(a, b);
	}
}
