/*
 * Implements LogDao by holding the RoomDatabase it is given; it runs no statement.
 */
package com.belnevio.navi.base.storage;

import android.arch.persistence.room.RoomDatabase;

public class LogDao_Impl implements LogDao {
  private final RoomDatabase __db;

  public LogDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }
}
