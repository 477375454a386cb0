package device.control2;

import java.util.Arrays;

/**
 * Length-prefixed control packets: the first byte is the packet's total length, the rest its
 * payload.
 */
public final class PacketCodec
{
    /**
     * Throws when the packet is too short to hold a payload or its length byte disagrees with
     * its size.
     */
    public static void validate(byte[] packet)
    {
        if (packet == null || packet.length < 2)
        {
            throw new IllegalArgumentException("Packet too short");
        }

        if (packet[0] != packet.length)
        {
            throw new IllegalArgumentException("Packet length " + packet[0] + " does not match size " + packet.length);
        }
    }

    /**
     * The payload of a validated packet.
     */
    public static Object decode(byte[] packet)
    {
        return Arrays.copyOfRange(packet, 1, packet.length);
    }
}
