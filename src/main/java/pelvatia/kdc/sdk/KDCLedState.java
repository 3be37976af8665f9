/*
 * The state of one LED for KDCReader.SetLEDStateEx: which LED, on or off, brightness, colour, and
 * the RGB value (0xRRGGBB) used with the colour RGB. The LED control mode says whether the reader
 * drives its LEDs itself or the application does.
 */
package pelvatia.kdc.sdk;

public class KDCLedState {

    public enum LEDId {
        LED_1,
        LED_2,
        LED_3,
        LED_4
    }

    public enum LEDColor {
        RED,
        GREEN,
        BLUE,
        WHITE,
        RGB
    }

    public enum LEDControlMode {
        DEVICE,
        APPLICATION;

        /** Maps by ordinal, null outside the range. */
        static LEDControlMode GetMode(int value) {
            for (LEDControlMode mode : values()) {
                if (mode.ordinal() == value) {
                    return mode;
                }
            }
            return null;
        }
    }

    private final LEDId id;
    private final boolean on;
    private final int brightness;
    private final LEDColor color;
    private final int rgb;

    public KDCLedState(LEDId id, boolean on, int brightness, LEDColor color, int rgb) {
        this.id = id;
        this.on = on;
        this.brightness = brightness;
        this.color = color;
        this.rgb = rgb;
    }

    public LEDId getId() {
        return id;
    }

    public boolean isOn() {
        return on;
    }

    public int getBrightness() {
        return brightness;
    }

    public LEDColor getColor() {
        return color;
    }

    public int getRgb() {
        return rgb;
    }
}
