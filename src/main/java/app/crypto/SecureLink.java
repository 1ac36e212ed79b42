/*
 * Adds no members of its own, so everything comes from StateQuery.
 */
package app.crypto;

public interface SecureLink extends StateQuery {
}
