package jp.zalvano.kumatoku.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*
 *	SQLite3のヘルパークラス
 */
public class DBHelper extends SQLiteOpenHelper
{
	/**
	 * Schema version given to SQLiteOpenHelper. It must never go down, because the default
	 * onDowngrade throws on a lower version.
	 */
	private static final int	VERSION			= 1400000;

	/**
	 * コンストラクタ<br>
	 * @param context
	 * @param dbName
	 */
	public DBHelper( Context context, String dbName )
	{
		super( context, dbName, null, VERSION );
	}

	/**
	 * データベース接続を確立
	 */
	public void createEmptyDatabase()
	{
		// Opening the database creates the file if it is missing. onCreate is empty, so no tables
		// are made here.
		this.getReadableDatabase();
	}

	/**
	 * Called when the database is opened
	 * Write-Ahead Loggingを無効化
	 *
	 * @param db database instance
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// Runs on every open, so no connection from this helper stays in write-ahead logging mode.
		db.disableWriteAheadLogging();
	}

	@Override
	public void onCreate( SQLiteDatabase db )
	{

	}

	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
	{

	}
}
