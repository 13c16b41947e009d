import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Scene 2, the main menu. It keeps the sound question's answer and the config saved on exit, and
 * takes back a match's result: how it ended and both teams' statistics.
 */
public class OptionsScene extends GameScreen {

   // The screens of the scene, kept in currentState; AFTER_MATCH is the state a season match
   // returns to.
   private static final int MAIN = 0;
   private static final int SEASON = 1;
   private static final int OPTIONS = 2;
   private static final int HELP = 3;
   private static final int CONFIRM = 4;
   private static final int CLUBS = 5;
   private static final int FORMATION = 6;
   private static final int LINEUP = 7;
   private static final int TABLE = 8;
   private static final int MESSAGE = 9;
   private static final int ENTRY = 10;
   private static final int WAIT = 11;
   private static final int AFTER_MATCH = 12;
   private static final int FINAL_TABLE = 13;
   private static final int FIXTURES = 14;
   // Menu entries; each is also the icon frame menuicons.bin draws for it.
   private static final int NEW = 0;
   private static final int CONTINUE = 1;
   private static final int EXIT = 5;
   private static final int DEMO = 6;
   private static final int NEXT = 7;
   private static final int REGISTER = 14;
   private static final int SEND = 16;
   private static final short[] ENTRY_TEXTS = {180, 181, 182, 183, 184, 185, 186, 200, 201, 202, 203, 204, 205, 12, 274, 275, 276, 277};
   private static final String CONFIG = "en_LFP2009CFG";
   private static final String SEASON_STORE = "en_LFP2009SAV";
   private static final String RANKINGS = "en_LFP2009RAK";
   // MatchScreen.setup's length for each option value: a match lasts about 20 seconds times it.
   private static final int[] LENGTHS = {3, 6, 9, 15};

   // 0 = sound on, 1 = off, as SoundOptionScreen leaves it.
   int soundChoice;
   // How the last match ended: 0 played to the end, 1 quit from the pause menu.
   int exitCode;
   Standing homeStats;
   Standing awayStats;
   // Title of the pre-match dialog (GameScreen.createDialog case 1).
   byte[] matchTitle;
   // Option values: volume step (0-5, 20 each), control level 0/1, index into LENGTHS.
   private int volume;
   private int control;
   private int lengthIndex;
   private TileMap menu;
   private byte[] menuTypes;
   private Panel2 caption;
   private Panel2 page;
   private ToggleIcon leftKey;
   private ToggleIcon rightKey;
   private int rightIcon;
   private IconButton[] arrows;
   private MultiTapTextBox[] boxes;
   private int focus;
   // The arrow beside the box being typed in.
   private IconButton marker;
   // Where the cursors of the two tree menus were left: the main menu's entry and online entry
   // (-1 at the top), the season menu's entry.
   private int mainIndex;
   private int subIndex;
   private int seasonIndex;
   private int helpPage;
   private int confirmAction;
   private int nextScreen;
   private int backScreen;
   private int request;
   private int waitFrames;
   private boolean saveExists;
   private byte[][] seasonInfo;
   private Vector tables;
   private int tableIndex;
   private ServerClient client;
   private String userName;
   private String password;
   // What was typed for the request waiting to be sent.
   private String entryName;
   private String entryKey;
   private int entryCode;

   /**
    * Reads the options GameCore.saveConfig stored and applies the volume before the splash plays;
    * the sound question asked next sets soundChoice again.
    */
   public OptionsScene() {
      // These defaults apply when no config is stored: volume 80 and length index 1, which gives 6
      // units.
      this.volume = 4;
      this.lengthIndex = 1;
      // A read that fails partway keeps the values read before the failure and the defaults for
      // the rest.
      DataInputStream in = readRecord(CONFIG);
      if (in != null) {
         try {
            this.soundChoice = in.readByte();
            this.volume = in.readByte();
            this.control = in.readByte();
            this.lengthIndex = in.readByte();
            in.close();
         } catch (Exception e) {
            ;
         }
      }

      // Each volume step is 20, so step 4 gives 80.
      GameCore.soundManager.setVolume(this.volume * 20);
   }

   /**
    * The byte order must match the constructor's reads: sound, volume, control, length.
    */
   public void save(DataOutputStream out) throws IOException {
      out.writeByte(this.soundChoice);
      out.writeByte(this.volume);
      out.writeByte(this.control);
      out.writeByte(this.lengthIndex);
   }

   /**
    * Entered after the splash and after each match: the shared data is made once, the fonts,
    * texts and sprites the match released are made again.
    */
   public void onEnter() {
      super.onEnter();
      gameCore.showLoading();
      try {
         // The shared data and mainFont are built only on the first entry.
         if (game == null) {
            game = new SaveData();
            mainFont = new BitmapFont(new Image[]{getImage(4), getImage(5)}, '!', readBytesResource("lfont.bin"), 12, 6144);
            TankSquad.loadData();
         }

         if (altFont == null) {
            DataInputStream in = new DataInputStream(openResource("cfonts.bin"));
            loadSpriteData(in);
            in.close();
            // smallFont takes its image from the cfonts.bin sprites, so it must be built before
            // clearSpriteData releases them.
            smallFont = new BitmapFont(new Image[]{getSprite(1, 1)}, '!', readBytesResource("mfont.bin"), 12, 5632);
            altFont = new BitmapFont(new Image[]{getImage(4)}, '!', readBytesResource("lfont.bin"), 12, 6144);
            clearSpriteData();
         }

         // The match loads its own texts over the menu's.
         loadTexts(1);
         // Sprites are sized to the clip when loaded, so the whole screen is set first.
         setClipRect(0, 0, screenWidth, screenHeight);
         if (Level.assets[6] == null) {
            ScaledSprite.load(6, "menuicons.bin", 1024);
         }

         // A match frees the badges and the sprite buffers.
         if (game.clubs != null) {
            loadGameData();
         } else {
            ScaledSprite.allocateBuffers();
         }

         loadBackground("menubg");
      } catch (Exception e) {
         ;
      }

      gameCore.hideLoading();
      // Any other entry, the demo's return to MAIN included, opens the main menu with its tune.
      if (this.currentState == AFTER_MATCH) {
         this.endMatch();
      } else {
         GameCore.soundManager.play(1, 0);
         this.showScreen(MAIN);
      }
   }

   public void onExit() {
      super.onExit();
      this.clear(-1);
      releaseImages();
   }

   public void onUpdate() {
      // 1 for the left soft key, 0 for the right one, once each on release.
      int softKey = -1;
      if (this.leftKey != null && this.leftKey.poll() >= 0) {
         softKey = 1;
      }

      // This is checked second, so the right key wins when both are released in the same frame.
      if (this.rightKey != null && this.rightKey.poll() >= 0) {
         softKey = 0;
      }

      int result;
      switch (this.currentState) {
      case MAIN:
      case SEASON:
         if ((result = this.menu.poll()) >= 0) {
            if (this.currentState == SEASON) {
               this.seasonIndex = this.menu.cursor.childIndex;
            } else {
               // Inside the online submenu, the main index is the parent's position and subIndex
               // is the child's.
               this.mainIndex = this.menu.cursor.parent == null ? this.menu.cursor.childIndex : this.menu.cursor.parent.childIndex;
               this.subIndex = this.menu.cursor.parent == null ? -1 : this.menu.cursor.childIndex;
            }

            this.select(this.menuTypes[result]);
         } else if (softKey == 0 && !this.menu.scrolling && this.menu.active) {
            // In a submenu, the right key goes up one level instead of leaving the menu.
            if (this.menu.cursor.parent != null) {
               this.menu.cursor = this.menu.cursor.getParent();
               this.menu.restart();
            } else if (this.currentState == SEASON) {
               this.showScreen(MAIN);
            } else {
               this.confirm(260, EXIT);
            }
         }
         break;
      case OPTIONS:
         if (this.carousel.poll() >= 0 || softKey == 0) {
            this.saveOptions();
            this.showScreen(MAIN);
         }
         break;
      case HELP:
         this.page.poll();
         if (GameCore.keyLeft || GameCore.keyRight || GameCore.consumeAction()) {
            // Left turns back a page; right and fire turn on, round the six pages.
            this.helpPage = (this.helpPage + (GameCore.keyLeft ? 5 : 1)) % 6;
            GameCore.keyLeft = GameCore.keyRight = false;
            this.showHelp();
         } else if (softKey == 0) {
            this.showScreen(MAIN);
         } else if (blinkSlow != prevBlinkSlow) {
            // The arrows are redrawn on each slow-blink change so that they blink.
            this.arrows[0].dirty = this.arrows[1].dirty = true;
         }
         break;
      case CONFIRM:
         result = this.carousel.poll();
         // Option 0 is yes (text 261) and 1 is no; confirm preselects 1, so fire alone goes back.
         if (result == 0) {
            this.confirmed();
         } else if (result == 1 || softKey == 0) {
            this.showScreen(this.backScreen);
         }
         break;
      case CLUBS:
         if ((result = this.carousel.poll()) >= 0) {
            game.selectClub(result);
            try {
               // A failed schedule load is ignored, and the season is still saved and opened.
               game.loadSchedule("league_fix.bin", "en_LFP2009_1D_LEAGUE");
            } catch (IOException e) {
               ;
            }

            // Saving here replaces any season kept in SEASON_STORE.
            this.saveSeason();
            this.seasonIndex = 0;
            this.showScreen(SEASON);
         } else if (softKey == 0) {
            this.showScreen(MAIN);
         }
         break;
      case FORMATION:
         // A choice or the left key (sk_fw) moves on to the lineup.
         if (this.carousel.poll() >= 0 || softKey == 1) {
            this.showScreen(LINEUP);
         } else if (softKey == 0) {
            // The formation picked is saved before going back.
            this.saveSeason();
            this.showScreen(SEASON);
         }
         break;
      case LINEUP:
         if ((result = this.listBox.poll()) >= 0) {
            this.pickPlayer(result);
         } else if (softKey == 0) {
            this.saveSeason();
            this.showScreen(FORMATION);
         }
         break;
      case TABLE:
      case FIXTURES:
         result = this.listBox.poll();
         // The right key is checked first, so it always leaves, even on a frame where a row was
         // chosen.
         if (softKey == 0) {
            this.showScreen(this.backScreen);
         } else if (this.currentState == FIXTURES && result >= 0) {
            this.showRound(result);
         } else if (this.tables != null && GameCore.consumeAction()) {
            // Fire turns to the next downloaded table.
            this.tableIndex = (this.tableIndex + 1) % this.tables.size();
            this.showRanking();
         }
         break;
      case MESSAGE:
         if (softKey >= 0 || GameCore.consumeAction()) {
            this.showScreen(this.nextScreen);
         }
         break;
      case ENTRY:
         this.updateEntry();
         break;
      case WAIT:
         // One frame shows the wait text before the request blocks this thread.
         if (++this.waitFrames > 1) {
            this.sendRequest();
         }
         break;
      default:
         break;
      }
   }

   public void onEvent(Node node, int event) {
      if (node == this.menu) {
         // After each move of the tree menu: the line under the title, and Exit or Back on the
         // right soft key.
         boolean top = this.menu.cursor.parent == null;
         byte[][] text = this.seasonInfo;
         if (this.currentState != SEASON) {
            // Only top-level entries of types 0 to DEMO have a line, text 190 + type; for example,
            // Options (3) uses 193.
            int type = this.menuTypes[this.menu.cursor.currentChild().index];
            text = top && type <= DEMO ? wrapText(190 + type, smallFont, 170) : null;
         }

         this.caption.setPart(3, text);
         // Image 6 (sk_ex) is used at the top of the main menu and 7 (sk_bk) everywhere else.
         this.addSoftKeys(-1, top && this.currentState != SEASON ? 6 : 7);
      } else if (node == this.carousel) {
         switch (this.currentState) {
         case OPTIONS:
            // The settings are applied only on event 1; other carousel events leave them as they
            // are.
            if (event == 1) {
               this.soundChoice = this.carousel.getOption(0);
               // The sound is toggled only when the choice (0 = on) differs from the sound
               // manager's state.
               if (this.soundChoice == 0 != GameCore.soundManager.enabled) {
                  GameCore.soundManager.toggleEnabled();
               }

               this.volume = this.carousel.getOption(1);
               GameCore.soundManager.setVolume(this.volume * 20);
               this.control = this.carousel.getOption(2);
               this.lengthIndex = this.carousel.getOption(3);
            }
            break;
         case CLUBS:
            this.showClub(this.carousel.selected);
            break;
         case FORMATION:
            // The formation is stored as the carousel's selected index.
            game.userClub.formation = (byte)this.carousel.selected;
            this.drawFormation();
            break;
         default:
            break;
         }
      }
   }

   /**
    * Clears the screen's widgets and the background buffer and sets the state.
    */
   private void clear(int state) {
      this.changeState(state);
      this.items.removeAllElements();
      this.menu = null;
      this.caption = null;
      this.page = null;
      this.leftKey = null;
      this.rightKey = null;
      this.rightIcon = -1;
      this.boxes = null;
      this.carousel = null;
      this.listBox = null;
      setClipRect(0, 0, screenWidth, screenHeight);
      drawBackground(true);
   }

   private void showScreen(int screen) {
      try {
         switch (screen) {
         case MAIN:
            // The store is checked on every visit, so Continue is listed only while a saved season
            // exists.
            this.saveExists = readRecord(SEASON_STORE) != null;
            this.tables = null;
            this.clear(MAIN);
            // The online entry 2 must be followed by its four children, 14 to 17, which buildTree
            // folds under it.
            this.addMenu(187, this.saveExists ? new byte[]{0, 1, 2, 14, 15, 16, 17, 6, 3, 4, 5} : new byte[]{0, 2, 14, 15, 16, 17, 6, 3, 4, 5}, this.mainIndex, this.subIndex);
            break;
         case SEASON:
            this.showSeason();
            break;
         case OPTIONS:
            this.clear(OPTIONS);
            this.addCaption(getText(183), null);
            byte[][] volumes = new byte[6][];
            for (int i = 0; i < 6; ++i) {
               // The labels run 0, 20, and so on up to 100, one for each volume step.
               volumes[i] = stringToBytes("" + i * 20);
            }

            byte[][] lengths = new byte[LENGTHS.length][];
            for (int i = 0; i < LENGTHS.length; ++i) {
               // Each label shows LENGTHS / 3, that is 1, 2, 3 and 5; at about 20 seconds a unit,
               // these are minutes.
               lengths[i] = formatText(258, stringToBytes("" + LENGTHS[i] / 3));
            }

            // The four option rows match the indices setOption and onEvent's getOption use: sound,
            // volume, control, length.
            this.carousel = new ImageCarousel(this, OPTIONS, 6, new byte[][]{getText(250), getText(251), getText(252), getText(253)}, new byte[][][]{{getText(254), getText(255)}, volumes, {getText(256), getText(257)}, lengths}, getImage(10));
            this.carousel.setOption(0, this.soundChoice);
            this.carousel.setOption(1, this.volume);
            this.carousel.setOption(2, this.control);
            this.carousel.setOption(3, this.lengthIndex);
            this.carousel.setAnchor(88, 104, 3);
            this.carousel.layout();
            this.addSoftKeys(-1, 7);
            break;
         case HELP:
            this.helpPage = 0;
            this.showHelp();
            break;
         case CLUBS:
            // A season left in memory is dropped; the saved one stays until the new one is saved.
            game.clear();
            loadGame("league");
            this.clear(CLUBS);
            this.addCaption(getText(207), null);
            byte[][] names = new byte[game.clubCount][];
            for (int i = 0; i < game.clubCount; ++i) {
               names[i] = game.clubs[i].name;
            }

            this.carousel = new ImageCarousel(this, names, getImage(10), 150);
            this.carousel.setAnchor(6, 44, 20);
            this.carousel.layout();
            this.page = new Panel2(this, 100, 48, 74, 140, 17, 0, new Object[]{null, mainFont, null, smallFont, null});
            this.showClub(0);
            this.addSoftKeys(-1, 7);
            break;
         case FORMATION:
            this.clear(FORMATION);
            this.addCaption(getText(213), null);
            this.createFormation(FORMATION, 46, 110, -5);
            this.drawFormation();
            this.addSoftKeys(8, 7);
            break;
         case LINEUP:
            this.clear(LINEUP);
            this.addCaption(getText(214), wrapText(215, smallFont, 170));
            SlotReel.createCellImage(mainFont.lineHeight, mainFont.lineHeight, PALETTE_LIGHT, PALETTE_DARK);
            this.setBounds(0, 12, 176, 181);
            this.initListBox();
            this.setupTactics();
            this.listBox.resetBounds();
            this.listBox.selectRow(0);
            this.selectedItemIndex = -1;
            this.addSoftKeys(-1, 7);
            break;
         case FINAL_TABLE:
         case TABLE:
            this.showStandings(screen == FINAL_TABLE);
            break;
         case FIXTURES:
            this.showFixtures();
            break;
         default:
            break;
         }
      } catch (Exception e) {
         ;
      }

      gameCore.repaintNeeded = true;
   }

   /**
    * The tree menu fills the middle of the screen, its caption (title and a line about the
    * entry) the top, and the soft keys the bottom.
    */
   private void addMenu(int title, byte[] types, int index, int subIndex) {
      this.addCaption(getText(title), null);
      this.menuTypes = types;
      this.menu = new TileMap(this, 6, this.buildTree(types, 0, types.length, getText(title)), types, true, 1, 110, 50, 182, this.caption);
      // The clamp is needed because the menu without Continue is one entry shorter than a
      // remembered mainIndex may assume.
      this.menu.setCursorIndex(Math.min(index, this.menu.cursor.children.length - 1));
      // subIndex is used only when the entry under the cursor has children, that is, the online
      // entry.
      if (subIndex >= 0 && this.menu.cursor.currentChild().children != null) {
         this.menu.cursor = this.menu.cursor.currentChild();
         this.menu.setCursorIndex(subIndex);
      }

      this.menu.restart();
   }

   /**
    * Builds the tree TileMap reads: a title, then a byte[] label per entry; the online entry (2)
    * holds the four entries that follow it.
    */
   private Object[] buildTree(byte[] types, int from, int to, byte[] title) {
      Vector nodes = new Vector();
      nodes.addElement(title);

      for (int i = from; i < to; ++i) {
         if (types[i] == 2) {
            // The four types after entry 2 become its children, and i skips past them.
            nodes.addElement(this.buildTree(types, i + 1, i + 5, getText(182)));
            i += 4;
         } else {
            // ENTRY_TEXTS is indexed by type, so it needs a text for every type from 0 to 17.
            nodes.addElement(getText(ENTRY_TEXTS[types[i]]));
         }
      }

      Object[] tree = new Object[nodes.size()];
      nodes.copyInto(tree);
      return tree;
   }

   private void addCaption(byte[] title, byte[][] info) {
      this.caption = new Panel2(this, 0, 2, 176, 40, 17, 0, new Object[]{altFont, title, smallFont, info});
   }

   /**
    * Soft-key buttons: left and right are indices of the images sk_ex, sk_bk, sk_fw, sk_del (6-9),
    * -1 for none.
    */
   private void addSoftKeys(int left, int right) {
      // Both keys are rebuilt only when the right image changes; a new left image alone is not
      // applied.
      if (right != this.rightIcon) {
         if (this.leftKey != null) {
            this.leftKey.detach();
         }

         if (this.rightKey != null) {
            this.rightKey.detach();
         }

         this.leftKey = left < 0 ? null : new ToggleIcon(this, 1, getImage(left));
         this.rightKey = new ToggleIcon(this, 0, getImage(right));
         this.rightIcon = right;
         gameCore.repaintNeeded = true;
      }
   }

   private void select(int type) {
      try {
         switch (type) {
         case NEW:
            if (this.saveExists) {
               // A confirmation is asked only when a saved season would be replaced.
               this.confirm(216, NEW);
            } else {
               this.showScreen(CLUBS);
            }
            break;
         case CONTINUE:
            // A failing load is caught below and leads back to the main menu.
            this.loadSeason();
            this.seasonIndex = 0;
            this.showScreen(SEASON);
            break;
         case 3:
            this.showScreen(OPTIONS);
            break;
         case 4:
            this.showScreen(HELP);
            break;
         case EXIT:
            this.confirm(260, EXIT);
            break;
         case DEMO:
            if (game.clubs == null) {
               loadGame("league");
            }

            ((MatchScreen)gameCore.scenes[3]).initDemo(randomBelow(game.clubCount), 0);
            this.pushAndSwitch(MAIN);
            break;
         case NEXT:
            this.playMatch();
            break;
         case 8:
            this.showScreen(FORMATION);
            break;
         case 9:
            this.showScreen(TABLE);
            break;
         case 10:
            this.showScreen(FIXTURES);
            break;
         case 11:
            this.showTable(getText(204), ((Schedule)game.schedule).buildLastRound(), new byte[][]{getText(241), null, null, getText(242)}, new int[]{6, 1, 1, 6}, new int[]{20, 17, 17, 24}, SEASON);
            break;
         case 12:
            this.showTable(getText(205), ((Schedule)game.schedule).buildTopScorers(), new byte[][]{getText(230), getText(244), getText(245), getText(243), getText(25)}, new int[]{2, 2, 6, 3, 2}, new int[]{24, 24, 20, 24, 20}, SEASON);
            break;
         case 13:
            this.showScreen(MAIN);
            break;
         case REGISTER:
         case 15:
            this.showEntry(type);
            break;
         case SEND:
            // userName is set only by a successful register or login in sendRequest, so sending
            // needs one first.
            if (this.userName == null) {
               this.showMessage(getText(270), 288, MAIN);
            } else {
               // With no season in memory, the saved one is loaded so that it can be sent.
               if (game.schedule == null && this.saveExists) {
                  this.loadSeason();
               }

               this.request = SEND;
               this.showMessage(getText(270), 278, WAIT);
            }
            break;
         default:
            // The rankings downloaded last, from the ranking store.
            DataInputStream in = readRecord(RANKINGS);
            if (in != null) {
               game.readRankings(in);
               in.close();
            }

            if (game.rankings.isEmpty()) {
               this.showMessage(getText(270), 287, MAIN);
            } else {
               this.tables = new Vector();
               Enumeration entries = game.rankings.elements();
               while (entries.hasMoreElements()) {
                  this.tables.addElement(entries.nextElement());
               }

               // The tables are copied out before game's rankings are cleared.
               game.clearRankings();
               this.tableIndex = 0;
               this.showRanking();
            }
            break;
         }
      } catch (Exception e) {
         // Any failure in an entry falls back to the main menu.
         this.showScreen(MAIN);
      }
   }

   private void confirm(int text, int action) {
      // The current state is recorded before clear replaces it, so that no returns here.
      this.backScreen = this.currentState;
      this.clear(CONFIRM);
      this.confirmAction = action;
      this.page = new Panel2(this, 8, 60, 160, 40, 17, 0, new Object[]{mainFont, wrapText(text, mainFont, 150)});
      this.carousel = new ImageCarousel(this, CONFIRM, 4, new byte[][]{getText(261), getText(262)}, getImage(10));
      this.carousel.selected = 1;
      this.carousel.setAnchor(88, 110, 17);
      this.carousel.layout();
      this.addSoftKeys(-1, 7);
   }

   private void confirmed() {
      if (this.confirmAction == EXIT) {
         // The widgets are cleared before the MIDlet ends.
         this.clear(-1);
         // destroyApp saves the config and tells the host the MIDlet has ended.
         gameCore.midlet.destroyApp(true);
      } else {
         this.showScreen(CLUBS);
      }
   }

   private void showHelp() {
      this.clear(HELP);
      // The title reads like "Help 3/6", where help pages 0 to 5 are shown as 1 to 6.
      this.addCaption(concatBytes(getText(184), stringToBytes(" " + (this.helpPage + 1) + "/6")), null);
      this.arrows = new IconButton[]{new IconButton(this, 2, 6, 0), new IconButton(this, 165, 6, 1)};
      this.items.addElement(this.arrows[0]);
      this.items.addElement(this.arrows[1]);
      Panel2.playScript(getHelpScript(this.helpPage), 0);
      this.page = new Panel2(this, 8, 22, 160, 162, 17, 0, Panel2.drain());
      this.addSoftKeys(-1, 7);
   }

   /**
    * The chosen club's badge, name and ground beside the list of clubs.
    */
   private void showClub(int club) {
      Genome team = game.clubs[club];
      // The badge is frame club of asset 5, which onEnter reloads after a match.
      this.page.setPart(0, ((ScaledSprite)Level.assets[5]).toImage(club, club));
      this.page.setPart(2, wrapTextBytes(team.name, mainFont, 72));
      this.page.setPart(4, wrapTextBytes(formatText(7, team.stadium), smallFont, 72));
   }

   /**
    * The season's menu: the next match only while rounds are left, the last round once one is
    * played.
    */
   private void showSeason() {
      Schedule schedule = (Schedule)game.schedule;
      // The season is over once round reaches roundCount.
      boolean over = schedule.round == schedule.roundCount;
      this.seasonInfo = new byte[][]{formatText(212, game.userClub.name), over ? getText(209) : formatText(208, stringToBytes("" + (schedule.round + 1)))};
      Vector types = new Vector();
      // The menu offers types 7 to 13, with NEXT left out once the season is over and the last
      // round (11) left out before any round is played.
      for (int type = NEXT; type <= 13; ++type) {
         if (!(type == NEXT && over) && !(type == 11 && schedule.round == 0)) {
            types.addElement(new Integer(type));
         }
      }

      byte[] entries = new byte[types.size()];
      for (int i = 0; i < entries.length; ++i) {
         entries[i] = (byte)((Integer)types.elementAt(i)).intValue();
      }

      this.clear(SEASON);
      this.addMenu(206, entries, this.seasonIndex, -1);
   }

   private void loadSeason() throws IOException {
      loadGame("league");
      game.readAllBytes(readRecord(SEASON_STORE));
   }

   private void saveSeason() {
      try {
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         game.writeTo(new DataOutputStream(stream));
         writeRecord(SEASON_STORE, stream.toByteArray());
      } catch (Exception e) {
         ;
      }
   }

   private void saveOptions() {
      try {
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         this.save(new DataOutputStream(stream));
         writeRecord(CONFIG, stream.toByteArray());
      } catch (Exception e) {
         ;
      }
   }

   /**
    * The pitch and the formation's markers are drawn into the background buffer, right of the
    * formation list.
    */
   private void drawFormation() {
      drawBackground(false);
      drawPitch(124, 110, bufferGraphics);
   }

   /**
    * The first pick marks a player, the second swaps the two (a keeper only with a keeper); the
    * same player again clears the mark.
    */
   private void pickPlayer(int row) {
      if (this.selectedItemIndex < 0) {
         this.selectedItemIndex = row;
         this.listBox.markRow(row);
      } else if (SWAP_ALLOWED[game.userClub.getPlayer(this.selectedItemIndex).position][game.userClub.getPlayer(row).position]) {
         if (row != this.selectedItemIndex) {
            game.userClub.swap(this.selectedItemIndex, row);
            this.listBox.swapRows(this.selectedItemIndex, row);
            this.listBox.selectRow(row);
         }

         this.listBox.unmarkRow(this.selectedItemIndex);
         this.selectedItemIndex = -1;
      }
   }

   /**
    * Starts the user's fixture of the current round; side 0 is the user's club.
    */
   private void playMatch() {
      Schedule schedule = (Schedule)game.schedule;
      // fixture[0] and [1] are the home and away club indices; side is 0 when the user plays at
      // home.
      byte[] fixture = schedule.fixtures[schedule.round][schedule.indexOfTeam(schedule.round, (byte)game.userClubIndex)];
      int side = fixture[0] == game.userClubIndex ? 0 : 1;
      ((MatchScreen)gameCore.scenes[3]).setup(fixture[0], fixture[1], side, side ^ 1, this.control, LENGTHS[this.lengthIndex], 0);
      this.matchTitle = formatText(208, stringToBytes("" + (schedule.round + 1)));
      this.pushAndSwitch(AFTER_MATCH);
   }

   /**
    * Back from a season's match: a match played to the end gives the round its result (the
    * other fixtures are simulated) and the season is saved; a match quit leaves the round
    * unplayed.
    */
   private void endMatch() {
      // A quit match leaves the round unplayed and is not saved; the message leads back to the
      // season menu.
      if (this.exitCode != 0) {
         GameCore.soundManager.play(1, 0);
         this.showMessage(getText(206), 222, SEASON);
         return;
      }

      Schedule schedule = (Schedule)game.schedule;
      // The fixture and score are read before computeRound; the season-end test below reads the
      // round as it stands after it.
      byte[] fixture = schedule.fixtures[schedule.round][schedule.indexOfTeam(schedule.round, (byte)game.userClubIndex)];
      int own = fixture[0] == game.userClubIndex ? this.homeStats.goals : this.awayStats.goals;
      // For example, with home 2 and away 1 and the user away, own is 1 and other is 2, so text
      // 220 is shown.
      int other = this.homeStats.goals + this.awayStats.goals - own;
      byte[] score = stringToBytes(bytesToString(game.clubs[fixture[0]].name) + " " + this.homeStats.goals + " - " + this.awayStats.goals + " " + bytesToString(game.clubs[fixture[1]].name));
      schedule.computeRound(this.homeStats, this.awayStats);
      this.saveSeason();
      int result = own > other ? 219 : (own < other ? 220 : 221);
      if (schedule.round == schedule.roundCount) {
         // The season's end has its own tune.
         GameCore.soundManager.play(3, 1);
         // The last line names the club in row 0 of the standings.
         this.showMessage(getText(209), new Object[]{mainFont, getText(result), wrapTextBytes(score, mainFont, 150), null, formatText(211, schedule.buildStandings()[0][1])}, FINAL_TABLE);
      } else {
         GameCore.soundManager.play(1, 0);
         this.showMessage(getText(206), new Object[]{mainFont, getText(result), wrapTextBytes(score, mainFont, 150), null, getText(218)}, SEASON);
      }
   }

   /**
    * A SlotReel table under a title; backScreen is where the right soft key returns.
    */
   private void showTable(byte[] title, byte[][][] rows, byte[][] header, int[] spans, int[] anchors, int back) {
      // Every row uses tile 6 by default.
      int[] tiles = SlotReel.makeArray(6, rows.length);
      this.showTable(title, null, rows, header, spans, anchors, tiles, back, TABLE);
   }

   private void showTable(byte[] title, byte[][] info, byte[][][] rows, byte[][] header, int[] spans, int[] anchors, int[] tiles, int back, int state) {
      this.clear(state);
      this.backScreen = back;
      this.addCaption(title, info);
      SlotReel.createCellImage(mainFont.lineHeight, mainFont.lineHeight, PALETTE_LIGHT, PALETTE_DARK);
      // An info line pushes the list down by 12 px, from 32 to 44, and shortens it to match, so
      // its bottom stays at 190.
      this.listBox = new SlotReel(this, 4, info == null ? 32 : 44, 168, info == null ? 158 : 146);
      this.listBox.setRows(rows, header, spans, anchors, null, tiles);
      this.listBox.resetBounds();
      this.addSoftKeys(-1, 7);
   }

   /**
    * The league table, the user's club on its own colour; at the season's end, the final table.
    */
   private void showStandings(boolean last) {
      byte[][][] rows = ((Schedule)game.schedule).buildStandings();
      int[] tiles = SlotReel.makeArray(6, rows.length);
      for (int i = 0; i < rows.length; ++i) {
         // The names are compared by reference, not by contents.
         if (rows[i][1] == game.userClub.name) {
            tiles[i] = 10;
         }
      }

      this.showTable(getText(last ? 210 : 202), last ? new byte[][]{formatText(211, rows[0][1])} : null, rows, new byte[][]{getText(230), getText(231), getText(232), getText(233), getText(234), getText(235), getText(236), getText(237), getText(238)}, new int[]{2, 6, 2, 2, 2, 2, 2, 2, 2}, new int[]{24, 20, 24, 24, 24, 24, 24, 24, 24}, tiles, SEASON, TABLE);
   }

   /**
    * The user's fixtures, with the score of each round played; fire on a round shows all its
    * matches.
    */
   private void showFixtures() {
      Schedule schedule = (Schedule)game.schedule;
      byte[][][] fixtures = schedule.buildRoundTable();
      byte[][][] rows = new byte[fixtures.length][3][];
      for (int i = 0; i < fixtures.length; ++i) {
         rows[i][0] = fixtures[i][0];
         rows[i][1] = fixtures[i][1];
         // Scores are shown only for rounds already played; later rows keep the score column
         // empty.
         if (i < schedule.round) {
            byte[] fixture = schedule.fixtures[i][schedule.indexOfTeam(i, (byte)game.userClubIndex)];
            rows[i][2] = stringToBytes(fixture[2] + "-" + fixture[3]);
         }
      }

      this.showTable(getText(203), null, rows, new byte[][]{getText(239), getText(240), null}, new int[]{2, 10, 2}, new int[]{24, 20, 17}, SlotReel.makeArray(6, rows.length), SEASON, FIXTURES);
      // After the last round, the clamp selects the final row instead of one past the end.
      int round = Math.min(schedule.round, schedule.roundCount - 1);
      this.listBox.selectRow(round);
      this.listBox.centerOnRow(round);
   }

   private void showRound(int round) {
      Schedule schedule = (Schedule)game.schedule;
      byte[][][] pairs = schedule.buildRoundRows(round);
      byte[][][] rows = new byte[pairs.length][4][];
      for (int i = 0; i < pairs.length; ++i) {
         rows[i][0] = pairs[i][0];
         rows[i][3] = pairs[i][1];
         // Goals are filled only for played rounds, taken from fixture bytes 2 and 3.
         if (round < schedule.round) {
            rows[i][1] = stringToBytes("" + schedule.fixtures[round][i][2]);
            rows[i][2] = stringToBytes("" + schedule.fixtures[round][i][3]);
         }
      }

      this.showTable(formatText(208, stringToBytes("" + (round + 1))), rows, new byte[][]{getText(241), null, null, getText(242)}, new int[]{6, 1, 1, 6}, new int[]{20, 17, 17, 24}, FIXTURES);
   }

   /**
    * One downloaded ranking table: its title and line, the column headers and widths it
    * carries, the user's row on its own colour.
    */
   private void showRanking() {
      CacheEntry entry = (CacheEntry)this.tables.elementAt(this.tableIndex);
      int columns = entry.headers.length;
      int[] spans = new int[columns];
      int[] anchors = new int[columns];
      for (int i = 0; i < columns; ++i) {
         // The width is rounded up to whole line heights, with at least 1; for example, 25 px at a
         // line height of 12 gives 3.
         spans[i] = Math.max((entry.columnWidths[i] + mainFont.lineHeight - 1) / mainFont.lineHeight, 1);
         anchors[i] = 20;
      }

      int[] tiles = SlotReel.makeArray(6, entry.cells.length);
      // A highlight row outside the table is ignored.
      if (entry.highlightRow >= 0 && entry.highlightRow < tiles.length) {
         tiles[entry.highlightRow] = 10;
      }

      this.showTable(entry.title, wrapTextBytes(entry.subtitle, smallFont, 170), entry.cells, entry.headers, spans, anchors, tiles, MAIN, TABLE);
   }

   private void showMessage(byte[] title, int text, int next) {
      this.showMessage(title, new Object[]{mainFont, wrapText(text, mainFont, 150)}, next);
   }

   /**
    * A title and lines in the middle of the screen; OK or fire goes on to the next screen. The
    * wait text is shown the same way, in state WAIT.
    */
   private void showMessage(byte[] title, Object[] parts, int next) {
      // The wait text gets state WAIT and no soft keys, so it cannot be left until sendRequest
      // runs; waitFrames starts again at 0.
      this.clear(next == WAIT ? WAIT : MESSAGE);
      this.addCaption(title, null);
      this.nextScreen = next;
      this.waitFrames = 0;
      this.page = new Panel2(this, 8, 60, 160, 110, 17, 0, parts);
      if (next != WAIT) {
         this.addSoftKeys(8, 7);
      }
   }

   /**
    * User name, password and, to register, the postal code: one MultiTapTextBox each, under
    * its label.
    */
   private void showEntry(int type) {
      this.clear(ENTRY);
      this.request = type;
      this.addCaption(getText(ENTRY_TEXTS[type]), null);
      // Registering adds a third box for the postal code.
      this.boxes = new MultiTapTextBox[type == REGISTER ? 3 : 2];
      for (int i = 0; i < this.boxes.length; ++i) {
         mainFont.drawTextWithImage(getText(271 + i), 16, 50 + i * 40, 20, false, bufferGraphics, 0);
         // The name and password boxes take 10 characters and the postal code box 5; the last
         // argument is 0 for the first two and 1 for the third.
         this.boxes[i] = new MultiTapTextBox(this, -1, mainFont, i < 2 ? 10 : 5, i >> 1);
         // The boxes sit 40 px apart, each 16 px below its label.
         this.boxes[i].setPosition(16, 66 + i * 40);
      }

      this.focus = 0;
      this.marker = new IconButton(this, 5, 67, 1);
      this.items.addElement(this.marker);
      // lastKey is cleared before the first box reads keys.
      GameCore.lastKey = 0;
      this.addSoftKeys(8, 9);
   }

   /**
    * OK moves to the next box and, after the last, sends the request; Del clears a character,
    * or, in an empty box, goes back a box or to the menu.
    */
   private void updateEntry() {
      boolean delete = GameCore.keyRightSoft;
      MultiTapTextBox box = this.boxes[this.focus];
      // Emptiness is taken before poll, so a Del that empties the box does not also step back a
      // box.
      boolean empty = box.display == null;
      // A poll result of 0 is OK, and the left soft key is consumed with it.
      if (box.poll() == 0) {
         GameCore.keyLeftSoft = false;
         if (++this.focus == this.boxes.length) {
            // Focus stays on the last box whatever the outcome of this step.
            this.focus = this.boxes.length - 1;
            if (this.boxes[0].display == null || this.boxes[1].display == null) {
               this.showMessage(getText(270), 286, MAIN);
            } else {
               this.entryName = bytesToString(this.boxes[0].display);
               this.entryKey = bytesToString(this.boxes[1].display);
               // The postal code is 0 when there is no third box or it is empty.
               this.entryCode = this.boxes.length < 3 || this.boxes[2].display == null ? 0 : Integer.parseInt(bytesToString(this.boxes[2].display));
               this.showMessage(getText(270), 278, WAIT);
            }
         }
      } else if (delete) {
         // One character a press: the clear key is otherwise read as long as it is held.
         GameCore.keyRightSoft = false;
         if (empty) {
            if (this.focus == 0) {
               this.showScreen(MAIN);
            } else {
               --this.focus;
            }
         }
      } else if (GameCore.keyUp || GameCore.keyDown) {
         this.focus = Math.max(0, Math.min(this.boxes.length - 1, this.focus + (GameCore.keyUp ? -1 : 1)));
         GameCore.keyUp = GameCore.keyDown = false;
      }

      if (this.boxes != null) {
         // The marker spans from 67 + 40 x focus down to 9 px below that.
         if (this.marker.bounds.top != 67 + this.focus * 40) {
            this.marker.bounds.set(5, 67 + this.focus * 40, 14, 76 + this.focus * 40);
            gameCore.repaintNeeded = true;
         } else if (blinkSlow != prevBlinkSlow) {
            this.marker.dirty = true;
         }

         // The boxes not being typed in are redrawn while the cursor is off, so they show none.
         for (int i = 0; blinkFast == 0 && i < this.boxes.length; ++i) {
            this.boxes[i].markDirty();
         }
      }
   }

   /**
    * Runs the request under the loading indicator (ServerClient waits for its answer) and shows
    * the message of its result code.
    */
   private void sendRequest() {
      if (this.client == null) {
         this.client = new ServerClient();
      }

      gameCore.showLoading();
      int result;
      // Sending uses the name and password kept from the last successful register or login.
      if (this.request == SEND) {
         result = this.client.syncRankings(this.userName, this.password, game);
      } else {
         if (this.request == REGISTER) {
            result = this.client.register(this.entryName, this.entryKey, this.entryCode);
         } else {
            result = this.client.login(this.entryName, this.entryKey, null);
         }

         // Registered or logged in: these are the name and password the season is sent with.
         if (result == 1 || result == 2) {
            this.userName = this.entryName;
            this.password = this.entryKey;
         }
      }

      gameCore.hideLoading();
      // The message text is 279 + result; for example, a result of 1 shows text 280.
      this.showMessage(getText(270), 279 + result, MAIN);
   }
}
