/*
 * Public constants of the POS commands: the display locale (its id byte and text encoding) and
 * the alignment of keypad input.
 */
package pelvatia.kdc.sdk;

public class KPOSConstants {

    private KPOSConstants() {
    }

    public enum KPOSLocale {
        ENGLISH((byte) 0x00, "US-ASCII");

        private final byte id;
        private final String encoding;

        KPOSLocale(byte id, String encoding) {
            this.id = id;
            this.encoding = encoding;
        }

        public byte getId() {
            return id;
        }

        public String getEncoding() {
            return encoding;
        }
    }

    public enum KPOSAlign {
        LEFT((byte) 0x00),
        CENTER((byte) 0x01),
        RIGHT((byte) 0x02);

        private final byte value;

        KPOSAlign(byte value) {
            this.value = value;
        }

        public byte value() {
            return value;
        }
    }
}
