/*
 * Routes Android log calls under one tag and prefixes each message with the calling site found on
 * the current thread's stack. Every public level method funnels into log, which finds the caller
 * through getCallingMethodString and forwards to the matching android.util.Log method. Verbose
 * output is also gated by a shared regular expression that setVerboseFilter replaces.
 */
package com.google.android.youtube;

import android.util.Log;

import java.util.regex.Pattern;

/**
 * Class for performing logging.
 */
public class L {
  private static final String LOG_TAG = "YouTube";

  /**
   * The trailing dot means cutting this prefix's length leaves a relative name. For example,
   * com.google.android.youtube.auth.UserAuthorizer becomes auth.UserAuthorizer.
   */
  private static final String YOUTUBE_PACKAGE_ROOT =
      L.class.getPackage().getName() + ".";
  private static final int YOUTUBE_PACKAGE_ROOT_LENGTH =
      YOUTUBE_PACKAGE_ROOT.length();
  private static final String THIS_CLASS_NAME = L.class.getName();

  private enum Type { ERROR, WARNING, INFO, DEBUG, VERBOSE }
  
  private L() {
  }
  
  public static void e(String message) {
    log(Type.ERROR, message, null);
  }

  public static void e(String message, Throwable t) {
    log(Type.ERROR, message, t);
  }
  
  public static void w(String message) {
    log(Type.WARNING, message, null);
  }
  
  public static void w(String message, Throwable t) {
    log(Type.WARNING, message, t);
  }

  public static void i(String message) {
    log(Type.INFO, message, null);
  }
  
  public static void i(String message, Throwable t) {
    log(Type.INFO, message, t);
  }
  
  public static void d(String message) {
    log(Type.DEBUG, message, null);
  }
  
  public static void d(String message, Throwable t) {
    log(Type.DEBUG, message, t);
  }

  public static void v(String message) {
    log(Type.VERBOSE, message, null);
  }
  
  public static void v(String message, Throwable t) {
    log(Type.VERBOSE, message, t);
  }
  
  // Trace
  public static void t() {
    // The empty message makes the log line just the caller string plus a space, marking that this
    // call site was reached; it is still subject to the verbose filter.
    log(Type.VERBOSE, "", null);
  }
  
  // Verbose messages are only logged when the calling method string
  // (Class.method:line, relative to the package root) fully matches this pattern.
  private static Pattern verboseFilter = Pattern.compile(""); 
  
  public static void setVerboseFilter(String f) {
    // Pattern.compile throws PatternSyntaxException on an invalid expression, and the previous
    // filter then stays in place.
    verboseFilter = Pattern.compile(f);
  }
  
  static String getCallingMethodString() {
    StackTraceElement[] callStack = Thread.currentThread().getStackTrace();
    for (StackTraceElement stackEntry : callStack) {
      String className = stackEntry.getClassName();
      // The first frame outside this class but under the package root is taken as the caller.
      // Thread's and L's own frames are skipped, and so are callers in other packages; if none
      // qualifies, the result is "(unknown)".
      if (!className.equals(THIS_CLASS_NAME) &&
          className.startsWith(YOUTUBE_PACKAGE_ROOT)) {
        return className.substring(YOUTUBE_PACKAGE_ROOT_LENGTH) + 
            "." +
            stackEntry.getMethodName() + ":" + stackEntry.getLineNumber();
      }
    }      
    return "(unknown)";
  }
  
  static boolean shouldBeVerboseForMethod(String methodName) {
    // matches() needs the whole string to match, so auth\..* enables every method of classes under
    // auth, while plain auth enables none.
    return (methodName != null) && verboseFilter.matcher(methodName).matches();
  }
  
  private static void log(Type type, String message, Throwable t) {
    String methodName = getCallingMethodString();
    String messageWithMethodName = methodName + " " + message;
    switch (type) {
      case ERROR:
        Log.e(LOG_TAG, messageWithMethodName, t);
        break;
      case WARNING:
        Log.w(LOG_TAG, messageWithMethodName, t);
        break;
      case INFO:
        Log.i(LOG_TAG, messageWithMethodName, t);
        break;
      case DEBUG:
        Log.d(LOG_TAG, messageWithMethodName, t);
        break;
      case VERBOSE:
        // The caller string is built even when the filter then drops the message.
        if (shouldBeVerboseForMethod(methodName)) {
          Log.v(LOG_TAG, messageWithMethodName, t);
        }
        break;
      default:
        assert false : "Unknown type.";
    }
  }

}
