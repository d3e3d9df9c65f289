/*
 * Wraps one page of items together with the total item count and the Page that located them.
 * Content is copied into an unmodifiable list at construction. A length that disagrees with
 * getExpectedPageContentSize is only logged, not refused. Equality and hashing cover the content,
 * the total and the page.
 */
package com.google.android.ytremote.model;

import com.google.android.ytremote.util.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class PagedResult<T> implements Iterable<T> {

  private static final Logger logger = Logger.getLogger(PagedResult.class.getCanonicalName());

  private final List<T> content;
  private final int totalSize;
  private final Page details;

  private PagedResult(int totalSize, Page details, Collection<T> content) {
    Preconditions.checkNotNull(content);
    Preconditions.checkArgument(totalSize >= 0, "Total size cannot be < 0.");
    Preconditions.checkNotNull(details);
    // Copying means that later changes to the caller's collection do not affect this result.
    this.content = Collections.unmodifiableList(new ArrayList<T>(content));
    this.totalSize = totalSize;
    this.details = details;

    int expectedPageContentSize = getExpectedPageContentSize(totalSize, details);

    // E.g. totalSize 23 with Page(20, 10) expects 3 items; a page of any other length still builds
    // but logs a warning.
    if (this.content.size() != expectedPageContentSize) {
      logger.warning(
          "Invalid paging: " + details + " has " + this.content.size() + " elements.");
    }
  }

  private PagedResult(int totalSize, Page details, T[] content) {
    // The array is viewed as a list and then copied by the collection constructor.
    this(totalSize, details, Arrays.asList(content));
  }

  public static <T> PagedResult<T> of(int totalSize, Page details, T[] content) {
    return new PagedResult<T>(totalSize, details, content);
  }

  public static <T> PagedResult<T> of(int totalSize, Page details, Collection<T> content) {
    return new PagedResult<T>(totalSize, details, content);
  }

  public static int getExpectedPageContentSize(int totalSize, Page details) {
    Preconditions.checkArgument(totalSize >= 0, "Total size cannot be < 0.");
    Preconditions.checkNotNull(details);
    int expectedContentSize;
    // A page starting at or past the total holds nothing, e.g. Page(30, 10) with a total of 23
    // gives 0.
    if (details.getStart() >= totalSize) {
      expectedContentSize = 0;
    } else {
      // Otherwise what remains cuts the page short: min(23 - 20, 10) = 3.
      expectedContentSize = Math.min(totalSize - details.getStart(), details.size());
    }
    return expectedContentSize;
  }


  @Override
  public Iterator<T> iterator() {
    return content.iterator();
  }

  public int size() {
    return content.size();
  }

  public boolean isEmpty() {
    return content.isEmpty();
  }

  public int getTotalSize() {
    return totalSize;
  }

  public Page getPageDetails() {
    return details;
  }

  public boolean isFirstPage() {
    return details.getStart() == 0;
  }

  public boolean isLastPage() {
    // True when the page reaches or passes the total; Page(20, 10) of 23 ends at 30, so it is the
    // last page.
    return details.getEnd() >= totalSize;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + content.hashCode();
    result = prime * result + totalSize;
    result = prime * result + details.hashCode();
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
    PagedResult<?> other = (PagedResult<?>) obj;
    if (!content.equals(other.content)) {
      return false;
    }
    if (totalSize != other.totalSize) {
      return false;
    }
    if (!details.equals(other.details)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return details.toString() + " of " + totalSize + ": " + content.toString();
  }

  /**
   * The contents of the page as a simple list.
   */
  public List<T> asList() {
    // Returns the unmodifiable copy, so callers cannot change the page through it.
    return content;
  }
}
