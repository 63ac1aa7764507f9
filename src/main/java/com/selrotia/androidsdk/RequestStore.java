/*
 * Keeps outgoing requests, each an endpoint and a JSON body, in an SQLite table so they outlast a
 * restart until HttpRequestFlusher deletes them after a successful send. Like the flusher, there
 * is one helper per application context, and the ascending row id is the send order.
 */
package com.selrotia.androidsdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

// Keeps each request in the app's SQLite database until the server has it.
class RequestStore extends SQLiteOpenHelper {
    private static final String TAG = "RequestStore";
    private static final String DATABASE_NAME = "selrotia_requests.db";
    private static final String TABLE = "requests";

    private static RequestStore INSTANCE = null;

    private final Context context;

    /**
     * A snapshot of one row; id is the key deleteRequest takes.
     */
    static class Request {
        final long id;
        final String endpoint;
        final String body;

        Request(long id, String endpoint, String body) {
            this.id = id;
            this.endpoint = endpoint;
            this.body = body;
        }
    }

    private RequestStore(Context context) {
        super(context, DATABASE_NAME, null, 1);
        this.context = context;
    }

    synchronized static RequestStore getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (INSTANCE == null || INSTANCE.context != applicationContext) {
            INSTANCE = new RequestStore(applicationContext);
        }
        return INSTANCE;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids from being reused after deletes, so a newer row always sorts
        // after an older one.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, endpoint TEXT NOT NULL, body TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    void saveRequest(String endpoint, String body) throws SelrotiaException {
        ContentValues values = new ContentValues();
        values.put("endpoint", endpoint);
        values.put("body", body);
        try {
            // insertOrThrow throws instead of returning -1 as insert does, and the SQLException is
            // rewrapped so callers handle one checked type.
            getWritableDatabase().insertOrThrow(TABLE, null, values);
        } catch (SQLException e) {
            throw new SelrotiaException("failed to store request: " + e.getMessage());
        }
    }

    // Oldest first.
    List<Request> getRequests() {
        List<Request> requests = new ArrayList<>();
        // Ordering by id ascending gives oldest first; the whole table is read into memory.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"id", "endpoint", "body"}, null, null, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                requests.add(new Request(cursor.getLong(0), cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            // Closed in finally so a failed read does not leak the cursor.
            cursor.close();
        }
        return requests;
    }

    void deleteRequest(long id) {
        Log.d(TAG, "deleting sent request " + id);
        // The id is bound as a parameter; an id that is already gone deletes nothing.
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }
}
