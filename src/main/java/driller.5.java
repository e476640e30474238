import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class driller extends MIDlet {

	String[][] labels = new String[5][];

	private int pendingSelection = 0;
	private int level = 0;
	private byte[] data;

	int[][][] grid;

	private GameCanvas canvas;
	public static byte[] bytes;

	class GameCanvas extends Canvas implements Runnable {
		private int[] myState;
		private Command exitCommand;
		private Command menuCommand;
		private Command backCommand;
		private Image[][] tileImages;
		private Image[] images;
		boolean levelShifted;
		// layer 1 holds the cell types, layer 2 the cell state flags
		int[][][] cells;
		// per cell: time of the last state change
		int[][] cellIndex2Colour;
		// per cell: [0] group slot, [1] next cell of the same group
		int[][] cellIndex2Idx;
		// per group slot: [0] first cell, [1] last cell, [2] group state
		int[][] cell2Info;
		int cursor;
		int[] slotValues;

		private final int[][] dirOffsets;

		protected Loader audio;
		long downLeftTime, frameCounter, downRightTime, rightReleaseTime;

		private final int[] bonusTable;
		boolean dropped, cleared;
		int[] counts, cooldowns;
		int[] effectTimes, effectValues;
		int flashStart;

		boolean paused; Random random;
		public int canvasHeight;
		int firstRow, minIndex, maxIndex, bottomRow;

		/**
		 * Advances one tick: cull old rows, move falling blocks, handle input and player movement,
		 * break blocks, settle groups, then check oxygen, crushing, death and the end of the map.
		 * Later steps rely on the slot range found earlier in the same update.
		 */
		public void update()
		{
			boolean didMove = false;
			boolean wantShoot = false;
			boolean blocksUpdated = false;
			boolean itemsRemoved = false;
			boolean groupsBroken = false;
			boolean groupsChanged = false;
			boolean itemsActive = false;
			int stupidHighRow = firstRow;
			int stupidLowRow = cursor;
			int baseY = myState[17];
			int baseRow = myState[18];
			int topCellX = myState[22] / 27;
			int topCellY;

			if (myState[23] < 0)
			{
				// Java division truncates toward zero, so without the extra -1 a y of -5 would
				// give row 0. With it, y = -5 lands in row -1, above the grid. The same adjustment
				// recurs wherever a y can be negative.
				topCellY = myState[23] / 27 - 1;
			}
			else
			{
				topCellY = myState[23] / 27;
			}

			// forget the cells that scrolled far above the player
			if (myState[18] < topCellY)
			{
				myState[18] = topCellY;

				// Rows more than 16 above the player's row are cleared, but only those that just
				// passed that line. Example: the row moves from 20 to 22, so rows 4..6 are
				// cleared. If the upper bound would be negative it becomes -1, which leaves the
				// loop empty.
				int scanLowY = baseRow - 16;
				if (scanLowY < 0)
					scanLowY = 0;

				int scanHighY = myState[18] - 16;
				if (scanHighY < 0)
					scanHighY = -1;

				for (int scanY = scanLowY; scanY <= scanHighY; scanY++)
				{
					for (int scanX = 0; scanX <= 6; scanX++)
					{
						if (cells[1][scanX][scanY] != 0)
						{
							int cellIndex = (scanY * 7) + scanX;
							int slotIndex = cellIndex2Idx[0][cellIndex];

							// Unlinks the cell from its slot's singly linked list. If it is the
							// head, the head advances, and an emptied list resets the slot's
							// first, last and state to -1. Otherwise the walk finds the
							// predecessor, and a removed tail hands the tail role to that
							// predecessor. The cell must be on this slot's list.
							if (cell2Info[0][slotIndex] == cellIndex)
							{
								cell2Info[0][slotIndex] = cellIndex2Idx[1][cellIndex];

								if (cell2Info[0][slotIndex] == -1)
								{
									cell2Info[1][slotIndex] = -1;
									cell2Info[2][slotIndex] = -1;
								}
							}
							else
							{
								int prevIndex = cell2Info[0][slotIndex];

								while ((prevIndex != -1) && (cellIndex2Idx[1][prevIndex] != cellIndex))
								{
									prevIndex = cellIndex2Idx[1][prevIndex];
								}

								cellIndex2Idx[1][prevIndex] = cellIndex2Idx[1][cellIndex];

								if (cell2Info[1][slotIndex] == cellIndex)
								{
									cell2Info[1][slotIndex] = prevIndex;
								}
							}

							cells[1][scanX][scanY] = 0;
							cells[2][scanX][scanY] = 0;
							cellIndex2Colour[0][cellIndex] = -1;
							cellIndex2Idx[0][cellIndex] = -1;
							cellIndex2Idx[1][cellIndex] = -1;
						}
					}
				}

				// the new top row loses its link flag
				int topRowY = scanHighY + 1;

				// topRowY is the first row still kept (row 0 when nothing was cleared). Its cells
				// lose bit 8 because the row above them is gone.
				for (int scanX = 0; scanX <= 6; scanX++)
				{
					if (cells[1][scanX][topRowY] != 0)
					{
						int cellDepth = cells[2][scanX][topRowY];

						if ((cellDepth & 8) != 0)
						{
							cells[2][scanX][topRowY] = cellDepth & ~8;
						}
					}
				}
			}

			// Once the compared counter (myState[53] in mode 2, else myState[57]) reaches the
			// threshold, the bonus is dropped once. Mode 2 then takes the next threshold from
			// bonusTable; -1 disables further drops.
			if (myState[43] > 0)
			{
				if (myState[65] == 2)
				{
					// dropped && !cleared is what lets block breaks call spawnShot(…, 1).
					if ((myState[53] >= myState[43]) && (!dropped))
					{
						dropped = true;
						cleared = false;

						if (myState[46] < bonusTable.length)
						{
							myState[43] = bonusTable[myState[46]];
							myState[46]++;
						}
						else
						{
							myState[43] = -1;
						}
					}
				}
				else if ((myState[57] >= myState[43]) && (!dropped))
				{
					dropped = true;
					cleared = false;
					myState[43] = -1;
				}
			}

			int screenCheckLowX = 0;
			int screenCheckHighX = 6;
			int screenFloorY = myState[18] - 16;
			if (screenFloorY < 0) screenFloorY = 0;

			// shaking blocks start to fall, falling blocks move down one cell
			for (int scanY = myState[17]; scanY >= screenFloorY; scanY--)
			{
				// Rows are visited from the bottom (myState[17]) upward. A block moved into row
				// y+1 lands in a row already scanned and cannot fall twice in one update.
				for (int scanX = screenCheckLowX; scanX <= screenCheckHighX; scanX++)
				{
					if (cells[1][scanX][scanY] != 0)
					{
						int cellIndex = (scanY * 7) + scanX;
						int slotIndex = cellIndex2Idx[0][cellIndex];

						if (firstRow > slotIndex)
							firstRow = slotIndex;
						if (cursor < slotIndex)
							cursor = slotIndex;

						if ((cells[2][scanX][scanY] & 0x80) != 0)
						{
							itemsActive = true;

							// A shaking cell (0x80) starts falling (0x40) after myState[19] ticks.
							// Its low nibble is kept, its timestamp restarts and its slot becomes
							// -3.
							if ((myState[73] - cellIndex2Colour[0][cellIndex]) >= myState[19])
							{
								cells[2][scanX][scanY] &= 0xf;
								cells[2][scanX][scanY] |= 0x40;
								cellIndex2Colour[0][cellIndex] = myState[73];
								cell2Info[2][slotIndex] = -3;
								groupsChanged = true;
							}
						}
						else if ((cells[2][scanX][scanY] & 0x40) != 0)
						{
							itemsActive = true;

							// Distance fallen is elapsed ticks times myState[20] / 10, and the
							// block drops a whole cell once that reaches 27. Example: myState[20]
							// = 45 needs 6 ticks, since 6 * 45 / 10 = 27.
							if (((myState[73] - cellIndex2Colour[0][cellIndex]) * myState[20] / 10) >= 27)
							{
								int newScanX = scanX;
								int newScanY = scanY + 1;

								// A block only moves into an empty cell inside the 7×100 grid.
								if ((0 <= newScanX) && (newScanX < 7) && (0 <= newScanY) && (newScanY < 100) &&
										(cells[1][newScanX][newScanY] == 0))
								{
									int newCellIndex = (newScanY * 7) + newScanX;

									cells[1][newScanX][newScanY] = cells[1][scanX][scanY];
									cells[2][newScanX][newScanY] = cells[2][scanX][scanY];
									cellIndex2Colour[0][newCellIndex] = myState[73];

									cells[1][scanX][scanY] = 0;
									cells[2][scanX][scanY] = 0;
									cellIndex2Colour[0][cellIndex] = -1;

									// Groups that fell also get their first and last cell shifted
									// by 7 at the -8 step below.
									if (cellIndex2Idx[1][cellIndex] != -1)
									{
										// The whole group falls together and rows are visited
										// bottom-up, so the next cell has already moved one row
										// down as well. Its index therefore grows by 7, one row.
										// Example: next cell 73 (x 3, y 10) becomes 80.
										cellIndex2Idx[1][newCellIndex] = cellIndex2Idx[1][cellIndex] + 7;
										cellIndex2Idx[1][cellIndex] = -1;
									}

									cellIndex2Idx[0][newCellIndex] = slotIndex;
									cellIndex2Idx[0][cellIndex] = -1;
									// -8 marks a slot whose cells fell this update, so its first
									// and last cell indices are shifted by one row.
									cell2Info[2][slotIndex] = -8;

									if (stupidLowRow < slotIndex)
										stupidLowRow = slotIndex;

									blocksUpdated = true;
								}
							}
						}
					}
				}
			}

			// The slot range also covers groups that are breaking, so they are processed even when
			// out of view.
			if (firstRow > minIndex)
				firstRow = minIndex;
			if (cursor < maxIndex)
				cursor = maxIndex;

			int highYRow = firstRow;
			int lowYRow = cursor;

			// groups that fell one cell move their first and last cell with them
			if (blocksUpdated)
			{
				for (int gemIndex = highYRow; gemIndex <= lowYRow; gemIndex++)
				{
					if (cell2Info[2][gemIndex] == -8)
					{
						cell2Info[0][gemIndex] += 7;
						cell2Info[1][gemIndex] += 7;
					}
				}
			}

			// if blocks fell, figure out new groups then break the big ones
			if (blocksUpdated)
			{
				int gemIndex;
				mergeGroups(highYRow, lowYRow);

				for (gemIndex = highYRow; gemIndex <= lowYRow; gemIndex++)
				{
					// Groups left in states -5, -6 or -7 after merging are counted, and those with
					// 4 or more cells are flagged 0x20 and queued as -20 in the breaking range.
					if ((cell2Info[2][gemIndex] == -5) || (cell2Info[2][gemIndex] == -6) ||
							(cell2Info[2][gemIndex] == -7))
					{
						int rowCount = 0;
						int currentCell;

						for (currentCell = cell2Info[0][gemIndex]; currentCell != -1; currentCell = cellIndex2Idx[1][currentCell])
						{
							rowCount++;
						}

						if (rowCount >= 4)
						{
							int rowFirstCell = gemIndex;

							for (currentCell = cell2Info[0][rowFirstCell]; currentCell != -1; currentCell = cellIndex2Idx[1][currentCell])
							{
								int cellX = currentCell % 7;
								int cellY = currentCell / 7;

								cells[2][cellX][cellY] &= 0xf;
								cells[2][cellX][cellY] |= 0x20;
								cellIndex2Colour[0][currentCell] = myState[73];
							}

							cell2Info[2][rowFirstCell] = -20;
							if (minIndex > rowFirstCell)
								minIndex = rowFirstCell;
							if (maxIndex < rowFirstCell)
								maxIndex = rowFirstCell;

							audio.play(4, true);
						}
					}
				}
				groupsChanged = true;
			}

			// move
			int currentX = myState[22];
			int currentY = myState[23];

			int oldTopCellX = myState[22] / 27;
			int oldTopCellY;
			if (myState[23] < 0)
			{
				oldTopCellY = myState[23] / 27 - 1;
			}
			else
			{
				oldTopCellY = myState[23] / 27;
			}

			if (myState[30] == 0)
			{
				if (myState[31] != 1)
				{
					myState[31] = 0;
				}

				if (myState[37] > 0)
				{
					wantShoot = true;
				}

				// if both left & right are down, release both
				if ((downLeftTime > 0L) && (downRightTime > 0L))
				{
					downLeftTime = -1L;
					frameCounter = -1L;
					downRightTime = -1L;
					rightReleaseTime = -1L;
				}

				if ((myState[69] & 0x40) != 0)
				{
					if (myState[24] != 1)
					{
						myState[24] = 1;
						myState[32] = -1;
						myState[33] = -1;
					}
				}
				// a short press only turns, a long press starts moving
				else if (downLeftTime > 0L)
				{
					// A tap of 100 ms or less while facing another way only turns. A longer hold
					// starts walking (state 3).
					if (frameCounter > 0L)
					{
						if (((frameCounter - downLeftTime) <= 100L) && (myState[24] != 0))
						{
							myState[24] = 0;
							myState[32] = -1;
							myState[33] = -1;
						}
						else
						{
							myState[24] = 0;
							myState[30] = 3;
							myState[31] = 3;
						}

						downLeftTime = -1L;
						frameCounter = -1L;
					}
					else if ((System.currentTimeMillis() - downLeftTime) > 100L)
					{
						myState[24] = 0;
						myState[30] = 3;
						myState[31] = 3;
						frameCounter = -2L;
					}
				}
				else if (downRightTime > 0L)
				{
					if (rightReleaseTime > 0L)
					{
						if (((rightReleaseTime - downRightTime) <= 100L) && (myState[24] != 2))
						{
							myState[24] = 2;
							myState[32] = -1;
							myState[33] = -1;
						}
						else
						{
							myState[24] = 2;
							myState[30] = 3;
							myState[31] = 3;
						}

						downRightTime = -1L;
						rightReleaseTime = -1L;
					}
					else if ((System.currentTimeMillis() - downRightTime) > 100L)
					{
						myState[24] = 2;
						myState[30] = 3;
						myState[31] = 3;
						rightReleaseTime = -2L;
					}
				}
				else if (((myState[69] & 2) != 0) && (myState[24] != 3))
				{
					myState[24] = 3;
					myState[32] = -1;
					myState[33] = -1;
				}

				// None of the direction bits used above (0x02, 0x04, 0x20, 0x40) is held.
				if ((myState[69] & 0x66) == 0)
				{
					myState[33] = -1;
				}
			}

			if (myState[30] == 3)
			{
				int keyDown = myState[69] & 0x24;

				if ((myState[69] & 0x40) == 0)
				{
					if (keyDown != 0)
					{
						if ((keyDown == 4) && (myState[24] != 0))
						{
							myState[24] = 0;
							myState[33] = -1;
						}

						if ((keyDown == 32) && (myState[24] != 2))
						{
							myState[24] = 2;
							myState[33] = -1;
						}
					}
					else if ((myState[69] & 2) != 0)
					{
					}
				}

				// see if there is something to walk on in the direction we wish to travel
				int checkX = currentX - (dirOffsets[myState[24]][0] * 12);
				int checkY = currentY - (dirOffsets[myState[24]][1] * 12);
				int checkCellX = checkX / 27;
				int checkCellY;

				if (checkY < 0)
				{
					checkCellY = checkY / 27 - 1;
				}
				else
				{
					checkCellY = checkY / 27;
				}

				// Facing 0 moves left, 1 down, 2 right, 3 up.
				switch (myState[24])
				{
					case 0:
						// Taking the difference of the two rounded totals keeps fractional steps
						// from being lost. Example: myState[25] = 15 over ticks 3→4→5 gives 6-4 =
						// 2, then 7-6 = 1, so 1.5 units per tick on average.
						currentX -= (((myState[73] * myState[25]) / 10) - ((myState[74] * myState[25]) / 10));
						break;
					case 1:
						currentY += (myState[26] / 10);
						break;
					case 2:
						currentX += (((myState[73] * myState[25]) / 10) - ((myState[74] * myState[25]) / 10));
						break;
					case 3:
						currentY -= (myState[26] / 10);
						break;
					default:
						break;
				}
				didMove = true;
				myState[33] = myState[73];

				// min/max left/right
				if (currentX <= myState[27])
				{
					currentX = myState[27];
					myState[30] = 0;
					myState[31] = 0;
					myState[33] = -1;
				}

				if (currentX >= myState[28])
				{
					currentX = myState[28];
					myState[30] = 0;
					myState[31] = 0;
					myState[33] = -1;
				}

				int newCheckX = currentX - (dirOffsets[myState[24]][0] * 12);
				int newCheckY = currentY - (dirOffsets[myState[24]][1] * 12);
				int newCheckCellX = newCheckX / 27;
				int newCheckCellY;

				if (newCheckY < 0)
				{
					newCheckCellY = newCheckY / 27 - 1;
				}
				else
				{
					newCheckCellY = newCheckY / 27;
				}

				// crossed into another cell
				if (newCheckCellX != checkCellX)
				{
					myState[30] = 0;
					myState[33] = -1;
				}

				if (newCheckCellY != checkCellY)
				{
					// Snaps y to the row being entered. Example: checkCellY 3 with step 0 gives
					// 4*27 - 13 = 95.
					currentY = (checkCellY + dirOffsets[myState[24]][1] + 1) * 27 - 13;

					myState[30] = 0;
					myState[31] = 0;
					myState[33] = -1;
				}

				myState[22] = currentX;
				myState[23] = currentY;
			}

			if (didMove)
			{
				// Finds the far edge of the player's cell in the facing direction. A step of +1
				// adds 13, a step of -1 subtracts 14 (-13 plus (-2)/2), and 0 adds nothing.
				int newCenterX = currentX + ((dirOffsets[myState[24]][0] * 27) / 2) +
						((dirOffsets[myState[24]][0] - 1) / 2);
				int newCenterY = currentY + ((dirOffsets[myState[24]][1] * 27) / 2)
						+ ((dirOffsets[myState[24]][1] - 1) / 2);

				int newCenterCellX = newCenterX / 27;
				int newCenterCellY;

				if (newCenterY < 0)
				{
					newCenterCellY = newCenterY / 27 - 1;
				}
				else
				{
					newCenterCellY = newCenterY / 27;
				}

				int topLeftCellX = currentX / 27;
				int topLeftCellY;

				if (currentY < 0)
				{
					topLeftCellY = currentY / 27 - 1;
				}
				else
				{
					topLeftCellY = currentY / 27;
				}

				int rayCellX = oldTopCellX;
				int rayCellY = oldTopCellY;
				switch (myState[24])
				{
					// walk along the path of travel finding the last cell we can reach
					case 0:
						// Walks cell by cell toward the new edge and stops before a walkable cell
						// or beneath a falling block. Type-7 cells along the way are passed to
						// placeBlock.
						rayCellX--;

						for (; rayCellX >= newCenterCellX; rayCellX--)
						{
							// stop at a solid cell or below a falling block
							if ((0 <= rayCellX) && (rayCellX < 7) && (0 <= rayCellY) && (rayCellY < 100) &&
									(isWalkable(rayCellX, rayCellY) || (0 < rayCellY) &&
											(cells[1][rayCellX][rayCellY - 1] != 0) &&
											((cells[1][rayCellX][rayCellY - 1] & 0xf) != 7) &&
											((cells[2][rayCellX][rayCellY - 1] & 0x40) != 0)))
							{
								rayCellX++;
								currentX = rayCellX * 27 + 13;
								break;
							}

							if (rayCellX >= topLeftCellX)
							{
								if ((0 <= rayCellX) && (rayCellX < 7) && (0 <= rayCellY + 1) && (rayCellY + 1 < 100) &&
										!isClear(rayCellX, rayCellY + 1))
								{
									// Stops at the last unit of the cell, (rayCellX+1)*27 - 1,
									// when the floor ahead is not clear.
									currentX = (rayCellX + 1) * 27 - 1;
									break;
								}

								if ((0 <= rayCellX) && (rayCellX < 7) && (0 <= rayCellY) && (rayCellY < 100) &&
										((cells[1][rayCellX][rayCellY] & 0xf) == 7) && placeBlock(rayCellX, rayCellY))
								{
									itemsRemoved = true;
								}
							}
						}

						myState[33] = myState[73];

						// Blocked without moving a whole cell: check whether the player can climb
						// instead.
						if (oldTopCellX == rayCellX)
						{
							myState[30] = 0;
							myState[31] = 0;
							myState[33] = -1;

							// A blocked cell directly above, or a missing neighbour column, means
							// no climb.
							if ((oldTopCellY != 0) && ((0 > oldTopCellX) || (oldTopCellX >= 7) ||
									(0 > oldTopCellY - 1) || (oldTopCellY - 1 >= 100) ||
									(0 > oldTopCellX - 1) || (oldTopCellX - 1 >= 7) ||
									(cells[1][oldTopCellX][oldTopCellY - 1] != 0) &&
											((cells[1][oldTopCellX][oldTopCellY - 1] & 0xf) != 7)))
							{
								myState[32] = -1;
								break;
							}

							// With the diagonal above blocked, only myState[12] == 2 can climb
							// (state 11). It needs the two rows above clear and waits more than 3
							// ticks.
							if ((oldTopCellY != 0) && (cells[1][oldTopCellX - 1][oldTopCellY - 1] != 0) &&
									((cells[1][oldTopCellX - 1][oldTopCellY - 1] & 0xf) != 7))
							{
								if ((myState[12] == 2) && ((oldTopCellY == 1) || (0 <= oldTopCellY - 2) &&
										((cells[1][oldTopCellX][oldTopCellY - 2] == 0) ||
												((cells[1][oldTopCellX][oldTopCellY - 2] & 0xf) == 7)) &&
										((cells[1][oldTopCellX - 1][oldTopCellY - 2] == 0) ||
												((cells[1][oldTopCellX - 1][oldTopCellY - 2] & 0xf) == 7))))
								{
									myState[31] = 4;

									if (myState[32] == -1)
									{
										myState[32] = myState[73];
										break;
									}

									if ((myState[73] - myState[32]) > 3)
									{
										myState[30] = 11;
										myState[31] = 3;
										myState[32] = myState[73];
									}
								}
								break;
							}

							// start a countdown before climbing
							myState[31] = 4;

							// myState[32] = -1 means no countdown is running. The first blocked
							// tick records the time, and a climb (state 5) starts after more than
							// 2 ticks.
							if (myState[32] == -1)
							{
								myState[32] = myState[73];
								break;
							}

							if ((myState[73] - myState[32]) > 2)
							{
								myState[30] = 5;
								myState[31] = 3;
								myState[32] = myState[73];
							}
							break;
						}

						myState[32] = -1;
						break;
					case 1:
						rayCellY++;

						for (; rayCellY <= newCenterCellY; rayCellY++)
						{
							if ((0 <= rayCellX) && (rayCellX < 7) && (0 <= rayCellY) && (rayCellY < 100) &&
									isWalkable(rayCellX, rayCellY))
							{
								rayCellY--;
								currentY = (rayCellY + 1) * 27 - 13;
								break;
							}
						}

						myState[33] = myState[73];

						if (oldTopCellY == rayCellY)
						{
							myState[30] = 0;
							myState[31] = 0;
							myState[33] = -1;
						}
						break;
					case 2:
						rayCellX++;

						for (; rayCellX <= newCenterCellX; rayCellX++)
						{
							// stop at a solid cell or below a falling block
							if ((0 <= rayCellX) && (rayCellX < 7) && (0 <= rayCellY) && (rayCellY < 100) &&
									(isWalkable(rayCellX, rayCellY) || (0 < rayCellY) &&
											(cells[1][rayCellX][rayCellY - 1] != 0) &&
											((cells[1][rayCellX][rayCellY - 1] & 0xf) != 7) &&
											((cells[2][rayCellX][rayCellY - 1] & 0x40) != 0)))
							{
								rayCellX--;
								currentX = (rayCellX + 1) * 27 - 13;
								break;
							}

							if (rayCellX <= topLeftCellX)
							{
								if ((0 <= rayCellX) && (rayCellX < 7) && (0 <= rayCellY + 1) && (rayCellY + 1 < 100) &&
										!isClear(rayCellX, rayCellY + 1))
								{
									currentX = (rayCellX - 1 + 1) * 27 + 1;
									break;
								}

								if ((0 <= rayCellX) && (rayCellX < 7) && (0 <= rayCellY) && (rayCellY < 100) &&
										((cells[1][rayCellX][rayCellY] & 0xf) == 7) && placeBlock(rayCellX, rayCellY))
								{
									itemsRemoved = true;
								}
							}
						}

						myState[33] = myState[73];

						if (oldTopCellX == rayCellX)
						{
							myState[30] = 0;
							myState[31] = 0;
							myState[33] = -1;

							if ((oldTopCellY != 0) && ((0 > oldTopCellX) || (oldTopCellX >= 7) ||
									(0 > oldTopCellY - 1) || (oldTopCellY - 1 >= 100) ||
									(0 > oldTopCellX + 1) || (oldTopCellX + 1 >= 7) ||
									(cells[1][oldTopCellX][oldTopCellY - 1] != 0) &&
											((cells[1][oldTopCellX][oldTopCellY - 1] & 0xf) != 7)))
							{
								myState[32] = -1;
								break;
							}

							if ((oldTopCellY != 0) && (cells[1][oldTopCellX + 1][oldTopCellY - 1] != 0) &&
									((cells[1][oldTopCellX + 1][oldTopCellY - 1] & 0xf) != 7))
							{
								if ((myState[12] == 2) && ((oldTopCellY == 1) || (0 <= oldTopCellY - 2) &&
										((cells[1][oldTopCellX][oldTopCellY - 2] == 0) ||
												((cells[1][oldTopCellX][oldTopCellY - 2] & 0xf) == 7)) &&
										((cells[1][oldTopCellX + 1][oldTopCellY - 2] == 0) ||
												((cells[1][oldTopCellX + 1][oldTopCellY - 2] & 0xf) == 7))))
								{
									myState[31] = 4;

									if (myState[32] == -1)
									{
										myState[32] = myState[73];
										break;
									}

									if ((myState[73] - myState[32]) > 3)
									{
										myState[30] = 11;
										myState[31] = 3;
										myState[32] = myState[73];
									}
								}
								break;
							}

							// start a countdown before climbing
							myState[31] = 4;

							if (myState[32] == -1)
							{
								myState[32] = myState[73];
								break;
							}

							if ((myState[73] - myState[32]) > 2)
							{
								myState[30] = 5;
								myState[31] = 3;
								myState[32] = myState[73];
							}
							break;
						}

						myState[32] = -1;
						break;
					case 3:
						rayCellY--;

						for (; rayCellY >= newCenterCellY; rayCellY--)
						{
							if ((0 <= rayCellX) && (rayCellX < 7) && (0 <= rayCellY) && (rayCellY < 100) &&
									isWalkable(rayCellX, rayCellY))
							{
								rayCellY++;
								currentY = rayCellY * 27 + 13;
								break;
							}
						}

						myState[33] = myState[73];

						if (oldTopCellY == rayCellY)
						{
							myState[30] = 0;
							myState[31] = 0;
							myState[33] = -1;
						}
						break;
					default:
						break;
				}

				myState[22] = currentX;
				myState[23] = currentY;
			}
			else if (myState[31] == 4)
			{
				myState[31] = 0;
			}

			// fall
			if (myState[30] == 2)
			{
				if ((myState[69] & 0x40) != 0)
				{
					myState[24] = 1;
				}

				currentY += (myState[29] / 10);

				int fallCellX = currentX / 27;
				int fallTopCellY;
				int topY = currentY - 13;

				if (topY < 0)
				{
					fallTopCellY = topY / 27 - 1;
				}
				else
				{
					fallTopCellY = topY / 27;
				}

				int fallBottomCellY;
				if (currentY < 0)
				{
					fallBottomCellY = currentY / 27 - 1;
				}
				else
				{
					fallBottomCellY = currentY / 27;
				}

				int transitionCellX = fallCellX;

				// Every row crossed since the last frame is tested, so a fast fall cannot skip
				// over a floor cell.
				for (int transitionCellY = oldTopCellY + 1; transitionCellY <= (fallTopCellY + 1);
				     transitionCellY++)
				{
					if ((0 <= transitionCellX) && (transitionCellX < 7) &&
							(0 <= transitionCellY) && (transitionCellY < 100))
					{
						if (isWalkable(transitionCellX, transitionCellY))
						{
							// landed
							if ((myState[31] == 2) || (myState[31] == 1) || (myState[31] == 3))
							{
								myState[31] = 0;
							}

							myState[30] = myState[31];
							if ((myState[31] != 6) && (myState[31] != 7))
							{
								myState[33] = -1;
							}
							myState[32] = -1;
							// Puts the player in the row just above the walkable cell t, at t*27 -
							// 13. Example: t = 5 gives 122.
							currentY = (transitionCellY - 1 + 1) * 27 - 13;

							if (myState[63] <= 0)
							{
								myState[63] = myState[73];
							}
							audio.cue(5);
							break;
						}

						// The fall sound plays only on the tick that is exactly 7 after the fall
						// began (myState[32]).
						if (myState[73] - myState[32] == 7)
						{
							audio.play(5, true);
						}
					}

					if ((transitionCellY <= fallBottomCellY) &&
							(0 <= transitionCellX) && (transitionCellX < 7) &&
							(0 <= transitionCellY) && (transitionCellY < 100) &&
							((cells[1][transitionCellX][transitionCellY] & 0xf) == 7) &&
							placeBlock(transitionCellX, transitionCellY))
					{
						itemsRemoved = true;
					}
				}

				int botY = currentY + 13 - 1;
				int botCellY;

				if (botY < 0)
				{
					botCellY = botY / 27 - 1;
				}
				else
				{
					botCellY = botY / 27;
				}

				// slide away from solid cells on either side
				int leftCellX = (myState[22] - 13) / 27;

				// Side checks use myState[22], the x before this fall step, with 13 units to each
				// side. A walkable cell beside the player's lower edge pushes them back toward
				// their own column, but never past that column's edge.
				if ((0 <= leftCellX) && (leftCellX < 7) && (0 <= botCellY) && (botCellY < 100) &&
						isWalkable(leftCellX, botCellY))
				{
					currentX += (((myState[73] * myState[25]) / 10) - ((myState[74] * myState[25]) / 10));

					if (currentX > ((leftCellX + 1) * 27) + 13)
					{
						currentX = ((leftCellX + 1) * 27) + 13;
					}
				}

				int rightCellX = (myState[22] + 13) / 27;

				if ((0 <= rightCellX) && (rightCellX < 7) && (0 <= botCellY) && (botCellY < 100) &&
						isWalkable(rightCellX, botCellY))
				{
					currentX -= (((myState[73] * myState[25]) / 10) - ((myState[74] * myState[25]) / 10));

					if (currentX < ((rightCellX - 1 + 1) * 27) - 13)
					{
						currentX = ((rightCellX - 1 + 1) * 27) - 13;
					}
				}

				if (currentX < myState[27])
				{
					currentX = myState[27];
				}

				if (currentX > myState[28])
				{
					currentX = myState[28];
				}

				myState[22] = currentX;
				myState[23] = currentY;
			}

			// climb
			if ((myState[30] == 5) || (myState[30] == 11))
			{
				int oldBottomY = currentY + 13 - 1;
				int oldBottomCellY;

				if (oldBottomY < 0)
				{
					oldBottomCellY = oldBottomY / 27 - 1;
				}
				else
				{
					oldBottomCellY = oldBottomY / 27;
				}

				int digCellX = currentX / 27;

				// The first tick of a climb (time equal to its start) moves 0. Later ticks move
				// 2*myState[26]/10 up, and plain climbs (state 5) also move half that sideways.
				int targetMoveY = (myState[73] == myState[32]) ? 0 : (myState[26] * 2) / 10;

				int newTopY = currentY - targetMoveY;

				if (myState[30] != 11)
				{
					int sideMove = targetMoveY / 2;

					if (myState[24] == 0)
					{
						currentX -= sideMove;
					}
					else if (myState[24] == 2)
					{
						currentX += sideMove;
					}
				}

				if (currentX < myState[27])
				{
					currentX = myState[27];
				}

				if (currentX > myState[28])
				{
					currentX = myState[28];
				}

				int newBottomY = newTopY + 13 - 1;
				int newBottomCellY;

				if (newBottomY < 0)
				{
					newBottomCellY = newBottomY / 27 - 1;
				}
				else
				{
					newBottomCellY = newBottomY / 27;
				}

				int newBottomCellX = currentX / 27;

				// State 11 only lifts; after its first row change it becomes an ordinary climb
				// (5). A climb that changes row snaps to that row and ends. If x is still in the
				// start column, it is pushed 14 units past the centre, to digCellX*27 - 1 or
				// (digCellX+1)*27, into the neighbouring column.
				if (oldBottomCellY != newBottomCellY)
				{
					if (myState[30] == 11)
					{
						myState[30] = 5;
					}
					else
					{
						newTopY = (newBottomCellY + 1) * 27 - 13;

						if (digCellX == newBottomCellX)
						{
							if (myState[24] == 0)
							{
								currentX = digCellX * 27 + 13 - 13 - 1;
							}
							else if (myState[24] == 2)
							{
								currentX = digCellX * 27 + 13 + 13 + 1;
							}
						}

						myState[30] = 0;
						myState[31] = 0;
						myState[33] = -1;
						myState[32] = -1;
					}
				}

				myState[22] = currentX;
				myState[23] = newTopY;

				if (myState[32] != -1)
				{
					myState[32] = myState[73];
				}
			}

			int curCellX = myState[22] / 27;
			int curCellY;

			if (myState[23] < 0)
			{
				curCellY = myState[23] / 27 - 1;
			}
			else
			{
				curCellY = myState[23] / 27;
			}

			// The player's own cell, if type 7, is passed to placeBlock.
			if ((0 <= curCellX) && (curCellX < 7) && (0 <= curCellY) && (curCellY < 100) &&
					((cells[1][curCellX][curCellY] & 0xf) == 7) && placeBlock(curCellX, curCellY))
			{
				itemsRemoved = true;
			}

			if (wantShoot)
			{
				myState[31] = 1;
				myState[34] = myState[73];
				int gemCellX = myState[22] / 27;
				int gemCellY;
				if (myState[23] < 0)
				{
					gemCellY = myState[23] / 27 - 1;
				}
				else
				{
					gemCellY = myState[23] / 27;
				}

				int targetCellX = gemCellX + dirOffsets[myState[24]][0];
				int targetCellY = gemCellY + dirOffsets[myState[24]][1];

				if ((0 <= targetCellX) && (targetCellX < 7) && (0 <= targetCellY) && (targetCellY < 100))
				{
					// Only a solid, non-type-7 cell with no breaking or falling flags (0x70) can
					// be hit.
					if ((cells[1][targetCellX][targetCellY] != 0) &&
							((cells[1][targetCellX][targetCellY] & 0xf) != 7) &&
							((cells[2][targetCellX][targetCellY] & 0x70) == 0))
					{
						if ((cells[1][targetCellX][targetCellY] & 0xf) == 9)
						{
							// hard blocks crack a few times before they break
							int crackState = (cells[1][targetCellX][targetCellY] & 0x70) >> 4;

							// Crack level is bits 0x70 of the type (0..7). A stored charge in
							// myState[37] is added all at once and spent, otherwise it rises by 1.
							// Past 4 the block breaks. Example: level 3 plus charge 2 gives 5,
							// which breaks it.
							if (myState[37] > 0)
							{
								crackState += myState[37];
								myState[37] = 0;
							}
							else
							{
								crackState++;
							}

							if (crackState <= 4)
							{
								cells[1][targetCellX][targetCellY] = (cells[1][targetCellX][targetCellY] & ~0x70) |
										(crackState << 4);
								audio.play(3, true);
							}
							else
							{
								if (myState[42] > 20)
								{
									spawnShot(targetCellX, targetCellY, 0);
								}

								if (dropped && !cleared)
								{
									spawnShot(targetCellX, targetCellY, 1);
								}

								int singleCellIndex = (targetCellY * 7) + targetCellX;

								cells[2][targetCellX][targetCellY] &= 0xf;
								cells[2][targetCellX][targetCellY] |= 0x10;
								// The timestamp is set 4 ticks back so the 4-tick removal delay
								// further down is already met. The hard block is removed in this
								// same update. For myState[12] == 4 at 1198 only 2 ticks remain.
								cellIndex2Colour[0][singleCellIndex] = myState[73] - 4;
								int rowFirstCell = regroupCell(cellIndex2Idx[0][singleCellIndex], singleCellIndex);
								cell2Info[2][rowFirstCell] = -10;
								if (minIndex > rowFirstCell)
									minIndex = rowFirstCell;
								if (maxIndex < rowFirstCell)
									maxIndex = rowFirstCell;
								groupsBroken = true;
								groupsChanged = true;
								myState[57] += 10;
								myState[54] -= 20;
								if (myState[54] < 0)
								{
									myState[54] = 0;
								}
								myState[41] = myState[73];
								audio.play(7, true);
							}
						}
						else
						{
							myState[37] = 0;

							if (myState[42] > 20)
							{
								spawnShot(targetCellX, targetCellY, 0);
							}

							if (dropped && !cleared)
							{
								spawnShot(targetCellX, targetCellY, 1);
							}

							// An ordinary block breaks its whole group, scoring 10 per cell.
							int targetIndex = cellIndex2Idx[0][(targetCellY * 7) + targetCellX];

							for (int currentCell = cell2Info[0][targetIndex]; currentCell != -1;
							     currentCell = cellIndex2Idx[1][currentCell])
							{
								int cellX = currentCell % 7;
								int cellY = currentCell / 7;

								cells[2][cellX][cellY] &= 0xf;
								cells[2][cellX][cellY] |= 0x10;
								cellIndex2Colour[0][currentCell] = myState[12] == 4 ? myState[73] - 2 : myState[73];

								myState[57] += 10;
							}

							cell2Info[2][targetIndex] = -10;
							if (minIndex > targetIndex)
								minIndex = targetIndex;
							if (maxIndex < targetIndex)
								maxIndex = targetIndex;

							// The break sound is skipped for rows 93 and below.
							if (targetCellY < 93)
							{
								audio.play(0, true);
							}
						}
					}
					else
					{
						myState[37] = 0;
					}
				}
				else
				{
					myState[37] = 0;
				}
			}

			// plants on the visible rows may burst at random
			int rowShiftY;
			int rowShiftY2;

			// rowShiftY is the first row touched by myState[21]. rowShiftY2 is that row's offset
			// (0..-26), and the loop runs while it is at most 189. Example: myState[21] = 100
			// gives row 3 at -19, so rows 3..10 are checked.
			if (myState[21] < 0)
			{
				rowShiftY = myState[21] / 27 - 1;
				rowShiftY2 = -(myState[21] % 27) - 27;
			}
			else
			{
				rowShiftY = myState[21] / 27;
				rowShiftY2 = -(myState[21] % 27);
			}

			for (; rowShiftY2 <= 189; rowShiftY2 += 27)
			{
				if ((0 <= rowShiftY) && (rowShiftY < 100))
				{
					for (int scanX = 0; scanX < 7; scanX++)
					{
						if ((cells[1][scanX][rowShiftY] & 0xf) == 6)
						{
							int cellIndex = (rowShiftY * 7) + scanX;

							// Fires only on ticks that cross a multiple of myState[79], which must
							// be nonzero. Each plant then has a myState[78] percent chance, and
							// only plants not already breaking (bits 0x70 clear) can burst.
							if (((myState[74] / myState[79]) < (myState[73] / myState[79])) &&
									(Math.abs(random.nextInt()) % 100 < myState[78]) &&
									(0 == (cells[2][scanX][rowShiftY] & 0x70)))
							{
								cells[2][scanX][rowShiftY] &= 0xf;
								cells[2][scanX][rowShiftY] |= 0x10;
								cellIndex2Colour[0][cellIndex] = myState[73];
								int rowFirstCell = cellIndex2Idx[0][cellIndex];
								cell2Info[2][rowFirstCell] = -20;
								if (minIndex > rowFirstCell)
									minIndex = rowFirstCell;
								if (maxIndex < rowFirstCell)
									maxIndex = rowFirstCell;
								groupsBroken = true;
								groupsChanged = true;
								audio.play(10, true);
							}
						}
					}
				}

				rowShiftY++;
			}

			// remove breaking groups once their delay has passed
			for (int i = minIndex; i <= maxIndex; i++)
			{
				// Only slots marked -10 or -20 are handled, and they wait until 4 ticks have
				// passed since the first cell's timestamp. 0x10 removals become -11. 0x20 removals
				// become -21; these score 30 per cell and count type-9 cells in myState[42], which
				// gates spawnShot(…, 0) once above 20.
				if ((cell2Info[2][i] == -10) || (cell2Info[2][i] == -20))
				{
					itemsActive = true;
					int firstCell = cell2Info[0][i];

					if (firstCell != -1)
					{
						int firstCellX = firstCell % 7;
						int firstCellY = firstCell / 7;

						if ((cells[2][firstCellX][firstCellY] & 0x30) != 0)
						{
							int newType;
							int simpleCount;
							if ((cells[2][firstCellX][firstCellY] & 0x10) != 0)
							{
								newType = -11;
								simpleCount = 4;
							}
							else
							{
								newType = -21;
								simpleCount = 4;
							}

							if (myState[73] - cellIndex2Colour[0][firstCell] >= simpleCount)
							{
								for (int currentCell = cell2Info[0][i]; currentCell != -1;
								     currentCell = cellIndex2Idx[1][currentCell])
								{
									int cellX = currentCell % 7;
									int cellY = currentCell / 7;

									if (newType == -21)
									{
										myState[57] += 30;

										if ((cells[1][cellX][cellY] & 0xf) == 9)
										{
											myState[42]++;
										}
									}

									cells[1][cellX][cellY] = 0;
									cells[2][cellX][cellY] = 0;
									cellIndex2Colour[0][currentCell] = -1;

									// The bottom scan row grows so that next update's fall scan
									// covers the rows emptied here.
									if (myState[17] < cellY)
									{
										myState[17] = cellY;
									}
								}
								cell2Info[2][i] = newType;
								itemsRemoved = true;
							}
						}
					}
				}
			}

			if ((myState[30] == 6) || (myState[30] == 7))
			{
				if (itemsActive)
				{
					// While anything is still shaking, falling or breaking, the timer is held at
					// most 11 ticks old. The 30-tick wait below therefore only runs out after
					// everything has settled.
					if ((myState[73] - myState[33]) > 10)
					{
						myState[33] = myState[73] - 11;
					}
				}
				else
				{
					if (myState[33] == -1)
					{
						myState[33] = myState[73];
					}

					if ((myState[73] - myState[33]) > 30)
					{
						if ((myState[12] == 3) && (myState[30] != 7))
						{
							if ((myState[73] - myState[33]) > 20)
							{
								myState[12] = 6;
								images[0] = loadImage(29 + myState[12]);

								// break the block the player stands in
								if (myState[23] >= 0)
								{
									int singleCellX = myState[22] / 27;
									int singleCellY = myState[23] / 27;
									if ((0 <= singleCellX) && (singleCellX < 7) && (singleCellY < 100) &&
											(cells[1][singleCellX][singleCellY] != 0))
									{
										cells[2][singleCellX][singleCellY] &= 0xf;
										cells[2][singleCellX][singleCellY] |= 0x10;
										int singleCellIndex = (singleCellY * 7) + singleCellX;
										cellIndex2Colour[0][singleCellIndex] = myState[73];
										int rowFirstCell = regroupCell(cellIndex2Idx[0][singleCellIndex],
												singleCellIndex);
										cell2Info[2][rowFirstCell] = -20;
										if (minIndex > rowFirstCell)
											minIndex = rowFirstCell;
										if (maxIndex < rowFirstCell)
											maxIndex = rowFirstCell;
										groupsBroken = true;
										groupsChanged = true;
									}
								}

								myState[30] = 9;
								myState[31] = 9;
								audio.play(9, true);
							}
						}
						else
						{
							myState[30] = 8;

							if (myState[56] > 0)
							{
								audio.play(8, true);

								// The area is marked only when there is no limit (myState[66] <=
								// 0) or the counter has not passed it.
								if ((myState[66] <= 0) || (myState[58] <= myState[66]))
								{
									int singleCellX = myState[22] / 27;
									int singleCellY;

									if (myState[23] < 0)
									{
										singleCellY = myState[23] / 27 - 1;
									}
									else
									{
										singleCellY = myState[23] / 27;
									}

									markArea(singleCellX, singleCellY);
									groupsBroken = true;
									groupsChanged = true;
								}
							}
							else
							{
								audio.play(13, true);
							}

							myState[33] = myState[72];
						}
					}
				}
			}

			// recalculate the range of group slots in view
			screenCheckLowX = 0;
			screenCheckHighX = 6;
			screenFloorY = myState[18] - 16;
			if (screenFloorY < 0)
				screenFloorY = 0;

			int screenCeilY = myState[17] + 1;
			if (screenCeilY > 99)
				screenCeilY = 99;

			// bottomRow - 1 and -1 mark an empty range before the rescan, and the lowest row
			// scanned is capped at 99.
			firstRow = bottomRow - 1;
			cursor = -1;

			for (int scanY = screenCeilY; scanY >= screenFloorY; scanY--)
			{
				for (int scanX = screenCheckLowX; scanX <= screenCheckHighX; scanX++)
				{
					if (cells[1][scanX][scanY] != 0)
					{
						int slotIndex = cellIndex2Idx[0][(scanY * 7) + scanX];

						if (firstRow > slotIndex)
							firstRow = slotIndex;
						if (cursor < slotIndex)
							cursor = slotIndex;
					}
				}
			}

			if (firstRow > minIndex)
				firstRow = minIndex;
			if (cursor < maxIndex)
				cursor = maxIndex;

			int rangeLow = firstRow;
			int rangeHigh = cursor;

			// removed groups free the groups resting on them
			if (itemsRemoved)
			{
				// Slots just emptied (-11/-21) wake the groups resting on them, skipping cells of
				// their own slot. Idle or resting groups (-1/-5) take -12/-22, and -4/-7 groups
				// take -22. The empty slot's cell links and its own first, last and state are then
				// reset to -1. minIndex/maxIndex are rebuilt to cover only slots still waiting to
				// break.
				int remItemLow = minIndex;
				int remItemHigh = maxIndex;
				minIndex = bottomRow - 1;
				maxIndex = -1;

				for (int slot = remItemLow; slot <= remItemHigh; slot++)
				{
					if ((cell2Info[2][slot] != -11) && (cell2Info[2][slot] != -21))
					{
						if ((cell2Info[2][slot] == -10) || (cell2Info[2][slot] == -20))
						{
							if (minIndex > slot)
								minIndex = slot;
							if (maxIndex < slot)
								maxIndex = slot;
						}
					}
					else
					{
						int checkType;
						if (cell2Info[2][slot] == -11)
						{
							checkType = -12;
						}
						else
						{
							checkType = -22;
						}

						for (int currentCell = cell2Info[0][slot]; currentCell != -1;
						     currentCell = cellIndex2Idx[1][currentCell])
						{
							int aboveX = currentCell % 7;
							int aboveY = currentCell / 7 - 1;

							if ((0 <= aboveX) && (aboveX < 7) && (0 <= aboveY) && (aboveY < 100))
							{
								int aboveSlot = cellIndex2Idx[0][(aboveY * 7) + aboveX];

								if ((rangeLow <= aboveSlot) && (aboveSlot <= rangeHigh) &&
										(cells[1][aboveX][aboveY] != 0) && (aboveSlot != cellIndex2Idx[0][currentCell]))
								{
									if ((cell2Info[2][aboveSlot] != -1) && (cell2Info[2][aboveSlot] != -5))
									{
										if ((cell2Info[2][aboveSlot] == -4) || (cell2Info[2][aboveSlot] == -7))
										{
											cell2Info[2][aboveSlot] = -22;
											groupsBroken = true;
											groupsChanged = true;
										}
									}
									else
									{
										cell2Info[2][aboveSlot] = checkType;
										groupsBroken = true;
										groupsChanged = true;
									}
								}
							}
						}

						int nextCell;
						for (int currentCell = cell2Info[0][slot]; currentCell != -1; currentCell = nextCell)
						{
							nextCell = cellIndex2Idx[1][currentCell];
							cellIndex2Idx[0][currentCell] = -1;
							cellIndex2Idx[1][currentCell] = -1;
						}

						cell2Info[0][slot] = -1;
						cell2Info[1][slot] = -1;
						cell2Info[2][slot] = -1;
					}
				}
			}

			// pass the loosened state on to the groups stacked above
			if (groupsBroken)
			{
				// Repeats top-down until nothing changes. Only -1/-5 neighbours are overwritten,
				// and each -12/-22 turns into -13/-23 after passing its state on, so the loop
				// ends.
				while (groupsBroken)
				{
					groupsBroken = false;

					for (int slot = rangeHigh; slot >= rangeLow; slot--)
					{
						if ((cell2Info[2][slot] == -12) || (cell2Info[2][slot] == -22))
						{
							for (int currentCell = cell2Info[0][slot]; currentCell != -1;
							     currentCell = cellIndex2Idx[1][currentCell])
							{
								int aboveX = currentCell % 7;
								int aboveY = currentCell / 7 - 1;

								if ((0 <= aboveX) && (aboveX < 7) && (0 <= aboveY) && (aboveY < 100))
								{
									int aboveSlot = cellIndex2Idx[0][(aboveY * 7) + aboveX];

									if ((rangeLow <= aboveSlot) && (aboveSlot <= rangeHigh) &&
											(cells[1][aboveX][aboveY] != 0) && (aboveSlot != cellIndex2Idx[0][currentCell]) &&
											((cell2Info[2][aboveSlot] == -1) || (cell2Info[2][aboveSlot] == -5)))
									{
										cell2Info[2][aboveSlot] = cell2Info[2][slot];
										groupsBroken = true;
									}
								}
							}

							if (cell2Info[2][slot] == -12)
							{
								cell2Info[2][slot] = -13;
							}
							else
							{
								cell2Info[2][slot] = -23;
							}
						}
					}
				}
			}

			// settle the group states against the groups below them
			if (groupsChanged)
			{
				// Repeats passes until no slot changes state. Each rule looks only at cells below
				// that belong to another slot, and a cell on row 99 counts as supported.
				boolean changed = true;

				while (changed)
				{
					changed = false;

					for (int slot = rangeHigh; slot >= rangeLow; slot--)
					{
						if (cell2Info[2][slot] == -13)
						{
							int newState = 0;
							boolean rotated = false;

							for (int currentCell = cell2Info[0][slot]; currentCell != -1;
							     currentCell = cellIndex2Idx[1][currentCell])
							{
								int belowX = currentCell % 7;
								int belowY = currentCell / 7 + 1;

								if ((0 > belowX) || (belowX >= 7) || (0 > belowY) || (belowY >= 100))
								{
									newState = -1;
									break;
								}

								int belowCell = (belowY * 7) + belowX;
								int belowSlot = cellIndex2Idx[0][belowCell];

								if ((cells[1][belowX][belowY] != 0) &&
										(cellIndex2Idx[0][currentCell] != cellIndex2Idx[0][belowCell]))
								{
									if ((cell2Info[2][belowSlot] == -1) || (cell2Info[2][belowSlot] == -5) ||
											(cell2Info[2][belowSlot] == -10) || (cell2Info[2][belowSlot] == -20))
									{
										newState = -1;
										break;
									}

									if ((cell2Info[2][belowSlot] == -13) && !rotated)
									{
										int otherFirstCell = cell2Info[0][belowSlot];
										// Rotation is bits 0x180 of the first cell's type, holding
										// 0..2. A group resting on another -13 group takes the
										// next value, 2 wrapping to 0, and only once per pass.
										int rotation = (cells[1][otherFirstCell % 7][otherFirstCell / 7] & 0x180) >> 7;
										if (++rotation >= 3)
										{
											rotation = 0;
										}

										int ownFirstCell = cell2Info[0][slot];
										int ownX = ownFirstCell % 7;
										int ownY = ownFirstCell / 7;
										cells[1][ownX][ownY] = (cells[1][ownX][ownY] & ~0x180) | (rotation << 7);
										rotated = true;
									}
								}
							}

							if (newState != 0)
							{
								cell2Info[2][slot] = newState;
								changed = true;
							}
						}

						if ((cell2Info[2][slot] == -4) || (cell2Info[2][slot] == -7))
						{
							int newState = 0;

							for (int currentCell = cell2Info[0][slot]; currentCell != -1;
							     currentCell = cellIndex2Idx[1][currentCell])
							{
								int belowX = currentCell % 7;
								int belowY = currentCell / 7 + 1;

								if ((0 > belowX) || (belowX >= 7) || (0 > belowY) || (belowY >= 100))
								{
									newState = -5;
									break;
								}

								int belowCell = (belowY * 7) + belowX;
								int belowSlot = cellIndex2Idx[0][belowCell];

								if ((cells[1][belowX][belowY] != 0) &&
										(cellIndex2Idx[0][currentCell] != cellIndex2Idx[0][belowCell]))
								{
									if ((cell2Info[2][belowSlot] != -2) && (cell2Info[2][belowSlot] != -6))
									{
										if (cell2Info[2][belowSlot] == -13)
										{
											if (cellIndex2Colour[0][cell2Info[0][slot]] < myState[73])
											{
												newState = -6;
												cellIndex2Colour[0][cell2Info[0][slot]] = myState[73];
											}
										}
										else if ((cell2Info[2][belowSlot] == -1) || (cell2Info[2][belowSlot] == -5))
										{
											newState = -5;
											break;
										}
									}
									else if (cellIndex2Colour[0][cell2Info[0][slot]] <
											cellIndex2Colour[0][cell2Info[0][belowSlot]])
									{
										newState = -6;
										cellIndex2Colour[0][cell2Info[0][slot]] = cellIndex2Colour[0][cell2Info[0][belowSlot]];
									}
								}
							}

							if (newState != 0)
							{
								cell2Info[2][slot] = newState;
								changed = true;
							}
						}

						if ((cell2Info[2][slot] == -2) || (cell2Info[2][slot] == -6))
						{
							int newState = 0;

							for (int currentCell = cell2Info[0][slot]; currentCell != -1;
							     currentCell = cellIndex2Idx[1][currentCell])
							{
								int belowX = currentCell % 7;
								int belowY = currentCell / 7 + 1;

								if ((0 > belowX) || (belowX >= 7) || (0 > belowY) || (belowY >= 100))
								{
									newState = -5;
									break;
								}

								int belowCell = (belowY * 7) + belowX;
								int belowSlot = cellIndex2Idx[0][belowCell];

								if ((cells[1][belowX][belowY] != 0) &&
										(cellIndex2Idx[0][currentCell] != cellIndex2Idx[0][belowCell]))
								{
									if ((cell2Info[2][belowSlot] != -2) && (cell2Info[2][belowSlot] != -6))
									{
										if (cell2Info[2][belowSlot] == -13)
										{
											if (cellIndex2Colour[0][cell2Info[0][slot]] < myState[73])
											{
												newState = -6;
												cellIndex2Colour[0][cell2Info[0][slot]] = myState[73];
											}
										}
										else if ((cell2Info[2][belowSlot] == -1) || (cell2Info[2][belowSlot] == -5) ||
												(cell2Info[2][belowSlot] == -10) || (cell2Info[2][belowSlot] == -20))
										{
											newState = -5;
											break;
										}
									}
									else if (cellIndex2Colour[0][cell2Info[0][slot]] <
											cellIndex2Colour[0][cell2Info[0][belowSlot]])
									{
										newState = -6;
										cellIndex2Colour[0][cell2Info[0][slot]] = cellIndex2Colour[0][cell2Info[0][belowSlot]];
									}
								}
							}

							if (newState != 0)
							{
								cell2Info[2][slot] = newState;
								changed = true;
							}
						}

						if (cell2Info[2][slot] == -23)
						{
							int newState = 0;

							for (int currentCell = cell2Info[0][slot]; currentCell != -1;
							     currentCell = cellIndex2Idx[1][currentCell])
							{
								int belowX = currentCell % 7;
								int belowY = currentCell / 7 + 1;

								if ((0 > belowX) || (belowX >= 7) || (0 > belowY) || (belowY >= 100))
								{
									newState = -1;
									break;
								}

								int belowCell = (belowY * 7) + belowX;
								int belowSlot = cellIndex2Idx[0][belowCell];

								if ((cells[1][belowX][belowY] != 0) &&
										(cellIndex2Idx[0][currentCell] != cellIndex2Idx[0][belowCell]))
								{
									if ((cell2Info[2][belowSlot] != -2) && (cell2Info[2][belowSlot] != -6))
									{
										if (cell2Info[2][belowSlot] == -13)
										{
											newState = -6;
											cellIndex2Colour[0][cell2Info[0][slot]] = myState[73];
										}
										else
										{
											if ((cell2Info[2][belowSlot] == -1) || (cell2Info[2][belowSlot] == -5) ||
													(cell2Info[2][belowSlot] == -4) || (cell2Info[2][belowSlot] == -7) ||
													(cell2Info[2][belowSlot] == -10) || (cell2Info[2][belowSlot] == -20))
											{
												newState = -1;
												break;
											}

											if (cell2Info[2][belowSlot] == -3)
											{
												if (cellIndex2Colour[0][cell2Info[0][belowSlot]] < myState[73])
												{
												}
											}
											else if (cell2Info[2][belowSlot] == -23)
											{
											}
										}
									}
									else if (newState == 0)
									{
										newState = -6;
										cellIndex2Colour[0][cell2Info[0][slot]] = cellIndex2Colour[0][cell2Info[0][belowSlot]];
									}
									else if (cellIndex2Colour[0][cell2Info[0][slot]] <
											cellIndex2Colour[0][cell2Info[0][belowSlot]])
									{
										cellIndex2Colour[0][cell2Info[0][slot]] = cellIndex2Colour[0][cell2Info[0][belowSlot]];
									}
								}
							}

							if (newState != 0)
							{
								cell2Info[2][slot] = newState;
								changed = true;
							}
						}

						if (cell2Info[2][slot] == -3)
						{
							int newState = 0;

							for (int currentCell = cell2Info[0][slot]; currentCell != -1;
							     currentCell = cellIndex2Idx[1][currentCell])
							{
								int belowX = currentCell % 7;
								int belowY = currentCell / 7 + 1;

								if ((0 > belowX) || (belowX >= 7) || (0 > belowY) || (belowY >= 100))
								{
									newState = -5;
									break;
								}

								int belowCell = (belowY * 7) + belowX;
								int belowSlot = cellIndex2Idx[0][belowCell];

								if ((cells[1][belowX][belowY] != 0) &&
										(cellIndex2Idx[0][currentCell] != cellIndex2Idx[0][belowCell]))
								{
									if ((cell2Info[2][belowSlot] != -2) && (cell2Info[2][belowSlot] != -6))
									{
										if (cell2Info[2][belowSlot] == -13)
										{
											newState = -6;
											cellIndex2Colour[0][cell2Info[0][slot]] = myState[73];
										}
										else
										{
											if ((cell2Info[2][belowSlot] == -1) || (cell2Info[2][belowSlot] == -5))
											{
												newState = -5;
												break;
											}

											if ((cell2Info[2][belowSlot] == -4) || (cell2Info[2][belowSlot] == -7))
											{
												newState = -5;
												break;
											}

											if ((cell2Info[2][belowSlot] != -10) && (cell2Info[2][belowSlot] != -20))
											{
												if (cell2Info[2][belowSlot] == -3)
												{
													if ((newState == 0) || (newState == -3))
													{
														if (cellIndex2Colour[0][cell2Info[0][slot]] < cellIndex2Colour[0][belowCell])
														{
														}
														if (cellIndex2Colour[0][cell2Info[0][slot]] <
																cellIndex2Colour[0][cell2Info[0][belowSlot]])
														{
														}
													}
												}
												else if (cell2Info[2][belowSlot] == -23)
												{
												}
											}
											else if (newState == 0)
											{
												newState = -7;
											}
										}
									}
									else if ((newState != 0) && (newState != -7))
									{
										if (cellIndex2Colour[0][cell2Info[0][slot]] <
												cellIndex2Colour[0][cell2Info[0][belowSlot]])
										{
											cellIndex2Colour[0][cell2Info[0][slot]] = cellIndex2Colour[0][cell2Info[0][belowSlot]];
										}
									}
									else
									{
										newState = -6;
										cellIndex2Colour[0][cell2Info[0][slot]] = cellIndex2Colour[0][cell2Info[0][belowSlot]];
									}
								}
							}

							if (newState != 0)
							{
								cell2Info[2][slot] = newState;
								changed = true;
							}
						}
					}
				}

				// write the settled states back into the cell flags
				for (int slot = rangeLow; slot <= rangeHigh; slot++)
				{
					// -5 and -7 groups lose their state flags. -13 groups start shaking (0x80)
					// with one shared rotation and become -2. -6 groups shake from the inherited
					// start time. -23 groups start falling (0x40) and become -3.
					if (cell2Info[2][slot] == -5)
					{
						for (int currentCell = cell2Info[0][slot]; currentCell != -1;
						     currentCell = cellIndex2Idx[1][currentCell])
						{
							int cellX = currentCell % 7;
							int cellY = currentCell / 7;
							cells[2][cellX][cellY] &= 0xf;
						}
					}
					else if (cell2Info[2][slot] == -7)
					{
						for (int currentCell = cell2Info[0][slot]; currentCell != -1;
						     currentCell = cellIndex2Idx[1][currentCell])
						{
							int cellX = currentCell % 7;
							int cellY = currentCell / 7;
							cells[2][cellX][cellY] &= 0xf;
						}
					}
					else if (cell2Info[2][slot] == -13)
					{
						int currentCell = cell2Info[0][slot];
						int rotation = cells[1][currentCell % 7][currentCell / 7] & 0x180;

						for (; currentCell != -1; currentCell = cellIndex2Idx[1][currentCell])
						{
							int cellX = currentCell % 7;
							int cellY = currentCell / 7;
							cells[2][cellX][cellY] &= 0xf;
							cells[2][cellX][cellY] |= 0x80;
							cellIndex2Colour[0][currentCell] = myState[73];
							cells[1][cellX][cellY] = (cells[1][cellX][cellY] & ~0x180) | rotation;
						}
						cell2Info[2][slot] = -2;
					}
					else if (cell2Info[2][slot] == -6)
					{
						int shakeStart = cellIndex2Colour[0][cell2Info[0][slot]];

						for (int currentCell = cell2Info[0][slot]; currentCell != -1;
						     currentCell = cellIndex2Idx[1][currentCell])
						{
							int cellX = currentCell % 7;
							int cellY = currentCell / 7;
							cells[2][cellX][cellY] &= 0xf;
							cells[2][cellX][cellY] |= 0x80;
							cellIndex2Colour[0][currentCell] = shakeStart;
						}
					}
					else if (cell2Info[2][slot] == -23)
					{
						for (int currentCell = cell2Info[0][slot]; currentCell != -1;
						     currentCell = cellIndex2Idx[1][currentCell])
						{
							int cellX = currentCell % 7;
							int cellY = currentCell / 7;
							cells[2][cellX][cellY] &= 0xf;
							cells[2][cellX][cellY] |= 0x40;
							cellIndex2Colour[0][currentCell] = myState[73];
						}
						cell2Info[2][slot] = -3;
					}
				}

				// groups of four or more that came to rest break
				for (int slot = rangeLow; slot <= rangeHigh; slot++)
				{
					// A settled group with fewer than 4 cells goes back to -2, -4 or -1. A group
					// of 4 or more is flagged 0x20 and queued as -20.
					if ((cell2Info[2][slot] == -5) || (cell2Info[2][slot] == -6) || (cell2Info[2][slot] == -7))
					{
						int rowCount = 0;

						for (int currentCell = cell2Info[0][slot]; currentCell != -1;
						     currentCell = cellIndex2Idx[1][currentCell])
						{
							rowCount++;
						}

						if (rowCount < 4)
						{
							if (cell2Info[2][slot] == -6)
							{
								cell2Info[2][slot] = -2;
							}
							else if (cell2Info[2][slot] == -7)
							{
								cell2Info[2][slot] = -4;
							}
							else
							{
								cell2Info[2][slot] = -1;
							}
						}
						else
						{
							int rowFirstCell = slot;

							for (int currentCell = cell2Info[0][rowFirstCell]; currentCell != -1;
							     currentCell = cellIndex2Idx[1][currentCell])
							{
								int cellX = currentCell % 7;
								int cellY = currentCell / 7;
								cells[2][cellX][cellY] &= 0xf;
								cells[2][cellX][cellY] |= 0x20;
								cellIndex2Colour[0][currentCell] = myState[73];
							}

							cell2Info[2][rowFirstCell] = -20;
							if (minIndex > rowFirstCell)
								minIndex = rowFirstCell;
							if (maxIndex < rowFirstCell)
								maxIndex = rowFirstCell;

							audio.play(4, true);
						}
					}
				}
			}

			// start falling when there is nothing below the player
			if ((myState[30] != 5) && (myState[30] != 11) && (myState[30] != 2))
			{
				int standCellX = myState[22] / 27;
				int standCellY;

				if (myState[23] < 0)
				{
					standCellY = myState[23] / 27 - 1;
				}
				else
				{
					standCellY = myState[23] / 27;
				}

				int belowX = standCellX;
				int belowY = standCellY + 1;

				if ((0 <= belowX) && (belowX < 7) && (0 <= belowY) && (belowY < 100))
				{
					if (!isWalkable(belowX, belowY))
					{
						myState[30] = 2;
						if ((myState[31] != 6) && (myState[31] != 7) && (myState[31] != 1))
						{
							myState[31] = 2;
							myState[33] = -1;
						}
						myState[32] = myState[73];
					}
				}
				else
				{
					myState[30] = 2;
					if ((myState[31] != 6) && (myState[31] != 7) && (myState[31] != 1))
					{
						myState[31] = 2;
					}
					myState[32] = myState[73];
				}
			}

			// The shot pose lasts 4 ticks, then the stored charge is cleared.
			if ((myState[31] == 1) && ((myState[73] - myState[34]) / 1 >= 4))
			{
				myState[31] = myState[30];
				myState[34] = -1;
				myState[37] = 0;
			}

			// oxygen use
			if ((myState[31] != 6) && (myState[31] != 7) && (myState[30] != 8) && (myState[30] != 9) &&
					(myState[54] > 0) && (myState[63] > 0))
			{
				// Uses the same difference-of-totals trick as walking, here per 1000, so a slow
				// drain still adds up. Oxygen is then kept within 0..100.
				int oxygenUsed = myState[73] * myState[64] / 1000 - myState[74] * myState[64] / 1000;
				myState[54] = myState[54] - oxygenUsed;
				if (myState[54] < 0)
				{
					myState[54] = 0;
				}
				if (myState[54] > 100)
				{
					myState[54] = 100;
				}
			}

			if ((myState[31] != 6) && (myState[31] != 7) && (myState[30] != 8) && (myState[30] != 9))
			{
				if (myState[54] <= 0)
				{
					if (myState[30] != 2)
					{
						myState[30] = 7;
					}
					myState[31] = 7;
					myState[33] = myState[73];
					audio.play(6, true);
				}
				else
				{
					// crushed by a block above
					int standCellX = myState[22] / 27;
					int standCellY;

					if (myState[23] < 0)
					{
						standCellY = myState[23] / 27 - 1;
					}
					else
					{
						standCellY = myState[23] / 27;
					}

					int aboveX = standCellX;
					int aboveY = standCellY - 1;

					if ((0 <= aboveX) && (aboveX < 7) && (0 <= aboveY) && (aboveY < 100))
					{
						int aboveCell = (aboveY * 7) + aboveX;

						if ((cells[1][aboveX][aboveY] != 0) && ((cells[1][aboveX][aboveY] & 0xf) != 7) &&
								((cells[2][aboveX][aboveY] & 0x40) != 0))
						{
							// A falling block's lower edge is its row bottom plus the distance
							// fallen so far. The player is crushed only while their y is above
							// that edge.
							int blockBottomY = (aboveY + 1) * 27 + (myState[73] - cellIndex2Colour[0][aboveCell]) * myState[20] / 10;

							if (myState[23] < blockBottomY)
							{
								if (myState[30] != 2)
								{
									myState[30] = 6;
								}
								myState[31] = 6;
								myState[33] = myState[73];
								audio.play(6, true);
							}
						}
						else if ((cells[1][aboveX][standCellY] != 0) && ((cells[1][aboveX][standCellY] & 0xf) != 7) &&
								(((cells[2][aboveX][standCellY] & 0xf0) == 0) || ((cells[2][aboveX][standCellY] & 0x20) != 0)))
						{
							if (myState[30] != 2)
							{
								myState[30] = 6;
							}
							myState[31] = 6;
							myState[33] = myState[73];
							audio.play(6, true);
						}
					}
				}
			}

			for (int k = 0; k < 4; k++)
			{
				if (counts[k] != -1)
				{
				}
			}

			if ((myState[40] != -1) && (myState[73] - myState[40] >= 20))
			{
				myState[40] = -1;
			}

			if ((myState[41] != -1) && (myState[73] - myState[41] >= 20))
			{
				myState[41] = -1;
			}

			for (int k = 0; k < 8; k++)
			{
				if (effectTimes[k] != -1)
				{
					if (myState[73] - effectTimes[k] >= 30)
					{
						effectTimes[k] = -1;
					}
					else
					{
						// Each active effect loses 5 per elapsed tick and expires 30 ticks after
						// its last update.
						effectValues[k] -= (myState[73] - effectTimes[k]) * 5;
						effectTimes[k] = myState[73];
					}
				}
			}

			// low oxygen warning
			if ((myState[31] != 6) && (myState[31] != 7) && (myState[30] != 8) && (myState[30] != 9) &&
					(myState[54] < 30))
			{
				// Below 30 oxygen the warning level is half the oxygen, capped at 6, and
				// myState[49] records when it began.
				myState[50] = myState[54] / 2;
				if (myState[50] > 6)
				{
					myState[50] = 6;
				}
				if (myState[49] == -1)
				{
					myState[49] = myState[73];
				}
			}
			else
			{
				myState[50] = -1;
				myState[49] = -1;
			}

			// lose a life
			if ((myState[30] == 8) && (myState[73] - myState[33] > 40))
			{
				// Lives fall below zero only after the last one is lost, which ends the game with
				// myState[77] = 1. Otherwise the player respawns with full oxygen.
				myState[56]--;
				paused = false;

				if (myState[56] < 0)
				{
					myState[77] = 1;
					endGame();
				}
				else
				{
					if (myState[12] == 6)
					{
						myState[12] = 3;
						images[0] = loadImage(29 + myState[12]);
					}
					myState[54] = 100;
					myState[30] = 9;
					myState[31] = 9;
					myState[33] = myState[73];
					audio.play(9, true);
				}
			}

			// After 10 ticks the respawn ends and all pending key presses are cleared.
			if ((myState[30] == 9) && (myState[73] - myState[33] > 10))
			{
				myState[30] = 0;
				myState[31] = 0;
				myState[33] = -1;
				myState[63] = myState[73];
				myState[37] = 0;
				downLeftTime = -1L;
				frameCounter = -1L;
				downRightTime = -1L;
				rightReleaseTime = -1L;
			}

			// 810 is the top of row 30 (30 * 27).
			if ((myState[23] > 810) && (myState[16] == 3))
			{
				checkDepthGoal();
			}

			// reached the bottom of the map: shift everything up
			if (myState[23] >= 2511)
			{
				// 2511 is 93 * 27, the top of row 93. Rows 88..92 are queued to break, the grid is
				// shifted, and y drops by 2700 (100 rows of 27).
				myState[58]++;

				if ((myState[66] > 0) && (myState[58] > myState[66]))
				{
					myState[63] = -1;
					audio.play(14, true);
					images[9] = loadImage(28);
				}
				else
				{
					audio.play(1, true);
				}

				for (int scanY = 88; scanY < 93; scanY++)
				{
					for (int scanX = 0; scanX < 7; scanX++)
					{
						if ((cells[1][scanX][scanY] != 0) && ((cells[1][scanX][scanY] & 0xf) != 7))
						{
							int cellIndex = (scanY * 7) + scanX;
							cells[2][scanX][scanY] &= 0xf;
							cells[2][scanX][scanY] |= 0x10;
							cellIndex2Colour[0][cellIndex] = myState[73];
							int slotIndex = cellIndex2Idx[0][cellIndex];
							cell2Info[2][slotIndex] = -20;
							if (minIndex > slotIndex)
								minIndex = slotIndex;
							if (maxIndex < slotIndex)
								maxIndex = slotIndex;
						}
					}
				}

				System.gc();
				shiftCellsUp();
				System.gc();
				shiftGroupsUp();
				System.gc();
				generateRows();
				System.gc();
				// Must follow the shifts so the player stays over the same cells.
				myState[23] -= 2700;
				levelShifted = true;
			}

			if (myState[23] + 13 >= 0)
			{
				if (levelShifted)
				{
					updateCamera();
					finishShift();
				}

				if (myState[16] == 2)
				{
					updateTutorial();
				}
			}

			// 243 is 9 rows down (9 * 27). The level ends once the counter in myState[58] has
			// passed a positive limit in myState[66].
			if ((myState[23] + 13 >= 243) && (myState[66] > 0) && (myState[58] > myState[66]))
			{
				audio.play(15, true);
				myState[30] = 0;
				myState[31] = 0;
				myState[33] = -1;
				updateCamera();
				stopLevel();
				flashStart = myState[72];
				myState[77] = 2;
				endGame();
			}

			finishUpdate();
		}
	}
}
