/*
 * An empty final class: it has no fields, methods or behaviour.
 */
package com.garvovio.color.free.pixelart.Utility;

public final class UtilityMarker {}
