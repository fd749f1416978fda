package communication;

/**
 * One event packet of a module: address, the header 0xFF 0xF0, event number, number of samples N,
 * N unsigned 16-bit samples, a 6-byte time stamp and a 2-byte checksum, all big-endian.
 */
public class InputPacket {

    /**
     * Bytes around the samples: address, header, event number, N, time stamp and checksum.
     */
    private static final int FRAME_BYTES = 15;
    private static final int DATA_OFFSET = 7;

    private final byte[] packet;

    public InputPacket(byte[] packet) {
        this.packet = packet;
    }

    /**
     * Length in bytes of a packet with the given number of samples.
     */
    public static int countPacketSize(int numOfSamples) {
        return 2 * numOfSamples + FRAME_BYTES;
    }

    /**
     * The checksum is the low 16 bits of the sum of all bytes before it.
     */
    public boolean checkPacket() {
        int sum = 0;
        for (int i = 0; i < packet.length - 2; i++) {
            sum += packet[i] & 0xFF;
        }
        int checksum = ((packet[packet.length - 2] & 0xFF) << 8) | (packet[packet.length - 1] & 0xFF);
        return (sum & 0xFFFF) == checksum;
    }

    public int getPacketLength() {
        return packet.length;
    }

    public byte getAddress() {
        return packet[0];
    }

    public int[] getData() {
        int[] data = new int[(packet.length - FRAME_BYTES) / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = ((packet[DATA_OFFSET + 2 * i] & 0xFF) << 8) | (packet[DATA_OFFSET + 2 * i + 1] & 0xFF);
        }
        return data;
    }

    public byte[] getPacket() {
        return packet;
    }
}
