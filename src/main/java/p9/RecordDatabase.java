/*
 * Keeps the app's local SQLite record store for coin rewards, withdrawals, daily check-ins, team
 * members and agent settlements, one table each. onCreate builds the tables for a fresh install,
 * and onUpgrade adds them step by step for older installs. Writers take plain values, and
 * insertWithdraw masks the account and payee name through the static helpers before anything
 * reaches disk. Readers map cursor rows into RewardRecord, WithdrawRecord, TeamMember or string
 * arrays. Each method that opens the database itself also closes it before returning, so callers
 * get detached lists and never hold a cursor.
 */
package p9;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralretec.db.TeamMember;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Extends SQLiteOpenHelper, so the framework calls onCreate on the first open and onUpgrade when
 * the stored version is below DB_VERSION.
 */
public class RecordDatabase extends SQLiteOpenHelper {

    // ==================== 静态工具 ====================

    public static String maskAccount(String account) {
        // Null, empty or blank input yields an empty string; every later rule works on the trimmed
        // value.
        if (account == null || account.trim().isEmpty()) return "";
        String trimmed = account.trim();
        int atIdx = trimmed.indexOf('@');
        if (atIdx > 0) {
            String name = trimmed.substring(0, atIdx);
            String domain = trimmed.substring(atIdx);
            if (name.length() <= 2) return "**" + domain;
            return name.charAt(0) + "***" + name.substring(name.length() - 1) + domain;
        }
        // Exactly 11 digits starting with 1 keep the first three and last four: "12345678901"
        // becomes "123****8901".
        if (trimmed.matches("1\\d{10}")) {
            return trimmed.substring(0, 3) + "****" + trimmed.substring(7);
        }
        // Short values keep the first and last character around three stars: "abcdef" gives
        // "a***f", and a single "x" gives "x***x" because both ends are the same index.
        if (trimmed.length() <= 6) {
            return trimmed.substring(0, 1) + "***" + trimmed.substring(trimmed.length() - 1);
        }
        // Values of 7 or more characters keep three leading and four trailing characters, so at
        // exactly 7 one character is shared: "abcdefg" gives "abc****defg".
        return trimmed.substring(0, 3) + "****" + trimmed.substring(trimmed.length() - 4);
    }

    /**
     * Keeps only the first and last character and collapses the middle, whatever its length, to
     * one star, so "abcd" gives "a*d". Length counts UTF-16 chars, and unlike maskAccount the
     * input is not trimmed.
     */
    public static String maskName(String name) {
        if (name == null || name.isEmpty()) return "";
        int len = name.length();
        // A single character is returned as is, unmasked.
        if (len == 1) return name;
        if (len == 2) return name.charAt(0) + "*";
        return name.charAt(0) + "*" + name.substring(len - 1);
    }

    /**
     * Deletes every row from all five tables but keeps the schema. The next getTeamMembers call
     * finds the team table empty and seeds it again.
     */
    public void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_REWARD, null, null);
        db.delete(TABLE_WITHDRAW, null, null);
        db.delete(TABLE_CHECKIN, null, null);
        db.delete(TABLE_TEAM_MEMBER, null, null);
        db.delete(TABLE_AGENT_SETTLE, null, null);
        db.close();
    }

    // ==================== 表结构 ====================

    private static final String DB_NAME = "record_db";
    /**
     * Raising this makes the framework call onUpgrade with the stored version. onUpgrade then
     * needs a matching oldVersion < n step, and onCreate must build the newest layout directly.
     */
    private static final int DB_VERSION = 5;

    private static final String TABLE_REWARD = "reward_records";
    private static final String COL_ID = "id";
    private static final String COL_SOURCE = "source";
    /**
     * Shared column name: it is INTEGER in the reward and withdraw tables but TEXT in
     * agent_settlements, so settlement amounts travel as strings.
     */
    private static final String COL_AMOUNT = "amount";
    /**
     * Also reused as the time column of agent_settlements.
     */
    private static final String COL_TIME = "time";

    private static final String TABLE_WITHDRAW = "withdraw_records";
    /**
     * insertWithdraw writes the output of maskAccount here, not the raw account.
     */
    private static final String COL_ALIPAY = "alipay_account";
    private static final String COL_STATUS = "status";
    private static final String COL_CREATED = "created_at";
    private static final String COL_PAYEE_NAME = "payee_name";
    private static final String COL_PAYEE_CH = "payee_channel";

    private static final String TABLE_CHECKIN = "check_in_records";
    private static final String COL_DATE = "date";
    private static final String COL_REWARD_COINS = "reward_coins";
    private static final String COL_STREAK_DAYS = "streak_days";

    private static final String TABLE_TEAM_MEMBER = "team_members";
    private static final String COL_MEMBER_ID = "member_id";
    private static final String COL_INVITE_CODE = "invite_code";
    private static final String COL_LEVEL = "level";
    private static final String COL_NAME = "name";
    private static final String COL_BOUND_AT = "bound_at";
    private static final String COL_CONTRIBUTION_COINS = "contribution_coins";

    private static final String TABLE_AGENT_SETTLE = "agent_settlements";
    private static final String COL_TYPE = "type";
    private static final String COL_NOTE = "note";

    public RecordDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install gets the full version-5 schema at once, so no onUpgrade step runs for
        // it. The same DDL text is repeated in onUpgrade and must stay identical there.
        db.execSQL("CREATE TABLE " + TABLE_REWARD + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_SOURCE + " TEXT, "
                + COL_AMOUNT + " INTEGER, "
                + COL_TIME + " TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_WITHDRAW + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_ALIPAY + " TEXT, "
                + COL_AMOUNT + " INTEGER, "
                + COL_STATUS + " TEXT, "
                + COL_CREATED + " TEXT, "
                + COL_PAYEE_NAME + " TEXT, "
                + COL_PAYEE_CH + " TEXT)");
        // date is UNIQUE, so a second check-in with the same date string is rejected by SQLite.
        db.execSQL("CREATE TABLE " + TABLE_CHECKIN + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_DATE + " TEXT UNIQUE, "
                + COL_REWARD_COINS + " INTEGER, "
                + COL_STREAK_DAYS + " INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_TEAM_MEMBER + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_MEMBER_ID + " TEXT, "
                + COL_INVITE_CODE + " TEXT, "
                + COL_LEVEL + " INTEGER, "
                + COL_NAME + " TEXT, "
                + COL_BOUND_AT + " TEXT, "
                + COL_CONTRIBUTION_COINS + " INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_AGENT_SETTLE + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_TYPE + " TEXT, "
                + COL_AMOUNT + " TEXT, "
                + COL_STATUS + " TEXT, "
                + COL_NOTE + " TEXT, "
                + COL_TIME + " TEXT)");
        // Seeds the demo team rows into the table just created, using the database handle passed
        // in by the framework.
        seedDemoMembers(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are cumulative and run in order: a version-1 database passes through every
        // block below, so each block must work on the state the previous ones leave.
        if (oldVersion < 2) {
            db.execSQL("CREATE TABLE " + TABLE_CHECKIN + " ("
                    + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_DATE + " TEXT UNIQUE, "
                    + COL_REWARD_COINS + " INTEGER, "
                    + COL_STREAK_DAYS + " INTEGER)");
        }
        // Drops and recreates both tables, so existing withdrawal and check-in rows are discarded.
        // For a version-1 database this also replaces the check-in table created just above, and
        // the new withdraw table already has the payee columns.
        if (oldVersion < 3) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_WITHDRAW);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHECKIN);
            db.execSQL("CREATE TABLE " + TABLE_WITHDRAW + " ("
                    + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_ALIPAY + " TEXT, "
                    + COL_AMOUNT + " INTEGER, "
                    + COL_STATUS + " TEXT, "
                    + COL_CREATED + " TEXT, "
                    + COL_PAYEE_NAME + " TEXT, "
                    + COL_PAYEE_CH + " TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_CHECKIN + " ("
                    + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_DATE + " TEXT UNIQUE, "
                    + COL_REWARD_COINS + " INTEGER, "
                    + COL_STREAK_DAYS + " INTEGER)");
        }
        // Adds the team and settlement tables and seeds the demo members into the new, empty team
        // table.
        if (oldVersion < 4) {
            db.execSQL("CREATE TABLE " + TABLE_TEAM_MEMBER + " ("
                    + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_MEMBER_ID + " TEXT, "
                    + COL_INVITE_CODE + " TEXT, "
                    + COL_LEVEL + " INTEGER, "
                    + COL_NAME + " TEXT, "
                    + COL_BOUND_AT + " TEXT, "
                    + COL_CONTRIBUTION_COINS + " INTEGER)");
            db.execSQL("CREATE TABLE " + TABLE_AGENT_SETTLE + " ("
                    + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_TYPE + " TEXT, "
                    + COL_AMOUNT + " TEXT, "
                    + COL_STATUS + " TEXT, "
                    + COL_NOTE + " TEXT, "
                    + COL_TIME + " TEXT)");
            seedDemoMembers(db);
        }
        // Each column is checked first because ALTER TABLE ADD COLUMN raises an error when the
        // column already exists, as it does after the version-3 step.
        if (oldVersion < 5) {
            if (!hasColumn(db, TABLE_WITHDRAW, COL_PAYEE_NAME)) {
                db.execSQL("ALTER TABLE " + TABLE_WITHDRAW + " ADD COLUMN " + COL_PAYEE_NAME + " TEXT");
            }
            if (!hasColumn(db, TABLE_WITHDRAW, COL_PAYEE_CH)) {
                db.execSQL("ALTER TABLE " + TABLE_WITHDRAW + " ADD COLUMN " + COL_PAYEE_CH + " TEXT");
            }
        }
    }

    public final boolean hasColumn(SQLiteDatabase db, String table, String columnName) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            int nameIdx = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                if (columnName.equals(cursor.getString(nameIdx))) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return false;
    }

    // ==================== 打卡记录 ====================

    public long insertCheckIn(String date, int rewardCoins, int streakDays) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_DATE, date);
        values.put(COL_REWARD_COINS, rewardCoins);
        values.put(COL_STREAK_DAYS, streakDays);
        // insert returns the new row id, or -1 when the row is rejected, for example by the UNIQUE
        // date.
        long id = db.insert(TABLE_CHECKIN, null, values);
        db.close();
        return id;
    }

    // ==================== 金币奖励记录 ====================

    public long insertReward(String source, int amount, String time) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_SOURCE, source);
        values.put(COL_AMOUNT, amount);
        // time is stored exactly as passed; unlike insertWithdraw, this method generates no
        // timestamp.
        values.put(COL_TIME, time);
        long id = db.insert(TABLE_REWARD, null, values);
        db.close();
        return id;
    }

    // ==================== 提现记录 ====================

    public long insertWithdraw(String alipayAccount, int amount, String status, String payeeName, String payeeChannel) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // Masking happens before the insert, so only the masked form is persisted and later
        // returned by getWithdrawRecords.
        values.put(COL_ALIPAY, maskAccount(alipayAccount));
        values.put(COL_AMOUNT, amount);
        values.put(COL_STATUS, status);
        // A null payee name is turned into "" and so is stored as an empty string.
        values.put(COL_PAYEE_NAME, maskName(payeeName == null ? "" : payeeName));
        // A null or empty channel falls back to the string "alipay".
        values.put(COL_PAYEE_CH, payeeChannel == null || payeeChannel.isEmpty() ? "alipay" : payeeChannel);
        // Creation time is the device's current local time. This fixed-width format makes text
        // order match time order.
        values.put(COL_CREATED, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
        long id = db.insert(TABLE_WITHDRAW, null, values);
        db.close();
        return id;
    }

    /**
     * Overwrites only the status of the row with this id. An unknown id updates nothing and raises
     * no error.
     */
    public void updateWithdrawStatus(long id, String status) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_STATUS, status);
        db.update(TABLE_WITHDRAW, values, COL_ID + " = ?", new String[]{String.valueOf(id)});
        db.close();
    }

    // ==================== 查询 ====================

    public List<RewardRecord> getRewardRecords() {
        List<RewardRecord> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Null columns select every column, and ordering by id descending lists the newest inserts
        // first.
        Cursor cursor = db.query(TABLE_REWARD, null, null, null, null, null, COL_ID + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                RewardRecord r = new RewardRecord();
                r.setId(cursor.getLong(cursor.getColumnIndexOrThrow(COL_ID)));
                r.setSource(cursor.getString(cursor.getColumnIndexOrThrow(COL_SOURCE)));
                r.setAmount(cursor.getInt(cursor.getColumnIndexOrThrow(COL_AMOUNT)));
                r.setTime(cursor.getString(cursor.getColumnIndexOrThrow(COL_TIME)));
                list.add(r);
            }
            cursor.close();
        }
        db.close();
        return list;
    }

    public List<WithdrawRecord> getWithdrawRecords() {
        List<WithdrawRecord> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_WITHDRAW, null, null, null, null, null, COL_ID + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                WithdrawRecord w = new WithdrawRecord();
                w.setId(cursor.getLong(cursor.getColumnIndexOrThrow(COL_ID)));
                w.setAlipayAccount(cursor.getString(cursor.getColumnIndexOrThrow(COL_ALIPAY)));
                w.setAmount(cursor.getInt(cursor.getColumnIndexOrThrow(COL_AMOUNT)));
                w.setStatus(cursor.getString(cursor.getColumnIndexOrThrow(COL_STATUS)));
                w.setCreatedAt(cursor.getString(cursor.getColumnIndexOrThrow(COL_CREATED)));
                // The payee columns are looked up with getColumnIndex, which returns -1 when a
                // column is absent. A table without them then leaves those fields null instead of
                // throwing.
                int pnIdx = cursor.getColumnIndex(COL_PAYEE_NAME);
                if (pnIdx >= 0) w.setPayeeName(cursor.getString(pnIdx));
                int pcIdx = cursor.getColumnIndex(COL_PAYEE_CH);
                if (pcIdx >= 0) w.setPayeeChannel(cursor.getString(pcIdx));
                list.add(w);
            }
            cursor.close();
        }
        db.close();
        return list;
    }

    // ==================== 团队成员与结算（模拟数据）====================

    public List<TeamMember> getTeamMembers() {
        List<TeamMember> list = new ArrayList<>();
        // Opens for writing because an empty table is seeded within this same call.
        SQLiteDatabase db = getWritableDatabase();
        // Sorted by level, then by insertion order within each level.
        Cursor cursor = db.query(TABLE_TEAM_MEMBER, null, null, null, null, null,
                COL_LEVEL + " ASC, " + COL_ID + " ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                TeamMember m = new TeamMember();
                m.setId(cursor.getLong(cursor.getColumnIndexOrThrow(COL_ID)));
                m.setMemberId(cursor.getString(cursor.getColumnIndexOrThrow(COL_MEMBER_ID)));
                m.setInviteCode(cursor.getString(cursor.getColumnIndexOrThrow(COL_INVITE_CODE)));
                m.setLevel(cursor.getInt(cursor.getColumnIndexOrThrow(COL_LEVEL)));
                m.setName(cursor.getString(cursor.getColumnIndexOrThrow(COL_NAME)));
                m.setBoundAt(cursor.getString(cursor.getColumnIndexOrThrow(COL_BOUND_AT)));
                m.setContributionCoins(cursor.getInt(cursor.getColumnIndexOrThrow(COL_CONTRIBUTION_COINS)));
                list.add(m);
            }
            cursor.close();
        }
        // Seeding happens after the rows were read, so a call that finds the table empty still
        // returns an empty list. The demo rows appear from the next call on.
        if (list.isEmpty()) {
            seedDemoMembers(db);
        }
        db.close();
        return list;
    }

    // 每行依次为：time, type, amount, status, note
    public List<String[]> getAgentSettlements() {
        List<String[]> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Newest settlement first. The array order follows the comment above, not the table's
        // column order.
        Cursor cursor = db.query(TABLE_AGENT_SETTLE, null, null, null, null, null, COL_ID + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(new String[]{
                        cursor.getString(cursor.getColumnIndexOrThrow(COL_TIME)),
                        cursor.getString(cursor.getColumnIndexOrThrow(COL_TYPE)),
                        cursor.getString(cursor.getColumnIndexOrThrow(COL_AMOUNT)),
                        cursor.getString(cursor.getColumnIndexOrThrow(COL_STATUS)),
                        cursor.getString(cursor.getColumnIndexOrThrow(COL_NOTE))});
            }
            cursor.close();
        }
        db.close();
        return list;
    }

    /**
     * amount is stored as text, matching the TEXT column of this table.
     */
    public long insertAgentSettlement(String type, String amount, String status, String note, String time) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_TYPE, type);
        values.put(COL_AMOUNT, amount);
        values.put(COL_STATUS, status);
        values.put(COL_NOTE, note);
        values.put(COL_TIME, time);
        long id = db.insert(TABLE_AGENT_SETTLE, null, values);
        db.close();
        return id;
    }

    /**
     * Uses the caller's open database and does not close it, so it can run inside onCreate,
     * onUpgrade and getTeamMembers. It inserts the three demo rows only when COUNT(*) finds the
     * table empty, so repeated calls do not duplicate rows.
     */
    public final void seedDemoMembers(SQLiteDatabase db) {
        // Seeds by default if the count cannot be read.
        boolean need = true;
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_TEAM_MEMBER, null);
        if (c != null) {
            if (c.moveToFirst()) need = c.getInt(0) == 0;
            c.close();
        }
        if (!need) return;
        // All three rows share one bound_at timestamp taken at seeding time.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        // Values go in as bind arguments. Levels run 1 to 3, with contribution coins 12000, 6000
        // and 3000.
        db.execSQL("INSERT INTO " + TABLE_TEAM_MEMBER + " ("
                + COL_MEMBER_ID + "," + COL_INVITE_CODE + "," + COL_LEVEL + "," + COL_NAME + "," + COL_BOUND_AT + "," + COL_CONTRIBUTION_COINS
                + ") VALUES (?,?,?,?,?,?)",
                new Object[]{"demo_device_01", "ML8888", 1, "小王", now, 12000});
        db.execSQL("INSERT INTO " + TABLE_TEAM_MEMBER + " ("
                + COL_MEMBER_ID + "," + COL_INVITE_CODE + "," + COL_LEVEL + "," + COL_NAME + "," + COL_BOUND_AT + "," + COL_CONTRIBUTION_COINS
                + ") VALUES (?,?,?,?,?,?)",
                new Object[]{"demo_device_02", "ML8889", 2, "小张", now, 6000});
        db.execSQL("INSERT INTO " + TABLE_TEAM_MEMBER + " ("
                + COL_MEMBER_ID + "," + COL_INVITE_CODE + "," + COL_LEVEL + "," + COL_NAME + "," + COL_BOUND_AT + "," + COL_CONTRIBUTION_COINS
                + ") VALUES (?,?,?,?,?,?)",
                new Object[]{"demo_device_03", "ML8890", 3, "小李", now, 3000});
    }

}
