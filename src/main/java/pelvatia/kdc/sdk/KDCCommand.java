/*
 * A text command for the reader. The bytes sent are the command string, then its argument, then
 * the terminator (none unless setTerminator gives one, such as "#" after a number or "\r" after a
 * free text). Arguments: a boolean is '1' or '0', an int its decimal digits, a string its
 * characters, a date the four bytes of KDCConverter.DateTimeToFourBytes, and the length forms
 * carry the length as one byte before the text or data. getCommandWoTerminator leaves the
 * terminator out.
 */
package pelvatia.kdc.sdk;

import java.io.ByteArrayOutputStream;
import java.util.Date;

class KDCCommand {

    private byte[] _command;
    private byte[] _parameter;
    private String _terminator = "";
    private long _waitTime;
    private int _delayTime;
    private int _responseLength;
    private boolean _wakeupNeeded = true;

    KDCCommand() {
    }

    KDCCommand(byte[] command) {
        _command = command;
    }

    KDCCommand(String command) {
        _command = command.getBytes();
    }

    KDCCommand(String command, boolean value) {
        this(command, value ? "1" : "0");
    }

    KDCCommand(String command, int value) {
        this(command, Integer.toString(value));
    }

    KDCCommand(String command, String value) {
        this(command);
        _parameter = value.getBytes();
    }

    KDCCommand(String command, Date value) {
        this(command);
        _parameter = KDCConverter.DateTimeToFourBytes(value);
    }

    KDCCommand(String command, int length, String value) {
        this(command, length, value.getBytes());
    }

    KDCCommand(String command, int length, byte[] data) {
        this(command);
        _parameter = new byte[data.length + 1];
        _parameter[0] = (byte) length;
        System.arraycopy(data, 0, _parameter, 1, data.length);
    }

    KDCCommand setTerminator(String terminator) {
        _terminator = terminator;
        return this;
    }

    KDCCommand setWaitTime(long waitTime) {
        _waitTime = waitTime;
        return this;
    }

    long getWaitTime() {
        return _waitTime;
    }

    KDCCommand setDelayTime(int delayTime) {
        _delayTime = delayTime;
        return this;
    }

    int getDelayTime() {
        return _delayTime;
    }

    KDCCommand setResponseLength(int responseLength) {
        _responseLength = responseLength;
        return this;
    }

    int getResponseLength() {
        return _responseLength;
    }

    KDCCommand setWakeupNeeded(boolean wakeupNeeded) {
        _wakeupNeeded = wakeupNeeded;
        return this;
    }

    boolean isWakeupNeeded() {
        return _wakeupNeeded;
    }

    byte[] getCommandBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(getCommandWoTerminator(), 0, getCommandWoTerminator().length);
        byte[] terminator = _terminator.getBytes();
        out.write(terminator, 0, terminator.length);
        return out.toByteArray();
    }

    byte[] getCommandWoTerminator() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(_command, 0, _command.length);
        if (_parameter != null) {
            out.write(_parameter, 0, _parameter.length);
        }
        return out.toByteArray();
    }
}
