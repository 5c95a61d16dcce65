/*
 * Shares one writable SQLite database across callers through a process-wide singleton with a
 * reference count. The first openDatabase obtains it from the helper, and the matching last
 * closeDatabase closes it. initializeInstance must run before getInstance.
 */
package eu.dranotro.android.neutralizer.db;

import android.database.sqlite.SQLiteDatabase;

public class DatabaseManager
{

	private static DatabaseManager instance;

	private static NeutralizerDatabaseHelper helper;

	private SQLiteDatabase database;

	private int openCounter;

	public static synchronized void initializeInstance(NeutralizerDatabaseHelper helper)
	{
		if (instance == null)
		{
			instance = new DatabaseManager();
			// Only the first helper is kept; later initializeInstance calls leave it unchanged.
			DatabaseManager.helper = helper;
		}
	}

	public static synchronized DatabaseManager getInstance()
	{
		if (instance == null)
		{
			throw new IllegalStateException(DatabaseManager.class.getSimpleName() + " is not initialized, call initializeInstance(..)"
			        + " method first.");
		}

		return instance;
	}

	public NeutralizerDatabaseHelper getHelper()
	{
		return helper;
	}

	public synchronized SQLiteDatabase openDatabase()
	{
		openCounter += 1;
		if (openCounter == 1)
		{
			// Opening new database
			database = helper.getWritableDatabase();
		}
		return database;
	}

	public synchronized void closeDatabase()
	{
		openCounter -= 1;
		// With two callers open, the first close takes the count from 2 to 1 and the database
		// stays open for the other.
		if (openCounter == 0)
		{
			// Closing database
			database.close();
		}
	}

}
