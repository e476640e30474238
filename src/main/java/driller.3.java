import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class driller extends MIDlet {

	public static byte buffer[];

	String texts[][] = new String[5][];

	private byte resourceBytes[];

	int tables[][][];

	private GameCanvas canvas;

	/**
	 * 主画面Canvas
	 */
	class GameCanvas extends Canvas implements Runnable {

		/** 状态数值 */
		private int state[];

		/** 画面的Command */
		private Command command;

		/** 显示用的图像 */
		private Image tileImages[][];

		private final long startTime;

		private Image images[];

		/** 地图数据 [层][列][行]，层2: 各格子的连接状况(低四位) */
		int cells[][][];
		int cellKind[][];
		/** [0]: 格子所属的群组 [1]: 同一群组中的下一个格子 */
		int cellIndex[][];
		/** [0]: 群组的首格子 [1]: 群组的尾格子 [2]: 群组的状态 */
		int cellState[][];
		/** 使用中的群组序号上限 */
		int bottomRow;
		/** 状态为-10或-20的群组序号的最小值 */
		int minIndex;
		/** 状态为-10或-20的群组序号的最大值 */
		int maxIndex;
		/** 相邻群组的暂存 */
		int levelCounts[];

		/** 四个方向的坐标偏移 */
		private final int dirOffsets[][];

		long frameCounter;
		int counts3[];
		int timerValues[];
		int flashStart;
		boolean paused;

		public int canvasHeight;
		/** 所属的MIDlet的引用 */
		public driller game;

		/** 宿主MIDlet引用 */
		private final driller owner;

		public void setupStage() {
			// When state[66] is positive and state[58] is above it, rows 9 to 19 become kind 9 and
			// all other rows 0. Otherwise a field is generated and rows 93 to 99 are set to 8.
			if (this.state[66] > 0 && this.state[58] > this.state[66]) {
				for (int y = 0; y < 100; y++) {
					for (int x = 0; x < 7; x++) {
						int kind;
						if (y < 9) {
							kind = 0;
						} else if (y < 20) {
							kind = 9;
						} else {
							kind = 0;
						}
						this.cells[0][x][y] = kind;
					}
				}
			} else {
				this.generateField();
				for (int y = 93; y < 100; y++) {
					for (int x = 0; x < 7; x++) {
						this.cells[0][x][y] = 8;
					}
				}
				if (this.state[58] == 1) {
					this.prepareFirstStage();
					this.state[60]++;
				}
			}
			// state[16] records the last setup step done: 1 here, then 2, 3 and 4 from the three
			// row-copy steps.
			this.state[16] = 1;
		}

		public void stageUpperRows() {
			// Copies rows 0 to 85 from layer 0 to layer 1, keeps only the low four link bits, and
			// resets the kind to -1. cellKind is indexed y * 7 + x, so row 85, column 6 is 601.
			for (int y = 0; y < 86; ++y) {
				for (int x = 0; x < 7; x++) {
					this.cells[1][x][y] = this.cells[0][x][y];
					this.cells[2][x][y] &= 0xf;
					this.cellKind[0][y * 7 + x] = -1;
				}
			}
			this.state[16] = 2;
		}

		public void stageMiddleRows() {
			for (int y = 86; y < 93; ++y) {
				for (int x = 0; x < 7; x++) {
					this.cells[1][x][y] = this.cells[0][x][y];
					this.cells[2][x][y] &= 0xf;
					this.cellKind[0][y * 7 + x] = -1;
				}
			}
			this.state[16] = 3;
		}

		public void stageBottomRows() {
			for (int y = 93; y < 100; ++y) {
				for (int x = 0; x < 7; x++) {
					this.cells[1][x][y] = this.cells[0][x][y];
					this.cells[2][x][y] &= 0xf;
					this.cellKind[0][y * 7 + x] = -1;
				}
			}
			this.state[16] = 4;
		}

		public void setBottomOwners() {
			// Reads state[72], while mergeGroups reads state[73].
			int index = this.state[44 + 28];
			for (int k = 93; k < 100; ++k) {
				for (int x = 0; x < 7; x++) {
					this.cellKind[0][k * 7 + x] = index;
				}
			}
		}

		public void computeConnections() {
			int x0 = 0;
			int x1 = 7 - 1;
			int y0 = 0;
			int y1 = 100 - 1;

			// 所有接触的格子组合到一起
			for (int y = y0; y <= y1; y++) {
				for (int x = x0; x <= x1; x++) {
					int bit = 0;
					int key = this.cells[0][x][y] & 0xf;
					if (this.cells[0][x][y] == 0 || key == 7 || key == 5
							|| key == 6) {
						// 空格子及类型5、6、7的格子不连接
					} else {
						// Bit i is set when the neighbour at dirOffsets[i] lies in the grid and
						// has the same low four bits.
						int mask = 1;
						for (int i = 0; i < 4; ++i) {
							int xx = x + this.dirOffsets[i][0];
							int yy = y + this.dirOffsets[i][1];
							if (0 <= xx && xx < 7 && 0 <= yy && yy < 100) {
								if ((this.cells[0][x][y] & 0xf) == (this.cells[0][xx][yy] & 0xf)) {
									bit |= mask;
								}
							}
							mask <<= 1;
						}
					}
					// Rows above 93 keep their high bits. Rows 93 to 99 are only written while
					// their entry is still 0.
					if (y < 93) {
						this.cells[2][x][y] = (this.cells[2][x][y] & 0xf0) | bit;
					} else {
						if (this.cells[2][x][y] == 0) {
							this.cells[2][x][y] = bit;
						}
					}
				}
			}
		}

		public void recomputeConnections() {
			int x0 = 0;
			int x1 = 7 - 1;
			int y0 = 0;
			int y1 = 100 - 1;
			int layer = 1;

			for (int y = y0; y <= y1; y++) {
				// 最下面的行使用层0
				if (y >= 93) {
					layer = 0;
				}
				for (int x = x0; x <= x1; x++) {
					int bit = 0;
					int key = this.cells[layer][x][y] & 0xf;
					if (this.cells[layer][x][y] != 0 && key != 7 && key != 5
							&& key != 6) {
						int mask = 1;
						for (int i = 0; i < 4; ++i) {
							int xx = x + this.dirOffsets[i][0];
							int yy = y + this.dirOffsets[i][1];
							if (0 <= xx && xx < 7 && 0 <= yy && yy < 100
									&& (this.cells[layer][x][y] & 0xf) == (this.cells[layer][xx][yy] & 0xf)) {
								// 0x10 on either cell blocks the link, except on rows 93 to 99.
								if ((this.cells[2][x][y] & 0x10) == 0
										&& (this.cells[2][xx][yy] & 0x10) == 0) {
									bit |= mask;
								} else if (y >= 93) {
									bit |= mask;
								}
							}
							mask <<= 1;
						}
					}
					this.cells[2][x][y] = (this.cells[2][x][y] & 0xf0) | bit;
				}
			}
		}

		/**
		 * 找到接触的格子一起放到一个群组去
		 */
		public void buildGroups() {
			// 缓冲区的处理
			for (int i = 0; i < 700; i++) {
				this.cellIndex[0][i] = -1;
				this.cellIndex[1][i] = -1;
			}
			for (int i = 0; i < 700; i++) {
				this.cellState[0][i] = -1;
				this.cellState[1][i] = -1;
				this.cellState[2][i] = -1;
			}
			int group = 0;

			this.bottomRow = 10;
			int x0 = 0;
			int x1 = 7 - 1;
			int y0 = 0;
			int y1 = 100 - 1;

			// 所有接触的格子组合到一起
			for (int v = y0; v <= y1; v++) {
				for (int u = x0; u <= x1; u++) {
					int bits = this.cells[2][u][v];
					int index = v * 7 + u;
					int wax = -1;

					// 四向扫描
					int count = 0;
					for (int d = 0; d < 4; ++d) {
						if ((bits & 1) != 0) {
							int xx = u + this.dirOffsets[d][0];
							int yy = v + this.dirOffsets[d][1];
							int index2 = xx + yy * 7;

							// Cells later in scan order still hold -1 and are skipped. index2 has
							// no bounds check and depends on link bits only pointing inside the 7
							// x 100 grid.
							if (this.cellIndex[0][index2] != -1) {
								this.levelCounts[count] = this.cellIndex[0][index2];
								++count;
								if (wax == -1)
									wax = this.cellIndex[0][index2];
								else if (wax < this.cellIndex[0][index2])
									wax = this.cellIndex[0][index2];
							}
						}
						bits >>= 1;
					}

					// 新群组的情况
					if (wax == -1) {
						// New groups start at 10, so slots 0 to 9 stay free after this pass.
						group = this.bottomRow;
						this.cellState[0][group] = index;
						this.cellState[1][group] = index;
						this.cellIndex[0][index] = group;
						this.cellIndex[1][index] = -1;
						++this.bottomRow;
					}

					// 其他群组的情况
					else {
						// 把相邻的群组合并到序号最大的群组
						if (count > 1) {
							// A group is a list: cellState[0] is the head, cellState[1] the tail,
							// cellIndex[1] the next cell, and -1 ends it. The other groups are
							// relabelled and appended to wax's tail.
							for (int k = 0; k < count; k++) {
								group = this.levelCounts[k];
								if (group == wax)
									continue;
								for (int i = this.cellState[0][group]; i != -1; i = this.cellIndex[1][i]) {
									this.cellIndex[0][i] = wax;
								}
								this.cellIndex[1][this.cellState[1][wax]] = this.cellState[0][group];
								this.cellState[1][wax] = this.cellState[1][group];
								this.cellState[0][group] = -1;
								this.cellState[1][group] = -1;
							}
						}
						group = wax;
						this.cellIndex[1][this.cellState[1][group]] = index;
						this.cellState[1][group] = index;
						this.cellIndex[0][index] = group;
						this.cellIndex[1][index] = -1;

						// Each kind 9 cell that joins a group raises bottomRow once more, so
						// bottomRow can exceed the number of groups.
						if ((this.cells[0][u][v] & 0xf) == 9) {
							++this.bottomRow;
						}
					}
				}
			}
		}

		/**
		 * 从指定群组的前后找出空闲的群组序号
		 */
		public int findFreeSlot(int group) {
			// Searches below group first, nearest first, then above it up to bottomRow. Returns -1
			// when every slot in [0, bottomRow) is in use.
			int index = -1;
			for (int i = group - 1; i >= 0; --i) {
				if (this.cellState[0][i] == -1) {
					index = i;
					break;
				}
			}
			if (index != -1)
				return index;

			for (int i = group + 1; i < this.bottomRow; ++i) {
				if (this.cellState[0][i] == -1)
					return i;
			}
			return index;
		}

		/**
		 * 对状态为-8的群组，与相邻的同色群组按各自的状态进行连锁合并
		 */
		public void mergeGroups(int first, int last) {

			for (int group = first; group <= last; ++group) {
				if (this.cellState[2][group] != -8) {
					continue;
				}

				int index = this.cellState[0][group];
				int x = index % 7;
				int y = index / 7;
				int key = this.cells[1][x][y] & 0xf;
				// The kind is read from layer 1 at the group's head cell. Kinds 5, 6 and 7 never
				// merge and only become -3.
				if (key == 7 || key == 5 || key == 6) {
					this.cellState[2][group] = -3;
					continue;
				}

				int index2 = -1;
				int fc = -1;
				int me = -1;
				int prevState = 0;
				int prevCellState2 = 0;
				int prevCellBits = 0;
				int prevCellKind = -1;

				// Set before the scan, so the first neighbour is judged by the -3 rules while
				// group2 is still group.
				this.cellState[2][group] = -3;
				int group2 = group;
				for (int i = this.cellState[0][group]; i != -1; i = this.cellIndex[1][i]) {
					int x2 = i % 7;
					int y2 = i / 7;

					int mask = 1;
					for (int u = 0; u < 4; u++, mask <<= 1) {
						int cond = 0;
						int xx = x2 + this.dirOffsets[u][0];
						int yy = y2 + this.dirOffsets[u][1];
						if (0 <= xx && xx < 7 && 0 <= yy && yy < 100) {
							if (this.cells[1][xx][yy] == 0) {
								continue;
							}
							index2 = yy * 7 + xx;
							// After any merge, cell i has already been relabelled, so me equals
							// group2.
							me = this.cellIndex[0][i];
							fc = this.cellIndex[0][index2];
							if ((this.cells[1][x2][y2] & 0xf) == (this.cells[1][xx][yy] & 0xf)) {
								cond = (int) mask;
								// 位于相同群内时只补上连接方向
								if (me == fc) {
									if ((this.cells[2][x2][y2] & cond) == 0) {
										this.cells[2][x2][y2] |= cond;
										this.cells[2][xx][yy] |= (cond & 0x03) != 0 ? cond << 2
												: cond >> 2;
									}
									cond = 0;
								}
							}
						}

						if (cond != 0) {
							// The states of group2 and fc decide whether the merge happens (cond
							// reset to 0 means it does not), and what state, kind and high bits
							// the merged group gets.
							switch (this.cellState[2][group2]) {
							case -20:
								switch (this.cellState[2][fc]) {
								case -20:
								case -10:
								case -8:
									cond = 0;
									break;

								case -7:
								case -6:
								case -5:
								case -4:
								case -3:
								case -2:
								case -1:
									prevState = this.cellState[2][me];
									prevCellKind = this.state[73];
									prevCellState2 = this.cells[2][x2][y2] & 0xf0;
									break;
								}
								break;

							case -10:
								switch (this.cellState[2][fc]) {
								case -20:
								case -10:
								case -8:
								case -3:
									cond = 0;
									break;

								case -7:
								case -6:
								case -5:
								case -4:
								case -2:
								case -1:
									prevState = this.cellState[2][me];
									prevCellKind = this.state[73];
									prevCellState2 = this.cells[2][x2][y2] & 0xf0;
									break;
								}
								break;

							case -7:
							case -4:
								switch (this.cellState[2][fc]) {
								case -20:
								case -10:
									prevState = this.cellState[2][fc];
									prevCellKind = this.state[73];
									prevCellState2 = this.cells[2][xx][yy] & 0xf0;
									break;

								case -8:
									cond = 0;
									break;

								case -7:
								case -4:
								case -3:
									prevState = -7;
									prevCellKind = -1;
									prevCellState2 = 0;
									break;

								case -6:
								case -2:
									prevState = -6;
									prevCellKind = this.cellKind[0][index2];
									prevCellState2 = this.cells[2][xx][yy] & 0xf0;
									prevCellBits = this.cells[1][xx][yy] & 0x180;
									break;

								case -5:
								case -1:
									prevState = -5;
									prevCellKind = -1;
									prevCellState2 = 0;
									break;
								}
								break;

							case -6:
							case -2:
								switch (this.cellState[2][fc]) {
								case -20:
								case -10:
									prevState = this.cellState[2][fc];
									prevCellKind = this.state[73];
									prevCellState2 = this.cells[2][xx][yy] & 0xf0;
									break;

								case -8:
									cond = 0;
									break;

								case -7:
								case -4:
								case -3:
									prevState = -6;
									prevCellKind = this.cellKind[0][i];
									prevCellState2 = this.cells[2][x2][y2] & 0xf0;
									prevCellBits = this.cells[1][xx][yy] & 0x180;
									break;

								case -6:
								case -2:
									prevState = -6;
									if (this.cellKind[0][i] > this.cellKind[0][index2]) {
										prevCellKind = this.cellKind[0][i];
										prevCellBits = this.cells[1][x2][y2] & 0x180;
									} else {
										prevCellKind = this.cellKind[0][index2];
										prevCellBits = this.cells[1][xx][yy] & 0x180;
									}
									prevCellState2 = this.cells[2][x2][y2] & 0xf0;
									break;

								case -5:
								case -1:
									prevState = -5;
									prevCellKind = -1;
									prevCellState2 = 0;
									break;
								}
								break;

							case -5:
							case -1:
								switch (this.cellState[2][fc]) {
								case -20:
								case -10:
									prevState = this.cellState[2][fc];
									prevCellKind = this.state[73];
									prevCellState2 = this.cells[2][xx][yy] & 0xf0;
									break;

								case -8:
									cond = 0;
									break;

								case -7:
								case -6:
								case -5:
								case -4:
								case -3:
								case -2:
								case -1:
									prevState = -5;
									prevCellKind = -1;
									prevCellState2 = 0;
									break;
								}
								break;

							case -3:
								switch (this.cellState[2][fc]) {
								case -20:
									prevState = this.cellState[2][fc];
									prevCellKind = this.state[73];
									prevCellState2 = this.cells[2][xx][yy] & 0xf0;
									break;

								case -10:
								case -8:
									cond = 0;
									break;

								case -7:
								case -4:
									prevState = -7;
									prevCellKind = -1;
									prevCellState2 = 0;
									break;

								case -6:
								case -2:
									prevState = -6;
									prevCellKind = this.cellKind[0][index2];
									prevCellState2 = this.cells[2][xx][yy] & 0xf0;
									prevCellBits = this.cells[1][xx][yy] & 0x180;
									break;

								case -5:
								case -1:
									prevState = -5;
									prevCellKind = -1;
									prevCellState2 = 0;
									break;

								case -3:
									if (this.cellKind[0][i] == this.cellKind[0][index2]) {
										prevState = -3;
										prevCellKind = this.cellKind[0][i];
										prevCellState2 = this.cells[2][x2][y2] & 0xf0;
										break;
									}
									cond = 0;
									break;
								}
								break;
							}
						}
						// 合并相同类型的群组
						if (cond != 0) {
							this.cells[2][x2][y2] |= cond;
							// Mirror link: bit 1 here sets bit 4 on the neighbour, 2 sets 8, 4
							// sets 1 and 8 sets 2, so both cells record the link.
							this.cells[2][xx][yy] |= (cond & 0x03) != 0 ? cond << 2
									: cond >> 2;
							{
								// The absorbed group's list is appended after fc's tail and its
								// own next links are left as they are, so the outer walk over cell
								// i still visits only the original group's cells.
								int nextGroup = fc;
								this.cellIndex[1][this.cellState[1][nextGroup]] = this.cellState[0][group2];
								this.cellState[1][nextGroup] = this.cellState[1][group2];
								// A tail of -9 marks a group absorbed in this pass. The cleanup
								// below looks for these marks.
								this.cellState[1][group2] = -9;
								group2 = nextGroup;

								for (int k = this.cellState[0][group2]; k != -1; k = this.cellIndex[1][k]) {
									int x3 = k % 7;
									int y3 = k / 7;
									this.cellIndex[0][k] = nextGroup;
									this.cells[2][x3][y3] &= 0xf;
									this.cells[2][x3][y3] |= prevCellState2;
									this.cellKind[0][k] = prevCellKind;
									if (prevState == -6) {
										this.cells[1][x3][y3] = (this.cells[1][x3][y3] & ~0x180) | prevCellBits;
									}
								}
								this.cellState[2][group2] = prevState;
							}
						}
					}
				}
				// 合并
				if (group2 != group) {
					// 把合并掉的群组清空，结果移到序号最大的位置
					for (int i = 0; i < this.bottomRow; ++i) {
						// The result ends up in the highest slot among the marked groups and
						// group2. Lower marked slots are cleared, and each higher one takes over
						// the record. Example: 12 absorbed into 15, then 15 into 11, gives group2
						// 11 and marks on 12 and 15. The record moves to 12, then to 15, and 11
						// and 12 end up empty.
						if (this.cellState[1][i] != -9 && i != group2)
							continue;

						if (i < group2) {
							this.cellState[0][i] = -1;
							this.cellState[1][i] = -1;
							this.cellState[2][i] = -1;
						} else if (i > group2) {
							this.cellState[0][i] = this.cellState[0][group2];
							this.cellState[1][i] = this.cellState[1][group2];
							this.cellState[2][i] = this.cellState[2][group2];
							this.cellState[0][group2] = -1;
							this.cellState[1][group2] = -1;
							this.cellState[2][group2] = -1;
							group2 = i;
						}
					}
					// 记录状态为-10或-20的群组序号范围
					if (this.cellState[2][group2] == -10
							|| this.cellState[2][group2] == -20) {
						int slot = group2;
						if (this.minIndex > slot)
							this.minIndex = slot;
						if (this.maxIndex < slot)
							this.maxIndex = slot;
					}
					// 需要修改相同群集的群号
					for (int k = this.cellState[0][group2]; k != -1; k = this.cellIndex[1][k]) {
						this.cellIndex[0][k] = group2;
					}
				} else
					this.cellState[2][group] = -3;
			}
		}

		/**
		 * 把格子index从群组moto分离，并把群组内其余的格子重新分组
		 */
		public int regroupCell(int moto, int index) {
			int groupResult = -1;
			// A group with a single cell is returned unchanged.
			if (this.cellState[0][moto] == this.cellState[1][moto]) {
				groupResult = moto;
			} else {
				// 据当前格子的位置把相应的4个方向的联结去除
				int bits;
				int xx, yy, bits2;
				int x, y, x2, y2;
				int mask;
				x = x2 = index % 7;
				y = y2 = index / 7;
				bits = this.cells[2][x][y];
				for (int i = 0; i < 4; i++, bits >>= 1) {
					if ((bits & 1) == 0)
						continue;

					xx = x2 + this.dirOffsets[i][0];
					yy = y2 + this.dirOffsets[i][1];

					// 当前的去处
					bits2 = (int) (1 << i);

					// Clears the opposite bit on the neighbour, so the link is removed from both
					// sides.
					mask = (bits2 & 0x03) != 0 ? bits2 << 2 : bits2 >> 2;
					this.cells[2][xx][yy] &= ~mask;
				}
				// The removed cell keeps only its high bits.
				this.cells[2][x][y] &= 0xf0;

				// 再扫描
				for (int k = this.cellState[0][moto], u; k != -1; k = u) {
					// The next cell is saved first, because relinking k below overwrites
					// cellIndex[1][k].
					u = this.cellIndex[1][k];
					x2 = k % 7;
					y2 = k / 7;
					if (x2 == x && y2 == y)
						continue;

					int bits3 = this.cells[2][x2][y2];
					// 四向扫描
					int count3 = 0;
					int link2 = -1;

					for (int d = 0; d < 4; ++d) {
						if ((bits3 & 1) != 0) {
							xx = x2 + this.dirOffsets[d][0];
							yy = y2 + this.dirOffsets[d][1];
							int index2 = xx + yy * 7;
							// 仍属于群组moto的格子不计
							if (this.cellIndex[0][index2] != moto) {
								this.levelCounts[count3] = this.cellIndex[0][index2];
								++count3;
								if (link2 == -1) {
									link2 = this.cellIndex[0][index2];
								} else {
									// 最大值连接
									if (link2 < this.cellIndex[0][index2])
										link2 = this.cellIndex[0][index2];
								}
							}
						}
						bits3 >>= 1;
					}

					// 独立的处理
					if (link2 == -1) {
						// A cell with no such neighbour opens a new group in a free slot near
						// moto.
						link2 = this.findFreeSlot(moto);
						this.cellState[0][link2] = k;
						this.cellState[1][link2] = k;
						// 虽是切断但是暂设为-12
						this.cellState[2][link2] = -12;
						this.cellIndex[0][k] = link2;
						this.cellIndex[1][k] = -1;
					}
					// 结合的处理
					else {
						// 把相邻的群组合并到序号最大的群组
						if (count3 > 1) {
							for (int i = 0; i < count3; i++) {
								int group = this.levelCounts[i];
								if (group == link2)
									continue;
								for (int j = this.cellState[0][group]; j != -1; j = this.cellIndex[1][j]) {
									this.cellIndex[0][j] = link2;
								}
								this.cellIndex[1][this.cellState[1][link2]] = this.cellState[0][group];
								this.cellState[1][link2] = this.cellState[1][group];
								this.cellState[0][group] = -1;
								this.cellState[1][group] = -1;
								this.cellState[2][group] = -1;
							}
						}

						this.cellIndex[1][this.cellState[1][link2]] = k;
						this.cellState[1][link2] = k;
						this.cellIndex[0][k] = link2;
						this.cellIndex[1][k] = -1;
					}
				}

				// moto is left holding only the removed cell. cellState[2][moto] is not changed.
				this.cellState[0][moto] = index;
				this.cellState[1][moto] = index;
				this.cellIndex[0][index] = moto;
				this.cellIndex[1][index] = -1;
				groupResult = moto;
			}
			return groupResult;
		}
	}
}
