/*
 * Holds the rights of a licence as plain fields that native code writes directly, which is why
 * there are no setters. Java code only reads them through the getters.
 */
package com.cytavex.drm;

/**
 * The rights of a licence, filled by the native MSDrmWrapper.check_rights through its fields:
 * int count (the play count the licence allows), long start and long end (validity dates in milliseconds since the epoch,
 * 0 = none) and boolean changeAfterFirstPlay (the rights change once the content is first played).
 */
public class Constraints {

	/**
	 * Native code reaches these fields by name and type, so renaming or retyping one breaks that
	 * fill.
	 */
	private int count = 0;
	private long start = 0;
	private long end = 0;
	private boolean changeAfterFirstPlay = false;

	public Constraints() {
	}

	public int getCount() {
		return count;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	public boolean isChangeAfterFirstPlay() {
		return changeAfterFirstPlay;
	}
}
