/*
 * Unchecked exception that also keeps its message in a public field.
 */
package com.g5e;

public class InvalidMailtoException extends RuntimeException {
  public String message;
  InvalidMailtoException(String msg) {
    super(msg);
    message = msg;
  }
}
