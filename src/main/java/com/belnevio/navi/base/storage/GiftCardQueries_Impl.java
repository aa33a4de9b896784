/*
 * Reads a trip's isAuthorized flag from gift_card through the RoomDatabase it is given, and
 * releases the cursor and the statement in finally.
 */
package com.belnevio.navi.base.storage;

import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

public class GiftCardQueries_Impl implements GiftCardQueries {
  private final RoomDatabase __db;

  public GiftCardQueries_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public boolean isAuthorized(String tripId) {
    final String _sql = "SELECT `isAuthorized` FROM `gift_card` WHERE `tripId` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, tripId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final boolean _result;
      if (_cursor.moveToFirst()) {
        // The column is read as an integer. Any nonzero value, such as 1, counts as authorized and
        // 0 does not. A missing row also gives false.
        _result = _cursor.getInt(0) != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
