/*
 * Tints a color toward theme surface colors by an amount that grows with elevation. The context
 * constructor reads the primarySurface flag, the colorOverlay, colorOverlayStart and
 * colorOverlayEnd colors, and the display density, and passes them in that order to the field
 * constructor as enabled, surfaceColor, overlayColor and opaqueAlpha. overlayAlphaFor turns an
 * elevation into a fraction from 0 to 1. blendOverlay uses that fraction to layer the colors.
 * overlayIfElevated applies the blend only when the flag is on and the color matches opaqueAlpha.
 */
package app.colors;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

public class ColorOverlay {
    private static final float ELEVATION_BASE_ALPHA_PCT = 2f;
    private static final float ELEVATION_ALPHA_PER_EL_PCT = 4.5f;
    private static final float MAX_ELEVATION_ALPHA_PCT = 100.0f;

    /**
     * Math.round returns 5 here, so the second overlay is drawn at alpha 5 on the 0–255 scale.
     */
    private static final int OVERLAY_ALPHA = (int)Math.round(5.1000000000000005);

    private final boolean enabled;
    private final int surfaceColor;
    private final int overlayColor;
    private final int opaqueAlpha;
    private final float density;

    public ColorOverlay(Context context) {
       this(
           MaterialAttributes.resolveBoolean(context, R.attr.primarySurface, false),
           MaterialColors.getColor(context, R.attr.colorOverlay, Color.TRANSPARENT),
           MaterialColors.getColor(context, R.attr.colorOverlayStart, Color.TRANSPARENT),
           MaterialColors.getColor(context, R.attr.colorOverlayEnd, Color.TRANSPARENT),
           context.getResources().getDisplayMetrics().density);
    }

    /**
     * Forcing the input to alpha 255 makes the comparison ignore its transparency, so opaqueAlpha
     * can only match if it is fully opaque itself.
     */
    private boolean matchesOpaqueAlpha(int color) {
        return ColorUtils.setAlphaComponent(color, 255) == opaqueAlpha;
    }

    public float overlayAlphaFor(float elevation) {
        // Zero or negative density or elevation gives no tint, and this check also keeps the
        // division below from using a zero density.
        if (density <= 0f || elevation <= 0f) return 0f;
        double log1 = Math.log1p(elevation / density);
        // When elevation equals density, log1p(1) ≈ 0.693 and 2 + 4.5 × 0.693 ≈ 5.12 percent, so
        // the method returns about 0.0512. The cap at 1 is only reached once log1p reaches about
        // 21.8.
        float elevationPct = ELEVATION_BASE_ALPHA_PCT + ELEVATION_ALPHA_PER_EL_PCT * (float)log1;
        return Math.min(elevationPct / MAX_ELEVATION_ALPHA_PCT, 1);
    }

    public int blendOverlay(int color, float elevation) {
        float pct = overlayAlphaFor(elevation);
        int origAlpha = Color.alpha(color);
        // The color is layered as opaque so its own alpha does not weaken the blend, and the
        // original alpha is put back at the end.
        color = ColorUtils.setAlphaComponent(color, 255);
        color = MaterialColors.layer(color, surfaceColor, pct);
        // The second overlay is added only when some tint applies and overlayColor is not fully
        // transparent zero.
        if (pct > 0) {
            if (overlayColor != Color.TRANSPARENT)
                color = MaterialColors.layer(color, ColorUtils.setAlphaComponent(overlayColor, ColorOverlay.OVERLAY_ALPHA));
        }
        color = ColorUtils.setAlphaComponent(color, origAlpha);
        return color;
    }

    public int overlayIfElevated(int color, float elevation) {
        return (enabled && matchesOpaqueAlpha(color)) ? blendOverlay(color, elevation) : color;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public ColorOverlay(boolean enabled, int surfaceColor, int overlayColor, int opaqueAlpha, float density) {
        this.enabled = enabled;
        this.surfaceColor = surfaceColor;
        this.overlayColor = overlayColor;
        this.opaqueAlpha = opaqueAlpha;
        this.density = density;
    }
}
