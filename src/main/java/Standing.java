import java.util.Vector;

/**
 * One team's statistics for one match. A simulated match only sets goals.
 */
public final class Standing {
   public int goals;
   // triples: scorer's roster index (Integer), game time (Integer), own goal (Boolean)
   public Vector goalsLog;
   public int substitutions;
   // roster indices of the players taken off and of the players sent off
   public Vector subsLog;
   public Vector sentOff;
   public int shots;
   public int corners;
   public int fouls;
   public int yellowCards;
   public int redCards;
   public int offsides;
   public int penalties;
   // percentage of the ticks this team had the ball
   public int possession;

   public Standing() {
      this.goalsLog = new Vector();
      this.subsLog = new Vector();
      this.sentOff = new Vector();
   }

   /**
    * A player taken off or sent off cannot come back on.
    */
   public final boolean isLocked(int id) {
      // contains compares with equals, so a new Integer matches a stored one of the same value.
      Integer key = new Integer(id);
      // One check covers both lists, so a player taken off and one sent off are treated alike.
      return this.subsLog.contains(key) || this.sentOff.contains(key);
   }
}
