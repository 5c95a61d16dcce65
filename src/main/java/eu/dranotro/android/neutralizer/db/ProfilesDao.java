/*
 * Maps rows of the profiles table to Profile objects and back, using the database shared by
 * DatabaseManager; open() must be called before any query and close() once done. Lookups build a
 * where clause and either read every row, keyed by id, or read the first matching row, returning
 * null when none matches. While a row is read, its stages are fetched through
 * StagesCollector.getStages. activate clears every active flag before setting one, so at most one
 * row stays active.
 */
package eu.dranotro.android.neutralizer.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import eu.dranotro.android.neutralizer.controller.StagesCollector;
import eu.dranotro.android.neutralizer.model.Profile;

public class ProfilesDao
{
	private static final String[] ALL_COLUMNS = { Profile._ID, 
		Profile.COLUMN_NAME,
		Profile.COLUMN_IS_ACTIVE,
		Profile.COLUMN_IMAGE,
		Profile.COLUMN_OUTPUT, 
		Profile.COLUMN_OUTPUT_NAME };

	/**
	 * Booleans are stored as integers; reading treats any value other than 0 as true.
	 */
	private static final int TRUE_VALUE = 1;

	private static final int FALSE_VALUE = 0;

	private static final String AND = " AND ";

	private static final String LIKE = " LIKE ";

	private static final String EQ = " = ";

	// Database fields
	private SQLiteDatabase database;

	
	
	public ProfilesDao(NeutralizerDatabaseHelper helper)
	{
		DatabaseManager.initializeInstance(helper);
	}

	public void open() throws SQLException
	{
		database = DatabaseManager.getInstance().openDatabase();
	}

	public void close()
	{
		DatabaseManager.getInstance().closeDatabase();
	}

	public SparseArray<Profile> findAll()
	{
		// Ordering by _id hands SparseArray.append its keys in ascending order, the case in which
		// it adds at the end without searching.
		Cursor cursor = database.query(
				Profile.TABLE_PROFILES, ALL_COLUMNS, null,
				null, null, null, Profile._ID);

		return extractProfiles(cursor);
	}

	@NonNull
	private SparseArray<Profile> extractProfiles(Cursor cursor)
	{
		final SparseArray<Profile> profiles = new SparseArray<Profile>();
		cursor.moveToFirst();

		while (!cursor.isAfterLast())
		{
			Profile profile = cursorToProfile(cursor);
			if (profile != null)
			{
				profiles.append(profile.getId(), profile);
			}
			cursor.moveToNext();
		}

		// make sure to close the cursor
		cursor.close();
		return profiles;
	}

	private Profile cursorToProfile(Cursor cursor)
	{
		Profile profile = null;

		if (cursor.getCount() == 0)
		{
			return null;
		}

		// Columns are read by position, so these indices must follow the order of ALL_COLUMNS.
		int id = cursor.getInt(0);
		profile = new Profile(StagesCollector.getStages(id));

		profile.setId(id);
		profile.setName(cursor.getString(1));
		profile.setIsActive(cursor.getInt(2) == FALSE_VALUE ? false : true);
		profile.setImageIndex(cursor.getInt(3));
		// Output is stored as its enum ordinal, so reordering Profile.Output would change which
		// constant every stored row maps to.
		profile.setOutput(Profile.Output.values()[cursor.getInt(4)]);
		profile.setOutputName(cursor.getString(5));

		return profile;
	}

	public Profile findById(int id)
	{
		return findSingleWhere(Profile._ID + EQ + id);
	}

	private Profile findSingleWhere(String whereClause)
	{
		return findSingleWhere(whereClause, null);
	}

	private Profile findSingleWhere(String whereClause, String[] whereArgs)
	{
		Cursor cursor = database.query(Profile.TABLE_PROFILES, 
				ALL_COLUMNS, 
				whereClause, 
				whereArgs, null, null, null);
		return extractSingleProfile(cursor);
	}

	private Profile extractSingleProfile(Cursor cursor)
	{
		cursor.moveToFirst();
		Profile newProfile = cursorToProfile(cursor);
		// make sure to close the cursor
		cursor.close();
		return newProfile;
	}

	public Profile findActive()
	{
		// If several rows were flagged active, only the first one the query returns is used.
		return findSingleWhere(Profile.COLUMN_IS_ACTIVE + EQ + TRUE_VALUE);
	}

	public Profile findByOutput(Profile.Output output)
	{
		return findSingleWhere(Profile.COLUMN_OUTPUT + EQ +  output.ordinal());
	}

	public Profile findByOutputAndOutputName(Profile.Output output, String outputName)
	{
		// output name is passed as a bound argument
		return findSingleWhere(Profile.COLUMN_OUTPUT + EQ + output.ordinal()
				+ AND + Profile.COLUMN_OUTPUT_NAME + LIKE + "?", new String[] { String.valueOf(outputName) });
	}

	
	public Profile insert(Profile profile)
	{
		ContentValues values = new ContentValues();
		values.put(Profile.COLUMN_NAME, profile.getName());
		values.put(Profile.COLUMN_IMAGE, profile.getImageIndex());
		values.put(Profile.COLUMN_IS_ACTIVE, profile.isActive() ? TRUE_VALUE : FALSE_VALUE);
		values.put(Profile.COLUMN_OUTPUT, profile.getOutput().ordinal());
		values.put(Profile.COLUMN_OUTPUT_NAME, profile.getOutputName());
		// SQLiteDatabase.insert returns -1 on failure, in which case the lookup finds no row and
		// null is returned; otherwise the stored row is read back with its generated id.
		long insertId = database.insert(Profile.TABLE_PROFILES, null, values);

		return findSingleWhere(Profile._ID + EQ + insertId);
	}

	public int update(Profile profile)
	{
		// Only name and image change here; the active flag changes through activate, and output is
		// kept as stored.
		ContentValues values = new ContentValues();
		values.put(Profile.COLUMN_NAME, profile.getName());
		values.put(Profile.COLUMN_IMAGE, profile.getImageIndex());
		String whereClause = Profile._ID + EQ + profile.getId();
		return database.update(Profile.TABLE_PROFILES, values, whereClause, null);
	}

	public int activate(Profile profile)
	{
		return activate(profile.getId());
	}

	public int activate(int profileId)
	{
		// Clearing all flags first means activating 3 while 1 is active leaves only 3 flagged, and
		// an unknown id leaves no row active.
		deactivateAllActive();

		ContentValues values = new ContentValues();
		values.put(Profile.COLUMN_IS_ACTIVE, TRUE_VALUE);
		String whereClause = Profile._ID + EQ + profileId;
		return database.update(Profile.TABLE_PROFILES, values, whereClause, null);
	}

	private int deactivateAllActive()
	{
		ContentValues values = new ContentValues();
		values.put(Profile.COLUMN_IS_ACTIVE, FALSE_VALUE);
		String whereClause = Profile.COLUMN_IS_ACTIVE + EQ + TRUE_VALUE;
		return database.update(Profile.TABLE_PROFILES, values, whereClause, null);
	}

	
	public boolean delete(Profile profile)
	{
		String whereClause = Profile._ID + EQ + profile.getId();
		// True when at least one row with that id was removed.
		return database.delete(Profile.TABLE_PROFILES, whereClause, null) > 0;
	}

}
