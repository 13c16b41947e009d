/*
 * Holds one club's save-file entry. The constructor parses names, kit keys and extra bytes from a
 * stream and starts the lineup as the identity order 0..squadSize-1. readAllBytes and writeTo load
 * and store only the formation byte and one lineup byte per squad slot. The lineup maps each slot
 * to an offset inside this club's block of the owner's players array, so swapping slots reorders
 * the side without moving player records. Each kit key packs six 5-bit fields that pick 5-int
 * colour groups in a shared colours array.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Genome extends FootballGame {

    public Genome(SaveData owner, byte index, DataInputStream in) throws IOException {
        this.owner = owner;
        this.index = index;
        name = readByteArray(in);
        // The second byte array is read and discarded so that the stadium and the fields after it
        // stay aligned with the stream.
        readByteArray(in);
        stadium = readByteArray(in);
        coach = readByteArray(in);
        mode = in.readByte();
        this.formation = in.readByte();
        keeperHomeKit = in.readInt();
        homeKit = in.readInt();
        keeperAwayKit = in.readInt();
        awayKit = in.readInt();
        extra = readByteArray(in);
        int cols = this.owner.squadSize;
        lineup = new byte[cols];
        for (byte i = 0; i < cols; i++) {
            lineup[i] = i;
        }
    }

    /**
     * Reads exactly the layout writeTo produces: one formation byte, then squadSize lineup bytes,
     * with squadSize taken from the owner at call time.
     */
    public final void readAllBytes(DataInputStream in) throws IOException {
        this.formation = in.readByte();
        int cols = owner.squadSize;
        lineup = new byte[cols];
        for (int i = 0; i < cols; i++) {
            lineup[i] = in.readByte();
        }
    }

    public final void writeTo(DataOutputStream out) throws IOException {
        out.writeByte(formation);
        for (int i = 0; i < owner.squadSize; i++) {
            out.writeByte(lineup[i]);
        }
    }

    public final int rating() {
        int total = 0;
        for (int i = 0; i < owner.squadSize; i++) {
            total += getPlayer(i).totalStats();
        }
        return total / owner.squadSize;
    }

    public final StatRecord getPlayer(int slot) {
        // Players are stored club after club. With squadSize 11, index 2 and lineup[3] equal to 5,
        // this reads players[27].
        return owner.players[index * owner.squadSize + lineup[slot]];
    }

    public final void swap(int slot, int slot2) {
        byte swapped = lineup[slot];
        lineup[slot] = lineup[slot2];
        lineup[slot2] = swapped;
    }

    // Picks the 5-bit field for the given slot out of the packed key and turns it into an array offset
    private static int kitColorOffset(int key, int slot) {
        // For slot 1 the field is bits 5 to 9 of the key, and a field value of 3 gives offset 57 +
        // 15 = 72.
        return 57 + (key >> kitFieldShifts[slot] & 31) * 5;
    }

    public final void copyKitColors(byte position, int kit, int[] colors, int[] row) {
        int kitKey;
        if (position == 0) {
            if (kit == 0) {
                kitKey = keeperHomeKit;
            } else {
                kitKey = keeperAwayKit;
            }
        } else if (kit == 0) {
            kitKey = homeKit;
        } else {
            kitKey = awayKit;
        }
        // Slots are copied from 5 down to 0 into row positions 19, 24, ... 44, so row must hold at
        // least 49 ints.
        for (int i = 5, j = 19; i >= 0; i--, j += 5) {
            System.arraycopy(colors, kitColorOffset(kitKey, i), row, j, 5);
        }

    }

    /**
     * Only the third int (offset +2) of each slot group is compared. The result is a weighted sum
     * of colorDistance terms, and the average of slots 2 to 5 carries the largest weight, 150.
     */
    public static int kitDistance(int kitA, int kitB, int[] colors) {
        int[] palA = new int[6];
        int[] palB = new int[6];
        for (int i = 0; i < 6; i++) {
            palA[i] = colors[kitColorOffset(kitA, i) + 2];
            palB[i] = colors[kitColorOffset(kitB, i) + 2];
        }
        int avgA = averageColor(new int[]{palA[2], palA[3], palA[4], palA[5]});
        int avgB = averageColor(new int[]{palB[2], palB[3], palB[4], palB[5]});
        return colorDistance(avgA, avgB) * 150
                + colorDistance(palA[0], palB[0]) * 10
                + colorDistance(palA[1], palB[1]) * 25
                + colorDistance(palA[5], palB[5]) * 20
                + colorDistance(palA[4], palB[4]) * 20
                + colorDistance(palA[3], palB[3]) * 20
                + colorDistance(palA[2], palB[2]) * 20
                + colorDistance(averageColor(new int[]{avgA, palA[0], palA[1]}), averageColor(new int[]{avgB, palB[0], palB[1]})) * 100;
    }

    private SaveData owner;
    public byte index;
    public byte[] name;
    public byte[] stadium;
    public byte[] coach;
    public byte mode;
    private int keeperHomeKit;
    public int homeKit;
    private int keeperAwayKit;
    public int awayKit;
    public byte[] extra;
    public byte formation;
    public byte[] lineup;
    private static int[] kitFieldShifts = new int[]{0, 5, 10, 15, 20, 25};
}
