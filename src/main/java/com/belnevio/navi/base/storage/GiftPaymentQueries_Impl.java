/*
 * Lists a trip's gift payments from gift_payments through the RoomDatabase it is given. It binds
 * tripId, maps each cursor row to a GiftPayment, and releases the cursor and the statement in
 * finally.
 */
package com.belnevio.navi.base.storage;

import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class GiftPaymentQueries_Impl implements GiftPaymentQueries {
  private final RoomDatabase __db;

  public GiftPaymentQueries_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public List<GiftPayment> byTrip(String tripId) {
    // ORDER BY id returns the payments in id order, so the list keeps the same order between
    // calls.
    final String _sql = "SELECT * FROM `gift_payments` WHERE `tripId` = ? ORDER BY `id`";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, tripId);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Columns are looked up by name because SELECT * fixes no position. A missing column makes
      // getColumnIndexOrThrow throw IllegalArgumentException.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTripId = _cursor.getColumnIndexOrThrow("tripId");
      final int _cursorIndexOfCardNumber = _cursor.getColumnIndexOrThrow("cardNumber");
      final int _cursorIndexOfExpirationDate = _cursor.getColumnIndexOrThrow("expirationDate");
      final int _cursorIndexOfAmount = _cursor.getColumnIndexOrThrow("amount");
      // The list is presized to the row count. A trip with no payments gives an empty list, not
      // null.
      final List<GiftPayment> _result = new ArrayList<GiftPayment>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(new GiftPayment(_cursor.getLong(_cursorIndexOfId), _cursor.getString(_cursorIndexOfTripId), _cursor.getString(_cursorIndexOfCardNumber), _cursor.getString(_cursorIndexOfExpirationDate), _cursor.getLong(_cursorIndexOfAmount)));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
