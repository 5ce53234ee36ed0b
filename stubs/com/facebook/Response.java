/*
 * Stand-in for the Facebook SDK 3 here (no drawing, no network): the answer to a request; the
 * stand-in's answers carry nothing beyond the request's result.
 */
package com.facebook;

public class Response {
    Response() {
    }
}
