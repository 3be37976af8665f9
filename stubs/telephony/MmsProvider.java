// Stand-in for the system's telephony provider, the MMS store (authority "mms"). It keeps what the run puts in with
// insert(): messages at content://mms (content://mms/inbox reads those with msg_box 1), their addresses at
// content://mms/{id}/addr and their parts at content://mms/part, in an in-memory SQLite database. A part put in with
// "data" bytes keeps them in a file named by its _data column, and content://mms/part/{id} opens that file, as the
// system's store does.
package telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import org.robolectric.Robolectric;

public class MmsProvider extends ContentProvider {
    private SQLiteDatabase database;

    /** Registers the stand-in under the authority "mms" for the app's content resolver. */
    public static MmsProvider install() {
        return Robolectric.setupContentProvider(MmsProvider.class, "mms");
    }

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, date INTEGER, msg_box INTEGER DEFAULT 1)");
        database.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER)");
        database.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, text TEXT, _data TEXT)");
        return true;
    }

    // content://mms and content://mms/inbox: pdu; content://mms/part: part; content://mms/{id}/addr: addr
    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.isEmpty() || path.get(0).equals("inbox")) return "pdu";
        if (path.get(0).equals("part")) return "part";
        if (path.size() == 2 && path.get(1).equals("addr")) return "addr";
        throw new IllegalArgumentException("unknown uri " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table(uri));
        List<String> path = uri.getPathSegments();
        if (!path.isEmpty() && path.get(0).equals("inbox")) builder.appendWhere("msg_box = 1");
        if (builder.getTables().equals("addr")) {
            builder.appendWhere("msg_id = ");
            builder.appendWhereEscapeString(path.get(0));
        }
        return builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        ContentValues row = new ContentValues(values);
        if (table.equals("addr")) row.put("msg_id", uri.getPathSegments().get(0));
        byte[] data = row.getAsByteArray("data");
        row.remove("data");
        long id = database.insert(table, null, row);
        if (data != null) {
            File file = new File(getContext().getCacheDir(), "mms-part-" + id);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            ContentValues dataPath = new ContentValues();
            dataPath.put("_data", file.getPath());
            database.update(table, dataPath, "_id = ?", new String[] {String.valueOf(id)});
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = database.query("part", new String[] {"_data"}, "_id = ?",
                new String[] {uri.getLastPathSegment()}, null, null, null)) {
            if (!cursor.moveToFirst() || cursor.isNull(0)) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app does not change the MMS store");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app does not change the MMS store");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
