import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Genome extends FootballGame {

    public Genome(SaveData owner, byte index, DataInputStream in) throws IOException {
        this.owner = owner;
        this.index = index;
        partA = readByteArray(in);
        readByteArray(in);
        partB = readByteArray(in);
        partC = readByteArray(in);
        mode = (byte) in.readByte();
        this.phase = (byte) in.readByte();
        offsetA = in.readInt();
        offsetC = in.readInt();
        offsetB = in.readInt();
        offsetD = in.readInt();
        extra = readByteArray(in);
        int cols = this.owner.columns;
        order = new byte[cols];
        for (byte i = 0; i < cols; i++) {
            order[i] = i;
        }
    }

    public final void readAllBytes(DataInputStream in) throws IOException {
        this.phase = (byte) in.readByte();
        int cols = owner.columns;
        order = new byte[cols];
        for (int i = 0; i < cols; i++) {
            order[i] = (byte) in.readByte();
        }
    }

    public final void writeTo(DataOutputStream out) throws IOException {
        out.writeByte(phase);
        for (int i = 0; i < owner.columns; i++) {
            out.writeByte(order[i]);
        }
    }

    public final int averageValue() {
        int total = 0;
        for (int i = 0; i < owner.columns; i++) {
            total += getCell(i).totalStats();
        }
        return total / owner.columns;
    }

    public final StatRecord getCell(int column) {
        return owner.cells[index * owner.columns + order[column]];
    }

    public final void swap(int column, int column2) {
        byte column1 = order[column];
        order[column] = order[column2];
        order[column2] = column1;
    }

    // Picks the 5-bit field for the given slot out of the packed key and turns it into an array offset
    private static int cellOffset(int key, int slot) {
        return 57 + (key >> shifts[slot] & 31) * 5;
    }

    public final void copySegment(byte segBase, int segOffset, int[] obj, int[] objBase) {
        int seg0;
        if (segBase == 0) {
            if (segOffset == 0) {
                seg0 = offsetA;
            } else {
                seg0 = offsetB;
            }
        } else if (segOffset == 0) {
            seg0 = offsetC;
        } else {
            seg0 = offsetD;
        }
        for (int i = 5, j = 19; i >= 0; i--, j += 5) {
            System.arraycopy(obj, cellOffset(seg0, i), objBase, j, 5);
        }

    }

    public static int scorePair(int colorKeyA, int colorKeyB, int[] colorData) {
        int[] palA = new int[6];
        int[] palB = new int[6];
        for (int i = 0; i < 6; i++) {
            palA[i] = colorData[cellOffset(colorKeyA, i) + 2];
            palB[i] = colorData[cellOffset(colorKeyB, i) + 2];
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
    public byte[] partA;
    public byte[] partB;
    public byte[] partC;
    public byte mode;
    private int offsetA;
    public int offsetC;
    private int offsetB;
    public int offsetD;
    public byte[] extra;
    public byte phase;
    public byte[] order;
    private static int[] shifts = new int[]{0, 5, 10, 15, 20, 25};
}
