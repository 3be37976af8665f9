/*
 * Downloads the power delivery firmware to the reader's CCG USB-C controller: "IP" enters its
 * bootloader, the image goes in 256-byte flash rows (KDCPageDownloader).
 */
package pelvatia.kdc.sdk;

class CCGDownloader extends KDCPageDownloader {

    CCGDownloader() {
        super("IP", 256);
    }
}
