/*
 * Runs all reads and writes against one SQLite database that a DBHelper opens, covering the
 * user_info, chara_info and purchase_info tables. The constructor opens the writable database at
 * once, and mIsOpen records whether mDB may still be used. Insert and update methods each run in
 * their own transaction. Deletes and ALTERs run without one. When most methods catch an
 * SQLException, they end any open transaction, close the database and rethrow a wrapped
 * SQLException, so a caller needs a new Dao after such a failure. Mutating methods return false
 * whenever they return normally; failures show only as exceptions.
 */
package jp.zalvano.kumatoku.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.zalvano.kumatoku.accounting.util.Purchase;
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.main.LocalCharaInfo;

import org.json.JSONException;

/**
 * DB処理共通クラス
 */
public class Dao {

	private static String TAG = Dao.class.getSimpleName();
	/**
	 * Writable handle obtained in open(); every query and statement in this class goes through it.
	 */
	private SQLiteDatabase mDB = null;
	private DBHelper mDBHelper = null;
	private Context mContext;
	private String mDBName = null;
	/**
	 * Boxed flag set only by open() and close(); it is always assigned before the constructor
	 * returns, so isOpen() never unboxes null.
	 */
	private Boolean mIsOpen;

	/**
	 * コンストラクタ
	 * @param context
	 * @throws SQLException
	 */
	public Dao(Context context,String dbName) throws SQLException
	{
		mContext = context;
		mDBName = dbName;
		// Opening here means a Dao either holds a usable database or its construction throws.
		open();
	}

	/**
	 * DBのオープン<br>
	 * コンストラクタで呼ばれるため、privateメソッド
	 * @throws SQLException
	 */
	private void open() throws SQLException
	{
		try
		{
			this.mDBHelper = new DBHelper( mContext, mDBName );
			// DBHelper's onCreate and onUpgrade have empty bodies, so no tables are created here;
			// they must already exist in the database file.
			this.mDB = this.mDBHelper.getWritableDatabase();
			mIsOpen = true;
		}
		catch( SQLException e )
		{
			// Cleared before rethrowing so the flag never claims an open database after a failed
			// open.
			mIsOpen = false;
			throw new SQLException( "DBオープン時、予期せぬエラーが発生しました", e );
		}
	}

	/**
	 * オープンしているかどうかのフラグを取得<br>
	 * 主に例外処理にて、すでにオープンかリトライかの分岐処理に使用。<br>
	 * @return
	 */
	public boolean isOpen()
	{
		return this.mIsOpen;
	}

	/**
	 * DBのクローズ
	 * オープンしていない場合、処理しない（例外処理での対応用）
	 */
	public void close()
	{
		// The guard makes repeated calls harmless, since the catch blocks below already close the
		// database before rethrowing.
		if ( this.mIsOpen )
		{
			this.mIsOpen = false;
			this.mDB.close();
		}
	}

	/**
	 * ユーザー情報の取得
	 * @return ユーザー情報
	 * @throws SQLException
	 */
	public List<UserInfo> selectUserInfo()
			throws SQLException
	{
		// Columns are read by position: 0 user id, 1 nickname, 2 role, 3 remaining coupons, 4
		// password flag, 5 uuid, 6 area. The table's column order must match this mapping.
		String sql = "SELECT * FROM user_info";
		Cursor cursor = null;
		List<UserInfo> listUserInfo = new ArrayList<UserInfo>();
		UserInfo userInfo = null;
		try
		{
			cursor = this.mDB.rawQuery( sql, null );
			// An empty table yields an empty list, not null.
			while ( cursor.moveToNext() )
			{
				userInfo = new UserInfo();
				userInfo.mUserId = cursor.getInt( 0 );
				userInfo.mNickName = cursor.getString( 1 );
				userInfo.mUserRole = cursor.getInt( 2 );
				userInfo.mCouponRemainCount = cursor.getInt( 3 );
				userInfo.mIsRegistPassword = cursor.getInt( 4 );
				userInfo.mUuid = cursor.getString(5);
				userInfo.mArea = cursor.getInt(6);
				listUserInfo.add( userInfo );
			}
			cursor.close();
			return listUserInfo;
		}
		catch ( SQLException e )
		{
			this.close();
			throw new SQLException( "ユーザー情報取得時、予期せぬエラーが発生しました", e );
		}
	}

	/**
	 * ユーザー情報の削除
	 * @return 成功時：false、失敗時：true
	 * @throws SQLException
	 */
	public boolean deleteUserInfo()
			throws SQLException
	{
		try
		{
			String sql = "DELETE FROM user_info";
			SQLiteStatement statement = this.mDB.compileStatement( sql );
			// executeUpdateDelete returns the number of affected rows, so deleting from an empty
			// table gives 0 and counts as success.
			if ( statement.executeUpdateDelete() == -1 )
			{
				throw new SQLException();
			}
			return false;
		}
		catch ( SQLException e )
		{
			this.close();
			throw new SQLException( "ユーザー情報削除時、予期せぬエラーが発生しました", e );
		}
	}

	/**
	 * ユーザー情報の登録
	 * @param userId ユーザーID
	 * @param uuid UUID
	 * @return 成功時：false、失敗時：true
	 * @throws SQLException
	 */
	public boolean insertUserInfo(int userId, String uuid)
			throws SQLException
	{
		try
		{
			this.mDB.beginTransaction();
			// Seven positional values with no column list, so they must follow the table's column
			// order exactly.
			String sql = "INSERT INTO user_info VALUES(?, ?, ?, ?, ?, ? ,?)";
			SQLiteStatement statement = this.mDB.compileStatement( sql );
			statement.bindLong( 1, userId );
			// A new user starts with an empty nickname, role 1, 0 remaining coupons, password flag
			// 0 and area 1.
			statement.bindString( 2, "" );
			statement.bindLong( 3, 1L );
			statement.bindLong( 4, 0L );
			statement.bindLong( 5, 0L );
			statement.bindString( 6, uuid );
			statement.bindLong( 7, 1L );
			// executeInsert returns the new row id, or -1 when the insert fails.
			if ( statement.executeInsert() == -1 )
			{
				throw new SQLException();
			}
			this.mDB.setTransactionSuccessful();
		}
		catch ( SQLException e )
		{
			// Ending without setTransactionSuccessful rolls the insert back.
			this.mDB.endTransaction();
			this.close();
			throw new SQLException( "ユーザー情報登録時、予期せぬエラーが発生しました", e );
		}
		// Commits, because setTransactionSuccessful was reached on this path.
		this.mDB.endTransaction();
		return false;
	}

	/**
	 * ユーザー種別の更新
	 * @param userId ユーザーID
	 * @param userRole ユーザー種別
	 * @return 成功時：false、失敗時：true
	 */
	public boolean updateUserRoleOfUserInfo(int userId, int userRole)
	{
		try
		{
			this.mDB.beginTransaction();
			String sql = "UPDATE user_info SET user_role = ? WHERE user_id = ?";
			SQLiteStatement statement = this.mDB.compileStatement( sql );
			statement.bindLong( 1, userRole );
			statement.bindLong( 2, userId );
			// An UPDATE that matches no row returns 0, not -1, so an unknown userId passes
			// silently.
			if ( statement.executeUpdateDelete() == -1 )
			{
				throw new SQLException();
			}
			this.mDB.setTransactionSuccessful();
		}
		catch ( SQLException e )
		{
			this.mDB.endTransaction();
			this.close();
			throw new SQLException( "ユーザー権限更新時、予期せぬエラーが発生しました", e );
		}
		this.mDB.endTransaction();
		return false;
	}

	/**
	 * 残クーポン回数の更新
	 * @param userId ユーザーID
	 * @param couponRemainCount クーポン残数
	 * @return 成功時：false、失敗時：true
	 */
	public boolean updateCouponRemainCountOfUserInfo(int userId, int couponRemainCount)
	{
		try
		{
			this.mDB.beginTransaction();
			String sql = "UPDATE user_info SET coupon_remain_count = ? WHERE user_id = ?";
			SQLiteStatement statement = this.mDB.compileStatement( sql );
			statement.bindLong( 1, couponRemainCount );
			statement.bindLong( 2, userId );
			// As with the role update, a count of 0 (no such user) is not treated as an error.
			if ( statement.executeUpdateDelete() == -1 )
			{
				throw new SQLException();
			}
			this.mDB.setTransactionSuccessful();
		}
		catch ( SQLException e )
		{
			this.mDB.endTransaction();
			this.close();
			throw new SQLException( "クーポン残り回数更新時、予期せぬエラーが発生しました", e );
		}
		this.mDB.endTransaction();
		return false;
	}

	/**
	 * パスワード登録フラグの更新
	 * @param userId ユーザーID
	 * @param isRegistPassword パスワードの登録
	 * @return 成功時：false、失敗時：true
	 */
	public boolean updateIsRegistPasswordOfUserInfo(int userId, int isRegistPassword)
	{
		try
		{
			this.mDB.beginTransaction();
			String sql = "UPDATE user_info SET is_regist_password = ? WHERE user_id = ?";
			SQLiteStatement statement = this.mDB.compileStatement( sql );
			statement.bindLong( 1, isRegistPassword );
			statement.bindLong( 2, userId );
			if ( statement.executeUpdateDelete() == -1 )
			{
				throw new SQLException();
			}
			this.mDB.setTransactionSuccessful();
		}
		catch ( SQLException e )
		{
			this.mDB.endTransaction();
			this.close();
			throw new SQLException( "パスワード登録フラグ更新時、予期せぬエラーが発生しました", e );
		}
		this.mDB.endTransaction();
		return false;
	}

	/**
	 * ニックネームの登録
	 * @param userId ユーザーID
	 * @param nickName
	 * @return 成功時：false、失敗時：true
	 * @throws SQLException
	 */
	public boolean updateNickNameOfUserInfo(int userId, String nickName)
	{
		try
		{
			this.mDB.beginTransaction();
			String sql = "UPDATE user_info SET nickname = ? WHERE user_id = ?";
			SQLiteStatement statement = this.mDB.compileStatement( sql );
			statement.bindString( 1, nickName );
			statement.bindLong( 2, userId );
			// The nickname is bound as a parameter, so quotes inside it need no escaping.
			if ( statement.executeUpdateDelete() == -1 )
			{
				throw new SQLException();
			}
			this.mDB.setTransactionSuccessful();
		}
		catch ( SQLException e )
		{
			this.mDB.endTransaction();
			this.close();
			throw new SQLException( "ニックネーム更新時、予期せぬエラーが発生しました", e );
		}
		this.mDB.endTransaction();
		return false;
	}

	/**
	 * 地域情報の更新
	 * @param userId ユーザーID
	 * @param area 地域ID
	 * @return 成功時：false、失敗時：true
	 * @throws SQLException
	 */
	public boolean updateAreaOfUserInfo(int userId, int area)
	{
		try
		{
			this.mDB.beginTransaction();
			String sql = "UPDATE user_info SET area = ? WHERE user_id = ?";
			SQLiteStatement statement = this.mDB.compileStatement( sql );
			statement.bindLong(1, area);
			statement.bindLong( 2, userId );
			if ( statement.executeUpdateDelete() == -1 )
			{
				throw new SQLException();
			}
			this.mDB.setTransactionSuccessful();
		}
		catch ( SQLException e )
		{
			this.mDB.endTransaction();
			this.close();
			throw new SQLException( "ニックネーム更新時、予期せぬエラーが発生しました", e );
		}
		this.mDB.endTransaction();
		return false;
	}

	/**
	 * UUIDの更新
	 * @param userId ユーザーID
	 * @param uuid UUID
	 * @return 成功時：false、失敗時：true
	 * @throws SQLException
	 */
	public boolean updateUuidOfUserInfo(int userId, String uuid)
	{
		try
		{
			this.mDB.beginTransaction();
			String sql = "UPDATE user_info SET uuid = ? WHERE user_id = ?";
			SQLiteStatement statement = this.mDB.compileStatement( sql );
			statement.bindString( 1, uuid );
			statement.bindLong( 2, userId );
			if ( statement.executeUpdateDelete() == -1 )
			{
				throw new SQLException();
			}
			this.mDB.setTransactionSuccessful();
		}
		catch ( SQLException e )
		{
			this.mDB.endTransaction();
			this.close();
			throw new SQLException( "UUID更新時、予期せぬエラーが発生しました", e );
		}
		this.mDB.endTransaction();
		return false;
	}

	/**
	 * ユーザー情報テーブルのUUIDのカラム追加
	 * @return 成功時：false、失敗時：true
	 * @throws SQLException
	 */
	public boolean alterUuidOfUserInfo()
			throws SQLException
	{
		try
		{
			// ADD COLUMN appends uuid as the last column, which is why selectUserInfo reads it at
			// position 5. Running this a second time fails because the column already exists, and
			// the database is then closed.
			String sql = "ALTER TABLE user_info ADD COLUMN uuid TEXT DEFAULT ''";
			this.mDB.execSQL( sql );
			return false;
		}
		catch ( SQLException e )
		{
			this.close();
			throw new SQLException( "ユーザー情報テーブルにカラム追加時に、予期せぬエラーが発生しました", e );
		}
	}

	/**
	 * ユーザー情報テーブルのエリアのカラム追加
	 * @return 成功時：false、失敗時：true
	 * @throws SQLException
	 */
	public boolean alterAreaOfUserInfo()
			throws SQLException
	{
		try
		{
			// With INTEGER affinity, the text default '1' is stored as integer 1. This column
			// becomes position 6 only if it is added after uuid.
			String sql = "ALTER TABLE user_info ADD COLUMN area INTEGER DEFAULT '1'";
			this.mDB.execSQL( sql );
			return false;
		}
		catch ( SQLException e )
		{
			this.close();
			throw new SQLException( "ユーザー情報テーブルにカラム追加時に、予期せぬエラーが発生しました", e );
		}
	}

	/**
	 * キャラクター情報の取得
	 * @return キャラクター情報
	 * @throws SQLException
	 */
	public List<LocalCharaInfo> selectCharacterInfo()
			throws SQLException
	{
		// Position 0 is the character id and position 1 is its tap count.
		String sql = "SELECT * FROM chara_info";
		Cursor cursor = null;
		List<LocalCharaInfo> listCharaInfo = new ArrayList<LocalCharaInfo>();
		LocalCharaInfo charaInfo = null;
		try
		{
			cursor = this.mDB.rawQuery( sql, null );
			while ( cursor.moveToNext() )
			{
				charaInfo = new LocalCharaInfo();
				charaInfo.mLocalCharaId = cursor.getInt( 0 );
				charaInfo.mLocalCharaCountTap = cursor.getInt( 1 );
				listCharaInfo.add( charaInfo );
			}
			cursor.close();
			return listCharaInfo;
		}
		catch ( SQLException e )
		{
			this.close();
			throw new SQLException( "キャラクター情報取得時、予期せぬエラーが発生しました", e );
		}
	}

	/**
	 * キャラクターIDからキャラクター情報の取得
	 * @param charaId キャラクターID
	 * @return キャラクター情報
	 * @throws SQLException
	 */
	public List<LocalCharaInfo> selectCharacterInfoWithCharaId(int charaId)
			throws SQLException
	{
		String sql = "SELECT * FROM chara_info WHERE chara_id = ?";
		// rawQuery accepts only string arguments, so the id is passed as text.
		String[] param = {String.valueOf(charaId)};
		Cursor cursor = null;
		List<LocalCharaInfo> listCharaInfo = new ArrayList<LocalCharaInfo>();
		LocalCharaInfo charaInfo = null;
		try
		{
			cursor = this.mDB.rawQuery( sql, param );
			while ( cursor.moveToNext() )
			{
				charaInfo = new LocalCharaInfo();
				charaInfo.mLocalCharaId = cursor.getInt( 0 );
				charaInfo.mLocalCharaCountTap = cursor.getInt( 1 );
				listCharaInfo.add( charaInfo );
			}
			cursor.close();
			return listCharaInfo;
		}
		catch ( SQLException e )
		{
			this.close();
			throw new SQLException( "キャラクター情報取得時、予期せぬエラーが発生しました", e );
		}
	}

	/**
	 * キャラクター情報の登録
	 * @param charaId キャラクターID
	 * @param countTap タップ数
	 * @return 成功時：false、失敗時：true
	 * @throws SQLException
	 */
	public boolean insertCharacterInfo(int charaId, int countTap)
			throws SQLException
	{
		try
		{
			this.mDB.beginTransaction();
			// Two positional values: character id, then tap count.
			String sql = "INSERT INTO chara_info VALUES(?, ?)";
			SQLiteStatement statement = this.mDB.compileStatement( sql );
			statement.bindLong( 1, charaId );
			statement.bindLong( 2, countTap );
			if ( statement.executeInsert() == -1 )
			{
				throw new SQLException();
			}
			this.mDB.setTransactionSuccessful();
		}
		catch ( SQLException e )
		{
			this.mDB.endTransaction();
			this.close();
			throw new SQLException( "キャラクター情報登録時、予期せぬエラーが発生しました", e );
		}
		this.mDB.endTransaction();
		return false;
	}

	/**
	 * タップ数の更新
	 * @param charaId キャラクターID
	 * @param countTap タップ数
	 * @return 成功時：false、失敗時：true
	 */
	public boolean updateCountTapOfCharaInfo(int charaId, int countTap)
	{
		try
		{
			this.mDB.beginTransaction();
			// Replaces the stored count with countTap rather than adding to it.
			String sql = "UPDATE chara_info SET chara_cnt_tap = ? WHERE chara_id = ?";
			SQLiteStatement statement = this.mDB.compileStatement( sql );
			statement.bindLong( 1, countTap );
			statement.bindLong( 2, charaId );
			if ( statement.executeUpdateDelete() == -1 )
			{
				throw new SQLException();
			}
			this.mDB.setTransactionSuccessful();
		}
		catch ( SQLException e )
		{
			this.mDB.endTransaction();
			this.close();
			throw new SQLException( "タップ数更新時、予期せぬエラーが発生しました", e );
		}
		this.mDB.endTransaction();
		return false;
	}

	/**
	 * キャラクター情報の削除
	 * @return 成功時：false、失敗時：true
	 * @throws SQLException
	 */
	public boolean deleteCharaInfo()
			throws SQLException
	{
		try
		{
			// Removes every character row in one statement, without a transaction.
			String sql = "DELETE FROM chara_info";
			SQLiteStatement statement = this.mDB.compileStatement( sql );
			if ( statement.executeUpdateDelete() == -1 )
			{
				throw new SQLException();
			}
			return false;
		}
		catch ( SQLException e )
		{
			this.close();
			throw new SQLException( "キャラクター情報削除時、予期せぬエラーが発生しました", e );
		}
	}

	/**
	 * 課金情報の削除
	 * @return 成功時：false、失敗時：true
	 * @throws SQLException
	 */
	public boolean deletePurchaseInfo()
			throws SQLException
	{
		try
		{
			// Clears all stored purchases, for example before insertPurchaseInfo stores a fresh
			// one.
			String sql = "DELETE FROM purchase_info";
			SQLiteStatement statement = this.mDB.compileStatement( sql );
			if ( statement.executeUpdateDelete() == -1 )
			{
				throw new SQLException();
			}
			return false;
		}
		catch ( SQLException e )
		{
			this.close();
			throw new SQLException( "課金情報削除時、予期せぬエラーが発生しました", e );
		}
	}

	/**
	 * 課金情報の登録
	 * @param userId ユーザーID
	 * @param purchase 購入情報
	 * @return 成功時：false、失敗時：true
	 * @throws SQLException
	 */
	public boolean insertPurchaseInfo(int userId, Purchase purchase)
			throws SQLException
	{
		try
		{
			this.mDB.beginTransaction();
			// Names its eleven columns explicitly, so any other column in purchase_info takes its
			// default value.
			String sql = "INSERT INTO purchase_info(user_id,order_id,package_name,product_id,purchase_time,purchase_state,developer_payload,purchase_token,signature,original_json,item_type) VALUES(?,?,?,?,?,?,?,?,?,?,?)";
			SQLiteStatement statement = this.mDB.compileStatement( sql );
			statement.bindLong( 1, userId );
			// bindString rejects null, so every string getter on purchase must return a non-null
			// value here.
			statement.bindString( 2, purchase.getOrderId() );
			statement.bindString( 3, purchase.getPackageName() );
			statement.bindString( 4, purchase.getSku() );
			// Purchase time and state are bound as integers; all the other fields are bound as
			// text.
			statement.bindLong( 5, purchase.getPurchaseTime() );
			statement.bindLong( 6, purchase.getPurchaseState() );
			statement.bindString( 7, purchase.getDeveloperPayload() );
			statement.bindString( 8, purchase.getToken() );
			statement.bindString( 9, purchase.getSignature() );
			statement.bindString( 10, purchase.getOriginalJson() );
			statement.bindString( 11, purchase.getItemType() );
			if ( statement.executeInsert() == -1 )
			{
				throw new SQLException();
			}
			this.mDB.setTransactionSuccessful();
		}
		catch ( SQLException e )
		{
			this.mDB.endTransaction();
			this.close();
			throw new SQLException( "課金情報登録時、予期せぬエラーが発生しました", e );
		}
		this.mDB.endTransaction();
		return false;
	}

	/**
	 * 課金情報の取得
	 * @return 成功時:{@link Purchase},失敗時:null
	 * @throws SQLException
	 */
	public Purchase selectPurchaseInfo()
			throws SQLException
	{
		String sql = "SELECT * FROM purchase_info";
		Cursor cursor = null;
		List<Purchase> listPurchaseItems = new ArrayList<Purchase>();
		try
		{
			cursor = this.mDB.rawQuery( sql, null );
			while ( cursor.moveToNext() )
			{
				// Builds each Purchase from the strings at positions 10, 9 and 8, in that order,
				// so those positions must hold what the Purchase constructor expects. That
				// constructor can throw JSONException.
				listPurchaseItems.add( new Purchase( cursor.getString( 10 ), cursor.getString( 9 ), cursor.getString( 8 ) ) );
			}
			cursor.close();
		}
		catch ( JSONException e)
		{
			// A parse failure is only logged and the loop stops; the rows collected before it
			// still decide the result.
			Log.e( null, "課金情報のJson解析で、予期せぬエラーが発生しました" );
		}
		catch ( SQLException e )
		{
			this.close();
			throw new SQLException( "課金情報取得時、予期せぬエラーが発生しました", e );
		}
		// Only the first row is returned, even when several exist; with no rows the result is
		// null.
		return listPurchaseItems.size() > 0 ? listPurchaseItems.get(0) : null;
	}

	/**
	 * DBのテーブルのカラムを取得する<br>
	 * @param tableName テーブル名
	 * @return テーブルのカラム<br>
	 * 取得したカラムの List<String>を返す<br>
	 * @throws SQLException
	 */
	public List<String> getTableColumns( String tableName )
			throws SQLException
	{
		// The table name is concatenated into the SQL rather than bound, so it must be a plain
		// table identifier.
		String sql = "SELECT * FROM " + tableName;
		Cursor cursor = null;
		List<String> listTableColumnInfo = null;
		try
		{
			cursor = this.mDB.rawQuery( sql, null );
			if( cursor != null){
				// Column names come from the cursor's metadata, so they are returned even when the
				// table has no rows.
				listTableColumnInfo = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
			}
		}
		catch ( SQLException e )
		{
			// Unlike the other methods, this one leaves the database open when it fails.
			throw new SQLException( "課金情報取得時、予期せぬエラーが発生しました", e );
		}
		finally
		{
			// The cursor is closed on both the success and failure paths.
			if ( cursor != null )
			{
				cursor.close();
			}
		}
		return listTableColumnInfo;
	}

	/**
	 * ユーザー情報と課金情報のユーザーIDを置き換える
	 * @param oldUserID
	 * @param newUserID
     */
	public boolean replaceUserId(int oldUserID, int newUserID) {
		try
		{
			this.mDB.beginTransaction();

			// The same ContentValues is reused for both tables, setting user_id to newUserID.
			ContentValues values = new ContentValues();
			values.put("user_id", newUserID);
			Log.d("renewUserID", "userID  - old : " + oldUserID + ", new : " + newUserID);
			// Example: with old 10 and new 25, every user_info row whose user_id is 10 gets 25,
			// and the number of changed rows is logged.
			int ctUser = mDB.update("user_info", values, "user_id = ?", new String[]{oldUserID+""});
			Log.d("renewUserID", "updated user_info.user_id count : " + ctUser);
			// Done inside the same transaction as the user_info update, so both tables change
			// together or neither does.
			int ctPurchase = mDB.update("purchase_info", values, "user_id = ?", new String[]{oldUserID+""});
			Log.d("renewUserID", "updated purchase_info.user_id count : " + ctPurchase );
			this.mDB.setTransactionSuccessful();
		}
		catch ( SQLException e )
		{
			this.mDB.endTransaction();
			this.close();
			throw new SQLException( "ニックネーム更新時、予期せぬエラーが発生しました", e );
		}
		// Commits both updates; a match count of 0 in either table is still treated as success.
		this.mDB.endTransaction();
		return false;
	}
}
