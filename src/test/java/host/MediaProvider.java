/*
 * Serves the MediaStore images authority from one in-memory SQLite table, so tests can list,
 * insert, open and delete images through a ContentResolver. register creates the provider under
 * that authority; tests call add with a real file's path and date, and the code under test queries
 * or inserts through the resolver. Rows inserted without _data get a path under the files dir, so
 * openFile can return a descriptor to write the image bytes into. Full returns null from insert,
 * giving a store that takes no new image.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;

/**
 * Stands in for the OS's media provider in tests: one images table in SQLite, each row's bytes in
 * a file under the app's files dir.
 */
public class MediaProvider extends ContentProvider {

	/**
	 * Only these columns are copied from inserted values; any other key is dropped.
	 */
	private static final String[] COLUMNS = { "_data", "mime_type", "date_modified", "_display_name", "description" };
	private SQLiteDatabase db;

	public static MediaProvider register() {
		return Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	/** A media store that takes no new image, as when storage is full or missing. */
	public static class Full extends MediaProvider {
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}
	}

	/**
	 * Use instead of register when the code under test must see insert fail.
	 */
	public static MediaProvider registerFull() {
		return Robolectric.setupContentProvider(Full.class, MediaStore.AUTHORITY);
	}

	/** An image that is already on disk, as the media scanner would list it. */
	public Uri add(File image, String mimeType, long dateModified) {
		ContentValues values = new ContentValues();
		values.put("_data", image.getPath());
		values.put("mime_type", mimeType);
		values.put("date_modified", dateModified);
		// Goes through insert, so the row gets an id and the returned URI names it.
		return insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database, so each registered provider starts with an
		// empty table.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT, date_modified INTEGER, _display_name TEXT, description TEXT)");
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues();
		for (String column : COLUMNS) {
			if (values.containsKey(column)) {
				// Values are stored as strings; SQLite's INTEGER column affinity turns
				// date_modified back into a number for sorting.
				row.put(column, values.getAsString(column));
			}
		}
		long id = db.insert("images", null, row);
		// A caller that inserts without a path gets one named after the row id, for example
		// media/7.jpg for id 7; the parent dir is made so openFile can create the file.
		if (!row.containsKey("_data")) {
			File file = new File(getContext().getFilesDir(), "media/" + id + ".jpg");
			file.getParentFile().mkdirs();
			row.put("_data", file.getPath());
			db.update("images", row, "_id=?", new String[] { String.valueOf(id) });
		}
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (isItem(uri)) {
			// An item URI ends in a number; its id replaces any selection the caller passed.
			selection = "_id=" + ContentUris.parseId(uri);
			selectionArgs = null;
		}
		return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Reports one row changed without touching the table.
		return 1;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("images", "_id=?", new String[] { String.valueOf(ContentUris.parseId(uri)) });
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Looks up the row's _data path, then opens that file in the mode the caller asked for,
		// such as w for writing.
		Cursor c = query(uri, new String[] { "_data" }, null, null, null);
		c.moveToFirst();
		File file = new File(c.getString(0));
		c.close();
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	/** Number of images the provider holds. */
	public int count() {
		Cursor c = db.rawQuery("SELECT count(*) FROM images", null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/**
	 * A URI counts as an item when ContentUris.parseId succeeds on it.
	 */
	private static boolean isItem(Uri uri) {
		try {
			ContentUris.parseId(uri);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
