// Stand-in for the phone's media provider (MediaStore, authority "media") as apps of the app's
// target SDK (19) knew it: the app names each file in _data itself, rows go in an in-memory SQLite
// database (so each query's selection and order are applied for real), and openFile opens the
// file a row names.
package hk.teldato.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class MediaStoreStandIn extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers the provider under the media authority, as the phone has it. */
    public static MediaStoreStandIn install() {
        return Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media").get();
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : new String[]{"images", "video"}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT, datetaken INTEGER, orientation INTEGER)");
        }
        return true;
    }

    /** content://media/external/images/media[/id] or .../video/media[/id]. */
    private static String table(Uri uri) {
        String kind = uri.getPathSegments().get(1);
        if (!kind.equals("images") && !kind.equals("video")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return kind;
    }

    private static boolean isItem(Uri uri) {
        return uri.getPathSegments().size() > 3;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (isItem(uri)) {
            selection = "_id = " + ContentUris.parseId(uri) + (selection == null ? "" : " AND (" + selection + ")");
        }
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * A row naming a file also gets that file as its output stream (on this JVM the platform's
     * ParcelFileDescriptor cannot close a stream that openFile gives).
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insertOrThrow(table(uri), null, values);
        Uri item = ContentUris.withAppendedId(uri, id);
        final String data = values.getAsString("_data");
        if (data != null) {
            Shadows.shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(item, () -> {
                try {
                    return new FileOutputStream(data);
                } catch (FileNotFoundException e) {
                    return null;
                }
            });
        }
        return item;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (isItem(uri)) {
            selection = "_id = " + ContentUris.parseId(uri);
        }
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (isItem(uri)) {
            selection = "_id = " + ContentUris.parseId(uri);
        }
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return (isItem(uri) ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + (table(uri).equals("images") ? "image" : "video");
    }

    /** Opens the file the row's _data names. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor cursor = query(uri, new String[]{"_data"}, null, null, null);
        try {
            if (!cursor.moveToFirst() || cursor.getString(0) == null) {
                throw new FileNotFoundException("No file for " + uri);
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        } finally {
            cursor.close();
        }
    }
}
