/*
 * Stand-in für den MediaStore-Provider des Systems (Autorität "media", kein Teil des Apps): führt
 * die Zeilen (_id, _display_name, mime_type, relative_path) im Speicher und die Bytes der Dateien
 * unter dem externen Speicher in relative_path/_display_name. Kann, was Files_sytaVik_PlugIn
 * aufruft: Abfrage nach einer Spalte, Einfügen, Löschen nach id und Öffnen zum Schreiben.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MedienSpeicher extends ContentProvider {
    private final List<ContentValues> zeilen = new ArrayList<>();
    private long naechsteId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Die Datei einer Zeile im externen Speicher. */
    static File datei(ContentValues zeile) {
        return new File(Environment.getExternalStorageDirectory(), zeile.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + zeile.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    private ContentValues zeile(Uri uri) {
        long id = ContentUris.parseId(uri);
        return zeilen.stream().filter(z -> z.getAsLong(MediaStore.MediaColumns._ID) == id).findFirst().orElse(null);
    }

    /** selection hat die Form "spalte = ?" oder fehlt. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues zeile : zeilen) {
            // Only one "column = ?" selection is honoured and sortOrder is ignored, unlike the
            // platform MediaStore, which accepts full SQL selections and sort orders.
            if (selection != null && !selectionArgs[0].equals(zeile.getAsString(selection.split("=")[0].trim()))) continue;
            Object[] werte = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) werte[i] = zeile.get(projection[i]);
            cursor.addRow(werte);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues zeile = new ContentValues(values);
        zeile.put(MediaStore.MediaColumns._ID, naechsteId++);
        datei(zeile).getParentFile().mkdirs();
        zeilen.add(zeile);
        return ContentUris.withAppendedId(uri, zeile.getAsLong(MediaStore.MediaColumns._ID));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Rows are deleted only by the id in the URI and selection is ignored, while MediaStore
        // can also delete by selection on a collection URI.
        ContentValues zeile = zeile(uri);
        if (zeile == null) return 0;
        zeilen.remove(zeile);
        datei(zeile).delete();
        return 1;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues zeile = zeile(uri);
        if (zeile == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(datei(zeile), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        ContentValues zeile = zeile(uri);
        return zeile == null ? null : zeile.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updating always throws here, whereas the platform MediaStore lets rows be updated.
        throw new UnsupportedOperationException();
    }
}
