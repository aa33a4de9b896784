/*
 * Writes expected_payment_table through the RoomDatabase it is given. The constructor builds one
 * insertion adapter and three shared statements with fixed SQL. Each write method acquires its
 * statement, binds the arguments in the SQL's placeholder order, runs it inside a transaction and
 * releases the statement in finally. setTransactionSuccessful is reached only when the statement
 * returns without throwing, so endTransaction rolls back a write that failed.
 */
package com.belnevio.navi.base.storage;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.SharedSQLiteStatement;

public class ExpectedPaymentDao_Impl implements ExpectedPaymentDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfExpectedPayment;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfUpdateFare;

  private final SharedSQLiteStatement __preparedStmtOfUpdateTips;

  public ExpectedPaymentDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfExpectedPayment = new EntityInsertionAdapter<ExpectedPayment>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `expected_payment_table`(`tripId`,`fare`,`extras`,`total`,`tipsAmount`,`tipsPercent`,`tax`,`paymentMethod`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ExpectedPayment value) {
        // Placeholder numbers follow the column list in createQuery, not the field order of
        // ExpectedPayment: total is bound 4th and tax 7th.
        stmt.bindString(1, value.getTripId());
        stmt.bindLong(2, value.getFare());
        stmt.bindLong(3, value.getExtras());
        stmt.bindLong(4, value.getTotal());
        stmt.bindLong(5, value.getTipsAmount());
        stmt.bindLong(6, value.getTipsPercent());
        stmt.bindLong(7, value.getTax());
        // paymentMethod is an Int and is widened to long for binding.
        stmt.bindLong(8, value.getPaymentMethod());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `expected_payment_table`";
      }
    };
    this.__preparedStmtOfUpdateFare = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The tip columns and paymentMethod are left alone, so updateFare and updateTips can be
        // called in either order on the same row without undoing each other.
        return "UPDATE `expected_payment_table` SET `fare` = ?, `extras` = ?, `tax` = ?, `total` = ? WHERE `tripId` = ?";
      }
    };
    this.__preparedStmtOfUpdateTips = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // fare, extras, tax and total are left alone; tripId fills the fourth placeholder.
        return "UPDATE `expected_payment_table` SET `tipsAmount` = ?, `tipsPercent` = ?, `paymentMethod` = ? WHERE `tripId` = ?";
      }
    };
  }

  @Override
  public void insert(ExpectedPayment expectedPayment) {
    // The single insert is wrapped in a transaction, so a throw from the adapter leaves the table
    // unchanged.
    __db.beginTransaction();
    try {
      __insertionAdapterOfExpectedPayment.insert(expectedPayment);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The shared statement is acquired before the transaction and released in finally, so the next
    // call can reuse it whether or not the delete failed.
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

  @Override
  public int updateFare(String tripId, long fare, long extras, long tax, long total) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFare.acquire();
    __db.beginTransaction();
    try {
      _stmt.bindLong(1, fare);
      _stmt.bindLong(2, extras);
      _stmt.bindLong(3, tax);
      _stmt.bindLong(4, total);
      _stmt.bindString(5, tripId);
      // executeUpdateDelete counts the rows that matched: 1 when the trip has a row and 0 when it
      // has none. In that case nothing is inserted.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateFare.release(_stmt);
    }
  }

  @Override
  public int updateTips(String tripId, long tipsAmount, long tipsPercent, int paymentMethod) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateTips.acquire();
    __db.beginTransaction();
    try {
      _stmt.bindLong(1, tipsAmount);
      _stmt.bindLong(2, tipsPercent);
      _stmt.bindLong(3, paymentMethod);
      _stmt.bindString(4, tripId);
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateTips.release(_stmt);
    }
  }
}
