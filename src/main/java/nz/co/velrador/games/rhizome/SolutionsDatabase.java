/*
 * Opens solutions.sqlite, which ships with the app's assets, through SQLiteAssetHelper. getGame
 * picks one random row of the games table that matches a board size and move count.
 */
package nz.co.velrador.games.rhizome;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class SolutionsDatabase extends SQLiteAssetHelper {

    private static final String DATABASE_NAME = "solutions.sqlite";
    /**
     * Passed to the helper as the version of the shipped database file.
     */
    private static final int DATABASE_VERSION = 1;

    public SolutionsDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The returned cursor is already moved to its first row, and the caller must close it.
     */
    public Cursor getGame(int w, int h, int moves2solve)
    {
        SQLiteDatabase db = getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        qb.setTables("games");

        // Ordering by random() and limiting to "1" returns one random matching row. The filter is
        // built from ints, so no quoting is needed.
        Cursor c = qb.query(db,
                null,
                String.format("w = %d and h = %d and moves = %d", w, h, moves2solve),
                null,
                null,
                null,
                "random()",
                "1");
        c.moveToFirst();
        return c;
    }
}
