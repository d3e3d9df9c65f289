/*
 * Checks the fallback order of RealCountryService.getCountry on shadowed TelephonyManager values:
 * the SIM country first, then the network country, then the default locale's country, always
 * upper-cased.
 */
package com.google.android.ytremote.backend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Locale;

/** SIM country, else network country, else the locale's, upper-cased. */
@RunWith(RobolectricTestRunner.class)
public class RealCountryServiceTest {

  @Test
  public void simThenNetworkThenLocale() {
    Context context = RuntimeEnvironment.getApplication();
    ShadowTelephonyManager telephony = shadowOf(
        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
    // One service serves every assert, so each getCountry call must read the telephony and locale
    // values again rather than keep its first answer.
    RealCountryService countries = new RealCountryService(context);
    telephony.setSimCountryIso("gb");
    telephony.setNetworkCountryIso("fr");
    assertEquals("GB", countries.getCountry());
    // An empty SIM code counts as absent, so the lower-case network code "fr" is used next and
    // comes back as "FR".
    telephony.setSimCountryIso("");
    assertEquals("FR", countries.getCountry());
    telephony.setNetworkCountryIso("");
    // With both telephony codes empty, the lower-case region "at" of the default locale comes back
    // as "AT".
    Locale.setDefault(new Locale("de", "at"));
    assertEquals("AT", countries.getCountry());
  }
}
