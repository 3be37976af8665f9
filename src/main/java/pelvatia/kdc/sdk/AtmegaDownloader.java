/*
 * Downloads the interface firmware to the reader's ATmega interface controller: "IA" enters its
 * bootloader, the image goes in 128-byte flash pages (KDCPageDownloader).
 */
package pelvatia.kdc.sdk;

class AtmegaDownloader extends KDCPageDownloader {

    AtmegaDownloader() {
        super("IA", 128);
    }
}
