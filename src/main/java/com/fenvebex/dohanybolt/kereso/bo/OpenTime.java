/*
 * Immutable holder of up to two opening intervals for one day, read through 1-based indexes.
 */
package com.fenvebex.dohanybolt.kereso.bo;

public final class OpenTime {

	private final int mStart1;
	private final int mEnd1;
	private final int mStart2;
	private final int mEnd2;
	
	public OpenTime(int start1, int end1, int start2, int end2) {
		mStart1 = start1;
		mEnd1 = end1;
		mStart2 = start2;
		mEnd2 = end2;
	}
	
	/**
	 * Only index 1 or 2 is accepted; any other index throws IllegalArgumentException, and getEnd
	 * follows the same rule.
	 */
	public int getStart(int index) {
		switch(index) {
		case 1:
			return mStart1;
		case 2: 
			return mStart2;
		default:
			throw new IllegalArgumentException("Use index from 1 to 2 inclusive");
		}
	}
	
	public int getEnd(int index) {
		switch(index) {
		case 1:
			return mEnd1;
		case 2: 
			return mEnd2;
		default:
			throw new IllegalArgumentException("Use index from 1 to 2 inclusive");
		}
	}
	
	/**
	 * Two intervals are reported only when all four values are nonzero; for example (480, 720, 0,
	 * 0) counts 1.
	 */
	public int count() {
		if(mStart1 != 0 && mEnd1 != 0 && mStart2 != 0 && mEnd2 != 0) return 2;
		return 1;
	}
}
