/*
 * Genre values for movies; fromString maps an exact constant name to its value and anything else
 * to OTHER.
 */
package com.google.android.ytremote.model.topic;

public enum MovieGenre {
  ACTION,
  ADVENTURE,
  ANIMATION,
  ANIME,
  BIOGRAPHY,
  BOLLYWOOD,
  CARTOON,
  CHILDRENS_TELEVISION_SERIES,
  COMEDY,
  CRIME,
  DANCE,
  DOCUMENTARY,
  DRAMA,
  FAMILY,
  FANTASY,
  HISTORICAL_DRAMA,
  HISTORY,
  HORROR,
  INDIE,
  MARTIAL_ARTS,
  MISTERY,
  MUSIC,
  MUSIC_VIDEO,
  MUSICAL,
  MUSICAL_COMEDY,
  OTHER,
  PARODY,
  PSYCHOLOGICAL_THRILLER,
  REMAKE,
  ROMANTIC_COMEDY,
  ROMANTIC_DRAMA,
  SCIENCE_FICTION,
  SHORT_FILM,
  SILENT_FILM,
  SPORTS,
  SPY,
  SUSPENSE,
  TEEN,
  TELEVISION_MOVIE,
  THRILLER,
  TRAVEL,
  WAR,
  WESTERN,
  WORLD_CINEMA;

  /**
   * valueOf is case-sensitive and throws on unknown names and on null; the catch turns both into
   * OTHER, so "DRAMA" gives DRAMA while "Drama" or null give OTHER.
   */
  public static MovieGenre fromString(String strGenre) {
    MovieGenre genre;
    try {
      genre = MovieGenre.valueOf(strGenre);
    } catch (Exception e) {
      genre = OTHER;
    }
    return genre;
  }

}
