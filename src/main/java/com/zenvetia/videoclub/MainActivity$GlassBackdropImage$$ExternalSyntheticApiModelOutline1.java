/*
 * Applies a given RenderEffect to a GlassBackdropImage through one static method that passes it on
 * to setRenderEffect.
 */
package com.zenvetia.videoclub;

import android.graphics.RenderEffect;

public final /* synthetic */ class MainActivity$GlassBackdropImage$$ExternalSyntheticApiModelOutline1 {
    public static /* synthetic */ void m(MainActivity.GlassBackdropImage glassBackdropImage, RenderEffect renderEffect) {
        glassBackdropImage.setRenderEffect(renderEffect);
    }
}
