package core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Functions {
    
    /**
     * Reads a byte as unsigned, giving 0..255; for example -1 gives 255 and -128 gives 128.
     */
    public static int byteToInt(byte b){
        if( b < 0 ) {
            return (int)b + 256;
        }
        else {
            return (int)b;
        }
    }
 
    /**
     * Inverse of byteToInt for 0..255, for example 200 gives -56. Out-of-range input returns 0,
     * which looks the same as a valid 0.
     */
    public static byte unsignedIntToByte(int value) {
        if(value < 0 || value >= 256) return 0;
        if (value < 128)
               return (byte) value;
        else 
               return (byte)(value - 256);

    }
 
    /**
     * Reads the first four bytes as a big-endian int. Extra bytes are ignored, and fewer than four
     * throw IndexOutOfBoundsException.
     */
    public static int byteArrayToInt(byte[] b)
    {
            ByteBuffer bb = ByteBuffer.wrap(b);
            bb.order(ByteOrder.BIG_ENDIAN);
            return bb.getInt(0);
    }
 
    public static byte[] intToByteArray(int b)
    {
            // A new ByteBuffer is big-endian, so this output round-trips through byteArrayToInt.
            return ByteBuffer.allocate(4).putInt(b).array();
    }
    
    public static long byteArrayToLong(byte[] b)
    {
            ByteBuffer bb = ByteBuffer.wrap(b);
            bb.order(ByteOrder.BIG_ENDIAN);
            return bb.getLong(0);
    }
 
    public static byte[] longToByteArray(long b)
    {
            return ByteBuffer.allocate(8).putLong(b).array();
    }
      
    /**
     * Parse number that can represented by N bits.
     * @param number String representation of a number.
     * @param numOfBits Number of bits.
     * @return Number.
     * @throws NumberFormatException When number cannot be parsed or is not in proper range.
     */
    public static int parseNbitNumber(String number, int numOfBits) throws NumberFormatException {
        int num = 0;
        try {
            num = Integer.parseInt(number);
        }catch (NumberFormatException e) {
            throw new NumberFormatException("Parse error for input number \"" + number + "\".");
        }
        
        // Accepts 0 to 2^numOfBits - 1; with 8 bits, 255 passes and 256 is rejected.
        if(num < 0 || num >= Math.pow(2, numOfBits))
            throw new NumberFormatException("Number " + num + " is out of " + numOfBits + " bits number range.");
        return num;
    }
}
