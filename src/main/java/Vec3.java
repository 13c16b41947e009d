public class Vec3 extends FootballGame {

    /**
     * Integer coordinates.
     */
    int x, y, z;
}
