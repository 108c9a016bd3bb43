/*
 * Empty abstract base class with no members or behaviour.
 */
package com.g5e;

public abstract class BaseHelper
{
}
