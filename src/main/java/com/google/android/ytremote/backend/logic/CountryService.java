package com.google.android.ytremote.backend.logic;

/**
 * Service to access the country.
 */
public interface CountryService {
  
  /**
   * Returns the country. This interface fixes no format for the value.
   */
  String getCountry();
  
}
