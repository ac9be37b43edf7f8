/*
 * Generic SQLite access shared by the model classes: each method opens a new SWDataBaseHandler on
 * Model.applicationContext, runs one query or change on the named table, then closes the cursor
 * and database before returning. Callers plug in their own row mapping through CursorReader and
 * their own column values through ContentValuesCreator, while the helper owns the integer "id"
 * column, reading it into each loaded object and writing the row ID back after an insert.
 * Model.applicationContext must be set before any call, and nothing is cached between calls.
 */
package hk.teldato.swedawatch.database.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hk.teldato.swedawatch.database.SWDataBaseHandler;
import hk.teldato.swedawatch.model.Model;

import java.util.ArrayList;
import java.util.List;

class SWDatabaseHelper {

    /**
     * The id is the key that saveObject and deleteObject match rows on.
     */
    interface DBObject {
        int getId();
        void setId(int id);

    }

    /**
     * Implementations should read only the current row and not move the cursor, because the
     * calling loop advances it and sets the id afterwards.
     */
    interface CursorReader {
        DBObject getObjectFromCursor(Cursor c);

    }

    /**
     * The helper adds no id to these values; after an insert it takes the returned row ID as the
     * object's id.
     */
    interface ContentValuesCreator {
        ContentValues getContentValues();

    }



    static List<? extends DBObject> getAllObjects(String tableName, CursorReader cursorReader) {
        return getAllObjectsWithOrder(tableName, cursorReader, null);
    }

    /**
     * Example of order:
     * null -> order as saving, 	{@code "id asc"} -> order by id ascending
     */
    static List<? extends DBObject> getAllObjectsWithOrder(String tableName, CursorReader cursorReader, String order) {
        List<DBObject> objects = new ArrayList<DBObject>();

        SWDataBaseHandler swDataBaseHandler = new SWDataBaseHandler(Model.applicationContext);

        SQLiteDatabase db = swDataBaseHandler.getReadableDatabase();

        // A null projection returns every column, and order is passed straight through as the
        // ORDER BY clause.
        Cursor cursor = db.query(tableName, null, null, null, null, null, order);

        // On an empty table moveToFirst is false, so an empty list is returned.
        if (cursor.moveToFirst()) {
            do {
                DBObject ob = cursorReader.getObjectFromCursor(cursor);
                // Every table used here needs an "id" column, since the helper reads it for each
                // row.
                ob.setId(cursor.getInt(cursor.getColumnIndex("id")));
                objects.add(ob);
            } while (cursor.moveToNext());

        }
        cursor.close();

        db.close();
        return objects;
    }

    /**
     * Loads the rows matching the where clause, e.g.
     * {@code whereClause = "id = ?"} with {@code whereArgs = new String[] {"1"}}
     */
    static List<? extends DBObject> getObjects(String tableName, CursorReader cursorReader, String whereClause, String[] whereArgs, String order) {
        List<DBObject> objects = new ArrayList<DBObject>();

        SWDataBaseHandler swDataBaseHandler = new SWDataBaseHandler(Model.applicationContext);

        SQLiteDatabase db = swDataBaseHandler.getReadableDatabase();

        // Each "?" in whereClause is bound to the whereArgs entry in the same order; a null
        // whereClause returns all rows.
        Cursor cursor = db.query(tableName, null, whereClause, whereArgs, null, null, order);

        if (cursor.moveToFirst()) {
            do {
                DBObject ob = cursorReader.getObjectFromCursor(cursor);
                ob.setId(cursor.getInt(cursor.getColumnIndex("id")));
                objects.add(ob);
            } while (cursor.moveToNext());

        }
        cursor.close();

        db.close();
        return objects;
    }

    static int getObjectCount(String tableName) {
        // The count is taken by fetching every row and asking the cursor for its size.
        String countQuery = "SELECT * FROM " + tableName;
        SWDataBaseHandler swDataBaseHandler = new SWDataBaseHandler(Model.applicationContext);

        SQLiteDatabase db = swDataBaseHandler.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();

        db.close();
        return count;
    }

    static void deleteAllObject(String tableName) {
        SWDataBaseHandler swDataBaseHandler = new SWDataBaseHandler(Model.applicationContext);

        SQLiteDatabase db = swDataBaseHandler.getWritableDatabase();

        // A null where clause deletes every row in the table.
        db.delete(tableName, null, null);

        db.close();
    }

    static void saveObject(String tableName, DBObject dbObject, ContentValuesCreator contentValuesCreator) {
        SWDataBaseHandler swDataBaseHandler = new SWDataBaseHandler(Model.applicationContext);
        SQLiteDatabase db = swDataBaseHandler.getWritableDatabase();
        ContentValues values = contentValuesCreator.getContentValues();

        String whereClause = "id = ?";
        String[] whereArgs = new String[] {Integer.toString(dbObject.getId())};

        // Update first; 0 affected rows means no row has this id. A new object whose id is 0
        // matches nothing and falls through to the insert.
        int affected = db.update(tableName, values, whereClause, whereArgs);
        if (affected == 0) {
            // the object is not inserted before
            int objectId = (int) db.insert(tableName, null, values);

            // insert returns -1 on failure, in which case the object keeps its old id; the long
            // row ID is narrowed to int.
            if (objectId > 0) {
                dbObject.setId(objectId);
            }

        }
        db.close();

    }

    static void deleteObject(String tableName, DBObject dbObject) {
        SWDataBaseHandler swDataBaseHandler = new SWDataBaseHandler(Model.applicationContext);
        SQLiteDatabase db = swDataBaseHandler.getWritableDatabase();

        String whereClause = "id = ?";
        String[] whereArgs = new String[] {Integer.toString(dbObject.getId())};

        // Deleting an id that has no row changes nothing.
        db.delete(tableName, whereClause, whereArgs);

        db.close();

    }
}
