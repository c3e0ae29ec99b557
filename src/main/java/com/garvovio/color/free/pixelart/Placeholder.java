/*
 * Declares an empty final class with no fields or methods.
 */
package com.garvovio.color.free.pixelart;

public final class Placeholder
{
}
