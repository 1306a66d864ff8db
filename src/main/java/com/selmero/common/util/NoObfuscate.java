/*
 * Marker annotation with no members; under default retention, reflection cannot read it at run
 * time.
 */
package com.selmero.common.util;

public @interface NoObfuscate {
}
