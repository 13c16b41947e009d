/**
 * Plain holder for three int coordinates, posX, posY and posZ.
 */
public class Vec3 extends FootballGame {

    int posX, posY, posZ;
}
