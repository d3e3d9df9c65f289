package com.google.android.ytremote.backend.model;

import com.google.android.ytremote.util.Nullable;

/**
 * What a lounge connection is opened with: the screen's lounge token, the signed-in user's
 * authorization header if any, and a message to deliver on open if any.
 */
public class ConnectionProperties {

  private final String screenIdToken;
  private final String authorizationHeader;
  private final Method method;
  private final Params params;

  private ConnectionProperties(Builder builder) {
    screenIdToken = builder.screenIdToken;
    authorizationHeader = builder.authorizationHeader;
    method = builder.method;
    params = builder.params;
  }

  public String getScreenIdToken() {
    return screenIdToken;
  }

  /** Null when no user is signed in. */
  @Nullable
  public String getAuthorizationHeader() {
    return authorizationHeader;
  }

  /** The message to deliver once the connection is open, or null. */
  @Nullable
  public Method getMethod() {
    return method;
  }

  @Nullable
  public Params getParams() {
    return params;
  }

  public static class Builder {
    private String screenIdToken;
    private String authorizationHeader;
    private Method method;
    private Params params;

    public Builder setScreenIdToken(String screenIdToken) {
      this.screenIdToken = screenIdToken;
      return this;
    }

    public Builder setAuthorizationHeader(String authorizationHeader) {
      this.authorizationHeader = authorizationHeader;
      return this;
    }

    public Builder setMethod(Method method) {
      this.method = method;
      return this;
    }

    public Builder setParams(Params params) {
      this.params = params;
      return this;
    }

    public ConnectionProperties build() {
      return new ConnectionProperties(this);
    }
  }
}
