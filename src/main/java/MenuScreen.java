/*
 * Drives the screens shown outside a game: a sound prompt, a splash, a title, the main menu,
 * settings, a pause menu, high scores, help and about pages. The controller's scene index picks
 * which one is active. init() builds the item list for the current scene, setImages() draws it on
 * a 176×208 screen, and onKeyReleased() moves the selection or switches scene and game phase.
 * release() advances per-tick counters. selectedIndex, items and values are shared by drawing and
 * key handling, so init() must run for a scene before either touches its list. In the list pages,
 * a released key is replayed every fifth release() tick until onKeyPressed() clears it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class MenuScreen implements GameScreen {
    private GameController game;
    private GameSave save;
    private BitmapFont titleFont;
    private BitmapFont textFont;
    /**
     * Static, so every instance shares the list font built by the most recent init(), which
     * replaces it each time.
     */
    public static BitmapFont listFont;

    /**
     * Counts splash ticks in scene 1, and cycles through 0–9 in scene 2 to make the title prompt
     * blink.
     */
    private int frameCount = 0;
    /**
     * Labels for the current scene. For the help and about pages these are wrapped text lines. For
     * settings, values holds the matching right-hand texts.
     */
    private String[] items;
    private String[] values;
    /**
     * Index of the highlighted item. In scenes 7 to 9 it is instead the first visible row of the
     * scrolling list.
     */
    private int selectedIndex;
    // Key repeated by release() after a short delay; -9999 means none
    private int pendingKey;
    /**
     * Ticks left before release() replays pendingKey; each onKeyReleased() sets it to 5.
     */
    private int pendingDelay;
    /**
     * Bounds of the scrolling text area in scenes 8 and 9; the wrap width passed to wrapText is
     * contentWidth minus 15.
     */
    private int contentWidth = 122;
    private int listHeight = 104;
    private int listX = 26;
    private int listY = 65;
    private int visibleRows;
    /**
     * Records that the title already started the music, so entering the main menu straight from
     * the title does not start it again. It is cleared when a main menu item is chosen.
     */
    private static boolean introShown = false;

    public MenuScreen(GameController game, GameSave save) {
        this.game = game;
        this.save = save;
    }

    public final void init() {
        this.titleFont = new BitmapFont((short) 5, GameSave.digitGlyphWidths, (byte) 11, GameSave.digitGlyphChars);
        this.titleFont.setSpacing(1);
        this.textFont = new BitmapFont((short) 6, GameSave.glyphWidths, (byte) 11, GameSave.glyphChars);
        this.textFont.setSpacing(1);
        listFont = new BitmapFont((short) 50, GameSave.glyphWidthsFull, (byte) 9, GameSave.glyphCharsFull);
        // Counts the whole rows that fit the list height with 1 px between rows. For example, a
        // line height of 12 gives 104 / 13 = 8 rows.
        this.visibleRows = this.listHeight / (listFont.getLineHeight() + 1);
        switch(this.game.getSceneIndex()) {
            case 2:
                // The title scene starts sound 0 and marks the intro as shown, then falls through
                // to the break.
                SoundManager.playSound(0, true);
                introShown = true;
            case 0:
            case 1:
            default:
                break;
            case 3:
                // Starts sound 0 only if the title has not already started it.
                if (!introShown) {
                    SoundManager.playSound(0, true);
                }

                // Phase 1 is set when leaving a game through the pause menu. Only then is "返回游戏"
                // offered. "继续" appears only while the "Characters" record store exists.
                if (this.game.getPhase() == 1) {
                    if (RecordStoreHelper.storeExists("Characters")) {
                        this.items = new String[]{"返回游戏", "新游戏", "继续", "高分纪录", "设定", "操作指南", "关于"};
                    } else {
                        this.items = new String[]{"返回游戏", "新游戏", "高分纪录", "设定", "操作指南", "关于"};
                    }
                } else if (RecordStoreHelper.storeExists("Characters")) {
                    this.items = new String[]{"新游戏", "继续", "高分纪录", "设定", "操作指南", "关于"};
                } else {
                    this.items = new String[]{"新游戏", "高分纪录", "设定", "操作指南", "关于"};
                }
                break;
            case 4:
            case 5:
                // Settings uses two parallel arrays, labels and displayed values. values[0] must
                // only ever hold these same literals, because onKeyReleased compares it with ==.
                this.items = new String[2];
                this.values = new String[2];
                this.items[0] = "音效";
                if (SoundManager.isSoundEnabled()) {
                    this.values[0] = " 开";
                } else {
                    this.values[0] = " 关";
                }

                this.items[1] = "振动";
                // The vibration row shows a fixed value; no key changes it.
                this.values[1] = "N / A";
                break;
            case 6:
                this.items = new String[]{"返回游戏", "设定", "返回标题"};
                break;
            case 7:
                // One row per saved name. setImages pairs each name with the score at the same
                // index.
                this.items = this.save.getHighScoreNames();
                break;
            case 8:
                // The help text is wrapped with a width of 122 - 15 = 107 px, and the resulting
                // lines fill the scrolling list.
                this.items = this.textFont.wrapText("选择你扮演的角色，然后掷骰子看点数。各个玩家根据其排列顺序依次掷骰子。当你掷出的两粒骰子点数相\n同时，可获得再次掷骰子的额外奖励。\n\n成为最富有的糖果大亨，在各项产业投资你的糖果资产\n。智谋卡片将增长你的好运和产业财富。\n\n当你行进到空置的土地，你有权购买该项土地。在仙\n女的庇护下建造你的糖果城堡，这可提升你的产业价值。产业的价值是依据现行的价值来制定的。高价值的\n产业可让你获得更高的价格回报。\n\n当玩家踏足你的产业，他就有义务按你产业的现行价值交纳\n租金，反之如你踏足别的玩家的产业也要交租。如果你拥有两个以上的产业，你的对手相应也要付出更多的\n租金。\n\n当你踏足公共社区，就要依它的指示行事。幸运和不幸事件都有可能发生！\n\n\n一旦你所有的对手全部破产，你将加冕为糖果大亨。而如果你口袋里的钱用完，游戏就会结束\n！\n\n键位操作:\n0: 退出到游戏菜单(退出)\n1: 察看对手详情\n2/ 上: 光标上移\n\n8/ 下: 光标下移\n4/ 左: 光标左移\n6/ 右: 光标右移\n5/确定键: 游戏菜单 / 确认\n\n\n左软键: 返回标题\n右软键: 暂停菜单\n\n对手: 机控对手\n等级: 产业等\n级\n数量.: 数量\n".toCharArray(), this.contentWidth - 15);
                break;
            case 9:
                // The about text is wrapped the same way as the help text.
                this.items = this.textFont.wrapText("示例软件.\n示例游戏\nV.1.0.0\n\n程序修改反编译\n示例作者\n汉化\nexample_translator".toCharArray(), this.contentWidth - 15);
        }

    }

    public final void update() {
        // Stops every sound on each call, while render() requests sound 0 again in the title and
        // main menu scenes.
        SoundManager.stopAll();
    }

    public final void render() {
        if (this.game.getSceneIndex() == 2 || this.game.getSceneIndex() == 3) {
            SoundManager.playSound(0, true);
        }

    }

    /**
     * Per-tick logic: advances the splash and blink counters, and replays the pending key in the
     * list pages.
     */
    public final void release() {
        switch (this.game.getSceneIndex()) {
            case 1:
                ++this.frameCount;
                // The splash moves on to the title on the 21st tick.
                if (this.frameCount > 20) {
                    this.game.setScene((byte) 2);
                }
                break;
            case 2:
                ++this.frameCount;
                // Keeps the counter in the range 0–9. setImages shows the prompt while it is 0–6,
                // so the prompt is visible 7 ticks out of 10.
                this.frameCount %= 10;
            case 3:
            case 4:
            case 5:
            case 6:
            default:
                break;
            case 7:
            case 8:
            case 9:
                // Replays only when a key is pending and its delay reaches zero. The replay sets
                // the delay back to 5, so the key repeats every fifth tick until the next press.
                if (this.pendingKey != -9999 && this.pendingDelay > 0 && --this.pendingDelay == 0) {
                    this.onKeyReleased(this.pendingKey);
                }
        }

    }

    public final void setImages(ImageRenderer renderer) {
        switch (this.game.getSceneIndex()) {
            case 0:
                renderer.setColor(10409443);
                renderer.fillRect(0, 0, 176, 208);
                // The shift binds looser than the minus, so the y is (208 - lineHeight) / 2,
                // centring the text vertically.
                this.textFont.drawTextAligned(renderer, 88, 208 - this.textFont.getLineHeight() >> 1, "开启音效?", (byte) 1);
                this.paintSoftKeys(renderer, "开启", "关闭");
                break;
            case 1:
                renderer.setColorRgb(255, 255, 255);
                renderer.fillRect(0, 0, 176, 208);
                // Centres image 0 on screen, using the same operator precedence.
                renderer.drawImage(0, 176 - renderer.getImageWidth(0) >> 1, 208 - renderer.getImageHeight(0) >> 1);
                break;
            case 2:
                renderer.drawImage(1, 0, 0);
                if (this.frameCount <= 6) {
                    this.textFont.drawTextAligned(renderer, 88, 156, "按任意键", (byte) 1);
                }
                break;
            case 3:
                renderer.drawImage(1, 0, 0);
                // The main menu shows one item at a time, in a 67 px wide white box at x 54 with
                // coloured strips above and below.
                renderer.drawImageInClip(4, 47, 120, 7, 17, 0, 0);
                renderer.drawAlignedImage(4, 121, 120, 7, 17, 0, 0, 1);
                renderer.setClipRect(0, 0, 176, 208);
                renderer.setColor(14951184);
                renderer.fillRect(54, 120, 67, 2);
                renderer.fillRect(54, 135, 67, 2);
                renderer.setColor(16777215);
                renderer.fillRect(54, 122, 67, 13);
                // Centres the selected label in the box. For example, a 40 px label starts at 54 +
                // (67 - 40) / 2 = 67.
                this.textFont.drawText(renderer, 54 + (67 - this.textFont.stringWidth(this.items[this.selectedIndex])) / 2, 123, this.items[this.selectedIndex]);
                // The left and right arrow images appear only when there is another item in that
                // direction.
                if (this.selectedIndex != 0) {
                    renderer.drawImageInClip(4, 24, 120, 17, 17, -70, -17);
                }

                if (this.selectedIndex != this.items.length - 1) {
                    renderer.drawAlignedImage(4, 134, 120, 17, 17, -70, -17, 1);
                }

                this.paintSoftKeys(renderer, "选择", "退出游戏");
                break;
            case 4:
            case 5:
                renderer.drawImageInClip(2, 0, 0, 176, 55, 0, 0);
                renderer.setClipRect(0, 0, 176, 208);
                renderer.setColor(12910573);
                renderer.fillRect(0, 55, 176, 153);
                renderer.drawImageInClip(3, 54, 4, 68, 19, 0, -33);
                this.paintFrame(renderer);

                for(int row = 0; row < this.items.length; ++row) {
                    // Rows start at y 108 and are spaced one line height apart.
                    listFont.drawText(renderer, 35, 108 + row * listFont.getLineHeight(), this.items[row]);
                    // Right-aligns each value 35 px from the right edge of the screen.
                    listFont.drawText(renderer, 176 - (35 + listFont.stringWidth(this.values[row])), 108 + row * listFont.getLineHeight(), this.values[row]);
                }

                // The cursor image sits one pixel below the text of the selected row.
                renderer.drawImageInClip(4, 25, 109 + this.selectedIndex * listFont.getLineHeight(), 6, 7, -41, -27);
                this.paintSoftKeys(renderer, "选择", "确认");
                break;
            case 6:
                renderer.drawImageInClip(2, 0, 0, 176, 55, 0, 0);
                renderer.setClipRect(0, 0, 176, 208);
                renderer.setColor(12910573);
                renderer.fillRect(0, 55, 176, 153);
                renderer.drawImageInClip(3, 59, 4, 57, 15, 0, -89);
                this.paintFrame(renderer);

                for(int row = 0; row < this.items.length; ++row) {
                    // Centres the rows vertically in the 119 px below y 61, counting 11 px per row
                    // and 5 px per gap. For three rows the block is 3 * 11 + 2 * 5 = 43, so the
                    // top is 61 + (119 - 43) / 2 = 99. Every row uses the x computed from the
                    // first item's width.
                    listFont.drawText(renderer, 21 + (134 - listFont.stringWidth(this.items[0])) / 2, 61 + (119 - (this.items.length * 11 + (this.items.length - 1) * 5)) / 2 + row * listFont.getLineHeight() + row * 5, this.items[row]);
                }

                renderer.drawImageInClip(4, 38, 62 + (119 - (this.items.length * 11 + (this.items.length - 1) * 5)) / 2 + this.selectedIndex * listFont.getLineHeight() + this.selectedIndex * 5, 6, 7, -41, -27);
                this.paintSoftKeys(renderer, "选择", null);
                break;
            case 7:
                renderer.drawImageInClip(2, 0, 0, 176, 55, 0, 0);
                renderer.setClipRect(0, 0, 176, 208);
                renderer.setColor(12910573);
                renderer.fillRect(0, 55, 176, 153);
                renderer.drawImageInClip(3, 45, 4, 85, 19, 0, -70);
                short[] scores = this.save.getHighScores();
                this.paintFrame(renderer);
                listFont.drawText(renderer, 36, 76, "姓名");
                listFont.drawText(renderer, 101, 76, "得分");

                for(int row = 0; row < this.items.length; ++row) {
                    // Score rows start one line plus 8 px below the header at y 76, and step by
                    // textFont's line height plus 4. scores[row] needs at least as many scores as
                    // there are names.
                    listFont.drawText(renderer, 39, 76 + listFont.getLineHeight() + 8 + row * 4 + row * this.textFont.getLineHeight(), this.items[row]);
                    listFont.drawText(renderer, 101, 76 + listFont.getLineHeight() + 8 + row * 4 + row * this.textFont.getLineHeight(), String.valueOf(scores[row]));
                }

                this.paintSoftKeys(renderer, null, "返回");
                break;
            case 8:
            case 9:
                renderer.drawImageInClip(2, 0, 0, 176, 55, 0, 0);
                renderer.setClipRect(0, 0, 176, 208);
                renderer.setColor(12910573);
                renderer.fillRect(0, 55, 176, 153);
                // Scenes 8 and 9 differ only in the heading piece cut from image 3.
                if (this.game.sceneIndex == 8) {
                    renderer.drawImageInClip(3, 34, 4, 108, 16, 0, 0);
                } else {
                    renderer.drawImageInClip(3, 62, 4, 51, 17, 0, -16);
                }

                this.paintFrame(renderer);
                this.paintScrollList(renderer, this.listX, this.listY, this.contentWidth, this.listHeight);
                this.paintSoftKeys(renderer, null, "返回");
        }

    }

    /**
     * Draws up to visibleRows lines starting at selectedIndex, spaced one line height plus 1 px
     * apart below a 3 px top inset. It then draws the scroll arrows.
     */
    private void paintScrollList(ImageRenderer renderer, int x, int y, int width, int height) {
        for(int row = this.selectedIndex; row < this.selectedIndex + this.visibleRows && row < this.items.length; ++row) {
            listFont.drawText(renderer, x, y + (row - this.selectedIndex) * (listFont.getLineHeight() + 1) + 3, this.items[row]);
        }

        // Shows the down arrow while rows remain below the visible ones. With 20 lines and 8
        // visible, it shows until the top row reaches 12.
        if (this.selectedIndex < this.items.length - this.visibleRows) {
            renderer.drawImageInClip(4, x + width - 10, y + height - 7, 5, 3, 0, -29);
        }

        // Shows the up arrow whenever the first row is scrolled off.
        if (this.selectedIndex != 0) {
            renderer.drawAlignedImage(4, x + width - 10, y + 5, 5, 3, 0, -29, 2);
        }

    }

    /**
     * Draws the panel used by the list scenes: four 10×10 corner images at x 19 or 147 and y 56 or
     * 169, 2 px border strips, then a white interior. Each caller draws its content after this, on
     * top of the panel.
     */
    private void paintFrame(ImageRenderer renderer) {
        renderer.drawImageInClip(4, 19, 56, 10, 10, -37, -17);
        renderer.drawAlignedImage(4, 147, 56, 10, 10, -37, -17, 1);
        renderer.drawAlignedImage(4, 19, 169, 10, 10, -47, -17, 1);
        renderer.drawImageInClip(4, 147, 169, 10, 10, -47, -17);
        // Restores the full-screen clip before filling rectangles, as the scenes also do after
        // drawing image pieces.
        renderer.setClipRect(0, 0, 176, 208);
        renderer.setColor(52111);
        renderer.fillRect(29, 56, 118, 2);
        renderer.fillRect(29, 177, 118, 2);
        renderer.fillRect(19, 66, 2, 103);
        renderer.fillRect(155, 66, 2, 103);
        renderer.setColor(16777215);
        renderer.fillRect(29, 58, 118, 8);
        renderer.fillRect(21, 66, 134, 103);
        renderer.fillRect(29, 169, 118, 8);
    }

    /**
     * Skips null labels. The left label sits 5 px from the left edge, and both labels sit 2 px
     * above the bottom.
     */
    private void paintSoftKeys(ImageRenderer renderer, String leftLabel, String rightLabel) {
        if (leftLabel != null) {
            this.textFont.drawText(renderer, 5, 208 - this.textFont.getLineHeight() - 2, leftLabel);
        }

        if (rightLabel != null) {
            // Right-aligns the label 2 px from the right edge, measuring it with the platform
            // default font rather than textFont.
            this.textFont.drawText(renderer, 176 - Font.getDefaultFont().stringWidth(rightLabel) - 2, 208 - this.textFont.getLineHeight() - 2, rightLabel);
        }

    }

    public final void onKeyPressed(int keyCode) {
        // Any new press cancels the repeat of a previously released key.
        this.pendingKey = -9999;
    }

    /**
     * Handles input on release. Negative codes are paired with keypad digits: -1 with 2, -2 with
     * 8, -3 with 4, -4 with 6 and -5 with 5. Codes -6 and -7 match the left and right labels drawn
     * by paintSoftKeys.
     */
    public final void onKeyReleased(int keyCode) {
        this.pendingKey = keyCode;
        this.pendingDelay = 5;
        switch (this.game.getSceneIndex()) {
            case 0:
                switch (keyCode) {
                    // -7 matches the right label, which turns sound off; -6 matches the left
                    // label, which turns it on. Both then go to the splash.
                    case -7:
                        SoundManager.setSoundEnabled(false);
                        this.game.setScene((byte) 1);
                        break;
                    case -6:
                        SoundManager.setSoundEnabled(true);
                        this.game.setScene((byte) 1);
                }
            case 1:
            default:
                break;
            case 2:
                this.game.setScene((byte) 3);
                break;
            case 3:
                switch (keyCode) {
                    case -7:
                        // The right soft key quits from the main menu.
                        this.game.stop();
                        return;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        String selected = this.items[this.selectedIndex];
                        // Releases sounds and clears introShown before leaving, so the music
                        // starts again when the main menu is next built.
                        SoundManager.releaseAll();
                        introShown = false;
                        // The phase tells scene 11 how to start: 2 for the resume entry, 0 for a
                        // new game, 3 for the continue entry.
                        if (selected.equals("返回游戏")) {
                            this.game.setPhase((byte) 2);
                            this.game.setScene((byte) 11);
                        } else if (selected.equals("新游戏")) {
                            this.game.setPhase((byte) 0);
                            this.game.setScene((byte) 11);
                        } else if (selected.equals("继续")) {
                            this.game.setPhase((byte) 3);
                            this.game.setScene((byte) 11);
                        } else if (selected.equals("高分纪录")) {
                            this.game.setScene((byte) 7);
                        } else if (selected.equals("设定")) {
                            this.game.setScene((byte) 4);
                        } else if (selected.equals("操作指南")) {
                            this.game.setScene((byte) 8);
                        } else if (selected.equals("关于")) {
                            this.game.setScene((byte) 9);
                        }
                        break;
                    case -4:
                    case Canvas.KEY_NUM6:
                        // The main menu moves horizontally and stops at both ends without
                        // wrapping.
                        if (this.selectedIndex < this.items.length - 1) {
                            ++this.selectedIndex;
                        }
                        break;
                    case -3:
                    case Canvas.KEY_NUM4:
                        if (this.selectedIndex > 0) {
                            --this.selectedIndex;
                        }
                }
                break;
            case 4:
            case 5:
                boolean soundWasEnabled;
                switch (keyCode) {
                    case -7:
                        // Applies the toggled value only on confirm, comparing values[0] by
                        // reference against the literals set in init and in the toggle below.
                        if (!(soundWasEnabled = SoundManager.isSoundEnabled()) && this.values[0] == " 开") {
                            SoundManager.setSoundEnabled(true);
                        } else if (soundWasEnabled && this.values[0] == " 关") {
                            SoundManager.setSoundEnabled(false);
                        }

                        // Settings opened from the main menu (scene 4) return there; settings
                        // opened from the pause menu (scene 5) return to it (scene 6).
                        switch (this.game.getSceneIndex()) {
                            case 4:
                                if (!soundWasEnabled && this.items[0].endsWith(" 开")) {
                                    SoundManager.playSound(0, true);
                                }

                                this.game.setScene((byte) 3);
                                break;
                            case 5:
                                this.game.setScene((byte) 6);
                        }
                    default:
                        break;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Only the sound row toggles; selecting the vibration row does nothing.
                        if (this.selectedIndex == 0) {
                            if (this.values[0] == " 关") {
                                this.values[0] = " 开";
                            } else {
                                this.values[0] = " 关";
                            }
                        }
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        if (this.selectedIndex < this.items.length - 1) {
                            ++this.selectedIndex;
                        }
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (this.selectedIndex > 0) {
                            --this.selectedIndex;
                        }
                }
                break;
            case 6:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        String selected;
                        // Resuming stops the menu sounds and enters scene 11 with phase 2.
                        // Returning to the title sets phase 1, so the rebuilt main menu offers the
                        // resume entry.
                        if ((selected = this.items[this.selectedIndex]).equals("返回游戏")) {
                            this.game.setPhase((byte) 2);
                            SoundManager.stopAll();
                            this.game.setScene((byte) 11);
                        } else if (selected.equals("设定")) {
                            this.game.setScene((byte) 5);
                        } else if (selected.equals("返回标题")) {
                            this.game.setPhase((byte) 1);
                            SoundManager.playSound(0, true);
                            this.game.setScene((byte) 3);
                        }
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        if (this.selectedIndex < this.items.length - 1) {
                            ++this.selectedIndex;
                        }
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (this.selectedIndex > 0) {
                            --this.selectedIndex;
                        }
                }
                break;
            case 7:
            case 8:
            case 9:
                switch (keyCode) {
                    case -7:
                        this.game.setScene((byte) 3);
                        return;
                    case -2:
                    case Canvas.KEY_NUM8:
                        // Scrolling stops once the last page is full. With fewer items than
                        // visibleRows the bound is negative, so down does nothing.
                        if (this.selectedIndex < this.items.length - this.visibleRows) {
                            ++this.selectedIndex;
                        }
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (this.selectedIndex > 0) {
                            --this.selectedIndex;
                        }
                }
        }

    }
}
