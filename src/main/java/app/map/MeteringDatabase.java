/*
 * SQLite helper for EA_Signal.db, which holds measurement rows in Metering and a second table
 * B_CMP with the same columns minus S2. onCreate builds both tables at schema version 7, and
 * onUpgrade brings older files forward step by step. The insert, clear and count methods each get
 * a database from the helper on every call.
 */
package app.map;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

@SuppressWarnings("deprecation")
public class MeteringDatabase extends SQLiteOpenHelper {

    @SuppressWarnings("JavaDoc")
    public MeteringDatabase(Context context) {
        // The helper compares this version with the one stored in the file; a lower stored version
        // makes it call onUpgrade with both numbers.
        super(context, "EA_Signal.db", null, 7);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Fresh installs get S1 and S2 directly, matching the columns that onUpgrade adds to older
        // files.
        db.execSQL("CREATE TABLE Metering "+
                "(ID INTEGER PRIMARY KEY AUTOINCREMENT, "+
                "Date INTEGER, "+
                "Net TEXT, "+
                "Type TEXT, "+
                "LAC MEDIUMINT, "+
                "CI INTEGER, "+
                "CID INTEGER, "+
                "Level SMALLINT, "+
                "LAT REAL, "+
                "LON REAL, "+
                "ARFCN INTEGER, "+
                "PSC INTEGER, "+
                "S1 TINYINT, "+
                "S2 SMALLINT) ");

        // B_CMP mirrors Metering without S2, and its S1 is SMALLINT rather than TINYINT.
        db.execSQL("CREATE TABLE B_CMP " +
                "(ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "Date INTEGER, " +
                "Net TEXT, " +
                "Type TEXT, " +
                "LAC MEDIUMINT, " +
                "CI INTEGER, " +
                "CID INTEGER, " +
                "Level SMALLINT, " +
                "LAT REAL, " +
                "LON REAL, " +
                "ARFCN INTEGER, " +
                "PSC INTEGER, " +
                "S1 SMALLINT) ");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The branches stack: from version 5 this block adds S1 and S2 and the later check creates
        // B_CMP; from version 6 only S2 is added, then B_CMP. Rows already present get S1 = 0 and
        // S2 = 1 from the column defaults.
        if (oldVersion < 6) {
            db.execSQL("DROP TABLE IF EXISTS Analytics");
            db.execSQL("DROP TABLE IF EXISTS Metrics");

            db.execSQL("ALTER TABLE Metering ADD COLUMN S1 TINYINT DEFAULT 0");
            db.execSQL("ALTER TABLE Metering ADD COLUMN S2 SMALLINT DEFAULT 1");
        } else if (oldVersion == 6) {
            db.execSQL("ALTER TABLE Metering ADD COLUMN S2 SMALLINT DEFAULT 1");
        }

        // This check is kept separate from the chain above, so every file older than 7 gets B_CMP
        // whichever column branch ran.
        if (oldVersion < 7) {
            db.execSQL("CREATE TABLE B_CMP " +
                    "(ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "Date INTEGER, " +
                    "Net TEXT, " +
                    "Type TEXT, " +
                    "LAC MEDIUMINT, " +
                    "CI INTEGER, " +
                    "CID INTEGER, " +
                    "Level SMALLINT, " +
                    "LAT REAL, " +
                    "LON REAL, " +
                    "ARFCN INTEGER, " +
                    "PSC INTEGER, " +
                    "S1 SMALLINT) ");
        }
    }

    /**
     * Writes one row into Metering through the writable connection; the ID column is filled by
     * AUTOINCREMENT.
     */
    public boolean insertMetering(int date, String net, String type, int lac, int ci, int cid, int level, double lat, double lon, int arfcn, int psc, int s1, int s2) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("Date", date);
        contentValues.put("Net", net);
        contentValues.put("Type", type);
        contentValues.put("LAC", lac);
        contentValues.put("CI", ci);
        contentValues.put("CID", cid);
        contentValues.put("Level", level);
        contentValues.put("LAT", lat);
        contentValues.put("LON", lon);
        contentValues.put("ARFCN", arfcn);
        contentValues.put("PSC", psc);
        contentValues.put("S1", s1);
        contentValues.put("S2", s2);

        long result = db.insert("Metering", null, contentValues);
        // SQLiteDatabase.insert reports failure as -1 rather than throwing, so false means the row
        // was not stored.
        return result != -1;
    }

    public void clearTable(String table) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(table, null, null);
        // Removing the table's entry from SQLITE_SEQUENCE resets its AUTOINCREMENT counter, so the
        // next inserted ID starts again at 1.
        db.delete("SQLITE_SEQUENCE", "NAME = ?", new String[]{table});
    }

    public int countRecords() {
        SQLiteDatabase db = this.getReadableDatabase();
        long nb = DatabaseUtils.queryNumEntries(db, "Metering");
        // queryNumEntries returns a long, which is narrowed to int here.
        return (int) nb;
    }

    public int countByType(String type) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT COUNT (*) FROM Metering WHERE Type = ?";
        // The type is bound as a parameter. String.valueOf turns a null argument into the text
        // "null", which then matches only rows stored with that text.
        long nb = DatabaseUtils.longForQuery(db, query, new String[]{String.valueOf(type)});
        return (int) nb;
    }
}
