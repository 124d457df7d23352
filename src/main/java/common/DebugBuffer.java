package common;

import java.nio.ByteBuffer;

public class DebugBuffer {

    /**
     * Prints a byte count line, then 16 bytes per row as offset, hex pairs and text. The offset
     * has four hex digits, so offset 32 prints "0020" and offsets wrap after 65535.
     */
    public static final String toHexDump(byte[] buffer) {
        /* A handy little helper for debug print statements.  Takes an array of
         * bytes, and formats them in a hex dump format similar to hd.
         */
        // Hex digits, for printing and translations between ascii and hex
        final char[] HEXDIGITS = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

        // the string being built
        String msg = buffer.length + " bytes:\n";
        String charmsg = "";

        for (int i=0; i< buffer.length; i++) {
            // first, print the position
            if (i % 16 == 0) {
                if (i > 0) {
                    msg += "    " + charmsg + "\n";
                    charmsg = "";
                }
                msg += HEXDIGITS[(i >> 12) & 0xF];
                msg += HEXDIGITS[(i >> 8) & 0xF];
                msg += HEXDIGITS[(i >> 4) & 0xF];
                msg += HEXDIGITS[i & 0xF] + "  ";
            }

            // next, write it out as hex numbers
            byte b1 = (byte) (buffer[i] >> 4);
            // Shifting a negative byte sign-extends it, and adding 0x10 corrects the index. For
            // example, 0xA5 gives b1 = -6, index 10, digit 'a'.
            char h1 = HEXDIGITS[b1 < 0 ? b1 + 0x10 : b1];
            char h2 = HEXDIGITS[buffer[i] & 0xF];
            msg = msg + h1 + h2 + " ";

            // now, write it out as text
            char c = (char)buffer[i];
            if (Character.isISOControl(c))
                charmsg = charmsg + ".";
            else
                charmsg = charmsg + c;
        }
        if (buffer.length > 0)
            msg += "    " + charmsg + "\n";

        return(msg);
    }    // end public static final String toHexDump(byte[] buffer) {

    public static final String inputToHexDump(ByteBuffer buffer) {
        // Works on a duplicate so the caller's position and limit stay unchanged. Flip treats the
        // buffer as being filled, so bytes from 0 to the current position are dumped.
        ByteBuffer lb = buffer.duplicate();
        lb.flip();

        byte[] l = new byte[lb.limit()];
        lb.get(l);
        return(DebugBuffer.toHexDump(l));
    }

    public static final String outputToHexDump(ByteBuffer buffer) {
        // Dumps only the bytes between position and limit, as for a buffer ready to be drained.
        byte[] l = new byte[buffer.remaining()];
        buffer.duplicate().get(l);

        return(DebugBuffer.toHexDump(l));
    }

}
