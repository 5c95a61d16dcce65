/*
 * Creates and upgrades the SQLite file neutralizer.db at schema version 1, holding the profiles
 * and stages tables. onCreate runs both CREATE statements in order, while onUpgrade discards all
 * rows by dropping both tables and rebuilding them. The Context passed in is kept and returned by
 * getContext.
 */
package eu.dranotro.android.neutralizer.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import eu.dranotro.android.neutralizer.model.Profile;
import eu.dranotro.android.neutralizer.model.Stage;

public class NeutralizerDatabaseHelper extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "neutralizer.db";

	private static final int DATABASE_VERSION = 1;

	private Context context;
	// Database creation sql statement
	private static final String CREATE_TABLE_PROFILES = "create table " +
			"profiles("  
			+ "_id integer primary key autoincrement, "
			+ "name text not null, "
			+ "is_active integer not null, "
			+ "image integer not null, "
			+ "output integer not null, "
			+ "output_name text);";


	/**
	 * Each stages row belongs to a profile through id_profile; the foreign key is built from the
	 * Stage and Profile constants, so those must name the same column and table as the literal SQL
	 * above.
	 */
	private static final String CREATE_TABLE_STAGES = "create table " +
			"stages(" 
			+ "_id integer primary key autoincrement, "
			+ "id_profile integer not null, "
			+ "stage_index integer not null, " 
			+ "frequency real not null, "
			+ "volume integer not null, " 
			+ " FOREIGN KEY (" + Stage.COLUMN_ID_PROFILE + ") REFERENCES " 
			+ Profile.TABLE_PROFILES + " (" + Profile._ID +")" + ");";


	public NeutralizerDatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		database.execSQL(CREATE_TABLE_PROFILES);
		database.execSQL(CREATE_TABLE_STAGES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.w(NeutralizerDatabaseHelper.class.getName(), "Upgrading database from version " + oldVersion + " to "
		        + newVersion + ", which will destroy all old data");
		// stages is dropped before profiles because its rows reference profiles.
		db.execSQL("DROP TABLE IF EXISTS " + Stage.TABLE_STAGES);
		db.execSQL("DROP TABLE IF EXISTS " + Profile.TABLE_PROFILES);
		onCreate(db);
	}

	/**
	 * @return the context
	 */
	public Context getContext()
	{
		return context;
	}

}
