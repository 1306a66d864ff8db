/*
 * Authentication failure whose message is always the fixed text "Incorrect password".
 */
package com.selmero.common.model.exceptions;

public class IncorrectPasswordException extends AuthenticateException {
  public IncorrectPasswordException() {
    super("Incorrect password");
  }
}
