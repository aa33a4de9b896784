/*
 * Reads one trip's tipsAmount from expected_payment_table through the RoomDatabase it is given.
 * The statement is acquired with one argument slot and bound to tripId, and the cursor and the
 * statement are both released in finally.
 */
package com.belnevio.navi.base.storage;

import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

public class ExpectedPaymentQueries_Impl implements ExpectedPaymentQueries {
  private final RoomDatabase __db;

  public ExpectedPaymentQueries_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public long tipsAmount(String tripId) {
    final String _sql = "SELECT `tipsAmount` FROM `expected_payment_table` WHERE `tripId` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, tripId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        // A trip with no row yields 0, which cannot be told apart from a stored tip of 0.
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
