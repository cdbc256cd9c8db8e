/*
 * On API 29 and above, copyLoggerFiles first clears the target folder. getCursor selects its
 * MediaStore rows by relative path, and delAllFilesInDir passes each display name to
 * deleteFileSytavik, which picks a content URI by extension, resolves the row's URI with
 * getUriFromFile and deletes it. Each given File then goes to copyFilesLogger, which inserts a row
 * built by getContentValues and streams the file's bytes into it. Query, delete and insert all
 * build the same relative path from FILE_NAME_ROOT, so rows copied here are the ones a later
 * clearing selects. Failures in queries, deletes and copies are logged and the work goes on.
 */
package com.sytavik.sytavik_watchdog;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Objects;

/**
 * Copies logger files into Documents/_sytaVik/Logger/ via MediaStore, clearing that folder of
 * earlier copies first.
 */
public class Files_sytaVik_PlugIn {
    private final ContentResolver contentResolver;

    /**
     * Ends in a slash and is always followed by "Logger/", giving "_sytaVik/Logger/"; getCursor,
     * deleteFileSytavik and getContentValues each build their path from it.
     */
    public  final String FILE_NAME_ROOT;

    /**
     * Set once in the constructor to a class name plus " : " and put in front of every log message
     * here.
     */
    private String TAG;


    public Files_sytaVik_PlugIn(Context context) {
        Class enclosingClass = getClass().getEnclosingClass();
        FILE_NAME_ROOT = "_sytaVik/";
        contentResolver = context.getContentResolver();

        // next statements ermitteln the Class Name, also with anonymics class
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Objects.requireNonNullElseGet exists on Android only from API 30, hence the guard.
            // Both branches choose the same name: the enclosing class if there is one, else this
            // class.
            TAG = Objects.requireNonNullElseGet(enclosingClass, this::getClass).getName();
        } else {
            if (enclosingClass != null)
                TAG = enclosingClass.getName();
            else
                TAG = getClass().getName();
        }
        TAG = TAG + " : ";
    }

    // Methode for Loggerfile
    public void copyLoggerFiles(File[] listeAllerLoggerFile) {
        // RELATIVE_PATH, which the query filters on, exists only from API 29, so older devices
        // skip the clearing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri documentsFiles = MediaStore.Files.getContentUri("external");
            delAllFilesInDir(documentsFiles, Environment.DIRECTORY_DOCUMENTS);
        }

        // A null array copies nothing. Each file is copied on its own, and copyFilesLogger logs
        // its failures, so one bad file does not stop the rest.
        if (listeAllerLoggerFile != null)
            for (File file : listeAllerLoggerFile)
                copyFilesLogger(file);
    }


    /**
     * Selects rows whose RELATIVE_PATH equals "<directory>/_sytaVik/Logger/" exactly, including
     * the trailing slash. Returns null on any failure, and the caller must close the cursor.
     */
    private Cursor getCursor(Uri contentUri, String directory) {
        Cursor cursor;
        try {
            String selection = MediaStore.Files.FileColumns.RELATIVE_PATH + " = ?";
            // With Environment.DIRECTORY_DOCUMENTS the argument is "Documents/_sytaVik/Logger/",
            // the same string getContentValues stores.
            String[] selectionArgs = new String[]{directory + File.separator + FILE_NAME_ROOT + "Logger/"};

            // Projection: Die Spalten, die zurückgegeben werden sollen
            String[] projection = new String[]{MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns._ID};
            cursor = contentResolver.query(contentUri, projection, selection, selectionArgs, null);
        } catch (Exception e) {
            MainApplication.Logger.error("{}getCursor e:{}", TAG, e.getMessage());
            return null;
        }
        return cursor;
    }

    /**
     * Each row is deleted by display name; deleteFileSytavik then looks the file up again.
     */
    private void delAllFilesInDir(Uri contentUri, String directory) {
        Cursor cursor = getCursor(contentUri, directory);
        if (cursor == null)
            return;

        // Each deletion runs its own query on the same folder while this cursor is still open.
        while (cursor.moveToNext()) {
            String fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME));
            deleteFileSytavik(fileName);
        }
        cursor.close();
    }



    /**
     * A null contentUri means the extension is not in the list.
     */
    static class MineTypeAndContentUri {
        Uri contentUri;

        MineTypeAndContentUri() {
            contentUri = null;
        }
    }

    /**
     * Matching is case-sensitive. Extensions not listed, such as "TXT" or none, leave contentUri
     * null.
     */
    private MineTypeAndContentUri getMineTypeAndContentUri(String fileName) {
        MineTypeAndContentUri myFile = new MineTypeAndContentUri();
        String extension;

        // Standard-URI (kann je nach Dateityp angepasst werden)
        try {
            extension = getExtension(fileName);
            switch (extension) {
                case "css":
                case "html":
                case "txt":
                case "log":
                case "csv":
                case "zip":
                case "xml":
                    myFile.contentUri = MediaStore.Files.getContentUri("external");
                    break;
                case "png":
                case "jpg":
                case "jpeg":
                    myFile.contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    break;
                case "mp3":
                case "wav":
                    myFile.contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    break;
                case "mp4":
                    myFile.contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    break;
            }
        } catch (Exception e) {
            MainApplication.Logger.error("{}getMineTypeAndContentUri Filenname:{}   e:{}", TAG, fileName, e.getMessage());
            return myFile;
        }

        return myFile;
    }

    /**
     * Re-queries the folder and returns the first row whose display name equals fileName ignoring
     * case under Locale.ROOT, as contentUri with the row's _ID appended; for example, id 42 gives
     * contentUri/42. Returns null if nothing matches or the query fails.
     */
    private Uri getUriFromFile(Uri contentUri, final String fileName, String directory) {
        try {
            Cursor cursor = getCursor(contentUri, directory);
            if (cursor == null)
                return null;

            try {
                while (cursor.moveToNext()) {
                    String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME));
                    if (title.toLowerCase(Locale.ROOT).equals(fileName.toLowerCase(Locale.ROOT))) {
                        long fileId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
                        return ContentUris.withAppendedId(contentUri, fileId);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            MainApplication.Logger.error("{}getUri e:{}", TAG, e.getMessage());
        }
        return null;
    }

    private void deleteFileSytavik(String fileName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            String FileName = Environment.getExternalStorageDirectory() + File.separator + FILE_NAME_ROOT + "Logger/" + fileName;
            File file = new File(FileName);
            try {
                if (file.exists())
                    if (!file.delete()) {
                        MainApplication.Logger.error("{}deleteFileSytavik ", TAG);
                    }
            } catch (Exception e) {
                MainApplication.Logger.error("{}deleteFileSytavik  e: {}", TAG, e.getMessage());
            }
        } else { // Ab Android 10
            MineTypeAndContentUri mineTypeAndContentUri = getMineTypeAndContentUri(fileName);
            // A null URI, from an unlisted extension or no matching row, means no delete call is
            // made.
            Uri deleteUri = getUriFromFile(mineTypeAndContentUri.contentUri, fileName, Environment.DIRECTORY_DOCUMENTS);
            if (deleteUri != null)
                try {
                    contentResolver.delete(deleteUri, null, null);
                } catch (Exception e) {
                    MainApplication.Logger.error("{}deleteFileSytavik  e: {}", TAG, e.getMessage());
                }
        }
    }


    /**
     * Returns everything after the last dot, or "" when there is no dot or the only dot is first:
     * "a.b.log" gives "log", ".log" gives "", and "app." gives "".
     */
    private String getExtension(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex > 0) {
            return fileName.substring(dotIndex + 1);
        }
        return "";
    }

    private void copyFilesLogger(File loggerfile) {
        ContentValues contentValues = null;
        Uri fileUri = null;
        String fileName = loggerfile.getName();
        String mimeType = null;
        // Other extensions leave mimeType null, and that null goes into the ContentValues; "csv",
        // for instance, is listed for deletion but gets no type here.
        switch (getExtension(fileName)) {
            case "txt":
            case "log":
                mimeType = "text/plain";
                break;
            case "zip":
                mimeType = "application/zip";
                break;
        }
        FileInputStream fis = null;
        OutputStream writer = null;
        try {
            contentValues = getContentValues(loggerfile, mimeType);
            // Below API 29 fileUri stays null, so requireNonNull throws, the catch below logs it,
            // and nothing is copied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The new row takes its folder and name from getContentValues. Because
                // copyLoggerFiles clears the folder first, it does not meet an earlier copy of the
                // same name.
                fileUri = contentResolver.insert(MediaStore.Files.getContentUri("external"), contentValues);
            }
            // "rwt" opens for writing and truncates anything already in the row.
            writer = contentResolver.openOutputStream(Objects.requireNonNull(fileUri), "rwt");
            fis = new FileInputStream(loggerfile);
            byte[] buffer = new byte[4096];
            int len;
            // read returns -1 at end of file, which ends the loop; a 10000-byte file is written as
            // 4096, 4096 and 1808 bytes.
            while ((len = fis.read(buffer)) > 0) {
                writer.write(buffer, 0, len);
            }
        } catch (FileNotFoundException ex) {
            MainApplication.Logger.error("{}copyFilesLogger File not found  e:{}", TAG, ex.getMessage());
        } catch (Exception e) {
            MainApplication.Logger.error("{}copyFilesLogger   e:{}", TAG, e.getMessage());
        } finally {
            // Both streams are closed whether or not the copy succeeded, input first.
            try {
                if (fis != null)
                    fis.close();
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                MainApplication.Logger.error("{}copyFilesLogger close Strean Filenname:{}   e:{}", TAG, fileName, e.getMessage());
            }
        }
    }

    /**
     * RELATIVE_PATH is set only from API 29. It matches the string getCursor selects by, so each
     * copied row falls into the next clearing.
     */
    private ContentValues getContentValues(File loggerfile, String mimeType) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Files.FileColumns.DISPLAY_NAME, loggerfile.getName());
        contentValues.put(MediaStore.Files.FileColumns.MIME_TYPE, mimeType);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentValues.put(MediaStore.Files.FileColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + File.separator + FILE_NAME_ROOT + "Logger/");
        }
        return contentValues;
    }
}
