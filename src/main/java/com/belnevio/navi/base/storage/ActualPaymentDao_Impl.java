/*
 * Writes actual_payment_table through the Room database: insert binds an ActualPayment into a
 * prepared INSERT, and deleteAll empties the table with one shared statement. Each call opens its
 * own transaction, which nests inside a caller's, as in StorageHelper.savePayment and
 * prepareStartTrip.
 */
package com.belnevio.navi.base.storage;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.SharedSQLiteStatement;

public class ActualPaymentDao_Impl implements ActualPaymentDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfActualPayment;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ActualPaymentDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfActualPayment = new EntityInsertionAdapter<ActualPayment>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE resolves a key clash by replacing the old row, so a repeat insert raises no
        // constraint error.
        return "INSERT OR REPLACE INTO `actual_payment_table`(`tripId`,`cashAmount`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ActualPayment value) {
        // Indexes are 1-based and follow the column order of the query: 1 is tripId, 2 is
        // cashAmount.
        stmt.bindString(1, value.getTripId());
        stmt.bindLong(2, value.getCashAmount());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `actual_payment_table`";
      }
    };
  }

  @Override
  public void insert(ActualPayment actualPayment) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfActualPayment.insert(actualPayment);
      // Only a transaction marked successful commits; if insert throws, this is skipped and
      // endTransaction rolls back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }
}
