/*
 * How the device agent builds a KDCData record (KDCConnectionDeviceAgent.makeRecord): which parts
 * go in besides the data, and the delimiters between the fields and at the end. By default the
 * record is the data alone, ended with CR LF.
 */
package pelvatia.kdc.sdk;

class KDCSyncOptions {

    boolean attachType;
    boolean attachSerialNumber;
    boolean attachTimestamp;
    boolean attachLocation;
    boolean attachAppQuantity;
    KDCConstants.DataDelimiter dataDelimiter = KDCConstants.DataDelimiter.NONE;
    KDCConstants.RecordDelimiter recordDelimiter = KDCConstants.RecordDelimiter.CRnLF;
}
