// Stand-in for Agora's RTC SDK (io.agora.rtc.video): the beauty filter's settings.
package io.agora.rtc.video;

public class BeautyOptions {
    /**
     * The SDK also defines LIGHTENING_CONTRAST_LOW (0) and LIGHTENING_CONTRAST_HIGH (2).
     */
    public static final int LIGHTENING_CONTRAST_NORMAL = 1;

    public int lighteningContrastLevel;
    public float lighteningLevel;
    public float smoothnessLevel;
    public float rednessLevel;

    public BeautyOptions(int contrastLevel, float lightening, float smoothness, float redness) {
        lighteningContrastLevel = contrastLevel;
        lighteningLevel = lightening;
        smoothnessLevel = smoothness;
        rednessLevel = redness;
    }
}
