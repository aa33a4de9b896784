/*
 * Only keeps the Room database for actual_payment_table; it runs no queries.
 */
package com.belnevio.navi.base.storage;

import android.arch.persistence.room.RoomDatabase;

public class ActualPaymentQueries_Impl implements ActualPaymentQueries {
  private final RoomDatabase __db;

  public ActualPaymentQueries_Impl(RoomDatabase __db) {
    this.__db = __db;
  }
}
