package com.google.android.ytremote.common.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** A playlist name goes into the XML request body escaped. */
public class XmlEscaperTest {

  @Test
  public void escapesSpecialCharactersAndKeepsSafeText() {
    assertEquals("Tom &amp; Jerry &lt;3 &quot;best&quot; &apos;90s&apos; &gt;",
        XmlEscaper.escape("Tom & Jerry <3 \"best\" '90s' >"));
    String safe = "plain name";
    assertSame(safe, XmlEscaper.escape(safe));
  }
}
