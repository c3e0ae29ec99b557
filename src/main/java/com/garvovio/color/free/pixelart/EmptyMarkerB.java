/*
 * Declares an empty final class with no members or behavior.
 */
package com.garvovio.color.free.pixelart;

public final class EmptyMarkerB {
}
