/*
 * Keeps a SQLite list of app packages, one row per package holding a display name, the package
 * name and an integer status; the ICON column is created but never written here. Each method opens
 * the database through SQLiteOpenHelper, and the insert, delete and update methods close it again
 * before returning. Lookups match on the PACKAGE column and return only the first matching row, or
 * null, -1 or 0 when nothing matches. packagesModelList does not read icons from the table: it
 * asks the PackageManager for each stored package and skips any package that is no longer
 * installed.
 */
package com.syberio.fireborderlighting;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class PVI_DatabaseHelper extends SQLiteOpenHelper {

    //Constants for Database name, table name, and column names
    public static final String CREATE_TABLE=  "CREATE TABLE package_list(ID INTEGER PRIMARY KEY AUTOINCREMENT,NAME TEXT,PACKAGE TEXT,ICON BLOB,STATUS INTEGER)";
    private static final String DATABASE_NAME = "package_db";
    /**
     * onUpgrade is empty, so raising this number would leave an existing table as it is.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "package_list";
    private static final String COLUMN_ICON = "ICON";
    private static final String COLUMN_NAME = "NAME";
    private static final String COLUMN_PACKAGE = "PACKAGE";
    private static final String COLUMN_STATUS = "STATUS";
    /**
     * Needed only by packagesModelList to reach the PackageManager.
     */
    Context context;

    private static final String COLUMN_ID = "ID";


    /**
     * No database is opened here; SQLiteOpenHelper creates or opens the file on the first
     * getWritableDatabase or getReadableDatabase call, and onCreate runs at that point if the file
     * is new.
     */
    public PVI_DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //Executing the table creation query
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Removes every row but keeps the table; with AUTOINCREMENT, new IDs keep counting from the
     * highest ID ever used.
     */
    public void deleteTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_NAME);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * Stores name, package and status, but not the icon. Nothing stops duplicates, so inserting
     * the same package twice gives two rows and the lookups below see only the first. Returns the
     * new row ID, or -1 if the insert fails.
     */
    public long insertPackage(PVI_PackagesModel appModel) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, appModel.appName);
        values.put(COLUMN_PACKAGE, appModel.packageName);
        values.put(COLUMN_STATUS, appModel.status);
        long rowId = db.insert(TABLE_NAME, null, values);
        db.close();
        return rowId;
    }

    /**
     * Returns how many rows were removed, which is 0 when no row has this ID.
     */
    public int deletePackage(int id) {

        SQLiteDatabase db = this.getWritableDatabase();

        //deleting a specific package from db
        int count = db.delete(TABLE_NAME, "id = ?",
                new String[]{String.valueOf(id)});
        db.close(); // Closing database connection
        return count;
    }

    /**
     * Changes only STATUS for the row with this ID and returns the number of rows changed, 0 when
     * the ID is unknown.
     */
    public long updatePackage(int status, int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATUS, status);
        long result = db.update(TABLE_NAME, values, COLUMN_ID + "=?", new String[]{String.valueOf(id)});
        db.close();
        return result;
    }

    /**
     * Builds a model from the first row whose PACKAGE equals the argument, with a null icon.
     * Returns null when there is no match, and the finally block closes the cursor on every path.
     */
    public PVI_PackagesModel findPackage(String packageName) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME,
                new String[]{COLUMN_ID,
                        COLUMN_NAME,
                        COLUMN_PACKAGE,
                        COLUMN_ICON,
                        COLUMN_STATUS}, COLUMN_PACKAGE + "=?",
                new String[]{String.valueOf(packageName)}, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    PVI_PackagesModel info = new PVI_PackagesModel(
                            cursor.getInt(cursor.getColumnIndex(COLUMN_ID)),
                            cursor.getString(cursor.getColumnIndex(COLUMN_NAME)),
                            cursor.getString(cursor.getColumnIndex(COLUMN_PACKAGE)),
                            null,
                            cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS)));

                    info.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
                    return info;
                } else {
                    return null;
                }
            } catch (IllegalStateException ex) {
                return null;
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the stored package string, which equals the argument, or null, so callers can use it
     * as an existence test.
     */
    public String findPackageName(String packageName) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME,
                new String[]{COLUMN_PACKAGE}, COLUMN_PACKAGE + "=?",
                new String[]{String.valueOf(packageName)}, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex(COLUMN_PACKAGE));
                } else {
                    return null;
                }
            } catch (IllegalStateException ex) {
                return null;
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    //returns an arrayList of the stored packages with their icons
    public ArrayList<PVI_PackagesModel> packagesModelList() {
        ArrayList<PVI_PackagesModel> packagesModelArrayList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        // Sorted by display name with SQLite's default binary collation, so names with capital
        // letters sort before lower-case ones.
        Cursor cursor = db.rawQuery("SELECT  * FROM " + TABLE_NAME + "  ORDER BY " + COLUMN_NAME, null);
        try {
            PackageManager packageManager = context.getPackageManager();
            if (cursor.moveToFirst()) {
                do {
                    String pack = cursor.getString(cursor.getColumnIndex(COLUMN_PACKAGE));
                    Drawable icon;
                    try {
                        // Icons are looked up live each time the list is built.
                        icon = packageManager.getApplicationIcon(pack);
                    } catch (PackageManager.NameNotFoundException e) {
                        continue; // uninstalled since it was stored: skip it, list the rest
                    }
                    PVI_PackagesModel packagesModel = new PVI_PackagesModel(
                            cursor.getInt(cursor.getColumnIndex(COLUMN_ID)),
                            cursor.getString(cursor.getColumnIndex(COLUMN_NAME)),
                            pack,
                            icon
                            , cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS))
                    );
                    packagesModelArrayList.add(packagesModel);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            cursor.close();
            e.printStackTrace();
        }
        cursor.close();
        return packagesModelArrayList;
    }

    //returns an arrayList of the stored package names
    public ArrayList<String> packagesList() {
        ArrayList<String> packageNames = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        // No ORDER BY here, so names come back in whatever order SQLite returns the rows.
        Cursor cursor = db.rawQuery("SELECT  * FROM " + TABLE_NAME, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    String packageName = cursor.getString(cursor.getColumnIndex(COLUMN_PACKAGE));
                    packageNames.add(packageName);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            cursor.close();
            e.printStackTrace();
        }
        cursor.close();
        return packageNames;
    }

    /**
     * Returns the ID of the first matching row, or -1 when there is none. AUTOINCREMENT IDs start
     * at 1, so -1 cannot be mistaken for a real row.
     */
    public int findId(String packageName) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME,
                new String[]{COLUMN_ID}, COLUMN_PACKAGE + "=?",
                new String[]{String.valueOf(packageName)}, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
                } else {
                    return -1;
                }
            } catch (IllegalStateException ex) {
                return -1;
            } finally {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Counts rows whose STATUS is 0; for stored statuses 0, 1, 0 it returns 2. An empty result
     * fails moveToFirst and gives 0.
     */
    public int findCheckedCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME,
                new String[]{COLUMN_ID}, COLUMN_STATUS + "=?",
                new String[]{String.valueOf(0)}, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getCount();
                } else {
                    return 0;
                }
            } catch (IllegalStateException ex) {
                return 0;
            } finally {
                cursor.close();
            }
        }
        return 0;
    }

}
