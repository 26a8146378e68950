/*
 * Stores and queries theme rows in the dyThemes SQLite table through Room, turning each row into a
 * DyThemeEntity and back. Writes use two reusable adapters, an ignoring insert and a replacing
 * update keyed on _id, plus two shared statements that disable or delete the PlayStore rows of one
 * source. Each write runs inside a begin, mark-successful, end transaction, so a thrown exception
 * leaves the table unchanged. Reads take a pooled RoomSQLiteQuery, bind arguments in placeholder
 * order, run through CoroutinesRoom while the caller suspends, and map cursor columns to entities
 * or to slim projections such as id lists and page indexes. List columns and the theme type pass
 * through DyConverters in both directions, and most reads keep only rows with status = 1, the flag
 * that disableBySource clears.
 */
package com.welrovan.smart.android.dytheme.db.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.welrovan.smart.android.dytheme.db.DyConverters;
import com.welrovan.smart.android.dytheme.db.ThemeType;
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryData;
import com.welrovan.smart.android.dytheme.db.entity.DyColorData;
import com.welrovan.smart.android.dytheme.db.entity.DyRankData;
import com.welrovan.smart.android.dytheme.db.entity.DyTagData;
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity;
import com.welrovan.smart.android.dytheme.db.entity.DyThemePageIndex;
import com.welrovan.smart.android.dytheme.db.entity.DyThemeSearchPageIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Implements every DyThemesDao method against one RoomDatabase. Apart from the adapters and shared
 * statements held in final fields, an instance keeps no state between calls. Concurrent calls
 * therefore share only the database and those reusable statements, whose acquire and release pairs
 * decide when a compiled statement can be handed out again.
 */
@SuppressWarnings("unchecked")
public final class DyThemesDao_Impl implements DyThemesDao {
  /**
   * The database that every adapter, shared statement and query in this class is bound to; all the
   * transactions below begin and end on it, and CoroutinesRoom uses it to pick the context the
   * work runs on.
   */
  private final RoomDatabase __db;

  /**
   * Reusable insert for whole entities with OR IGNORE behaviour, used by insertTheme, insertThemes
   * and insert. It owns the column list and the binding order for all 32 columns, so a new column
   * on the entity needs a change here as well as in the cursor mapping of every full-row read.
   */
  private final EntityInsertionAdapter<DyThemeEntity> __insertionAdapterOfDyThemeEntity;

  /**
   * Reusable replacing update keyed on _id, shared by update and updateTheme; it binds the same 32
   * values as the insert plus the id again for the WHERE clause.
   */
  private final EntityDeletionOrUpdateAdapter<DyThemeEntity> __updateAdapterOfDyThemeEntity;

  /**
   * Cached statement for disableBySource with a single parameter, the source id; kept in a field
   * so its SQL is compiled once and reused across calls.
   */
  private final SharedSQLiteStatement __preparedStmtOfDisableBySource;

  /**
   * Cached statement for deleteOfSource, with the same single source-id parameter and the same
   * reuse rules as the disable statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteOfSource;

  /**
   * Builds both adapters and both shared statements up front. Their SQL is only compiled when a
   * statement is first acquired, so constructing the DAO does not itself touch the database file.
   */
  public DyThemesDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDyThemeEntity = new EntityInsertionAdapter<DyThemeEntity>(__db) {
      @Override
      protected String createQuery() {
        // OR IGNORE makes SQLite skip a row that would break a primary-key or uniqueness
        // constraint instead of raising, so inserting a theme that is already stored leaves the
        // stored row as it was. nullif(?, 0) turns an id of 0 into NULL: an entity built with id 0
        // is written with a NULL _id and the table assigns the key, while an entity with id 42 is
        // written with _id 42 and is ignored if 42 is taken.
        return "INSERT OR IGNORE INTO `dyThemes` (`_id`,`serverId`,`uuid`,`version`,`name`,`packageName`,`creator`,`thumb`,`downloads`,`views`,`likes`,`status`,`screens`,`tags`,`categories`,`colors`,`locality`,`isPro`,`icon`,`promo`,`filePath`,`rating`,`updated_at`,`created_at`,`isTop`,`sourceId`,`minSdk`,`ratio`,`synced`,`local_created_at`,`local_updated_at`,`themeType`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, DyThemeEntity entity) {
        // Parameter indexes follow the column list one for one: 1 is _id, 13 is screens, 22 is
        // rating, 32 is themeType. Adding, removing or reordering a column means changing both the
        // SQL text and every index in this method, or values are stored in the wrong columns
        // without any error when the types happen to be compatible.
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getServerId());
        stmt.bindString(3, entity.getUuid());
        stmt.bindLong(4, entity.getVersion());
        stmt.bindString(5, entity.getName());
        stmt.bindString(6, entity.getPackageName());
        stmt.bindString(7, entity.getCreator());
        stmt.bindString(8, entity.getThumb());
        stmt.bindLong(9, entity.getDownloads());
        stmt.bindLong(10, entity.getViews());
        stmt.bindLong(11, entity.getLikes());
        stmt.bindLong(12, entity.getStatus());
        // screens is bound with bindString and no null test, so saveList has to return a non-null
        // string for this entity; Android's bindString rejects null with an
        // IllegalArgumentException, which would abort the insert and roll back the surrounding
        // transaction.
        final String _tmp = DyConverters.INSTANCE.saveList(entity.getScreens());
        stmt.bindString(13, _tmp);
        final String _tmp_1 = DyConverters.INSTANCE.saveIntList(entity.getTags());
        // tags, categories and colors are the nullable list columns. When saveIntList yields null
        // the parameter becomes SQL NULL, and every reader below checks isNull first so
        // restoreIntList receives null again rather than some converted value.
        if (_tmp_1 == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, _tmp_1);
        }
        final String _tmp_2 = DyConverters.INSTANCE.saveIntList(entity.getCategories());
        if (_tmp_2 == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, _tmp_2);
        }
        final String _tmp_3 = DyConverters.INSTANCE.saveIntList(entity.getColors());
        if (_tmp_3 == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, _tmp_3);
        }
        final String _tmp_4 = DyConverters.INSTANCE.saveList(entity.getLocality());
        stmt.bindString(17, _tmp_4);
        // isPro is read back with getInt, so it is stored as an integer flag rather than as a
        // boolean; bindLong widens the int value without change.
        stmt.bindLong(18, entity.isPro());
        stmt.bindString(19, entity.getIcon());
        stmt.bindString(20, entity.getPromo());
        stmt.bindString(21, entity.getFilePath());
        // rating and ratio are bound as doubles but read back with getFloat into float values, so
        // they round-trip at float precision; 4.5 comes back as exactly 4.5, while a value that
        // only a double can hold would lose its extra digits on the way back.
        stmt.bindDouble(22, entity.getRating());
        stmt.bindLong(23, entity.getUpdatedAt());
        stmt.bindLong(24, entity.getCreatedAt());
        stmt.bindLong(25, entity.isTop());
        stmt.bindLong(26, entity.getSourceId());
        stmt.bindLong(27, entity.getMinSdk());
        stmt.bindDouble(28, entity.getRatio());
        stmt.bindLong(29, entity.getSynced());
        stmt.bindLong(30, entity.getLocalCreatedAt());
        stmt.bindLong(31, entity.getLocalUpdatedAt());
        // themeType is stored as whatever text fromThemeType produces. The PlayStore filters in
        // the shared statements and in several queries compare that text with the literal
        // 'PlayStore' using =, which is case-sensitive in SQLite by default, so the converter's
        // spelling for that type must match the literal exactly.
        final String _tmp_5 = DyConverters.INSTANCE.fromThemeType(entity.getThemeType());
        stmt.bindString(32, _tmp_5);
      }
    };
    this.__updateAdapterOfDyThemeEntity = new EntityDeletionOrUpdateAdapter<DyThemeEntity>(__db) {
      @Override
      protected String createQuery() {
        // UPDATE OR REPLACE changes the row whose _id matches the last parameter. If the new
        // values collided with another row on a uniqueness constraint, SQLite would delete that
        // other row instead of failing the statement. When no row has the given _id, nothing
        // changes and no row is created.
        return "UPDATE OR REPLACE `dyThemes` SET `_id` = ?,`serverId` = ?,`uuid` = ?,`version` = ?,`name` = ?,`packageName` = ?,`creator` = ?,`thumb` = ?,`downloads` = ?,`views` = ?,`likes` = ?,`status` = ?,`screens` = ?,`tags` = ?,`categories` = ?,`colors` = ?,`locality` = ?,`isPro` = ?,`icon` = ?,`promo` = ?,`filePath` = ?,`rating` = ?,`updated_at` = ?,`created_at` = ?,`isTop` = ?,`sourceId` = ?,`minSdk` = ?,`ratio` = ?,`synced` = ?,`local_created_at` = ?,`local_updated_at` = ?,`themeType` = ? WHERE `_id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, DyThemeEntity entity) {
        // Parameters 1 to 32 mirror the insert binding, so _id is set to the value it already has;
        // only parameter 33 chooses which row is touched.
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getServerId());
        stmt.bindString(3, entity.getUuid());
        stmt.bindLong(4, entity.getVersion());
        stmt.bindString(5, entity.getName());
        stmt.bindString(6, entity.getPackageName());
        stmt.bindString(7, entity.getCreator());
        stmt.bindString(8, entity.getThumb());
        stmt.bindLong(9, entity.getDownloads());
        stmt.bindLong(10, entity.getViews());
        stmt.bindLong(11, entity.getLikes());
        stmt.bindLong(12, entity.getStatus());
        final String _tmp = DyConverters.INSTANCE.saveList(entity.getScreens());
        stmt.bindString(13, _tmp);
        final String _tmp_1 = DyConverters.INSTANCE.saveIntList(entity.getTags());
        if (_tmp_1 == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, _tmp_1);
        }
        final String _tmp_2 = DyConverters.INSTANCE.saveIntList(entity.getCategories());
        if (_tmp_2 == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, _tmp_2);
        }
        final String _tmp_3 = DyConverters.INSTANCE.saveIntList(entity.getColors());
        if (_tmp_3 == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, _tmp_3);
        }
        final String _tmp_4 = DyConverters.INSTANCE.saveList(entity.getLocality());
        stmt.bindString(17, _tmp_4);
        stmt.bindLong(18, entity.isPro());
        stmt.bindString(19, entity.getIcon());
        stmt.bindString(20, entity.getPromo());
        stmt.bindString(21, entity.getFilePath());
        stmt.bindDouble(22, entity.getRating());
        stmt.bindLong(23, entity.getUpdatedAt());
        stmt.bindLong(24, entity.getCreatedAt());
        stmt.bindLong(25, entity.isTop());
        stmt.bindLong(26, entity.getSourceId());
        stmt.bindLong(27, entity.getMinSdk());
        stmt.bindDouble(28, entity.getRatio());
        stmt.bindLong(29, entity.getSynced());
        stmt.bindLong(30, entity.getLocalCreatedAt());
        stmt.bindLong(31, entity.getLocalUpdatedAt());
        final String _tmp_5 = DyConverters.INSTANCE.fromThemeType(entity.getThemeType());
        stmt.bindString(32, _tmp_5);
        // The WHERE parameter reuses getId(). The insert adapter never stores 0 as a key because
        // it turns 0 into NULL, so an entity that still carries id 0 matches no row written
        // through that adapter and the update reports 0 changed rows.
        stmt.bindLong(33, entity.getId());
      }
    };
    this.__preparedStmtOfDisableBySource = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets status to 0 instead of deleting, which hides the rows from every query that filters
        // on status = 1 while keeping them for lookups by package, uuid, server id and the counts.
        // Rows of other theme types with the same sourceId are left alone. The leading newlines
        // and spaces are ignored by SQLite.
        final String _query = "\n"
                + "        UPDATE dyThemes \n"
                + "        SET status = 0 \n"
                + "        WHERE sourceId = ? AND themeType = 'PlayStore'\n"
                + "    ";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOfSource = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes the PlayStore rows of one source outright; rows of other theme types that share
        // the sourceId stay in the table, unlike a plain sourceId filter would allow.
        final String _query = "DELETE FROM dyThemes WHERE sourceId=? AND themeType = 'PlayStore'";
        return _query;
      }
    };
  }

  @Override
  public Object insertTheme(final DyThemeEntity entity, final Continuation<? super Long> $completion) {
    // The true flag asks CoroutinesRoom to treat this as transactional write work; the caller
    // suspends until the Callable has inserted the row and returns its new rowid.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // begin, setTransactionSuccessful and end form the commit protocol: only a call that
        // reaches setTransactionSuccessful commits. If the insert throws, that line is skipped,
        // and endTransaction in the finally block rolls the change back, leaving the table as it
        // was before the call.
        __db.beginTransaction();
        try {
          // insertAndReturnId returns the rowid of the new row. Because of OR IGNORE a skipped
          // duplicate does not throw; Android's insert call reports -1 when no row was inserted,
          // so a caller sees -1 for a theme that was already present and a positive key otherwise.
          final Long _result = __insertionAdapterOfDyThemeEntity.insertAndReturnId(entity);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertThemes(final List<DyThemeEntity> entities,
      final Continuation<? super Unit> $completion) {
    // Inserts the whole list inside one transaction, so either all rows that are not ignored are
    // written or, if any insert throws, none are. Duplicates are skipped one at a time by OR
    // IGNORE and do not stop the others; an empty list simply commits without writing anything.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The adapter rebinds one compiled statement for each entity in list order; no keys are
          // returned, so a caller that needs the assigned ids has to use insertTheme or insert one
          // entity at a time.
          __insertionAdapterOfDyThemeEntity.insert(entities);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insert(final DyThemeEntity theme, final Continuation<? super Long> $completion) {
    // Follows the same path as insertTheme: one ignoring insert in its own transaction, resolving
    // to the new rowid, or to -1 when a constraint made SQLite skip the row.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfDyThemeEntity.insertAndReturnId(theme);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object update(final DyThemeEntity theme, final Continuation<? super Integer> $completion) {
    // Resolves to the number of rows the replacing update changed: 1 when a row with that _id
    // exists and 0 when none does, which lets a caller tell a missed update from a real one and
    // fall back to an insert.
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        __db.beginTransaction();
        try {
          // handle binds this one entity, runs the update and returns the changed-row count that
          // the statement reports.
          final int _total = __updateAdapterOfDyThemeEntity.handle(theme);
          __db.setTransactionSuccessful();
          return _total;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateTheme(final DyThemeEntity entity,
      final Continuation<? super Unit> $completion) {
    // Runs the same replacing update as update but resolves to Unit, so a call for an id that is
    // not stored completes without error and without any change; callers that must know whether a
    // row matched use update instead.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfDyThemeEntity.handle(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertOrUpdate(final DyThemeEntity theme,
      final Continuation<? super DyThemeEntity> $completion) {
    // The body lives in the interface's default implementation and calls other methods of this
    // DAO. withTransaction wraps all of those calls in one transaction, so a lookup followed by an
    // insert or an update is committed together, and an exception in any step rolls back every
    // step.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> DyThemesDao.DefaultImpls.insertOrUpdate(DyThemesDao_Impl.this, theme, __cont), $completion);
  }

  @Override
  public Object upsert(final DyThemeEntity entity,
      final Continuation<? super Pair<Integer, Integer>> $completion) {
    // Same wrapping for upsert: the steps of the interface's default implementation run inside a
    // single transaction, and the call resolves to the Pair of integers that implementation
    // computes; what each half of the pair means is decided there.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> DyThemesDao.DefaultImpls.upsert(DyThemesDao_Impl.this, entity, __cont), $completion);
  }

  @Override
  public Object disableBySource(final int sourceId, final Continuation<? super Integer> $completion) {
    // Marks this source's PlayStore themes as disabled and resolves to how many rows the UPDATE
    // touched; a source with no PlayStore rows gives 0.
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // acquire hands out the cached compiled statement when it is free, so repeated calls avoid
        // compiling the SQL again. Every acquire must be paired with a release, which the outer
        // finally block guarantees whatever happens inside.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDisableBySource.acquire();
        int _argIndex = 1;
        // The only placeholder is sourceId. Binding before the transaction starts is fine because
        // binding only sets a value on the statement and reads no table.
        _stmt.bindLong(_argIndex, sourceId);
        try {
          // Even a single UPDATE is wrapped in a transaction here, so it runs under the same begin
          // and end handling as the adapter writes and an exception leaves no partial change
          // behind.
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the count of rows the UPDATE matched, including rows
            // whose status was already 0, since the WHERE clause does not test status. A source
            // with 3 PlayStore rows, one of them already disabled, still reports 3.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Released in the outer finally so the statement goes back for reuse even when the
          // transaction throws; a statement never released would stay marked as in use and later
          // calls would have to build a new one.
          __preparedStmtOfDisableBySource.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteOfSource(final int sourceId, final Continuation<? super Integer> $completion) {
    // Deletes this source's PlayStore rows and resolves to how many were removed, using the same
    // acquire, bind, transaction and release sequence as disableBySource.
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOfSource.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, sourceId);
        try {
          __db.beginTransaction();
          try {
            // The count covers only deleted rows: a source with 4 PlayStore rows and 2 rows of
            // another type yields 4, and the other 2 rows remain in the table.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteOfSource.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getRandomThemes(final Continuation<? super List<DyThemeEntity>> $completion) {
    // Picks up to 10 enabled rows in random order. ORDER BY RANDOM() sorts the whole filtered set
    // before the limit applies, so the work grows with the table, and two calls usually return
    // different sets. With fewer than 10 enabled rows all of them come back, and with none the
    // list is empty.
    final String _sql = "SELECT * from dyThemes WHERE status = 1 ORDER BY RANDOM() LIMIT 10";
    // acquire takes a query object from Room's pool sized for 0 arguments; the object goes back to
    // the pool through release in the finally block, after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal is handed to CoroutinesRoom.execute, which cancels it when the waiting coroutine
    // is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means no transaction: a single SELECT needs none, and the caller suspends until the
    // Callable has built the list.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DyThemeEntity>>() {
      @Override
      public List<DyThemeEntity> call() throws Exception {
        // maybeCopy is false, so the cursor is read directly rather than first copied into memory,
        // and the cursor-level signal argument is null.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name once per query rather than once per row.
          // getColumnIndexOrThrow raises an IllegalArgumentException when the result lacks a
          // column, for example if the table's schema no longer has one of the names the entity
          // expects.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfCreator = CursorUtil.getColumnIndexOrThrow(_cursor, "creator");
          final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "thumb");
          final int _cursorIndexOfDownloads = CursorUtil.getColumnIndexOrThrow(_cursor, "downloads");
          final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
          final int _cursorIndexOfLikes = CursorUtil.getColumnIndexOrThrow(_cursor, "likes");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfScreens = CursorUtil.getColumnIndexOrThrow(_cursor, "screens");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
          final int _cursorIndexOfColors = CursorUtil.getColumnIndexOrThrow(_cursor, "colors");
          final int _cursorIndexOfLocality = CursorUtil.getColumnIndexOrThrow(_cursor, "locality");
          final int _cursorIndexOfIsPro = CursorUtil.getColumnIndexOrThrow(_cursor, "isPro");
          final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
          final int _cursorIndexOfPromo = CursorUtil.getColumnIndexOrThrow(_cursor, "promo");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfIsTop = CursorUtil.getColumnIndexOrThrow(_cursor, "isTop");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfMinSdk = CursorUtil.getColumnIndexOrThrow(_cursor, "minSdk");
          final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
          final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
          final int _cursorIndexOfLocalCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_created_at");
          final int _cursorIndexOfLocalUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_updated_at");
          final int _cursorIndexOfThemeType = CursorUtil.getColumnIndexOrThrow(_cursor, "themeType");
          // Presizing the list with getCount avoids regrowth while rows are added; the count is
          // taken before the loop starts moving the cursor.
          final List<DyThemeEntity> _result = new ArrayList<DyThemeEntity>(_cursor.getCount());
          // The cursor starts before the first row, so an empty result skips the loop and the
          // method returns an empty list, never null.
          while (_cursor.moveToNext()) {
            final DyThemeEntity _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpServerId;
            _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpCreator;
            _tmpCreator = _cursor.getString(_cursorIndexOfCreator);
            final String _tmpThumb;
            _tmpThumb = _cursor.getString(_cursorIndexOfThumb);
            final int _tmpDownloads;
            _tmpDownloads = _cursor.getInt(_cursorIndexOfDownloads);
            final int _tmpViews;
            _tmpViews = _cursor.getInt(_cursorIndexOfViews);
            final int _tmpLikes;
            _tmpLikes = _cursor.getInt(_cursorIndexOfLikes);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final List<String> _tmpScreens;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfScreens);
            // screens is read without an isNull test, so a NULL in this column would reach
            // restoreList as null; rows written by this class never hold NULL here because the
            // insert binds a non-null string.
            _tmpScreens = DyConverters.INSTANCE.restoreList(_tmp);
            final List<Integer> _tmpTags;
            final String _tmp_1;
            // The isNull check keeps a NULL tags column as a null string rather than relying on
            // what getString returns for NULL, so restoreIntList receives exactly the null that
            // saveIntList produced when the row was written.
            if (_cursor.isNull(_cursorIndexOfTags)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfTags);
            }
            _tmpTags = DyConverters.INSTANCE.restoreIntList(_tmp_1);
            final List<Integer> _tmpCategories;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCategories)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfCategories);
            }
            _tmpCategories = DyConverters.INSTANCE.restoreIntList(_tmp_2);
            final List<Integer> _tmpColors;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfColors)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfColors);
            }
            _tmpColors = DyConverters.INSTANCE.restoreIntList(_tmp_3);
            final List<String> _tmpLocality;
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfLocality);
            _tmpLocality = DyConverters.INSTANCE.restoreList(_tmp_4);
            final int _tmpIsPro;
            _tmpIsPro = _cursor.getInt(_cursorIndexOfIsPro);
            final String _tmpIcon;
            _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
            final String _tmpPromo;
            _tmpPromo = _cursor.getString(_cursorIndexOfPromo);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final float _tmpRating;
            // rating comes back as a float through getFloat, the counterpart of the bindDouble
            // used when the row was written.
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final int _tmpIsTop;
            // isTop is an integer flag like isPro; none of the queries in this class filter or
            // order by it, so it only travels inside the entity.
            _tmpIsTop = _cursor.getInt(_cursorIndexOfIsTop);
            final int _tmpSourceId;
            _tmpSourceId = _cursor.getInt(_cursorIndexOfSourceId);
            final int _tmpMinSdk;
            _tmpMinSdk = _cursor.getInt(_cursorIndexOfMinSdk);
            final float _tmpRatio;
            _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
            final int _tmpSynced;
            _tmpSynced = _cursor.getInt(_cursorIndexOfSynced);
            final long _tmpLocalCreatedAt;
            _tmpLocalCreatedAt = _cursor.getLong(_cursorIndexOfLocalCreatedAt);
            final long _tmpLocalUpdatedAt;
            _tmpLocalUpdatedAt = _cursor.getLong(_cursorIndexOfLocalUpdatedAt);
            final ThemeType _tmpThemeType;
            final String _tmp_5;
            _tmp_5 = _cursor.getString(_cursorIndexOfThemeType);
            // toThemeType maps the stored text back to a ThemeType, the reverse of the
            // fromThemeType call used by both adapters; a row written through those adapters
            // always carries text that converter produced.
            _tmpThemeType = DyConverters.INSTANCE.toThemeType(_tmp_5);
            // Arguments follow the entity constructor's parameter order, which is also the table's
            // column order; swapping two values of the same type, such as downloads and views,
            // would still compile but would silently put each count in the other field.
            _item = new DyThemeEntity(_tmpId,_tmpServerId,_tmpUuid,_tmpVersion,_tmpName,_tmpPackageName,_tmpCreator,_tmpThumb,_tmpDownloads,_tmpViews,_tmpLikes,_tmpStatus,_tmpScreens,_tmpTags,_tmpCategories,_tmpColors,_tmpLocality,_tmpIsPro,_tmpIcon,_tmpPromo,_tmpFilePath,_tmpRating,_tmpUpdatedAt,_tmpCreatedAt,_tmpIsTop,_tmpSourceId,_tmpMinSdk,_tmpRatio,_tmpSynced,_tmpLocalCreatedAt,_tmpLocalUpdatedAt,_tmpThemeType);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed before the query object is released back to the pool; both steps
          // sit in finally, so an exception while mapping a row leaks neither the cursor nor the
          // pooled query.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getAllThemes(final Continuation<? super List<DyThemeEntity>> $completion) {
    // All enabled themes with the newest updated_at first; among rows with the same timestamp the
    // one with fewer downloads comes first. Rows (updated_at 200, downloads 5), (200, 2) and (100,
    // 9) come out in the order downloads 2, 5, then 9.
    final String _sql = "SELECT * from dyThemes WHERE status = 1 ORDER BY updated_at DESC, downloads ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DyThemeEntity>>() {
      @Override
      public List<DyThemeEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfCreator = CursorUtil.getColumnIndexOrThrow(_cursor, "creator");
          final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "thumb");
          final int _cursorIndexOfDownloads = CursorUtil.getColumnIndexOrThrow(_cursor, "downloads");
          final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
          final int _cursorIndexOfLikes = CursorUtil.getColumnIndexOrThrow(_cursor, "likes");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfScreens = CursorUtil.getColumnIndexOrThrow(_cursor, "screens");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
          final int _cursorIndexOfColors = CursorUtil.getColumnIndexOrThrow(_cursor, "colors");
          final int _cursorIndexOfLocality = CursorUtil.getColumnIndexOrThrow(_cursor, "locality");
          final int _cursorIndexOfIsPro = CursorUtil.getColumnIndexOrThrow(_cursor, "isPro");
          final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
          final int _cursorIndexOfPromo = CursorUtil.getColumnIndexOrThrow(_cursor, "promo");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfIsTop = CursorUtil.getColumnIndexOrThrow(_cursor, "isTop");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfMinSdk = CursorUtil.getColumnIndexOrThrow(_cursor, "minSdk");
          final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
          final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
          final int _cursorIndexOfLocalCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_created_at");
          final int _cursorIndexOfLocalUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_updated_at");
          final int _cursorIndexOfThemeType = CursorUtil.getColumnIndexOrThrow(_cursor, "themeType");
          final List<DyThemeEntity> _result = new ArrayList<DyThemeEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DyThemeEntity _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpServerId;
            _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpCreator;
            _tmpCreator = _cursor.getString(_cursorIndexOfCreator);
            final String _tmpThumb;
            _tmpThumb = _cursor.getString(_cursorIndexOfThumb);
            final int _tmpDownloads;
            _tmpDownloads = _cursor.getInt(_cursorIndexOfDownloads);
            final int _tmpViews;
            _tmpViews = _cursor.getInt(_cursorIndexOfViews);
            final int _tmpLikes;
            _tmpLikes = _cursor.getInt(_cursorIndexOfLikes);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final List<String> _tmpScreens;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfScreens);
            _tmpScreens = DyConverters.INSTANCE.restoreList(_tmp);
            final List<Integer> _tmpTags;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfTags)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfTags);
            }
            _tmpTags = DyConverters.INSTANCE.restoreIntList(_tmp_1);
            final List<Integer> _tmpCategories;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCategories)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfCategories);
            }
            _tmpCategories = DyConverters.INSTANCE.restoreIntList(_tmp_2);
            final List<Integer> _tmpColors;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfColors)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfColors);
            }
            _tmpColors = DyConverters.INSTANCE.restoreIntList(_tmp_3);
            final List<String> _tmpLocality;
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfLocality);
            _tmpLocality = DyConverters.INSTANCE.restoreList(_tmp_4);
            final int _tmpIsPro;
            _tmpIsPro = _cursor.getInt(_cursorIndexOfIsPro);
            final String _tmpIcon;
            _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
            final String _tmpPromo;
            _tmpPromo = _cursor.getString(_cursorIndexOfPromo);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final float _tmpRating;
            // updated_at and created_at are read as long, matching the bindLong used when writing,
            // so millisecond-scale values keep every digit.
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final int _tmpIsTop;
            _tmpIsTop = _cursor.getInt(_cursorIndexOfIsTop);
            final int _tmpSourceId;
            // sourceId is read as an int, the same type as the parameter taken by disableBySource,
            // deleteOfSource and getAllPlayThemesBySource.
            _tmpSourceId = _cursor.getInt(_cursorIndexOfSourceId);
            final int _tmpMinSdk;
            _tmpMinSdk = _cursor.getInt(_cursorIndexOfMinSdk);
            final float _tmpRatio;
            _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
            final int _tmpSynced;
            // synced is kept as an int; getLatestThemeTime only looks at rows where it equals 1.
            _tmpSynced = _cursor.getInt(_cursorIndexOfSynced);
            final long _tmpLocalCreatedAt;
            _tmpLocalCreatedAt = _cursor.getLong(_cursorIndexOfLocalCreatedAt);
            final long _tmpLocalUpdatedAt;
            _tmpLocalUpdatedAt = _cursor.getLong(_cursorIndexOfLocalUpdatedAt);
            final ThemeType _tmpThemeType;
            final String _tmp_5;
            _tmp_5 = _cursor.getString(_cursorIndexOfThemeType);
            _tmpThemeType = DyConverters.INSTANCE.toThemeType(_tmp_5);
            _item = new DyThemeEntity(_tmpId,_tmpServerId,_tmpUuid,_tmpVersion,_tmpName,_tmpPackageName,_tmpCreator,_tmpThumb,_tmpDownloads,_tmpViews,_tmpLikes,_tmpStatus,_tmpScreens,_tmpTags,_tmpCategories,_tmpColors,_tmpLocality,_tmpIsPro,_tmpIcon,_tmpPromo,_tmpFilePath,_tmpRating,_tmpUpdatedAt,_tmpCreatedAt,_tmpIsTop,_tmpSourceId,_tmpMinSdk,_tmpRatio,_tmpSynced,_tmpLocalCreatedAt,_tmpLocalUpdatedAt,_tmpThemeType);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getAllPlayThemes(final int limit, final int offset,
      final Continuation<? super List<DyThemeEntity>> $completion) {
    // Pages over enabled PlayStore themes in the same order as getAllThemes. With limit 20 and
    // offset 40 the third page comes back, rows 41 to 60 of that order; an offset past the last
    // row gives an empty list.
    final String _sql = "SELECT * from dyThemes WHERE status = 1 AND themeType ='PlayStore' ORDER BY updated_at DESC, downloads ASC LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // limit is parameter 1 and offset is parameter 2, matching LIMIT ? OFFSET ?. In SQLite a
    // negative limit means no upper bound, so limit -1 returns every row after the offset.
    _statement.bindLong(_argIndex, limit);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DyThemeEntity>>() {
      @Override
      public List<DyThemeEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfCreator = CursorUtil.getColumnIndexOrThrow(_cursor, "creator");
          final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "thumb");
          final int _cursorIndexOfDownloads = CursorUtil.getColumnIndexOrThrow(_cursor, "downloads");
          final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
          final int _cursorIndexOfLikes = CursorUtil.getColumnIndexOrThrow(_cursor, "likes");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfScreens = CursorUtil.getColumnIndexOrThrow(_cursor, "screens");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
          final int _cursorIndexOfColors = CursorUtil.getColumnIndexOrThrow(_cursor, "colors");
          final int _cursorIndexOfLocality = CursorUtil.getColumnIndexOrThrow(_cursor, "locality");
          final int _cursorIndexOfIsPro = CursorUtil.getColumnIndexOrThrow(_cursor, "isPro");
          final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
          final int _cursorIndexOfPromo = CursorUtil.getColumnIndexOrThrow(_cursor, "promo");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfIsTop = CursorUtil.getColumnIndexOrThrow(_cursor, "isTop");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfMinSdk = CursorUtil.getColumnIndexOrThrow(_cursor, "minSdk");
          final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
          final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
          final int _cursorIndexOfLocalCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_created_at");
          final int _cursorIndexOfLocalUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_updated_at");
          final int _cursorIndexOfThemeType = CursorUtil.getColumnIndexOrThrow(_cursor, "themeType");
          final List<DyThemeEntity> _result = new ArrayList<DyThemeEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DyThemeEntity _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpServerId;
            _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpCreator;
            _tmpCreator = _cursor.getString(_cursorIndexOfCreator);
            final String _tmpThumb;
            _tmpThumb = _cursor.getString(_cursorIndexOfThumb);
            final int _tmpDownloads;
            _tmpDownloads = _cursor.getInt(_cursorIndexOfDownloads);
            final int _tmpViews;
            _tmpViews = _cursor.getInt(_cursorIndexOfViews);
            final int _tmpLikes;
            _tmpLikes = _cursor.getInt(_cursorIndexOfLikes);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final List<String> _tmpScreens;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfScreens);
            _tmpScreens = DyConverters.INSTANCE.restoreList(_tmp);
            final List<Integer> _tmpTags;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfTags)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfTags);
            }
            _tmpTags = DyConverters.INSTANCE.restoreIntList(_tmp_1);
            final List<Integer> _tmpCategories;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCategories)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfCategories);
            }
            _tmpCategories = DyConverters.INSTANCE.restoreIntList(_tmp_2);
            final List<Integer> _tmpColors;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfColors)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfColors);
            }
            _tmpColors = DyConverters.INSTANCE.restoreIntList(_tmp_3);
            final List<String> _tmpLocality;
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfLocality);
            _tmpLocality = DyConverters.INSTANCE.restoreList(_tmp_4);
            final int _tmpIsPro;
            _tmpIsPro = _cursor.getInt(_cursorIndexOfIsPro);
            final String _tmpIcon;
            _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
            final String _tmpPromo;
            _tmpPromo = _cursor.getString(_cursorIndexOfPromo);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final int _tmpIsTop;
            _tmpIsTop = _cursor.getInt(_cursorIndexOfIsTop);
            final int _tmpSourceId;
            _tmpSourceId = _cursor.getInt(_cursorIndexOfSourceId);
            final int _tmpMinSdk;
            _tmpMinSdk = _cursor.getInt(_cursorIndexOfMinSdk);
            final float _tmpRatio;
            _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
            final int _tmpSynced;
            _tmpSynced = _cursor.getInt(_cursorIndexOfSynced);
            final long _tmpLocalCreatedAt;
            _tmpLocalCreatedAt = _cursor.getLong(_cursorIndexOfLocalCreatedAt);
            final long _tmpLocalUpdatedAt;
            _tmpLocalUpdatedAt = _cursor.getLong(_cursorIndexOfLocalUpdatedAt);
            final ThemeType _tmpThemeType;
            final String _tmp_5;
            _tmp_5 = _cursor.getString(_cursorIndexOfThemeType);
            _tmpThemeType = DyConverters.INSTANCE.toThemeType(_tmp_5);
            _item = new DyThemeEntity(_tmpId,_tmpServerId,_tmpUuid,_tmpVersion,_tmpName,_tmpPackageName,_tmpCreator,_tmpThumb,_tmpDownloads,_tmpViews,_tmpLikes,_tmpStatus,_tmpScreens,_tmpTags,_tmpCategories,_tmpColors,_tmpLocality,_tmpIsPro,_tmpIcon,_tmpPromo,_tmpFilePath,_tmpRating,_tmpUpdatedAt,_tmpCreatedAt,_tmpIsTop,_tmpSourceId,_tmpMinSdk,_tmpRatio,_tmpSynced,_tmpLocalCreatedAt,_tmpLocalUpdatedAt,_tmpThemeType);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getAllPlayThemesBySource(final int sourceId,
      final Continuation<? super List<DyThemeEntity>> $completion) {
    // Enabled PlayStore themes of one source, exactly the rows that disableBySource would switch
    // off, in getAllThemes order and without paging.
    final String _sql = "SELECT * from dyThemes WHERE status = 1 AND themeType ='PlayStore' AND sourceId=? ORDER BY updated_at DESC, downloads ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sourceId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DyThemeEntity>>() {
      @Override
      public List<DyThemeEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfCreator = CursorUtil.getColumnIndexOrThrow(_cursor, "creator");
          final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "thumb");
          final int _cursorIndexOfDownloads = CursorUtil.getColumnIndexOrThrow(_cursor, "downloads");
          final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
          final int _cursorIndexOfLikes = CursorUtil.getColumnIndexOrThrow(_cursor, "likes");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfScreens = CursorUtil.getColumnIndexOrThrow(_cursor, "screens");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
          final int _cursorIndexOfColors = CursorUtil.getColumnIndexOrThrow(_cursor, "colors");
          final int _cursorIndexOfLocality = CursorUtil.getColumnIndexOrThrow(_cursor, "locality");
          final int _cursorIndexOfIsPro = CursorUtil.getColumnIndexOrThrow(_cursor, "isPro");
          final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
          final int _cursorIndexOfPromo = CursorUtil.getColumnIndexOrThrow(_cursor, "promo");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfIsTop = CursorUtil.getColumnIndexOrThrow(_cursor, "isTop");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfMinSdk = CursorUtil.getColumnIndexOrThrow(_cursor, "minSdk");
          final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
          final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
          final int _cursorIndexOfLocalCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_created_at");
          final int _cursorIndexOfLocalUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_updated_at");
          final int _cursorIndexOfThemeType = CursorUtil.getColumnIndexOrThrow(_cursor, "themeType");
          final List<DyThemeEntity> _result = new ArrayList<DyThemeEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DyThemeEntity _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpServerId;
            _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpCreator;
            _tmpCreator = _cursor.getString(_cursorIndexOfCreator);
            final String _tmpThumb;
            _tmpThumb = _cursor.getString(_cursorIndexOfThumb);
            final int _tmpDownloads;
            _tmpDownloads = _cursor.getInt(_cursorIndexOfDownloads);
            final int _tmpViews;
            _tmpViews = _cursor.getInt(_cursorIndexOfViews);
            final int _tmpLikes;
            _tmpLikes = _cursor.getInt(_cursorIndexOfLikes);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final List<String> _tmpScreens;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfScreens);
            _tmpScreens = DyConverters.INSTANCE.restoreList(_tmp);
            final List<Integer> _tmpTags;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfTags)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfTags);
            }
            _tmpTags = DyConverters.INSTANCE.restoreIntList(_tmp_1);
            final List<Integer> _tmpCategories;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCategories)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfCategories);
            }
            _tmpCategories = DyConverters.INSTANCE.restoreIntList(_tmp_2);
            final List<Integer> _tmpColors;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfColors)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfColors);
            }
            _tmpColors = DyConverters.INSTANCE.restoreIntList(_tmp_3);
            final List<String> _tmpLocality;
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfLocality);
            _tmpLocality = DyConverters.INSTANCE.restoreList(_tmp_4);
            final int _tmpIsPro;
            _tmpIsPro = _cursor.getInt(_cursorIndexOfIsPro);
            final String _tmpIcon;
            _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
            final String _tmpPromo;
            _tmpPromo = _cursor.getString(_cursorIndexOfPromo);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final int _tmpIsTop;
            _tmpIsTop = _cursor.getInt(_cursorIndexOfIsTop);
            final int _tmpSourceId;
            _tmpSourceId = _cursor.getInt(_cursorIndexOfSourceId);
            final int _tmpMinSdk;
            _tmpMinSdk = _cursor.getInt(_cursorIndexOfMinSdk);
            final float _tmpRatio;
            _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
            final int _tmpSynced;
            _tmpSynced = _cursor.getInt(_cursorIndexOfSynced);
            final long _tmpLocalCreatedAt;
            _tmpLocalCreatedAt = _cursor.getLong(_cursorIndexOfLocalCreatedAt);
            final long _tmpLocalUpdatedAt;
            _tmpLocalUpdatedAt = _cursor.getLong(_cursorIndexOfLocalUpdatedAt);
            final ThemeType _tmpThemeType;
            final String _tmp_5;
            _tmp_5 = _cursor.getString(_cursorIndexOfThemeType);
            _tmpThemeType = DyConverters.INSTANCE.toThemeType(_tmp_5);
            _item = new DyThemeEntity(_tmpId,_tmpServerId,_tmpUuid,_tmpVersion,_tmpName,_tmpPackageName,_tmpCreator,_tmpThumb,_tmpDownloads,_tmpViews,_tmpLikes,_tmpStatus,_tmpScreens,_tmpTags,_tmpCategories,_tmpColors,_tmpLocality,_tmpIsPro,_tmpIcon,_tmpPromo,_tmpFilePath,_tmpRating,_tmpUpdatedAt,_tmpCreatedAt,_tmpIsTop,_tmpSourceId,_tmpMinSdk,_tmpRatio,_tmpSynced,_tmpLocalCreatedAt,_tmpLocalUpdatedAt,_tmpThemeType);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getTheme(final String pName,
      final Continuation<? super DyThemeEntity> $completion) {
    // Looks up by packageName over all rows regardless of status. If more than one row shares the
    // name, only the first row the cursor yields is returned, and with no ORDER BY which row that
    // is is not fixed.
    final String _sql = "SELECT * from dyThemes WHERE packageName = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, pName);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DyThemeEntity>() {
      @Override
      public DyThemeEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfCreator = CursorUtil.getColumnIndexOrThrow(_cursor, "creator");
          final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "thumb");
          final int _cursorIndexOfDownloads = CursorUtil.getColumnIndexOrThrow(_cursor, "downloads");
          final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
          final int _cursorIndexOfLikes = CursorUtil.getColumnIndexOrThrow(_cursor, "likes");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfScreens = CursorUtil.getColumnIndexOrThrow(_cursor, "screens");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
          final int _cursorIndexOfColors = CursorUtil.getColumnIndexOrThrow(_cursor, "colors");
          final int _cursorIndexOfLocality = CursorUtil.getColumnIndexOrThrow(_cursor, "locality");
          final int _cursorIndexOfIsPro = CursorUtil.getColumnIndexOrThrow(_cursor, "isPro");
          final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
          final int _cursorIndexOfPromo = CursorUtil.getColumnIndexOrThrow(_cursor, "promo");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfIsTop = CursorUtil.getColumnIndexOrThrow(_cursor, "isTop");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfMinSdk = CursorUtil.getColumnIndexOrThrow(_cursor, "minSdk");
          final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
          final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
          final int _cursorIndexOfLocalCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_created_at");
          final int _cursorIndexOfLocalUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_updated_at");
          final int _cursorIndexOfThemeType = CursorUtil.getColumnIndexOrThrow(_cursor, "themeType");
          final DyThemeEntity _result;
          // moveToFirst is false on an empty result, which sends control to the else branch so the
          // call resolves to null; callers need a null check before using the entity.
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpServerId;
            _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpCreator;
            _tmpCreator = _cursor.getString(_cursorIndexOfCreator);
            final String _tmpThumb;
            _tmpThumb = _cursor.getString(_cursorIndexOfThumb);
            final int _tmpDownloads;
            _tmpDownloads = _cursor.getInt(_cursorIndexOfDownloads);
            final int _tmpViews;
            _tmpViews = _cursor.getInt(_cursorIndexOfViews);
            final int _tmpLikes;
            _tmpLikes = _cursor.getInt(_cursorIndexOfLikes);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final List<String> _tmpScreens;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfScreens);
            _tmpScreens = DyConverters.INSTANCE.restoreList(_tmp);
            final List<Integer> _tmpTags;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfTags)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfTags);
            }
            _tmpTags = DyConverters.INSTANCE.restoreIntList(_tmp_1);
            final List<Integer> _tmpCategories;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCategories)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfCategories);
            }
            _tmpCategories = DyConverters.INSTANCE.restoreIntList(_tmp_2);
            final List<Integer> _tmpColors;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfColors)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfColors);
            }
            _tmpColors = DyConverters.INSTANCE.restoreIntList(_tmp_3);
            final List<String> _tmpLocality;
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfLocality);
            _tmpLocality = DyConverters.INSTANCE.restoreList(_tmp_4);
            final int _tmpIsPro;
            _tmpIsPro = _cursor.getInt(_cursorIndexOfIsPro);
            final String _tmpIcon;
            _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
            final String _tmpPromo;
            _tmpPromo = _cursor.getString(_cursorIndexOfPromo);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final int _tmpIsTop;
            _tmpIsTop = _cursor.getInt(_cursorIndexOfIsTop);
            final int _tmpSourceId;
            _tmpSourceId = _cursor.getInt(_cursorIndexOfSourceId);
            final int _tmpMinSdk;
            _tmpMinSdk = _cursor.getInt(_cursorIndexOfMinSdk);
            final float _tmpRatio;
            _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
            final int _tmpSynced;
            _tmpSynced = _cursor.getInt(_cursorIndexOfSynced);
            final long _tmpLocalCreatedAt;
            _tmpLocalCreatedAt = _cursor.getLong(_cursorIndexOfLocalCreatedAt);
            final long _tmpLocalUpdatedAt;
            _tmpLocalUpdatedAt = _cursor.getLong(_cursorIndexOfLocalUpdatedAt);
            final ThemeType _tmpThemeType;
            final String _tmp_5;
            _tmp_5 = _cursor.getString(_cursorIndexOfThemeType);
            _tmpThemeType = DyConverters.INSTANCE.toThemeType(_tmp_5);
            // Single-row reads build the entity straight into _result instead of adding it to a
            // list, and any further matching rows are never read.
            _result = new DyThemeEntity(_tmpId,_tmpServerId,_tmpUuid,_tmpVersion,_tmpName,_tmpPackageName,_tmpCreator,_tmpThumb,_tmpDownloads,_tmpViews,_tmpLikes,_tmpStatus,_tmpScreens,_tmpTags,_tmpCategories,_tmpColors,_tmpLocality,_tmpIsPro,_tmpIcon,_tmpPromo,_tmpFilePath,_tmpRating,_tmpUpdatedAt,_tmpCreatedAt,_tmpIsTop,_tmpSourceId,_tmpMinSdk,_tmpRatio,_tmpSynced,_tmpLocalCreatedAt,_tmpLocalUpdatedAt,_tmpThemeType);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getThemeIdByPackage(final String pName,
      final Continuation<? super Integer> $completion) {
    // Fetches only _id for a package, skipping the full column mapping; disabled rows are
    // included, so a package found here may still be missing from the status = 1 lists.
    final String _sql = "SELECT _id from dyThemes WHERE packageName = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, pName);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            // The isNull guard on column 0 gives null for a NULL _id instead of a number; a
            // package with no row reaches null through the outer else branch instead, so both
            // cases look the same to the caller.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getThemeIdByServerId(final int id, final Continuation<? super Integer> $completion) {
    // Maps a server id to the local _id of any status. An id of 0 matches rows whose serverId is
    // 0, and when several rows match, only the first the cursor yields is used.
    final String _sql = "SELECT _id from dyThemes WHERE serverId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getThemeByUUID(final String uuid,
      final Continuation<? super DyThemeEntity> $completion) {
    // Full-row lookup by uuid across all statuses, resolving to null when absent; the uuid must be
    // non-null because bindString rejects null before the query runs.
    final String _sql = "SELECT * from dyThemes WHERE uuid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, uuid);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DyThemeEntity>() {
      @Override
      public DyThemeEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfCreator = CursorUtil.getColumnIndexOrThrow(_cursor, "creator");
          final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "thumb");
          final int _cursorIndexOfDownloads = CursorUtil.getColumnIndexOrThrow(_cursor, "downloads");
          final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
          final int _cursorIndexOfLikes = CursorUtil.getColumnIndexOrThrow(_cursor, "likes");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfScreens = CursorUtil.getColumnIndexOrThrow(_cursor, "screens");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
          final int _cursorIndexOfColors = CursorUtil.getColumnIndexOrThrow(_cursor, "colors");
          final int _cursorIndexOfLocality = CursorUtil.getColumnIndexOrThrow(_cursor, "locality");
          final int _cursorIndexOfIsPro = CursorUtil.getColumnIndexOrThrow(_cursor, "isPro");
          final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
          final int _cursorIndexOfPromo = CursorUtil.getColumnIndexOrThrow(_cursor, "promo");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfIsTop = CursorUtil.getColumnIndexOrThrow(_cursor, "isTop");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfMinSdk = CursorUtil.getColumnIndexOrThrow(_cursor, "minSdk");
          final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
          final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
          final int _cursorIndexOfLocalCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_created_at");
          final int _cursorIndexOfLocalUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_updated_at");
          final int _cursorIndexOfThemeType = CursorUtil.getColumnIndexOrThrow(_cursor, "themeType");
          final DyThemeEntity _result;
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpServerId;
            _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpCreator;
            _tmpCreator = _cursor.getString(_cursorIndexOfCreator);
            final String _tmpThumb;
            _tmpThumb = _cursor.getString(_cursorIndexOfThumb);
            final int _tmpDownloads;
            _tmpDownloads = _cursor.getInt(_cursorIndexOfDownloads);
            final int _tmpViews;
            _tmpViews = _cursor.getInt(_cursorIndexOfViews);
            final int _tmpLikes;
            _tmpLikes = _cursor.getInt(_cursorIndexOfLikes);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final List<String> _tmpScreens;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfScreens);
            _tmpScreens = DyConverters.INSTANCE.restoreList(_tmp);
            final List<Integer> _tmpTags;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfTags)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfTags);
            }
            _tmpTags = DyConverters.INSTANCE.restoreIntList(_tmp_1);
            final List<Integer> _tmpCategories;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCategories)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfCategories);
            }
            _tmpCategories = DyConverters.INSTANCE.restoreIntList(_tmp_2);
            final List<Integer> _tmpColors;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfColors)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfColors);
            }
            _tmpColors = DyConverters.INSTANCE.restoreIntList(_tmp_3);
            final List<String> _tmpLocality;
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfLocality);
            _tmpLocality = DyConverters.INSTANCE.restoreList(_tmp_4);
            final int _tmpIsPro;
            _tmpIsPro = _cursor.getInt(_cursorIndexOfIsPro);
            final String _tmpIcon;
            _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
            final String _tmpPromo;
            _tmpPromo = _cursor.getString(_cursorIndexOfPromo);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final int _tmpIsTop;
            _tmpIsTop = _cursor.getInt(_cursorIndexOfIsTop);
            final int _tmpSourceId;
            _tmpSourceId = _cursor.getInt(_cursorIndexOfSourceId);
            final int _tmpMinSdk;
            _tmpMinSdk = _cursor.getInt(_cursorIndexOfMinSdk);
            final float _tmpRatio;
            _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
            final int _tmpSynced;
            _tmpSynced = _cursor.getInt(_cursorIndexOfSynced);
            final long _tmpLocalCreatedAt;
            _tmpLocalCreatedAt = _cursor.getLong(_cursorIndexOfLocalCreatedAt);
            final long _tmpLocalUpdatedAt;
            _tmpLocalUpdatedAt = _cursor.getLong(_cursorIndexOfLocalUpdatedAt);
            final ThemeType _tmpThemeType;
            final String _tmp_5;
            _tmp_5 = _cursor.getString(_cursorIndexOfThemeType);
            _tmpThemeType = DyConverters.INSTANCE.toThemeType(_tmp_5);
            _result = new DyThemeEntity(_tmpId,_tmpServerId,_tmpUuid,_tmpVersion,_tmpName,_tmpPackageName,_tmpCreator,_tmpThumb,_tmpDownloads,_tmpViews,_tmpLikes,_tmpStatus,_tmpScreens,_tmpTags,_tmpCategories,_tmpColors,_tmpLocality,_tmpIsPro,_tmpIcon,_tmpPromo,_tmpFilePath,_tmpRating,_tmpUpdatedAt,_tmpCreatedAt,_tmpIsTop,_tmpSourceId,_tmpMinSdk,_tmpRatio,_tmpSynced,_tmpLocalCreatedAt,_tmpLocalUpdatedAt,_tmpThemeType);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getLastThemeTime(final Continuation<? super Long> $completion) {
    // Ascending order with LIMIT 1 picks the smallest updated_at of all rows, disabled ones
    // included. Stored values 300, 100 and 200 give 100, and an empty table gives null.
    final String _sql = "SELECT updated_at from dyThemes ORDER BY updated_at ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          if (_cursor.moveToFirst()) {
            final Long _tmp;
            // SQLite sorts NULL before any number in ascending order, so a single row with a NULL
            // updated_at would make this branch return null; rows written through this class
            // always carry a bound long, never NULL.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getThemeIndexes(final Continuation<? super List<Integer>> $completion) {
    // Every _id in ascending key order, disabled rows included; keys inserted as 7, 3 and 5 come
    // back as 3, 5, 7.
    final String _sql = "SELECT _id FROM dyThemes ORDER BY _id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Integer>>() {
      @Override
      public List<Integer> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Integer _item;
            // Column 0 is the only selected column, and each _id is read as an int and boxed into
            // the list.
            _item = _cursor.getInt(0);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getThemeCount(final Continuation<? super Integer> $completion) {
    // count(_id) counts the rows whose _id is not NULL, across every status and theme type.
    final String _sql = "SELECT count(_id) FROM dyThemes";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // An aggregate without GROUP BY always yields exactly one row, so this branch is the one
          // taken and gives 0 on an empty table; the else default of 0 is only a fallback.
          if (_cursor.moveToFirst()) {
            _result = _cursor.getInt(0);
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getLatestThemes(final Continuation<? super List<DyThemeEntity>> $completion) {
    // The five enabled themes with the largest updated_at. Ties have no second sort key here,
    // unlike getAllThemes, so which of several equal-time rows make the cut is not fixed.
    final String _sql = "SELECT * from dyThemes WHERE status = 1 ORDER BY updated_at DESC LIMIT 5";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DyThemeEntity>>() {
      @Override
      public List<DyThemeEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfCreator = CursorUtil.getColumnIndexOrThrow(_cursor, "creator");
          final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "thumb");
          final int _cursorIndexOfDownloads = CursorUtil.getColumnIndexOrThrow(_cursor, "downloads");
          final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
          final int _cursorIndexOfLikes = CursorUtil.getColumnIndexOrThrow(_cursor, "likes");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfScreens = CursorUtil.getColumnIndexOrThrow(_cursor, "screens");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
          final int _cursorIndexOfColors = CursorUtil.getColumnIndexOrThrow(_cursor, "colors");
          final int _cursorIndexOfLocality = CursorUtil.getColumnIndexOrThrow(_cursor, "locality");
          final int _cursorIndexOfIsPro = CursorUtil.getColumnIndexOrThrow(_cursor, "isPro");
          final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
          final int _cursorIndexOfPromo = CursorUtil.getColumnIndexOrThrow(_cursor, "promo");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfIsTop = CursorUtil.getColumnIndexOrThrow(_cursor, "isTop");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfMinSdk = CursorUtil.getColumnIndexOrThrow(_cursor, "minSdk");
          final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
          final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
          final int _cursorIndexOfLocalCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_created_at");
          final int _cursorIndexOfLocalUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_updated_at");
          final int _cursorIndexOfThemeType = CursorUtil.getColumnIndexOrThrow(_cursor, "themeType");
          final List<DyThemeEntity> _result = new ArrayList<DyThemeEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DyThemeEntity _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpServerId;
            _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpCreator;
            _tmpCreator = _cursor.getString(_cursorIndexOfCreator);
            final String _tmpThumb;
            _tmpThumb = _cursor.getString(_cursorIndexOfThumb);
            final int _tmpDownloads;
            _tmpDownloads = _cursor.getInt(_cursorIndexOfDownloads);
            final int _tmpViews;
            _tmpViews = _cursor.getInt(_cursorIndexOfViews);
            final int _tmpLikes;
            _tmpLikes = _cursor.getInt(_cursorIndexOfLikes);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final List<String> _tmpScreens;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfScreens);
            _tmpScreens = DyConverters.INSTANCE.restoreList(_tmp);
            final List<Integer> _tmpTags;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfTags)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfTags);
            }
            _tmpTags = DyConverters.INSTANCE.restoreIntList(_tmp_1);
            final List<Integer> _tmpCategories;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCategories)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfCategories);
            }
            _tmpCategories = DyConverters.INSTANCE.restoreIntList(_tmp_2);
            final List<Integer> _tmpColors;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfColors)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfColors);
            }
            _tmpColors = DyConverters.INSTANCE.restoreIntList(_tmp_3);
            final List<String> _tmpLocality;
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfLocality);
            _tmpLocality = DyConverters.INSTANCE.restoreList(_tmp_4);
            final int _tmpIsPro;
            _tmpIsPro = _cursor.getInt(_cursorIndexOfIsPro);
            final String _tmpIcon;
            _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
            final String _tmpPromo;
            _tmpPromo = _cursor.getString(_cursorIndexOfPromo);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final int _tmpIsTop;
            _tmpIsTop = _cursor.getInt(_cursorIndexOfIsTop);
            final int _tmpSourceId;
            _tmpSourceId = _cursor.getInt(_cursorIndexOfSourceId);
            final int _tmpMinSdk;
            _tmpMinSdk = _cursor.getInt(_cursorIndexOfMinSdk);
            final float _tmpRatio;
            _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
            final int _tmpSynced;
            _tmpSynced = _cursor.getInt(_cursorIndexOfSynced);
            final long _tmpLocalCreatedAt;
            _tmpLocalCreatedAt = _cursor.getLong(_cursorIndexOfLocalCreatedAt);
            final long _tmpLocalUpdatedAt;
            _tmpLocalUpdatedAt = _cursor.getLong(_cursorIndexOfLocalUpdatedAt);
            final ThemeType _tmpThemeType;
            final String _tmp_5;
            _tmp_5 = _cursor.getString(_cursorIndexOfThemeType);
            _tmpThemeType = DyConverters.INSTANCE.toThemeType(_tmp_5);
            _item = new DyThemeEntity(_tmpId,_tmpServerId,_tmpUuid,_tmpVersion,_tmpName,_tmpPackageName,_tmpCreator,_tmpThumb,_tmpDownloads,_tmpViews,_tmpLikes,_tmpStatus,_tmpScreens,_tmpTags,_tmpCategories,_tmpColors,_tmpLocality,_tmpIsPro,_tmpIcon,_tmpPromo,_tmpFilePath,_tmpRating,_tmpUpdatedAt,_tmpCreatedAt,_tmpIsTop,_tmpSourceId,_tmpMinSdk,_tmpRatio,_tmpSynced,_tmpLocalCreatedAt,_tmpLocalUpdatedAt,_tmpThemeType);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getAllThemesByIds(final List<Integer> ids,
      final Continuation<? super List<DyThemeEntity>> $completion) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The IN list is sized at run time with one placeholder per id, because a single placeholder
    // can hold only one value, not a list.
    _stringBuilder.append("SELECT * from dyThemes WHERE status = 1 AND _id IN (");
    final int _inputSize = ids.size();
    // appendPlaceholders writes comma-separated question marks; for ids [4, 9, 12] the SQL becomes
    // _id IN (?,?,?) followed by the ORDER BY, and the three ids bind to parameters 1, 2 and 3.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY updated_at DESC, downloads ASC");
    final String _sql = _stringBuilder.toString();
    // No fixed parameters come before the list, hence 0 plus the list size; the pooled query
    // object must be acquired with exactly this count so every placeholder has a slot.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Each Integer is unboxed for bindLong, so a null element throws a NullPointerException before
    // any query runs. Duplicate ids are harmless, since IN matches each row at most once.
    for (Integer _item : ids) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DyThemeEntity>>() {
      @Override
      public List<DyThemeEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfCreator = CursorUtil.getColumnIndexOrThrow(_cursor, "creator");
          final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "thumb");
          final int _cursorIndexOfDownloads = CursorUtil.getColumnIndexOrThrow(_cursor, "downloads");
          final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
          final int _cursorIndexOfLikes = CursorUtil.getColumnIndexOrThrow(_cursor, "likes");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfScreens = CursorUtil.getColumnIndexOrThrow(_cursor, "screens");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
          final int _cursorIndexOfColors = CursorUtil.getColumnIndexOrThrow(_cursor, "colors");
          final int _cursorIndexOfLocality = CursorUtil.getColumnIndexOrThrow(_cursor, "locality");
          final int _cursorIndexOfIsPro = CursorUtil.getColumnIndexOrThrow(_cursor, "isPro");
          final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
          final int _cursorIndexOfPromo = CursorUtil.getColumnIndexOrThrow(_cursor, "promo");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfIsTop = CursorUtil.getColumnIndexOrThrow(_cursor, "isTop");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfMinSdk = CursorUtil.getColumnIndexOrThrow(_cursor, "minSdk");
          final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
          final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
          final int _cursorIndexOfLocalCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_created_at");
          final int _cursorIndexOfLocalUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_updated_at");
          final int _cursorIndexOfThemeType = CursorUtil.getColumnIndexOrThrow(_cursor, "themeType");
          // Rows come back in updated_at and downloads order, not in the order of the ids given,
          // and ids of disabled or unknown rows are simply absent, so the result can be shorter
          // than the input list.
          final List<DyThemeEntity> _result = new ArrayList<DyThemeEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DyThemeEntity _item_1;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpServerId;
            _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpCreator;
            _tmpCreator = _cursor.getString(_cursorIndexOfCreator);
            final String _tmpThumb;
            _tmpThumb = _cursor.getString(_cursorIndexOfThumb);
            final int _tmpDownloads;
            _tmpDownloads = _cursor.getInt(_cursorIndexOfDownloads);
            final int _tmpViews;
            _tmpViews = _cursor.getInt(_cursorIndexOfViews);
            final int _tmpLikes;
            _tmpLikes = _cursor.getInt(_cursorIndexOfLikes);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final List<String> _tmpScreens;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfScreens);
            _tmpScreens = DyConverters.INSTANCE.restoreList(_tmp);
            final List<Integer> _tmpTags;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfTags)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfTags);
            }
            _tmpTags = DyConverters.INSTANCE.restoreIntList(_tmp_1);
            final List<Integer> _tmpCategories;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCategories)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfCategories);
            }
            _tmpCategories = DyConverters.INSTANCE.restoreIntList(_tmp_2);
            final List<Integer> _tmpColors;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfColors)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfColors);
            }
            _tmpColors = DyConverters.INSTANCE.restoreIntList(_tmp_3);
            final List<String> _tmpLocality;
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfLocality);
            _tmpLocality = DyConverters.INSTANCE.restoreList(_tmp_4);
            final int _tmpIsPro;
            _tmpIsPro = _cursor.getInt(_cursorIndexOfIsPro);
            final String _tmpIcon;
            _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
            final String _tmpPromo;
            _tmpPromo = _cursor.getString(_cursorIndexOfPromo);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final int _tmpIsTop;
            _tmpIsTop = _cursor.getInt(_cursorIndexOfIsTop);
            final int _tmpSourceId;
            _tmpSourceId = _cursor.getInt(_cursorIndexOfSourceId);
            final int _tmpMinSdk;
            _tmpMinSdk = _cursor.getInt(_cursorIndexOfMinSdk);
            final float _tmpRatio;
            _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
            final int _tmpSynced;
            _tmpSynced = _cursor.getInt(_cursorIndexOfSynced);
            final long _tmpLocalCreatedAt;
            _tmpLocalCreatedAt = _cursor.getLong(_cursorIndexOfLocalCreatedAt);
            final long _tmpLocalUpdatedAt;
            _tmpLocalUpdatedAt = _cursor.getLong(_cursorIndexOfLocalUpdatedAt);
            final ThemeType _tmpThemeType;
            final String _tmp_5;
            _tmp_5 = _cursor.getString(_cursorIndexOfThemeType);
            _tmpThemeType = DyConverters.INSTANCE.toThemeType(_tmp_5);
            _item_1 = new DyThemeEntity(_tmpId,_tmpServerId,_tmpUuid,_tmpVersion,_tmpName,_tmpPackageName,_tmpCreator,_tmpThumb,_tmpDownloads,_tmpViews,_tmpLikes,_tmpStatus,_tmpScreens,_tmpTags,_tmpCategories,_tmpColors,_tmpLocality,_tmpIsPro,_tmpIcon,_tmpPromo,_tmpFilePath,_tmpRating,_tmpUpdatedAt,_tmpCreatedAt,_tmpIsTop,_tmpSourceId,_tmpMinSdk,_tmpRatio,_tmpSynced,_tmpLocalCreatedAt,_tmpLocalUpdatedAt,_tmpThemeType);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getAllThemeIdsFrom(final long time, final Continuation<? super List<Integer>> $completion) {
    // Ids of enabled themes updated at or before time, newest first; with time 150 and rows at
    // 100, 150 and 200, the 150 row comes back first, then the 100 row, and the 200 row is left
    // out.
    final String _sql = "SELECT _id from dyThemes WHERE status = 1 AND updated_at<= ? ORDER BY updated_at DESC, downloads ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // time is bound as a long so it compares directly with the long updated_at values.
    _statement.bindLong(_argIndex, time);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Integer>>() {
      @Override
      public List<Integer> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Integer _item;
            _item = _cursor.getInt(0);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getAllThemeIdsByCreator(final String creator,
      final Continuation<? super List<Integer>> $completion) {
    // Ids of one creator's enabled themes. Matching uses =, which with SQLite's default binary
    // comparison is exact and case-sensitive, so a creator name spelled with different case finds
    // nothing.
    final String _sql = "SELECT _id from dyThemes WHERE status = 1 AND creator=? ORDER BY updated_at DESC, downloads ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, creator);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Integer>>() {
      @Override
      public List<Integer> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Integer _item;
            _item = _cursor.getInt(0);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getThemeByID(final int id, final Continuation<? super DyThemeEntity> $completion) {
    // The id is compared with serverId, not with the local _id, and the whole row is mapped; any
    // status qualifies, and the call resolves to null when no row matches.
    final String _sql = "SELECT * from dyThemes WHERE serverId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DyThemeEntity>() {
      @Override
      public DyThemeEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfCreator = CursorUtil.getColumnIndexOrThrow(_cursor, "creator");
          final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "thumb");
          final int _cursorIndexOfDownloads = CursorUtil.getColumnIndexOrThrow(_cursor, "downloads");
          final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
          final int _cursorIndexOfLikes = CursorUtil.getColumnIndexOrThrow(_cursor, "likes");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfScreens = CursorUtil.getColumnIndexOrThrow(_cursor, "screens");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
          final int _cursorIndexOfColors = CursorUtil.getColumnIndexOrThrow(_cursor, "colors");
          final int _cursorIndexOfLocality = CursorUtil.getColumnIndexOrThrow(_cursor, "locality");
          final int _cursorIndexOfIsPro = CursorUtil.getColumnIndexOrThrow(_cursor, "isPro");
          final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
          final int _cursorIndexOfPromo = CursorUtil.getColumnIndexOrThrow(_cursor, "promo");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfIsTop = CursorUtil.getColumnIndexOrThrow(_cursor, "isTop");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfMinSdk = CursorUtil.getColumnIndexOrThrow(_cursor, "minSdk");
          final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
          final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
          final int _cursorIndexOfLocalCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_created_at");
          final int _cursorIndexOfLocalUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_updated_at");
          final int _cursorIndexOfThemeType = CursorUtil.getColumnIndexOrThrow(_cursor, "themeType");
          final DyThemeEntity _result;
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpServerId;
            _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpCreator;
            _tmpCreator = _cursor.getString(_cursorIndexOfCreator);
            final String _tmpThumb;
            _tmpThumb = _cursor.getString(_cursorIndexOfThumb);
            final int _tmpDownloads;
            _tmpDownloads = _cursor.getInt(_cursorIndexOfDownloads);
            final int _tmpViews;
            _tmpViews = _cursor.getInt(_cursorIndexOfViews);
            final int _tmpLikes;
            _tmpLikes = _cursor.getInt(_cursorIndexOfLikes);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final List<String> _tmpScreens;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfScreens);
            _tmpScreens = DyConverters.INSTANCE.restoreList(_tmp);
            final List<Integer> _tmpTags;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfTags)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfTags);
            }
            _tmpTags = DyConverters.INSTANCE.restoreIntList(_tmp_1);
            final List<Integer> _tmpCategories;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCategories)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfCategories);
            }
            _tmpCategories = DyConverters.INSTANCE.restoreIntList(_tmp_2);
            final List<Integer> _tmpColors;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfColors)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfColors);
            }
            _tmpColors = DyConverters.INSTANCE.restoreIntList(_tmp_3);
            final List<String> _tmpLocality;
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfLocality);
            _tmpLocality = DyConverters.INSTANCE.restoreList(_tmp_4);
            final int _tmpIsPro;
            _tmpIsPro = _cursor.getInt(_cursorIndexOfIsPro);
            final String _tmpIcon;
            _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
            final String _tmpPromo;
            _tmpPromo = _cursor.getString(_cursorIndexOfPromo);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final int _tmpIsTop;
            _tmpIsTop = _cursor.getInt(_cursorIndexOfIsTop);
            final int _tmpSourceId;
            _tmpSourceId = _cursor.getInt(_cursorIndexOfSourceId);
            final int _tmpMinSdk;
            _tmpMinSdk = _cursor.getInt(_cursorIndexOfMinSdk);
            final float _tmpRatio;
            _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
            final int _tmpSynced;
            _tmpSynced = _cursor.getInt(_cursorIndexOfSynced);
            final long _tmpLocalCreatedAt;
            _tmpLocalCreatedAt = _cursor.getLong(_cursorIndexOfLocalCreatedAt);
            final long _tmpLocalUpdatedAt;
            _tmpLocalUpdatedAt = _cursor.getLong(_cursorIndexOfLocalUpdatedAt);
            final ThemeType _tmpThemeType;
            final String _tmp_5;
            _tmp_5 = _cursor.getString(_cursorIndexOfThemeType);
            _tmpThemeType = DyConverters.INSTANCE.toThemeType(_tmp_5);
            _result = new DyThemeEntity(_tmpId,_tmpServerId,_tmpUuid,_tmpVersion,_tmpName,_tmpPackageName,_tmpCreator,_tmpThumb,_tmpDownloads,_tmpViews,_tmpLikes,_tmpStatus,_tmpScreens,_tmpTags,_tmpCategories,_tmpColors,_tmpLocality,_tmpIsPro,_tmpIcon,_tmpPromo,_tmpFilePath,_tmpRating,_tmpUpdatedAt,_tmpCreatedAt,_tmpIsTop,_tmpSourceId,_tmpMinSdk,_tmpRatio,_tmpSynced,_tmpLocalCreatedAt,_tmpLocalUpdatedAt,_tmpThemeType);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getLatestThemeTime(final Continuation<? super Long> $completion) {
    // Largest updated_at among rows with synced = 1, whatever their status; rows with any other
    // synced value are ignored.
    final String _sql = "SELECT MAX(updated_at) from dyThemes WHERE synced = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          if (_cursor.moveToFirst()) {
            final Long _tmp;
            // MAX over zero rows still returns one row holding NULL, so when no row is synced the
            // result is null from this branch rather than from the else branch.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object searchThemesIndex(final String query,
      final Continuation<? super List<DyThemeSearchPageIndex>> $completion) {
    // Case-insensitive substring match on name: the query is lowercased and wrapped in %, so Neon
    // finds dark neon city. Any % or _ in the query acts as a LIKE wildcard, and SQLite's LOWER
    // folds only ASCII letters, so accented capitals still differ. An empty query matches every
    // enabled name.
    final String _sql = "SELECT packageName,name from dyThemes WHERE status = 1 AND LOWER(name) LIKE '%' || LOWER(?) || '%'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The query text is bound as one parameter and joined with the % signs inside SQL; it must be
    // non-null for bindString.
    _statement.bindString(_argIndex, query);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DyThemeSearchPageIndex>>() {
      @Override
      public List<DyThemeSearchPageIndex> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Nothing matching gives an empty list, never null; results follow no ORDER BY, so their
          // order is not fixed.
          final List<DyThemeSearchPageIndex> _result = new ArrayList<DyThemeSearchPageIndex>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DyThemeSearchPageIndex _item;
            final String _tmpPackageName;
            // Columns are read by position: 0 is packageName and 1 is name, the order of the
            // SELECT list; the constructor takes them in that same order, so reordering the SELECT
            // means changing both.
            _tmpPackageName = _cursor.getString(0);
            final String _tmpName;
            _tmpName = _cursor.getString(1);
            _item = new DyThemeSearchPageIndex(_tmpPackageName,_tmpName);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getCreators(final Continuation<? super List<String>> $completion) {
    // One entry per distinct creator across all rows, disabled ones included; there is no ORDER
    // BY, so the list order is not fixed.
    final String _sql = "SELECT DISTINCT(creator) from dyThemes";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // A NULL creator would be added as a null element; rows written through the insert
          // adapter always carry a non-null creator because it is bound with bindString.
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            _item = _cursor.getString(0);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getThemesPageForRanking(final int limit, final int offset,
      final Continuation<? super List<DyRankData>> $completion) {
    // Pages the enabled themes in getAllThemes order but fetches only _id and the three list
    // columns. Page n of size s uses limit s and offset n times s, so page 2 of size 50 starts at
    // offset 100.
    final String _sql = "\n"
            + "    SELECT _id, colors, tags, categories \n"
            + "    FROM dyThemes WHERE status = 1\n"
            + "    ORDER BY updated_at DESC, downloads ASC \n"
            + "    LIMIT ? OFFSET ?\n";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DyRankData>>() {
      @Override
      public List<DyRankData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<DyRankData> _result = new ArrayList<DyRankData>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DyRankData _item;
            final int _tmpId;
            // Positions 0 to 3 follow the SELECT order _id, colors, tags, categories; reordering
            // the SELECT requires changing these indexes, since no lookup by name is done here.
            _tmpId = _cursor.getInt(0);
            final List<Integer> _tmpColors;
            final String _tmp;
            if (_cursor.isNull(1)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(1);
            }
            // A NULL colors column becomes a null string passed to restoreIntList; the list in
            // DyRankData is whatever that converter returns for null.
            _tmpColors = DyConverters.INSTANCE.restoreIntList(_tmp);
            final List<Integer> _tmpTags;
            final String _tmp_1;
            if (_cursor.isNull(2)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(2);
            }
            _tmpTags = DyConverters.INSTANCE.restoreIntList(_tmp_1);
            final List<Integer> _tmpCategories;
            final String _tmp_2;
            if (_cursor.isNull(3)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(3);
            }
            _tmpCategories = DyConverters.INSTANCE.restoreIntList(_tmp_2);
            // DyRankData takes colors before tags and categories, matching the read order above
            // rather than the entity's tags, categories, colors order.
            _item = new DyRankData(_tmpId,_tmpColors,_tmpTags,_tmpCategories);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getThemesPageColor(final int limit, final int offset,
      final Continuation<? super List<DyColorData>> $completion) {
    // Same filter, order and paging as the ranking page but only _id and colors, so a pass over
    // all themes by colour reads much less data per row.
    final String _sql = "\n"
            + "    SELECT _id, colors\n"
            + "    FROM dyThemes WHERE status = 1\n"
            + "    ORDER BY updated_at DESC, downloads ASC \n"
            + "    LIMIT ? OFFSET ?\n";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DyColorData>>() {
      @Override
      public List<DyColorData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<DyColorData> _result = new ArrayList<DyColorData>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DyColorData _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(0);
            final List<Integer> _tmpColors;
            final String _tmp;
            if (_cursor.isNull(1)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(1);
            }
            _tmpColors = DyConverters.INSTANCE.restoreIntList(_tmp);
            _item = new DyColorData(_tmpId,_tmpColors);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getThemesPageTag(final int limit, final int offset,
      final Continuation<? super List<DyTagData>> $completion) {
    // Tag-only projection with the same order and paging. Calls with the offset advanced by limit
    // each time cover every enabled row once, as long as no row is inserted, disabled or given a
    // new updated_at between the calls.
    final String _sql = "\n"
            + "    SELECT _id, tags\n"
            + "    FROM dyThemes WHERE status = 1\n"
            + "    ORDER BY updated_at DESC, downloads ASC \n"
            + "    LIMIT ? OFFSET ?\n";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DyTagData>>() {
      @Override
      public List<DyTagData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<DyTagData> _result = new ArrayList<DyTagData>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DyTagData _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(0);
            final List<Integer> _tmpTags;
            final String _tmp;
            if (_cursor.isNull(1)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(1);
            }
            _tmpTags = DyConverters.INSTANCE.restoreIntList(_tmp);
            _item = new DyTagData(_tmpId,_tmpTags);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getThemesPageCategory(final int limit, final int offset,
      final Continuation<? super List<DyCategoryData>> $completion) {
    // Category-only projection paged the same way; column 1 holds the raw categories text that
    // restoreIntList turns into a list.
    final String _sql = "\n"
            + "    SELECT _id, categories\n"
            + "    FROM dyThemes WHERE status = 1\n"
            + "    ORDER BY updated_at DESC, downloads ASC \n"
            + "    LIMIT ? OFFSET ?\n";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DyCategoryData>>() {
      @Override
      public List<DyCategoryData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<DyCategoryData> _result = new ArrayList<DyCategoryData>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DyCategoryData _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(0);
            final List<Integer> _tmpCategories;
            final String _tmp;
            if (_cursor.isNull(1)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(1);
            }
            _tmpCategories = DyConverters.INSTANCE.restoreIntList(_tmp);
            _item = new DyCategoryData(_tmpId,_tmpCategories);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getThemesPageIndex(final int limit, final int offset,
      final Continuation<? super List<DyThemePageIndex>> $completion) {
    // Pairs each enabled theme's _id with its packageName in the shared paging order, enough to
    // walk all themes page by page without mapping whole entities.
    final String _sql = "\n"
            + "    SELECT _id, packageName\n"
            + "    FROM dyThemes WHERE status = 1\n"
            + "    ORDER BY updated_at DESC, downloads ASC \n"
            + "    LIMIT ? OFFSET ?\n";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DyThemePageIndex>>() {
      @Override
      public List<DyThemePageIndex> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<DyThemePageIndex> _result = new ArrayList<DyThemePageIndex>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DyThemePageIndex _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(0);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(1);
            _item = new DyThemePageIndex(_tmpId,_tmpPackageName);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getThemesPageIds(final int limit, final int offset,
      final Continuation<? super List<Integer>> $completion) {
    // Enabled ids with no ORDER BY, so SQLite returns them in whatever order its plan yields;
    // paging by offset relies on that order staying the same from one call to the next.
    final String _sql = "\n"
            + "    SELECT _id\n"
            + "    FROM dyThemes WHERE status = 1\n"
            + "    LIMIT ? OFFSET ?\n";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Integer>>() {
      @Override
      public List<Integer> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Integer _item;
            _item = _cursor.getInt(0);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getThemesByIds(final List<Integer> ids,
      final Continuation<? super List<DyThemeEntity>> $completion) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Full rows for the given local ids with no status filter and no ORDER BY, unlike
    // getAllThemesByIds, so disabled themes come back too, in an order that need not follow the
    // input.
    _stringBuilder.append("SELECT * FROM dyThemes WHERE _id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Integer _item : ids) {
      // Parameters are numbered from 1 in list order, so for ids [8, 2] the 8 binds to parameter 1
      // and the 2 to parameter 2; elements must be non-null for the unboxing.
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DyThemeEntity>>() {
      @Override
      public List<DyThemeEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfCreator = CursorUtil.getColumnIndexOrThrow(_cursor, "creator");
          final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "thumb");
          final int _cursorIndexOfDownloads = CursorUtil.getColumnIndexOrThrow(_cursor, "downloads");
          final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
          final int _cursorIndexOfLikes = CursorUtil.getColumnIndexOrThrow(_cursor, "likes");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfScreens = CursorUtil.getColumnIndexOrThrow(_cursor, "screens");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
          final int _cursorIndexOfColors = CursorUtil.getColumnIndexOrThrow(_cursor, "colors");
          final int _cursorIndexOfLocality = CursorUtil.getColumnIndexOrThrow(_cursor, "locality");
          final int _cursorIndexOfIsPro = CursorUtil.getColumnIndexOrThrow(_cursor, "isPro");
          final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
          final int _cursorIndexOfPromo = CursorUtil.getColumnIndexOrThrow(_cursor, "promo");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfIsTop = CursorUtil.getColumnIndexOrThrow(_cursor, "isTop");
          final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
          final int _cursorIndexOfMinSdk = CursorUtil.getColumnIndexOrThrow(_cursor, "minSdk");
          final int _cursorIndexOfRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "ratio");
          final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
          final int _cursorIndexOfLocalCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_created_at");
          final int _cursorIndexOfLocalUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "local_updated_at");
          final int _cursorIndexOfThemeType = CursorUtil.getColumnIndexOrThrow(_cursor, "themeType");
          final List<DyThemeEntity> _result = new ArrayList<DyThemeEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DyThemeEntity _item_1;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpServerId;
            _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpCreator;
            _tmpCreator = _cursor.getString(_cursorIndexOfCreator);
            final String _tmpThumb;
            _tmpThumb = _cursor.getString(_cursorIndexOfThumb);
            final int _tmpDownloads;
            _tmpDownloads = _cursor.getInt(_cursorIndexOfDownloads);
            final int _tmpViews;
            _tmpViews = _cursor.getInt(_cursorIndexOfViews);
            final int _tmpLikes;
            _tmpLikes = _cursor.getInt(_cursorIndexOfLikes);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final List<String> _tmpScreens;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfScreens);
            _tmpScreens = DyConverters.INSTANCE.restoreList(_tmp);
            final List<Integer> _tmpTags;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfTags)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfTags);
            }
            _tmpTags = DyConverters.INSTANCE.restoreIntList(_tmp_1);
            final List<Integer> _tmpCategories;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCategories)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfCategories);
            }
            _tmpCategories = DyConverters.INSTANCE.restoreIntList(_tmp_2);
            final List<Integer> _tmpColors;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfColors)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfColors);
            }
            _tmpColors = DyConverters.INSTANCE.restoreIntList(_tmp_3);
            final List<String> _tmpLocality;
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfLocality);
            _tmpLocality = DyConverters.INSTANCE.restoreList(_tmp_4);
            final int _tmpIsPro;
            _tmpIsPro = _cursor.getInt(_cursorIndexOfIsPro);
            final String _tmpIcon;
            _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
            final String _tmpPromo;
            _tmpPromo = _cursor.getString(_cursorIndexOfPromo);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final int _tmpIsTop;
            _tmpIsTop = _cursor.getInt(_cursorIndexOfIsTop);
            final int _tmpSourceId;
            _tmpSourceId = _cursor.getInt(_cursorIndexOfSourceId);
            final int _tmpMinSdk;
            _tmpMinSdk = _cursor.getInt(_cursorIndexOfMinSdk);
            final float _tmpRatio;
            _tmpRatio = _cursor.getFloat(_cursorIndexOfRatio);
            final int _tmpSynced;
            _tmpSynced = _cursor.getInt(_cursorIndexOfSynced);
            final long _tmpLocalCreatedAt;
            _tmpLocalCreatedAt = _cursor.getLong(_cursorIndexOfLocalCreatedAt);
            final long _tmpLocalUpdatedAt;
            _tmpLocalUpdatedAt = _cursor.getLong(_cursorIndexOfLocalUpdatedAt);
            final ThemeType _tmpThemeType;
            final String _tmp_5;
            _tmp_5 = _cursor.getString(_cursorIndexOfThemeType);
            _tmpThemeType = DyConverters.INSTANCE.toThemeType(_tmp_5);
            _item_1 = new DyThemeEntity(_tmpId,_tmpServerId,_tmpUuid,_tmpVersion,_tmpName,_tmpPackageName,_tmpCreator,_tmpThumb,_tmpDownloads,_tmpViews,_tmpLikes,_tmpStatus,_tmpScreens,_tmpTags,_tmpCategories,_tmpColors,_tmpLocality,_tmpIsPro,_tmpIcon,_tmpPromo,_tmpFilePath,_tmpRating,_tmpUpdatedAt,_tmpCreatedAt,_tmpIsTop,_tmpSourceId,_tmpMinSdk,_tmpRatio,_tmpSynced,_tmpLocalCreatedAt,_tmpLocalUpdatedAt,_tmpThemeType);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getAllPlayThemesPaged(final int limit, final int offset,
      final Continuation<? super List<DyThemePageIndex>> $completion) {
    // PlayStore-only counterpart of getThemesPageIndex: id and package name pairs of enabled
    // PlayStore themes, newest updated_at first with fewer downloads breaking ties, paged by limit
    // and offset.
    final String _sql = "SELECT _id, packageName from dyThemes WHERE status = 1 AND themeType ='PlayStore' ORDER BY updated_at DESC, downloads ASC LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DyThemePageIndex>>() {
      @Override
      public List<DyThemePageIndex> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<DyThemePageIndex> _result = new ArrayList<DyThemePageIndex>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DyThemePageIndex _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(0);
            final String _tmpPackageName;
            // Position 1 is packageName and position 0 is _id, the order of the SELECT list.
            _tmpPackageName = _cursor.getString(1);
            _item = new DyThemePageIndex(_tmpId,_tmpPackageName);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * An empty list means no converter objects have to be supplied to the database builder: every
   * conversion above goes through the DyConverters INSTANCE singleton directly.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
