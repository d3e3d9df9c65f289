package com.google.android.ytremote.backend;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.ytremote.backend.logic.CountryService;

import java.util.Locale;

/**
 * The country of the SIM, else of the mobile network, else of the default locale, as an upper-case
 * ISO 3166-1 alpha-2 code.
 */
public class RealCountryService implements CountryService {

  private final Context context;

  public RealCountryService(Context context) {
    this.context = context;
  }

  @Override
  public String getCountry() {
    TelephonyManager telephony =
        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    String country = telephony == null ? null : telephony.getSimCountryIso();
    if (TextUtils.isEmpty(country) && telephony != null) {
      country = telephony.getNetworkCountryIso();
    }
    if (TextUtils.isEmpty(country)) {
      country = Locale.getDefault().getCountry();
    }
    return country.toUpperCase(Locale.US);
  }
}
