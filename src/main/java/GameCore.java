/*
 * Owns the game loop on a canvas: start initialises the game and the sound player, then launches a
 * thread that runs run. Each frame of about 33 ms, run switches scene if one was requested,
 * updates the active scene, plays queued sounds that are due, waits out the rest of the frame,
 * draws through renderFrame, turns polled key states into flags and advances the global tick.
 * Soft, number, star and pound keys are set by key events, while direction and fire come from
 * polling. gameState 1 runs, 2 pauses and 0 ends the loop; the platform's hide and show calls and
 * pause and resume all go through the guarded pauseGame and resumeGame. Dirty rectangles gathered
 * between frames limit the flush when no full repaint is pending.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCore extends GameCanvas
  implements Runnable
{
  midlet midlet;
  /**
   * 0 stopped, 1 running, 2 paused; the loop thread reads it every frame.
   */
  private static int gameState = 0;
  private Thread gameThread = null;
  static SoundPlayer soundManager;
  public static int lastKey;
  public static boolean keyPound;
  public static boolean keyStar;
  public static boolean keyFire;
  public static boolean keyLeft;
  public static boolean keyRight;
  public static boolean keyUp;
  public static boolean keyDown;
  public static boolean keyLeftSoft;
  public static boolean keyRightSoft;
  public static boolean key0;
  public static boolean key1;
  public static boolean key3;
  public static boolean key7;
  public static boolean key9;
  public static boolean keyUpHold;
  public static boolean keyDownHold;
  /**
   * Index order left, right, up, down, fire must match the k cases in run; keyHistory keeps one
   * 8-bit history per mask, with bit 0 as the latest frame.
   */
  private static int[] keyMasks;
  private static int[] keyHistory;
  private static long startTime;
  private static long frameTime;
  private LoadingScreen loadingIndicator = null;
  private Thread loadingThread;
  /**
   * When true, the next renderFrame asks for a full redraw and flushes the whole screen; paint,
   * pause, resume and scene changes set it.
   */
  boolean repaintNeeded;
  private boolean hasDirtyRect;
  private Rect dirtyRect = new Rect();
  /**
   * Starts at -1, so on the first loop pass the requested scene 0 differs and is entered.
   */
  private int activeSceneIndex = -1;
  private int requestedScene;
  GameScreen activeScene;
  GameScreen[] scenes;

  public GameCore(midlet midlet)
  {
    super(false);

    setFullScreenMode(true);
    this.midlet = midlet;
    FootballGame.gameCore = this;
  }

  /**
   * Only soft keys (-6, -7) and number, star and pound keys are handled here; arrows and fire are
   * read in run through getKeyStates.
   */
  protected final void keyPressed(int keyCode)
  {
    switch (keyCode)
    {
    case -7:
      keyRightSoft = true; 
      return;
    case -6:
      keyLeftSoft = true; 
      return;
    case KEY_NUM0:
      key0 = true; return;

    case KEY_STAR:
      keyStar = true; 
      return;
    case KEY_POUND:
      keyPound = true; 
      return;
    case KEY_NUM1:
      key1 = true; 
      return;
    case KEY_NUM3:
      key3 = true; 
      return;
    case KEY_NUM7:
      key7 = true; 
      return;
    case KEY_NUM9:
      key9 = true; 
      return;
    }
  }

  protected final void keyRepeated(int keyCode)
  {
    switch (keyCode)
    {
    case -7:
    case -6:
    case KEY_POUND:
    case KEY_STAR:
    case KEY_NUM0:
    case KEY_NUM1:
    case KEY_NUM3:
    case KEY_NUM7:
    case KEY_NUM9:
    }
  }

  protected final void keyReleased(int keyCode)
  {
    // Recorded for every release, including codes the switch ignores.
    lastKey = keyCode;
    switch (keyCode)
    {
    case -7:
      keyRightSoft = false;
      return;
    case -6:
      keyLeftSoft = false;
      return;
    case KEY_NUM0:
      key0 = false;
      return;
    case KEY_STAR:
      keyStar = false;
      return;
    case KEY_POUND:
      keyPound = false;
      return;
    case KEY_NUM1:
      key1 = false;
      return;
    case KEY_NUM3:
      key3 = false;
      return;
    case KEY_NUM7:
      key7 = false;
      return;
    case KEY_NUM9:
      key9 = false;
    }
  }

  public final void start()
  {
    gameState = 1;
    // frameTime starts equal to startTime, so the first frame's wait is measured from start; the
    // random generator is seeded with the same time.
    startTime = frameTime = System.currentTimeMillis();
    FootballGame.random = new Random(startTime);
    try
    {
      // Exceptions from init are swallowed, so sound setup and the game thread still start.
      FootballGame.init();
    }
    catch (Exception e)
    {
    }
    soundManager = new SoundPlayer();
    // One player and one volume control slot per sound name.
    soundManager.players = new Player[soundManager.soundCount = FootballGame.soundNames.length];
    soundManager.volumeControls = new VolumeControl[soundManager.soundCount];
    soundManager.currentIndex = -1;
    soundManager.currentLoops = 0;
    soundManager.keepLoaded = false;
    soundManager.preloadAll();
    this.repaintNeeded = true;
    this.hasDirtyRect = false;
    this.gameThread = new Thread(this);
    this.gameThread.start();
  }

  public final synchronized void hideNotify()
  {
    pauseGame();
  }

  public final synchronized void showNotify() {
    resumeGame();
  }

  public final synchronized void pause() {
    pauseGame();
  }

  public final synchronized void resume() {
    resumeGame();
  }

  private void pauseGame() {
    // The guard makes repeated pause calls no-ops, so the current sound is stopped only once.
    if (gameState != 2) {
      gameState = 2;
      if (soundManager != null)
        soundManager.stop(soundManager.currentIndex);
      this.repaintNeeded = true;
    }
  }

  private void resumeGame() {
    // Rebinds graphics, clears every key history and flag so keys held during the pause don't
    // count as pressed or held, then replays the current sound with its loop count.
    if (gameState != 1) {
      setGraphics(getGraphics());
      int l = keyHistory.length;
      for (int i = 0; i < l; i++) keyHistory[i] = 0;
      keyDownHold = keyUpHold = key9 = key7 = key3 = key1 = key0 = keyRightSoft = keyLeftSoft = keyDown = keyUp = keyRight = keyLeft = keyFire = keyStar = keyPound = false;
      if (soundManager != null)
        soundManager.play(soundManager.currentIndex, soundManager.currentLoops);
      this.repaintNeeded = true;
      gameState = 1;
    }
  }

  public final synchronized void saveConfig()
  {
    if (this.scenes != null)
    {
      OptionsScene options;
      // Index 2 is the OptionsScene in run's scene array; failures while saving or writing the
      // record are ignored and both streams are closed in finally.
      if ((options = (OptionsScene)this.scenes[2]) != null)
      {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(stream);
        try
        {
          options.save(dataStream);
          FootballGame.writeRecord("en_LFP2009CFG", stream.toByteArray());
        }
        catch (Exception e)
        {
        }
        finally
        {
          try {
            stream.close();
          }
          catch (Exception e)
          {
          }
          try
          {
            dataStream.close();
          }
          catch (Exception e)
          {
          }

        }

      }

    }

    // Runs whether or not the options were saved; state 0 ends the run loop.
    gameState = 0;
    this.gameThread = null;
    FootballGame.releaseGraphics();
  }

  public final void showLoading()
  {
    // Only one indicator and thread exist at a time, so repeated calls do nothing.
    if (this.loadingIndicator == null)
    {
      this.loadingIndicator = new LoadingScreen(50L, -12353081);
      this.loadingThread = new Thread(this.loadingIndicator);
      this.loadingThread.start();
    }
  }

  public final void hideLoading()
  {
    if (this.loadingIndicator != null)
    {
      // Releases the indicator, then joins its thread so it has ended before renderFrame goes back
      // to drawing the scene.
      this.loadingIndicator.release();
      this.loadingIndicator = null;
      try
      {
        this.loadingThread.join();
      }
      catch (Exception e)
      {
      }
      this.loadingThread = null;
    }
  }

  private static void setGraphics(Graphics graphics)
  {
    FootballGame.screenGraphics = graphics;
    // screenGraphics and directGraphics are always set together from the same Graphics.
    FootballGame.directGraphics = DirectUtils.getDirectGraphics(graphics);
  }

  public final synchronized void paint(Graphics graphics)
  {
    // Shows the off-screen buffer (the host's flushGraphics paints through here) and requests a
    // full repaint; the game draws in renderFrame on the game thread.
    super.paint(graphics);
    this.repaintNeeded = true;
  }

  public final void renderFrame()
  {
    // Nothing is drawn while hidden, and the dirty state is kept until the next shown frame.
    if (isShown())
    {
      if (FootballGame.screenGraphics == null)
        setGraphics(getGraphics());
      Graphics graphics = FootballGame.screenGraphics;

      // While an indicator exists it is drawn instead of the scene.
      if (this.loadingIndicator != null)
        this.loadingIndicator.paint(this.repaintNeeded);
      else
      {
        FootballGame.resetClip(graphics);

        if (this.activeScene != null && !this.activeScene.inactive)
          this.activeScene.refresh(this.repaintNeeded);
      }
      // A pending full repaint flushes everything; otherwise only the dirty area, e.g. left 10,
      // top 20, right 50, bottom 40 flushes 40 by 20 at (10, 20).
      if (this.repaintNeeded) {
        flushGraphics();
        this.repaintNeeded = false;
      }
      else if (this.hasDirtyRect) {
        flushGraphics(this.dirtyRect.left, this.dirtyRect.top, this.dirtyRect.right - this.dirtyRect.left, this.dirtyRect.bottom - this.dirtyRect.top);
      }

      // Clears the flag and sets the bounds to inverted extremes, so nothing partial is flushed
      // until markDirty is called again.
      this.hasDirtyRect = false; this.dirtyRect.left = (this.dirtyRect.top = Integer.MAX_VALUE); this.dirtyRect.right = (this.dirtyRect.bottom = Integer.MIN_VALUE);
    }
  }

  public final void markDirty(int left, int top, int right, int bottom)
  {
    // Marks build up over the frame until renderFrame flushes them; Camera.update marks its clip
    // area here each update.
    this.dirtyRect.expandTo(left, top, right, bottom);
    this.hasDirtyRect = true;
  }

  public final void markDirtyRect(Rect rect)
  {
    this.dirtyRect.expandTo(rect.left, rect.top, rect.right, rect.bottom);
    this.hasDirtyRect = true;
  }

  public static boolean consumeAction()
  {
    // Any of star, 0, fire or pound counts as one action; all four are cleared so a single press
    // is consumed only once.
    if ((keyStar) || (key0) || (keyFire) || (keyPound))
    {
      keyPound = keyFire = key0 = keyStar = false;
      return true;
    }
    return false;
  }

  public final void setRequestedScene(int sceneIndex)
  {
    // Only records the request; the switch happens at the top of the next loop pass on the game
    // thread.
    this.requestedScene = sceneIndex;
  }

  public final void run()
  {
    try {
      // Array order fixes the indices used elsewhere, for example 2 in saveConfig; each scene gets
      // its position as sceneIndex.
      this.scenes = new GameScreen[] { new SoundOptionScreen(), new SplashScreen(), new OptionsScene(), new MatchScreen() };

      for (int i = 0; i < this.scenes.length; i++) this.scenes[i].sceneIndex = i;

      this.requestedScene = 0;
      // saveConfig sets the state to 0 when the application exits, which ends the loop.
      while (gameState != 0) {
        // While paused nothing is updated, played or drawn; resumeGame sets the state back to 1.
        if (gameState == 2) {
          // wait releases the monitor, so the synchronized pause and resume calls can run while
          // the loop idles and rechecks every 33 ms.
          synchronized (this) { wait(33L); }
          continue;
        }
        if (this.requestedScene != this.activeSceneIndex) {
          // The old scene's onExit runs before the new scene's onEnter, and a full repaint is
          // forced.
          if (this.activeScene != null) this.activeScene.onExit();
          this.activeSceneIndex = this.requestedScene;
          this.activeScene = this.scenes[this.activeSceneIndex];
          this.activeScene.onEnter();
          this.repaintNeeded = true;
        }
        if (!this.activeScene.inactive) this.activeScene.onUpdate();

        SoundPlayer sound = soundManager;
        // queued sounds are stored as triples: start tick, sound index, loop count
        for (int m = 0; m < sound.soundQueue.size(); ) {
          // After a due triple is played its three entries are removed at m, so m stays put; e.g.
          // queue [5,2,1, 9,0,0] at tick 6 plays sound 2 with 1 loop, then 9 > 6 moves m to 3 and
          // the loop ends.
          if (FootballGame.tick >= ((Integer)sound.soundQueue.elementAt(m)).intValue())
          {
            sound.play((Integer)sound.soundQueue.elementAt(m + 1), (Integer)sound.soundQueue.elementAt(m + 2));
            sound.soundQueue.removeElementAt(m);
            sound.soundQueue.removeElementAt(m);
            sound.soundQueue.removeElementAt(m);
          } else {
            m += 3;
          }
        }

        try
        {
          long delay;
          // Delay is 33 ms minus time since the last frame: a 20 ms frame waits 13 ms, a 40 ms
          // frame only yields.
          if ((delay = frameTime - System.currentTimeMillis() + 33L) > 0L)
            synchronized (this) { wait(delay);
            }
          else Thread.yield(); 
        } catch (Exception e) {
        }
        frameTime = System.currentTimeMillis();

        renderFrame();
        // Keys are polled once per frame, after drawing.
        int pressedKeys = getKeyStates();
        int length = keyHistory.length;
        for (int k = 0; k < length; k++)
        {
          // shift register of the last eight frames' pressed state for this key
          keyHistory[k] = keyHistory[k] << 1 & 0xFF;
          if ((pressedKeys & keyMasks[k]) != 0) {
            keyHistory[k] |= 1;
          }
          // Low two bits 01 mean pressed this frame but not the last and set the flag; 10 mean
          // just released and clear it; 00 and 11 fall to default.
          switch (keyHistory[k] & 0x3)
          {
          case 1:
            switch (k)
            {
            case 0:
              keyLeft = true;
              break;
            case 1:
              keyRight = true;
              break;
            case 2:
              keyUp = true;
              break;
            case 3:
              keyDown = true;
              break;
            case 4:
              keyFire = true;
            }
            break;
          case 2:
            switch (k)
            {
            case 0:
              keyLeft = false;
              break;
            case 1:
              keyRight = false;
              break;
            case 2:
              keyUpHold = keyUp = false;
              break;
            case 3:
              keyDownHold = keyDown = false;
              break;
            case 4:
              keyFire = false;
            }

            break;
          default:
            // 255 means held for all of the last eight frames; only up and down get hold flags,
            // cleared on their release edge.
            if (keyHistory[k] != 255) break;
            switch (k)
            {
            case 2:
              keyUpHold = true;
              break;
            case 3:
              keyDownHold = true;
            }
            break;
          }
        }

        // One tick per frame; queued sound start times are compared against it.
        FootballGame.advanceTick();
      }
    }
    catch (Exception e)
    {
    }
  }

  static
  {
    // Sizes the history array to the five masks.
    keyHistory = new int[(keyMasks = new int[] { LEFT_PRESSED, RIGHT_PRESSED, UP_PRESSED, DOWN_PRESSED, FIRE_PRESSED }).length];
  }
}
