/*
 * Implements DriverDao by holding the RoomDatabase it is given; it runs no statement.
 */
package com.belnevio.navi.base.storage;

import android.arch.persistence.room.RoomDatabase;

public class DriverDao_Impl implements DriverDao {
  private final RoomDatabase __db;

  public DriverDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }
}
