public final class TeamStats {
   public byte red;
   public byte green;
   public byte blue;
   public short hueA;
   public short hueB;
   public byte weight;

   public final int difference() {
      // Subtraction binds tighter than the shift, and bytes are signed. red 1, green 3, blue 1,
      // hueA 5, hueB 2 gives 66051.
      return (this.red << 16) + (this.green - this.blue << 8) + this.hueA - this.hueB;
   }
}
