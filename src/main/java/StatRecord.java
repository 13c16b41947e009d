import java.io.DataInputStream;
import java.io.IOException;

/**
 * A record read as a byte array followed by seven single bytes, in field order.
 */
public final class StatRecord extends FootballGame {

    public byte[] nameBytes;
    public byte statA;
    public byte statB;
    public byte statC;
    public byte statD;
    public byte statE;
    public byte statF;
    public byte statG;

    public StatRecord(DataInputStream in) throws IOException {
        this.nameBytes = readByteArray(in);
        this.statA = in.readByte();
        this.statB = in.readByte();
        this.statC = in.readByte();
        this.statD = in.readByte();
        this.statE = in.readByte();
        this.statF = in.readByte();
        this.statG = in.readByte();
    }

    /**
     * Adds statC, statD and statE only; byte values are sign-extended, so the sum can be negative.
     */
    public final int totalStats() {
        return this.statC + this.statD + this.statE;
    }
}
