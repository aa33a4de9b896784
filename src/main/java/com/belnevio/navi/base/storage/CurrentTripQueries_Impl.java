/*
 * Answers CurrentTripQueries by querying the RoomDatabase it is given, and releases both the
 * cursor and the acquired statement in finally, even when reading throws.
 */
package com.belnevio.navi.base.storage;

import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

public class CurrentTripQueries_Impl implements CurrentTripQueries {
  private final RoomDatabase __db;

  public CurrentTripQueries_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public String currentTripId() {
    // The newest date wins: with rows dated 100 and 200, the tripId of the 200 row is returned,
    // and an empty table gives null.
    final String _sql = "SELECT `tripId` FROM `current_trip_table` ORDER BY `date` DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final String _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
