/*
 * Empty class with no fields or methods, so it holds no state.
 */
package com.renvodex.v4_minify.b;

public class Stub {
}
