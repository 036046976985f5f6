/*
 * Holds an immutable pair: an error message and the container it refers to.
 */
package de.brametor.mailarchive.rest.api;

public record InitError(String error, String container) {

}
