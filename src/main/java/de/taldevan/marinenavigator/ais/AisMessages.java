/*
 * Turns NMEA AIS lines into AisMessage objects. decode checks the checksum and field layout and
 * joins multi-sentence payloads in pending until the last part arrives. decodePayload then reads
 * fixed bit fields through Bits into a PositionReport or a ShipStaticData. Each instance holds its
 * own pending parts, so every input stream needs a separate instance.
 */
package de.taldevan.marinenavigator.ais;

import java.util.HashMap;
import java.util.Map;

/**
 * Decodes NMEA 0183 AIS sentences (!--VDM, !--VDO) into messages. One instance per input stream,
 * because it keeps the parts of multi-sentence messages until the last part arrives.
 */
public class AisMessages {

    public static class AisMessage {
        public final int type;
        public final int mmsi;
        /** true for !--VDO sentences, which report the own ship. */
        public final boolean own;

        AisMessage(int type, int mmsi, boolean own) {
            this.type = type;
            this.mmsi = mmsi;
            this.own = own;
        }
    }

    /** Types 1, 2, 3 (class A) and 18, 19 (class B). Type 19 also carries static data. */
    public static class PositionReport extends AisMessage {
        public final double latitude;
        public final double longitude;
        /** knots, 0 when not available */
        public final float speed;
        /** degrees true, 0 when not available */
        public final float course;
        public final ShipStaticData staticData;

        PositionReport(int type, int mmsi, boolean own, double latitude, double longitude, float speed,
                       float course, ShipStaticData staticData) {
            super(type, mmsi, own);
            this.latitude = latitude;
            this.longitude = longitude;
            this.speed = speed;
            this.course = course;
            this.staticData = staticData;
        }

        /** Latitude 91 and longitude 181 mean "not available". */
        public boolean hasPosition() {
            // Example: the raw latitude 54600000 / 600000 gives 91, which fails the check.
            return Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
        }
    }

    /**
     * Types 5, 19 and 24. For type 24 part is 0 (only the name is valid) or 1 (all but the name),
     * otherwise it is -1. Dimensions are metres from the position reference point, 0 = unknown.
     */
    public static class ShipStaticData extends AisMessage {
        final int part;
        /**
         * Not final, so AisTarget can merge the name of a type 24 part 0 into earlier data.
         */
        String name;
        final String callSign;
        final int toBow;
        final int toStern;
        final int toPort;
        final int toStarboard;

        ShipStaticData(int type, int mmsi, boolean own, int part, String name, String callSign, int toBow,
                       int toStern, int toPort, int toStarboard) {
            super(type, mmsi, own);
            this.part = part;
            this.name = name;
            this.callSign = callSign;
            this.toBow = toBow;
            this.toStern = toStern;
            this.toPort = toPort;
            this.toStarboard = toStarboard;
        }

        public String getName() { return name; }
        public String getCallSign() { return callSign; }
        public int getToBow() { return toBow; }
        public int getToStern() { return toStern; }
        public int getToPort() { return toPort; }
        public int getToStarboard() { return toStarboard; }
    }

    /**
     * Collects the payloads of one multi-sentence message; next is the part number expected next.
     */
    private static class Assembly {
        final StringBuilder payload = new StringBuilder();
        int next = 2;
    }

    /**
     * Keyed by sequence id and channel, so interleaved messages on different ids or channels are
     * assembled separately.
     */
    private final Map<String, Assembly> pending = new HashMap<>();

    /**
     * Returns the message completed by this line, or null when the line is no AIS sentence, has a
     * bad checksum, is a part of a message still incomplete, or holds a type not decoded here.
     */
    public AisMessage decode(String line) {
        int start = line.indexOf('!');
        int star = line.lastIndexOf('*');
        // A line needs a '!', a later '*' and two checksum characters after it.
        if (start < 0 || star < start || star + 3 > line.length())
            return null;
        int sum = 0;
        // XOR of every character strictly between '!' and '*'.
        for (int i = start + 1; i < star; i++)
            sum ^= line.charAt(i);
        try {
            // The two characters are read as hex, so "5C" means 92.
            if (sum != Integer.parseInt(line.substring(star + 1, star + 3), 16))
                return null;
        } catch (NumberFormatException e) {
            return null;
        }
        // !AIVDM,<total>,<number>,<sequence id>,<channel>,<payload>,<fill bits>
        String[] f = line.substring(start + 1, star).split(",", -1);
        // The first field must be five characters, for example a two-letter talker followed by
        // VDM.
        if (f.length != 7 || f[0].length() != 5 || !(f[0].endsWith("VDM") || f[0].endsWith("VDO")))
            return null;
        boolean own = f[0].endsWith("VDO");
        try {
            int total = Integer.parseInt(f[1]);
            int number = Integer.parseInt(f[2]);
            int fill = Integer.parseInt(f[6]);
            String payload = f[5];
            if (total > 1) {
                String key = f[3] + "," + f[4];
                Assembly assembly;
                // Part 1 always starts a fresh assembly and replaces any unfinished one under the
                // same key.
                if (number == 1) {
                    assembly = new Assembly();
                    pending.put(key, assembly);
                } else {
                    assembly = pending.get(key);
                    // A missing or out-of-order part drops the whole message.
                    if (assembly == null || assembly.next != number) {
                        pending.remove(key);
                        return null;
                    }
                    assembly.next++;
                }
                assembly.payload.append(payload);
                // With total 2, part 1 returns null here; part 2 appends, removes the key and
                // falls through to decoding.
                if (number < total)
                    return null;
                pending.remove(key);
                payload = assembly.payload.toString();
            }
            // The fill bits come from the last sentence only.
            return decodePayload(payload, fill, own);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static AisMessage decodePayload(String payload, int fill, boolean own) {
        Bits b = new Bits(payload, fill);
        // 38 bits cover the type (6), the repeat indicator (2) and the MMSI (30).
        if (b.length < 38)
            return null;
        int type = b.unsigned(0, 6);
        int mmsi = b.unsigned(8, 30);
        switch (type) {
            case 1:
            case 2:
            case 3:
                if (b.length < 137)
                    return null;
                // Positions are in 1/10000 minute, so 600000 units make one degree; for example
                // 32400000 gives 54.0.
                return new PositionReport(type, mmsi, own, b.signed(89, 27) / 600000.0, b.signed(61, 28) / 600000.0,
                        speed(b.unsigned(50, 10)), course(b.unsigned(116, 12)), null);
            case 18:
            case 19: {
                // Type 19 needs 301 bits because the last dimension field ends at bit 301.
                if (b.length < (type == 18 ? 133 : 301))
                    return null;
                ShipStaticData data = null;
                // Type 19 carries no call sign, and part -1 makes setStaticData replace the stored
                // data.
                if (type == 19)
                    data = new ShipStaticData(type, mmsi, own, -1, b.text(143, 20), "", b.unsigned(271, 9),
                            b.unsigned(280, 9), b.unsigned(289, 6), b.unsigned(295, 6));
                return new PositionReport(type, mmsi, own, b.signed(85, 27) / 600000.0, b.signed(57, 28) / 600000.0,
                        speed(b.unsigned(46, 10)), course(b.unsigned(112, 12)), data);
            }
            case 5:
                if (b.length < 270)
                    return null;
                return new ShipStaticData(type, mmsi, own, -1, b.text(112, 20), b.text(70, 7), b.unsigned(240, 9),
                        b.unsigned(249, 9), b.unsigned(258, 6), b.unsigned(264, 6));
            case 24: {
                int part = b.unsigned(38, 2);
                // 160 bits is the 20-character name starting at bit 40.
                if (part == 0 && b.length >= 160)
                    return new ShipStaticData(type, mmsi, own, 0, b.text(40, 20), "", 0, 0, 0, 0);
                // 162 bits is where the last dimension field ends.
                if (part == 1 && b.length >= 162)
                    return new ShipStaticData(type, mmsi, own, 1, "", b.text(90, 7), b.unsigned(132, 9),
                            b.unsigned(141, 9), b.unsigned(150, 6), b.unsigned(156, 6));
                return null;
            }
            default:
                return null;
        }
    }

    /** 0.1 knot steps, 1023 = not available. */
    private static float speed(int value) {
        // Example: 125 gives 12.5 knots.
        return value == 1023 ? 0 : value / 10f;
    }

    /** 0.1 degree steps, 3600 and above = not available. */
    private static float course(int value) {
        return value >= 3600 ? 0 : value / 10f;
    }

    /** The payload as a bit string: each character carries 6 bits, the last fill bits are unused. */
    private static class Bits {
        final byte[] sixBits;
        final int length;

        Bits(String payload, int fill) {
            sixBits = new byte[payload.length()];
            for (int i = 0; i < sixBits.length; i++) {
                // '0' to 'W' map to 0 to 39, and '`' to 'w' have 8 more subtracted; for example
                // 'w' gives 119 - 48 - 8 = 63.
                int v = payload.charAt(i) - 48;
                if (v > 40)
                    v -= 8;
                sixBits[i] = (byte) (v & 0x3f);
            }
            // Length in bits; for example 28 characters with 0 fill give 168.
            length = sixBits.length * 6 - fill;
        }

        /**
         * Callers check length first, because reading past the last character throws
         * ArrayIndexOutOfBoundsException.
         */
        int unsigned(int start, int count) {
            int value = 0;
            for (int i = start; i < start + count; i++)
                value = (value << 1) | ((sixBits[i / 6] >> (5 - i % 6)) & 1);
            return value;
        }

        int signed(int start, int count) {
            int value = unsigned(start, count);
            // Sign extension by shifting the field to the top and back; for example 28 one-bits
            // give -1.
            return (value << (32 - count)) >> (32 - count);
        }

        /** 6-bit ASCII: 0..31 are '@'..'_', 32..63 are ' '..'?'; '@' pads the end. */
        String text(int start, int chars) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < chars; i++) {
                int c = unsigned(start + 6 * i, 6);
                // Value 0 is the '@' padding and ends the text; trim removes trailing spaces.
                if (c == 0)
                    break;
                s.append((char) (c < 32 ? c + 64 : c));
            }
            return s.toString().trim();
        }
    }
}
