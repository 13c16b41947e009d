public final class TeamStats {
   public byte points;
   public byte wins;
   public byte losses;
   public short goalsFor;
   public short goalsAgainst;
   public byte rank;

   public final int sortKey() {
      // Subtraction binds tighter than the shift, and bytes are signed. points 1, wins 3, losses 1,
      // goalsFor 5, goalsAgainst 2 gives 66051.
      return (this.points << 16) + (this.wins - this.losses << 8) + this.goalsFor - this.goalsAgainst;
   }
}
