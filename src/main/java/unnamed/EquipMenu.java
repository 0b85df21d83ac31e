/*
 * Runs a stack of in-game menu screens from static state: a main menu, stats, equipment, items
 * with use and sell, gear upgrade, skills, a task list and a shop. openScreen pushes a screen id
 * onto screenHistory, or rewinds to it if it is already there, and runs that screen's init.
 * updateCurrent sends key input to the current screen's update, and draw renders the screen on top
 * of the history. All screens share the MenuMode list controller `mode`, the player and menuState,
 * and each screen has its own flags for popups and sub-dialogs. handlePointer turns taps inside
 * the hitZones rectangles for the current menuState into synthetic key presses, so touch input
 * reaches the same update code as key input.
 */
package unnamed;

import game.CMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static-only controller for the in-game menu screens (equipment, stats, equip panel, items (use/sell),
 * upgrade, skills, task entries, shop); all state is held in static fields shared across screens.
 */
public final class EquipMenu {
   /**
    * Shared list and cursor controller. Each screen sets it up with setMode using a mode number: 0
    * to 3 for the equip stages, 4 to 7 for the item tabs, 8 and 9 for the shop, and 10 for skills.
    */
   public static MenuMode mode = MenuMode.instance;
   /**
    * The screen that updateCurrent dispatches to. openScreen keeps it equal to
    * screenHistory[historyTop].
    */
   private static int currentScreen = 0;
   /**
    * Screen ids in the order they were opened. Reopening an id rewinds to its slot instead of
    * pushing it again, so each id appears at most once.
    */
   private static int[] screenHistory = new int[15];
   /**
    * Index of the top of screenHistory, with -1 meaning empty. draw reads
    * screenHistory[historyTop], so openScreen must run before the first draw.
    */
   private static int historyTop = -1;
   /**
    * Set from GameCanvas.player by initMainMenu. Equipping, selling and buying go through this
    * field, while the stats, upgrade and skill code read GameCanvas.player directly.
    */
   public static PlayerData player;
   /**
    * One sprite reused for every icon on every screen. showCursor moves it and changes its action
    * before each GameCanvas.drawDialogBox call.
    */
   public static CursorSprite cursor;
   public static CursorSprite previewSprite;
   /**
    * Re-read from CMIDlet.canvas on every openScreen. handlePointer delivers its synthetic key
    * codes to it.
    */
   public static GameCanvas keyHandler;
   /**
    * Main-menu highlight in the range 0 to 5, with wraparound. Confirming opens screen
    * selectedIndex + 1, so the main menu reaches screens 1 to 6.
    */
   public static int selectedIndex = 0;
   public static int pendingAction = 0;
   public static Image pMImage;
   /**
    * One row per open task, holding the title with a status suffix and the description.
    * loadEntries rebuilds it.
    */
   public static String[][] entries;
   /**
    * Index of the first task shown in the four-row window. The absolute entry index is
    * scrollOffset + cursorIndex.
    */
   public static int scrollOffset;
   /**
    * Row of the cursor within the visible window, in the range 0 to 3.
    */
   public static int cursorIndex;
   private static final String[] typeNames = new String[]{"武器", "护甲", "饰品"};
   /**
    * Differences, candidate minus worn, for bonus indices 1, 3, 4, 5 and 6. drawEquipPanel adds
    * them to props 1, 3, 4, 5 and 6. All entries are zero when no candidate is being compared.
    */
   public static short[] statDelta = new short[5];
   /**
    * True while the equip screen is in its second stage, picking a piece for the slot chosen in
    * the first stage.
    */
   private static boolean confirming = false;
   /**
    * Copied from props 20, 21 or 24 when a slot is chosen, matching the three slot rows.
    */
   private static int pendingSlot;
   /**
    * Set when player.equip refuses a piece. It blocks equip input until any key is pressed, and
    * levelLowMsg is drawn over the panel while it is set.
    */
   public static boolean popupShown = false;
   public static String levelLowMsg = "等级不够，无法装备";
   /**
    * Equipped gear from getEquipped. When it is null, the upgrade screen draws only its frame and
    * ignores keys. forgeIndex selects the entry being upgraded.
    */
   public static Equipment[] forgeItems;
   public static int forgeIndex;
   public static String forgeTitle;
   /**
    * Three display strings built by refreshUpgradeInfo for the selected piece: title with level,
    * gem stock, cost and rate, and stat preview.
    */
   public static String forgeInfo;
   public static String forgeBonus;
   /**
    * Set when the piece's attrs[4] equals attrs[5]. A confirm then shows slotFullMsg instead of
    * rolling an upgrade.
    */
   public static boolean forgeDone;
   /**
    * Set by refreshUpgradeInfo when the gem cost for the next level exceeds the player's gem
    * count. A confirm then shows gemShortMsg.
    */
   public static boolean notEnoughGems = false;
   public static boolean forgeSuccessShown = false;
   public static String forgeSuccessMsg = "恭喜，镶嵌成功！";
   public static boolean slotFullShown;
   public static String slotFullMsg = "装备插槽已满";
   public static boolean gemShortShown;
   public static String gemShortMsg = "宝石不够";
   public static boolean forgeFailShown = false;
   public static String forgeFailMsg = "很遗憾，打造失败";
   /**
    * Item tab in the range 0 to 3, mapped to list modes 4 to 7. Tab 0 offers use or sell; tabs 1
    * to 3 offer only selling.
    */
   private static int itemTab = 0;
   /**
    * True while the use-or-sell choice is open for a tab-0 item. useSellCursor 0 means use and 1
    * means sell.
    */
   private static boolean useSellMode = false;
   private static int useSellCursor;
   /**
    * True while the sale quantity dialog is open. sellCount runs from 1 to the item's quantity and
    * wraps at both ends.
    */
   private static boolean sellMode = false;
   private static int sellCount = 1;
   private static String sellLabel = "出售";
   private static boolean cannotSellShown = false;
   private static String cannotSellMsg = "无法出售！";
   private static boolean skillUpShown = false;
   private static String skillUpMsg = "恭喜，技能已升级！";
   private static boolean noPointsShown = false;
   private static String noPointsMsg = "没有技能点了";
   private static boolean maxLevelShown = false;
   private static String maxLevelMsg = "技能已达最高等级";
   /**
    * Set to 0 whenever the shop shortcut key is taken. It is otherwise changed only through
    * setSavedTab.
    */
   private static byte savedTab = 0;
   /**
    * Shop tab: 0 lists mode 8 and buys with addItem, 1 lists mode 9 and buys with addGear.
    */
   private static int buyMode = 0;
   /**
    * True while the purchase quantity dialog is open. buyCount starts at 1 and has no upper limit
    * in this code.
    */
   private static boolean buying = false;
   private static int buyCount = 0;
   private static boolean buySuccessShown = false;
   public static boolean buyFailShown = false;
   private static String buySuccessMsg = "购买成功";
   private static String moneyLowMsg = "金钱不足";
   /**
    * The GameCanvas screen id captured by initBuy. Leaving the shop with key 8192 switches
    * GameCanvas back to it.
    */
   public static int returnScreen = 0;
   // Touch rectangles per menu state: left, top, right, bottom, value
   private static final short[][][] hitZones = new short[][][]{{{28, 216, 58, 270, 100}, {58, 216, 88, 270, 101}, {88, 216, 118, 270, 102}, {118, 216, 148, 270, 103}, {148, 216, 178, 270, 104}, {178, 216, 208, 270, 105}}, new short[0][], {{50, 140, 182, 160, 0}, {50, 160, 182, 180, 1}, {50, 180, 182, 200, 2}}, {{51, 72, 82, 107, 100}, {89, 72, 119, 107, 101}, {124, 72, 156, 107, 102}, {160, 72, 188, 107, 103}, {49, 116, 180, 135, 0}, {49, 134, 180, 154, 1}, {49, 154, 180, 173, 2}, {49, 173, 180, 190, 3}}, {{82, 70, 107, 91, 0}, {133, 70, 153, 91, 0}}, {{54, 147, 185, 165, 0}, {55, 167, 185, 185, 1}, {48, 173, 179, 193, 2}}, {{48, 82, 179, 102, 0}, {48, 102, 179, 122, 1}, {48, 122, 179, 142, 2}, {48, 142, 179, 162, 3}}, {{72, 138, 168, 158, 0}, {72, 178, 168, 198, 1}}, new short[0][], {{102, 122, 140, 141, 0}, {102, 140, 140, 158, 1}}, new short[0][], {{45, 73, 83, 90, 100}, {83, 73, 122, 90, 101}, {50, 96, 180, 116, 0}, {50, 116, 180, 136, 1}, {50, 136, 180, 156, 2}, {50, 156, 180, 176, 3}, {50, 176, 180, 196, 4}}, {{87, 156, 106, 170, 0}, {133, 156, 152, 170, 0}, {67, 191, 94, 204, 0}, {148, 191, 175, 204, 0}}, new short[0][], new short[0][], new short[0][], new short[0][], {{73, 150, 168, 171, 0}}, {{11, 94, 42, 210, 0}, {196, 94, 230, 210, 0}}, {{34, 245, 65, 261, 0}, {174, 245, 208, 261, 0}}, {{85, 156, 102, 174, 0}, {138, 156, 152, 173, 0}}, {{185, 95, 202, 110, 0}, {186, 185, 202, 200, 0}}, {{185, 69, 202, 84, 0}, {187, 158, 200, 170, 0}}, {{186, 121, 201, 136, 0}, {188, 193, 201, 204, 0}}, {{183, 105, 201, 116, 0}, {187, 190, 201, 203, 0}}};
   /**
    * Set to the screen id by openScreen. The update code moves it to 9 for the use-or-sell choice
    * and to 12 for quantity dialogs, then back to 3 or 11. handlePointer uses it to pick the
    * hitZones row.
    */
   public static int menuState;

   /**
    * Draws only the scroll thumb, and nothing when every item fits (total <= selected, where
    * selected is the visible row count). Thumb height is selected*barH/total and its offset is
    * index*(barH-thumbH)/(total-1). Example: total 10, 4 visible, bar 100 high: thumb 40 high;
    * index 9 puts it at y+60, ending exactly at y+100.
    */
   public static final void drawScrollBar(Graphics graphics, int interfaceId, int compId, int total, int selected, int index, int color) {
      if (total <= selected) {
         return;
      }

      // Layout rects are x, y, width, height in layout space. Subtracting the UiLayout origin
      // gives screen coordinates.
      short[] bar = UiLayout.getRect(interfaceId, compId);
      int x = bar[0] - UiLayout.originX;
      int y = bar[1] - UiLayout.originY;
      int barX = bar[2];
      int barH = bar[3];
      int cursorH;
      int cursorY;
      if(total <= selected) {
         cursorH = barH;
         cursorY = y;
      } else {
         cursorH = selected * barH / total;
         cursorY = y + index * (barH - cursorH) / (total - 1);
      }

      // The clip is left set to the thumb rectangle, so later drawing depends on the next setClip.
      graphics.setClip(x, cursorY, barX, cursorH);
      graphics.setColor(color);
      graphics.fillRect(x, cursorY, barX, cursorH);
   }

   /**
    * With null, all five deltas are zeroed. Otherwise the candidate's bonuses are compared with
    * whatever is worn in the same slot, found from the candidate's kind: kind 0 uses prop 20, kind
    * 1 uses prop 21, and kind 4 uses prop 24.
    */
   public static final void updateStatDelta(Equipment equip) {
      if(equip == null) {
         for(int slotType = 0; slotType < statDelta.length; ++slotType) {
            statDelta[slotType] = 0;
         }
      } else {
         short[] newStats = equip.getBonuses();
         short[] oldStats = null;
         int slotType = -1;
         switch(equip.getKind()) {
         case 0:
            slotType = 20;
            break;
         case 1:
            slotType = 21;
            break;
         case 4:
            slotType = 24;
         }

         // A negative id means the slot is empty, so oldStats stays null and each delta equals the
         // candidate's raw bonus.
         if(player.props[slotType] >= 0) {
            // gearTable is keyed by the gear id converted to a String.
            Equipment oldEquip = (Equipment)player.gearTable.get(String.valueOf(player.props[slotType]));
            if(oldEquip != null) {
               oldStats = oldEquip.getBonuses();
            } else {
               System.out.println("------------------当前武器为空");
            }
         }

         // Example: candidate bonus[1] is 12 and the worn piece has 8, so statDelta[0] becomes 4,
         // and drawEquipPanel shows props[1]+4 marked as a rise.
         statDelta[0] = (short)(newStats[1] - (oldStats != null?oldStats[1]:0));
         statDelta[1] = (short)(newStats[3] - (oldStats != null?oldStats[3]:0));
         statDelta[2] = (short)(newStats[4] - (oldStats != null?oldStats[4]:0));
         statDelta[3] = (short)(newStats[5] - (oldStats != null?oldStats[5]:0));
         statDelta[4] = (short)(newStats[6] - (oldStats != null?oldStats[6]:0));
      }

   }

   /**
    * Centres the shared sprite on the given layout component. A spriteId of -1 skips both drawing
    * setup and movement. The sprite is created once on first use; later calls only move it and
    * change its action.
    */
   public static final void showCursor(int interfaceId, int compId, int spriteId) {
      if(spriteId != -1) {
         short[] bar = UiLayout.getRect(interfaceId, compId);
         int cx = bar[0] + bar[2] / 2 - UiLayout.originX;
         int cy = bar[1] + bar[3] / 2 - UiLayout.originY;
         if(cursor == null) {
            cursor = new CursorSprite(Constants.animations[Constants.iconSetIndex], cx, cy, spriteId);
            SoundPlayer.prepare(Constants.iconResource);
         }

         cursor.x = cx;
         cursor.y = cy;
         cursor.setAction(spriteId);
      }
   }

   public static final void updateCurrent() {
      updateScreen(currentScreen);
   }

   /**
    * Layering order: actor layer, overlay, then a full 240x320 fill with ARGB 0x60000000, then the
    * menu screen with the plain font. Menus therefore always appear over the game scene.
    */
   public static final void draw(Graphics g) {
      GameCanvas.drawActorLayer(g);
      SoundPlayer.prepare(Constants.iconResource);
      UiManager.drawOverlay(g);
      g.setClip(0, 0, 240, 320);
      DrawUtil.fillAlphaRect(g, 0, 0, 240, 320, 1610612736);
      g.setFont(Metrics.plainFont);
      drawScreen(g, screenHistory[historyTop]);
   }

   /**
    * Example: with history [0, 2], opening 0 rewinds historyTop to 0, and then opening 3 gives [0,
    * 3]. enterScreen runs in both cases, so going back to a screen re-initialises it.
    */
   public static final void openScreen(int screenId) {
      keyHandler = CMIDlet.canvas;
      menuState = screenId;
      boolean found = false;

      for(int i = 0; i <= historyTop; ++i) {
         if(screenHistory[i] == screenId) {
            found = true;
            historyTop = i;
            currentScreen = screenHistory[historyTop];
            break;
         }
      }

      if(!found) {
         currentScreen = screenId;
         ++historyTop;
         screenHistory[historyTop] = currentScreen;
      }

      enterScreen(currentScreen);
   }

   /**
    * Only screens 0, 2, 3, 4, 5, 6 and 11 have setup work. The stats screen and the unused ids
    * fall through to the empty default.
    */
   private static void enterScreen(int screenId) {
      switch(screenId) {
      case 0:
         initMainMenu();
         break;
      case 1:
      case 7:
      case 8:
      case 9:
      case 10:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      default:
         break;
      case 2:
         initEquip();
         break;
      case 3:
         initItems();
         break;
      case 4:
         initUpgrade();
         break;
      case 5:
         initSkill();
         break;
      case 6:
         loadEntries();
         break;
      case 11:
         initBuy();
      }

   }

   private static void updateScreen(int screenId) {
      // Key 16 opens the shop from any menu screen before normal dispatch. Clearing input
      // afterwards keeps the same press from reaching the shop in this frame.
      if(KeyInput.isPressed(16)) {
         setSavedTab((byte)0);
         openScreen(11);
         KeyInput.clear();
      } else {
         switch(screenId) {
         case 0:
            updateMainMenu();
            break;
         case 1:
            updateStats();
            break;
         case 2:
            updateEquip();
            break;
         case 3:
            updateItems();
            break;
         case 4:
            updateUpgrade();
            break;
         case 5:
            updateSkill();
            break;
         case 6:
            updateEntries();
            break;
         case 11:
            updateBuy();
            break;
         default:
            break;
         }

      }
   }

   private static void drawScreen(Graphics g, int screenId) {
      switch(screenId) {
      case 0:
         drawMainMenu(g);
         break;
      case 1:
         drawStats(g);
         break;
      case 2:
         drawEquipPanel(g);
         break;
      case 3:
         drawItems(g);
         break;
      case 4:
         drawUpgrade(g);
         break;
      case 5:
         drawSkill(g);
         break;
      case 6:
         drawEntries(g);
         break;
      case 11:
         drawBuy(g);
         break;
      default:
         break;
      }

   }

   /**
    * Draws every layout component of the interface in index order, so later components paint over
    * earlier ones.
    */
   public static final void drawAllSlots(Graphics g, int interfaceId) {
      for(int i = 0; i < UiLayout.components[interfaceId].length; ++i) {
         UiLayout.drawComponent(g, interfaceId, i);
      }

   }

   private static void initMainMenu() {
      player = GameCanvas.player;
   }

   /**
    * Keys 4 and 8 move through six entries with wraparound, for example from 0 up to 5. Key 20480
    * opens the matching screen; key 8192 leaves the menus through GameCanvas screen 4.
    */
   private static void updateMainMenu() {
      if(KeyInput.isPressed(4)) {
         if(selectedIndex > 0) {
            --selectedIndex;
         } else {
            selectedIndex = 5;
         }
      }

      if(KeyInput.isPressed(8)) {
         if(selectedIndex < 5) {
            ++selectedIndex;
         } else {
            selectedIndex = 0;
         }
      }

      if(KeyInput.isPressed(20480)) {
         openScreen(selectedIndex + 1);
         pendingAction = 0;
      }

      if(KeyInput.isPressed(8192)) {
         pendingAction = 0;
         GameCanvas.setScreen(4);
      }

   }

   /**
    * Component 2 + selectedIndex is the highlight for the chosen entry. The two soft-key labels
    * are anchored bottom-right (40) and bottom-left (36) at the screen corners.
    */
   private static void drawMainMenu(Graphics g) {
      UiLayout.drawComponent(g, 0, 1);
      UiLayout.drawComponentOffset(g, 0, 2 + selectedIndex, new short[]{0, 0});
      UiLayout.drawComponent(g, 0, 8);
      DrawUtil.drawOutlinedString(g, "返回", 238, 315, 40, 15073327, 16777215);
      DrawUtil.drawOutlinedString(g, "确定", 2, 315, 36, 15073327, 16777215);
   }

   private static void updateStats() {
      if(KeyInput.isPressed(8192)) {
         openScreen(0);
      }

   }

   /**
    * Each value goes into a fixed layout component of interface 1; the paired values are drawn as
    * current/maximum. props[37] chooses whether component set 14 or 15 is drawn.
    */
   private static void drawStats(Graphics g) {
      drawAllSlots(g, 1);
      UiLayout.drawText(g, GameCanvas.player.props[5] + "", 1, 19, (short)0, 240895, -1, 19);
      UiLayout.drawText(g, GameCanvas.player.props[4] + "", 1, 20, (short)0, 240895, -1, 20);
      UiLayout.drawText(g, GameCanvas.player.props[6] + "%", 1, 25, (short)0, 240895, -1, 25);
      UiLayout.drawText(g, GameCanvas.player.props[2] + "/" + GameCanvas.player.props[3], 1, 21, (short)0, 240895, -1, 21);
      UiLayout.drawText(g, GameCanvas.player.props[0] + "/" + GameCanvas.player.props[1], 1, 22, (short)0, 240895, -1, 22);
      UiLayout.drawText(g, GameCanvas.player.props[35] + "/" + GameCanvas.player.props[11], 1, 23, (short)0, 240895, -1, 23);
      UiLayout.drawText(g, GameCanvas.player.props[19] + "", 1, 24, (short)0, 240895, -1, -1);
      UiLayout.drawText(g, GameCanvas.player.props[14] + "", 1, 18, (short)0, 240895, -1, -1);
      if(GameCanvas.player.props[37] == 0) {
         drawAllSlots(g, 14);
      } else {
         drawAllSlots(g, 15);
      }

      if(pMImage == null) {
         pMImage = DrawUtil.loadImage("P_M");
      }

      g.drawImage(pMImage, 30, 265, 36);
   }

   /**
    * Status 99 gets the "not submitted" suffix and every other status gets "not complete". The
    * view resets to the first entry each time the screen opens.
    */
   private static void loadEntries() {
      int[] indices = TaskIndex.getOpenTasks();
      entries = new String[indices.length][2];

      for(int i = 0; i < indices.length; ++i) {
         entries[i][0] = TaskTable.all[indices[i]].name;
         if(TaskTable.all[indices[i]].status == 99) {
            entries[i][0] += "(未提交)";
         } else {
            entries[i][0] += "(未完成)";
         }

         entries[i][1] = TaskTable.all[indices[i]].description;
      }

      scrollOffset = 0;
      cursorIndex = 0;
      // The marquee line is cleared before it is set to entry 0, so the first description starts
      // fresh.
      UiLayout.marqueeLine = -1;
      UiLayout.setMarqueeLine(0);
   }

   /**
    * The cursor moves inside the window first and the window scrolls only at its edges. Example: 6
    * entries with cursor at row 3 and scroll 0; down moves scroll to 1 and then 2, where
    * entries.length - 4 stops it. The absolute index drives the marquee.
    */
   private static void updateEntries() {
      if(KeyInput.isPressed(8192)) {
         openScreen(0);
      } else if(KeyInput.isPressed(1)) {
         if(cursorIndex > 0) {
            --cursorIndex;
         } else if(scrollOffset > 0) {
            --scrollOffset;
         }

         UiLayout.setMarqueeLine(cursorIndex + scrollOffset);
      } else if(KeyInput.isPressed(2)) {
         int total = Math.min(4, entries.length);
         if(cursorIndex < total - 1) {
            ++cursorIndex;
         } else if(scrollOffset < entries.length - 4) {
            ++scrollOffset;
         }

         UiLayout.setMarqueeLine(cursorIndex + scrollOffset);
      }

   }

   private static void drawEntries(Graphics g) {
      drawAllSlots(g, 6);
      if(entries.length > 0) {
         // The highlight is skipped with no tasks, though the arrows and frame still draw.
         UiLayout.drawComponentOffset(g, 6, 14 + cursorIndex, null);
      }

      g.drawImage(GameCanvas.arrowUp, 187, 75, 20);
      g.drawImage(GameCanvas.arrowDown, 187, 162, 20);
      int total = Math.min(4, entries.length);

      for(int row = 0; row < total; ++row) {
         short[] slot = UiLayout.getRect(6, 18 + row);
         Rect tempRect = new Rect(slot[0] - UiLayout.originX, slot[1] - UiLayout.originY, slot[2], slot[3]);
         // Rows read entries[scrollOffset + row], which stays in range because updateEntries keeps
         // scrollOffset at most entries.length - 4.
         UiLayout.drawTextInRect(g, entries[scrollOffset + row][0], tempRect, 240895, -1, row + scrollOffset);
      }

      // The bound check keeps an empty task list from indexing entries.
      if(cursorIndex + scrollOffset < entries.length) {
         UiLayout.drawText(g, entries[cursorIndex + scrollOffset][1], 6, 12, UiLayout.getTextAlign(6, 12), 240895, -1, cursorIndex + scrollOffset);
      }

      if(pMImage == null) {
         pMImage = DrawUtil.loadImage("P_M");
      }

      // The clip is reset because drawTextInRect may leave it narrowed to a row.
      g.setClip(0, 0, 240, 320);
      g.drawImage(pMImage, 30, 265, 36);
   }

   private static void initEquip() {
      confirming = false;
      updateStatDelta(null);
      mode.setMode(0, true);
   }

   /**
    * Stage one lists the three slots; confirming one switches the list to mode 1, 2 or 3 with that
    * slot's choices. In stage two, list row 0 is a back row. Confirming it, or a piece that
    * player.equip accepts, returns to stage one. A refused piece raises popupShown.
    */
   private static void updateEquip() {
      if(popupShown) {
         if(KeyInput.anyPressed()) {
            popupShown = false;
         }

      } else {
         boolean isTabMode = mode.update();
         Equipment equip = mode.getSelected();
         // Deltas are recomputed only in stage two and only when mode.update returns true, so they
         // follow the moving cursor without recomputing every frame.
         if(isTabMode && confirming) {
            updateStatDelta(equip);
         }

         if(confirming) {
            if(KeyInput.isPressed(8192)) {
               confirming = false;
               updateStatDelta(null);
               mode.setMode(0, false);
            }

            if(KeyInput.isPressed(20480)) {
               // Index 0 skips the equip call entirely, so the back row always just returns to
               // stage one.
               if(mode.getSelectedIndex() != 0 && !player.equip(equip)) {
                  popupShown = true;
               } else {
                  confirming = false;
                  updateStatDelta(null);
                  mode.setMode(0, false);
                  return;
               }
            }

         } else {
            if(KeyInput.isPressed(8192)) {
               // When GameCanvas is on screen 15, 16 or 18, backing out goes to GameCanvas screen
               // 16 instead of the menu root. The skill and upgrade screens make the same check.
               if(GameCanvas.screenId == 15 || GameCanvas.screenId == 16 || GameCanvas.screenId == 18) {
                  GameCanvas.setScreen(16);
                  return;
               }

               openScreen(0);
               return;
            }

            if(KeyInput.isPressed(20480)) {
               confirming = true;
               switch(mode.getSelectedIndex()) {
               case 0:
                  mode.setMode(1, true);
                  pendingSlot = player.props[20];
                  break;
               case 1:
                  mode.setMode(2, true);
                  pendingSlot = player.props[21];
                  break;
               case 2:
                  mode.setMode(3, true);
                  pendingSlot = player.props[24];
               }
            }

         }
      }
   }

   /**
    * Each delta is added to the live prop before drawing. Example: props[1] = 50 with delta +4
    * draws "54" in green (0x00FF00) with the rise label; a negative delta draws red (0xFF0000);
    * zero uses the normal text colour.
    */
   private static void drawEquipPanel(Graphics g) {
      drawAllSlots(g, 2);

      for(int deltaIndex = 0; deltaIndex < statDelta.length; ++deltaIndex) {
         int statIndex = 0;
         int deltaColor = 0;
         switch(deltaIndex) {
         case 0:
            statIndex = 1;
            break;
         case 1:
            statIndex = 3;
            break;
         case 2:
            statIndex = 4;
            break;
         case 3:
            statIndex = 5;
            break;
         case 4:
            statIndex = 6;
         }

         int color;
         String deltaLabel = " ";
         if(statDelta[deltaIndex] > 0) {
            color = 65280;
            deltaLabel = "升";
         } else if(statDelta[deltaIndex] < 0) {
            color = 16711680;
            deltaLabel = "降";
         } else {
            color = 240895;
         }

         // Delta 4 (prop 6) is drawn as a percentage in components 38 and 39. The others use
         // components 16 down to 13 for values and 36 down to 33 for labels.
         if(deltaIndex == 4) {
            UiLayout.drawText(g, GameCanvas.player.props[statIndex] + statDelta[deltaIndex] + "%", 2, 38, (short)0, color, -1, 16 - deltaIndex);
            UiLayout.drawText(g, deltaLabel, 2, 39, (short)0, color, -1, 36 - deltaIndex);
         } else {
            UiLayout.drawText(g, GameCanvas.player.props[statIndex] + statDelta[deltaIndex] + "", 2, 16 - deltaIndex, (short)0, color, -1, 16 - deltaIndex);
            UiLayout.drawText(g, deltaLabel, 2, 36 - deltaIndex, (short)0, color, -1, 36 - deltaIndex);
         }
      }

      int rows;
      if(confirming) {
         rows = Math.min(mode.getVisibleRows(), mode.getItemCount());
         UiLayout.drawComponentOffset(g, 2, 19 + mode.cursorRow, null);

         // Row 0 of the second-stage list is the back entry, so only later rows look up an
         // Equipment to name.
         for(int row = 0; row < rows; ++row) {
            if(row + mode.firstVisible == 0) {
               UiLayout.drawText(g, pendingSlot < 0?"返回":"返回", 2, 19, (short)0, 240895, -1, 19);
            } else {
               Equipment gear = mode.getItem(row + mode.firstVisible);
               UiLayout.drawText(g, "装备" + gear.getName(), 2, 19 + row, (short)0, 240895, -1, 19);
            }
         }
      } else {
         UiLayout.drawComponentOffset(g, 2, 19 + mode.cursorRow, null);
         Equipment worn = null;

         // Each slot row uses three components starting at 22 + row*3: type name, icon, then name
         // of the worn piece or the not-equipped text.
         for(int row = 0; row < mode.getVisibleRows(); ++row) {
            UiLayout.drawText(g, typeNames[row + mode.firstVisible], 2, 22 + row * 3, (short)0, 240895, -1, 22);
            worn = mode.getItem(row + mode.firstVisible);
            if(worn != null) {
               UiLayout.drawText(g, worn.getName(), 2, 24 + row * 3, (short)0, 240895, -1, 24);
               showCursor(2, 23 + row * 3, worn.getIconId());
               GameCanvas.drawDialogBox(g, cursor);
            } else {
               UiLayout.drawText(g, "未装备", 2, 24 + row * 3, (short)0, 240895, -1, 24);
            }
         }
      }

      if(mode.getItemCount() > 0) {
         g.drawImage(GameCanvas.arrowUp, 188, 126, 20);
         g.drawImage(GameCanvas.arrowDown, 188, 197, 20);
         drawScrollBar(g, 2, 31, mode.getItemCount(), mode.getVisibleRows(), mode.getSelectedIndex(), 16711680);
      }

      Equipment selected = mode.getSelected();
      if(selected != null) {
         // The description marquee is keyed by 19 + selected index, so moving the selection
         // restarts it.
         UiLayout.drawText(g, mode.getSelected().getDescription(), 2, 18, (short)17, 240895, -1, 19 + mode.getSelectedIndex());
      }

      if(popupShown) {
         DrawUtil.drawMessageBox(g, levelLowMsg, null, null, 240895, 0);
      }

   }

   /**
    * Every open resets the selection to the first equipped piece and recomputes the gem and level
    * state.
    */
   private static void initUpgrade() {
      forgeItems = GameCanvas.player.getEquipped();
      if(forgeItems == null) {
         ;
      } else {
         forgeIndex = 0;
         notEnoughGems = false;
         forgeDone = false;
         refreshUpgradeInfo();
      }
   }

   /**
    * Popups are checked first and each swallows input until dismissed. Success closes on any key;
    * gem shortage, full slots and failure close only on key 8192.
    */
   private static void updateUpgrade() {
      if(forgeItems == null) {
         ;
      } else if(forgeSuccessShown) {
         if(KeyInput.anyPressed()) {
            refreshUpgradeInfo();
            forgeSuccessShown = false;
         }

      } else if(gemShortShown) {
         if(KeyInput.isPressed(8192)) {
            gemShortShown = false;
         }

      } else if(slotFullShown) {
         if(KeyInput.isPressed(8192)) {
            slotFullShown = false;
         }

      } else if(forgeFailShown) {
         // On a failed upgrade, dismissing the popup adds getLossStats to the player's props and
         // empties the slot prop matching forgeIndex (0 to 20, 1 to 21, 2 to 24). It then returns
         // to the main menu, which re-runs initUpgrade the next time the upgrade screen opens.
         if(KeyInput.isPressed(8192)) {
            refreshUpgradeInfo();
            short[] propDelta = forgeItems[forgeIndex].getLossStats();

            for(int i = 0; i < propDelta.length; ++i) {
               GameCanvas.player.props[i] += propDelta[i];
            }

            forgeFailShown = false;
            if(forgeIndex == 0) {
               GameCanvas.player.props[20] = -1;
            } else if(forgeIndex == 1) {
               GameCanvas.player.props[21] = -1;
            } else if(forgeIndex == 2) {
               GameCanvas.player.props[24] = -1;
            }

            openScreen(0);
         }

      } else {
         if(KeyInput.isPressed(8192)) {
            if(GameCanvas.screenId == 15 || GameCanvas.screenId == 16 || GameCanvas.screenId == 18) {
               GameCanvas.setScreen(16);
            } else {
               openScreen(0);
            }
         }

         if(forgeItems == null) {
            return;
         }

         if(KeyInput.isPressed(20480)) {
            if(forgeDone) {
               slotFullShown = true;
               return;
            }

            if(notEnoughGems) {
               gemShortShown = true;
               return;
            }

            // The roll runs from 1 to 100 and succeeds when it is at most the next level's rate.
            // Example: with a rate of 70, a roll of 70 succeeds and 71 fails. Gems of id 0x1000 |
            // gemId are consumed on both outcomes.
            int rand = DrawUtil.random(1, 100);
            int nextLv = forgeItems[forgeIndex].attrs[4] + 1;
            if(rand <= Equipment.getSuccessRate(nextLv)) {
               // applyUpgrade returns the stat gain, which is added prop by prop. The info text is
               // refreshed only when the success popup closes.
               short[] gained = forgeItems[forgeIndex].applyUpgrade();

               for(int i = 0; i < gained.length; ++i) {
                  GameCanvas.player.props[i] += gained[i];
               }

               GameCanvas.player.consumeItem(0x1000 | forgeItems[forgeIndex].getGemId(), forgeItems[forgeIndex].getGemCost(nextLv));
               forgeSuccessShown = true;
               return;
            }

            GameCanvas.player.consumeItem(0x1000 | forgeItems[forgeIndex].getGemId(), forgeItems[forgeIndex].getGemCost(nextLv));
            forgeFailShown = true;
            return;
         }

         // With fewer than two pieces there is nothing to switch to, so left and right are
         // ignored.
         if(forgeItems.length < 2) {
            return;
         }

         // Key 4 steps back and key 8 steps forward, both wrapping. Example: with 3 pieces,
         // stepping back from 0 gives 2. The info is recomputed for the new piece.
         if(KeyInput.isPressed(4)) {
            --forgeIndex;
            if(forgeIndex < 0) {
               forgeIndex = forgeItems.length - 1;
            }

            refreshUpgradeInfo();
            return;
         }

         if(KeyInput.isPressed(8)) {
            ++forgeIndex;
            if(forgeIndex >= forgeItems.length) {
               forgeIndex = 0;
            }

            refreshUpgradeInfo();
         }

      }
   }

   /**
    * The frame always draws. The item view needs a non-null list and a non-null selected piece.
    * Popups stack in a fixed order over the view.
    */
   private static void drawUpgrade(Graphics g) {
      drawAllSlots(g, 4);
      if(forgeItems == null) {
         ;
      } else if(forgeItems[forgeIndex] == null) {
         ;
      } else {
         SoundPlayer.prepare(Constants.iconResource);
         showCursor(4, 14, forgeItems[forgeIndex].getIconId());
         g.drawImage(GameCanvas.arrowLeft, 90, 75, 20);
         GameCanvas.drawDialogBox(g, cursor);
         g.drawImage(GameCanvas.arrowRight, 141, 75, 20);
         UiLayout.drawText(g, forgeTitle, 4, 13, (short)17, 240895, -1, 13);
         short[] slot = UiLayout.getRect(4, 19);
         // The info text is wrapped inside component 19's rect, converted to screen coordinates.
         TextDrawer.drawWrapped(g, forgeInfo, 0, slot[0] - UiLayout.originX, slot[1] - UiLayout.originY, slot[2], slot[3], 17, 240895, -1);
         UiLayout.drawText(g, forgeBonus, 4, 15, (short)17, 240895, -1, 15);
         if(forgeSuccessShown) {
            DrawUtil.drawMessageBox(g, forgeSuccessMsg, null, null, 240895, 0);
         }

         if(gemShortShown) {
            DrawUtil.drawMessageBox(g, gemShortMsg, null, "返回", 240895, 0);
         }

         if(slotFullShown) {
            DrawUtil.drawMessageBox(g, slotFullMsg, null, null, 240895, 0);
         }

         if(forgeFailShown) {
            DrawUtil.drawMessageBox(g, forgeFailMsg, null, "返回", 240895, 0);
         }

      }
   }

   /**
    * Rebuilds the title, info and bonus text and the forgeDone and notEnoughGems flags for
    * forgeItems[forgeIndex]. When attrs[4] equals attrs[5], the piece is reported full and no cost
    * is computed.
    */
   public static final void refreshUpgradeInfo() {
      if(forgeItems == null) {
         ;
      } else {
         UiLayout.marqueeLine = -1;
         Equipment forgeEquip = forgeItems[forgeIndex];
         forgeTitle = forgeEquip.getName() + forgeEquip.attrs[4] + "级";
         if(forgeEquip.attrs[4] == forgeEquip.attrs[5]) {
            forgeInfo = "装备插槽已满！";
            forgeBonus = " ";
            forgeDone = true;
         } else {
            int nextLv = forgeEquip.attrs[4] + 1;
            short gemType = forgeEquip.getKind();
            // The gem name follows the piece's kind: 0 is strength, 1 is defence, and anything
            // else is the critical gem.
            String gemName = gemType == 0?"力量之石":(gemType == 1?"防御之石":"必杀之石");
            int gemCost = forgeEquip.getGemCost(nextLv);
            int gemCount = GameCanvas.player.countGems(forgeEquip);
            // Example: a cost of 3 with 2 gems held sets notEnoughGems, so a confirm shows the gem
            // shortage popup instead of rolling.
            if(gemCost > gemCount) {
               notEnoughGems = true;
            } else {
               notEnoughGems = false;
            }

            forgeInfo = "有" + gemName + gemCount + "个&" + "升级需要" + gemCost + "个&成功率：" + Equipment.getSuccessRate(nextLv) + "%";
            // Upgrade a copy to preview the stat gain
            Equipment tempAdd = new Equipment();
            // The copy target must have stats and attrs arrays at least as long as the source's,
            // or arraycopy throws.
            System.arraycopy(forgeEquip.stats, 0, tempAdd.stats, 0, forgeEquip.stats.length);
            System.arraycopy(forgeEquip.attrs, 0, tempAdd.attrs, 0, forgeEquip.attrs.length);
            tempAdd.applyUpgrade();
            // Only the difference for the piece's kind is shown. Example: stats[4] going from 30
            // to 36 on a kind-0 piece shows attack + 6.
            int atkDiff = tempAdd.stats[4] - forgeEquip.stats[4];
            int defDiff = tempAdd.stats[5] - forgeEquip.stats[5];
            int critDiff = tempAdd.stats[6] - forgeEquip.stats[6];
            if(gemType == 0) {
               forgeBonus = "攻击 + " + atkDiff;
            } else if(gemType == 1) {
               forgeBonus = "防御 + " + defDiff;
            } else {
               forgeBonus = "暴击 + " + critDiff + "%";
            }

            forgeDone = false;
         }
      }
   }

   /**
    * Each open starts on tab 0 with both sale dialogs closed.
    */
   private static void initItems() {
      sellMode = false;
      useSellMode = false;
      itemTab = 0;
      mode.setMode(4, true);
   }

   /**
    * Layers are checked from the top: the cannot-sell popup, then the sale quantity dialog, then
    * the use-or-sell choice, and finally the list with its tabs.
    */
   private static void updateItems() {
      if(cannotSellShown) {
         if(KeyInput.anyPressed()) {
            cannotSellShown = false;
         }

      } else if(sellMode) {
         // Quantity wraps: decreasing from 1 jumps to the full stack, and increasing past it
         // returns to 1.
         if(KeyInput.isPressed(4)) {
            if(sellCount > 1) {
               --sellCount;
            } else {
               sellCount = mode.getSelected().getQuantity();
            }

         } else if(KeyInput.isPressed(8)) {
            if(sellCount < mode.getSelected().getQuantity()) {
               ++sellCount;
            } else {
               sellCount = 1;
            }

         } else if(KeyInput.isPressed(20480)) {
            // Tabs 0 and 1 remove through removeItem and tabs 2 and 3 through removeGear. The
            // price is read from the selection after removal.
            switch(itemTab) {
            case 0:
            case 1:
               player.removeItem(mode.getSelected(), sellCount);
               break;
            default:
               player.removeGear(mode.getSelected(), sellCount);
            }

            short itemType = mode.getSelected().attrs[1];
            // Types 12, 13 and 14 are priced at a tenth of their price, and the payout is half the
            // total with integer division. Example: price 100 for type 12 gives 10, so selling 3
            // pays 3*10/2 = 15.
            int price = itemType != 12 && itemType != 13 && itemType != 14 ? mode.getSelected().getPrice() : mode.getSelected().getPrice() / 10;

            player.addMoney(sellCount * price / 2);
            sellMode = false;
            menuState = 3;
            mode.reload();

         } else if(KeyInput.isPressed(8192)) {
            sellMode = false;
            menuState = 3;
         }

      } else if(useSellMode) {
         // Keys 1 and 2 both just toggle between the two choices.
         if(KeyInput.isPressed(1) || KeyInput.isPressed(2)) {
            useSellCursor = useSellCursor == 0?1:0;
         }

         if(KeyInput.isPressed(20480)) {
            switch(useSellCursor) {
            case 0:
               useSellMode = false;
               // Using an item goes through GameCanvas.player, not the player field, and the list
               // is then reloaded to show the new counts.
               GameCanvas.player.useItem(mode.getSelected());
               mode.reload();
               menuState = 3;
               break;
            case 1:
               useSellMode = false;
               sellMode = true;
               menuState = 12;
               sellCount = 1;
            }
         }

         if(KeyInput.isPressed(8192)) {
            useSellMode = false;
            menuState = 3;
         }

      } else {
         // The list moves first. Keys 4 and 8 change the tab with wraparound, and the list mode is
         // reset only when the tab actually changed.
         mode.update();
         int oldTab = itemTab;
         if(KeyInput.isPressed(4)) {
            if(itemTab > 0) {
               --itemTab;
            } else {
               itemTab = 3;
            }
         }

         if(KeyInput.isPressed(8)) {
            if(itemTab < 3) {
               ++itemTab;
            } else {
               itemTab = 0;
            }
         }

         if(oldTab != itemTab) {
            UiLayout.marqueeLine = -1;
            switch(itemTab) {
            case 0:
               mode.setMode(4, true);
               break;
            case 1:
               mode.setMode(5, true);
               break;
            case 2:
               mode.setMode(6, true);
               break;
            case 3:
               mode.setMode(7, true);
            }
         }

         if(KeyInput.isPressed(20480)) {
            // A confirm on an empty tab does nothing, since there is no selection to act on.
            if(mode.getItemCount() <= 0) {
               return;
            }

            Equipment sellEquip = mode.getSelected();
            switch(itemTab) {
            case 0:
               useSellMode = true;
               useSellCursor = 0;
               menuState = 9;
               break;
            case 1:
            case 2:
            case 3:
               // Items with a price of 0 or less cannot be sold and raise the cannot-sell popup
               // instead.
               if(sellEquip.getPrice() > 0) {
                  sellMode = true;
                  menuState = 12;
                  sellCount = 1;
                  break;
               }

               cannotSellShown = true;
               return;
            }
         }

         if(KeyInput.isPressed(8192)) {
            openScreen(0);
         }

      }
   }

   /**
    * The active tab's component gets its focus frames only for this draw and is reset to -1
    * afterwards. Without the reset, the highlight would stay on a tab that is no longer active.
    */
   private static void drawItems(Graphics g) {
      int itemSlot = 5 + itemTab;
      UiLayout.setFrame(3, itemSlot, UiLayout.getFocusFrame(3, itemSlot));
      UiLayout.setAltFrame(3, itemSlot, UiLayout.getFocusAltFrame(3, itemSlot));
      drawAllSlots(g, 3);
      UiLayout.setFrame(3, itemSlot, (short)-1);
      UiLayout.setAltFrame(3, itemSlot, (short)-1);
      int total = Math.min(mode.getItemCount(), mode.getVisibleRows());
      Equipment firstEquip = null;
      UiLayout.drawComponentOffset(g, 3, 25 + mode.cursorRow, null);
      // Each row uses three components from 29 + row*3: icon, name and quantity.
      for(int row = 0; row < total; ++row) {
         Equipment item = mode.getItem(row + mode.firstVisible);
         UiLayout.drawText(g, item.getName(), 3, 30 + row * 3, (short)0, 240895, -1, 30);
         UiLayout.drawText(g, item.getQuantity() + "", 3, 31 + row * 3, (short)0, 240895, -1, 31);
         showCursor(3, 29 + row * 3, item.getIconId());
         GameCanvas.drawDialogBox(g, cursor);
      }

      firstEquip = mode.getSelected();
      if(firstEquip != null) {
         UiLayout.drawText(g, mode.getSelected().getDescription(), 3, 21, (short)17, 240895, -1, mode.getSelectedIndex());
      }

      if(mode.getItemCount() > 0) {
         g.drawImage(GameCanvas.arrowUp, 187, 107, 20);
         g.drawImage(GameCanvas.arrowDown, 187, 196, 20);
         drawScrollBar(g, 3, 42, mode.getItemCount(), mode.getVisibleRows(), mode.getSelectedIndex(), 16711680);
      }

      if(useSellMode) {
         // The same temporary focus-frame pattern marks the use or sell button in interface 9.
         UiLayout.setFrame(9, 2 + useSellCursor, UiLayout.getFocusFrame(9, 2 + useSellCursor));
         UiLayout.setAltFrame(9, 2 + useSellCursor, UiLayout.getFocusAltFrame(9, 2 + useSellCursor));
         drawAllSlots(g, 9);
         UiLayout.setFrame(9, 2 + useSellCursor, (short)-1);
         UiLayout.setAltFrame(9, 2 + useSellCursor, (short)-1);
      } else if(sellMode) {
         drawAllSlots(g, 12);
         UiLayout.drawText(g, sellLabel, 12, 5, (short)17, 240895, -1, 5);
         UiLayout.drawText(g, mode.getSelected().getName(), 12, 7, (short)17, 240895, -1, 7);
         g.drawImage(GameCanvas.arrowLeft, 95, 159, 20);
         UiLayout.drawText(g, sellCount + "", 12, 4, (short)17, 240895, -1, 4);
         g.drawImage(GameCanvas.arrowRight, 138, 159, 20);
         short itemType = mode.getSelected().attrs[1];
         // The sale preview uses the same price rule and halving as the actual sale, so the shown
         // amount matches the money added.
         int price = itemType != 12 && itemType != 13 && itemType != 14 ? mode.getSelected().getPrice() : mode.getSelected().getPrice() / 10;

         UiLayout.drawText(g, sellCount * price / 2 + "", 12, 6, (short)17, 240895, -1, 6);
      }

      if(cannotSellShown) {
         DrawUtil.drawMessageBox(g, cannotSellMsg, null, null, 240895, 0);
      }

   }

   /**
    * Clearing input keeps the key that opened the screen from acting on the skill list.
    */
   private static void initSkill() {
      mode.setMode(10, true);
      KeyInput.clear();
   }

   /**
    * The message popups for no points and max level close only on key 8192, while the level-up
    * message closes on any key and reloads the list. A confirm, either pressed or held, spends one
    * point from the pool for the cursor row and raises the skill's attrs[4].
    */
   private static void updateSkill() {
      PlayerData playerObj = GameCanvas.player;
      if(noPointsShown || maxLevelShown) {
         if(KeyInput.isPressed(8192)) {
            maxLevelShown = false;
            noPointsShown = false;
            skillUpShown = false;
            KeyInput.clear();
         }

      } else {
         if(skillUpShown && KeyInput.anyPressed()) {
            maxLevelShown = false;
            noPointsShown = false;
            skillUpShown = false;
            KeyInput.clear();
            mode.reload();
         }

         mode.update();
         if(KeyInput.isPressed(8192)) {
            if(GameCanvas.screenId == 15 || GameCanvas.screenId == 16 || GameCanvas.screenId == 18) {
               GameCanvas.setScreen(16);
               return;
            }

            openScreen(0);
            return;
         }

         // Accepting a held key lets the player level a skill repeatedly without tapping again
         // each time.
         if(KeyInput.isPressed(20480) || KeyInput.isHeld(20480)) {
            // With no points left in the row's pool, the no-points message shows.
            if(mode.cursorRow == 0 && playerObj.props[38] <= 0) {
               noPointsShown = true;
               return;
            }

            if(mode.cursorRow == 1 && playerObj.props[39] <= 0) {
               noPointsShown = true;
               return;
            }

            // A negative next-level id shows the max-level message through maxLevelShown.
            if(mode.getSelected().getNextLevelId() < 0) {
               maxLevelShown = true;
               return;
            }

            // Column 6 of the skill's UpgradeTable row is the level at which the skill is
            // replaced; column 2 gives the template for the replacement.
            short required = UpgradeTable.rows[mode.getSelected().getTemplateId()][6];
            if(mode.cursorRow == 0) {
               --playerObj.props[38];
            } else {
               --playerObj.props[39];
            }

            mode.getSelected().attrs[4]++;
            // Example: with a required level of 3, going from 2 to 3 creates the replacement
            // skill. The player's skill array is searched by reference and every matching slot is
            // swapped.
            if(mode.getSelected().attrs[4] >= required) {
               Equipment next = Equipment.create((short)2, UpgradeTable.rows[mode.getSelected().getTemplateId()][2]);

               for(int i = 0; i < playerObj.skills.length; ++i) {
                  if(playerObj.skills[i] == mode.getSelected()) {
                     playerObj.skills[i] = next;
                  }
               }

               skillUpShown = true;
               KeyInput.clear();
            }
         }

      }
   }

   /**
    * The three HUD images load lazily on first draw and are cached in GameCanvas. Both point pools
    * are drawn with digits from the NUM strip.
    */
   private static void drawSkill(Graphics g) {
      drawAllSlots(g, 5);
      if(GameCanvas.hudRs == null) {
         GameCanvas.hudRs = DrawUtil.loadImage("RS");
      }

      if(GameCanvas.hudBs == null) {
         GameCanvas.hudBs = DrawUtil.loadImage("BS");
      }

      if(GameCanvas.hudNum == null) {
         GameCanvas.hudNum = DrawUtil.loadImage("NUM");
      }

      g.drawImage(GameCanvas.hudRs, 120, 90, 20);
      g.drawImage(GameCanvas.hudBs, 120, 110, 20);
      // Frame 0 of the 12x13 strip is drawn beside each label, and digit d uses the frame at x =
      // 12*(d+1). Anchor 6 is LEFT|VCENTER.
      g.drawRegion(GameCanvas.hudNum, 0, 0, 12, 13, 0, 120 + GameCanvas.hudRs.getWidth(), 90 + GameCanvas.hudRs.getHeight() / 2, 6);
      g.drawRegion(GameCanvas.hudNum, 0, 0, 12, 13, 0, 120 + GameCanvas.hudRs.getWidth(), 110 + GameCanvas.hudRs.getHeight() / 2, 6);
      int points = GameCanvas.player.props[38];
      // Digits are drawn right to left, starting at column 3
      int column = 3;

      int spriteId;
      // do-while draws at least one digit, so 0 shows as "0". Example: 27 draws 7 at column 3,
      // then 2 at column 2.
      do {
         spriteId = points % 10;
         g.drawRegion(GameCanvas.hudNum, 12 * spriteId + 12, 0, 12, 13, 0, 120 + GameCanvas.hudRs.getWidth() + 10 * column + 5, 90 + GameCanvas.hudRs.getHeight() / 2, 6);
         --column;
         points /= 10;
      } while(points > 0);

      points = GameCanvas.player.props[39];
      column = 3;

      do {
         spriteId = points % 10;
         g.drawRegion(GameCanvas.hudNum, 12 * spriteId + 12, 0, 12, 13, 0, 120 + GameCanvas.hudBs.getWidth() + 10 * column + 5, 110 + GameCanvas.hudRs.getHeight() / 2, 6);
         --column;
         points /= 10;
      } while(points > 0);

      UiLayout.drawComponentOffset(g, 5, 8 + mode.cursorRow, new short[]{0, 0});

      for(spriteId = 0; spriteId < mode.getItemCount(); ++spriteId) {
         short[] slot = UiLayout.getRect(5, 11 + spriteId);
         Rect itemLabel = new Rect(slot[0] - UiLayout.originX, slot[1] - UiLayout.originY, slot[2], slot[3]);
         short maxLevel = UpgradeTable.rows[mode.getItem(spriteId + mode.firstVisible).getTemplateId()][6];
         short currentLevel = mode.getItem(spriteId + mode.firstVisible).attrs[4];
         // The bar width is the slot width times current/max. Example: a 100-wide slot at level 2
         // of 5 fills 40. Bars are skipped when max is 0, which avoids dividing by zero.
         if(maxLevel > 0) {
            int level = slot[2] * currentLevel / maxLevel;
            g.setClip(0, 0, 240, 320);
            g.setColor(16763648);
            g.fillRoundRect(slot[0] - UiLayout.originX, slot[1] - UiLayout.originY + 1, level, slot[3] - 2, 3, 3);
         }

         UiLayout.drawTextInRect(g, mode.getItem(spriteId + mode.firstVisible).getName() + " " + currentLevel + "/" + maxLevel, itemLabel, 240895, -1, spriteId == mode.cursorRow?0:1);
      }

      UiLayout.drawText(g, mode.getSelected().getDescription(), 5, 6, (short)17, 240895, -1, mode.getSelectedIndex());
      if(GameCanvas.player.props[37] == 0) {
         drawAllSlots(g, 14);
      } else {
         drawAllSlots(g, 15);
      }

      // Only one message box draws at a time, in the priority order level-up, no points, max
      // level.
      if(skillUpShown) {
         DrawUtil.drawMessageBox(g, skillUpMsg, null, null, 240895, 0);
      } else if(noPointsShown) {
         DrawUtil.drawMessageBox(g, noPointsMsg, null, "返回", 240895, 0);
      } else if(maxLevelShown) {
         DrawUtil.drawMessageBox(g, maxLevelMsg, null, "返回", 240895, 0);
      }

   }

   public static final void setSavedTab(byte b) {
      savedTab = b;
   }

   public static final byte getSavedTab() {
      return savedTab;
   }

   /**
    * Each open starts on tab 0 with no dialog and records the GameCanvas screen to return to.
    */
   public static final void initBuy() {
      buyFailShown = false;
      buySuccessShown = false;
      buyCount = 0;
      buying = false;
      buyMode = 0;
      mode.setMode(8, true);
      returnScreen = GameCanvas.screenId;
   }

   public static final void resetMode() {
      mode.reset();
   }

   /**
    * The success popup closes on any key and the failure popup only on key 8192. In the quantity
    * dialog the count cannot drop below 1, and the total is price times count checked against
    * props[14].
    */
   public static final void updateBuy() {
      if(buySuccessShown) {
         if(KeyInput.anyPressed()) {
            buySuccessShown = false;
         }

      } else if(buyFailShown) {
         if(KeyInput.isPressed(8192)) {
            buyFailShown = false;
         }

      } else if(buying) {
         if(KeyInput.isPressed(4) && buyCount > 1) {
            --buyCount;
         }

         if(KeyInput.isPressed(8)) {
            ++buyCount;
         }

         int totalPrice = mode.getSelected().getPrice() * buyCount;
         if(KeyInput.isPressed(20480)) {
            // Example: price 30 with a count of 3 costs 90. If props[14] is 80, the failure popup
            // shows and the count stays for another try.
            if(totalPrice > player.props[14]) {
               buyFailShown = true;
               return;
            }

            buying = false;
            buySuccessShown = true;
            // Money is deducted once, then the item or gear is added count times, one unit per
            // call.
            player.props[14] -= totalPrice;

            int i;
            switch(buyMode) {
            case 0:
               for(i = 0; i < buyCount; ++i) {
                  player.addItem(mode.getSelected());
               }
               break;
            case 1:
               for(i = 0; i < buyCount; ++i) {
                  player.addGear(mode.getSelected());
               }
            }

            menuState = 11;
         }

         if(KeyInput.isPressed(8192)) {
            buying = false;
            menuState = 11;
            buyCount = 0;
         }

      } else {
         // On the list, keys 4 and 8 switch shop tabs instead of moving the list, and each switch
         // resets the list to the new mode.
         if(!KeyInput.isPressed(4) && !KeyInput.isPressed(8)) {
            mode.update();
         } else {
            buyMode = buyMode == 0?1:0;
            mode.setMode(buyMode == 0?8:9, true);
         }

         // Opening the main menu before setScreen rewinds the history to the root, so the next
         // menu visit starts fresh.
         if(KeyInput.isPressed(8192)) {
            resetMode();
            openScreen(0);
            GameCanvas.setScreen(returnScreen);
         } else if(KeyInput.isPressed(20480)) {
            buyCount = 1;
            buying = true;
            menuState = 12;
         }

      }
   }

   public static final void drawBuy(Graphics g) {
      drawAllSlots(g, 11);
      UiLayout.drawComponentOffset(g, 11, 10 + buyMode, new short[]{0, 0});
      UiLayout.drawComponent(g, 11, 14);
      UiLayout.drawComponent(g, 11, 16);
      UiLayout.drawText(g, player.props[14] + "", 11, 28, (short)17, 240895, -1, 28);
      int total = Math.min(mode.getVisibleRows(), mode.getItemCount());
      Equipment firstEquip = null;
      UiLayout.drawComponentOffset(g, 11, 23 + mode.cursorRow, new short[]{0, 0});

      // Each row uses two components from 30 + row*2, for icon and name, plus a price component at
      // 40 + row.
      for(int row = 0; row < total; ++row) {
         Equipment item = mode.getItem(row + mode.firstVisible);
         UiLayout.drawText(g, item.getName(), 11, 31 + row * 2, (short)0, 240895, -1, 37);
         showCursor(11, 30 + row * 2, item.getIconId());
         GameCanvas.drawDialogBox(g, cursor);
         UiLayout.drawText(g, item.getPrice() + "", 11, 40 + row, (short)0, 240895, -1, 40);
      }

      if(mode.getItemCount() > 0) {
         g.drawImage(GameCanvas.arrowUp, 188, 100, 20);
         g.drawImage(GameCanvas.arrowDown, 188, 190, 20);
         drawScrollBar(g, 11, 29, mode.getItemCount(), mode.getVisibleRows(), mode.getSelectedIndex(), 16711680);
      }

      firstEquip = mode.getSelected();
      if(firstEquip != null) {
         UiLayout.drawText(g, mode.getSelected().getDescription(), 11, 19, (short)17, 240895, -1, mode.getSelectedIndex());
      }

      if(buying) {
         drawAllSlots(g, 12);
         UiLayout.drawText(g, "购买", 12, 5, (short)17, 240895, -1, 5);
         UiLayout.drawText(g, mode.getSelected().getName(), 12, 7, (short)17, 240895, -1, 7);
         g.drawImage(GameCanvas.arrowLeft, 90, 160, 20);
         UiLayout.drawText(g, buyCount + "", 12, 4, (short)17, 240895, -1, 4);
         g.drawImage(GameCanvas.arrowRight, 141, 160, 20);
         // The cost preview uses the same price-times-count product that updateBuy deducts.
         UiLayout.drawText(g, mode.getSelected().getPrice() * buyCount + "", 12, 6, (short)17, 240895, -1, 6);
      }

      if(buySuccessShown) {
         DrawUtil.drawMessageBox(g, buySuccessMsg, null, "返回", 240895, 0);
      } else if(buyFailShown) {
         DrawUtil.drawMessageBox(g, moneyLowMsg, "", "返回", 240895, 0);
      }

   }

   /**
    * Taps become key presses in a fixed priority: main-menu soft keys, state-specific arrow zones,
    * the left and right soft keys (except in states 0 and 12), then either popup dismissal or a
    * list or tab hit. Because every action goes through keyHandler, the update methods apply the
    * same rules as for keys.
    */
   public static final void handlePointer(int x, int y) {
      if(menuState == 0 && GameCanvas.pointInRect(x, y, GameCanvas.hitZones[3])) {
         keyHandler.keyPressed(6);
      } else if(menuState == 0 && GameCanvas.pointInRect(x, y, GameCanvas.hitZones[4])) {
         keyHandler.keyPressed(7);
      } else {
         if(menuState == 12) {
            if(GameCanvas.pointInRect(x, y, hitZones[20][0])) {
               keyHandler.keyPressed(3);
               return;
            }

            if(GameCanvas.pointInRect(x, y, hitZones[20][1])) {
               keyHandler.keyPressed(4);
               return;
            }
         }

         if(menuState == 11) {
            if(GameCanvas.pointInRect(x, y, hitZones[21][0])) {
               keyHandler.keyPressed(1);
               return;
            }

            if(GameCanvas.pointInRect(x, y, hitZones[21][1])) {
               keyHandler.keyPressed(2);
               return;
            }
         }

         if(menuState == 6) {
            if(GameCanvas.pointInRect(x, y, hitZones[22][0])) {
               keyHandler.keyPressed(1);
               return;
            }

            if(GameCanvas.pointInRect(x, y, hitZones[22][1])) {
               keyHandler.keyPressed(2);
               return;
            }
         }

         if(menuState == 2) {
            if(GameCanvas.pointInRect(x, y, hitZones[23][0])) {
               keyHandler.keyPressed(1);
               return;
            }

            if(GameCanvas.pointInRect(x, y, hitZones[23][1])) {
               keyHandler.keyPressed(2);
               return;
            }
         }

         if(menuState == 3) {
            if(GameCanvas.pointInRect(x, y, hitZones[24][0])) {
               keyHandler.keyPressed(1);
               return;
            }

            if(GameCanvas.pointInRect(x, y, hitZones[24][1])) {
               keyHandler.keyPressed(2);
               return;
            }
         }

         if(menuState != 12 && menuState != 0) {
            if(GameCanvas.pointInRect(x, y, hitZones[19][0])) {
               keyHandler.keyPressed(6);
               return;
            }

            if(GameCanvas.pointInRect(x, y, hitZones[19][1])) {
               keyHandler.keyPressed(7);
               return;
            }
         }

         // While any popup is shown, taps only act as the two soft keys from hitZones[18] or as
         // key 5. The popup is then dismissed through the normal update path.
         if(!cannotSellShown && !slotFullShown && !forgeSuccessShown && !buySuccessShown && !noPointsShown && !maxLevelShown && !skillUpShown && !popupShown) {
            if(!forgeFailShown && !gemShortShown && !buyFailShown) {
               int idx;
               // A tap outside every zone of the current state is ignored.
               if((idx = hitIndex(x, y, hitZones[menuState])) < 0) {
                  return;
               }

               switch(menuState) {
               case 0:
                  // Menu buttons carry 100 to 105. A tap on the highlighted button sends key 5;
                  // any other tap only moves the highlight.
                  if(idx - 100 == selectedIndex) {
                     keyHandler.keyPressed(5);
                  } else {
                     selectedIndex = idx - 100;
                  }
               case 1:
                  break;
               case 2:
                  // Tapping the highlighted row confirms it, and tapping another row selects it.
                  // The stat deltas are refreshed either way so the panel follows the tap.
                  if(idx == mode.cursorRow) {
                     keyHandler.keyPressed(5);
                  } else {
                     mode.select(idx);
                  }

                  updateStatDelta(mode.getSelected());
                  break;
               case 3:
                  // Values of 100 or more switch tabs directly with the same mode mapping as
                  // updateItems. Unlike the key path, this also runs when the tab is unchanged.
                  if(idx >= 100) {
                     itemTab = idx - 100;
                     switch(itemTab) {
                     case 0:
                        mode.setMode(4, true);
                        break;
                     case 1:
                        mode.setMode(5, true);
                        break;
                     case 2:
                        mode.setMode(6, true);
                        break;
                     case 3:
                        mode.setMode(7, true);
                     }
                  } else if(idx == mode.cursorRow) {
                     keyHandler.keyPressed(5);
                  } else {
                     mode.select(idx);
                  }
                  break;
               case 4:
                  // Both zones of this state carry the value 0, so they are told apart by testing
                  // the rectangles again.
                  if(GameCanvas.pointInRect(x, y, hitZones[4][0])) {
                     keyHandler.keyPressed(3);
                  } else if(GameCanvas.pointInRect(x, y, hitZones[4][1])) {
                     keyHandler.keyPressed(4);
                  }
                  break;
               case 5:
                  if(mode.getSelectedIndex() == idx) {
                     keyHandler.keyPressed(5);
                  } else {
                     mode.select(idx);
                  }

                  UiLayout.setMarqueeLine(mode.getSelectedIndex());
                  break;
               case 7:
               case 8:
               case 10:
               case 13:
               case 14:
               case 15:
               case 16:
               case 17:
               case 18:
               case 19:
               case 20:
               case 21:
               case 22:
               case 23:
               case 24:
               case 25:
               case 26:
               case 27:
               default:
                  break;
               case 6:
                  // Tapping a task row only moves the cursor, and the marquee follows the absolute
                  // entry.
                  if(cursorIndex != idx) {
                     cursorIndex = idx;
                     UiLayout.setMarqueeLine(cursorIndex + scrollOffset);
                  }
                  break;
               case 9:
                  // In the use-or-sell choice, a tap on the current button sends key 5 and a tap
                  // on the other button moves the cursor to it.
                  if(useSellCursor == idx) {
                     keyHandler.keyPressed(5);
                     return;
                  }

                  useSellCursor = idx;
                  return;
               case 11:
                  // The shop tab buttons carry 100 and 101. They switch buyMode and the list mode
                  // the same way keys 4 and 8 do.
                  if(idx >= 100) {
                     buyMode = idx - 100;
                     mode.setMode(buyMode == 0?8:9, true);
                     return;
                  }

                  if(idx == mode.cursorRow) {
                     keyHandler.keyPressed(5);
                  } else {
                     mode.select(idx);
                  }
                  break;
               case 12:
                  // In the quantity dialogs, zones 2 and 3 of hitZones[12] act as the two soft
                  // keys.
                  if(GameCanvas.pointInRect(x, y, hitZones[12][2])) {
                     keyHandler.keyPressed(6);
                     return;
                  }

                  if(GameCanvas.pointInRect(x, y, hitZones[12][3])) {
                     keyHandler.keyPressed(7);
                  }
               }

            } else if(GameCanvas.pointInRect(x, y, hitZones[18][0])) {
               keyHandler.keyPressed(6);
            } else if(GameCanvas.pointInRect(x, y, hitZones[18][1])) {
               keyHandler.keyPressed(7);
            } else {
               keyHandler.keyPressed(5);
            }
         } else if(GameCanvas.pointInRect(x, y, hitZones[18][0])) {
            keyHandler.keyPressed(6);
         } else if(GameCanvas.pointInRect(x, y, hitZones[18][1])) {
            keyHandler.keyPressed(7);
         } else {
            keyHandler.keyPressed(5);
         }
      }
   }

   /**
    * Returns column 4 of the first rectangle containing the point, or -1 for no hit or a null or
    * empty table. Example: in state 3, a tap at (60, 80) lies in {51, 72, 82, 107, 100} and
    * returns 100, which selects item tab 0.
    */
   public static final int hitIndex(int x, int y, short[][] zones) {
      int result = -1;
      if(zones != null && zones.length > 0) {
         for(int i = 0; i < zones.length; ++i) {
            if(GameCanvas.pointInRect(x, y, zones[i])) {
               result = zones[i][4];
               break;
            }
         }

         return result;
      } else {
         return -1;
      }
   }

}
