/*
 * Stores contacts' email addresses in a local SQLite table, one row per pair of address-book entry
 * and email, with the matched user id, a friend flag, an invitation time and edit times.
 * SQLiteOpenHelper creates the table on first open. Every query method then takes a SQLiteDatabase
 * supplied by the caller, so opening, closing and any transaction stay with the caller. Read
 * methods turn cursor rows into arrays, lists, a SparseArray or small holder classes, and return
 * null when nothing matches. Write methods insert rows, stamp the invitation time, change friend
 * state or wipe the table.
 */
package jp.zallalix.WaZapp.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import java.util.ArrayList;

import jp.zallalix.WaZapp.Utils.Utils;

public class EmailsDBOpenHelper extends SQLiteOpenHelper {
    public static final String LOG_CLASS = EmailsDBOpenHelper.class.getSimpleName();

    public static final String DB_NAME = "WAZAPP2_emails";
    /**
     * Passed to SQLiteOpenHelper; a file already at this version is opened without calling
     * onCreate or onUpgrade.
     */
    public static final int DB_VERSION = 1;

    public static final String TABLE_NAME = "emails";

    public Context m_context;

    //コンストラクタ
    public EmailsDBOpenHelper(Context context) {
        // SQLiteOpenHelper defers opening until a readable or writable database is first
        // requested, so no file is touched here.
        super(context, DB_NAME, null, DB_VERSION);
        m_context = context;
    }

    //データベースが作成された時
    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the database file does not exist yet, so the table
        // is built once per fresh database.
        createTable(db);
    }

    //データベースのアップデート時
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    //// テーブルの作成処理を行なう
    private void createTable(SQLiteDatabase db) {
        // テーブルの作成処理
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE " + TABLE_NAME + " (");
        sb.append("id               integer primary key autoincrement not null,");
        sb.append("local_address_id integer not null,");
        sb.append("local_address_name text default null,");
        sb.append("user_id          integer default null,");
        sb.append("email            text not null,");
        sb.append("is_friend        integer default 0,");
        sb.append("invited_at       text default null,");
        sb.append("created_at       text not null,");
        sb.append("updated_at       text not null,");
        // One local_address_id may hold several emails, but the same pair cannot repeat; inserting
        // an existing pair fails, and SQLiteDatabase.insert then returns -1.
        sb.append("UNIQUE(local_address_id, email)");
        sb.append(")");
        sb.append(";");
        db.execSQL(sb.toString());
    }

    // ユーザーIDからEmailを検索
    public String[] getEmailByUserId(SQLiteDatabase db, String user_id){

        String[] result = null;

        // GROUP BY email collapses duplicates, so a user linked to the same address through two
        // address-book entries gets it once.
        String sql =  "SELECT email"
                +" FROM "+TABLE_NAME+" "
                +" WHERE user_id = ?"
                +" GROUP BY email"
                +" ;";

        // user_id is bound as text, but SQLite applies the integer column's affinity to the
        // parameter, so "42" matches a stored 42.
        SQLiteCursor c = (SQLiteCursor) db.rawQuery(sql, new String[]{user_id});

        boolean isEof = c.moveToFirst();
        // isEof is true when the cursor holds at least one row; with no match the method returns
        // null rather than an empty array.
        if(isEof){
            result = new String[c.getCount()];
            // Each pass reads the current row and then advances, so after moveToFirst the loop
            // visits exactly getCount rows; two matches give a two-element array.
            for(int i=0; i<c.getCount(); i++){
                result[i] = c.getString(0);
                c.moveToNext();
            }
            c.close();
            return result;
        }else{
            c.close();
            return result;
        }
    }
    /**
     * Row holder for getInviteData; as a non-static inner class it can only be created through an
     * instance of this helper.
     */
    public class inviteDataReturn{
        public String invited_at;
        public int is_friend;
    }
    /**
     * ids must be a complete SQL condition, because it is pasted after WHERE unchanged rather than
     * bound as parameters.
     */
    public SparseArray<inviteDataReturn> getInviteData(SQLiteDatabase db,String ids){

        SparseArray<inviteDataReturn> items = null;

        // With GROUP BY local_address_id and no aggregate, SQLite takes invited_at and is_friend
        // from one arbitrary row of each group, so an entry with several emails reports the values
        // of just one of them.
        String sql =  "SELECT local_address_id,invited_at,is_friend"
                +" FROM emails"
                +" WHERE "+ids
                +" GROUP BY local_address_id;";

        SQLiteCursor c = (SQLiteCursor) db.rawQuery(sql, null);

        boolean isEof = c.moveToFirst();
        if(isEof){
            items = new SparseArray<inviteDataReturn>();
            for(int i=0; i<c.getCount(); i++){
                inviteDataReturn item = new inviteDataReturn();
                item.invited_at = c.getString(1);
                item.is_friend = c.getInt(2);
                // Keys are the integer local_address_id; the grouping already makes each key
                // appear once, so no put replaces an earlier one.
                items.put(c.getInt(0),item);
                c.moveToNext();
            }
            c.close();
            return items;
        }else{
            c.close();
            return items;
        }
    }
    /**
     * Writes the current time into invited_at of every row with this local_address_id, whatever
     * its email, and returns that time string. If no row has that id, update returns 0 and a new
     * row is inserted with user_id 0, is_friend 0, and invited_at, created_at and updated_at all
     * set to the same stamp.
     */
    public String updateInviteAt(SQLiteDatabase db,String local_address_id,String email){

        String invite_at =  Utils.getCurrentTimestamp();

        String whereClause =  "local_address_id = ?";

        if (whereClause.equals(""))
        {
            invite_at = null;
        }
        else
        {
            // 更新するデータを準備する
            ContentValues cv = new ContentValues();
            cv.put("invited_at",invite_at);

            // データの更新を行う
            int ret = db.update(TABLE_NAME, cv, whereClause, new String[]{local_address_id});

            //updateの結果は、更新した行の数を返す。なので、そこにデータがなければinsertも
            if(ret < 1){
                //insertをしておく
                int user_id = 0;
                int is_friend = 0;
                ContentValues values = new ContentValues();
                values.put("local_address_id",local_address_id);
                values.put("user_id",user_id);
                values.put("email",email);
                values.put("is_friend",is_friend);
                values.put("invited_at",invite_at);
                values.put("created_at",invite_at);
                values.put("updated_at",invite_at);

                // データを挿入する
                db.insert(TABLE_NAME, null, values);
            }

        }
        return invite_at;
    }

    /**
     * Row holder for getEmailNoFriend; every field is read as a string, including the integer
     * columns.
     */
    public  class getEmailNoFriend{
        public String id;
        public String local_address_id;
        public String local_address_name;
        public  String email;
    }
    // ユーザー情報を取得(is_friend = false)
    public ArrayList<getEmailNoFriend> getEmailNoFriend(SQLiteDatabase db){

        ArrayList<getEmailNoFriend> items = null;

        // Ascending id follows insertion order, because id autoincrements.
        String sql =  "SELECT id,local_address_id,local_address_name,email"
                +" FROM emails"
                +" WHERE is_friend = 0"
                +" ORDER BY id ASC;";

        SQLiteCursor c = (SQLiteCursor) db.rawQuery(sql, null);

        boolean isEof = c.moveToFirst();
        if(isEof){
            items = new ArrayList<getEmailNoFriend>();
            for(int i=0; i<c.getCount(); i++){
                getEmailNoFriend item = new getEmailNoFriend();
                item.id = c.getString(0);
                item.local_address_id = c.getString(1);
                item.local_address_name = c.getString(2);
                item.email = c.getString(3);
                items.add(item);
                c.moveToNext();
            }
            c.close();
            return items;
        }else{
            c.close();
            return items;
        }
    }

    public  class getAdressEmailDataReturn{
        public String id;
        public  String local_address_name;
        public  String user_id;
    }
    /**
     * At most one row can match, because of the UNIQUE rule on the pair, so only the first row is
     * read. Returns null when the pair is absent; user_id comes back null when it was never set.
     */
    public getAdressEmailDataReturn getAdressEmailData(SQLiteDatabase db,String local_address_id,String email){

        // SQL文を構築
        String sql = "SELECT id,local_address_name,user_id "
                +" FROM " + TABLE_NAME + " "
                +" WHERE local_address_id = ? AND email = ?;";

        SQLiteCursor c = (SQLiteCursor) db.rawQuery(sql, new String[]{local_address_id, email});

        boolean isEof = c.moveToFirst();
        getAdressEmailDataReturn ret = null;
        if(!isEof){
            c.close();
            return null;
        }
        ret = new getAdressEmailDataReturn();
        ret.id = c.getString(0);
        ret.local_address_name = c.getString(1);
        ret.user_id = c.getString(2);
        c.close();

        return ret;
    }

    /**
     * Sets only the columns whose argument is non-null on the row with this id, so a column cannot
     * be set back to NULL here. At least one argument besides id must be non-null, because
     * SQLiteDatabase.update rejects empty values. Moving a row onto a local_address_id and email
     * pair that already exists breaks the UNIQUE rule, and the update throws. Returns false when
     * no row has that id.
     */
    public boolean updateEmails(SQLiteDatabase db,String id,String local_address_id,String local_address_name,String user_id,String email,String is_friend){

        // 置換条件を設定する
        String whereClause = "id = ?";

        // 更新するデータを準備する(nullの項目は更新しない)
        ContentValues cv = new ContentValues();
        if (local_address_id != null) {
            cv.put("local_address_id", local_address_id);
        }
        if (local_address_name != null){
            cv.put("local_address_name", local_address_name);
        }
        if (user_id != null) {
            cv.put("user_id",user_id);
        }
        if (email != null){
            cv.put("email", email);
        }
        if (is_friend != null){
            cv.put("is_friend",is_friend);
        }

        // データの更新を行う
        int ret = db.update(TABLE_NAME, cv, whereClause, new String[]{id});

        if(ret < 1){
            return false;
        }else {
            return true;
        }
    }

    /**
     * Sets created_at and updated_at to now and returns the new rowid, or -1 when the insert
     * fails, such as for an existing pair or a null email or local_address_id. Omitted optional
     * fields take the column defaults: is_friend 0, the rest null.
     */
    public long insertEmails(SQLiteDatabase db,String local_address_id,String local_address_name,String user_id,String email,String is_friend){

        String now =  Utils.getCurrentTimestamp();

        // 挿入するデータを設定する(nullの項目は設定しない)
        ContentValues values = new ContentValues();
        values.put("local_address_id",local_address_id);

        if (local_address_name != null){
            values.put("local_address_name", local_address_name);
        }
        if (user_id != null) {
            values.put("user_id",user_id);
        }
        values.put("email",email);
        if (is_friend != null){
            values.put("is_friend",is_friend);
        }
        values.put("created_at",now);
        values.put("updated_at",now);

        // データを挿入する
        long id = db.insert(TABLE_NAME, null, values);
        // インサートした行のIDを返す
        return id;
    }

    //条件に一致する既存データのis_friendを0にする
    public boolean updateUnFriendEmails(SQLiteDatabase db,String where, String[] user_ids){
        // 更新するデータを準備する
        ContentValues cv = new ContentValues();
        // where is built by the caller, and its ? marks are filled from user_ids in order; a null
        // where resets every row. Returns true if at least one row changed.
        cv.put("is_friend","0");

        // データの更新を行う
        int ret = db.update(TABLE_NAME, cv, where, user_ids);

        if(ret < 1){
            return false;
        }else {
            return true;
        }
    }

    ///全件削除
    public void allDelete(SQLiteDatabase db){
        // DELETE without WHERE removes every row but keeps the table, and the autoincrement
        // counter in sqlite_sequence is not reset, so new ids continue after the old highest.
        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM ");
        sql.append(TABLE_NAME);

        db.execSQL(sql.toString());   // 列と行を削除
        // VACUUM rebuilds the file and cannot run inside an open transaction, so this method must
        // be called outside one.
        db.execSQL("VACUUM");        // ファイルサイズを詰める(必須では無い)
    }
}
