/*
 * Keeps one shared read-only SQLite handle to the database file under the app's data directory,
 * and installs new copies of that file from a zipped asset or from a URL. open and close keep a
 * reference count under LOCK, so several callers share one handle and the file is closed when the
 * last caller releases it. Both install paths first write a temporary file, then replaceDatabase
 * renames it over the current file. It refuses to do this while any handle is still counted open.
 * The timestamp stored in ShopFilterStore decides whether a new copy replaces an existing file.
 */
package com.fenvebex.dohanybolt.kereso.database;

import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;

import com.zalvivan.corelibrary.log.DebugLog;
import com.fenvebex.dohanybolt.kereso.ShopApplication;
import com.fenvebex.dohanybolt.kereso.bo.HasUpdate;
import com.fenvebex.dohanybolt.kereso.data.ShopFilterStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class DatabaseManager {

    /**
     * Guards openCount and database, and makes file replacement exclusive with open and close.
     */
    private static final Object LOCK = new Object();

    /**
     * Number of callers that have called open without a matching close; it stays at 0 whenever
     * database is null.
     */
    private static int openCount = 0;
    private static SQLiteDatabase database;

    public static SQLiteDatabase open() {
        synchronized (LOCK) {
            // Only the first caller opens the file; later callers reuse the same handle.
            if (openCount == 0) {
                database = SQLiteDatabase.openDatabase(getDatabasePath("database.sqlite"), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS|SQLiteDatabase.OPEN_READONLY);
            }

            // If opening returned a closed or null handle, the count is reset so the next open
            // tries again.
            if (database != null && database.isOpen()) {
                openCount++;
            } else {
                database = null;
                openCount = 0;
            }
            return database;
        }
    }

    /**
     * Every open must be paired with exactly one close. Extra closes are ignored once the count is
     * 0.
     */
    public static void close() {
        synchronized (LOCK) {
            if (openCount > 0) {
                openCount--;
            }

            if (openCount == 0) {
                if (database != null && database.isOpen()) {
                    database.close();
                }
                database = null;
            }
        }
    }

    public static int getDatabaseVersion() {
        return readDatabaseVersion("database.sqlite");
    }

    /**
     * Returns the SQLite user version of the file, or -1 when the file is missing or empty or any
     * error occurs while reading it.
     */
    private static int readDatabaseVersion(String fileName) {
        int version = -1;
        try {
            String databasePath = getDatabasePath(fileName);

            File file = new File(databasePath);
            if (file.exists() && file.isFile() && file.length() > 0) {
                SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS|SQLiteDatabase.OPEN_READONLY);
                version = db.getVersion();
                db.close();
            }
        } catch (Exception e) {
            // Do nothing!
        }
        return version;
    }

    /**
     * Builds dataDir + "/assets/databases/" + dbname and creates the directory on first use, so
     * later opens and writes find it.
     */
    private static String getDatabasePath(String dbname) {

        String databasePath = ShopApplication.appContext.getApplicationInfo().dataDir + "/assets/databases/";

        File dir = new File(databasePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        databasePath = databasePath + dbname;
        return databasePath;
    }

    /**
     * Unpacks the first entry of the bundled zip into the temporary file, then hands it to
     * replaceDatabase. The HasUpdate gets the timestamp that is already stored. When a current
     * database exists, the "newer" check in replaceDatabase then fails, so the existing file is
     * kept. The bundled copy is moved in only when no current file exists.
     */
    public static void installBundledDatabase(ProgressListener progressListener) throws IOException {
        if (progressListener != null) {
            progressListener.onProgress(0);
        }

        AssetManager am = ShopApplication.appContext.getAssets();
        InputStream is = am.open("databases/shop_database.zip");
        // Returns null for an archive with no entries; otherwise the stream is positioned at the
        // first entry's data.
        ZipInputStream zis = openArchive(is);
        if (zis == null) {
            throw new IOException("Archive is missing a SQLite database file");
        }

        // Path of the temporary database file
        String outFileName = getDatabasePath("database.sqlite_tmp");

        // Open the temporary database file as the output stream
        OutputStream os = new FileOutputStream(outFileName);

        copyStream(zis, os);
        DebugLog.debug("database copy complete");

        HasUpdate hasUpdate = new HasUpdate();
        hasUpdate.timestamp = ShopFilterStore.getDatabaseTimestamp();
        replaceDatabase(hasUpdate, progressListener);
    }

    /**
     * Copies until read returns 0 or -1, then closes both streams, including the zip stream and
     * the asset stream beneath it.
     */
    private static void copyStream(ZipInputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[1024];
        int length;

        while ((length = is.read(buffer)) > 0) {
            os.write(buffer, 0, length);
        }

        // Close the streams
        os.flush();
        os.close();
        is.close();
    }

    private static ZipInputStream openArchive(InputStream is) throws IOException {
        ZipInputStream zis = new ZipInputStream(is);
        ZipEntry ze = zis.getNextEntry();
        if (ze != null) {
            DebugLog.debug("extracting file: '" + ze.getName() + "'...");
        } else {
            zis = null;
        }
        return zis;
    }

    /**
     * Moves the temporary file into place under LOCK, so no open can start during the rename.
     * Throws IllegalStateException if any handle is still open, and IOException if the temporary
     * file is missing or empty or the rename fails.
     */
    private static void replaceDatabase(HasUpdate hasUpdate, ProgressListener progressListener) throws IOException {
        synchronized (LOCK) {
            if (progressListener != null)
                progressListener.onProgress(0);

            if (openCount > 0) {
                throw new IllegalStateException("Database is opened, close it before update.");
            }

            // Replace the current db with the downloaded one if exist with that filename
            File tmpDb = new File(DatabaseManager.getDatabasePath("database.sqlite_tmp"));
            if (!tmpDb.isFile() || tmpDb.length() <= 0) {
                DebugLog.debug("Tmp db(" + tmpDb.getPath() + ") not exist!");
                throw new IOException("Tmp database not found!");
            }

            File currentDb = new File(DatabaseManager.getDatabasePath("database.sqlite"));
            if (currentDb.isFile() && currentDb.length() > 0) {
                // Overwrites an existing database only when the incoming timestamp is strictly
                // newer than the stored one. The stored timestamp is updated only after a
                // successful rename.
                if (hasUpdate.timestamp > ShopFilterStore.getDatabaseTimestamp()) {
                    DebugLog.debug("Overwrite current db(" + currentDb.getPath() + ")!");
                    boolean renamed = tmpDb.renameTo(currentDb);
                    if (!renamed) {
                        DebugLog.debug("Cannot rename the tmp db(" + tmpDb.getPath() + ") to the current " + currentDb.getPath());
                        throw new IOException("Can not overwrite the current database!");
                    }
                    ShopFilterStore.setDatabaseTimestamp(hasUpdate.timestamp);
                    DebugLog.debug("Current DB(" + currentDb.getPath() + ") updated " + currentDb.exists());
                }
            } else {
                DebugLog.debug("Current db(" + currentDb.getPath() + ") not exist!");
                boolean renamed = tmpDb.renameTo(currentDb);
                if (!renamed) {
                    DebugLog.debug("Cannot rename the tmp db(" + tmpDb.getPath() + ") to the current " + currentDb.getPath());
                    throw new IOException("Can not overwrite the current database!");
                }
                DebugLog.debug("Current DB(" + currentDb.getPath() + ") updated " + currentDb.exists());
            }


            // After a successful rename the temporary file no longer exists, so this removes it
            // only when it was kept as not newer.
            if(tmpDb.delete()) {
                DebugLog.debug("Tmp db("+tmpDb.getPath()+") deleted!");
            }
        }
    }

    /**
     * Streams hasUpdate.url into the temporary file while reporting progress, then replaces the
     * database the same way as the bundled install.
     */
    public static void downloadDatabase(HasUpdate hasUpdate, ProgressListener progressListener) throws IOException {
        DebugLog.debug("Downloading DB from " + hasUpdate.url);

        URL url = new URL(hasUpdate.url);
        URLConnection conn = url.openConnection();
        conn.setConnectTimeout(10000);
        conn.connect();

        // Returns -1 when the server sends no length, which turns off the intermediate progress
        // reports below.
        int fileLength = conn.getContentLength();

        if (progressListener != null)
            progressListener.onProgress(0);

        // input stream to read file - with 8k buffer
        InputStream input = new BufferedInputStream(url.openStream());

        // Path of the temporary database file
        String outFileName = DatabaseManager.getDatabasePath("database.sqlite_tmp");

        // Open the temporary database file as the output stream
        OutputStream output = new FileOutputStream(outFileName);

        // Transfer byte to output file
        byte data[] = new byte[1024];
        int total = 0;
        int count;
        int prevProgress = 0;
        while ((count = input.read(data)) != -1) {
            total += count;
            // publishing the progress....
            if (progressListener != null && fileLength > 0) {
                // Integer percentage; for example 1024 of 2000 bytes gives 51. A report is sent
                // only when the whole percent rises, so the listener sees increasing values.
                int progress = total * 100 / fileLength;
                if (progress > prevProgress) {
                    progressListener.onProgress(progress);
                    prevProgress = progress;
                }
            }

            output.write(data, 0, count);
        }

        // 100 is reported even when the length was unknown.
        if (progressListener != null)
            progressListener.onProgress(100);

        // Close streams
        output.flush();
        output.close();
        input.close();

        DebugLog.debug("Downloaded DB from " + hasUpdate.url);

        replaceDatabase(hasUpdate, progressListener);
    }
}
