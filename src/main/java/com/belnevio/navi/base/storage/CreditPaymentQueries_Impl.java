/*
 * Reads the completed card payments of one trip: binds the id into a one-parameter SELECT and maps
 * each row, by column name, into a CreditPayment with its amount and card details. StorageHelper
 * uses it both to list payments for the status and to tell whether any payment is done.
 */
package com.belnevio.navi.base.storage;

import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class CreditPaymentQueries_Impl implements CreditPaymentQueries {
  private final RoomDatabase __db;

  public CreditPaymentQueries_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public List<CreditPayment> byTrip(String tripId) {
    final String _sql = "SELECT * FROM `credit_payment` WHERE `tripId` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, tripId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfTripId = _cursor.getColumnIndexOrThrow("tripId");
      final int _cursorIndexOfAmount = _cursor.getColumnIndexOrThrow("amount");
      final int _cursorIndexOfLastFourDigits = _cursor.getColumnIndexOrThrow("lastFourDigits");
      final int _cursorIndexOfScheme = _cursor.getColumnIndexOrThrow("scheme");
      final int _cursorIndexOfTransactionId = _cursor.getColumnIndexOrThrow("transactionId");
      final int _cursorIndexOfAuthCode = _cursor.getColumnIndexOrThrow("authCode");
      // The list is sized from the row count; zero rows, as for an unknown trip id, give an empty
      // list, not null.
      final List<CreditPayment> _result = new ArrayList<CreditPayment>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(new CreditPayment(_cursor.getString(_cursorIndexOfTripId), _cursor.getLong(_cursorIndexOfAmount), _cursor.getString(_cursorIndexOfLastFourDigits), _cursor.getString(_cursorIndexOfScheme), _cursor.getString(_cursorIndexOfTransactionId), _cursor.getString(_cursorIndexOfAuthCode)));
      }
      return _result;
    } finally {
      // Closing and releasing in finally returns the pooled query even when getColumnIndexOrThrow
      // throws on a missing column.
      _cursor.close();
      _statement.release();
    }
  }
}
