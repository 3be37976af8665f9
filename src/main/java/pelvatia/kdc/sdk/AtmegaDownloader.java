/*
 * Downloads the interface firmware to the reader's ATmega interface controller, page by page
 * (KDCPageDownloader). Nothing in the SDK's files shows this controller's enter command or page
 * size: "IA" and 128-byte flash pages were chosen.
 */
package pelvatia.kdc.sdk;

class AtmegaDownloader extends KDCPageDownloader {

    AtmegaDownloader() {
        super("IA", 128);
    }
}
