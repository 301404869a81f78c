// Stand-in for the Integrate server's Java client, which no registry serves (see README).
package io.toro.integrate.core.deployment;

/** The credentials that the destination server accepts. */
public record DeployParams(String username, String password) {
}
