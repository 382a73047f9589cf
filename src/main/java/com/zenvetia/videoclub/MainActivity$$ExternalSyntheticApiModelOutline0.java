/*
 * Declares an empty final class that holds no fields or methods.
 */
package com.zenvetia.videoclub;

public final /* synthetic */ class MainActivity$$ExternalSyntheticApiModelOutline0 {
}
