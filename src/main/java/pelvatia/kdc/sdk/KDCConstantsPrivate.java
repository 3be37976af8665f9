/*
 * Constants of the KDC reader that the SDK keeps to itself: the model configurations that
 * KDCDeviceInfo resolves from the feature answer, and the characters a menu password may hold.
 */
package pelvatia.kdc.sdk;

class KDCConstantsPrivate {

    private KDCConstantsPrivate() {
    }

    static class KDC {

        /**
         * Reader models the SDK tells apart. KDCEX is a model known by its feature answer alone.
         */
        enum ModelConfig {
            UNKNOWN,
            KDC30,
            KDC30i,
            KDC300,
            KDC350C,
            KDC350C2,
            KDC350C2KT,
            KDC350C2CDMA,
            KDC350C2WiFi,
            KDC420,
            KDC421,
            KDC425,
            KDC425R2,
            KDC450,
            KDC450UHF,
            KDCEX,
            SKXPRO,
            SKX5;

            /**
             * The constant named like the model, ignoring case ("kdc450uhf" gives KDC450UHF);
             * UNKNOWN when none is, or for UNKNOWN and KDCEX, which are no model names.
             */
            static ModelConfig GetModelConfig(String modelName) {
                for (ModelConfig config : values()) {
                    if (config != UNKNOWN && config != KDCEX && config.name().equalsIgnoreCase(modelName)) {
                        return config;
                    }
                }
                return UNKNOWN;
            }
        }

        /**
         * Characters of a menu password: the digits and the letters A to F.
         */
        enum PasswordValue {
            ZERO('0'), ONE('1'), TWO('2'), THREE('3'), FOUR('4'), FIVE('5'), SIX('6'), SEVEN('7'),
            EIGHT('8'), NINE('9'), A('A'), B('B'), C('C'), D('D'), E('E'), F('F');

            private final char value;

            PasswordValue(char value) {
                this.value = value;
            }

            static PasswordValue GetPasswordValue(char value) {
                for (PasswordValue passwordValue : values()) {
                    if (passwordValue.value == value) {
                        return passwordValue;
                    }
                }
                return null;
            }
        }
    }
}
