/*
 * Runs the frame-by-frame flow of one mini-game round on a 176x220 screen. update2 advances a
 * shared static state machine (state 0 to 6), and paint draws whatever the current state shows;
 * both hand the game-specific part to methods chosen by gameType. During play, hits are counted in
 * difficulty2 and misses in missCount2. scoreAnswer compares them with the round's tilePalette par
 * to produce points, a percentage and a grade, records them and sets state 5. After 40 frames in
 * state 5, loadLevel opens the results screen (state 3). States 4 and 6 are timed intro
 * animations, and demoMode follows its own path, saving offsetX as progress instead of grading.
 */
import javax.microedition.lcdui.Graphics;

public final class GameFlow {
   public static int mode = 1;
   /**
    * Values for indices 0 to 17; the code here never reads them.
    */
   public static final int[] cellValues = new int[]{2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 5, 5};
   public static final int[] indexTable = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
   /**
    * Maps gameIndex to a slot in GameCanvas.courseResults when a course round is scored. Several
    * games share slots 0 to 3, and games 16 and 17 share slot 7.
    */
   public static final int[] levelRanksHard = new int[]{2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 7, 7};
   public static final int[] endIndices = new int[]{17, 16};
   public static final int[][] grid = new int[][]{{15, 8, 5, 11}, {4, 3, 9, 1}, {10, 13, 6, 0}, {14, 2, 7, 12}};
   public static String[] labels;
   private GameCanvas game;
   public static SpriteImage mainSprite;
   public SpriteImage hintImage;
   public SpriteImage[] ballImages;
   public SpriteImage boardImage;
   public SpriteImage footer;
   public SpriteImage background;
   public SpriteImage bannerImage;
   public SpriteImage[] digitImages;
   public SpriteImage[] animationFrames;
   public SpriteImage bgImage;
   public SpriteImage iconImage;
   public SpriteImage frame;
   public SpriteImage frame2;
   public int gameType;
   public int phase;
   public int cursorX;
   public int attempts;
   public int difficulty2;
   public int missCount2;
   public int level;
   public boolean isPlayerTurn;
   /**
    * Screen state shared by update2 and paint. 0 is play, 1 is the timed phase, 2 is the
    * per-answer flash, 3 is results, 4 is the countdown, 5 is the end-of-round banner and 6 is the
    * slide-in.
    */
   public static int state;
   public int progressValue;
   public int progressMax;
   public int moveCount;
   public String[] inputDigits;
   public String label;
   public static boolean demoMode;
   private int areaWidth;
   public SpriteImage[] iconFrames;
   public SpriteImage cursor2;
   public int lineCount;
   public String codeText;
   private AnimatedSprite effect;
   private AnimatedSprite[] cells;
   public int fadeAlpha;
   /**
    * Vertical position of the demo title frame. update2 raises it by 2 per state-6 frame and stops
    * it at 0, so it must start at or below 0.
    */
   public static int counter;
   /**
    * Horizontal position of the fade image in state 6. update2 shrinks it by moveCount/2 each
    * frame, so the slide speeds up.
    */
   private int initialDelay;
   /**
    * Score shown on the results bar. It counts up as the bar fills, then snaps to offsetY.
    */
   private int frameCounter2;
   /**
    * Set once the results bar has filled. From then on the bar stays full and the points counter
    * in difficulty climbs.
    */
   private boolean firstTickDone;
   /**
    * Points value shown on the results screen. It climbs by 121 per painted frame until it reaches
    * records.totalPoints.
    */
   private int difficulty;
   public int offsetX;
   public int offsetY;
   public int gapX;
   public int gapY;
   public boolean animating;
   public int errorCount;
   public int offsetY2;
   public static String[] helpLines;
   public static String[] creditLines;
   public int[] choices;
   public int[] answers;
   public SpriteImage[] colorImages;
   public SpriteImage[] cardImages;
   public SpriteImage[] downImages;
   public int timeLimit;
   public int cycleIndex;
   public int choiceRange;
   public int best;
   public boolean[] completedLevels;
   public SpriteImage[] rowTopBorders;
   public int index;
   public int missCount;
   public int answer;
   public String[] hintLines;

   /**
    * Turns the hit and miss counts into scores, using 8-bit fixed point as the <<8 shifts show.
    * errorCount becomes the hit ratio minus miss and gapX penalties. offsetY is that ratio times
    * 1000, 2000 or 3000 depending on difficulty, offsetY2 is it as a percentage, and gapY is the
    * grade from -1 to 2. In demo mode all of this is skipped, and gapY and offsetY keep whatever
    * values they had.
    */
   private void scoreAnswer() {
      GameCanvas.clearKeys();
      if (!demoMode) {
         // Hit ratio difficulty2/par. For example, with par 8 and 6 hits this gives 192, which is
         // 0.75.
         this.errorCount = GameCanvas.fixedDiv(this.difficulty2 << 8, tilePalette[GameCanvas.gameIndex][GameCanvas.difficultyLevel] << 8);
         // 384 is 1.5 in this fixed-point form, so each miss costs 1/(1.5*par). With par 8 and 3
         // misses the penalty is 64, which is 0.25, and errorCount drops to 128.
         int penalty = GameCanvas.fixedScale(tilePalette[GameCanvas.gameIndex][GameCanvas.difficultyLevel] << 8, 384);
         penalty = GameCanvas.fixedDiv(this.missCount2 << 8, penalty);
         this.errorCount -= penalty;
         // gapX is taken off as a percentage, since 256*gapX/100 equals gapX/100 in fixed point.
         penalty = 256 * this.gapX / 100;
         this.errorCount -= penalty;
         this.errorCount = Math.max(0, this.errorCount);
         switch(GameCanvas.difficultyLevel) {
         case 0:
            // 256000 is 1000<<8, so an errorCount of 128 (0.5) gives 500 points at level 0, 1000
            // at level 1 and 1500 at level 2.
            this.offsetY = GameCanvas.fixedMul(this.errorCount, 256000) >> 8;
            break;
         case 1:
            this.offsetY = GameCanvas.fixedMul(this.errorCount, 512000) >> 8;
            break;
         case 2:
            this.offsetY = GameCanvas.fixedMul(this.errorCount, 768000) >> 8;
         }

         // 25600 is 100<<8, so offsetY2 is the whole percentage; 0.5 gives 50.
         this.offsetY2 = GameCanvas.fixedMul(this.errorCount, 25600) >> 8;
      }

      if (!demoMode) {
         int sound;
         // Any result of 4% or more plays the success sound (6). Lower results play sound 1.
         if (this.offsetY2 >= 4) {
            EffectPlayer.playSound(3, 6);
            sound = 6;
         } else {
            EffectPlayer.playSound(3, 1);
            sound = 1;
         }

         GameCanvas.lastSound = sound;
         int par = tilePalette[GameCanvas.gameIndex][GameCanvas.difficultyLevel];
         // percentage limits for the two middle grades, derived from the par value
         int goodLimit = GameCanvas.fixedMul(GameCanvas.fixedDiv(par - (par < 4 ? 1 : 2) << 8, par << 8), 25600) >> 8;
         int fairLimit = GameCanvas.fixedMul(GameCanvas.fixedDiv(par - (par < 4 ? 2 : 4) << 8, par << 8), 25600) >> 8;
         if (this.offsetY2 >= 100) {
            // A perfect score unlocks the next difficulty, outside course mode, below the top
            // level and only the first time. newDifficulty records which difficulty was just
            // opened.
            if (GameCanvas.difficultyLevel < 2 && !GameCanvas.courseMode && !GameCanvas.records.unlocked[GameCanvas.gameIndex][GameCanvas.difficultyLevel + 1]) {
               GameCanvas.newDifficulty = GameCanvas.difficultyLevel + 1;
               GameCanvas.records.unlocked[GameCanvas.gameIndex][GameCanvas.difficultyLevel + 1] = true;
            }

            this.gapY = 2;
         } else if (this.offsetY2 >= goodLimit) {
            this.gapY = 1;
         } else if (this.offsetY2 >= fairLimit) {
            this.gapY = 0;
         } else {
            this.gapY = -1;
         }
      }

      if (!GameCanvas.courseMode) {
         if (demoMode) {
            saveProgress(this.offsetX);
            this.loadLevel();
            EffectPlayer.playSound(3, 6);
            GameCanvas.lastSound = 6;
         } else {
            // animating marks a new record. On the results screen it replaces the grade heading
            // with text 225.
            if (GameCanvas.isNewRecord(this.offsetY)) {
               this.animating = true;
            }

            GameCanvas.records.setGrade(GameCanvas.gameIndex, this.gapY);
            GameCanvas.records.setScore(GameCanvas.gameIndex, GameCanvas.difficultyLevel, this.offsetY);
            state = 5;
         }
      } else if (GameCanvas.courseMode) {
         GameCanvas.courseScore += this.offsetY;
         // The course slot keeps the percentage, capped at 100, and the results are saved after
         // the last course game.
         GameCanvas.courseResults[levelRanksHard[GameCanvas.gameIndex]] = Math.min(100, this.offsetY2);
         if (GameCanvas.courseStep == GameCanvas.courseGames.length - 1) {
            GameCanvas.records.saveCourseResults(GameCanvas.courseResults);
         }

         state = 5;
      }

      // attempts is a shared frame counter, reset here so the next state starts counting from 0.
      this.attempts = 0;
   }

   /**
    * Starts a new round in state 0. animationFrames is dropped here, so state 4 must have new
    * frames loaded before it paints again.
    */
   public final void reset() {
      this.animationFrames = null;
      this.setTimeLimit();
      this.cursorX = 4;
      state = 0;
   }

   /**
    * Per-frame update. moveCount rises on every call and drives the state 4 and 6 animations.
    * States 1 to 5 fall through to the gameType update, while state 6 and the demo paths that
    * score a round return before it.
    */
   public final void update2() {
      ++this.moveCount;
      this.cursorX = 4;
      // Two shortcut keys end the round early. 4096 scores the current counts, and 16384 first
      // sets the hits to par so the round scores as a full result.
      if (state != 3 && GameCanvas.skipKeysEnabled() && this.phase != 17) {
         if (GameCanvas.isKeyPressed(4096)) {
            GameCanvas.clearKeys();
            this.scoreAnswer();
         } else if (GameCanvas.isKeyPressed(16384)) {
            GameCanvas.clearKeys();
            this.difficulty2 = tilePalette[GameCanvas.gameIndex][GameCanvas.difficultyLevel];
            this.scoreAnswer();
         }
      }

      switch(state) {
      case 1:
         if (!demoMode) {
            this.tick();
         } else {
            this.offsetX += 50;
         }
         break;
      case 2:
         // On the first flash frame, plays the hit sound (4) or the miss sound (5) with a 500 ms
         // vibration, and clears answer.
         if (this.attempts == 1 && !demoMode) {
            if (this.isPlayerTurn) {
               EffectPlayer.playSound(3, 4);
               GameCanvas.lastSound = 4;
            } else {
               EffectPlayer.playSound(3, 5);
               GameCanvas.lastSound = 5;
               EffectPlayer.vibrate(500);
            }

            this.answer = -1;
         }

         ++this.attempts;
         boolean finished = false;
         // The flash lasts 21 frames, or 4 frames for game 16. After that the answer is counted,
         // level advances and resetLevel starts the next item.
         if (this.attempts > 20 || GameCanvas.gameIndex == 16 && this.attempts > 3) {
            finished = true;
         }

         if (finished) {
            this.attempts = 0;
            GameCanvas.clearKeys();
            if (demoMode && this.phase == 16) {
               this.scoreAnswer();
               return;
            }

            if (this.isPlayerTurn) {
               ++this.difficulty2;
            } else {
               ++this.missCount2;
            }

            ++this.level;
            this.resetLevel();
         }
         break;
      case 3:
         this.cursorX = 2;
         ++this.attempts;
         break;
      case 4:
         this.cursorX = 12;
         // The countdown lasts 50 frames before reset returns to play. paint picks countdown
         // frames from the same moveCount.
         if (this.moveCount == 50) {
            this.reset();
         }

         GameCanvas.setMode(3);
         GameCanvas.refresh();
         break;
      case 5:
         ++this.attempts;
         this.cursorX = 0;
         // The end-of-round banner stays for 40 frames before the results screen loads.
         if (this.attempts >= 40) {
            this.attempts = 0;
            GameCanvas.clearKeys();
            this.loadLevel();
         }
         break;
      case 6:
         // Slides by moveCount/2, which grows each frame. Once the next step would reach 0 or
         // below, the position is pinned at 0 and moveCount is zeroed so the countdown in state 4
         // starts fresh.
         if (this.initialDelay - (this.moveCount >> 1) > 0) {
            this.initialDelay -= this.moveCount >> 1;
            counter += 2;
            if (counter >= 0) {
               counter = 0;
            }
            break;
         }

         this.initialDelay = 0;
         this.moveCount = 0;
         if (demoMode) {
            this.reset();
            return;
         }

         state = 4;
         return;
      }

      switch(this.gameType) {
      case 0:
      case 1:
      case 2:
      case 3:
         this.update();
         break;
      case 5:
         this.updateState();
         break;
      case 8:
         this.update3();
      }

   }

   /**
    * Switches to the results screen. It frees the play images and loads the grade icons, three
    * columns indexed by gapY, and the empty and filled bar images, two columns. It then passes
    * either the grade message or the rank message to wrapText.
    */
   private void loadLevel() {
      state = 3;
      GameCanvas.freeResources();
      this.boardImage = null;
      this.cardImages = null;
      this.colorImages = null;
      this.digitImages = null;
      this.effect = null;
      this.cells = null;
      this.ballImages = (new SpriteImage(GameCanvas.loadResource(65786))).splitColumns(3);
      this.downImages = (new SpriteImage(GameCanvas.loadResource(65838))).splitColumns(2);
      // A grade message needs a grade of 0 or more outside course mode. Otherwise the ranking text
      // is used, with text 152 when getRankPosition() is 0.
      boolean showGrade = !GameCanvas.courseMode && this.gapY >= 0;
      if (showGrade) {
         this.wrapText(GameCanvas.formatText(233, new String[]{GameCanvas.records.profileName, creditLines[this.gapY]}));
      }

      if (!showGrade) {
         this.wrapText(GameCanvas.getRankPosition() == 0 ? GameCanvas.getText(152) : GameCanvas.formatText(153, new String[]{GameCanvas.getEntryName(), (new StringBuffer()).append("").append(GameCanvas.getRankPosition()).toString()}));
      }

   }

   public static void saveProgress(int value) {
      GameCanvas.records.saveValue(GameCanvas.gameIndex, GameCanvas.difficultyLevel, value);
   }

   /**
    * Draws the header. The icon is clipped to a width proportional to progressValue/progressMax
    * over 148 px, so 50 of 200 shows 37 px. The full-screen clip is then restored for later
    * drawing.
    */
   private void drawHeader(Graphics g) {
      this.footer.drawAtRegion(g, 0, 0);
      g.setClip(20, 7, GameCanvas.fixedMul(GameCanvas.fixedDiv(this.progressValue << 8, this.progressMax << 8), 148 << 8) >> 8, 11);
      this.iconImage.drawAnchored(g, 20, 7);
      g.setClip(0, 0, 176, 220);
   }

   private void drawScreen(Graphics g) {
      switch(this.gameType) {
      case 0:
      case 1:
      case 2:
      case 3:
         this.paintScene(g);
         break;
      case 5:
         this.paintState(g);
         break;
      case 8:
         this.paintScreen(g);
      }

   }

   /**
    * Three centered lines around y 110: a heading, the formatted offsetX value and a closing line,
    * spaced one font height plus 10 apart.
    */
   private void drawScoreLines(Graphics g) {
      int y = 110 - GameCanvas.fontHeights[3] - 10;
      GameCanvas.drawText(0, g, GameCanvas.texts[221], 88, y, 3);
      y += GameCanvas.fontHeights[3] + 10;
      GameCanvas.drawText(3, g, GameCanvas.formatNumber(this.offsetX, true, true), 88, y, 3);
      y += GameCanvas.fontHeights[3] + 10;
      GameCanvas.drawText(0, g, GameCanvas.texts[222], 88, y, 3);
   }

   /**
    * Draws the frame for the current state. In demo phase 17 with state 1 it also sets cursorX to
    * 0, so painting changes state as well as drawing it.
    */
   public final void paint(Graphics g) {
      g.setClip(0, 0, 176, 220);
      if (!demoMode && state != 3) {
         GameCanvas.fillBackground(g, 1722984);
      } else {
         GameCanvas.drawBackdrop(g);
      }

      if (demoMode && this.phase == 17 && state != 3) {
         PicrossScreen.render(g);
         if (state == 1) {
            this.cursorX = 0;
         }
      }

      if (state != 3) {
         // The play area is centered horizontally, using areaWidth, 24 px below the top.
         this.drawBackground(g, 176 - this.areaWidth >> 1, 24);
         if (!demoMode) {
            this.drawHeader(g);
         }

         if (demoMode) {
            if (this.frame != null) {
               this.frame.drawAtRegion(g, 176 - this.frame.width >> 1, counter);
            }

            // The demo title is the difficulty name, text 223 and level+1. Phase 16 shows the
            // offsetX value instead, and phase 17 shows an empty title plus the Picross counters.
            String title = (new StringBuffer()).append(helpLines[GameCanvas.difficultyLevel]).append(" - ").append(GameCanvas.texts[223]).append(" ").append(this.level + 1).toString();
            if (demoMode && this.phase == 16) {
               title = GameCanvas.formatNumber(this.offsetX, true, true);
            } else if (demoMode && this.phase == 17) {
               title = "";
               PicrossScreen.drawCounters();
            }

            GameCanvas.drawText(0, g, title, 88, counter + 8, 3);
            if (state == 4 || state == 6) {
               g.setClip(0, 0, 176, 0);
               GameCanvas.topBar.drawAtRegion(g, 0, 0);
               g.setClip(0, 0, 176, 220);
            }
         }
      }

      if (state == 3 && GameCanvas.courseMode) {
         GameCanvas.formatText(234, new String[]{(new StringBuffer()).append("").append(GameCanvas.courseStep + 1).toString()});
      }

      switch(state) {
      case 0:
         this.drawScreen(g);
         break;
      case 1:
      case 2:
      case 5:
         this.drawScreen(g);
         if (state == 2 && !demoMode) {
            int imageIndex = 0;
            if (!this.isPlayerTurn) {
               imageIndex = 1;
            }

            // The answer image is centered. Image 0 is shown on the player's turn and image 1
            // otherwise, and it is visible for 3 of every 6 frames, which makes it blink.
            int imageX = 176 - this.digitImages[imageIndex].width >> 1;
            int imageY = 220 - this.digitImages[imageIndex].height >> 1;
            if (this.attempts % 6 < 3) {
               this.digitImages[imageIndex].drawAnchored(g, imageX, imageY);
            }
         } else if (state == 5) {
            // The banner shakes by randomOffset(3) on each axis, except in game 16.
            int shakeX = GameCanvas.randomOffset(3);
            int shakeY = GameCanvas.randomOffset(3);
            if (GameCanvas.gameIndex == 16) {
               shakeX = 0;
               shakeY = 0;
            }

            this.hintImage.drawAnchored(g, (176 - this.hintImage.width >> 1) + shakeX, (220 - this.hintImage.height >> 1) + shakeY);
            // outline drawn by offsetting the text one pixel each way
            GameCanvas.drawText(0, g, GameCanvas.texts[249], 88, 120, 3);
            GameCanvas.drawText(0, g, GameCanvas.texts[249], 88 + 1, 120, 3);
            GameCanvas.drawText(0, g, GameCanvas.texts[249], 88, 120 + 1, 3);
            GameCanvas.drawText(0, g, GameCanvas.texts[249], 88, 120 - 1, 3);
            GameCanvas.drawText(0, g, GameCanvas.texts[249], 88 - 1, 120, 3);
            GameCanvas.drawText(2, g, GameCanvas.texts[249], 88, 120, 3);
         }
         break;
      case 3:
         GameCanvas.drawPanel(g, 5, 5, 166, 210, false, 16777215);
         if (demoMode) {
            if (this.phase == 16) {
               this.drawScoreLines(g);
               return;
            }

            PicrossScreen.render(g);
            return;
         }

         // Results screen. The heading comes from text 225 for a new record outside course mode,
         // and otherwise from texts 226 to 229 for grades 2, 1, 0 and -1.
         boolean showGrade = !GameCanvas.courseMode && this.gapY >= 0;
         int lineHeight = GameCanvas.fontHeights[0] - 0;
         int textY = 17 + lineHeight;
         String[] textTable;
         int textIndex;
         if (!this.animating || GameCanvas.courseMode) {
            if (this.gapY == 2) {
               textTable = GameCanvas.texts;
               textIndex = 226;
            } else if (this.gapY == 1) {
               textTable = GameCanvas.texts;
               textIndex = 227;
            } else if (this.gapY == 0) {
               textTable = GameCanvas.texts;
               textIndex = 228;
            } else {
               textTable = GameCanvas.texts;
               textIndex = 229;
            }
         } else {
            textTable = GameCanvas.texts;
            textIndex = 225;
         }

         GameCanvas.drawText(0, g, textTable[textIndex], 88, textY, 17);
         textY += lineHeight;
         int barY = textY + (lineHeight >> 1);
         GameCanvas.textWidth(3, (new StringBuffer()).append("").append(this.offsetY).toString());
         this.downImages[0].drawAnchored(g, (176 - this.downImages[0].width >> 1) - 0, barY);
         // The full fill height is errorCount times the bar image height minus 20, in fixed point.
         // For errorCount 128 and a 120 px image that is 50 px.
         int barHeight = GameCanvas.fixedMul(this.errorCount, this.downImages[0].height - 20 << 8);
         // 10240 is 40<<8, so the fill reaches full height after 40 frames of attempts. At 20
         // frames the 50 px bar shows 25 px.
         int fillHeight = GameCanvas.fixedMul(GameCanvas.fixedDiv(Math.min(40, this.attempts) << 8, 10240), barHeight) >> 8;
         if (this.firstTickDone) {
            fillHeight = GameCanvas.fixedMul(GameCanvas.fixedDiv(10240, 10240), barHeight) >> 8;
            if (!GameCanvas.courseMode) {
               this.difficulty = this.difficulty + 121 < GameCanvas.records.totalPoints ? this.difficulty + 121 : GameCanvas.records.totalPoints;
            }
         }

         // The clip reveals the filled bar image from the bottom up, leaving 10 px below the fill.
         g.setClip(0, barY + this.downImages[0].height - fillHeight - 10, 176, fillHeight);
         this.downImages[1].drawAnchored(g, (176 - this.downImages[0].width >> 1) - 0, barY);
         int fillPercent = GameCanvas.fixedMul(GameCanvas.fixedDiv(fillHeight << 8, barHeight), 25600) >> 8;
         if (!this.firstTickDone) {
            // offsetY/100 uses integer division. For 550 points the shown count is 5 times the
            // fill percentage, 250 at half fill, until the bar is full and the exact value is
            // shown.
            this.frameCounter2 = this.offsetY / 100 * fillPercent;
            if (fillHeight >= barHeight >> 8) {
               this.frameCounter2 = this.offsetY;
               this.firstTickDone = true;
            }
         }

         g.setClip(0, 0, 176, 220);
         GameCanvas.drawText(12, g, (new StringBuffer()).append(this.frameCounter2).append("").toString(), 88, barY + (this.downImages[0].height >> 1), 3);
         int boxY = barY + ((lineHeight >> 1) + this.downImages[1].height);
         g.setColor(14737632);
         // The box holds four text lines plus 3 px: hits, misses, points and a gap. Course mode
         // drops the points line.
         int boxHeight = lineHeight * 4 - -3;
         if (GameCanvas.courseMode) {
            boxHeight = lineHeight * 3 - -3;
         }

         g.fillRect(10, boxY, 156, boxHeight);
         g.setColor(16777215);
         g.fillRect(10, boxY + 1, 156, 1);
         g.fillRect(10, boxY + boxHeight - 2, 156, 1);
         int rowY = boxY + ((lineHeight >> 1) - 0);
         GameCanvas.drawText(0, g, GameCanvas.formatText(230, new String[]{(new StringBuffer()).append("").append(this.difficulty2).toString()}), 88, rowY, 17);
         rowY += lineHeight;
         GameCanvas.drawText(0, g, GameCanvas.formatText(231, new String[]{(new StringBuffer()).append("").append(this.missCount2).toString()}), 88, rowY, 17);
         if (!GameCanvas.courseMode) {
            String pointsText = GameCanvas.formatText(232, new String[]{(new StringBuffer()).append("").append(this.difficulty).toString()});
            rowY += lineHeight;
            // The points text is left-aligned at the position that centers the final total, so the
            // line does not shift as the counter climbs.
            int pointsWidth = GameCanvas.textWidth(0, GameCanvas.formatText(232, new String[]{(new StringBuffer()).append("").append(GameCanvas.records.totalPoints).toString()}));
            GameCanvas.drawText(0, g, pointsText, 176 - pointsWidth >> 1, rowY, 20);
         }

         rowY += lineHeight + 3;
         rowY += lineHeight;
         if (showGrade) {
            this.ballImages[this.gapY].drawAnchored(g, 176 - this.ballImages[0].width >> 1, rowY);
            rowY += (lineHeight >> 1) + this.ballImages[0].height;

            for(int line = 0; line < this.hintLines.length; ++line) {
               GameCanvas.drawText(0, g, this.hintLines[line], 88, rowY + line * GameCanvas.fontHeights[0], 17);
            }
         }

         if (!showGrade) {
            rowY += lineHeight;

            for(int line = 0; line < this.hintLines.length; ++line) {
               GameCanvas.drawText(0, g, this.hintLines[line], 88, rowY + line * GameCanvas.fontHeights[0], 17);
            }
         }
         break;
      case 4:
         // The countdown frame goes 3, 2, 1 in steps of 16 frames, with moveCount 0 to 15 showing
         // frame 3, and stays at 1 from frame 32 on.
         int frameIndex = Math.max(1, 3 - this.moveCount / 16);
         if (this.phase == 13) {
            this.drawScreen(g);
         } else if (demoMode && this.phase == 16) {
            this.drawBoard(g);
         }

         GameCanvas.fadeImage.drawAnchored(g, 0, 0);
         this.bgImage.drawAtRegion(g, 176 - this.bgImage.width >> 1, 25);
         if (this.moveCount < 48) {
            // For each frame, fadeAlpha restarts at 0 and grows by 19 per paint, capped at 250 and
            // frozen from moveCount 48. At moveCount 20 it is 76, which gives scale 100 and alpha
            // 179, so the number shrinks in and fades out.
            this.fadeAlpha = this.moveCount % 16 == 0 ? 0 : this.fadeAlpha + 19;
            this.fadeAlpha = Math.min(250, this.fadeAlpha);
         }

         this.animationFrames[frameIndex - 1].setScale(50 + Math.min(50, this.fadeAlpha));
         this.animationFrames[frameIndex - 1].drawPixelsKeyed(g, 88 - (this.animationFrames[frameIndex - 1].scaledWidth >> 1), 60 - (this.animationFrames[frameIndex - 1].scaledHeight >> 1), 255 - this.fadeAlpha);
         break;
      case 6:
         if (this.phase == 13) {
            this.drawScreen(g);
         } else if (demoMode && this.phase == 16) {
            this.drawBoard(g);
         }

         if (demoMode) {
            return;
         }

         // The fade image slides in from the right as initialDelay drops toward 0.
         GameCanvas.fadeImage.drawAnchored(g, this.initialDelay, 0);
      }

   }

   private static void fillScreen(Graphics g, int color, int x, int y) {
      g.setColor(color);
      g.fillRect(x, y, 176, 146);
   }

   /**
    * Uses boardImage when it is loaded. Otherwise, outside demo mode, it clears to white and fills
    * a 176x146 area: black for games 2 and 11, and the usual background color for the rest.
    */
   private void drawBackground(Graphics g, int x, int y) {
      if (this.boardImage != null) {
         g.setColor(16777215);
         g.fillRect(x, y, 176, 220);
         this.boardImage.drawAnchored(g, x, y);
      } else if (!demoMode) {
         g.setColor(16777215);
         g.fillRect(0, 0, 176, 220);
         switch(GameCanvas.gameIndex) {
         case 2:
            fillScreen(g, 0, x, y);
            break;
         case 11:
            fillScreen(g, 0, x, y);
            break;
         default:
            fillScreen(g, 1722984, x, y);
         }
      }

      if (!demoMode) {
         this.drawOverlay(g);
      }

   }

   /**
    * The border is drawn one pixel outside the fill. drawRect covers x-1 to x+width, so the fill
    * never hides it.
    */
   public static void drawBox(Graphics g, int x, int y, int width, int height, int fillColor, int borderColor) {
      g.setColor(borderColor);
      g.drawRect(x - 1, y - 1, width + 1, height + 1);
      g.setColor(fillColor);
      g.fillRect(x, y, width, height);
   }

   /**
    * Builds the sequence for a round. Length and timeLimit grow with difficulty and hits. For
    * example, at difficulty 1 with 4 hits on level 3, count is min(6, 5), which is 5, and
    * timeLimit is 15+5-2-3, which is 15, never below 14. cycleIndex starts at -1 so the first step
    * of advanceTick shows entry 0.
    */
   private void initChoices() {
      this.cycleIndex = -1;
      int count = 2;
      switch(GameCanvas.difficultyLevel) {
      case 0:
         this.choiceRange = 3;
         count = Math.min(4, 2 + (this.difficulty2 >> 1));
         this.timeLimit = 15 + count - (this.difficulty2 >> 1) - this.level;
         break;
      case 1:
         count = Math.min(6, 3 + (this.difficulty2 >> 1));
         this.timeLimit = 15 + count - (this.difficulty2 >> 1) - this.level;
         this.choiceRange = 4;
         break;
      case 2:
         count = Math.min(8, 5 + (this.difficulty2 >> 2));
         this.timeLimit = 15 + count - (this.difficulty2 >> 1) - this.level;
         this.choiceRange = 4;
      }

      this.timeLimit = Math.max(14, this.timeLimit);
      this.choices = new int[count];
      this.attempts = 0;
      int i;
      // Phase 4 ignores count and draws lineCount digits from randomInt(10) into codeText.
      if (this.phase == 4) {
         this.choices = new int[this.lineCount];

         for(i = 0; i < this.choices.length; ++i) {
            this.choices[i] = GameCanvas.randomInt(10);
            // redraw the value when it repeats the previous one
            if (i > 0 && this.choices[i] == this.choices[i - 1]) {
               --i;
            }

            this.codeText = (new StringBuffer()).append(this.codeText).append("").append(this.choices[i]).toString();
         }
      } else {
         for(i = 0; i < this.choices.length; ++i) {
            this.choices[i] = GameCanvas.randomInt(this.choiceRange);
            // Equal neighbours are redrawn by stepping i back. This needs a range of at least 2 to
            // end.
            if (i > 0 && this.choices[i] == this.choices[i - 1]) {
               --i;
            }
         }
      }

      // answers holds one -1 per choice until the player fills it.
      this.answers = new int[this.choices.length];

      for(i = 0; i < this.choices.length; ++i) {
         this.answers[i] = -1;
      }

   }

   /**
    * Counts frames in attempts. Every timeLimit frames it moves cycleIndex on, and after the last
    * choice it wraps to 0, shows message 255 for index+1 and enters state 1.
    */
   private void advanceTick() {
      ++this.attempts;
      if (this.attempts == this.timeLimit) {
         this.attempts = 0;
         ++this.cycleIndex;
         if (this.cycleIndex == this.choices.length) {
            this.cycleIndex = 0;
            GameCanvas.clearKeys();
            this.wrapText(GameCanvas.formatText(255, new String[]{GameCanvas.numberText(this.index + 1)}));
            state = 1;
         }
      }

   }
}
