/*
 * Wraps one SQLite database through SQLiteOpenHelper and runs selects, inserts, updates and
 * deletes against the single table described by tableDef. Its text supplies the table name, and
 * its items list supplies the column names. Each select builds a statement in the shared sql field
 * and binds values looked up by column name in a condition map. It then copies every cursor row
 * into a HashMap, pairing items by position, so items must list columns in the table's declared
 * order. Most methods open the database, run their statements and close it before returning. The
 * fields sql, where, rows and database are reused by every call, while only some methods are
 * synchronized.
 */
package com.lanroza.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import cn.zalnera.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Table description used by every row-level method; it stays null with the four-argument
     * constructor, so only the schema methods (createTables, createTempSentenceTable,
     * migrateTable, addColumn, tableDefinitionContains) run without it.
     */
    private ValueHolder tableDef;
    /**
     * Replaced with a fresh list by each select, and that same list is returned to the caller.
     */
    private List<Map<String, Object>> rows;
    private String sql = "";
    /**
     * Records whether a WHERE clause has been started, so a later condition joins with AND instead
     * of opening a second WHERE; the delete and update methods reuse it to hold their boolean
     * result.
     */
    private boolean where = false;
    /**
     * Handle from the latest open; closeDatabase closes whatever this field holds, so a method
     * must assign it before calling closeDatabase.
     */
    private SQLiteDatabase database;

    /**
     * Keeps valueHolder as the table description that all row methods read.
     */
    public DatabaseHelper(Context context, String dbname, SQLiteDatabase.CursorFactory factory, int dbversion, ValueHolder valueHolder) {
        super(context, dbname, factory, dbversion);
        this.tableDef = valueHolder;
    }

    /**
     * Leaves tableDef null, so this instance suits only schema work.
     */
    public DatabaseHelper(Context context, String dbname, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, dbname, factory, version);
    }

    /**
     * using two fields combined search data. example: get the first row where f1 = :f1 and f2 = :f2 order by :order desc limit 1
     * @param condition
     * @param f1
     * @param f2
     * @param order
     * @return
     */
    public List<Map<String, Object>> selectByFields(Map<String, Object> condition, String f1, String f2, String order){
        where = false;
        // The handle is closed at the end of this call, after the cursor is closed.
        database = this.getWritableDatabase();
        //建立一个可变化的集合
        rows = new ArrayList<Map<String,Object>>();
        List<String> args = new ArrayList<String>();
        // tableDef.text is spliced in as the table name; only the values that follow are bound as
        // parameters.
        sql = "SELECT * FROM " + tableDef.text;

        // The value is converted with String.valueOf, so a key missing from condition binds the
        // text "null" and matches only a stored "null" string.
        if (! AppUtils.isBlank(f1)) {
            sql = sql + " WHERE " + f1 + "=?";
            args.add(String.valueOf(condition.get(f1)));
            where = true;
        }

        // f2 joins with AND when f1 was added, otherwise it opens the WHERE; for example, blank f1
        // and f2 "lesson_id" give "WHERE lesson_id=?" with one argument.
        if (! AppUtils.isBlank(f2)) {
            if (where) {
                sql = sql + " AND " + f2 + "=?";
            } else {
                sql = sql + " WHERE " + f2 + "=?";
            }
            args.add(String.valueOf(condition.get(f2)));
            where = true;
        }

        // With an order column, at most one row comes back, the one with the greatest value in
        // that column; without it, every matching row is returned.
        if (! AppUtils.isBlank(order)) {
            sql = sql + " ORDER BY " + order + " DESC LIMIT 1 ";
        }

        //向数据库查询返回cursor
        Cursor cursor = database.rawQuery(sql, args.toArray(new String[0]));
        //循环取出所有数据
        while (cursor.moveToNext()) {
            Map<String, Object> row = new HashMap<String, Object>();
            // Cursor column i is stored under items.get(i), and each cell is read as a String, so
            // numeric columns come back as text.
            for (int i = 0; i < tableDef.items.size(); i++) {
                row.put(tableDef.items.get(i), cursor.getString(i));
            }
            rows.add(row);
        }
        cursor.close();
        database.close();
        return rows;
    }
    /**
     * appends a raw comparison expression to a field
     * @param condition
     * @param f
     * @param s
     * @return
     */
    public List<Map<String, Object>> selectComparison(Map<String, Object> condition, String f, String s){
        where = false;

        database = this.getWritableDatabase();
        //建立一个可变化的集合
        rows = new ArrayList<Map<String,Object>>();
        sql = "SELECT * FROM " + tableDef.text;

        // s is appended right after the column name with nothing bound, and the condition map is
        // never read; for example, f "update_time" and s " > 1000" give "WHERE update_time >
        // 1000". A blank f returns the whole table.
        if (! AppUtils.isBlank(f)) {
            sql = sql + " WHERE " + f + s;
            where = true;
        }

        Log.d("DatabaseHelper","SearchDataThan: " + sql);
        //向数据库查询返回cursor
        Cursor cursor = database.rawQuery(sql, null);
        //循环取出所有数据
        while (cursor.moveToNext()) {
            Map<String, Object> row = new HashMap<String, Object>();
            for (int i = 0; i < tableDef.items.size(); i++) {
                row.put(tableDef.items.get(i), cursor.getString(i));
            }
            rows.add(row);
        }
        cursor.close();
        database.close();
        return rows;
    }

    /**
     * field equals the condition value, followed by a raw suffix clause
     * @param condition
     * @param field
     * @param suffix
     * @return
     */
    public List<Map<String, Object>> selectWithSuffix(Map<String, Object> condition, String field, String suffix){
        where = false;

        database = this.getWritableDatabase();
        //建立一个可变化的集合
        rows = new ArrayList<Map<String,Object>>();
        List<String> args = new ArrayList<String>();
        sql = "SELECT * FROM " + tableDef.text;

        if (! AppUtils.isBlank(field)) {
            // suffix follows the placeholder verbatim; for example, field "course_id" and suffix "
            // ORDER BY sort" give "WHERE course_id= ? ORDER BY sort". A blank field drops the
            // suffix as well.
            sql = sql + " WHERE " + field + "= ?" + suffix;
            args.add(String.valueOf(condition.get(field)));
            where = true;
        }

        //向数据库查询返回cursor
        Cursor cursor = database.rawQuery(sql, args.toArray(new String[0]));
        //循环取出所有数据
        while (cursor.moveToNext()) {
            Map<String, Object> row = new HashMap<String, Object>();
            for (int i = 0; i < tableDef.items.size(); i++) {
                row.put(tableDef.items.get(i), cursor.getString(i));
            }
            rows.add(row);
        }
        cursor.close();
        database.close();
        return rows;
    }


    /**
     * using two fields combined search data. example: get data where f1 = :f1 and f2 = :f2
     * @param condition
     * @param f1
     * @param f2
     * @return
     */
    public List<Map<String, Object>> selectTwoFields(Map<String, Object> condition, String f1, String f2){
        where = false;

        database = this.getWritableDatabase();
        //建立一个可变化的集合
        rows = new ArrayList<Map<String,Object>>();
        List<String> args = new ArrayList<String>();
        sql = "SELECT * FROM " + tableDef.text;

        if (! AppUtils.isBlank(f1)) {
            sql = sql + " WHERE " + f1 + "=?";
            args.add(String.valueOf(condition.get(f1)));
            where = true;
        }

        if (! AppUtils.isBlank(f2)) {
            if (where) {
                sql = sql + " AND " + f2 + "=?";
            } else {
                sql = sql + " WHERE " + f2 + "=?";
            }
            args.add(String.valueOf(condition.get(f2)));
            where = true;
        }

        //向数据库查询返回cursor
        Cursor cursor = database.rawQuery(sql, args.toArray(new String[0]));
        //循环取出所有数据
        while (cursor.moveToNext()) {
            Map<String, Object> row = new HashMap<String, Object>();
            for (int i = 0; i < tableDef.items.size(); i++) {
                // In the Contact table, last_time is declared REAL, so it is read with getDouble
                // and stored as a Double. Every other column, and every column of other tables,
                // stays a String.
                if (tableDef.text.equals("Contact") && tableDef.items.get(i).equals("last_time")) {
                    row.put(tableDef.items.get(i), cursor.getDouble(i));
                } else {
                    row.put(tableDef.items.get(i), cursor.getString(i));
                }
            }
            rows.add(row);
        }
        cursor.close();
        database.close();
        return rows;
    }

    /**
     * Pages through rows. f1 is an equality filter and fPhrase a substring filter. asc equal to 1
     * appends DESC, and any other value keeps SQLite's default ascending order.
     */
    public List<Map<String, Object>> selectPage(Map<String, Object> condition, String fPhrase, String f1, String order, int asc, int limit, int offset) {
        where = false;

        database = this.getWritableDatabase();
        //建立一个可变化的集合
        rows = new ArrayList<Map<String,Object>>();
        List<String> args = new ArrayList<String>();
        sql = "SELECT * FROM " + tableDef.text;

        if (! AppUtils.isBlank(f1)) {
            sql = sql + " WHERE " + f1 + "=?";
            args.add(String.valueOf(condition.get(f1)));
            where = true;
        }

        if (! AppUtils.isBlank(fPhrase)) {
            if (where) {
                sql = sql + " AND " + fPhrase + " LIKE ?";
            } else {
                sql = sql + " WHERE " + fPhrase + " LIKE ?";
            }
            // The condition value is wrapped in percent signs for LIKE, which SQLite compares
            // case-insensitively for ASCII letters by default; a missing key becomes "%null%".
            args.add("%" + condition.get(fPhrase) + "%");

            where = true;
        }

        if (! AppUtils.isBlank(order)) {
            sql = sql + " ORDER BY " + order;
            if (asc == 1) {
                sql = sql + " DESC";
            }
        }

        // For example, limit 20 and offset 40 return rows 41 to 60. A limit of zero or less
        // returns every match and ignores offset.
        if (limit > 0) {
            sql = sql + " LIMIT " + limit + " OFFSET " + offset;
        }

        //向数据库查询返回cursor
        Cursor cursor = database.rawQuery(sql, args.toArray(new String[0]));
        //循环取出所有数据
        while (cursor.moveToNext()) {
            Map<String, Object> row = new HashMap<String, Object>();
            for (int i = 0; i < tableDef.items.size(); i++) {
                row.put(tableDef.items.get(i), cursor.getString(i));
            }
            rows.add(row);
        }
        cursor.close();
        database.close();
        return rows;
    }

    /**
     * Like selectPage, but fPhrase is an exact-equality filter instead of LIKE, and there is no
     * paging.
     */
    public synchronized List<Map<String, Object>> selectSearch(Map<String, Object> condition, String fPhrase, String f1, String order, int asc) {
        where = false;

        database = this.getWritableDatabase();
        //建立一个可变化的集合
        rows = new ArrayList<Map<String,Object>>();
        List<String> args = new ArrayList<String>();
        sql = "SELECT * FROM " + tableDef.text;

        if (! AppUtils.isBlank(fPhrase)) {
            sql = sql + " WHERE " + fPhrase + "=?";
            args.add(String.valueOf(condition.get(fPhrase)));
            where = true;
        }

        if (! AppUtils.isBlank(f1)) {
            if (where) {
                sql = sql + " AND " + f1 + "=?";
            } else {
                sql = sql + " WHERE " + f1 + "=?";
            }
            args.add(String.valueOf(condition.get(f1)));

            where = true;
        }

        if (! AppUtils.isBlank(order)) {
            sql = sql + " ORDER BY " + order;
            if (asc == 1) {
                sql = sql + " DESC";
            }
        }

        //向数据库查询返回cursor
        Cursor cursor = database.rawQuery(sql, args.toArray(new String[0]));
        //循环取出所有数据
        while (cursor.moveToNext()) {
            Map<String, Object> row = new HashMap<String, Object>();
            // Unlike selectTwoFields and selectEitherPair, the type is checked per cell, so a REAL
            // value in any table comes back as a Double and everything else as a String.
            for (int i = 0; i < tableDef.items.size(); i++) {
                // a REAL (ms times) as a double: its text form keeps only 6 digits
                row.put(tableDef.items.get(i), cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT ? (Object) cursor.getDouble(i) : cursor.getString(i));
            }
            rows.add(row);
        }
        cursor.close();
        database.close();
        return rows;
    }

    /**
     * select both col f1 and f2 independent in where condition.
     * @param condition
     * @param f1
     * @param f2
     * @param order
     * @param param1
     * @param param2
     * @return
     */
    public synchronized List<Map<String, Object>> selectEitherPair(Map<String, Object> condition, String f1, String f2, String order, String param1, String param2){
        where = false;
        database = this.getWritableDatabase();
        //建立一个可变化的集合
        rows = new ArrayList<Map<String,Object>>();
        List<String> args = new ArrayList<String>();
        sql = "SELECT * FROM " + tableDef.text;

        // Both fields are required; if either is blank, no WHERE is added and the whole table is
        // returned.
        if (! (AppUtils.isBlank(f1) || AppUtils.isBlank(f2)) ) {
            sql = sql + " WHERE (" + f1 + "=? AND " +
                    f2 + "=?) OR (" +
                    f1 + "=? AND " +
                    f2 + "=?)";
            // The arguments go in the order f1, f2, f2, f1 to fill the two swapped groups. For
            // example, from_uid "u1" and to_uid "u2" match messages sent in either direction
            // between the two users.
            args.add(String.valueOf(condition.get(f1)));
            args.add(String.valueOf(condition.get(f2)));
            args.add(String.valueOf(condition.get(f2)));
            args.add(String.valueOf(condition.get(f1)));
            where = true;
        }

        // param1 and param2 are appended as raw words after ORDER BY, for example "timeline",
        // "DESC", "LIMIT 20"; both are ignored when order is blank.
        if (!AppUtils.isBlank(order)){
            sql = sql + " ORDER BY " + order;

            //设置排序方式
            if (! AppUtils.isBlank(param1))
                sql = sql + " " + param1;

            if (! AppUtils.isBlank(param2))
                sql = sql + " " + param2;

            where = true;
        }

        Cursor cursor = database.rawQuery(sql, args.toArray(new String[0]));
        //循环取出所有数据
        while (cursor.moveToNext()) {
            Map<String, Object> row = new HashMap<String, Object>();
            for (int i = 0; i < tableDef.items.size(); i++) {
                // In the Message table, timeline is declared REAL and is returned as a Double; all
                // other cells are Strings.
                if (tableDef.text.equals("Message") && tableDef.items.get(i).equals("timeline")) {
                    row.put(tableDef.items.get(i), cursor.getDouble(i));
                } else {
                    row.put(tableDef.items.get(i), cursor.getString(i));
                }
            }
            rows.add(row);
        }
        cursor.close();
        database.close();
        return rows;
    }

    /**
     * 闭合数据库
     */
    protected synchronized void closeDatabase() {
        // Throws NullPointerException if no method has yet assigned the database field.
        database.close();
    }

    /**
     * Left empty, so a new database has no tables until createTables is called explicitly.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * Left empty, so raising the version changes nothing; schema changes go through addColumn,
     * checked with tableDefinitionContains, or migrateTable.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * 创建数据库表：课程、课时、句子、单词、通知、备份、消息、联系人
     */
    public synchronized void createTables() {
        // IF NOT EXISTS makes repeat calls harmless, but a table that already exists keeps its old
        // columns even if the statement below lists new ones.
        database = openDatabase();

        //Course table
        sql = "CREATE TABLE IF NOT EXISTS Course\n" +
                "                 (course_id INTEGER UNIQUE DEFAULT 0,\n" +
                "                 category_id INTEGER DEFAULT 0,\n" +
                "                 sort INTEGER DEFAULT 0,\n" +
                "                 lang INTEGER DEFAULT 0,\n" +
                "                 level INTEGER DEFAULT 0,\n" +
                "                 name TEXT NOT NULL,\n" +
                "                 name_alias TEXT NOT NULL,\n" +
                "                 cover TEXT NOT NULL ,\n" +
                "                 cname TEXT NOT NULL,\n" +
                "                 nickname TEXT,\n" +
                "                 remark TEXT,\n" +
                "                 start_time INTEGER NOT NULL, \n" +
                "                 upload INTEGER DEFAULT 0,\n" +
                "                 last_play INTEGER DEFAULT 0,\n" +
                "                 total INTEGER DEFAULT 0,\n" +
                "                 vmode INTEGER DEFAULT 0,\n" +
                "                 paid INTEGER DEFAULT 0,\n" +
                "                 is_vip INTEGER DEFAULT 0,\n" +
                "                 editor INTEGER DEFAULT 0\n" +
                "                 )";
        database.execSQL(sql);

        //Lesson table
        sql = "CREATE TABLE IF NOT EXISTS Lesson \n" +
                "         (lesson_id INTEGER UNIQUE DEFAULT 0, \n" +
                "         course_id INTEGER DEFAULT 0, \n" +
                "         lang INTEGER DEFAULT 0 , \n" +
                "         size INTEGER DEFAULT 0, \n" +
                "         duration TEXT DEFAULT 0,\n" +
                "         showtime INTEGER DEFAULT 0, \n" +
                "         audio TEXT NOT NULL,\n" +
                "         title TEXT NOT NULL,\n" +
                "         upload INTEGER DEFAULT 0, \n" +
                "         break_time INTEGER DEFAULT 0,\n" +
                "         cached INTEGER DEFAULT 0,\n" +
                "          need_backup INTEGER DEFAULT 0,\n" +
                "          locked INTEGER DEFAULT 0,\n" +
                "          synch_time INTEGER DEFAULT 0,\n" +
                "         rate REAL DEFAULT 0,\n" +
                "          guide_audio TEXT NOT NULL,\n" +
                "         guide_text TEXT NOT NULL\n" +
                "         )";
        database.execSQL(sql);

        //Sentence table
        sql = "CREATE VIRTUAL TABLE IF NOT EXISTS Sentence USING fts4 \n" +
                "         (sentence_id INTEGER DEFAULT 0, \n" +
                "         lesson_id TEXT NOT NULL, \n" +
                "         lang INTEGER DEFAULT 0 , \n" +
                "         content TEXT NOT NULL, \n" +
                "         trans_cn TEXT NOT NULL, \n" +
                "         start TEXT NOT NULL,\n" +
                "         end TEXT NOT NULL, \n" +
                "         finished INTEGER DEFAULT 0, \n" +
                "         upload INTEGER DEFAULT 1,\n" +
                "         visible_words TEXT,\n" +
                "         one_words TEXT,\n" +
                "         error_indices TEXT ,\n" +
                "         update_time INTEGER DEFAULT 0 ,\n" +
                "         record_audio INTEGER DEFAULT 0 \n" +
                "         )";
        database.execSQL(sql);

        //Word table
        sql = "CREATE TABLE IF NOT EXISTS Word \n" +
                "         (text TEXT NOT NULL, \n" +
                "         lang INTEGER DEFAULT 0, \n" +
                "         update_time INTEGER DEFAULT 0,\n" +
                "         type INTEGER DEFAULT 0 ,\n" +
                "         upload INTEGER DEFAULT 0 ,\n" +
                "         another TEXT \n" +
                "         )";
        database.execSQL(sql);

        //Notification table
        sql = "CREATE TABLE IF NOT EXISTS Notification \n" +
                "                  (nid INTEGER  DEFAULT 0, \n" +
                "                  content TEXT, \n" +
                "                  obj_id INTEGER DEFAULT 0, \n" +
                "                  obj_type INTEGER DEFAULT 0, \n" +
                "                  obj_title TEXT, \n" +
                "                  obj_desc TEXT , \n" +
                "                  isread INTEGER DEFAULT 0, \n" +
                "                  timeline INTEGER DEFAULT 0 \n" +
                "                  )";
        database.execSQL(sql);

        //Backup table
        sql = "CREATE TABLE IF NOT EXISTS Backup \n" +
                "                   (sentence_id INTEGER UNIQUE DEFAULT 0,\n" +
                "                   lesson_id INTEGER DEFAULT 0, \n" +
                "                   backed INTEGER DEFAULT 0, \n" +
                "                   btime INTEGER DEFAULT 0 \n" +
                "                   )";
        database.execSQL(sql);

        // Message表
        sql = "CREATE TABLE IF NOT EXISTS Message\n" +
                "         (from_uid TEXT NOT NULL,\n" +
                "         to_uid TEXT NOT NULL ,\n" +
                "         thread TEXT ,\n" +
                "         body TEXT, \n" +
                "         media TEXT ,\n" +
                "         state INTEGER DEFAULT 0,\n" +
                "         viewed INTEGER DEFAULT 0,\n" +
                "         timeline REAL DEFAULT 0)";
        // timeline is REAL so that fractional values survive; the select methods read it back with
        // getDouble.
        database.execSQL(sql);

        //Contact表
        sql = "CREATE TABLE IF NOT EXISTS Contact\n" +
                "        (user_id TEXT UNIQUE NOT NULL,\n" +
                "         nickname TEXT ,\n" +
                "         avatar TEXT ,\n" +
                "         unread_count INTEGER DEFAULT 0 ,\n" +
                "         last_text TEXT ,\n" +
                "         last_time REAL DEFAULT 0)";
        // last_time is REAL for the same reason; selectTwoFields reads it as a Double for the
        // Contact table.
        database.execSQL(sql);

        // Closes the handle that openDatabase assigned at the start of the method.
        closeDatabase();
    }

    public void createTempSentenceTable(final String tableName) {
        database = getReadableDatabase();
        // Only the name SentenceTmp builds a statement, with exactly the Sentence columns, so
        // migrateTable's column list and select * line up.
        if ("SentenceTmp".equals(tableName)) {
            //SentenceTmp table
            sql = "CREATE VIRTUAL TABLE IF NOT EXISTS SentenceTmp USING fts4 \n" +
                    "         (sentence_id INTEGER DEFAULT 0, \n" +
                    "         lesson_id TEXT NOT NULL, \n" +
                    "         lang INTEGER DEFAULT 0 , \n" +
                    "         content TEXT NOT NULL, \n" +
                    "         trans_cn TEXT NOT NULL, \n" +
                    "         start TEXT NOT NULL,\n" +
                    "         end TEXT NOT NULL, \n" +
                    "         finished INTEGER DEFAULT 0, \n" +
                    "         upload INTEGER DEFAULT 1,\n" +
                    "         visible_words TEXT,\n" +
                    "         one_words TEXT,\n" +
                    "         error_indices TEXT ,\n" +
                    "         update_time INTEGER DEFAULT 0 ,\n" +
                    "         record_audio INTEGER DEFAULT 0 \n" +
                    "         )";
        }

        // sql is checked after the optional assignment, so for any other tableName it still holds
        // whatever text the previous call on this helper left there.
        if (!AppUtils.isBlank(sql))
            database.execSQL(sql);
        database.close();
    }

    /**
     * 将目标表的数据迁移回源表
     * @param srcTable
     * @param destTable
     */
    public void migrateTable(final String srcTable, final String destTable) {
        // With srcTable Sentence and destTable SentenceTmp, Sentence's rows are copied into
        // SentenceTmp, Sentence is dropped, and SentenceTmp is renamed to Sentence. The data then
        // lives in a table with destTable's schema under srcTable's name.
        database = this.getWritableDatabase();
        try {
            // All three statements commit together. Any exception skips setTransactionSuccessful,
            // so endTransaction rolls everything back and both tables stay as they were.
            database.beginTransaction();
            // 从源表replace into到目标表
            database.execSQL("replace into " + destTable + " (sentence_id,lesson_id,lang,content,trans_cn,start,end,finished," +
                    "upload,visible_words,one_words,error_indices,update_time,record_audio) select * from " + srcTable);
            // 删除源表
            database.execSQL("drop table " + srcTable);
            // 目标表重命名为源表
            database.execSQL("alter table " + destTable + " rename to " + srcTable);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // The exception is only printed, and the caller gets no signal that the migration did
            // not happen.
            e.printStackTrace();
        } finally {
            // The transaction must end before the handle is closed.
            database.endTransaction();
            database.close();
        }
    }

    /**
     * 添加字段: 默认位于表字段的末尾
     * @param table
     * @param column
     * @param type
     * @param constraint
     * @param defaultVal
     */
    public void addColumn(final String table, final String column, final String type, final String constraint, final String defaultVal) {
        database = this.getWritableDatabase();
        // Parts are joined by single spaces, and defaultVal is inserted as raw text. For example,
        // table "Lesson", column "rate2", type "REAL", constraint "" and defaultVal "DEFAULT 0"
        // give "alter table Lesson add column rate2 REAL  DEFAULT 0". Adding an existing column
        // makes execSQL throw.
        sql = "alter table " + table + " add column " + column + " " + type + " " + constraint + " " + defaultVal;
        database.execSQL(sql);
        database.close();
    }

    /**
     * Returns true when the stored CREATE statement for tableName contains keyword as plain text,
     * and false when the table does not exist. A substring test means "rate" also matches a column
     * named "separate".
     */
    public boolean tableDefinitionContains(final String tableName, final String keyword) {
        database = this.getWritableDatabase();
        String table = null;
        // This local sql shadows the field, so the shared sql text is left untouched.
        String sql = "select sql from sqlite_master where type = 'table' and name = ?";
        Cursor c = database.rawQuery(sql, new String[]{String.valueOf(tableName)});
        try {
            if (c != null && c.moveToFirst()) {
                // Virtual tables such as Sentence are also recorded with type 'table', so this
                // also covers them.
                table = c.getString(c.getColumnIndex("sql"));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        database.close();
        return (table != null && table.contains(keyword));
    }

    /**
     * 向数据库插入行
     *
     * @param values
     */
    public synchronized void insertRow(Map<String, Object> values) {
        database = openDatabase();

        ContentValues contentValues = new ContentValues();

        // Only keys listed in items are copied, skipping values that AppUtils.equalsNullSafe
        // reports equal to null. Each value is stored via toString, and column affinity turns text
        // such as "5" back into a number for INTEGER and REAL columns.
        for (int i = 0; i < tableDef.items.size(); i++) {
            if (values.containsKey(tableDef.items.get(i)) && !AppUtils.equalsNullSafe(values.get(tableDef.items.get(i)), null))
                contentValues.put(tableDef.items.get(i), values.get(tableDef.items.get(i)).toString());
        }

        database.insert(tableDef.text, null, contentValues);
        Log.e("add", "成功！");
        closeDatabase();
    }

    /**
     * 按条件删除行
     *
     * @param condition 删除的条件
     * @param field     条件的字段
     * @return
     */
    public boolean deleteRow(Map<String, Object> condition, String field) {
        where = false;

        database = this.getWritableDatabase();
        // 返回0 表示没有数据删除
        // 返回值为被删除的行数
        int i = database.delete(tableDef.text, field + "=?", new String[]{condition.get(field).toString()});

        where = (i == 1) ? true : false;
        // Returns true only when exactly one row was removed; zero rows and several rows both give
        // false.
        database.close();
        return where;
    }

    /**
     * delete msg by 'or' condition, regardless of whether f1 is 'sender' or 'acceptor'
     * @param condition
     * @param f1
     * @param f2
     * @return
     */
    public boolean deleteEitherPair(Map<String, Object> condition, String f1, String f2){
        where = false;
        database = this.getWritableDatabase();

        // Uses the same swapped pairing as selectEitherPair, so both directions between two ids
        // are removed. Both keys must be present in condition, and the result is true when any row
        // is deleted.
        int i = database.delete(tableDef.text, "(" + f1 + "=? and " + f2 + "=? ) " +
                "or (" + f1 + "=? and " + f2 + "=?)",
                new String[]{condition.get(f1).toString(), condition.get(f2).toString(),
                        condition.get(f2).toString(), condition.get(f1).toString()});

        where = (i > 0) ? true : false;
        database.close();
        return where;
    }

    /**
     * 更新行数据
     */
    public synchronized boolean updateRow(Map<String, Object> values, String field) {
        database = openDatabase();

        int i = 0;
        ContentValues contentValues = new ContentValues();

        // Built the same way as in insertRow, so the match field, if listed in items, is also
        // written back with its own value. If nothing qualifies, update throws
        // IllegalArgumentException for empty values.
        for (int j = 0; j < tableDef.items.size(); j++) {
            if (values.containsKey(tableDef.items.get(j)) && !AppUtils.equalsNullSafe(values.get(tableDef.items.get(j)), null))
                contentValues.put(tableDef.items.get(j), values.get(tableDef.items.get(j)).toString());
        }

        // For example, values {lesson_id: 5, cached: 1} with field "lesson_id" set cached to "1"
        // where lesson_id equals "5". INTEGER affinity makes the text argument match the stored
        // number.
        if (!AppUtils.isBlank(field)) {
            //对数据库行更新
            // 返回0 表示没有数据更新
            i = database.update(tableDef.text, contentValues, field + "=?", new String[]{values.get(field).toString()});
        } else {
            // An empty where clause updates every row in the table.
            i = database.update(tableDef.text, contentValues, "", null);
        }

        where = (i > 0) ? true : false;

        Log.e("table==>", tableDef.text);
        Log.e("values==>", String.valueOf(contentValues));
        if (!AppUtils.isBlank(field)) {
            Log.e("field==>", field);
            Log.e("field1==>", values.get(field).toString());
        }
        closeDatabase();

        return where;
    }

    /**
     * Updates the rows whose field matches values' field, or inserts values as a new row when none
     * matches (update first, since FTS tables such as Sentence have no UNIQUE key).
     */
    public synchronized void upsert(Map<String, Object> values, String field) {
        // Java monitors are reentrant, so the nested synchronized calls run under the lock already
        // held, and no other synchronized method can run between the update and the insert.
        if (!updateRow(values, field)) {
            insertRow(values);
        }
    }

    /**
     * 更新行数据：两个字段按任一顺序匹配 p1、p2
     * @param values
     * @param f1
     * @param f2
     * @return
     */
    public synchronized boolean updatePairRow(Map<String, Object> values, String f1, String f2, String p1, String p2){
        database = openDatabase();

        int i = 0;
        ContentValues contentValues = new ContentValues();

        for (int j = 0; j < tableDef.items.size(); j++) {
            if (values.containsKey(tableDef.items.get(j)) && !AppUtils.equalsNullSafe(values.get(tableDef.items.get(j)), null))
                contentValues.put(tableDef.items.get(j), values.get(tableDef.items.get(j)).toString());
        }

        // p1 and p2 are bound directly instead of being read from values. For example,
        // from_uid/to_uid with "u1" and "u2" update rows in either direction. If either field is
        // blank, every row is updated.
        if (!(AppUtils.isBlank(f1) || AppUtils.isBlank(f2))) {
            i = database.update(tableDef.text, contentValues,
                    "(" + f1 + "=? and " + f2 + "=? ) or (" +
                            f1 + "=? and " + f2 + "=?)",
                    new String[]{p1, p2, p2, p1});
            where = (i > 0);
        } else {
            i = database.update(tableDef.text, contentValues, "", null);
            where = (i > 0);
        }

        Log.e("table==>", tableDef.text);
        Log.e("values==>", String.valueOf(contentValues));

        closeDatabase();

        return where;
    }

    /**
     * 全文搜索, 需要数据库支持fts4语法
     * @param f
     * @param qs1
     * @param qs2
     * @param f1
     * @param s1
     * @return
     */
    public List<Map<String, Object>> searchMatch(String f, String qs1, String qs2, String f1, String s1) {
        where = false;

        database = this.getWritableDatabase();
        //建立一个可变化的集合
        rows = new ArrayList<Map<String,Object>>();
        List<String> args = new ArrayList<String>();
        sql = "SELECT * FROM " + tableDef.text;

        // f must name a column of an FTS table, or the table itself to search all its columns; if
        // f is blank, qs1 and qs2 are ignored.
        if (!AppUtils.isBlank(f)) {
            if (!AppUtils.isBlank(qs1) && !AppUtils.isBlank(qs2)) {
                sql = sql + " WHERE  " + f + " MATCH ?";
                // Both terms are quoted as phrases and joined with OR, and any double quotes
                // inside them become spaces so they cannot close a phrase early. For example, qs1
                // hello world and qs2 bonjour give "hello world" OR "bonjour".
                args.add("\"" + qs1.replace("\"", " ") + "\" OR \"" + qs2.replace("\"", " ") + "\"");
                where = true;
            } else if (! AppUtils.isBlank(qs1)) {
                sql = sql + " WHERE " + f + " MATCH ?";
                // A single term is passed unquoted, so FTS query syntax inside it, such as OR, *
                // or a leading minus, stays active.
                args.add(qs1.replace("\"", " "));
                where = true;
            } else if (! AppUtils.isBlank(qs2)) {
                sql = sql + " WHERE " + f + " MATCH ?";
                args.add(qs2.replace("\"", " "));
                where = true;
            }
        }

        if (! AppUtils.isBlank(f1)) {
            if (where) {
                sql = sql + " AND " + f1 + "=?";
            } else {
                sql = sql + " WHERE " + f1 + "=?";
            }
            // s1 is converted with String.valueOf, so a null s1 binds the text "null".
            args.add(String.valueOf(s1));
            where = true;
        }

        //向数据库查询返回cursor
        Cursor cursor = database.rawQuery(sql, args.toArray(new String[0]));
        //循环取出所有数据
        while (cursor.moveToNext()) {
            Map<String, Object> row = new HashMap<String, Object>();
            for (int i = 0; i < tableDef.items.size(); i++) {
                row.put(tableDef.items.get(i), cursor.getString(i));
            }
            rows.add(row);
        }
        cursor.close();
        database.close();
        return rows;
    }

    /**
     * 打开数据库
     *
     * @return
     */
    public synchronized SQLiteDatabase openDatabase() {
        // Methods that open through here release the handle with closeDatabase after storing it in
        // the database field.
        return this.getWritableDatabase();
    }
}
