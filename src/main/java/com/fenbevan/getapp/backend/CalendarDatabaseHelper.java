/*
 * Defines and evolves the SQLite schema for the app's local store: a URL-to-file cache, events,
 * their invites, chat messages, persons, groups, notifications, and a DIRTY table listing rows
 * that await sync. SQLiteOpenHelper calls onCreate when the database file is new and onUpgrade
 * when the stored schema version is below the one passed to the base constructor. Triggers on
 * EVENT and INVITE write DIRTY rows inside the database, so code that edits those two tables gets
 * its sync bookkeeping without touching DIRTY itself. onUpgrade uses the Context saved by the
 * constructor to set a reset flag in shared preferences before it rebuilds tables.
 */
package com.fenbevan.getapp.backend;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * This SQLiteOpenHelper implementation manages the local database with events, invites, chat messages,
 * persons, groups, notifications and the sync bookkeeping table.
 */
public class CalendarDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Kept so that onUpgrade can reach shared preferences; nothing else in this helper reads it.
	 */
	private Context context = null;
	/** This constructor simply calls the base class constructor in a very standard way. */
	public CalendarDatabaseHelper (Context context) {
		// Version 11 is the schema version: an existing fenbevan.db stored at a lower version is
		// passed to onUpgrade with that number as oldVersion and 11 as newVersion, while a missing
		// file is built by onCreate.
		super(context, "fenbevan.db", null, 11);
		this.context = context;
	}

	/** This implementation creates the database tables and triggers in the current context. */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// All statements share one try block, so if any one throws, the statements after it are
		// skipped and the exception is only printed; onCreate still returns normally, and the
		// helper then records the database as created at version 11.
		try {
			// URL_STRING is the key, so the cache holds at most one file name per URL; WHEN_HIT is
			// the only column here that may be null.
			db.execSQL(
				"CREATE TABLE CACHE " +
				"(   URL_STRING text NOT NULL," +
				"   FILENAME text NOT NULL," +
				"   WHEN_CREATED datetime NOT NULL," +
				"   WHEN_HIT datetime," +
				"   PRIMARY KEY(URL_STRING)" +
				"); ");
			
			// Messages point at their event by EVENT_GLOBAL_UID, with no foreign key and no
			// trigger, so deleting an event leaves its messages in place and message edits never
			// produce DIRTY rows.
			db.execSQL(
				"CREATE TABLE CHAT_MESSAGE ( " +
				    "MESSAGE_LOCAL_UID text NOT NULL, " + // UID for chat message.
				    "MESSAGE_GLOBAL_UID text NOT NULL, " +
				    "EVENT_GLOBAL_UID text NOT NULL, " + // UID for event where this message belongs
				    "DATE datetime NOT NULL, " +
				    "MESSAGE_TYPE integer NOT NULL, " +
				    "MESSAGE_NUMBER integer, " +
				    "USER_PHONE text, " +
				    "USER_NICKNAME text, " +
				    "USER_AVATAR_URL text, " +
				    "TEXT text, " + // may contain text
				    "ATTACHMENT_DATA blob, " +
				    "ATTACHMENT_FILENAME blob, " +
				    "ATTACHMENT_URL text, " +
				    "ATTACHMENT_PREVIEW_URL text, " +
				    "ATTACHMENT_MIME_TYPE text, " +
				    "ATTACHMENT_SIZE integer, " +
				    "TRANSMISSION_STATUS integer, " +
				    "WHEN_UPDATED text, " +
					"IS_READ integer DEFAULT 0, " +
				    "PRIMARY KEY(MESSAGE_LOCAL_UID) " +
				");");
			
			// The composite key allows one pending row per object per table, which is why the
			// triggers use insert or ignore and update instead of adding duplicates.
			// PARENT_LOCAL_UID carries the event's local UID for INVITE rows and is NULL for EVENT
			// rows; DATE is written by the triggers as Unix seconds from strftime('%s', 'now').
			db.execSQL(
				"CREATE TABLE DIRTY " +
				"(TABLE_NAME text NOT NULL, " +
				"OBJECT_LOCAL_UID text NOT NULL, " +
				"OBJECT_GLOBAL_UID text, " +
				"PARENT_LOCAL_UID text, " +
				"IS_DELETED integer NOT NULL, " +
				"DATE datetime NOT NULL, " +
				"FAILED_SYNC_ATTEMPTS integer NOT NULL, " +
				"PRIMARY KEY(TABLE_NAME,OBJECT_LOCAL_UID) " +
				");");
			
			// SYNC_STATUS uses NOT NULL ON CONFLICT REPLACE, so an insert that supplies NULL
			// stores the default 0 instead of failing. HAS_CHAT is also added by the version 10
			// ALTER in onUpgrade, so the two definitions must stay in step.
			db.execSQL(
				"CREATE TABLE EVENT ( " +
					"EVENT_LOCAL_UID text NOT NULL, " +
					"EVENT_GLOBAL_UID text, " +
					"EVENT_EK_UID text, " +
					"EVENT_TYPE integer NOT NULL, " +
					"CALENDAR_NAME text DEFAULT NULL, " +
					"CALENDAR_COLOR text DEFAULT NULL, " +
					"CREATOR_PHONE text NOT NULL, " +
					"CREATOR_NICKNAME text, " +
					"CREATOR_AVATAR_URL text, " +
					"TITLE text, " +
					"SUMMARY text, " +
					"DATE datetime NOT NULL, " +
					"DURATION integer NOT NULL, " +
					"IS_ALL_DAY integer DEFAULT 0, " +
					"TIMEZONE text, " +
					"ALARM integer, " +
					"ADDRESS text, " +
					"PLACEMARK text, " +
					"IS_PUBLIC integer DEFAULT 0, " +
					"IS_SHARED integer DEFAULT 0, " +
					"ALLOW_SOCIAL integer DEFAULT 0, " +
				    "SILENT integer DEFAULT 0, " +
				    "CHAT_PROTOCOL integer DEFAULT 0, " +
					"COVER_URL text, " +
					"COVER_PREVIEW_URL text, " +
					"COVER_IMAGE blob, " +
					"WHEN_CREATED datetime, " +
					"WHEN_UPDATED datetime, " +
					"WHEN_SYNCED datetime, " +
					"SYNC_ERR_CODE text, " +
					"SYNC_ERR_MSG text, " +
					"SYNC_STATUS integer NOT NULL ON CONFLICT REPLACE DEFAULT 0, " +
				    "UNREAD integer DEFAULT 0, " +
				    "NEWCHAT integer DEFAULT 0, " +
				    "HAS_CHAT integer DEFAULT 0, " +
					"PRIMARY KEY(EVENT_LOCAL_UID) " +
				");");
			
			// A group header is keyed by its local UID alone; its members live in GROUP_MEMBER
			// with no foreign key linking them back.
			db.execSQL(
				"CREATE TABLE GROUP_HEADER ( " +
				"GROUP_LOCAL_UID text NOT NULL, " + 
				"NAME text, " +
				"GROUP_IMAGE blob, " +
				"PRIMARY KEY(GROUP_LOCAL_UID) " +
				");");

			// The key on group and phone lets a phone appear once per group; inserting the same
			// pair again fails with a constraint error.
			db.execSQL(
				"CREATE TABLE GROUP_MEMBER ( " +
				"GROUP_LOCAL_UID text NOT NULL, " + 
				"PHONE text NOT NULL, " +
				"PRIMARY KEY(GROUP_LOCAL_UID,PHONE) " +
				");");

			// UNIQUE on event and receiver allows one invite per phone per event. When SQLite
			// enforces foreign keys, deleting an event deletes its invites, and ON UPDATE RESTRICT
			// blocks changing the local UID of an event that still has invites.
			db.execSQL(
				"CREATE TABLE INVITE ( " +
				"INVITE_LOCAL_UID text NOT NULL, " +
				"INVITE_GLOBAL_UID text, " +
				"EVENT_LOCAL_UID text NOT NULL, " +
				"EVENT_GLOBAL_UID text, " +
				"SENDER_PHONE text NOT NULL, " +
				"SENDER_NICKNAME text, " +
				"SENDER_AVATAR_URL text, " +
				"RECEIVER_PHONE text NOT NULL, " +
				"RECEIVER_NICKNAME text, " +
				"RECEIVER_AVATAR_URL text, " +
				"ACCEPTANCE_STATUS integer DEFAULT 0, " +
				"IS_SILENT integer DEFAULT 0, " +
				"INVITE_TEXT text, " +
				"WHEN_CREATED datetime, " +
				"WHEN_UPDATED datetime, " +
				"PRIMARY KEY(INVITE_LOCAL_UID), " + 
				"FOREIGN KEY (EVENT_LOCAL_UID) REFERENCES EVENT (EVENT_LOCAL_UID) ON DELETE CASCADE ON UPDATE RESTRICT,  " +  
				"UNIQUE (EVENT_LOCAL_UID ASC, RECEIVER_PHONE ASC));"
			);
			
			// One row per phone number; the phone is the join value used by invites, group members
			// and chat senders.
			db.execSQL(
				"CREATE TABLE PERSON ( " +
				"PHONE text NOT NULL, " +
				"NICKNAME text, " +
				"AVATAR_URL text, " +
				"AVATAR_PREVIEW_URL text, " +
				"PERSON_AB_UID integer, " +
				"FULLNAME text, " +
				"AVATAR_IMAGE blob, " +
				"PREFERRED_ADDRESS text, " +
				"PRIMARY KEY(PHONE) " +
				");");
			
			// Notifications are keyed by NOTIFICATION_ID; IS_NEW and IS_READ start at 0 when an
			// insert leaves them out.
			db.execSQL(
				"CREATE TABLE NOTIFICATION_CENTER ( " +
					"NOTIFICATION_ID text, " +
					"DATE datetime NOT NULL, " +
					"REASON integer NOT NULL, " +
					"TITLE text, " +
					"BODY text NOT NULL, " +
					"EVENT_APP_ID text, " +
					"CHAT_APP_ID text text, " +
					"IS_NEW integer DEFAULT 0, " +
					"IS_READ integer DEFAULT 0, " +
					"PRIMARY KEY(NOTIFICATION_ID) " +
				");");

			// The update and the insert together act as an upsert: if EVENT 'a' already has a
			// pending DIRTY row, that row gets IS_DELETED 1 and a fresh DATE, and the insert is
			// ignored; if not, the update matches nothing and the insert adds ('EVENT', 'a', its
			// global UID, NULL, 1, now, 0).
			db.execSQL(
				"CREATE TRIGGER TR_EVENT_AD  AFTER DELETE ON EVENT FOR EACH ROW BEGIN" +
				" update or ignore dirty " +
				" set IS_DELETED = 1, DATE = strftime('%s', 'now') where TABLE_NAME = 'EVENT' and OBJECT_LOCAL_UID = OLD.EVENT_LOCAL_UID; " +
				" insert or ignore into dirty (TABLE_NAME, OBJECT_LOCAL_UID, OBJECT_GLOBAL_UID, PARENT_LOCAL_UID, IS_DELETED, DATE, FAILED_SYNC_ATTEMPTS) values ('EVENT', OLD.EVENT_LOCAL_UID, OLD.EVENT_GLOBAL_UID, NULL, 1, strftime('%s', 'now'), 0); " +
				"END;");
			
			// Insert or ignore leaves an already pending row for the same event untouched, keeping
			// its DATE and FAILED_SYNC_ATTEMPTS.
			db.execSQL(
				"CREATE TRIGGER TR_EVENT_AI  AFTER INSERT ON EVENT FOR EACH ROW BEGIN" +
				" insert or ignore into dirty (TABLE_NAME, OBJECT_LOCAL_UID, OBJECT_GLOBAL_UID, PARENT_LOCAL_UID, IS_DELETED, DATE, FAILED_SYNC_ATTEMPTS) values ('EVENT', NEW.EVENT_LOCAL_UID, NEW.EVENT_GLOBAL_UID, NULL, 0, strftime('%s', 'now'), 0); " +
				"END;");
			 
			// Fires only for the listed columns, so changes to SYNC_STATUS, WHEN_SYNCED,
			// SYNC_ERR_CODE, UNREAD, NEWCHAT, HAS_CHAT, WHEN_UPDATED, SILENT, CHAT_PROTOCOL,
			// CALENDAR_NAME, CALENDAR_COLOR or COVER_PREVIEW_URL never queue the event for sync.
			db.execSQL(
				"CREATE TRIGGER TR_EVENT_AU  AFTER UPDATE OF EVENT_LOCAL_UID,EVENT_GLOBAL_UID,EVENT_EK_UID,EVENT_TYPE,CREATOR_PHONE,CREATOR_NICKNAME,CREATOR_AVATAR_URL,TITLE,SUMMARY,DATE,DURATION,TIMEZONE,ALARM,ALLOW_SOCIAL,IS_ALL_DAY,ADDRESS,PLACEMARK,IS_PUBLIC,IS_SHARED,COVER_URL,COVER_IMAGE,WHEN_CREATED  ON EVENT FOR EACH ROW BEGIN" +
				" insert or ignore into dirty (TABLE_NAME, OBJECT_LOCAL_UID, OBJECT_GLOBAL_UID, PARENT_LOCAL_UID, IS_DELETED, DATE, FAILED_SYNC_ATTEMPTS) values ('EVENT', NEW.EVENT_LOCAL_UID, NEW.EVENT_GLOBAL_UID, NULL, 0, strftime('%s', 'now'), 0); " +
				"END;");
				
			// Flags the invite as deleted with the same upsert pattern as events, storing its
			// event in PARENT_LOCAL_UID, then queues that event with IS_DELETED 0; because that
			// last insert is ignored when the event already has a DIRTY row, an event already
			// flagged deleted stays flagged.
			db.execSQL(
				"CREATE TRIGGER TR_INVITE_AD  AFTER DELETE ON INVITE FOR EACH ROW BEGIN" +
				" update or ignore dirty " +
				" set IS_DELETED = 1, DATE = strftime('%s', 'now') where TABLE_NAME = 'INVITE' and OBJECT_LOCAL_UID = OLD.INVITE_LOCAL_UID; " +
				" insert or ignore into dirty (TABLE_NAME, OBJECT_LOCAL_UID, OBJECT_GLOBAL_UID, PARENT_LOCAL_UID, IS_DELETED, DATE, FAILED_SYNC_ATTEMPTS) values ('INVITE', OLD.INVITE_LOCAL_UID, OLD.INVITE_GLOBAL_UID, OLD.EVENT_LOCAL_UID, 1, strftime('%s', 'now'), 0); " +
				" insert or ignore into dirty (TABLE_NAME, OBJECT_LOCAL_UID, OBJECT_GLOBAL_UID, PARENT_LOCAL_UID, IS_DELETED, DATE, FAILED_SYNC_ATTEMPTS) values ('EVENT', OLD.EVENT_LOCAL_UID, OLD.EVENT_GLOBAL_UID, NULL, 0, strftime('%s', 'now'), 0); " +
				"END;");
				
			// A new invite queues both itself and its event, so a sync pass sees the event as
			// changed whenever its invite list grows.
			db.execSQL(
				"CREATE TRIGGER TR_INVITE_AI  AFTER INSERT ON INVITE FOR EACH ROW BEGIN" +
				" insert or ignore into dirty (TABLE_NAME, OBJECT_LOCAL_UID, OBJECT_GLOBAL_UID, PARENT_LOCAL_UID, IS_DELETED, DATE, FAILED_SYNC_ATTEMPTS) values ('INVITE', NEW.INVITE_LOCAL_UID, NEW.INVITE_GLOBAL_UID, NEW.EVENT_LOCAL_UID, 0, strftime('%s', 'now'), 0); " +
				" insert or ignore into dirty (TABLE_NAME, OBJECT_LOCAL_UID, OBJECT_GLOBAL_UID, PARENT_LOCAL_UID, IS_DELETED, DATE, FAILED_SYNC_ATTEMPTS) values ('EVENT', NEW.EVENT_LOCAL_UID, NEW.EVENT_GLOBAL_UID, NULL, 0, strftime('%s', 'now'), 0); " +
				"END;");
				
			// INVITE_TEXT is not in the column list, so editing only the invite text writes no
			// DIRTY row.
			db.execSQL(
				"CREATE TRIGGER TR_INVITE_AU AFTER UPDATE OF INVITE_LOCAL_UID,INVITE_GLOBAL_UID," +
				"EVENT_LOCAL_UID,EVENT_GLOBAL_UID,SENDER_PHONE,SENDER_NICKNAME,SENDER_AVATAR_URL,RECEIVER_PHONE,RECEIVER_NICKNAME," +
				"RECEIVER_AVATAR_URL,ACCEPTANCE_STATUS,IS_SILENT,WHEN_CREATED,WHEN_UPDATED " +
				"ON INVITE FOR EACH ROW BEGIN" +
				" insert or ignore into dirty (TABLE_NAME, OBJECT_LOCAL_UID, OBJECT_GLOBAL_UID, PARENT_LOCAL_UID, IS_DELETED, DATE, FAILED_SYNC_ATTEMPTS) values ('INVITE', NEW.INVITE_LOCAL_UID, NEW.INVITE_GLOBAL_UID, NEW.EVENT_LOCAL_UID, 0, strftime('%s', 'now'), 0); " +
				" insert or ignore into dirty (TABLE_NAME, OBJECT_LOCAL_UID, OBJECT_GLOBAL_UID, PARENT_LOCAL_UID, IS_DELETED, DATE, FAILED_SYNC_ATTEMPTS) values ('EVENT', NEW.EVENT_LOCAL_UID, NEW.EVENT_GLOBAL_UID, NULL, 0, strftime('%s', 'now'), 0); " +
				"END;");

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Adds the HAS_CHAT column when upgrading from version 10; when upgrading to version 10 it
	 * requests an app reset and recreates all tables except CACHE.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A database stored at version 10 gets the HAS_CHAT column that onCreate already declares,
        // so its EVENT table matches a newly created one.
        if(oldVersion == 10) {
            db.execSQL("ALTER TABLE EVENT ADD COLUMN HAS_CHAT INTEGER DEFAULT 0");
        }

		/**
		 * Hard reset app data
		 */
		if(newVersion == 10) {
			// Mode 0 is Context.MODE_PRIVATE; commit writes the shouldReset flag synchronously, so
			// it is stored before any table is dropped below.
			SharedPreferences calSettings = context.getSharedPreferences("com.fenbevan.kally", 0);
	   		final SharedPreferences.Editor calSettingsEditor = calSettings.edit();
	   		calSettingsEditor.putBoolean("shouldReset", true);
			calSettingsEditor.commit();
			
			// Eight tables are dropped and rebuilt, which discards all events, invites, messages
			// and pending DIRTY rows; CACHE is not in the list and keeps its rows.
			db.execSQL("DROP TABLE IF EXISTS CHAT_MESSAGE");
			db.execSQL("DROP TABLE IF EXISTS DIRTY");
			db.execSQL("DROP TABLE IF EXISTS EVENT");
			db.execSQL("DROP TABLE IF EXISTS GROUP_HEADER");
			db.execSQL("DROP TABLE IF EXISTS GROUP_MEMBER");
			db.execSQL("DROP TABLE IF EXISTS INVITE");
			db.execSQL("DROP TABLE IF EXISTS NOTIFICATION_CENTER");
			db.execSQL("DROP TABLE IF EXISTS PERSON");
			
			// These definitions repeat the ones in onCreate, so a column change in one place has
			// to be made in the other as well.
			db.execSQL(
				"CREATE TABLE CHAT_MESSAGE ( " +
				    "MESSAGE_LOCAL_UID text NOT NULL, " + // UID for chat message.
				    "MESSAGE_GLOBAL_UID text NOT NULL, " +
				    "EVENT_GLOBAL_UID text NOT NULL, " + // UID for event where this message belongs
				    "DATE datetime NOT NULL, " +
				    "MESSAGE_TYPE integer NOT NULL, " +
				    "MESSAGE_NUMBER integer, " +
				    "USER_PHONE text, " +
				    "USER_NICKNAME text, " +
				    "USER_AVATAR_URL text, " +
				    "TEXT text, " + // may contain text
				    "ATTACHMENT_DATA blob, " +
				    "ATTACHMENT_FILENAME blob, " +
				    "ATTACHMENT_URL text, " +
				    "ATTACHMENT_PREVIEW_URL text, " +
				    "ATTACHMENT_MIME_TYPE text, " +
				    "ATTACHMENT_SIZE integer, " +
				    "TRANSMISSION_STATUS integer, " +
				    "WHEN_UPDATED text, " +
					"IS_READ integer DEFAULT 0, " +
				    "PRIMARY KEY(MESSAGE_LOCAL_UID) " +
				");");
			
			db.execSQL(
				"CREATE TABLE DIRTY " +
				"(TABLE_NAME text NOT NULL, " +
				"OBJECT_LOCAL_UID text NOT NULL, " +
				"OBJECT_GLOBAL_UID text, " +
				"PARENT_LOCAL_UID text, " +
				"IS_DELETED integer NOT NULL, " +
				"DATE datetime NOT NULL, " +
				"FAILED_SYNC_ATTEMPTS integer NOT NULL, " +
				"PRIMARY KEY(TABLE_NAME,OBJECT_LOCAL_UID) " +
				");");
			
			// Same EVENT definition as in onCreate, HAS_CHAT and the SYNC_STATUS conflict rule
			// included.
			db.execSQL(
				"CREATE TABLE EVENT ( " +
					"EVENT_LOCAL_UID text NOT NULL, " +
					"EVENT_GLOBAL_UID text, " +
					"EVENT_EK_UID text, " +
					"EVENT_TYPE integer NOT NULL, " +
					"CALENDAR_NAME text DEFAULT NULL, " +
					"CALENDAR_COLOR text DEFAULT NULL, " +
					"CREATOR_PHONE text NOT NULL, " +
					"CREATOR_NICKNAME text, " +
					"CREATOR_AVATAR_URL text, " +
					"TITLE text, " +
					"SUMMARY text, " +
					"DATE datetime NOT NULL, " +
					"DURATION integer NOT NULL, " +
					"IS_ALL_DAY integer DEFAULT 0, " +
					"TIMEZONE text, " +
					"ALARM integer, " +
					"ADDRESS text, " +
					"PLACEMARK text, " +
					"IS_PUBLIC integer DEFAULT 0, " +
					"IS_SHARED integer DEFAULT 0, " +
					"ALLOW_SOCIAL integer DEFAULT 0, " +
				    "SILENT integer DEFAULT 0, " +
				    "CHAT_PROTOCOL integer DEFAULT 0, " +
					"COVER_URL text, " +
					"COVER_PREVIEW_URL text, " +
					"COVER_IMAGE blob, " +
					"WHEN_CREATED datetime, " +
					"WHEN_UPDATED datetime, " +
					"WHEN_SYNCED datetime, " +
					"SYNC_ERR_CODE text, " +
					"SYNC_ERR_MSG text, " +
					"SYNC_STATUS integer NOT NULL ON CONFLICT REPLACE DEFAULT 0, " +
				    "UNREAD integer DEFAULT 0, " +
				    "NEWCHAT integer DEFAULT 0, " +
				    "HAS_CHAT integer DEFAULT 0, " +
					"PRIMARY KEY(EVENT_LOCAL_UID) " +
				");");
			
			db.execSQL(
				"CREATE TABLE GROUP_HEADER ( " +
				"GROUP_LOCAL_UID text NOT NULL, " + 
				"NAME text, " +
				"GROUP_IMAGE blob, " +
				"PRIMARY KEY(GROUP_LOCAL_UID) " +
				");");

			db.execSQL(
				"CREATE TABLE GROUP_MEMBER ( " +
				"GROUP_LOCAL_UID text NOT NULL, " + 
				"PHONE text NOT NULL, " +
				"PRIMARY KEY(GROUP_LOCAL_UID,PHONE) " +
				");");

			// Recreated with the same unique pair and cascading foreign key as in onCreate, so
			// invites again follow their event on delete.
			db.execSQL(
				"CREATE TABLE INVITE ( " +
				"INVITE_LOCAL_UID text NOT NULL, " +
				"INVITE_GLOBAL_UID text, " +
				"EVENT_LOCAL_UID text NOT NULL, " +
				"EVENT_GLOBAL_UID text, " +
				"SENDER_PHONE text NOT NULL, " +
				"SENDER_NICKNAME text, " +
				"SENDER_AVATAR_URL text, " +
				"RECEIVER_PHONE text NOT NULL, " +
				"RECEIVER_NICKNAME text, " +
				"RECEIVER_AVATAR_URL text, " +
				"ACCEPTANCE_STATUS integer DEFAULT 0, " +
				"IS_SILENT integer DEFAULT 0, " +
				"INVITE_TEXT text, " +
				"WHEN_CREATED datetime, " +
				"WHEN_UPDATED datetime, " +
				"PRIMARY KEY(INVITE_LOCAL_UID), " + 
				"FOREIGN KEY (EVENT_LOCAL_UID) REFERENCES EVENT (EVENT_LOCAL_UID) ON DELETE CASCADE ON UPDATE RESTRICT,  " +  
				"UNIQUE (EVENT_LOCAL_UID ASC, RECEIVER_PHONE ASC));"
			);
			
			db.execSQL(
				"CREATE TABLE PERSON ( " +
				"PHONE text NOT NULL, " +
				"NICKNAME text, " +
				"AVATAR_URL text, " +
				"AVATAR_PREVIEW_URL text, " +
				"PERSON_AB_UID integer, " +
				"FULLNAME text, " +
				"AVATAR_IMAGE blob, " +
				"PREFERRED_ADDRESS text, " +
				"PRIMARY KEY(PHONE) " +
				");");
			
			// Notifications are dropped and recreated empty here, just like the other rebuilt
			// tables.
			db.execSQL(
				"CREATE TABLE NOTIFICATION_CENTER ( " +
					"NOTIFICATION_ID text, " +
					"DATE datetime NOT NULL, " +
					"REASON integer NOT NULL, " +
					"TITLE text, " +
					"BODY text NOT NULL, " +
					"EVENT_APP_ID text, " +
					"CHAT_APP_ID text text, " +
					"IS_NEW integer DEFAULT 0, " +
					"IS_READ integer DEFAULT 0, " +
					"PRIMARY KEY(NOTIFICATION_ID) " +
				");");

		}
	}
}
