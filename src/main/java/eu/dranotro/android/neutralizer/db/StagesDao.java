/*
 * Reads and writes the stages rows, each holding one frequency and volume for a stage index of a
 * profile, over the database shared by DatabaseManager; open() must come before queries.
 * findOrInsertByProfileId keeps a profile's stage set the same size as the supplied frequency
 * list, rebuilding it with a default volume when the counts differ. Collections are SparseArrays
 * keyed by the stage row id, not by the stage index.
 */
package eu.dranotro.android.neutralizer.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import eu.dranotro.android.neutralizer.model.Profile;
import eu.dranotro.android.neutralizer.model.Stage;

public class StagesDao
{
	private static final String EQ = " = ";

	private static final String AND = " and ";

	// Database fields
	private SQLiteDatabase database;

	private static final String[] ALL_COLUMNS = {Stage._ID, 
		Stage.COLUMN_ID_PROFILE, 
		Stage.COLUMN_INDEX, 
		Stage.COLUMN_FREQUENCY, 
		Stage.COLUMN_VOLUME };

	public StagesDao(NeutralizerDatabaseHelper helper)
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

	public SparseArray<Stage> findOrInsertByProfileId(int profileId, float[] frequencies, short defaultVolume)
	{
		SparseArray<Stage> stages = findByProfileId(profileId);

		// Only the count is compared: 6 stored rows against 8 frequencies deletes the 6, losing
		// their volumes, and inserts 8, while 8 stored rows with different frequencies are kept as
		// they are.
		if (stages.size() != frequencies.length)
		{
			deleteByProfileId(profileId);
			stages = insertAllForProfileId(profileId, frequencies, defaultVolume);
		}

		return stages;
	}

	public SparseArray<Stage> findByProfile(Profile profile)
	{
		return findByProfileId(profile.getId());
	}

	public SparseArray<Stage> findByProfileId(int profileId)
	{
		String whereClause = Stage.COLUMN_ID_PROFILE + EQ + profileId;
		Cursor cursor = database.query(Stage.TABLE_STAGES, 
				ALL_COLUMNS, 
				whereClause, 
				null, null, null, Stage.COLUMN_INDEX);
		

		return extractStages(cursor);
	}

	@NonNull
	private SparseArray<Stage> extractStages(Cursor cursor)
	{
		final SparseArray<Stage> stages = new SparseArray<Stage>();

		cursor.moveToFirst();
		
		while (!cursor.isAfterLast())
		{
			Stage stage = cursorToStage(cursor);
			if (stage != null)
			{
				stages.append(stage.getId(), stage);
			}
			cursor.moveToNext();
		}

		// make sure to close the cursor
		cursor.close();
		return stages;
	}

	private Stage cursorToStage(Cursor cursor)
	{
		Stage stage = null;
		
		if(cursor.getCount() == 0)
		{
			return null;
		}
		
		stage = new Stage();
		// Columns are read by position following ALL_COLUMNS.
		stage.setId(cursor.getInt(0));
		stage.setProfileId(cursor.getInt(1));
		stage.setIndex(cursor.getShort(2));
		stage.setFrequency(cursor.getFloat(3));
		stage.setVolume(cursor.getShort(4));

		return stage;
	}

	public Stage findByProfileAndIndex(Profile profile, int index)
	{
		return findByProfileIdAndIndex(profile.getId(), index);
	}

	public Stage findByProfileIdAndIndex(int profileId, int index)
	{
		// Returns null when the profile has no stage at that index.
		return findSingleWhere(Stage.COLUMN_ID_PROFILE + EQ + profileId + AND 
				+ Stage.COLUMN_INDEX + EQ + index);
	}
	
	private Stage findSingleWhere(String whereClause)
	{
		Cursor cursor = database.query(Stage.TABLE_STAGES, 
				ALL_COLUMNS, 
				whereClause, 
				null, null, null, null);
		return extractSingleStage(cursor);
	}

	private Stage extractSingleStage(Cursor cursor)
	{
		cursor.moveToFirst();
		Stage newStage = cursorToStage(cursor);
		// make sure to close the cursor
		cursor.close();
		return newStage;
	}
	
	public SparseArray<Stage> insertAllForProfile(Profile profile, float[] frequencies, short defaultVolume)
	{
		return insertAllForProfileId(profile.getId(), frequencies, defaultVolume);
	}
	
	public SparseArray<Stage> insertAllForProfileId(int profileId, float[] frequencies, short defaultVolume)
	{
		// Stage index i matches the position of its frequency, from 0 to length − 1; the stored
		// rows are then re-read so the result carries their generated ids.
		for (short i = 0; i < frequencies.length; i++)
        {
			Stage stage = new Stage();
			stage.setProfileId(profileId);
			stage.setIndex(i);
			stage.setFrequency(frequencies[i]);
			stage.setVolume(defaultVolume);
			insert(stage);
        }
		
		return findByProfileId(profileId);
	}
	
	public long insert(Stage stage)
	{
		ContentValues values = new ContentValues();
		values.put(Stage.COLUMN_ID_PROFILE, stage.getProfileId());
		values.put(Stage.COLUMN_INDEX, stage.getIndex());
		values.put(Stage.COLUMN_FREQUENCY, stage.getFrequency());
		values.put(Stage.COLUMN_VOLUME, stage.getVolume());

		// Returns the new row id, or -1 if the insert failed.
		return database.insert(Stage.TABLE_STAGES, null, values);
	}

	public void update(Stage stage)
	{
		ContentValues values = new ContentValues();
		values.put(Stage.COLUMN_VOLUME, stage.getVolume());
		// Rows are matched by profile id and stage index rather than by row id, and only the
		// volume is written; the frequency stays as stored.
		String whereClause = Stage.COLUMN_ID_PROFILE + EQ + stage.getProfileId() + AND 
				+ Stage.COLUMN_INDEX + EQ + stage.getIndex();

		database.update(Stage.TABLE_STAGES, values, whereClause, null);
	}

	public boolean deleteByProfile(Profile profile)
	{
		return deleteByProfileId(profile.getId());
	}
	
	public boolean deleteByProfileId(int profileId)
	{
		String whereClause = Stage.COLUMN_ID_PROFILE + EQ + profileId;
		// True when the profile had at least one stage row.
		return database.delete(Stage.TABLE_STAGES, whereClause, null) > 0;
	}

	
}
