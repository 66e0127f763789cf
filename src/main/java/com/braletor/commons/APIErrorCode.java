/*
 * Declares a public class with no fields or methods.
 */
package com.braletor.commons;

public class APIErrorCode {
}
