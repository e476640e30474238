import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class driller extends MIDlet {
	public static byte[] resourceData;
	String[][] labels = new String[5][];
	String[][] menuTitles = new String[5][];
	int[][][] tables;
	private GameCanvas canvas;
	private int currentLevel = 0;

	class GameCanvas extends Canvas implements Runnable {
		private int[] state;
		private Command command;
		private Image[][] imgs;
		private final long baseTime;
		private Image[] images;
		Image iconImage;
		int[][][] cells;
		int[][] cellKind;
		private final int[][] neighborOffsets;
		private final int[][] twoBlockPatterns;
		private final int[][] threeBlockPatterns;
		long time;
		int[] counts;
		int[] cooldowns;
		int[] counts3;
		int[] counts4;
		int[] effectTimes;
		int[] itemKinds;
		int[] itemX;
		int[] effectValues;
		int sample;
		boolean active;
		private final int[] topImageIds;
		private final int[] bottomImageIds;
		private byte[] levelData;
		Random random;
		public int canvasWidth;
		public int canvasHeight;
		public driller midlet;
		private final driller owner;

		public void renderFrame(Graphics g) {
			// Any exception silently ends this frame early, including the black border at the end.
			try {
				g.setColor(0);
				g.fillRect(0, 0, canvasWidth, canvasHeight);

				// 一番上にいる敵を画面上に描画
				if (state[58] == 1 && state[21] < 0) {
					Image image = images[8];
					int y = state[1] + -state[21] * 20 / 27 - 160;
					g.drawImage(image, state[0], y, Graphics.TOP | Graphics.LEFT);
				}
				if (state[66] > 0 && state[58] > state[66]) {
					Image image = images[8];
					int y = state[1] + -state[21] * 20 / 27 + 20;
					g.drawImage(image, state[0], y, Graphics.TOP | Graphics.LEFT);
				}

				// フィールドを描画(プレイ画面) ------------------
				int row;
				int offsetY;
				if (state[21] < 0) {
					// Java division truncates toward zero, so a negative scroll needs one row less
					// and a 27 px earlier start. For example, state[21]=-10 gives row -1 at
					// offsetY -17, and state[21]=40 gives row 1 at offsetY -13.
					row = state[21] / 27 - 1;
					offsetY = -(state[21] % 27) - 27;
				} else {
					row = state[21] / 27;
					offsetY = -(state[21] % 27);
				}
				int drawX = 0;
				int drawY = 0;
				int level = state[58];
				if (row < 0 && state[58] > 1) {
					// Negative rows show the last rows of the previous 100-row level, but only
					// when there is a previous level.
					row += 100;
					level--;
				}
				int layer = 1;
				// Rows are 27 px apart; drawing stops once a row would start below 216.
				for (; offsetY <= 216; offsetY += 27) {
					if (0 <= row && row < 100) {
						int cellX = 0;
						for (int col = 0; col < 7; col++) {
							if (cells != null) {
								Image image = null;
								int kind = cells[layer][col][row] & 0xf;
								int shakeX = 0;
								int fallY = 0;
								if (kind != 0) {
									int attr = cells[2][col][row];
									int index = row * 7 + col;
									int sheet;
									int tile;
									if (kind == 7) {
										sheet = 1;
										tile = 2;
									} else if (kind == 9) {
										sheet = 1;
										tile = 0;
									} else if (kind == 8) {
										sheet = 1;
										tile = 1;
									} else if (kind == 5) {
										sheet = 1;
										tile = 3;
									} else if (kind == 6) {
										sheet = 1;
										tile = 4;
									} else {
										tile = kind - 1;
										sheet = 0;
									}
									if (0 <= sheet && sheet < imgs.length && 0 <= tile && tile < imgs[sheet].length) {
										image = imgs[sheet][tile];
									}
									// Frame selection: kind 7 loops 4 frames, a plain cell takes
									// the 4-bit entry of the packed long chosen by the low 4 bits
									// of attr (plus 4), and a cell with 0x30 set plays frames 0–3
									// from its start tick in cellKind[0], then disappears.
									int frame;
									if (kind == 7) {
										frame = ((state[73] / 4 + col + row) & 3) + 8;
									} else if ((attr & 0x30) == 0) {
										// 表面の向き
										frame = (int) (0xfL & (7325519018313200880L >> ((attr & 0xf) << 2))) + 4;
									} else {
										frame = (state[73] - cellKind[0][index]) / 1;
										if (frame < 0) {
											frame = 0;
										}
										if (frame > 3) {
											image = null;
										}
									}
									if ((attr & 0x80) != 0) {
										// 揺れ
										int phase = (cells[layer][col][row] & 0x180) >> 7;
										// The shake cycles -1, 0, 1, 0, since 2 is folded to 0.
										shakeX = (state[73] - cellKind[0][index] + phase) % 4 - 1;
										if (shakeX > 1) {
											shakeX = 0;
										}
									} else if ((attr & 0x40) != 0) {
										// 落下
										fallY = (state[73] - cellKind[0][index]) * state[20] / 10;
										if (fallY > 27) {
											fallY = 27;
										}
									}
									// The sheet is 4 tiles of 20 px per row, so frame 9 reads from
									// x 20, y 40.
									if (image != null && 0 <= frame && frame < 20) {
										drawScaledRegion(g, image, cellX, offsetY + fallY, state[0] + shakeX, state[1], (frame & 3) * 20,
												(frame >> 2) * 20, 20, 20);
									}
								}
								cellX += 27;
							}
						}
					}
					// Passing row 99 continues at row 0 of the next level.
					if (++row >= 100) {
						row = 0;
						level++;
					}
				}

				// ゲージ(プレイ画面) ---------------------
				int progress;
				int range;
				int blueTo;
				int blueFrom;
				int greenTo;
				int greenFrom;
				int redTo;
				int redFrom;
				// state[54] (0–100) falls into one of four 25-wide bands, each blending RGB
				// linearly from From to To. For example, 60 gives progress 10, red 79, green 224
				// and blue 86.
				if (state[54] > 75) {
					progress = state[54] - 75;
					range = 25;
					blueTo = 240;
					blueFrom = 192;
					greenTo = 160;
					greenFrom = 224;
					redTo = 16;
					redFrom = 16;
				} else if (state[54] > 50) {
					progress = state[54] - 50;
					range = 25;
					blueTo = 192;
					blueFrom = 16;
					greenTo = 224;
					greenFrom = 224;
					redTo = 16;
					redFrom = 120;
				} else if (state[54] > 25) {
					progress = state[54] - 25;
					range = 25;
					blueTo = 16;
					blueFrom = 16;
					greenTo = 208;
					greenFrom = 208;
					redTo = 120;
					redFrom = 208;
				} else {
					progress = state[54];
					range = 25;
					blueTo = 16;
					blueFrom = 16;
					greenTo = 208;
					greenFrom = -16;
					redTo = 208;
					redFrom = 240;
				}
				int blue = progress * (blueTo - blueFrom) / range + blueFrom;
				int green = progress * (greenTo - greenFrom) / range + greenFrom;
				// The lowest band starts green at -16, so small progress values are raised to 16.
				if (green < 16) {
					green = 16;
				}
				g.setColor(progress * (redTo - redFrom) / range + redFrom, green, blue);
				// The bar is 40 px tall at 100 and grows upward, so 60 gives a 16 px gap and 24 px
				// of bar.
				int gaugeGap = 40 - 40 * state[54] / 100;
				g.fillRect(state[0] + 149, state[1] + 57 + gaugeGap, 10, 40 - gaugeGap);
				g.drawImage(images[1], state[0] + 140, state[1], Graphics.TOP | Graphics.LEFT);
				g.drawImage(images[2], state[0], state[1] + 160, Graphics.TOP | Graphics.LEFT);
				drawNumber(state[53], 5, g, images[3], 163, 15, state[2], state[3], 1);
				drawNumber(state[54], 3, g, images[3], 163, 44, state[2], state[3], 1);
				drawNumber(state[55], 3, g, images[3], 163, 117, state[2], state[3], 1);
				int lives = state[56];
				// Only one digit is drawn, so lives are clamped to 0–9.
				if (lives < 0) {
					lives = 0;
				}
				if (lives > 9) {
					lives = 9;
				}
				drawNumber(lives, 1, g, images[3], 171, 143, state[2], state[3], 0);
				drawNumber(state[57], 8, g, images[5], 129, 161, state[6], state[7], 0);
				if (driller.getFlags(owner)[0] != 0) {
					g.setColor(0);
					int crossX = state[0] + 160;
					int crossY = state[1] + 163;
					g.drawLine(crossX, crossY, crossX + 12, crossY + 12);
					g.drawLine(crossX, crossY + 12, crossX + 12, crossY);
					// The second pass one pixel to the right makes the cross 2 px thick.
					crossX++;
					g.drawLine(crossX, crossY, crossX + 12, crossY + 12);
					g.drawLine(crossX, crossY + 12, crossX + 12, crossY);
				}

				// 落下物を描画
				for (int obj = 0; obj < 4; obj++) {
					// -1 marks a free slot, and a slot is freed once it has fallen 432 px (16
					// rows).
					if (counts[obj] != -1) {
						int objY = counts4[obj] * 27 - state[21];
						int objX = counts3[obj] * 27;
						int shiftX = 0;
						int dropY = 0;
						Image image = imgs[1][2];
						int elapsed = state[73] - counts[obj];
						int frame;
						if (cooldowns[obj] == 1) {
							frame = 5 + elapsed / 10 % 2;
							dropY = elapsed * 20;
						} else {
							if (elapsed < 20) {
								// 回転がはじまるまで
								frame = 0 + elapsed / 10 % 2;
							} else if (elapsed < 30) {
								// 真っ直ぐ
								frame = 2;
							} else {
								// 回転しはじめてから
								frame = 3 + elapsed / 10 % 2;
							}
							// Apart from the cooldowns==1 case, the object waits 30 ticks before
							// falling 20 px per tick.
							if (elapsed > 30) {
								dropY = (elapsed - 30) * 20;
							}
						}
						if (dropY < 432) {
							drawScaledRegion(g, image, objX + shiftX, objY + dropY, state[0], state[1], (frame & 3) * 20,
									(frame >> 2) * 20, 20, 20);
						} else {
							counts[obj] = -1;
						}
					}
				}
				// Blinks 4 ticks on and 4 off, centred in the 140 px play width.
				if (state[40] != -1 && (state[73] - state[40]) / 4 % 2 == 0) {
					int centerX = (140 - images[6].getWidth()) / 2;
					g.drawImage(images[6], state[0] + centerX, state[1] + 20, Graphics.TOP | Graphics.LEFT);
				}
				if (state[41] != -1 && (state[73] - state[41]) / 4 % 2 == 0) {
					int centerX = (140 - images[7].getWidth()) / 2;
					g.drawImage(images[7], state[0] + centerX, state[1] + 100, Graphics.TOP | Graphics.LEFT);
				}

				// 得点表示処理(プレイ画面で得点取得時に一時的に表示する得点)
				for (int effect = 0; effect < 8; effect++) {
					if (effectTimes[effect] != -1) {
						// -1 draws a fixed three-glyph sequence instead of a number.
						if (itemKinds[effect] == -1) {
							int popX = itemX[effect];
							int popY = effectValues[effect];
							int glyphCount = 3;
							for (int pos = 0; pos < glyphCount; pos++) {
								int glyph;
								switch (pos) {
									case 0:
										glyph = 1;
										break;
									case 1:
										glyph = 10;
										break;
									case 2:
										glyph = 11;
										break;
									default:
										glyph = 0;
										break;
								}
								if (images[4] != null) {
									drawScaledRegion(g, images[4], popX, popY, state[0] + state[4] * pos, state[1], glyph * state[4], 0,
											state[4], state[5]);
								}
							}
						} else {
							int value = itemKinds[effect];
							int digits = 0;
							for (; value > 0; value /= 10) {
								digits++;
							}
							// A value of 0 still draws one digit.
							if (digits == 0) {
								digits = 1;
							}
							int rest = itemKinds[effect];
							int popX = itemX[effect];
							int popY = effectValues[effect];
							// Digits are taken lowest first and placed from the right, so 305 puts
							// 5 at offset 2*state[4].
							for (int pos = 0; pos < digits; pos++) {
								int digit = rest % 10;
								rest /= 10;
								if (images[4] != null) {
									drawScaledRegion(g, images[4], popX, popY, state[0] + (digits - 1 - pos) * state[4], state[1],
											digit * state[4], 0, state[4], state[5]);
								}
							}
						}
					}
				}

				// プレイヤーを描画
				int frame = 0;
				int offsetX = 0;
				int playerOffsetY = 0;
				int tick = state[73];
				boolean mirrored = false;
				// break playerFrame skips the direction offset below; only case 1 and unknown
				// states fall through to it.
				playerFrame: {
					switch (state[31]) {
						case 1:
							// Elapsed ticks 0, 1 and 2 give frames 1, 2 and 1; later ticks give 0.
							frame = (state[73] - state[34]) / 1 + 1;
							// 3が来たら1にして繰り返す
							if (frame == 3) {
								frame = 1;
								break;
							}
							if (frame > 3) {
								frame = 0;
							}
							break;
						case 2:
							frame = tick % 2;
							frame += 0;
							break playerFrame;
						case 3:
							frame = tick % 4;
							frame += 20;
							if (state[24] == 2) {
								mirrored = true;
							}
							break playerFrame;
						case 4:
							frame = 22;
							if (state[24] == 2) {
								mirrored = true;
							}
							break playerFrame;
						case 6:
							frame = (state[73] - state[33]) / 10;
							if (frame > 1 || state[30] == 8) {
								frame = 1;
							}
							frame += 18;
							if (state[24] != 2 && state[24] != 3) {
								break playerFrame;
							}
							mirrored = true;
							break playerFrame;
						case 7:
							frame = (state[73] - state[33]) / 10;
							if (frame > 1 || state[30] == 8) {
								frame = 1;
							}
							if (state[24] == 2 || state[24] == 3) {
								mirrored = true;
							}
							frame += 16;
							break playerFrame;
						case 9:
							{
								if (state[12] == 3) {
									frame = 7;
								} else {
									frame = 1;
								}
								int elapsed = state[73] - state[33];
								// For the first 5 ticks the sprite is raised by elapsed/2 px, so
								// 0–2.
								if (elapsed < 5) {
									int swing = elapsed / 2 % 13;
									if (swing / 13 % 2 == 1) {
										swing = 13 - swing;
									}
									playerOffsetY = -swing;
									break playerFrame;
								}
								playerOffsetY = 0;
								break playerFrame;
							}
						default:
							break;
					}
					// Directions 0 and 2 share frames 12 and up, with 2 drawn mirrored.
					switch (state[24]) {
						case 0:
							frame += 12;
							break;
						case 1:
							frame += 4;
							break;
						case 2:
							mirrored = true;
							frame += 12;
							break;
						case 3:
							frame += 8;
							break;
						default:
							break;
					}
				}
				Image playerImage = images[0];
				// The player sheet is 4 columns by 6 rows of 27 px.
				if (playerImage != null && 0 <= frame && frame < 24) {
					int srcX = (frame & 3) * 27;
					int srcY = (frame >> 2) * 27;
					// When state[12] is 5, mirrored frames come from a copy 81 px (three rows)
					// lower instead of being flipped.
					if (mirrored && state[12] == 5) {
						mirrored = false;
						srcY += 81;
					}
					// The -13 centres the 27 px sprite on state[35], state[36].
					drawMirroredRegion(g, playerImage, mirrored, state[35], state[36], state[0] + offsetX - 13,
							state[1] + 0 + playerOffsetY - 13, srcX, srcY, 27, 27);
				}

				// ボムを描画
				if (state[30] == 8) {
					// The bomb rises 5 px per tick and zigzags between -27 and +27 px with a 108
					// px period.
					int travel = (state[73] - state[33]) * 50 / 10;
					if (travel < 0) {
						travel = 0;
					}
					int bombFrame = tick % 2;
					bombFrame += 2;
					int distance = travel + 27;
					int bombY = -distance + 27;
					int bombX = distance % 54;
					if (distance / 54 % 2 == 1) {
						bombX = 54 - bombX;
					}
					bombX -= 27;
					Image bombImage = images[0];
					if (bombImage != null) {
						drawScaledRegion(g, bombImage, bombX + state[35], bombY + state[36], state[0] - 13, state[1] + 0 - 13,
								(bombFrame & 3) * 27, (bombFrame >> 2) * 27, 27, 27);
					}
				}
				if (state[50] != -1) {
					int icon = state[50];
					// The icon sits above the player's head and bobs by one pixel on alternate
					// ticks.
					int iconY = -13 - iconImage.getHeight() - (state[73] - state[49]) / 1 % 2;
					drawScaledRegion(g, iconImage, state[35], state[36], state[0], state[1] + iconY, icon * 18, 0, 18, 15);
				}

				// スペシャル!
				if (state[77] == 2) {
					// The cycle is 45 ticks: 0–19 reveal 22 px per 4 ticks, 20–24 show all, and
					// 25–44 hide again.
					int step = state[72] - sample;
					if (step >= 45) {
						step -= 45;
					}
					if (step < 20) {
						int width = 22 * (step / 4);
						drawRegionAt(g, imgs[1][4], state[0] + 21 + width, state[1] + 110, step % 4 * 20, 0, 20, 20);
						if (width > 0) {
							drawRegionAt(g, images[9], state[0] + 21, state[1] + 110, 0, 0, width, 22);
						}
					} else if (step < 25) {
						g.drawImage(images[9], state[0] + 21, state[1] + 110, Graphics.TOP | Graphics.LEFT);
					} else if (step < 45) {
						step -= 25;
						int width = 22 * (step / 4);
						drawRegionAt(g, imgs[1][4], state[0] + 21 + width, state[1] + 110, (3 - step % 4) * 20, 0, 20, 20);
						width += 22;
						if (width / 22 < 5) {
							drawRegionAt(g, images[9], state[0] + 21 + width, state[1] + 110, width, 0,
									images[9].getWidth() - width, 22);
						}
					}
				}

				// 画面の外側を黒で塗りつぶす
				g.setColor(0);
				if (0 < state[1]) {
					g.fillRect(0, 0, canvasWidth, state[1]);
					g.fillRect(0, state[1] + 176, canvasWidth, canvasHeight - state[1] - 176);
				}
				if (0 < state[0]) {
					g.fillRect(0, state[1], state[0], 176);
					g.fillRect(state[0] + 176, state[1], canvasWidth - state[0] - 176, 176);
				}
			} catch (Exception e) {
			}
		}

		// Fills the first 7 rows with a fixed pattern around the center column
		public void buildDemoField() {
			// Only rows 0–6 of layer 0 are written.
			int center = 3;
			for (int row = 0; row < 7; row++) {
				for (int col = 0; col < 7; col++) {
					int kind;
					switch (row) {
						case 0:
							if (col == center) {
								kind = 1;
								break;
							}
							kind = 9;
							break;
						case 1:
							if (col == center) {
								kind = 2;
								break;
							}
							kind = 9;
							break;
						case 2:
							if (center - 1 <= col && col <= center + 1) {
								kind = 3;
								break;
							}
							kind = 9;
							break;
						case 3:
							if (center - 1 <= col && col <= center + 1) {
								kind = 4;
								break;
							}
							kind = 9;
							break;
						case 4:
							if (center - 2 <= col && col <= center + 2) {
								kind = 1;
								break;
							}
							kind = 9;
							break;
						case 5:
							if (col == center) {
								kind = 7;
								break;
							}
							kind = 1;
							break;
						case 6:
							kind = 2;
							break;
						default:
							kind = 9;
							break;
					}
					cells[0][col][row] = kind;
				}
			}
		}

		// Builds the block field of the current level from its 17-byte record in levelData
		public void generateLevel() {
			int[] weights = new int[7];
			int levelIndex;
			// Mode 2 maps levels 1–60 onto records out of order, and from 61 on cycles through 20
			// records. For example, 61 gives 16, so record 15 after the decrement below.
			switch (state[65]) {
				case 1:
					levelIndex = state[58] + 5;
					break;
				case 2:
					{
						int level = state[58];
						if (level <= 60) {
							if (50 < level) {
								levelIndex = level - 40 + 15;
								break;
							}
							if (45 < level) {
								levelIndex = level - 30 + 15;
								break;
							}
							if (40 < level) {
								levelIndex = level - 35 + 15;
								break;
							}
							if (30 < level) {
								levelIndex = level - 25 + 15;
								break;
							}
							if (25 < level) {
								levelIndex = level - 15 + 15;
								break;
							}
							if (20 < level) {
								levelIndex = level - 20 + 15;
								break;
							}
							if (10 < level) {
								levelIndex = level - 5;
								break;
							}
							levelIndex = level + 15;
							break;
						}
						levelIndex = (level - 61) % 20 + 1 + 15;
						break;
					}
				default:
					levelIndex = state[58];
					break;
			}
			// Records are 1-based up to here; each takes 17 bytes of levelData.
			levelIndex--;
			// Old block and edge images are released before loading, and System.gc runs at the
			// end.
			imgs[0][0] = null;
			imgs[0][1] = null;
			imgs[0][2] = null;
			imgs[0][3] = null;
			images[8] = null;
			if (1 == state[58]) {
				images[8] = loadImage(topImageIds[state[65]]);
			}
			if (state[66] == state[58]) {
				images[8] = loadImage(bottomImageIds[state[65]]);
			}
			loadBlockImages(0xff & levelData[levelIndex * 17 + 16]);
			weights[0] = 0xff & levelData[levelIndex * 17 + 9];
			weights[1] = 0xff & levelData[levelIndex * 17 + 10];
			weights[2] = 0xff & levelData[levelIndex * 17 + 11];
			weights[3] = 0xff & levelData[levelIndex * 17 + 12];
			weights[4] = 0xff & levelData[levelIndex * 17 + 14];
			weights[5] = 0xff & levelData[levelIndex * 17 + 15];
			// Byte 13 is the kind-9 weight, and kind 9 is chosen last in the fill.
			weights[6] = 0xff & levelData[levelIndex * 17 + 13];
			// Byte 6 is a 1-based first row and must be at least 1.
			int firstRow = (0xff & levelData[levelIndex * 17 + 6]) - 1;
			int rowStep = 0xff & levelData[levelIndex * 17 + 7];
			int maxPlaced = 0xff & levelData[levelIndex * 17 + 8];
			int clusterSize = 0xff & levelData[levelIndex * 17 + 5];
			int empty = 0;
			// Only rows 0–92 are generated (651 = 93*7 cells); rows 93–99 are left as they are.
			for (int row = 0; row < 93; row++) {
				for (int col = 0; col < 7; col++) {
					cells[0][col][row] = empty;
				}
			}
			int placed = 0;
			int extra = 0;
			// A rowStep of 0 keeps placing on the same row until maxPlaced is reached.
			for (int row = firstRow; row < 93 && placed < maxPlaced; row += rowStep) {
				int col = Math.abs(random.nextInt()) % 7;
				cells[0][col][row] = 7;
				placed++;
				int fill = 9;
				int pattern;
				// Sizes 2 and 3 pick one of 4 shapes, size 1 always uses direction 3, size 4 uses
				// directions 0–3, and any other size places no fill.
				if (clusterSize == 2) {
					pattern = Math.abs(random.nextInt()) % 4;
				} else if (clusterSize == 3) {
					pattern = Math.abs(random.nextInt()) % 4;
				} else {
					pattern = -1;
				}
				for (int n = 0; n < clusterSize; n++) {
					int dir;
					switch (clusterSize) {
						case 1:
							dir = 3;
							break;
						case 2:
							dir = twoBlockPatterns[pattern][n];
							break;
						case 3:
							dir = threeBlockPatterns[pattern][n];
							break;
						case 4:
							dir = n;
							break;
						default:
							dir = -1;
							break;
					}
					if (dir >= 0) {
						int x = col + neighborOffsets[dir][0];
						int y = row + neighborOffsets[dir][1];
						if (0 <= x && x < 7 && 0 <= y && y < 100) {
							cells[0][x][y] = fill;
							extra++;
						}
					}
				}
			}
			// state[60] keeps a running count of kind-7 blocks placed.
			state[60] += placed;
			int weightSum = weights[0] + weights[1] + weights[2] + weights[3] + weights[4] + weights[5] + weights[6];
			int freeCells = 651 - placed;
			// Rebalances the kind-9 share for the fill 9 blocks already placed around kind-7
			// blocks. For example, with weight sum 100, weights[6]=20, freeCells 640 and extra 30,
			// this gives 12800-3000=9800 against 80*640=51200 for the rest, so about 16% instead
			// of 20%.
			int lastWeight = freeCells * weights[6] - extra * weightSum;
			// If the placed fill already meets the share, kind 9 is dropped from the random fill;
			// the other weights keep their ratio unscaled.
			if (lastWeight <= 0) {
				weights[6] = 0;
			} else {
				weights[0] *= freeCells;
				weights[1] *= freeCells;
				weights[2] *= freeCells;
				weights[3] *= freeCells;
				weights[4] *= freeCells;
				weights[5] *= freeCells;
				weights[6] = lastWeight;
			}
			// At least one weight must be nonzero, otherwise the modulo below divides by zero.
			int total = weights[0] + weights[1] + weights[2] + weights[3] + weights[4] + weights[5] + weights[6];
			for (int row = 0; row < 93; row++) {
				for (int col = 0; col < 7; col++) {
					// Only cells still 0 are filled, so placed 7s and 9s stay.
					if (cells[0][col][row] == 0) {
						int pick = Math.abs(random.nextInt()) % total;
						int kindIndex;
						for (kindIndex = 0; kindIndex < 7; kindIndex++) {
							pick -= weights[kindIndex];
							if (pick < 0) {
								break;
							}
						}
						// Cumulative pick: indexes 0–5 become kinds 1–6, and index 6 becomes kind
						// 9.
						int kind = kindIndex + 1;
						if (6 == kindIndex) {
							kind = 9;
						}
						cells[0][col][row] = kind;
					}
				}
			}
			System.gc();
		}
	}
}
