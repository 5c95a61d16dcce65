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

	private static final String[] ALL_COLUMNS = {"_id", 
		"id_profile", 
		"stage_index", 
		"frequency", 
		"volume" };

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

		// Any count mismatch with the frequency table deletes all stage rows and recreates them
		// with the default volume, losing saved volumes.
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
		String whereClause = "id_profile" + EQ + profileId;
		Cursor cursor = database.query("stages", 
				ALL_COLUMNS, 
				whereClause, 
				null, null, null, "stage_index");
		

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
				// The array is keyed by row id, not by stage_index, so keyAt/valueAt follow id
				// order and not index order.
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
		return findSingleWhere("id_profile" + EQ + profileId + AND 
				+ "stage_index" + EQ + index);
	}
	
	private Stage findSingleWhere(String whereClause)
	{
		Cursor cursor = database.query("stages", 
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
		// short index matches the Stage index type; more than 32767 frequencies would overflow it.
		for (short i = 0; i < frequencies.length; i++)
        {
			Stage stage = new Stage();
			stage.setProfileId(profileId);
			stage.setIndex(i);
			stage.setFrequency(frequencies[i]);
			stage.setVolume(defaultVolume);
			insert(stage);
        }
		
		// Rows are read back so the returned stages carry their generated ids.
		return findByProfileId(profileId);
	}
	
	public long insert(Stage stage)
	{
		ContentValues values = new ContentValues();
		values.put("id_profile", stage.getProfileId());
		values.put("stage_index", stage.getIndex());
		values.put("frequency", stage.getFrequency());
		values.put("volume", stage.getVolume());

		return database.insert("stages", null, values);
	}

	public void update(Stage stage)
	{
		ContentValues values = new ContentValues();
		values.put("volume", stage.getVolume());
		// Rows are matched by profile and index, not by id; only volume is written, and every row
		// with that pair is updated.
		String whereClause = "id_profile" + EQ + stage.getProfileId() + AND 
				+ "stage_index" + EQ + stage.getIndex();

		database.update("stages", values, whereClause, null);
	}

	public boolean deleteByProfile(Profile profile)
	{
		return deleteByProfileId(profile.getId());
	}
	
	public boolean deleteByProfileId(int profileId)
	{
		String whereClause = "id_profile" + EQ + profileId;
		return database.delete("stages", whereClause, null) > 0;
	}

	
}
