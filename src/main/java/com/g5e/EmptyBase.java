/*
 * Declares an empty abstract class that has no members and cannot be instantiated.
 */
package com.g5e;

public abstract class EmptyBase {
}
