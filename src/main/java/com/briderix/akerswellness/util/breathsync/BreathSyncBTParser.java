package com.briderix.akerswellness.util.breathsync;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to parse the data sent from the microcontroller.
 * The data is expected to come in the format:
 * $RRRR,GGGG,BBBB,SS,BB,XXXX<CR><LF>
 * Where the "RRRR" is the red sample, "GGGG" is green,
 * "BBBB" is blue, etc. Note that each value is terminated
 * with a comma (",") and the last value in the string is
 * terminated with a carriage return and line feed.
 *
 */
public class BreathSyncBTParser {

    /**
     * Holds one line at a time; a line longer than 1024 bytes is dropped.
     */
    private byte[] buffer;
    private int endIndex;
    private boolean mDiscardLine;
    private List<Packet> mPackets;
    private StringBuilder mRawData;
    private static final String CHAR_SET = "US-ASCII";

    /**
     * After a new instance of the parser, can call this case to reset completely
     */
    public void reset()
    {
        // Discards any partial line and all collected packets and raw data.
        buffer = new byte[1024];
        endIndex = 0;
        mDiscardLine = false;

        mPackets = new ArrayList<>();
        mRawData = new StringBuilder();
    }

    public BreathSyncBTParser(){
        reset();
    }

    /**
     * Appends new data to the existing buffer
     * @param data
     * @throws UnsupportedEncodingException
     */
    public void appendBuffer(byte[] data) throws UnsupportedEncodingException {

        //Load all data into the buffer until a carriage return and line feed is found
        //sample packet format:
        //$RRRR,GGGG,BBBB,SS,BB,XXXX<CR><LF>

        for (byte b : data) {
            // While discarding, bytes are skipped up to and including the next line feed.
            if (mDiscardLine) {
                //Skip the rest of a line that did not fit into the buffer
                if (b == 0x0A) {
                    mDiscardLine = false;
                }
                continue;
            }
            // Buffer full with no line feed: the partial line is dropped, and if this byte is not
            // itself the line feed the rest of the line is skipped too.
            if (endIndex >= buffer.length) {
                endIndex = 0;
                mDiscardLine = (b != 0x0A);
                continue;
            }
            buffer[endIndex++] = b;
            //A line feed ends each packet
            if(b == 0x0A){

                // The string includes the trailing CR and LF; trim() in the converter removes
                // them.
                String packetString = new String(buffer, 0, endIndex, CHAR_SET);
                Packet packet;
                try {
                    packet = convertStringToPacket(packetString);
                } catch (NumberFormatException e) {
                    packet = null;
                }
                if (packet != null) {
                    // Only lines that parse are counted and kept in raw data; malformed lines,
                    // including those with a field that is not a number, are silently dropped.
                    mPackets.add(packet);
                    mRawData.append(packetString);
                }
                endIndex = 0;
            }
        }
    }

    /**
     * Appends a string to the existing buffer
     * @param data
     * @throws UnsupportedEncodingException
     */
    public void appendBuffer(String data) throws UnsupportedEncodingException {
        //Encode the string with the US-ASCII char set
        appendBuffer(data.getBytes(CHAR_SET));
    }

    public int getPacketCount() {
        return mPackets.size();
    }

    public String getRawData() {
        return mRawData.toString();
    }

    public List<Packet> getPackets(){
        return mPackets;
    }

    public float getAverageRed(){
        if(getPacketCount() <= 0)
            return 0;
        int r = 0;
        for (Packet p : mPackets){
            r += p.red;
        }
        return (float) r / getPacketCount();
    }

    public float getAverageGreen(){
        if(getPacketCount() <= 0)
            return 0;
        int g = 0;
        for (Packet p : mPackets){
            g += p.green;
        }
        return (float) g / getPacketCount();
    }

    public float getAverageBlue(){
        if(getPacketCount() <= 0)
            return 0;
        int b = 0;
        for (Packet p : mPackets){
            b += p.blue;
        }
        return (float) b / getPacketCount();
    }

    private Packet convertStringToPacket(String data){

        Packet packet = new Packet();

        //String sample format:
        //$RRRR,GGGG,BBBB,SS,BB,XX<CR><LF>

        //Note: SS = binary status value as a hex byte and BB = firmware version, also as a hex byte

        //step 1 - remove any unwanted characters
        String dataCopy = data.replace("$", "");

        //step 2 - split the string using , as the delimiter but trim whitespace first
        String[] dataPoint = dataCopy.trim().split(",");

        // Requires six fields and at least two hex digits in the status and firmware fields, so
        // the substrings below cannot go out of range.
        if (dataPoint.length < 6 || dataPoint[3].length() < 2 || dataPoint[4].length() < 2) {
            return null;
        }

        //step 3 - assign values to our new packet
        packet.red = Integer.valueOf(dataPoint[0]);
        // A non-numeric value here throws NumberFormatException, which appendBuffer takes as a
        // malformed line.
        packet.green = Integer.valueOf(dataPoint[1]);
        packet.blue = Integer.valueOf(dataPoint[2]);

        //step 4 - parse the status bits; each status is its own bit within a hex digit
        int statusByte1 = Integer.parseInt(dataPoint[3].substring(0, 1), 16);//start of hex digit #1
        // Only the first status digit's bits are used below.
        int statusByte2 = Integer.parseInt(dataPoint[3].substring(1, 2), 16);//start of hex digit #2

        // Bit 0 of the first status digit, e.g. "3F" gives 3, so both flags are set.
        packet.lowBattery = ((statusByte1 & 0x01) == 0x01);
        packet.hardwareFailure = ((statusByte1 & 0x02) == 0x02);

        //step 5 - parse the firmware version; major and minor versions are separate hex digits
        packet.firmwareMajor = Integer.parseInt(dataPoint[4].substring(0, 1), 16);//start of hex digit #1
        // For example "12" gives major 1 and minor 2.
        packet.firmwareMinor = Integer.parseInt(dataPoint[4].substring(1, 2), 16);//start of hex digit #2

        //Step 6 - Parse the communication count
        packet.counter = Integer.valueOf(dataPoint[5]);

        return packet;
    }
}
