package de.ralberex.smspark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves a database built from raw resources and copied into place, opened directly by file path
 * rather than through the helper's own create flow.
 */
public class PPundKostenOpenHelper extends SQLiteOpenHelper {
	/*
	 * Constants and variables
	 */

	private static final String DATABASE_NAME = "PARKENDB";
	private static final String DATABASE_NAME_ALT1 = "PARKENDB.sqlite";
	private static final String DATABASE_NAME_ALT2 = "PARKENDB.jpg";
	private static final String DATABASE_NAME_ALT3 = "mergedPARKENDB.sqlite";
	private static final String DATABASE_NAME_ALT4 = "PARKENDB.jpg";
	private static final int DATABASE_VERSION = 8;
	private static String DB_PATH = "data/data/de.ralberex.smspark/databases/";
	private final Context myContext;
	private Resources resources;
	private SQLiteDatabase database;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public PPundKostenOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		Log.i("testing1", "testing1");
		resources = context.getResources();
		this.myContext = context;
		SQLiteDatabase checkDb = null;
		File file = myContext.getDatabasePath(DATABASE_NAME);
		DB_PATH = file.getParent() + "/";
		if (file.exists()) {
			// DB_PATH is the directory that getDatabasePath reports, so the existence check and
			// the open see the same file.
			checkDb = SQLiteDatabase.openDatabase(DB_PATH + DATABASE_NAME,
					null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			setDatabase(checkDb);

		} else {
			// By calling this method and empty database will be
			// created into the default system path
			// of your application so we are gonna be able to overwrite that
			// database with our database.
			try {
				// On this path getDatabase() is still null afterwards, so the version check below
				// is skipped for a fresh copy.
				createDataBase();
			} catch (IOException e) {
				Log.i("error", "error creating db in PPundKostenOpenHelper");
			}
		}

		if (getDatabase() != null) {
			// A stored version below 8 triggers onUpgrade, which deletes and recopies the file
			// before the new version number is written.
			if (getDatabase().getVersion() < DATABASE_VERSION) {
				onUpgrade(getDatabase(), getDatabase().getVersion(),
						DATABASE_VERSION);
				getDatabase().setVersion(DATABASE_VERSION);
			}
			getDatabase().setLockingEnabled(true);
		}

		// checkDb is the same handle passed to setDatabase, so the stored database is closed here
		// as well; openDatabase opens it again.
		if (checkDb != null) {
			checkDb.close();
		}
	}

	/**
	 * Creates a empty database on the system and rewrites it with your own
	 * database.
	 * */
	public void createDataBase() throws IOException {

		// Copies only when the main file is missing; leftover files under the alternate names are
		// removed first, and any failure to delete them is ignored.
		boolean dbExist = checkDatabase();
		if (!dbExist) {
			try {
				myContext.deleteDatabase(DATABASE_NAME_ALT1);
			} catch (Exception e) {
			}
			try {
				myContext.deleteDatabase(DATABASE_NAME_ALT2);
			} catch (Exception e) {
			}
			try {
				myContext.deleteDatabase(DATABASE_NAME_ALT3);
			} catch (Exception e) {
			}
			try {
				myContext.deleteDatabase(DATABASE_NAME_ALT4);
			} catch (Exception e) {
			}

			// Lets the helper create the databases directory and an empty file, which copyDatabase
			// then overwrites.
			this.getReadableDatabase();
			try {
				copyDatabase();
			} catch (IOException e) {
				// A copy failure is not passed on; the user gets a dialog instead. The half-written
				// file goes, so the next start copies again.
				myContext.deleteDatabase(DATABASE_NAME);
				errorCopying();
			}
		}

	}

	/**
	 * The order dbaa through dbak is the byte order of the finished file. Reordering or dropping a
	 * part yields a corrupt database.
	 */
	private void copyDatabase() throws IOException {
		// The bundled database is split into several raw resources that are
		// concatenated into the database file
		String outFileName = DB_PATH + DATABASE_NAME;
		// Opening the stream truncates any existing file at this path.
		OutputStream databaseOutput = new FileOutputStream(outFileName);
		byte[] buffer = new byte[1024];
		int length;
		InputStream databaseInput = resources.openRawResource(R.raw.dbaa);

		while ((length = databaseInput.read(buffer)) > 0) {
			databaseOutput.write(buffer, 0, length);
			databaseOutput.flush();
		}
		databaseInput.close();
		databaseInput = resources.openRawResource(R.raw.dbab);

		while ((length = databaseInput.read(buffer)) > 0) {
			databaseOutput.write(buffer, 0, length);
			databaseOutput.flush();
		}
		databaseInput.close();
		databaseInput = resources.openRawResource(R.raw.dbac);

		while ((length = databaseInput.read(buffer)) > 0) {
			databaseOutput.write(buffer, 0, length);
			databaseOutput.flush();
		}
		databaseInput.close();
		databaseInput = resources.openRawResource(R.raw.dbad);

		while ((length = databaseInput.read(buffer)) > 0) {
			databaseOutput.write(buffer, 0, length);
			databaseOutput.flush();
		}
		databaseInput.close();
		databaseInput = resources.openRawResource(R.raw.dbae);

		while ((length = databaseInput.read(buffer)) > 0) {
			databaseOutput.write(buffer, 0, length);
			databaseOutput.flush();
		}
		databaseInput.close();
		databaseInput = resources.openRawResource(R.raw.dbaf);

		while ((length = databaseInput.read(buffer)) > 0) {
			databaseOutput.write(buffer, 0, length);
			databaseOutput.flush();
		}
		databaseInput.close();

		databaseInput = resources.openRawResource(R.raw.dbag);

		while ((length = databaseInput.read(buffer)) > 0) {
			databaseOutput.write(buffer, 0, length);
			databaseOutput.flush();
		}
		databaseInput.close();

		databaseInput = resources.openRawResource(R.raw.dbah);

		while ((length = databaseInput.read(buffer)) > 0) {
			databaseOutput.write(buffer, 0, length);
			databaseOutput.flush();
		}
		databaseInput.close();

		databaseInput = resources.openRawResource(R.raw.dbai);

		while ((length = databaseInput.read(buffer)) > 0) {
			databaseOutput.write(buffer, 0, length);
			databaseOutput.flush();
		}
		databaseInput.close();
		databaseInput = resources.openRawResource(R.raw.dbaj);

		while ((length = databaseInput.read(buffer)) > 0) {
			databaseOutput.write(buffer, 0, length);
			databaseOutput.flush();
		}
		databaseInput.close();
		databaseInput = resources.openRawResource(R.raw.dbak);

		while ((length = databaseInput.read(buffer)) > 0) {
			databaseOutput.write(buffer, 0, length);
			databaseOutput.flush();
		}

		databaseInput.close();

		databaseOutput.flush();
		databaseOutput.close();

	}

	/**
	 * Check if the database already exist to avoid re-copying the file each time
	 * you open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDatabase() {

		File file = myContext.getDatabasePath(DATABASE_NAME);
		return file.exists();

	}

	/**
	 * Left empty because the tables come from the copied file, not from SQL.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < DATABASE_VERSION) {
			try {
				myContext.deleteDatabase(DATABASE_NAME_ALT1);
			} catch (Exception e) {

			}
			try {
				myContext.deleteDatabase(DATABASE_NAME_ALT2);
			} catch (Exception e) {

			}

			try {
				myContext.deleteDatabase(DATABASE_NAME_ALT3);
			} catch (Exception e) {

			}

			try {
				myContext.deleteDatabase(DATABASE_NAME_ALT4);
			} catch (Exception e) {

			}
			try {
				myContext.deleteDatabase(DATABASE_NAME);
			} catch (Exception e) {

			}
		}
		// The copy runs on every call, including when oldVersion is not below DATABASE_VERSION.
		try {
			copyDatabase();
		} catch (IOException e) {
			myContext.deleteDatabase(DATABASE_NAME);
			errorCopying();
		}
	}

	public void openDatabase() throws SQLiteException {

		if (getDatabase() != null) {

			if (getDatabase().isOpen()) {
				// close() also closes the helper's own connection, not only the stored handle.
				close();
			}

		}

		setDatabase(SQLiteDatabase.openDatabase(DB_PATH + DATABASE_NAME, null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS));

	}

	@Override
	public synchronized void close() {
		if (getDatabase() != null) {
			getDatabase().close();

		}
		super.close();

	}

	/*
	 * Runs a raw query against the database
	 */
	public Cursor doQuery(String query) {
		// The query text runs as given, with no bound arguments; the stored database must be open.
		Cursor c = getDatabase().rawQuery(query, null);

		return c;

	}

	/**
	 * @param database
	 *            the database to set
	 */
	public void setDatabase(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * @return the database
	 */
	public SQLiteDatabase getDatabase() {
		return database;
	}

	/**
	 * With an activity as myContext, the dialog cannot be cancelled, so OK, which finishes the
	 * activity, is the only way out. Other contexts (the application, the service) get a toast.
	 */
	public void errorCopying() {
		if (!(myContext instanceof Activity)) {
			Toast.makeText(myContext, myContext.getString(R.string.dbCopyError), Toast.LENGTH_LONG).show();
			return;
		}
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(myContext);
		alt_bld.setMessage(myContext.getString(R.string.dbCopyError))
				.setCancelable(false)
				.setPositiveButton(myContext.getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int id) {
								((Activity) myContext).finish();

							}
						});
		AlertDialog alert = alt_bld.create();
		alert.setTitle(myContext.getString(R.string.dbCopyErrorHeader));
		alert.show();
	}
}
