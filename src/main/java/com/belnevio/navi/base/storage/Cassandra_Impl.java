/*
 * Implements the storage database over ten SQLite tables holding current trip, trip, driver,
 * expected and actual payment, log, cash, credit, gift payment and gift card rows. It builds
 * twenty accessor objects on demand, one per Dao and one per Queries type, and caches each in its
 * own volatile field, guarded by double-checked locking on this instance. createOpenHelper
 * attaches a RoomOpenHelper delegate that creates, drops and checks the tables at schema version
 * 1. createInvalidationTracker watches the same tables and clearAllTables empties them. The table
 * list appears in five places (delete, tracker, create, drop, validate), and all five must be kept
 * in step when a table is added or renamed.
 */
package com.belnevio.navi.base.storage;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Each accessor below returns the same object on every call for the life of this database instance
 * once it has been created. Every slow path locks the one monitor, this.
 */
public class Cassandra_Impl extends Cassandra {
  /**
   * Volatile is what makes the unlocked null check safe: a thread that reads a non-null value
   * outside the lock also sees the fully constructed instance behind it.
   */
  private volatile CurrentTripDao _currentTripDao;

  private volatile TripDao _tripDao;

  private volatile DriverDao _driverDao;

  private volatile ExpectedPaymentDao _expectedPaymentDao;

  private volatile ActualPaymentDao _actualPaymentDao;

  private volatile LogDao _logDao;

  private volatile CashPaymentDao _cashPaymentDao;

  private volatile CreditPaymentDao _creditPaymentDao;

  private volatile GiftPaymentDao _giftPaymentDao;

  private volatile GiftCardDao _giftCardDao;

  /**
   * The Queries accessors have fields separate from the Dao fields, so currentTripDao() and
   * currentTripQueries() hand out two distinct objects even though both are built from this
   * database.
   */
  private volatile CurrentTripQueries _currentTripQueries;

  private volatile TripQueries _tripQueries;

  private volatile DriverQueries _driverQueries;

  private volatile ExpectedPaymentQueries _expectedPaymentQueries;

  private volatile ActualPaymentQueries _actualPaymentQueries;

  private volatile LogQueries _logQueries;

  private volatile CashPaymentQueries _cashPaymentQueries;

  private volatile CreditPaymentQueries _creditPaymentQueries;

  private volatile GiftPaymentQueries _giftPaymentQueries;

  private volatile GiftCardQueries _giftCardQueries;

  @Override
  public CurrentTripDao currentTripDao() {
    // Fast path: once the field is set, callers return without taking the lock at all.
    if (_currentTripDao != null) {
      return _currentTripDao;
    } else {
      // Slow path, taken only while the field is still null; concurrent first callers queue here
      // on this instance.
      synchronized(this) {
        // A second check is needed because another thread may have created the instance between
        // the unlocked check and acquiring the lock; without it two instances could be created and
        // one silently replaced.
        if(_currentTripDao == null) {
          _currentTripDao = new CurrentTripDao_Impl(this);
        }
        return _currentTripDao;
      }
    }
  }

  @Override
  public TripDao tripDao() {
    if (_tripDao != null) {
      return _tripDao;
    } else {
      synchronized(this) {
        if(_tripDao == null) {
          _tripDao = new TripDao_Impl(this);
        }
        return _tripDao;
      }
    }
  }

  @Override
  public DriverDao driverDao() {
    if (_driverDao != null) {
      return _driverDao;
    } else {
      synchronized(this) {
        if(_driverDao == null) {
          _driverDao = new DriverDao_Impl(this);
        }
        return _driverDao;
      }
    }
  }

  /**
   * Deletes every row from all ten tables in one transaction while keeping the tables themselves,
   * then checkpoints the write-ahead log and compacts the file.
   */
  @Override
  public void clearAllTables() {
    // Room's check throws when this is called on the main thread, unless the database was built to
    // allow main-thread queries, because the deletes and the VACUUM can take noticeable time.
    super.assertNotMainThread();
    // The writable database is fetched before the try, so if opening it fails, no transaction is
    // ever begun and the finally block is never reached.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Beginning inside the try guarantees the matching endTransaction in finally runs even if a
      // DELETE throws.
      super.beginTransaction();
      // The delete order carries no constraint meaning: validateMigration expects every table to
      // have an empty foreign-key set, so no table depends on another's rows.
      _db.execSQL("DELETE FROM `current_trip_table`");
      _db.execSQL("DELETE FROM `trip_table`");
      _db.execSQL("DELETE FROM `driver_table`");
      _db.execSQL("DELETE FROM `expected_payment_table`");
      _db.execSQL("DELETE FROM `actual_payment_table`");
      _db.execSQL("DELETE FROM `logs_table`");
      _db.execSQL("DELETE FROM `cash_payment`");
      _db.execSQL("DELETE FROM `credit_payment`");
      _db.execSQL("DELETE FROM `gift_payments`");
      _db.execSQL("DELETE FROM `gift_card`");
      // Reached only if all ten DELETE statements succeed; if any throws, this is skipped and
      // endTransaction rolls back, so every table keeps its rows rather than being partly cleared.
      super.setTransactionSuccessful();
    } finally {
      // Commits when marked successful, otherwise rolls back. Inside an outer transaction this
      // only ends the nested level.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. If the caller had an outer transaction open,
      // the nested endTransaction above leaves it open, so the VACUUM is skipped rather than
      // failing.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * The tracker watches exactly the ten tables created below, so observers are told of changes to
   * any of them; a table missing here would change without notifying observers.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The names must match the CREATE TABLE names character for character; the tracker refers to
    // tables by these strings.
    return new InvalidationTracker(this, "current_trip_table","trip_table","driver_table","expected_payment_table","actual_payment_table","logs_table","cash_payment","credit_payment","gift_payments","gift_card");
  }

  /**
   * Builds the helper that opens the file, wiring in a delegate that creates a fresh schema, drops
   * it, and checks an existing one after a migration.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) declares schema version 1. The first hash passed after the delegate is the same
    // string written into room_master_table by createAllTables, so a later open can match the
    // stored value against the expected one.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // IF NOT EXISTS makes each statement a no-op on an existing table. Every table keyed by a
        // TEXT tripId holds at most one row per trip, so a second insert with the same tripId
        // conflicts.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `current_trip_table` (`tripId` TEXT NOT NULL, `date` INTEGER NOT NULL, PRIMARY KEY(`tripId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `trip_table` (`tripId` TEXT NOT NULL, `status` INTEGER NOT NULL, PRIMARY KEY(`tripId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `driver_table` (`tripId` TEXT NOT NULL, `ref` TEXT NOT NULL, `firstName` TEXT NOT NULL, `lastName` TEXT NOT NULL, `since` TEXT NOT NULL, `imagePath` TEXT NOT NULL, PRIMARY KEY(`tripId`))");
        // All eight amount and setting columns are NOT NULL INTEGERs, so each expected-payment row
        // must carry every value, even when it is zero.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `expected_payment_table` (`tripId` TEXT NOT NULL, `fare` INTEGER NOT NULL, `extras` INTEGER NOT NULL, `total` INTEGER NOT NULL, `tipsAmount` INTEGER NOT NULL, `tipsPercent` INTEGER NOT NULL, `tax` INTEGER NOT NULL, `paymentMethod` INTEGER NOT NULL, PRIMARY KEY(`tripId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `actual_payment_table` (`tripId` TEXT NOT NULL, `cashAmount` INTEGER NOT NULL, PRIMARY KEY(`tripId`))");
        // logs_table is keyed by an AUTOINCREMENT id instead of tripId, so many rows may share one
        // trip. message, tripId, dispatchTripId, stackTrace and imei may be NULL; the other
        // columns may not.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `logs_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `tag` TEXT NOT NULL, `message` TEXT, `timestamp` INTEGER NOT NULL, `tripId` TEXT, `dispatchTripId` TEXT, `stackTrace` TEXT, `source` TEXT NOT NULL, `imei` TEXT, `environment` TEXT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `cash_payment` (`tripId` TEXT NOT NULL, `amount` INTEGER NOT NULL, PRIMARY KEY(`tripId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `credit_payment` (`tripId` TEXT NOT NULL, `amount` INTEGER NOT NULL, `lastFourDigits` TEXT NOT NULL, `scheme` TEXT NOT NULL, `transactionId` TEXT NOT NULL, `authCode` TEXT NOT NULL, PRIMARY KEY(`tripId`))");
        // gift_payments also uses an AUTOINCREMENT id, and tripId is a plain NOT NULL column, so a
        // trip can hold several gift payment rows, unlike gift_card, which holds one per trip.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `gift_payments` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tripId` TEXT NOT NULL, `cardNumber` TEXT NOT NULL, `expirationDate` TEXT NOT NULL, `amount` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `gift_card` (`tripId` TEXT NOT NULL, `type` INTEGER NOT NULL, `cardNumber` TEXT NOT NULL, `isAuthorized` INTEGER NOT NULL, `cardBalance` INTEGER NOT NULL, PRIMARY KEY(`tripId`))");
        // The bookkeeping table is created alongside the data tables. It is not included in
        // clearAllTables, dropAllTables or the invalidation tracker.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row for this id, so running the statement again
        // overwrites the stored hash instead of adding a second row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"41622ccde64a46c4d8e09c59d9898828\")");
      }

      // Drops only the ten data tables, leaving room_master_table in place; IF EXISTS lets it run
      // against a partial schema without failing.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `current_trip_table`");
        _db.execSQL("DROP TABLE IF EXISTS `trip_table`");
        _db.execSQL("DROP TABLE IF EXISTS `driver_table`");
        _db.execSQL("DROP TABLE IF EXISTS `expected_payment_table`");
        _db.execSQL("DROP TABLE IF EXISTS `actual_payment_table`");
        _db.execSQL("DROP TABLE IF EXISTS `logs_table`");
        _db.execSQL("DROP TABLE IF EXISTS `cash_payment`");
        _db.execSQL("DROP TABLE IF EXISTS `credit_payment`");
        _db.execSQL("DROP TABLE IF EXISTS `gift_payments`");
        _db.execSQL("DROP TABLE IF EXISTS `gift_card`");
      }

      // Forwards creation to every registered callback in registration order; mCallbacks is null
      // when none were registered, and the loop is then skipped.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs on every open, whether new or existing, after creation or migration has finished.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored before the tracker is initialised and before callbacks run, so
        // both can reach it through this instance.
        mDatabase = _db;
        // The tracker is set up on the opened database before user callbacks run, so a callback's
        // queries already have change tracking in place.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Rebuilds the expected description of each table and compares it with what TableInfo.read
      // finds in the file; the first table that differs aborts the open with both descriptions in
      // the message.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each Column is name, declared type, not-null flag and primary-key position. For example,
        // ("tripId", "TEXT", true, 1) is a non-null first key column, and ("date", "INTEGER",
        // true, 0) is non-null and outside the key. The map's initial capacity equals the column
        // count.
        final HashMap<String, TableInfo.Column> _columnsCurrentTripTable = new HashMap<String, TableInfo.Column>(2);
        _columnsCurrentTripTable.put("tripId", new TableInfo.Column("tripId", "TEXT", true, 1));
        _columnsCurrentTripTable.put("date", new TableInfo.Column("date", "INTEGER", true, 0));
        // Both sets are empty here and for every table below, describing tables with no foreign
        // keys and no indices.
        final HashSet<TableInfo.ForeignKey> _foreignKeysCurrentTripTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCurrentTripTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCurrentTripTable = new TableInfo("current_trip_table", _columnsCurrentTripTable, _foreignKeysCurrentTripTable, _indicesCurrentTripTable);
        final TableInfo _existingCurrentTripTable = TableInfo.read(_db, "current_trip_table");
        // Any difference in name, columns or keys throws IllegalStateException, so a migration
        // that leaves the schema wrong stops the database from opening instead of running against
        // bad columns.
        if (! _infoCurrentTripTable.equals(_existingCurrentTripTable)) {
          throw new IllegalStateException("Migration didn't properly handle current_trip_table(com.belnevio.navi.base.storage.CurrentTripId).\n"
                  + " Expected:\n" + _infoCurrentTripTable + "\n"
                  + " Found:\n" + _existingCurrentTripTable);
        }
        final HashMap<String, TableInfo.Column> _columnsTripTable = new HashMap<String, TableInfo.Column>(2);
        _columnsTripTable.put("tripId", new TableInfo.Column("tripId", "TEXT", true, 1));
        _columnsTripTable.put("status", new TableInfo.Column("status", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTripTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTripTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTripTable = new TableInfo("trip_table", _columnsTripTable, _foreignKeysTripTable, _indicesTripTable);
        final TableInfo _existingTripTable = TableInfo.read(_db, "trip_table");
        if (! _infoTripTable.equals(_existingTripTable)) {
          throw new IllegalStateException("Migration didn't properly handle trip_table(com.belnevio.navi.base.storage.Trip).\n"
                  + " Expected:\n" + _infoTripTable + "\n"
                  + " Found:\n" + _existingTripTable);
        }
        // Six TEXT columns, all not null, with tripId alone forming the key, as in the CREATE
        // statement for driver_table.
        final HashMap<String, TableInfo.Column> _columnsDriverTable = new HashMap<String, TableInfo.Column>(6);
        _columnsDriverTable.put("tripId", new TableInfo.Column("tripId", "TEXT", true, 1));
        _columnsDriverTable.put("ref", new TableInfo.Column("ref", "TEXT", true, 0));
        _columnsDriverTable.put("firstName", new TableInfo.Column("firstName", "TEXT", true, 0));
        _columnsDriverTable.put("lastName", new TableInfo.Column("lastName", "TEXT", true, 0));
        _columnsDriverTable.put("since", new TableInfo.Column("since", "TEXT", true, 0));
        _columnsDriverTable.put("imagePath", new TableInfo.Column("imagePath", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDriverTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDriverTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDriverTable = new TableInfo("driver_table", _columnsDriverTable, _foreignKeysDriverTable, _indicesDriverTable);
        final TableInfo _existingDriverTable = TableInfo.read(_db, "driver_table");
        if (! _infoDriverTable.equals(_existingDriverTable)) {
          throw new IllegalStateException("Migration didn't properly handle driver_table(com.belnevio.navi.base.storage.Driver).\n"
                  + " Expected:\n" + _infoDriverTable + "\n"
                  + " Found:\n" + _existingDriverTable);
        }
        // Capacity 8 matches the eight columns that follow; tripId is the only key column and the
        // rest have position 0.
        final HashMap<String, TableInfo.Column> _columnsExpectedPaymentTable = new HashMap<String, TableInfo.Column>(8);
        _columnsExpectedPaymentTable.put("tripId", new TableInfo.Column("tripId", "TEXT", true, 1));
        _columnsExpectedPaymentTable.put("fare", new TableInfo.Column("fare", "INTEGER", true, 0));
        _columnsExpectedPaymentTable.put("extras", new TableInfo.Column("extras", "INTEGER", true, 0));
        _columnsExpectedPaymentTable.put("total", new TableInfo.Column("total", "INTEGER", true, 0));
        _columnsExpectedPaymentTable.put("tipsAmount", new TableInfo.Column("tipsAmount", "INTEGER", true, 0));
        _columnsExpectedPaymentTable.put("tipsPercent", new TableInfo.Column("tipsPercent", "INTEGER", true, 0));
        _columnsExpectedPaymentTable.put("tax", new TableInfo.Column("tax", "INTEGER", true, 0));
        _columnsExpectedPaymentTable.put("paymentMethod", new TableInfo.Column("paymentMethod", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysExpectedPaymentTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesExpectedPaymentTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoExpectedPaymentTable = new TableInfo("expected_payment_table", _columnsExpectedPaymentTable, _foreignKeysExpectedPaymentTable, _indicesExpectedPaymentTable);
        final TableInfo _existingExpectedPaymentTable = TableInfo.read(_db, "expected_payment_table");
        if (! _infoExpectedPaymentTable.equals(_existingExpectedPaymentTable)) {
          throw new IllegalStateException("Migration didn't properly handle expected_payment_table(com.belnevio.navi.base.storage.ExpectedPayment).\n"
                  + " Expected:\n" + _infoExpectedPaymentTable + "\n"
                  + " Found:\n" + _existingExpectedPaymentTable);
        }
        final HashMap<String, TableInfo.Column> _columnsActualPaymentTable = new HashMap<String, TableInfo.Column>(2);
        _columnsActualPaymentTable.put("tripId", new TableInfo.Column("tripId", "TEXT", true, 1));
        _columnsActualPaymentTable.put("cashAmount", new TableInfo.Column("cashAmount", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysActualPaymentTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesActualPaymentTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoActualPaymentTable = new TableInfo("actual_payment_table", _columnsActualPaymentTable, _foreignKeysActualPaymentTable, _indicesActualPaymentTable);
        final TableInfo _existingActualPaymentTable = TableInfo.read(_db, "actual_payment_table");
        if (! _infoActualPaymentTable.equals(_existingActualPaymentTable)) {
          throw new IllegalStateException("Migration didn't properly handle actual_payment_table(com.belnevio.navi.base.storage.ActualPayment).\n"
                  + " Expected:\n" + _infoActualPaymentTable + "\n"
                  + " Found:\n" + _existingActualPaymentTable);
        }
        // Not-null flags must mirror the CREATE statement exactly: message, tripId,
        // dispatchTripId, stackTrace and imei are false, and the rest are true.
        final HashMap<String, TableInfo.Column> _columnsLogsTable = new HashMap<String, TableInfo.Column>(11);
        _columnsLogsTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsLogsTable.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
        _columnsLogsTable.put("tag", new TableInfo.Column("tag", "TEXT", true, 0));
        _columnsLogsTable.put("message", new TableInfo.Column("message", "TEXT", false, 0));
        _columnsLogsTable.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0));
        _columnsLogsTable.put("tripId", new TableInfo.Column("tripId", "TEXT", false, 0));
        _columnsLogsTable.put("dispatchTripId", new TableInfo.Column("dispatchTripId", "TEXT", false, 0));
        _columnsLogsTable.put("stackTrace", new TableInfo.Column("stackTrace", "TEXT", false, 0));
        _columnsLogsTable.put("source", new TableInfo.Column("source", "TEXT", true, 0));
        _columnsLogsTable.put("imei", new TableInfo.Column("imei", "TEXT", false, 0));
        _columnsLogsTable.put("environment", new TableInfo.Column("environment", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLogsTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLogsTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLogsTable = new TableInfo("logs_table", _columnsLogsTable, _foreignKeysLogsTable, _indicesLogsTable);
        final TableInfo _existingLogsTable = TableInfo.read(_db, "logs_table");
        if (! _infoLogsTable.equals(_existingLogsTable)) {
          throw new IllegalStateException("Migration didn't properly handle logs_table(com.belnevio.navi.base.storage.Log).\n"
                  + " Expected:\n" + _infoLogsTable + "\n"
                  + " Found:\n" + _existingLogsTable);
        }
        final HashMap<String, TableInfo.Column> _columnsCashPayment = new HashMap<String, TableInfo.Column>(2);
        _columnsCashPayment.put("tripId", new TableInfo.Column("tripId", "TEXT", true, 1));
        _columnsCashPayment.put("amount", new TableInfo.Column("amount", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCashPayment = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCashPayment = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCashPayment = new TableInfo("cash_payment", _columnsCashPayment, _foreignKeysCashPayment, _indicesCashPayment);
        final TableInfo _existingCashPayment = TableInfo.read(_db, "cash_payment");
        if (! _infoCashPayment.equals(_existingCashPayment)) {
          throw new IllegalStateException("Migration didn't properly handle cash_payment(com.belnevio.navi.base.storage.CashPayment).\n"
                  + " Expected:\n" + _infoCashPayment + "\n"
                  + " Found:\n" + _existingCashPayment);
        }
        final HashMap<String, TableInfo.Column> _columnsCreditPayment = new HashMap<String, TableInfo.Column>(6);
        _columnsCreditPayment.put("tripId", new TableInfo.Column("tripId", "TEXT", true, 1));
        _columnsCreditPayment.put("amount", new TableInfo.Column("amount", "INTEGER", true, 0));
        _columnsCreditPayment.put("lastFourDigits", new TableInfo.Column("lastFourDigits", "TEXT", true, 0));
        _columnsCreditPayment.put("scheme", new TableInfo.Column("scheme", "TEXT", true, 0));
        _columnsCreditPayment.put("transactionId", new TableInfo.Column("transactionId", "TEXT", true, 0));
        _columnsCreditPayment.put("authCode", new TableInfo.Column("authCode", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCreditPayment = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCreditPayment = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCreditPayment = new TableInfo("credit_payment", _columnsCreditPayment, _foreignKeysCreditPayment, _indicesCreditPayment);
        final TableInfo _existingCreditPayment = TableInfo.read(_db, "credit_payment");
        if (! _infoCreditPayment.equals(_existingCreditPayment)) {
          throw new IllegalStateException("Migration didn't properly handle credit_payment(com.belnevio.navi.base.storage.CreditPayment).\n"
                  + " Expected:\n" + _infoCreditPayment + "\n"
                  + " Found:\n" + _existingCreditPayment);
        }
        // Here the key column is id at position 1, while tripId has position 0, matching the
        // AUTOINCREMENT schema that lets several rows share one trip.
        final HashMap<String, TableInfo.Column> _columnsGiftPayments = new HashMap<String, TableInfo.Column>(5);
        _columnsGiftPayments.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsGiftPayments.put("tripId", new TableInfo.Column("tripId", "TEXT", true, 0));
        _columnsGiftPayments.put("cardNumber", new TableInfo.Column("cardNumber", "TEXT", true, 0));
        _columnsGiftPayments.put("expirationDate", new TableInfo.Column("expirationDate", "TEXT", true, 0));
        _columnsGiftPayments.put("amount", new TableInfo.Column("amount", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGiftPayments = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGiftPayments = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGiftPayments = new TableInfo("gift_payments", _columnsGiftPayments, _foreignKeysGiftPayments, _indicesGiftPayments);
        final TableInfo _existingGiftPayments = TableInfo.read(_db, "gift_payments");
        if (! _infoGiftPayments.equals(_existingGiftPayments)) {
          throw new IllegalStateException("Migration didn't properly handle gift_payments(com.belnevio.navi.base.storage.GiftPayment).\n"
                  + " Expected:\n" + _infoGiftPayments + "\n"
                  + " Found:\n" + _existingGiftPayments);
        }
        // isAuthorized is stored as an INTEGER column, so whatever the entity holds for it must
        // map to an integer value.
        final HashMap<String, TableInfo.Column> _columnsGiftCard = new HashMap<String, TableInfo.Column>(5);
        _columnsGiftCard.put("tripId", new TableInfo.Column("tripId", "TEXT", true, 1));
        _columnsGiftCard.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
        _columnsGiftCard.put("cardNumber", new TableInfo.Column("cardNumber", "TEXT", true, 0));
        _columnsGiftCard.put("isAuthorized", new TableInfo.Column("isAuthorized", "INTEGER", true, 0));
        _columnsGiftCard.put("cardBalance", new TableInfo.Column("cardBalance", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGiftCard = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGiftCard = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGiftCard = new TableInfo("gift_card", _columnsGiftCard, _foreignKeysGiftCard, _indicesGiftCard);
        final TableInfo _existingGiftCard = TableInfo.read(_db, "gift_card");
        if (! _infoGiftCard.equals(_existingGiftCard)) {
          throw new IllegalStateException("Migration didn't properly handle gift_card(com.belnevio.navi.base.storage.GiftCard).\n"
                  + " Expected:\n" + _infoGiftCard + "\n"
                  + " Found:\n" + _existingGiftCard);
        }
      }
    }, "41622ccde64a46c4d8e09c59d9898828", "64810cba3a44b959f4e7ccd928c1e039");
    // The file name comes from the configuration passed in, and the callback carries the delegate
    // above, so creation, migration checks and onOpen all run through it.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration builds the helper; this does not open the database, which
    // happens on first access through the helper.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Same double-checked pattern as the accessors above: a lock-free read when set, and a locked
   * second check before the one-time creation.
   */
  @Override
  public ExpectedPaymentDao expectedPaymentDao() {
    if (_expectedPaymentDao != null) {
      return _expectedPaymentDao;
    } else {
      synchronized(this) {
        if(_expectedPaymentDao == null) {
          _expectedPaymentDao = new ExpectedPaymentDao_Impl(this);
        }
        return _expectedPaymentDao;
      }
    }
  }

  @Override
  public ActualPaymentDao actualPaymentDao() {
    if (_actualPaymentDao != null) {
      return _actualPaymentDao;
    } else {
      synchronized(this) {
        // The new instance is given this database, and it is assigned to the volatile field before
        // the lock is released, so other threads see it on their next fast-path read.
        if(_actualPaymentDao == null) {
          _actualPaymentDao = new ActualPaymentDao_Impl(this);
        }
        return _actualPaymentDao;
      }
    }
  }

  /**
   * Returns the accessor for log rows. Like the rest, it is built at most once per database
   * instance, even under concurrent first calls.
   */
  @Override
  public LogDao logDao() {
    if (_logDao != null) {
      return _logDao;
    } else {
      synchronized(this) {
        if(_logDao == null) {
          _logDao = new LogDao_Impl(this);
        }
        return _logDao;
      }
    }
  }

  @Override
  public CashPaymentDao cashPaymentDao() {
    if (_cashPaymentDao != null) {
      return _cashPaymentDao;
    } else {
      synchronized(this) {
        if(_cashPaymentDao == null) {
          _cashPaymentDao = new CashPaymentDao_Impl(this);
        }
        return _cashPaymentDao;
      }
    }
  }

  @Override
  public CreditPaymentDao creditPaymentDao() {
    if (_creditPaymentDao != null) {
      return _creditPaymentDao;
    } else {
      synchronized(this) {
        if(_creditPaymentDao == null) {
          _creditPaymentDao = new CreditPaymentDao_Impl(this);
        }
        return _creditPaymentDao;
      }
    }
  }

  /**
   * The gift payment accessor is separate from the gift card one below, matching the two tables:
   * gift_payments has many rows per trip, and gift_card has one.
   */
  @Override
  public GiftPaymentDao giftPaymentDao() {
    if (_giftPaymentDao != null) {
      return _giftPaymentDao;
    } else {
      synchronized(this) {
        if(_giftPaymentDao == null) {
          _giftPaymentDao = new GiftPaymentDao_Impl(this);
        }
        return _giftPaymentDao;
      }
    }
  }

  @Override
  public GiftCardDao giftCardDao() {
    if (_giftCardDao != null) {
      return _giftCardDao;
    } else {
      synchronized(this) {
        if(_giftCardDao == null) {
          _giftCardDao = new GiftCardDao_Impl(this);
        }
        return _giftCardDao;
      }
    }
  }

  /**
   * The Queries accessors repeat the same lazy pattern with their own fields. Creating one takes
   * the shared lock briefly, but later calls never block.
   */
  @Override
  public CurrentTripQueries currentTripQueries() {
    if (_currentTripQueries != null) {
      return _currentTripQueries;
    } else {
      synchronized(this) {
        if(_currentTripQueries == null) {
          _currentTripQueries = new CurrentTripQueries_Impl(this);
        }
        return _currentTripQueries;
      }
    }
  }

  @Override
  public TripQueries tripQueries() {
    if (_tripQueries != null) {
      return _tripQueries;
    } else {
      synchronized(this) {
        if(_tripQueries == null) {
          _tripQueries = new TripQueries_Impl(this);
        }
        return _tripQueries;
      }
    }
  }

  @Override
  public DriverQueries driverQueries() {
    if (_driverQueries != null) {
      return _driverQueries;
    } else {
      synchronized(this) {
        if(_driverQueries == null) {
          _driverQueries = new DriverQueries_Impl(this);
        }
        return _driverQueries;
      }
    }
  }

  @Override
  public ExpectedPaymentQueries expectedPaymentQueries() {
    if (_expectedPaymentQueries != null) {
      return _expectedPaymentQueries;
    } else {
      synchronized(this) {
        if(_expectedPaymentQueries == null) {
          _expectedPaymentQueries = new ExpectedPaymentQueries_Impl(this);
        }
        return _expectedPaymentQueries;
      }
    }
  }

  /**
   * If construction throws, the field stays null and the lock is released, so the next call tries
   * to create the instance again.
   */
  @Override
  public ActualPaymentQueries actualPaymentQueries() {
    if (_actualPaymentQueries != null) {
      return _actualPaymentQueries;
    } else {
      synchronized(this) {
        if(_actualPaymentQueries == null) {
          _actualPaymentQueries = new ActualPaymentQueries_Impl(this);
        }
        return _actualPaymentQueries;
      }
    }
  }

  @Override
  public LogQueries logQueries() {
    if (_logQueries != null) {
      return _logQueries;
    } else {
      synchronized(this) {
        if(_logQueries == null) {
          _logQueries = new LogQueries_Impl(this);
        }
        return _logQueries;
      }
    }
  }

  @Override
  public CashPaymentQueries cashPaymentQueries() {
    if (_cashPaymentQueries != null) {
      return _cashPaymentQueries;
    } else {
      synchronized(this) {
        if(_cashPaymentQueries == null) {
          _cashPaymentQueries = new CashPaymentQueries_Impl(this);
        }
        return _cashPaymentQueries;
      }
    }
  }

  @Override
  public CreditPaymentQueries creditPaymentQueries() {
    if (_creditPaymentQueries != null) {
      return _creditPaymentQueries;
    } else {
      synchronized(this) {
        if(_creditPaymentQueries == null) {
          _creditPaymentQueries = new CreditPaymentQueries_Impl(this);
        }
        return _creditPaymentQueries;
      }
    }
  }

  @Override
  public GiftPaymentQueries giftPaymentQueries() {
    if (_giftPaymentQueries != null) {
      return _giftPaymentQueries;
    } else {
      synchronized(this) {
        if(_giftPaymentQueries == null) {
          _giftPaymentQueries = new GiftPaymentQueries_Impl(this);
        }
        return _giftPaymentQueries;
      }
    }
  }

  /**
   * The last accessor. Like the others, it relies on volatile plus the inner null check; removing
   * either could let two threads each keep a different instance.
   */
  @Override
  public GiftCardQueries giftCardQueries() {
    if (_giftCardQueries != null) {
      return _giftCardQueries;
    } else {
      synchronized(this) {
        if(_giftCardQueries == null) {
          _giftCardQueries = new GiftCardQueries_Impl(this);
        }
        return _giftCardQueries;
      }
    }
  }
}
