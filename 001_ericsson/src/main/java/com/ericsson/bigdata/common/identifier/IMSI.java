/*
 * Wraps a subscriber identity held as a long. Equality compares the value, and the hash folds its
 * high and low 32 bits together.
 */
package com.ericsson.bigdata.common.identifier;

public class IMSI extends Identifier {
	private long imsi;

	public IMSI(long imsi) {
		this.imsi = imsi;
	}

	public long getImsi() {
		return imsi;
	}

	@Override
	public String toString() {
		return "" + imsi;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IMSI ? ((IMSI) o).imsi == imsi : false;
	}

	@Override
	public int hashCode() {
		return (int) (imsi ^ (imsi >>> 32));
	}
}
