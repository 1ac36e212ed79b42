/*
 * Declares no members, so implementing it only tags a type.
 */
package app.crypto;

public interface Marker {
}
