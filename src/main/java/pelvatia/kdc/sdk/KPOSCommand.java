/*
 * Builds one request frame in this order: the start and request bytes, a 2-byte total length, four
 * zero bytes, the 2-byte command code, the optional parameter, and a CRC16 over every byte before
 * it.
 */
package pelvatia.kdc.sdk;

class KPOSCommand extends KDCCommand
{
    private byte[] _bcommand;
    private byte[] _bparam;

    KPOSCommand(byte[] command)
    {
        _bcommand = command;
        _bparam = null;
    }

    KPOSCommand(byte[] command, byte[] parameter)
    {
        _bcommand = command;
        _bparam = parameter;
    }

    @Override
    byte[] getCommandBytes()
    {
        // Twelve is 8 header bytes plus 2 command bytes plus 2 CRC bytes. For example, a 3-byte
        // parameter gives a length of 15, with the CRC over bytes 0-12 written at 13-14.
        short length = 12;  // size of everything except parameter part

        if(_bparam != null) length += _bparam.length;

        byte[] result = new byte[length];

        System.arraycopy(KPOSConstantsPrivate.KPOS.HEADER_REQ_BYTES, 0, result, 0, 2);
        System.arraycopy(KDCConverter.To2ByteArray(length), 0, result, 2, 2);
        System.arraycopy(KPOSConstantsPrivate.KPOS.RESERVED_4BYTES, 0, result, 4, 4);
        // Only the first two command bytes are used; a shorter array throws.
        System.arraycopy(_bcommand, 0, result, KPOSConstantsPrivate.KPOS.HEADER_LENGTH, KPOSConstantsPrivate.KPOS.COMMAND_CODE_LENGTH);

        int currentIndex = 10;

        if (_bparam != null)
        {
            System.arraycopy(_bparam, 0, result, 10, _bparam.length);
            currentIndex += _bparam.length;
        }

        byte[] CRCBytes = KDCConverter.To2ByteArray(KDCUtils.CalculateCRC16(result, currentIndex));
        System.arraycopy(CRCBytes, 0, result, currentIndex, CRCBytes.length);

        return result;
    }
}
