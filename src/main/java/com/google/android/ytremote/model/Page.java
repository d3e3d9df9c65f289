/*
 * Describes a half-open index range [start, start + size) for one page of items; both values are
 * non-negative and fixed once built, and equality compares both.
 */
package com.google.android.ytremote.model;

import com.google.android.ytremote.util.Preconditions;

/**
 * Contains paging information.
 */
public class Page {
  private final int startPosition;
  private final int size;

  /**
   * @param size the number of items in the page. It can be zero.
   */
  public Page(int startPosition, int size) {
    Preconditions.checkArgument(startPosition >= 0, "Start position cannot be < 0.");
    Preconditions.checkArgument(size >= 0, "Page size cannot be < 0.");
    this.startPosition = startPosition;
    this.size = size;
  }

  public int getStart() {
    return startPosition;
  }

  public int getEnd() {
    // Exclusive end; e.g. Page(10, 5) ends at 15 and contains 10 through 14.
    return startPosition + size;
  }

  /**
   * Returns {@code true} if this page contains the item at index.
   */
  public boolean contains(int index) {
    // A zero-size page contains no index, since start <= i < start holds for none.
    return getStart() <= index && index < getEnd();
  }

  public int size() {
    return size;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + size;
    result = prime * result + startPosition;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    Page other = (Page) obj;
    if (size != other.size) {
      return false;
    }
    if (startPosition != other.startPosition) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    // Prints the half-open form, e.g. "[10, 15)".
    return "[" + getStart() + ", " + getEnd() + ")";
  }
}
