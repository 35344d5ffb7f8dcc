/*
 * Mutable holder for a looked-up contact. Only the name can be read back; number and type are set
 * but have no getters.
 */
package com.welrarel.data;

/**
 * A contact found by number: name, number and phone type.
 */
public final class ContactInfo {
	private String name;
	private String number;
	private String type;

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setNumber(String number) {
		this.number = number;
	}

	public final void setType(String type) {
		this.type = type;
	}
}
