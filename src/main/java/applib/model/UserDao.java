/*
 * Stores the chat contact list in a local SQLite table with a single username column, through an
 * open helper the DAO owns. saveContactList wipes the table and writes the given list inside one
 * transaction. getContactList reads every row back into a map keyed by username. Each call opens
 * the database and closes it before returning.
 */
package applib.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat contact table. Saving replaces the whole list.
 */
public class UserDao {
	private static final String TABLE = "contacts";
	private static final String COLUMN_NAME = "username";
	private final SQLiteOpenHelper helper;

	public UserDao(Context context) {
		// The database file is chat_contacts.db at schema version 1; onCreate builds the table the
		// first time the file is opened.
		helper = new SQLiteOpenHelper(context.getApplicationContext(), "chat_contacts.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Username is the primary key, so the table holds each name at most once.
				db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_NAME + " TEXT PRIMARY KEY)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void saveContactList(List<User> contactList) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Running the delete and all the writes in one transaction makes the save all-or-nothing:
		// if any write throws, endTransaction runs without setTransactionSuccessful and the old
		// list stays.
		db.beginTransaction();
		try {
			db.delete(TABLE, null, null);
			for (User user : contactList) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_NAME, user.getUsername());
				// replace rather than insert, so a name that appears twice in the list ends up as
				// a single row instead of failing the save.
				db.replace(TABLE, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	public Map<String, User> getContactList() {
		// An empty table gives an empty map, not null.
		Map<String, User> users = new HashMap<String, User>();
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(TABLE, new String[] { COLUMN_NAME }, null, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				User user = new User();
				user.setUsername(cursor.getString(0));
				users.put(user.getUsername(), user);
			}
		} finally {
			cursor.close();
			db.close();
		}
		return users;
	}
}
