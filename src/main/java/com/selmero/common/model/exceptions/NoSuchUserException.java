/*
 * Authentication failure that takes a caller-supplied message, or uses "User is not registered"
 * when built without arguments.
 */
package com.selmero.common.model.exceptions;

/**
 * <p>not found user exception.</p>
 *
 */
public class NoSuchUserException extends AuthenticateException {
  public NoSuchUserException(String message) {
    super(message);
  }
  public NoSuchUserException() {
    super("User is not registered");
  }
}
