/*
 * Stand-in for the Facebook SDK (see Session): the method of a Graph request.
 */
package com.facebook;

public enum HttpMethod {
    GET, POST
}
