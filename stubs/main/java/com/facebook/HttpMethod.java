// Stand-in for the Facebook SDK 3.x HttpMethod: the verb of a graph Request (null means GET).
package com.facebook;

/**
 * Unlike the SDK's enum, this one has no DELETE.
 */
public enum HttpMethod {
    GET,
    POST
}
