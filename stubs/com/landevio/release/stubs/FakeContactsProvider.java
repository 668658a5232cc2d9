/*
 * STAND-IN, test support: a small contacts provider for the authority com.android.contacts.
 * Robolectric has no contacts provider, so tests register this one with
 * Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY).
 *
 * A test puts rows in through the ContentResolver, as the real provider takes them:
 * - insert(Contacts.CONTENT_URI, {display_name}) makes a contact and returns its Uri (the Uri
 *   that the contact picker hands back);
 * - insert(Data.CONTENT_URI, {contact_id, mimetype, data1..data15}) adds a data row to it
 *   (Organization, StructuredName, Email, Phone, StructuredPostal, Photo). As in the real provider,
 *   a Photo row's PHOTO bytes also become the contact's display photo (here they are not scaled
 *   down for the thumbnail).
 *
 * It answers only the queries the app makes (DialogXFragment's and WelcomeWizSetupFragment's
 * contact picks, DatabaseHelper's contact photo): data rows from Data, Email, Phone and
 * StructuredPostal Uris filtered by "column = ?" terms joined with AND, the contact's photo row
 * from contacts/<id>/photo, and the display photo from contacts/<id>/display_photo (read only). Rows carry
 * contact_id directly; there are no raw contacts.
 */
package com.landevio.release.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FakeContactsProvider extends ContentProvider {
	private static final int CONTACTS = 1;
	private static final int DATA = 2;
	private static final int EMAILS = 3;
	private static final int PHONES = 4;
	private static final int POSTALS = 5;
	private static final int CONTACT_PHOTO = 6;
	private static final int CONTACT_DISPLAY_PHOTO = 7;
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		uriMatcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
		uriMatcher.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
		uriMatcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		uriMatcher.addURI(ContactsContract.AUTHORITY, "data/postals", POSTALS);
		uriMatcher.addURI(ContactsContract.AUTHORITY, "contacts/#/" + Contacts.Photo.CONTENT_DIRECTORY, CONTACT_PHOTO);
		uriMatcher.addURI(ContactsContract.AUTHORITY, "contacts/#/" + Contacts.Photo.DISPLAY_PHOTO, CONTACT_DISPLAY_PHOTO);
	}
	// The columns of a data row; display_name is the contact's, joined in as the real provider does.
	private static final List<String> DATA_COLUMNS = Arrays.asList(Data._ID, Data.CONTACT_ID, Data.MIMETYPE,
		Data.DISPLAY_NAME, "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9",
		"data10", "data11", "data12", "data13", "data14", "data15");

	private final Map<Long, String> displayNames = new LinkedHashMap<Long, String>();
	private final List<ContentValues> dataRows = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (uriMatcher.match(uri)) {
			case CONTACTS: {
				long id = displayNames.size() + 1;
				displayNames.put(id, values.getAsString(Contacts.DISPLAY_NAME));
				return ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
			}
			case DATA: {
				if (!displayNames.containsKey(values.getAsLong(Data.CONTACT_ID)) || values.getAsString(Data.MIMETYPE) == null)
					throw new IllegalArgumentException("A data row needs a known contact_id and a mimetype: " + values);
				ContentValues row = new ContentValues(values);
				row.put(Data._ID, dataRows.size() + 1);
				dataRows.add(row);
				if (Photo.CONTENT_ITEM_TYPE.equals(row.getAsString(Data.MIMETYPE)) && row.getAsByteArray(Photo.PHOTO) != null)
					writeDisplayPhoto(row.getAsString(Data.CONTACT_ID), row.getAsByteArray(Photo.PHOTO));
				return ContentUris.withAppendedId(Data.CONTENT_URI, dataRows.size());
			}
		}
		// Only contacts and data rows can be inserted here, unlike the real provider, which also
		// takes raw contacts, groups and other tables.
		throw new IllegalArgumentException("Unsupported insert Uri: " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String mimeType = null;
		String contactId = null;
		switch (uriMatcher.match(uri)) {
			case DATA: break;
			case EMAILS: mimeType = Email.CONTENT_ITEM_TYPE; break;
			case PHONES: mimeType = Phone.CONTENT_ITEM_TYPE; break;
			case POSTALS: mimeType = StructuredPostal.CONTENT_ITEM_TYPE; break;
			case CONTACT_PHOTO:
				mimeType = Photo.CONTENT_ITEM_TYPE;
				contactId = uri.getPathSegments().get(1);
				break;
			default:
				// Contacts, raw contacts and other Uris throw here, unlike the real provider,
				// which answers queries on them.
				throw new IllegalArgumentException("Unsupported query Uri: " + uri);
		}
		String[] columns = projection != null ? projection : DATA_COLUMNS.toArray(new String[0]);
		for (String column : columns)
			checkColumn(column);
		MatrixCursor cursor = new MatrixCursor(columns);
		for (ContentValues row : dataRows) {
			if (mimeType != null && !mimeType.equals(row.getAsString(Data.MIMETYPE)))
				continue;
			if (contactId != null && !contactId.equals(row.getAsString(Data.CONTACT_ID)))
				continue;
			if (!matches(row, selection, selectionArgs))
				continue;
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++)
				values[i] = value(row, columns[i]);
			cursor.addRow(values);
		}
		return cursor;
	}

	/** Opens the contact's display photo for reading, with its length. */
	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		if (uriMatcher.match(uri) != CONTACT_DISPLAY_PHOTO || !mode.equals("r"))
			throw new FileNotFoundException("Unsupported file Uri or mode: " + uri + " " + mode);
		File file = displayPhotoFile(uri.getPathSegments().get(1));
		if (!file.exists())
			throw new FileNotFoundException("No display photo: " + uri);
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
	}

	private File displayPhotoFile(String contactId) {
		return new File(getContext().getCacheDir(), "fake_contacts_display_photo_" + contactId);
	}

	private void writeDisplayPhoto(String contactId, byte[] photo) {
		try {
			FileOutputStream out = new FileOutputStream(displayPhotoFile(contactId));
			try {
				out.write(photo);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot store the display photo", e);
		}
	}

	/** Whether the row passes a selection of "column = ?" terms joined with AND. */
	private boolean matches(ContentValues row, String selection, String[] selectionArgs) {
		if (selection == null || selection.trim().length() == 0)
			return true;
		// Only "column = ?" terms joined with AND are understood here, unlike the real provider,
		// which accepts any SQL where clause.
		String[] terms = selection.split("(?i)\\s+AND\\s+");
		if (selectionArgs == null || selectionArgs.length != terms.length)
			throw new IllegalArgumentException("Selection and its arguments differ: " + selection);
		for (int i = 0; i < terms.length; i++) {
			String[] sides = terms[i].split("=");
			if (sides.length != 2 || !sides[1].trim().equals("?"))
				throw new IllegalArgumentException("Unsupported selection: " + selection);
			String column = sides[0].trim();
			checkColumn(column);
			Object value = value(row, column);
			if (value == null || !selectionArgs[i].equals(String.valueOf(value)))
				return false;
		}
		return true;
	}

	private Object value(ContentValues row, String column) {
		if (column.equals(Data.DISPLAY_NAME))
			return displayNames.get(row.getAsLong(Data.CONTACT_ID));
		return row.get(column);
	}

	private static void checkColumn(String column) {
		if (!DATA_COLUMNS.contains(column))
			throw new IllegalArgumentException("Invalid column " + column);
	}

	@Override
	public String getType(Uri uri) {
		// Always null here, unlike the real provider, which gives each contacts Uri its MIME type.
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Always throws here, unlike the real provider, which updates rows.
		throw new UnsupportedOperationException("update is not supported: " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Always throws here, unlike the real provider, which deletes rows.
		throw new UnsupportedOperationException("delete is not supported: " + uri);
	}
}
