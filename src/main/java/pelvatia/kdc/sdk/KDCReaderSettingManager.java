/*
 * The set of switches a KDCReader runs with: whether it picks the connection mode from the device
 * (AUTO_CONNECTION_MODE), reconnects when its USB device comes back (AUTO_USB_RECONNECTION), may
 * talk to the reader (ACTIVATED), and is initializing the reader again (REINITIALIZATION_PROCESS).
 */
package pelvatia.kdc.sdk;

import java.util.EnumSet;

class KDCReaderSettingManager {

    enum Setting {
        AUTO_CONNECTION_MODE,
        AUTO_USB_RECONNECTION,
        ACTIVATED,
        REINITIALIZATION_PROCESS
    }

    private final EnumSet<Setting> settings = EnumSet.noneOf(Setting.class);

    synchronized void add(Setting setting) {
        settings.add(setting);
    }

    synchronized void remove(Setting setting) {
        settings.remove(setting);
    }

    synchronized boolean exist(Setting setting) {
        return settings.contains(setting);
    }
}
