package com.selmero.common.model.exceptions;

import com.selmero.common.model.ComputtaException;

/**
 * This exception carries only a message. There is no constructor that takes a cause.
 */
public class AuthenticateException extends ComputtaException {
  public AuthenticateException(String message) {
    super(message);
  }
}
