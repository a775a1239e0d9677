package com.wm.driver.data.fs.util;

import java.io.PrintStream;

/**
 * This class outputs under control a data dump. Each line holds the
 * offset in hex, sixteen bytes in hex grouped by four, and the printable
 * text between asterisks. Lines repeating the previous one are shown
 * once as "-same as above-".
 *
 */
public class Dumper {


    private PrintStream _out = null;
    private static final char[] _hex = { '0', '1', '2', '3', '4', '5', '6', '7',
				       '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    private static Dumper _staticDumper = null;
    private static Object _syncGate = new Object();

    /**
     * no arg constructor that sends output to System.out
     */
    public Dumper() {
        _out = System.out;
    }

    /**
     * a single argument constructor specifying the output print stream
     */
    public Dumper(PrintStream ps) {
        _out = ps;
    }

    /**
     *  allow easy setup or access to printstream
     */
    public void setPrintStream(PrintStream ps) {
        _out = ps;
    }

    /**
     *  allow easy setup or access to printstream
     */
    public PrintStream getPrintStream() {
        return _out;
    }

    /**
     * dump the specified bytes
     */
    public void dumpBytes(byte[] data) {
        dumpBytes(data,0);
    }

    /**
     * dump the specified bytes
     */
    public void dumpBytes(byte[] data, int iOff) {
        int len = data.length;
        dumpBytes(data,iOff,len);
    }

    /**
     * dump the specified bytes, given offset and length
     */
    public void dumpBytes(byte[] data, int iOff, int len) {

        if (_out == null)
            return;

        int width = 16;
        int offset = 0;
        int left = len;
        byte[] bData = new byte[width];
        byte[] bData1 = new byte[width];
        boolean bSame = false;
        StringBuffer sData = new StringBuffer();
        // The comparison buffer starts as the complement of the first byte, so the first line
        // never matches and is always printed. It is only set when there is data to dump.
        if (len > 0)
            bData1[0] = (byte) ~data[0];
        while (left > 0) {
            int lData;
            if (left > width) {
                lData = width;
            } else {
                lData = left;
            }
            // Starts copying at index 0 of data. The iOff argument only sets the printed offset,
            // not where reading begins.
            System.arraycopy(data,offset,bData,0,lData);
            left -= lData;
            offset += lData;
            // When a short final chunk is compared, the tail of bData still holds bytes from the
            // previous line.
            if (equals(bData,bData1)) {
                if (bSame == false) {
                    bSame = true;
                    // Only the first of a run of repeated lines prints the marker; later repeats
                    // are skipped silently.
                    printLine("              -same as above-");
                }
                iOff += lData;
                continue;
            }
            bSame = false;
            copy(bData,bData1);
            sData.setLength(0);
            appendHexInt(iOff,sData);
            sData.append("   ");
            for (int i = 0; i < bData.length; i++) {
                if (i%4==0)
                    sData.append(" ");
                if (i%8==0)
                    sData.append(" ");
                if (i<lData)
                    appendHexByte(bData[i],sData);
                else {
                    sData.append("  ");
                    // Pads the text column with spaces on a short final line, so the text column
                    // stays aligned.
                    bData[i] = (byte) ' ';
                }
            }
            sData.append("  *");
            appendText(bData,sData);
            sData.append("*");
            printLine(sData);
            iOff += lData;
        }
    }

    /**
     * this method creates a staticDumper and then calls
     * dumpBytes on it
     */
    public static void dumpBytes(java.io.PrintStream ps, byte[] ba) {
        // The shared instance is reconfigured on each call, so callers are serialised to keep one
        // call's stream from being swapped in mid-dump.
        synchronized(_syncGate) {
            if (_staticDumper == null) {
                _staticDumper = new Dumper();
            }
            _staticDumper.setPrintStream(ps);
            _staticDumper.dumpBytes(ba);
        }
    }

    /**
     * append the hex byte to the StringBuffer
     */
    private void appendHexByte(byte in, StringBuffer b) {
        // Masking after the shift removes sign extension, so for example byte 0xF3 prints as "F3".
        int i = (in >> 4) & 0x000F;
        b.append(_hex[i]);
        i = (in & 0x000F);
        b.append(_hex[i]);
    }

    /**
     * append the hex byte to the StringBuffer
     */
    private void appendHexChar(char in, StringBuffer b) {
        int i = (in >> 4) & 0x000F;
        b.append(_hex[i]);
        i = (in & 0x000F);
        b.append(_hex[i]);
    }

    /**
     * append the hex digits to the StringBuffer
     */
    private void appendHexInt(int in, StringBuffer b) {
        int i,off;
        // Prints all eight nibbles from most significant to least, so 26 prints as "0000001A".
        for (off=32; off>0; off-=4) {
            i = (in >> off-4) & 0x000F;
            b.append(_hex[i]);
        }
    }

    /**
     * append the text bytes to the StringBuffer
     */
    private void appendText(byte[] value, StringBuffer b) {
        for (int i = 0; i < value.length; i++) {
            // Control bytes and negative (high-bit) bytes are shown as dots.
            if (value[i] < 32 || ((value[i] & 0x7F)==5))
                b.append('.');
            else
                b.append((char) value[i]);
        }
    }

    /**
     * copy bytes
     */
    private void copy(byte[] bIn, byte[] bOut) {
        int inLen = bIn.length;
        int outLen = bOut.length;
        int len;
        if (inLen < outLen)
            len = inLen;
        else
            len = outLen;
        for (int i = 0; i < len; i++)
            bOut[i] = bIn[i];
    }

    /**
     * check for byte array equality
     */
    private boolean equals(byte[] b1, byte[] b2) {
        boolean rc = true;
        if (b1.length == b2.length) {
            for (int i = 0; i < b1.length; i++) {
                if (b1[i] != b2[i]) {
                    rc = false;
                    break;
                }
            }
        } else {
            rc = false;
        }
        return rc;
    }

    /**
     * print the string
     */
    private void printLine(String s) {
        if (_out != null)
            _out.println(s);
    }

    /**
     * print the StringBuffer
     */
    private void printLine(StringBuffer sb) {
        printLine(new String(sb));
    }
}
