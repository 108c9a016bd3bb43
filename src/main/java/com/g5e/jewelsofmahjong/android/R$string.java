/*
 * Empty final class with no fields or methods to reference.
 */
package com.g5e.jewelsofmahjong.android;

public final class R$string {
}
