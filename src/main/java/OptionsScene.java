import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Scene 2, the main menu. It keeps the sound question's answer and the config saved on exit, and
 * takes back a match's result: how it ended and both teams' statistics.
 */
public class OptionsScene extends GameScreen {

   // 0 = sound on, 1 = off, as SoundOptionScreen leaves it.
   int soundChoice;
   // How the last match ended: 0 played to the end, 1 quit from the pause menu.
   int exitCode;
   Standing homeStats;
   Standing awayStats;
   // Title of the pre-match dialog (GameScreen.createScreen case 1).
   byte[] matchTitle;

   public void save(DataOutputStream out) throws IOException {
      out.writeByte(this.soundChoice);
   }

   public void onUpdate() {
   }

   public void onEvent(Node node, int event) {
   }
}
