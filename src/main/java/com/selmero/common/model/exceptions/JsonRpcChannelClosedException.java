/*
 * A ComputtaException subtype carrying only a message; TcpTextChannel.exceptionCaught logs such
 * exceptions at info level.
 */
package com.selmero.common.model.exceptions;

import com.selmero.common.model.ComputtaException;

public class JsonRpcChannelClosedException extends ComputtaException {

  public JsonRpcChannelClosedException(String message) {
    super(message);
  }

}
