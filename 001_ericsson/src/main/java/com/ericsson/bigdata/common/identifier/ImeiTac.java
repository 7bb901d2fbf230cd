package com.ericsson.bigdata.common.identifier;

/**
 * Type Allocation Code uniquely identifies a particular model of device e.g. iPhone 4. To identify a particular device
 * more fields from the IMEI need to be known.
 */
public class ImeiTac extends Identifier {
	private int tac;

	public ImeiTac(int tac) {
		this.tac = tac;
	}

	public int getTac() {
		return tac;
	}

	@Override
	public String toString() {
		// Plain decimal with no padding, so leading zeros are not kept.
		return "" + tac;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ImeiTac ? ((ImeiTac) o).tac == tac : false;
	}

	@Override
	public int hashCode() {
		// The code itself is the hash, so equal codes always give equal hashes.
		return tac;
	}
}
