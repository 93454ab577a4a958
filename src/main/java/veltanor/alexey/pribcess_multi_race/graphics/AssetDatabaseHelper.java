/*
 * Opens a SQLite file that ModelLoader.openDatabase has copied from the assets; the version is
 * fixed at 1, and neither callback creates or changes tables, as onCreate only logs the path.
 */
package veltanor.alexey.pribcess_multi_race.graphics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class AssetDatabaseHelper extends SQLiteOpenHelper {

    public AssetDatabaseHelper(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Log.v("MeshLoader","On create Called:"+sqLiteDatabase.getPath());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
