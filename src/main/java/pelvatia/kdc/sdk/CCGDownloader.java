/*
 * Downloads the power delivery firmware to the reader's CCG USB-C controller, row by row
 * (KDCPageDownloader). Nothing in the SDK's files shows this controller's enter command or row
 * size: "IP" and 256-byte flash rows were chosen.
 */
package pelvatia.kdc.sdk;

class CCGDownloader extends KDCPageDownloader {

    CCGDownloader() {
        super("IP", 256);
    }
}
