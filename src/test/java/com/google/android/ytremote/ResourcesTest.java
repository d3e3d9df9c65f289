package com.google.android.ytremote;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The resources that aapt compiles keep the ids of the given R.java. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

  @Test
  public void stringIdsMatchR() {
    Context context = RuntimeEnvironment.getApplication();
    assertEquals("app_name", context.getResources().getResourceEntryName(R.string.app_name));
  }
}
