package com.google.android.youtube.utils;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Station tables are named "station_" plus the scrubbed station id. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

  @Test
  public void scrubbedStationIdIsTableName() {
    String table = "station_" + Util.scrub("PLAYLIST#user-1:feeds/a b");
    SQLiteDatabase db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE " + table + " (video_id TEXT)");
    db.execSQL("INSERT INTO " + table + " VALUES ('v1')");
    Cursor cursor = db.rawQuery("SELECT video_id FROM " + table, null);
    cursor.moveToFirst();
    assertEquals("v1", cursor.getString(0));
    cursor.close();
    db.close();
  }
}
