/*
 * Holds one player's name and seven signed byte stats read from a stream in a fixed order;
 * totalStats adds three of them.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class StatRecord extends FootballGame {

    public byte[] name;
    public byte appearance;
    public byte position;
    public byte speed;
    public byte power;
    public byte technique;
    public byte shirtNumber;
    public byte statG;

    /**
     * Field order must match the resource: name, then appearance, position, speed, power,
     * technique, shirtNumber and statG, one byte each.
     */
    public StatRecord(DataInputStream in) throws IOException {
        this.name = readByteArray(in);
        this.appearance = in.readByte();
        this.position = in.readByte();
        this.speed = in.readByte();
        this.power = in.readByte();
        this.technique = in.readByte();
        this.shirtNumber = in.readByte();
        this.statG = in.readByte();
    }

    /**
     * Adds speed, power and technique only; byte values are sign-extended, so the sum can be negative.
     */
    public final int totalStats() {
        return this.speed + this.power + this.technique;
    }
}
