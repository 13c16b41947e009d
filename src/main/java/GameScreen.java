/*
 * Base class for the game's screens, holding each screen's node list, an optional list box and
 * carousel, and a small state machine of previous, current and pending state. Drawing goes through
 * a screen-sized off-screen buffer: loadBackground creates it and loads the backdrop,
 * drawBackground paints the backdrop into it, and refresh copies it to the screen before drawing
 * either every active node or only the dirty ones. A stack shared by all screens lets
 * pushAndSwitch save a return screen and state before moving to scene 3, and restoreState unwinds
 * it. Static factories load club graphics, set up the 3D renderer and camera, and build match
 * dialogs and help scripts.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen extends FootballGame {

   /**
    * Nodes redrawn by refresh and updateItems, in list order; every element must be a Node or the
    * casts fail.
    */
   Vector items;
   ImageCarousel carousel;
   /**
    * Symmetric 4 by 4 table: group 0 pairs only with itself, while groups 1 to 3 all pair with one
    * another.
    */
   public static final boolean[][] SWAP_ALLOWED;
   SlotReel listBox;
   int selectedItemIndex;
   /**
    * Rectangle set by setBounds; initListBox insets the list box from it, so setBounds must run
    * first.
    */
   int boundsX;
   int boundsY;
   int boundsWidth;
   int boundsHeight;
   /**
    * Nine packed RGB colours, matched index for index with PALETTE_DARK.
    */
   static int[] PALETTE_LIGHT;
   static int[] PALETTE_DARK;
   private static Image background;
   /**
    * Screen-sized off-screen copy of the screen; while it is null, drawBackground and drawBuffer
    * do nothing.
    */
   private static Image buffer;
   static Graphics bufferGraphics;
   static DirectGraphics directBuffer;
   /**
    * Index of this screen in gameCore.scenes; pushAndSwitch saves it so restoreState can return
    * here.
    */
   int sceneIndex;
   boolean inactive;
   int previousState;
   int currentState;
   int pendingState;
   /**
    * One stack for every screen; each pushAndSwitch adds a state and scene pair, so nested calls
    * unwind last in, first out.
    */
   private static Stack sceneStack;
   /**
    * Set by loadGame and reused by loadGameData to name its two data files.
    */
   private static String dataPrefix;
   static SaveData game;
   // Size of a club badge (the tile sheet loadGameData reads), kept apart from the screen clip.
   static int badgeWidth;
   static int badgeHeight;

   public GameScreen() {
      this.items = new Vector();
      // -1 marks that no state has been set yet, so the first changeState records -1 as
      // previousState.
      this.currentState = -1;
   }

   protected final void setBounds(int x, int y, int width, int height) {
      this.boundsX = x;
      this.boundsY = y;
      this.boundsWidth = width;
      this.boundsHeight = height;
      // The new rectangle must be drawn, so a repaint is requested.
      gameCore.repaintNeeded = true;
   }

   protected final void initListBox() {
      // Insets are 10 px left and right, 31 px top and 12 px bottom. Bounds of 0,0,176,208 give a
      // list box at 10,31 sized 156 by 165.
      this.listBox = new SlotReel(this, this.boundsX + 10, this.boundsY + 31, this.boundsWidth - 10 - 10, this.boundsHeight - 31 - 12);
   }

   protected final void disposeListBox() {
      // With no list box present this does nothing, so it can be called more than once.
      if(this.listBox != null) {
         this.listBox.detach();
         this.listBox = null;
      }

   }

   protected final void disposeCarousel() {
      if(this.carousel != null) {
         this.carousel.detach();
         this.carousel = null;
      }

   }

   public static void loadBackground(String name) {
      // Each call makes a new buffer and graphics context, dropping any earlier buffer's contents.
      buffer = Image.createImage(screenWidth, screenHeight);
      bufferGraphics = buffer.getGraphics();
      directBuffer = DirectUtils.getDirectGraphics(bufferGraphics);

      try {
         background = loadImage(name + ".png");
      } catch (Exception e) {
         ;
      }

   }

   public static void releaseImages() {
      // Once these are cleared, the draw methods skip their work until loadBackground runs again.
      buffer = null;
      bufferGraphics = null;
      background = null;
      System.gc();
   }

   public static void drawBackground(boolean repaint) {
      if(buffer != null) {
         // The clip is reset so the whole backdrop is painted even after a narrower clip was set
         // on the buffer.
         resetClip(bufferGraphics);
         bufferGraphics.drawImage(background, 0, 0, 20);
         // OR-ing keeps a repaint that was already requested even when repaint is false.
         gameCore.repaintNeeded |= repaint;
      }

   }

   public static void restoreBackground(Rect rect) {
      // The clip stays limited to rect, so only that area of the screen is restored from the
      // buffer.
      rect.clipTo(screenGraphics);
      drawBuffer();
   }

   private static void drawBuffer() {
      if(buffer != null) {
         screenGraphics.drawImage(buffer, 0, 0, 20);
      }

   }

   /**
    * A full refresh copies the whole buffer and redraws every active node. Otherwise, the first
    * pass erases each dirty node and marks its bounds for repaint, keeping it dirty only if it is
    * still active. The second pass then draws the nodes that remain active and dirty. For example,
    * a node that was hidden while dirty is erased, its dirty flag becomes false, and it is skipped
    * in the second pass.
    */
   public void refresh(boolean full) {
      int nodeCount = this.items.size();

      int i;
      Node node;
      if(full) {
         resetClip(screenGraphics);
         drawBuffer();
         updateItems();
      } else {
         for(i = 0; i < nodeCount; ++i) {
            if((node = (Node)this.items.elementAt(i)).dirty) {
               node.release();
               gameCore.markDirtyRect(node.bounds);
               node.dirty = node.active;
            }
         }

         // The list is counted again, so nodes appended during the first pass are also drawn.
         nodeCount = this.items.size();

         for(i = 0; i < nodeCount; ++i) {
            if((node = (Node)this.items.elementAt(i)).active && node.dirty) {
               node.update();
               node.dirty = false;
            }
         }
      }

   }

   protected final void updateItems() {
      int nodeCount = this.items.size();

      for(int i = 0; i < nodeCount; ++i) {
         Node node;
         if((node = (Node)this.items.elementAt(i)).active) {
            // Unlike the partial refresh, this draws every active node, whether it was dirty or
            // not.
            node.markDirty();
            node.update();
            node.dirty = false;
         }
      }

   }

   private static void pushSceneValue(int state) {
      sceneStack.push(new Integer(state));
   }

   private static int popSceneValue() {
      // This throws EmptyStackException if restoreState runs without a matching pushAndSwitch.
      return ((Integer)sceneStack.pop()).intValue();
   }

   /**
    * Two values are pushed, state first, then sceneIndex; restoreState pops them in reverse, so
    * the order must match.
    */
   public final void pushAndSwitch(int state) {
      pushSceneValue(state);
      pushSceneValue(this.sceneIndex);
      // Scene 3 becomes the requested scene, and the return target stays on the stack until
      // restoreState pops it.
      gameCore.setRequestedScene(3);
   }

   public static void restoreState() {
      // The first pop is the screen index (sceneIndex), and the second is the state to give it.
      int returnScene = popSceneValue();
      // The saved state is applied before the scene is requested, so the returning screen already
      // has that state when it becomes current.
      gameCore.scenes[returnScene].changeState(popSceneValue());
      gameCore.setRequestedScene(returnScene);
      gameCore.repaintNeeded = true;
   }

   public final void changeState(int state) {
      this.previousState = this.currentState;
      // Example: with currentState 2, changeState(5) leaves previousState 2 and currentState and
      // pendingState both 5.
      this.currentState = this.pendingState = state;
   }

   /**
    * onEnter clears inactive and onExit sets it, so the flag is true once the scene is left.
    */
   public void onEnter() {
      this.inactive = false;
   }

   public void onExit() {
      this.inactive = true;
   }

   public abstract void onUpdate();

   /**
    * The list box and carousel are created with this screen as owner, and subclasses receive their
    * node events here.
    */
   public abstract void onEvent(Node node, int event);

   public static void loadGame(String prefix) throws IOException {
      // dataPrefix must be set first because loadGameData builds its file names from it.
      dataPrefix = prefix;
      game.set(prefix + "_clubs.bin", "en_LFP2009_INDIVIDUAL");
      loadGameData();
   }

   public static void loadGameData() throws IOException {
      // The scaled tiles go into asset slot 5 and the sprite sheet into slot 4, the same two slots
      // releaseGameData clears.
      ScaledSprite.load(5, dataPrefix + "_ls.bin", 1024);
      ScaledSprite.allocateBuffers();
      ScaledSprite tiles;
      // badgeWidth and badgeHeight take the tile sheet size, and createDialog case 1 uses them to
      // lay out the header images.
      badgeWidth = (tiles = (ScaledSprite)Level.assets[5]).width;
      badgeHeight = tiles.height;
      SpriteSheet.load(4, dataPrefix + "_ss.bin");
      SpriteSheet sheet;
      // smallBadgeWidth and smallBadgeHeight hold the sprite sheet size, and createDialog case 6 uses them to place
      // the team images.
      smallBadgeWidth = (sheet = (SpriteSheet)Level.assets[4]).width;
      smallBadgeHeight = sheet.height;
   }

   public static void releaseGameData() {
      Level.assets[5] = null;
      Level.assets[4] = null;
   }

   /**
    * Draws image 12 centred at x,y (anchor 3 is HCENTER plus VCENTER), then 11 centred markers at
    * offsets from the formation table for the user club's formation.
    */
   protected static void drawPitch(int x, int y, Graphics g) {
      resetClip(g);
      g.drawImage(getImage(12), x, y, 3);
      // Holds 22 values, an x,y offset pair for each of the 11 markers.
      short[] offsets = new short[22];
      TankSquad.fillFormationRow(11, game.userClub.formation, 3, offsets, getImage(12).getWidth() * 6);
      Image marker = getImage(13);
      int index = 0;

      for(int i = 0; i < 11; ++i) {
         // Java evaluates arguments left to right, so the two index++ reads take the x and then
         // the y of the same pair.
         g.drawImage(marker, x + offsets[index++], y + offsets[index++], 3);
      }

      gameCore.repaintNeeded = true;
   }

   protected final void createFormation(int id, int itemX, int itemY, int gap) {
      // The order of these labels is the formation index stored in userClub.formation, so the
      // list must not be reordered.
      this.carousel = new ImageCarousel(this, id, gap, new byte[][]{stringToBytes("4-3-3"), stringToBytes("4-5-1"), stringToBytes("3-4-3"), stringToBytes("3-5-2"), stringToBytes("5-4-1"), stringToBytes("5-2-3"), stringToBytes("4-2-4"), stringToBytes("5-3-2"), stringToBytes("4-4-2")}, getImage(10));
      // The carousel opens on the club's current formation.
      this.carousel.selected = game.userClub.formation;
      this.carousel.setAnchor(itemX, itemY, 3);
      this.carousel.layout();
   }

   /**
    * The two fill calls split columns at index 11, covering entries 0 to 10 and then 11 up to
    * squadSize. The seven header texts and both int arrays line up column by column. listBox must
    * already exist, from initListBox.
    */
   protected final void setupTactics() {
      int[] columns;
      SlotReel.fill(columns = new int[game.squadSize], 6, 0, 11);
      SlotReel.fill(columns, 10, 11, game.squadSize);
      this.listBox.setRows(game.buildSquadTable(game.userClub, false, null), new byte[][]{getText(23), getText(24), getText(25), getText(26), getText(27), getText(28), getText(29)}, new int[]{2, 6, 2, 2, 2, 2, 2}, new int[]{24, 20, 20, 24, 24, 24, 24}, null, columns);
   }

   public static Camera createRenderer() {
      // These reset the shared vertex pools to 150 slots, the mesh pool to 100 and the visible
      // list to a capacity of 75, with counts zeroed, so each new renderer starts empty.
      PolygonMesh.vertexUsed = new boolean[150];
      PolygonMesh.vertexX = new int[150];
      PolygonMesh.vertexY = new int[150];
      PolygonMesh.vertexZ = new int[150];
      PolygonMesh.vertexScreenX = new int[150];
      PolygonMesh.vertexScreenY = new int[150];
      PolygonMesh.projected = new boolean[150];
      PolygonMesh.sharedCount = 0;
      PolygonMesh.instances = new PolygonMesh[100];
      PolygonMesh.instanceCount = 0;
      SceneNode.visibleList = new Vector(75);
      Camera camera;
      (camera = new Camera()).addLayer(new RenderLayer(25, 0));
      camera.addLayer(new RenderLayer(1, 1));
      camera.addOverlay(new RenderLayer(1, 2));
      camera.addOverlay(new RenderLayer(1, 3));
      camera.addOverlay(new RenderLayer(1, 4));
      return camera;
   }

   public static CameraFollower createCamera() {
      CameraFollower follower = new CameraFollower();
      int distance = 36864;
      int length = FootballGame.hypot2(36864, 12288);
      // Both values divide a leg by the same length, so projectionX and projectionY keep the 3 to
      // 1 ratio of 36864 to 12288.
      projectionX = distance * 111 / length;
      projectionY = 12288 * 111 / length;
      projectionZ = FootballGame.sqrtFixed(1048576 - 341 * 341) * 135 >> 10;
      return follower;
   }

   public static TileLevel createStadium() {
      return new TileLevel();
   }

   /**
    * Types 0 to 7 build the match dialogs, and any other type returns null. Cases 1 to 7 read the
    * current match through TankSquad.match.
    */
   public static Dialog createDialog(int type) {
      switch(type) {
      case 0:
         return new Dialog(146, 109, getText(5), 130, -1207957488, 536872976);
      case 1: {
         MatchScreen match;
         Panel panel = (match = TankSquad.match).hud;
         TankSquad[] teams = match.teams;
         int halfWidth = badgeWidth >> 1;
         // Example: a 32 by 32 badge gives halfWidth 16, leftX 34, rightX 127, nameY 70 and infoY
         // 89. The badges are centred at y 52, so names start 2 px below them.
         int nameY = 52 + (badgeHeight >> 1) + 2;
         int leftX = halfWidth + 18;
         int rightX = 143 - halfWidth;
         int infoY = nameY + 19;
         Dialog result;
         ClipCanvas canvas;
         drawGradientDefault(canvas = (result = new Dialog(161, 119, match.matchState.matchTitle, 117, -1207957488, 536872976)).sprites[0].newCanvas(), 72, 51, 17, 2);
         canvas.setClip(0, 0, 161, 119);
         canvas.drawImageAnchored(panel.frameImages[0], leftX, 52, 3);
         canvas.drawImageAnchored(panel.frameImages[1], rightX, 52, 3);
         panel.frameImages = null;
         smallFont.drawTextWithImage(teams[0].club.name, leftX, nameY, 17, false, canvas, 0);
         smallFont.drawTextWithImage(teams[1].club.name, rightX, nameY, 17, false, canvas, 0);
         mainFont.drawTextWithImage(formatText(7, teams[0].club.stadium), 80, infoY, 17, false, canvas, 0);
         return result;
      }
      case 2:
         return createPlayerInfoAt(0);
      case 3:
         return createPlayerInfoAt(1);
      case 4:
         return createTeamInfoAt(0);
      case 5:
         return createTeamInfoAt(1);
      case 6: {
         MatchScreen match;
         Panel panel = (match = TankSquad.match).hud;
         TankSquad[] teams = match.teams;
         int halfWidth;
         // Example: a 16 by 16 small badge gives leftX 36, rightX 111 and nameY 56.
         int leftX = (halfWidth = smallBadgeWidth >> 1) + 28;
         int rightX = 119 - halfWidth;
         int nameY = 44 + (smallBadgeHeight >> 1) + 4;
         Dialog result;
         ClipCanvas canvas = (result = new Dialog(147, 88, getText(10), 117, -1207957488, 536872976)).sprites[0].newCanvas();
         byte[][] scores = panel.labels;
         // The left score is right-aligned to x 68, the dash is centred at 73 and the right score
         // is left-aligned from 78, so the dash stays between them whatever the digit counts.
         altFont.drawText(scores[0], 68, 38, 24, true, canvas);
         altFont.drawText(stringToBytes("-"), 73, 38, 17, true, canvas);
         altFont.drawText(scores[1], 78, 38, 20, true, canvas);
         canvas.setClip(0, 0, 147, 88);
         canvas.drawImageAnchored(panel.badgeImages[0], leftX, 44, 3);
         canvas.drawImageAnchored(panel.badgeImages[1], rightX, 44, 3);
         smallFont.drawTextWithImage(teams[0].club.name, leftX, nameY, 17, false, canvas, 0);
         smallFont.drawTextWithImage(teams[1].club.name, rightX, nameY, 17, false, canvas, 0);
         return result;
      }
      case 7: {
         Image pitch;
         int width = (pitch = getImage(12)).getWidth();
         int height = pitch.getHeight();
         // Shift binds looser than minus, so this centres the 149 by 160 dialog: a 176 by 208
         // screen gives left 13 and top 24.
         int left = screenWidth - 149 >> 1;
         int top = screenHeight - 160 >> 1;
         MatchScreen.pitchY = 90;
         // The pitch area is centred on screen x 110 and on pitchY, with both values converted to
         // offsets inside the dialog.
         return new Dialog(left, top, 149, 160, getText(4), 114, -1207957488, 536872976, 110 - (width >> 1) - left, MatchScreen.pitchY - (height >> 1), width, height);
      }
      default:
         return null;
      }
   }

   /**
    * The left column lists the on-field units from y 31, 9 px apart, with the shirt number
    * right-aligned at 33 and the name at 40. The right column lists squad entries 11 up to
    * min(lineup length, 20) from y 49. For example, a lineup of 18 gives 7 reserve rows. The coach
    * line is centred at the bottom.
    */
   private static Dialog createPlayerInfoAt(int side) {
      MatchScreen match;
      Panel panel = (match = TankSquad.match).hud;
      TankSquad team;
      GameUnit[] lineup = (team = match.teams[side]).units;
      Dialog dialog;
      ClipCanvas canvas;
      (canvas = (dialog = new Dialog(158, 153, team.club.name, 105, -1207957488, 536872976)).sprites[0].newCanvas()).setClip(0, 0, 158, 153);
      canvas.drawImageAnchored(panel.badgeImages[side], 17, 15, 3);
      int y = 31;

      for(int i = 0; i < team.unitCount; ++i) {
         GameUnit entry = lineup[i];
         mainFont.drawTextWithImage(stringToBytes("" + entry.stats.shirtNumber), 33, y, 24, false, canvas, 0);
         mainFont.drawText(entry.stats.name, 40, y, 20, false, canvas);
         y += 9;
      }

      mainFont.drawTextWithImage(getText(37), 89, 31, 20, false, canvas, 0);
      int reserveY = 49;
      int count = Math.min(team.club.lineup.length, 20);

      for(int i = 11; i < count; ++i) {
         StatRecord record = team.club.getPlayer(i);
         mainFont.drawText(stringToBytes("" + record.shirtNumber), 100, reserveY, 24, false, canvas);
         mainFont.drawText(record.name, 107, reserveY, 20, false, canvas);
         reserveY += 9;
      }

      mainFont.drawText(formatText(38, team.club.coach), 79, 136, 17, false, canvas);
      return dialog;
   }

   private static Dialog createTeamInfoAt(int side) {
      MatchScreen match;
      Panel panel = (match = TankSquad.match).hud;
      TankSquad team;
      Standing stats = (team = match.teams[side]).stats;
      byte[] scoreText = panel.labels[side];
      byte[][] lines = panel.goalLines[side];
      int lineCount;
      int rows;
      // more than five lines are laid out in two columns
      if((lineCount = Math.min(stats.goalsLog.size() / 3, 10)) > 5) {
         // Adding 1 before halving rounds up, so 7 lines give 4 rows and a dialog height of 128 +
         // 36 = 164.
         rows = lineCount + 1 >> 1;
      } else {
         rows = lineCount;
      }

      int dialogHeight = 128 + rows * 9;
      Dialog dialog;
      ClipCanvas canvas;
      (canvas = (dialog = new Dialog(167, dialogHeight, getText(9), 105, -1207957488, 536872976)).sprites[0].newCanvas()).setClip(0, 0, 167, dialogHeight);
      canvas.drawImageAnchored(panel.badgeImages[side], 21, 33, 3);
      altFont.drawTextWithImage(team.club.name, 83, 28, 17, false, canvas, 0);
      BitmapFont font;
      (font = smallFont).drawTextWithImage(formatText(39, scoreText), 29, 45, 20, false, canvas, 0);
      int y = 57;
      if(lineCount > 0) {
         // Starting at 51 with 9 added per row, 3 lines land at y 60, 69 and 78; the 12 px gap
         // then puts the stats at 90. With no lines, they start at 57.
         y = 51;
         if(lineCount > 5) {
            // Even lines start a new row at x 14, and odd lines sit 68 px to the right on the same
            // row.
            int x = 14;
            for(int i = 0; i < lineCount; ++i) {
               if((i & 1) == 0) {
                  y += 9;
                  x = 14;
               } else {
                  x += 68;
               }

               mainFont.drawTextWithImage(lines[i], x, y, 20, false, canvas, 0);
            }
         } else {
            for(int i = 0; i < lineCount; ++i) {
               mainFont.drawTextWithImage(lines[i], 39, y += 9, 20, false, canvas, 0);
            }
         }

         y += 12;
      }

      font.drawTextWithImage(formatText(43, stringToBytes("" + stats.shots)), 29, y, 20, false, canvas, 0);
      font.drawTextWithImage(formatText(40, stringToBytes("" + stats.possession)), 29, y + 12, 20, false, canvas, 0);
      font.drawTextWithImage(formatText(44, stringToBytes("" + stats.corners)), 29, y + 12 * 2, 20, false, canvas, 0);
      font.drawTextWithImage(formatText(41, stringToBytes("" + stats.fouls)), 29, y + 12 * 3, 20, false, canvas, 0);
      // Yellow and red cards are shown as a single total.
      font.drawTextWithImage(formatText(42, stringToBytes("" + (stats.yellowCards + stats.redCards))), 29, y + 12 * 4, 20, false, canvas, 0);
      return dialog;
   }

   /**
    * Pages 0 to 5 each return a fixed script, and any other page returns null.
    */
   public static short[] getHelpScript(int page) {
      switch(page) {
      case 0:
         return new short[]{0, 1, 1, 125, 0, 0, 3, 3, 0, 2, 1, 126, 0, 0, 3, 1, 127, 3, 3, 1, 128, 3, 0, 2, 1, 129, 0, 0, 3, 1, 130, 3, 3, 1, 131};
      case 1:
         return new short[]{0, 1, 1, 156, 0, 0, 3, 1, 157, 3, 0, 1, 1, 158, 0, 0, 3, 1, 159, 3, 0, 1, 1, 160, 3, 1, 0, 0, 0, 3, 1, 161, 3, 0, 1, 1, 38, 0, 0, 3, 1, 162, 3, 0, 1, 1, 39, 0, 0, 3, 1, 163, 3, 0, 1, 1, 40, 0, 0, 3, 1, 164, 3, 0, 1, 1, 41, 0, 0, 3, 1, 165, 3, 0, 1, 1, 1, 0, 0, 3, 1, 166, 3, 0, 1, 1, 2, 0, 0, 3, 1, 167, 3, 0, 1, 1, 42, 0, 0, 3, 1, 168, 3, 0, 1, 1, 35, 0, 0, 3, 1, 169};
      case 2:
         return new short[]{0, 1, 1, 158, 0, 0, 3, 1, 159, 3, 0, 1, 1, 170, 3, 1, 46, 0, 0, 3, 1, 171, 3, 0, 1, 1, 43, 0, 0, 3, 1, 172, 3, 0, 1, 1, 44, 0, 0, 3, 1, 173, 3, 0, 1, 1, 41, 0, 0, 3, 1, 165, 3, 0, 1, 1, 1, 0, 0, 3, 1, 166, 3, 0, 1, 1, 2, 0, 0, 3, 1, 167};
      case 3:
         return new short[]{0, 0, 1, 135, 3, 2, 14, 3, 1, 136, 3, 1, 137, 3, 1, 138, 3, 1, 139, 3, 1, 140};
      case 4:
         return new short[]{0, 0, 1, 141, 3, 2, 14, 3, 1, 136, 3, 1, 137, 3, 1, 138, 3, 1, 139, 3, 1, 140};
      case 5:
         return new short[]{1, 142, 3, 2, 15, 0, 1, 3, 1, 68};
      default:
         return null;
      }
   }

   static {
      SWAP_ALLOWED = new boolean[][]{{true, false, false, false}, {false, true, true, true}, {false, true, true, true}, {false, true, true, true}};
      PALETTE_LIGHT = new int[]{15503748, 16757043, 16768627, 16777215, 13695198, 14150143, 16049919, 16376269, 16251341};
      PALETTE_DARK = new int[]{0, 12289861, 12755566, 11382189, 10073763, 10136770, 11839678, 12692119, 12040596};
      sceneStack = new Stack();
   }
}
