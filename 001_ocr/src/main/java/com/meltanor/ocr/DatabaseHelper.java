/*
 * Stores transaction records (account id, token, task type) in a single SQLite table.
 * SQLiteOpenHelper creates the table at version 1, and an upgrade drops it and creates it again,
 * which loses any stored rows. Rows are added one at a time, read all at once, and removed by id.
 */
package com.meltanor.ocr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) { super(context, "RFTSDK", null, 1); }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + "transactions" + "(" + "id" + " INTEGER PRIMARY KEY," + "account_id" + " TEXT," + "token" + " TEXT," + "task_type" + " TEXT" + ")");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + "transactions");
        onCreate(db);
    }

    void insertTransaction(TransactionInfo transactionInfo) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("account_id", transactionInfo.getAccountId());
        values.put("token", transactionInfo.getToken());
        values.put("task_type",transactionInfo.getTaskType());
        // The id column is left out so that SQLite assigns it as the integer primary key.
        db.insert("transactions", null, values);
        db.close();
    }

    public List<TransactionInfo> getTransactions() {
        List<TransactionInfo> transactionInfoList = new ArrayList<TransactionInfo>();
        String selectQuery = "SELECT  * FROM transactions";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // An empty table gives an empty list.
        if (cursor.moveToFirst()) {
            do {
                TransactionInfo transactionInfo = new TransactionInfo();
                // SELECT * returns the columns in table order, so index 0 is id, then account_id,
                // token and task_type; the id comes back as text and is parsed here.
                transactionInfo.setTransactionId(Integer.parseInt(cursor.getString(0)));
                transactionInfo.setAccountId(cursor.getString(1));
                transactionInfo.setToken(cursor.getString(2));
                transactionInfo.setTaskType(cursor.getString(3));
                transactionInfoList.add(transactionInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return transactionInfoList;
    }

    public void deleteTransaction(TransactionInfo transactionInfo) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches on id only, so the object needs the id it was given when read by
        // getTransactions.
        db.delete("transactions", "id" + " = ?", new String[]{String.valueOf(transactionInfo.getTransactionId())});
        db.close();
    }

}
