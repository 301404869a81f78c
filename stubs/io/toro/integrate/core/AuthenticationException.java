// Stand-in for the Integrate server's Java client, which no registry serves (see README).
package io.toro.integrate.core;

/** Thrown when the server refuses a client's credentials. */
public class AuthenticationException extends RuntimeException {
  public AuthenticationException(String message) {
    super(message);
  }
}
