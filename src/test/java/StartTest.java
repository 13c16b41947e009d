import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The start: the sound question (answered "No"), then the splash, then the menu (scene 2). */
public class StartTest {

    @Test
    public void soundQuestionThenSplashThenMenuKeepingTheAnswer() throws Exception {
        GameHost.menu();
        // Exactly these three scenes, in this order: none is skipped or shown twice.
        assertEquals("[0, 1, 2]", GameHost.scenesSeen.toString());
        assertEquals("the menu keeps the answer, the sound is off", 1, GameHost.soundAnswered);
    }
}
