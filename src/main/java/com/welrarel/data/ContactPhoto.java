/*
 * Mutable holder filled by the photo lookup for the call screen. CallDialog2 reads only the name
 * and the bitmap.
 */
package com.welrarel.data;

import android.graphics.Bitmap;

/**
 * A contact's name and picture for the call screen.
 */
public final class ContactPhoto {
	private String name;
	private String number;
	private Bitmap photo;
	private boolean photoFound;

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setNumber(String number) {
		this.number = number;
	}

	public final Bitmap getPhoto() {
		return photo;
	}

	public final void setPhoto(Bitmap photo) {
		this.photo = photo;
	}

	/**
	 * Notes that the picture is the contact's own, not a placeholder.
	 */
	public final void markPhotoFound() {
		// Nothing shown clears the flag, so once set it stays true for this object.
		photoFound = true;
	}
}
