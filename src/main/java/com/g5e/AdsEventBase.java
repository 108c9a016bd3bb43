/*
 * An abstract class with no members, so it cannot be instantiated.
 */
package com.g5e;

abstract public class AdsEventBase
{
}
