package app.crypto;

/**
 * A response object that ResponseFactory would create.
 */
public interface Response {
}
