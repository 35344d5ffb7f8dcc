/*
 * Registers a ContentProvider under the com.android.contacts authority whose query answers phone
 * lookups. A lookup returns one row for the contact set with install, or an empty cursor. Only
 * query does work; the write methods change nothing.
 */
package com.welrarel.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

/** The contacts provider's stand-in: a phone lookup finds the one contact set here, if any. */
public final class ContactsStandIn extends ContentProvider {
	/**
	 * Static because Robolectric creates the provider instance itself; install sets the value that
	 * later query calls read.
	 */
	private static String name;

	/** Registers the stand-in; a lookup then finds a mobile contact of this name, none when null. */
	public static void install(String contactName) {
		name = contactName;
		// Installing again replaces the name, so a test can switch between no contact and a known
		// one.
		Robolectric.setupContentProvider(ContactsStandIn.class, "com.android.contacts");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// The cursor has exactly the requested columns; it stays empty when no name is set or the
		// first path segment is not phone_lookup.
		MatrixCursor cursor = new MatrixCursor(projection);
		if (name != null && "phone_lookup".equals(uri.getPathSegments().get(0))) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < row.length; i++) {
				// For example, projection {_id, display_name, type} gives {7, the name, 2}; every
				// column other than _id and type receives the name.
				row[i] = projection[i].equals("_id") ? "7" : projection[i].equals("type") ? "2" : name;
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
