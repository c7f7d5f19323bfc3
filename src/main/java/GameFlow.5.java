/*
 * Sets up rounds for a group of small puzzle games: prepareBoard and preparePuzzle switch on phase
 * and fill the shared public fields from GameCanvas.difficulty and difficulty2, and other code
 * reads those fields afterwards. In each round guess is reset to Integer.MIN_VALUE and answerIndex
 * ends up holding the expected answer, for example a count, a slot index or a smallest value. The
 * same arrays (bouncerPos, colLengths, cells, grid2, gridIndices) are reused with a different
 * layout in each phase, so their meaning depends on which phase built them last. Some phases
 * finish by calling saveProgress with an entry from GameCanvas.resourceIds.
 */
import java.util.Vector;

public final class GameFlow {

    public static int mode = 1;

    public static final int[] GAME_GROUPS = {2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 5, 5};
    /**
     * Lists 0 to 17 in ascending order and has the same length as GAME_GROUPS.
     */
    public static final int[] GAME_ORDER = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};

		public SpriteImage background;

		/**
		 * Written by no method here, so it can only be set by other code.
		 */
		private GameCanvas game;

        public SpriteImage boardImage;

		/**
		 * Selects which game prepareBoard or preparePuzzle builds; phases with no case leave every
		 * field as it was.
		 */
		public int phase;

		/**
		 * Difficulty step within a level: most sizes and counts grow with it in halves or quarters
		 * (difficulty2 >> 1, >> 2) and are then clamped.
		 */
		public int difficulty2;

		private int panelHeight;
		private int panelWidth;

		public SpriteImage[] iconFrames;
		public SpriteImage tileImage;
        public SpriteImage cursorFrame;
        public SpriteImage cursor2;
        public SpriteImage[] lineImages;
		public int lineCount;

		private AnimatedSprite effect;
		/**
		 * Per-piece sprites; phases 8 and 9 copy them from effect, phase 15 copies them from
		 * leafSprites.
		 */
		private AnimatedSprite[] cells;
		private AnimatedSprite[] leafSprites;

		public int activeCount;
		private int contentY;

		/**
		 * Filled by initChoices; phase 3 takes its answer from a random entry of it.
		 */
		public int[] choices;
		public SpriteImage[] frameSet;
        public SpriteImage[] cardImages;

		public int cellSize2;

		public int column;

		/**
		 * -1 means nothing is selected yet.
		 */
		public int selected = -1;

		public int choiceRange;
		/**
		 * Integer.MIN_VALUE is the not-yet-computed marker; every phase that sets it overwrites it
		 * with the real answer before returning, except phase 4, which leaves it at the marker.
		 */
		public int answerIndex;
		public int guess;

		public int cursorCol;

		public int leftMargin;
		public int goalValue;
		public int boardHeight;
		public int bonusPoints;

		public int blinkPhase = 0;

        public SpriteImage ballFrames[];
        public SpriteImage arrowFrames[];

        public SpriteImage rowTopBorders[];
        public SpriteImage bottomBorders[];
        public SpriteImage boxImages[];
        public SpriteImage cellImages[];

		public int startX;
        public int originY;
		public int cellWidth;
        public int cellHeight;

        public int index;
        public int hiddenCount;

		public int missCount;
		public int columnCount;
		public int columns;

		public int boardOffset;
		public int[] rowLengths;

		public int[] colLengths;

		/**
		 * In phase 8, Integer.MIN_VALUE marks an empty cell; in phase 11 it is a flipDuration by
		 * cardGap board that starts all zero.
		 */
		public int[][] grid2;
		/**
		 * In phase 8 a value of 0 or more is the kind of piece in that cell, and only those cells
		 * become sprites; in phase 11 each row holds a single card type.
		 */
		public int[][] gridIndices;

		public int[][] pathPoints;
		public int lowIndex;
		public int highIndex;

		public int[] cardValues;

		public int cardBase;

		public boolean finished;

		public int[] cardSequence;

		public int[] shapeIds;

		/**
		 * Used as an (x, y) pair in phases 5, 1 and 9, and as interleaved x and y for every figure
		 * in phase 15 (x at 2i, y at 2i+1).
		 */
		public int[] bouncerPos;
		public int[] colSums;
		public int[] digitSums;

		public int playerX;
		public int maxValue;

		public int[] values;
		public int[] cellStates2;

		public int cursorIndex;
		public int cellIncrement;

		public int flipTime;
		public int flipDuration;

		public SpriteImage[] gridSprites;

		public int cardWidth;
        public int cardHeight;
        public int cardGap;

		public boolean isDealt;
		public int dealIndex = 0;

		public int[] bouncerSpeed;

		public int figureCount;

		public int[] animOffsets;
		public int[] animTimes;

		/**
		 * Builds one round of phase 5, 8, 11 or 15. Phases 5 and 15 break out of the switch so
		 * they reach the shared tail that clears finished and calls saveProgress. Phases 8 and 11
		 * return early and skip it, and any other phase returns without changing anything.
		 */
		private void prepareBoard() {
    	switch (phase) {
	    		case 5: {
		    				answerIndex = Integer.MIN_VALUE;
							guess = Integer.MIN_VALUE;

		    				bouncerPos = new int[2];
		    				colSums = new int[2];

		    				lowIndex = 0;
		    				highIndex = 1;

		    				// The random offset is the area width minus the sprite width, so the
		    				// sprite's right edge stays within leftMargin + bonusPoints. The y
		    				// offset is bounded the same way using boardHeight and goalValue.
		    				bouncerPos[lowIndex] = leftMargin + GameCanvas.random(bonusPoints - frameSet[0].width);
			                bouncerPos[highIndex] = goalValue + GameCanvas.random(boardHeight - frameSet[0].height);

		    				setPosition(bouncerPos[lowIndex], bouncerPos[highIndex]);

		    				finished = false;

		    				// Steps cyclically through shapeIds: after the last entry column wraps
		    				// to 0, so rounds go through the shapes in order.
		    				column++;

		    				if (column >= shapeIds.length)
		    					column = 0;
		    				int index = shapeIds[column];

		    				cellWidth = 96;
		    				cellHeight = 96;

		    				colSums[0] = leftMargin + GameCanvas.random(bonusPoints - cellWidth - frameSet[0].width);
			                // The y range leaves one frame height above and one below the 96-pixel
			                // area, which is why the frame height is added and twice it is
			                // subtracted from boardHeight.
			                colSums[1] = goalValue + frameSet[0].height + GameCanvas.random(boardHeight - cellHeight - (frameSet[0].height << 1));

			                missCount = 4;
			                cardSequence = new int[missCount];

			                	// The candidates are the numbers 1 to 25 except the current shape,
			                	// stored as strings. That leaves 24, so four draws without
			                	// replacement give four distinct wrong choices.
			                	Vector choicesvec = new Vector();

			                	// every shape number except the current one may be a wrong choice
			                	int k = 1;

			                	while (k <= 25) {

			                		if (k != index) {
			                			choicesvec.addElement(k + "");
			                		}

			                		k++;

			                	}

			                	int p = 0;

			                	// Removing each drawn element stops the same wrong choice from
			                	// being drawn twice.
			                	while (p < 4) {
			                		int j = GameCanvas.random(choicesvec.size());
			                		cardSequence[p++] = Integer.parseInt((String)choicesvec.elementAt(j));
			                		choicesvec.removeElementAt(j);

			                	}
			                	int i = GameCanvas.random(4);

			                	// One random slot is overwritten with the correct shape. For
			                	// example, with index 7 and i = 2, cardSequence[2] becomes 7 and
			                	// answerIndex is 2.
			                	cardSequence[i] = index;

			                answerIndex = i;

			                choiceRange = 4;
			                // loadShape runs before digitSums is read, and the length of digitSums
			                // decides how many points are built below.
			                loadShape();

			                // digitSums holds x, y pairs one after another, so half its length is
			                // the number of points. Each point is moved up and left by half a
			                // frame so the sprite is centred on it.
			                pathPoints = new int[digitSums.length >> 1][2];

			                cardValues = new int[digitSums.length >> 1];

			                shuffleOrder(cardValues);

			                switch (GameCanvas.difficulty) {
				                case 0:

								for (int j = 0; j < pathPoints.length; j++) {
									pathPoints[j][0] = digitSums[j << 1] - (frameSet[0].width >> 1);
									pathPoints[j][1] = digitSums[(j << 1) + 1] - (frameSet[0].height >> 1);
								}
					            break;

				            case 1:
				            case 2: {
				            	// On the two higher levels the points are visited in the order
				            	// given by cardValues, not in their stored order.
				            	shuffleOrder(cardValues);
				            	for (int j = 0; j < pathPoints.length; j++) {
				            		int n2 = cardValues[j];

				            		pathPoints[j][0] = digitSums[n2 << 1] - (frameSet[0].width >> 1);
				            		pathPoints[j][1] = digitSums[(n2 << 1) + 1] - (frameSet[0].height >> 1);
				            	}
				            }
				            break;
		            }

		    				choiceRange = 4;
		    				break;
	    		}
		    		case 8: {
		    				clearInput();

		    				columns = 4;
		    				columnCount = 4;

		    		        // Makes a 4 by 4 board with every cell at Integer.MIN_VALUE, so any
		    		        // cell placePiece does not fill stays below zero and is skipped when
		    		        // the sprites are built.
		    		        grid2 = new int[columns][columnCount];
		    		        gridIndices = new int[columns][columnCount];

		    				answerIndex = Integer.MIN_VALUE;
							guess = Integer.MIN_VALUE;

							for (int i = 0; i < columns; i++) {
		                        for (int j = 0; j < columnCount; j++) {
		                        	grid2[i][j] = Integer.MIN_VALUE;
		                        	gridIndices[i][j] = Integer.MIN_VALUE;
		                        }
		                    }

			        		int num2 = 0;
			        		switch (GameCanvas.difficulty) {
				    			case 0:
				    				// Example: level 0 with difficulty2 = 5 gives 2 + 2 = 4 pieces
				    				// of a single kind (num2 = 1). Level 1 with difficulty2 = 4
				    				// gives 3 + 2 = 5 pieces and num2 = min(1 + 1, 2) = 2.
				    				missCount = 2 + (difficulty2 >> 1);
				    				num2 = 1;
				    				missCount = Math.min(6, missCount);
				    				break;
				    			case 1:
				    				missCount = 3 + (difficulty2 >> 1);
				    				num2 = Math.min(1 + (difficulty2 >> 2), 2);
				    				missCount = Math.min(8, missCount);
				    				break;
				    			case 2:
				    				missCount = 3 + (difficulty2 >> 1);
				    				num2 = 1 + (difficulty2 >> 1);
				    				missCount = Math.min(8, missCount);
				    				break;
			        		}

			        		// Grows by 5 for each piece after the first: 5 pieces give 20 + (4 *
			        		// 250) / 50 = 40.
			        		cellSize2 = 20 + (((missCount - 1) * 250) / 50);

			        		num2 = Math.min(3, num2);

			        		int num = 0;

			        		// Each attempt asks for a kind from GameCanvas.random(num2 + 1) and
			        		// counts only the attempts where placePiece returns true. missCount
			        		// then becomes the number placed, so the arrays below are sized by
			        		// successes and not by attempts.
			        		for (int i = 0; i < missCount; i++) {
			        			if (placePiece(GameCanvas.random(num2 + 1)))
			        				num++;
			        		}

			        		missCount = num;

                		rowLengths = new int[missCount];
                		cells = new AnimatedSprite[missCount];
                		colLengths = new int[missCount];

                		int n = 0;

                		// number of edge pieces given a delay on the middle level
                		int down = 0;

                		// Scans rows and then columns, so the pieces are numbered in row order.
                		// The kind of each piece is saved in rowLengths and used as the sprite's
                		// sequence, starting on a random frame.
                		for (int i = 0; i < columns; i++) {
                			for (int j = 0; j < columnCount; j++) {
                				if (gridIndices[i][j] >= 0) {

                					rowLengths[n] = gridIndices[i][j];
                					cells[n] = new AnimatedSprite(effect);
                					cells[n].playSequence(rowLengths[n], 0);
                					cells[n].setFrame(GameCanvas.random(cells[n].getFrameCount()));

                                    switch (GameCanvas.difficulty) {

	                                    case 0:

	                                    	colLengths[n] = 0;
	                                        break;

                                    	case 1:
                                    	// On the middle level only the first two pieces found in
                                    	// the first or last column (index j) get a delay of 60 +
                                    	// random(100); all other pieces start at once.
                                    	if (j == 0 || j == columnCount - 1) {
                                    		if (down < 2) {
                        						colLengths[n] = 60 + GameCanvas.random(100);
                        						down++;
                                    		} else
                                    			colLengths[n] = 0;
	                                    } else{

		                                    colLengths[n] = 0;
	                                    }

	                                    break;
                                    case 2:
                                    	// On the hardest level every piece gets a delay: edge
                                    	// pieces 60 + random(100), inner pieces 60 + random(15).
                                    	if (j == 0 || j == columnCount - 1) {

	                                    	colLengths[n] = 60 + GameCanvas.random(100);
	                                    }

                                    	else {
                                    		colLengths[n] = 60 + GameCanvas.random(15);
                                    	}

	                                    break;
                                    }

                    				n++;
                				}
                			}
                		}

                		// Picks the kind of a random placed piece, so the asked-for kind always
                		// occurs at least once. The answer is how many pieces share it: kinds {0,
                		// 2, 0, 1} with boardOffset 0 give answerIndex 2.
                		boardOffset = rowLengths[GameCanvas.random(rowLengths.length)];

                		int k = 0;

                		for (int i = 0; i < rowLengths.length; i++) {
                			if (rowLengths[i] == boardOffset)
                				k++;
                		}

                		answerIndex = k;

		    			return;
		    		}

		            case 11: {
		            	clearInput();

		            	int typeCount = 2;
		            	cardHeight = 6;
		                int delta = 4;
		                cardGap = 4;

		                int value = 0;

		                switch (GameCanvas.difficulty) {
		                    case 0:
		                        typeCount = 2;
			                    // Level 0: 12 rows of 9 cells, 2 card types, delta from 4 upward.
			                    // Level 1 uses 16 rows and 3 types, level 2 uses 20 rows of 7
			                    // cells and 5 types.
			                    flipDuration = 6 * 2;
			                    cellSize2 = 22 - (difficulty2 >> 1);
			                    delta = 4 + GameCanvas.random(flipDuration);
			                    dealIndex = 10 >> 1;
			                    cardGap = 9;

			                    break;

		                    case 1:
		                        typeCount = 3;
			                    flipDuration = 4 * 4;
			                    cellSize2 = 20 - (difficulty2 >> 1);
			                    delta = 4 + (1 + GameCanvas.random(difficulty2 + 6));
			                    cardGap = 9;
			                    dealIndex = 16 >> 1;

			                    break;

		                    case 2:
		                        typeCount = 5;
			                    flipDuration = 5 * 4;
			                    cellSize2 = 19 - (difficulty2 >> 1);
			                    delta = 4 + (3 + GameCanvas.random(difficulty2 + 6));
			                    cardGap = 7;
			                    dealIndex = 20 >> 1;

			                    break;
		                }

		                // The number of cells to place is delta, capped at dealIndex * cardGap.
		                // For example, level 0 gives min(5 * 9, delta) = min(45, delta), so delta
		                // 10 places 10 cells.
		                value = Math.min(dealIndex * cardGap, delta);

		                typeCount = Math.min(typeCount, 5);

		                // Whatever the level and difficulty2 give, cellSize2 never falls below 15.
		                cellSize2 = Math.max(15, cellSize2);

		                column = 0;

		                gridSprites = new SpriteImage[flipDuration];
		                grid2 = new int[flipDuration][cardGap];
		                gridIndices = new int[flipDuration][1];

		                // Every row gets one random card type, and its sprite in gridSprites is
		                // the card image for that type.
		                for (int i = 0; i < flipDuration; i++) {
		                    for (int j = 0; j < cardGap; j++) {
		                        grid2[i][j] = 0;
		                    }

		                    gridIndices[i][0] = GameCanvas.random(typeCount);

		                    gridSprites[i] = cardImages[gridIndices[i][0]];
		                }

			                // retry until each cell has been placed
			                for (int i = 0; i < value; i++) {

			                	boolean isOk = false;
			                	while (!isOk) {
			                		GameCanvas.random(flipDuration);
			                		isOk = placeRandomCell();

			                	}

			                }

		                isDealt = false;

		                blinkPhase = 0;

		                finished = false;

		              // Both the expected answer and cardWidth are the number of cells placed.
		              answerIndex = value;

		                cardWidth = value;

		                guess = Integer.MIN_VALUE;

		                return;
		            }

		            case 15: {
	    				answerIndex = Integer.MIN_VALUE;
						guess = Integer.MIN_VALUE;

						int kindCount = 2;
						figureCount = 5;
						int speedBonus = 0;

		        		switch (GameCanvas.difficulty) {
			    			case 0:
			    				// figureCount starts at 5. For example, level 0 with difficulty2 =
			    				// 3 gives 5 + 2 = 7, and level 2 with difficulty2 = 4 gives 10 + 8
			    				// = 18, then 18 + 4 + 2 = 24, with speedBonus 4 * 2 = 8.
			    				figureCount += (difficulty2 >> 1) << 1;
			    				figureCount = Math.min(14, figureCount);
			    				break;
			    			case 1:
			    				figureCount = 7 + ((difficulty2 >> 1) << 1);
			    				speedBonus = 0 + difficulty2;
			    				kindCount = 3;
			    				figureCount = Math.min(37, figureCount);
			    				break;
			    			case 2:
			    				figureCount = 10 + difficulty2 * 2;
			    				speedBonus = 0 + difficulty2 * GameCanvas.difficulty;
			    				kindCount = 4;

			    				if (difficulty2 > 0)
			    					figureCount = figureCount + difficulty2 + (difficulty2 >> 1);
			    				break;
		        		}

		        		// Clamps: speed bonus at most 30, at most 4 kinds, at most 42 figures. The
		        		// per-figure arrays below are sized after these clamps.
		        		int bonus = Math.min(speedBonus, 30);
		        		int kinds = Math.min(kindCount, 4);
		        		figureCount = Math.min(figureCount, 42);

		        		choiceRange = kinds;

		        		animOffsets = new int[figureCount];

		        		animTimes = new int[kinds];

		        		int[] animCounts = new int[kinds];

		        		// These three arrays are interleaved: entry 2i holds figure i's x value
		        		// and entry 2i + 1 its y value. colLengths holds the two speeds.
		        		bouncerPos = new int[figureCount << 1];
		        		colLengths = new int[figureCount << 1];

		        		bouncerSpeed = new int[figureCount << 1];

		        		// animTimes is the identity list of kinds; animCounts tracks how many
		        		// figures of each kind have been dealt so far.
		        		for (int i = 0; i < animTimes.length; i++) {
		        			animTimes[i] = i;
		        		}

		        		// The figures' x and y limits come from panelWidth and panelHeight.
		        		// maxPositionX takes the sprite height and minPositionY the sprite width.
		        		int minPositionX = 88 - (panelWidth >> 1) + 20;
		                int maxPositionX = leafSprites[0].getHeight();
		                int minPositionY = 24 + leafSprites[0].getWidth();
		                int maxPositionY = panelHeight;

		        		int maxRenderPass = 0;
		        		cells = new AnimatedSprite[figureCount];

		        		int nc = GameCanvas.random(kinds);

		           	 for (int i = 0; i < figureCount; i++) {
		           		int j;

		        		int shakePuzzleShake1 = 3 + GameCanvas.random(20) + bonus;
		        		// horizontal and vertical speeds in fixed point
		        		colLengths[i << 1] = GameCanvas.fixedMul(shakePuzzleShake1 << 8, 1 << 16);
		        		j = GameCanvas.random(2);

		        		if (j == 1) {
		        			colLengths[i << 1] = -colLengths[i << 1];
		        		}

		        		colLengths[(i << 1) + 1] = GameCanvas.fixedMul((30 + GameCanvas.random(40)) << 8, 1 << 16);

		        		// The random x range removes the speed value, the bonus, 20 and the sprite
		        		// size from the panel width. The y position falls within the upper half of
		        		// panelHeight, measured from minPositionY.
		        		bouncerPos[i << 1] = minPositionX + bonus + GameCanvas.random(panelWidth - shakePuzzleShake1 - bonus - 20 - maxPositionX);
		        		bouncerPos[(i << 1) + 1] = minPositionY + GameCanvas.random(maxPositionY >> 1);

		        				// Kind for the last figure: w is the first kind with the highest
		        				// count u. If some kind has exactly u - 1, the last figure goes to
		        				// w to widen the lead, as with counts {3, 2, 3}, which become {4,
		        				// 2, 3}. Otherwise the kind is random.
		        				if (i == figureCount - 1) {
		        					int k = 0;

		        					int u = 0, w = 0;

		        					for (j = 0; j < animCounts.length; j++) {
		        						u = Math.max(animCounts[j], u);
		        					}

		        					for (j = 0; j < animCounts.length; j++) {
		        						if (animCounts[j] == u) {
		        							w = j;
		        							break;
		        						}
		        					}

		        					for (j = 0; j < animCounts.length; j++) {
		        						if (animCounts[j] == u - 1) {

		    		        				animOffsets[i] = animTimes[w];
		    		        				k = 1;
		    		        				break;
		        						}
		        					}

		        					if (k == 0) {
		        						animOffsets[i] = animTimes[GameCanvas.random(kinds)];
		        					}
		        				} else {

		        					// The first `kinds` figures take kinds 0, 1, 2 and so on in
		        					// order, so every kind appears at least once.
		        					if (i < animTimes.length) {
		        						animOffsets[i] = animTimes[i];
		        					} else {
		        						int k = 0;
		        						// With more than 10 figures, a middle figure goes to the
		        						// preferred kind nc whenever some other kind's count is
		        						// within 2 of nc's count; otherwise it gets a random kind.
		        						if (figureCount > 10) {
		        							for (j = 0; j < kinds; j++) {
		        								if (j == nc)
		        									continue;
		        								if (Math.abs(animCounts[nc] - animCounts[j]) < 3) {
		        									k = 1;
		        									animOffsets[i] = nc;

		        									break;
		        								}
		        							}
		        						}

		        						if (k == 0)
		        							animOffsets[i] = animTimes[GameCanvas.random(kinds)];
		        						}
		        					}

		        					// Adds the chosen kind to the running count before the next
		        					// figure decides its kind.
		        					for (j = 0; j < animTimes.length; j++) {

		        						if (animOffsets[i] == animTimes[j]) {

		        							animCounts[j]++;
		        							break;
		        						}
		        					}

		        					// Each figure's sprite is copied from the leaf sprite of its
		        					// kind, with one of two sequences chosen at random and a
		        					// random starting frame.
		        					cells[i] = new AnimatedSprite(leafSprites[animOffsets[i]]);
			            			cells[i].playSequence(GameCanvas.random(2), 0);
			            			cells[i].setFrame(GameCanvas.random(cells[i].getFrameCount()));

		        					// After the last figure, maxRenderPass becomes the first kind
		        					// with the highest count; that kind is the round's answer.
		        					if (i == figureCount - 1) {
		        						shakePuzzleShake1 = 0;

		        						for (j = 0; j < animCounts.length; j++) {
		        							shakePuzzleShake1 = Math.max(animCounts[j], shakePuzzleShake1);
		        						}

		        						for (j = 0; j < animCounts.length; j++) {
		        							if (animCounts[j] == shakePuzzleShake1) {
		        								maxRenderPass = j;
		        								break;
		        							}
		        						}
		        					}
		        				}

		           	 answerIndex = maxRenderPass;
		           	 break;
		            }

		            default:
		                return;
		        }

				finished = false;

				// Reached only by phases 5 and 15, after their round is fully built.
				saveProgress(GameCanvas.resourceIds[257]);
			}

		/**
		 * Builds one round of phase 1, 3, 4 or 9 into the shared fields. Phases 1, 3 and 4 end
		 * with saveProgress; phase 9 instead sets up its sprites and layout.
		 */
		private void preparePuzzle() {
    	switch (phase) {
	    	case 1: {
	    		clearInput();

	    		cellWidth = iconFrames[0].width;
	    		cellHeight = iconFrames[0].height;

	    	    missCount = 2;

	            bouncerPos = new int[2];

	            // Sets a random direction of +1 or -1 in bouncerPos[0] and a zero second value.
	            bouncerPos[0] = (GameCanvas.random(2) == 0) ? 1 : -1;
	            bouncerPos[1] = 0;

	            switch (GameCanvas.difficulty) {
		    			case 0:

		    				missCount = 2;
		                    // Example: level 1 with difficulty2 = 4 gives 3 icon kinds, 5 columns
		                    // (columnCount) and 3 rows (columns), with at most 6 columns and 3
		                    // rows.
		                    columnCount = 2 + (difficulty2 >> 1);
		                    columns = 2;
		                    columnCount = Math.min(6, columnCount);
		                    columns = Math.min(3, columns);

		                    break;

		    			case 1:
		        			missCount = 3;
		                    columnCount = 3 + (difficulty2 >> 1);
		                    columns = 3 + difficulty2 / 8;
		                    columnCount = Math.min(6, columnCount);
		                    columns = Math.min(3, columns);

		                    break;

		    			case 2:

		        			missCount = 3 + (difficulty2 >> 2);
		                    columnCount = 4 + (difficulty2 >> 1);
		                    columns = 3 + difficulty2 / 8;
		                    columnCount = Math.min(6, columnCount);
		                    columns = Math.min(4, columns);

		                    break;
	            }

					int k = 0;
					int l = Math.max(6, 10 - (difficulty2 >> 2));
					// Here l = max(6, 10 - 1) = 9, so cellSize2 = (15 >> 1) * 9 - 4 = 59. The
					// result never falls below 20.
					cellSize2 = ((columnCount * columns) >> 1) * l - difficulty2;

					missCount = Math.min(4, missCount);
					cellSize2 = Math.max(20, cellSize2);

					// Centres the grid across a width of 176 and vertically around contentY.
					startX = (176 - (cellWidth * columnCount)) >> 1;

					originY = contentY - ((cellHeight * columns) >> 1);

					ballFrames = new SpriteImage[columnCount * columns];
					arrowFrames = new SpriteImage[columnCount * columns];

					rowTopBorders = new SpriteImage[columnCount];
		        	bottomBorders = new SpriteImage[columnCount];

		    		boxImages = new SpriteImage[columns];
		    		cellImages = new SpriteImage[columns];

		          // index is the icon to find. Every cell gets a random icon, and if none of the
		          // earlier cells used it, the last cell is forced to it, so the answer is at
		          // least 1.
		          index = GameCanvas.random(missCount);

		          hiddenCount = 0;
		          answerIndex = Integer.MIN_VALUE;
				  guess = Integer.MIN_VALUE;

	            for (int i = 0; i < (columnCount * columns); i++) {
	            	k = GameCanvas.random(missCount);

	            	// make sure the sought icon appears at least once
	            	if ((i == (columnCount * columns) - 1) && (hiddenCount == 0)) {
	            		k = index;
	            	}

	                ballFrames[i] = iconFrames[k];

	                arrowFrames[i] = tileImage;

		            if (k == index) {
		            	hiddenCount++;
		            }
	            }

	            for (int i = 0; i < columnCount; i++) {
	            	 rowTopBorders[i] = cursorFrame;
	                 bottomBorders[i] = cursor2;
	            }

	            for (int i = 0; i < columns; i++) {
	            	boxImages[i] = lineImages[0];
	            	cellImages[i] = lineImages[1];
	            }

	            cardBase = 0;
				finished = false;
				blinkPhase = 0;

				// The expected answer is how many cells show the sought icon.
				answerIndex = hiddenCount;

				saveProgress(GameCanvas.resourceIds[267]);
				break;
	    	}

		    		case 3:
		    			initChoices();

						answerIndex = Integer.MIN_VALUE;
						guess = Integer.MIN_VALUE;

						// Picks a random entry of choices after initChoices has filled it; that
						// entry is the answer.
						index = GameCanvas.random(choices.length);

						hiddenCount = 0;

						answerIndex = choices[index];

		    			saveProgress(GameCanvas.resourceIds[251]);

		    			break;

		    		case 4:

		    			answerIndex = Integer.MIN_VALUE;
						guess = Integer.MIN_VALUE;

		    			switch (GameCanvas.difficulty) {
			    			case 0:
			    				// Example: level 1 with difficulty2 = 5 gives 3 + 2 = 5 lines. The
			    				// levels are capped at 4, 6 and 8 lines.
			    				lineCount = 2 + (difficulty2 >> 1);

			    				lineCount = Math.min(lineCount, 4);
			    				break;
			    			case 1:
			    				lineCount = 3 + (difficulty2 >> 1);

			    				lineCount = Math.min(lineCount, 6);
			    				break;
			    			case 2:
			    				lineCount = 4 + (difficulty2 >> 1);

			    				lineCount = Math.min(lineCount, 8);
			    				break;
		    			}

		    			// lineCount is set before initChoices and clearInput run.
		    			initChoices();

		    			clearInput();

		    			saveProgress(GameCanvas.resourceIds[261]);

		    			break;

		            case 9: {
		                answerIndex = Integer.MIN_VALUE;

		                guess = Integer.MIN_VALUE;

		                columns = 2;
		                columnCount = 2;

		                int i = 0, j = 0;

		                cellIncrement = 1;

		                switch (GameCanvas.difficulty) {
		                    case 0:
		                        columns = 2;
		                        columnCount = 2 + (difficulty2 >> 1);
		                        columns = Math.min(2, columns);
		                        columnCount = Math.min(3, columnCount);
		                        cellSize2 = 8 + (columnCount * columns);

		                        break;

		                    case 1:
		                        columns = 2 + (difficulty2 / 6);
		                        columnCount = 3 + (difficulty2 >> 2);
		                        columns = Math.min(2, columns);
		                        columnCount = Math.min(4, columnCount);
		                        cellSize2 = 8 + (columnCount * columns);

		                        break;

		                    case 2:
		                        columns = 2;
		                        // Example: level 2 with difficulty2 = 3 gives 2 rows of 4, so 8
		                        // cells and cellSize2 = 8 + 8 = 16.
		                        columnCount = 3 + (difficulty2 / 3);
		                        columns = Math.min(2, columns);
		                        columnCount = Math.min(4, columnCount);
		                        cellSize2 = 8 + (columnCount * columns);

		                        break;
		                }

		                grid2 = new int[columns][columnCount];
		                values = new int[columns * columnCount];
		                cellStates2 = new int[columns * columnCount];

		                Vector v = new Vector();

		                // Math.min(1, 50) is 1, so with cellIncrement 1 the cells get the numbers
		                // 1 to rows times columns.
		                final int maxInt = Math.min(1, 50);
		                for (i = 0; i < columns * columnCount; i++) {
		                    v.addElement((maxInt + i) * cellIncrement + "");
		                }

		                // The first and last list entries are read before the list is emptied
		                // below: for 8 cells playerX is 1 and maxValue is 8.
		                playerX = Integer.parseInt((String) v.firstElement());

		                maxValue = Integer.parseInt((String) v.lastElement());

		                // deal the numbers to the cells in random order
		                for (i = 0; i < columns * columnCount; i++) {
		                    j = GameCanvas.random(v.size());

		                    values[i] = Integer.parseInt((String) v.elementAt(j));

		                    v.removeElementAt(j);

		                    cellStates2[i] = 0;
		                }

		                // The expected first pick is the smallest number.
		                answerIndex = playerX;

		                bouncerPos = new int[2];

		                bouncerPos[0] = 0;
		                bouncerPos[1] = 0;

		                cursorIndex = 0;

		                cells = new AnimatedSprite[columns * columnCount];

		                for (i = 0; i < columns * columnCount; i++) {
		                	cells[i] = new AnimatedSprite(effect);
		                }

		                // The cell size comes from the first effect sprite, and layoutPieces runs
		                // only after the sizes and grid dimensions are known.
		                cellWidth = cells[0].getWidth();
		                cellHeight = cells[0].getHeight();

		                layoutPieces();

		                finished = false;
		                flipTime = 500 / 100;
		                activeCount = 0;
		                break;
		            }

		            default:
		                break;
		        }
			}
}
