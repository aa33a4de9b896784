/*
 * Lists one trip's completed cash payments, mapping each matched row to a CashPayment;
 * StorageHelper reads it for the payment status and to test for completed payments.
 */
package com.belnevio.navi.base.storage;

import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class CashPaymentQueries_Impl implements CashPaymentQueries {
  private final RoomDatabase __db;

  public CashPaymentQueries_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public List<CashPayment> byTrip(String tripId) {
    final String _sql = "SELECT * FROM `cash_payment` WHERE `tripId` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // The trip id is bound as a parameter, not spliced into the SQL; an id matching no row gives
    // an empty list rather than null.
    _statement.bindString(1, tripId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfTripId = _cursor.getColumnIndexOrThrow("tripId");
      final int _cursorIndexOfAmount = _cursor.getColumnIndexOrThrow("amount");
      final List<CashPayment> _result = new ArrayList<CashPayment>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(new CashPayment(_cursor.getString(_cursorIndexOfTripId), _cursor.getLong(_cursorIndexOfAmount)));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
