/*
 * Opens the app's SQLite database, which holds one delivery table.
 */
package com.torvemex.zmobile3.main.util.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DBHelper(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) :
    SQLiteOpenHelper(context, name, factory, version) {

    // 배송 정보 : MNG_CD 관리번호, REQ_YN 요청 여부
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS DELIVERY_INFO (MNG_CD TEXT PRIMARY KEY, REQ_YN TEXT DEFAULT 'N')")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Upgrading only reruns the create statement, which skips an existing table. A new version
        // therefore keeps the old rows and columns as they are.
        onCreate(db)
    }
}
