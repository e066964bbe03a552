/*
 * Runs one race level. It loads the shared map once and each level file in stages, then advances
 * the race each frame. That covers the start countdown, enemy driving and trails, checkpoint
 * captures, pickups, wall bounces, car-to-car hits and a roaming body that spawns ahead of the
 * player. The expected order is reset, applyParams, loadLevelMap, then repeated loadLevel calls
 * until loadState reaches 4, then step once per frame. State is shared with the racers through
 * static fields of GameState, RouteZones, CarBody, TileFixer and MapRenderer.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class GameLevel {
	/**
	 * Indexed by enemy gear (1 or 2, set in loadLevel). Slot 0 is never set by step, and the win
	 * check starts at 1.
	 */
	private boolean[] finished = new boolean[3];
	private int counter = 0;
	/**
	 * Race order used for ranking: the player is put at index 0 and the enemies after it, then
	 * sortActors reorders them. Its length matches the player plus the two enemies made in
	 * loadLevelMap.
	 */
	public Car[] actors = new Car[3];
	public final boolean isBeginner() {
		return mode == 0 || mode == 1;
	}
	public int loadState;
	int sfxWin = 1;
	int sfxCheer = 2;
	int sfxDie = 3;
	/**
	 * In step, modes 1 and 2 run a countdown clock, while modes 0 and 3 count elapsed time up from
	 * 0. Modes 2 and 3 also record best times.
	 */
	public byte mode = 3;
	public byte variant;
	/**
	 * Must run before loadLevelMap, because isBeginner, which depends on mode, decides the zone
	 * shape and the flag given to loadZones.
	 */
	public final void reset(byte mode, byte variant) {
		this.mode = mode;
		this.variant = variant;
		// Phase 0 is the start countdown. Zeroing pauseOffset makes its 4000 ms wait count from
		// startTime.
		phase = 0;
		GameScreen.pauseOffset = 0L;
		RouteZones.shape = isBeginner() ? (byte)1 : (byte)0;
		for (int i=0; i<finished.length; i++) {
			finished[i] = false;
		}
	}

	public int score;
	public TileMap tileMap;
	public CarBody player;
	public int bonusTimer;
	
	/**
	 * Set only for timed modes. A win in mode 1 or 2 scores the elapsed time as maxTime -
	 * timeLeft.
	 */
	private static int maxTime;
	/**
	 * In milliseconds. It counts down in timed modes and up otherwise, and pickups shift it by
	 * their bonus times 10.
	 */
	public int timeLeft;
	public long startTime;
	private boolean timed;
	public byte phase;
	public PlayerCar playerCar = new PlayerCar();
	
	
	/**
	 * Columns 0 to 3 of the car's carSpecs row go to setSpecs, and column 4 is the slow-down
	 * factor used on hits. Motion fields are zeroed so the car starts still. This must run before
	 * the stage-0 load, because enemies copy carIndex and image from playerCar there.
	 */
	public final void applyParams(byte carIndex)
	{
		playerCar.carIndex = carIndex;
		playerCar.image = GameState.carImages[carIndex];
		playerCar.setSpecs(GameState.carSpecs[carIndex][0], GameState.carSpecs[carIndex][1], GameState.carSpecs[carIndex][2], GameState.carSpecs[carIndex][3]);
		playerCar.slideCounter = 0;
		playerCar.zonesTaken = 0;
		playerCar.offsetX = 0;
		playerCar.offsetY = 0;
		playerCar.slipSpeed = 0;
	}
	
	/**
	 * The tile map and the route zones are read in that order from the same stream, so the order
	 * must match the file. Two Enemy objects are created here, which caps enemyCount at 2. Any
	 * failure is rethrown as a RuntimeException carrying only the message.
	 */
	public final void loadLevelMap() {
		try {
			tileMap = new TileMap();
			DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/level.map"));
			tileMap.load(dataInputStream);
			RouteZones.loadZones(dataInputStream, GameState.gridSize, GameState.cellSize, !isBeginner());
			RouteZones.clearFlags();
			dataInputStream.close();
			GameState.enemies = new Enemy[2];
			for (int i=0; i<2; i++) {
				GameState.enemies[i] = new Enemy();
			}
			CarBody.currentTrack = tileMap;
			player = new CarBody();
		} catch (Exception exception) {
			throw new RuntimeException(exception.getMessage());
		}
	}
	/**
	 * Does one stage per call and advances loadState: 0 (or 4) reads the level file and goes to 1,
	 * 1 sets up the route and ranking and goes to 2, 2 just goes to 3, and 3 normalizes tiles and
	 * goes to 4. Calling again at 4 starts over at stage 0.
	 */
	public final void loadLevel(int levelIdx) {
		try {
			
			switch(loadState)
			{
			case 4:
			case 0:
			{
				try {
					System.gc();
					// The resource is named from mode and level, so mode 3 with level 5 opens
					// "/3_5". The header is a zone type byte, a time limit short in seconds, an
					// enemy count byte, then the player's start x, y and direction.
					DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + this.mode + "_" + levelIdx));
					byte zoneType = in.readByte();
					short timeLimit = in.readShort();
					byte enemyCount = in.readByte();
					short startX = in.readShort();
					short startY = in.readShort();
					byte startDir = in.readByte();
					this.playerCar.zonesTaken = 0;
					this.playerCar.routeIndex = 0;
					// Shifting by 16 turns the file's units into 16.16 fixed point. Since a tile
					// is 1 << 20, there are 16 file units per tile.
					this.playerCar.reset(startX << 16, startY << 16, startDir);
					GameState.enemyCount = enemyCount;
					// Each enemy record holds x, y, direction and car type. The count must not
					// exceed 2, the size of GameState.enemies.
					for(int i = 0; i < enemyCount; i++)
					{
						short enemyX = in.readShort();
						short enemyY = in.readShort();
						byte dir = in.readByte();
						byte carType = in.readByte();
						Enemy enemyA;
						(enemyA = GameState.enemies[i]).set(carType, GameState.selectedCar);
						enemyA.reset(enemyX << 16, enemyY << 16, dir);
						// A gear of 0 marks the player in moveActor. Enemies get 1 and 2, which
						// also index finished.
						enemyA.gear = i + 1;
						enemyA.carIndex = this.playerCar.carIndex;
						// Enemies take the player's car index and an image offset of 4 from the
						// player's, so applyParams must already have run.
						enemyA.image = this.playerCar.image + 4;
						enemyA.routeIndex = 0;
						enemyA.zonesTaken = 0;
					}
					RouteZones.mode = zoneType;
					RouteZones.hitTolerance = 24;
					
					RouteZones.loadRoute(in);
					
					byte pointCount;
					// Route points are tile coordinates converted to tile centres: a byte of 3
					// becomes (3 << 4) + 8 = 56, the middle of the 48 to 63 span.
					short[] x = new short[pointCount = in.readByte()];
					short[] y = new short[pointCount];
					for(int i = 0; i < pointCount; i++)
					{
						x[i] = (short)((in.readByte() << 4) + 8);
						y[i] = (short)((in.readByte() << 4) + 8);
					}
					for(int i = 0; i < enemyCount; i++)
					{
						GameState.enemies[i].setRoute(x, y, true);
					}
					if(this.mode == 2)
					{
						this.timed = true;
						// The limit is stored in milliseconds, so 90 becomes 90000.
						maxTime = this.timeLeft = timeLimit * 1000;
						RouteZones.mode = 0;
					} else if(this.mode == 1) 
					{
						this.timed = true;
						maxTime = this.timeLeft = timeLimit * 1000;
						RouteZones.mode = 1;
					} else
					{
						this.timed = false;
						this.timeLeft = 0;
						RouteZones.mode = 1;
					}
					in.close();
					System.gc();
					loadState = 1;
					return;
				} catch (IOException e) {
					// a broken level file still sets up the race order below
				}
			}
			// Runs after stage 0, or straight after a level file that failed to read. There are
			// enemyCount + 1 racers on the route. The actors slots must be filled before
			// sortActors reads them.
			case 1:
				System.gc();
				RouteZones.setupRoute(GameState.enemyCount + 1);
				RouteZones.findNearest(playerCar);
				System.gc();
				
				actors[0] = playerCar;
				
				for(int i = 0; i < GameState.enemyCount; i++)
					actors[i+1] = GameState.enemies[i];
				
				sortActors();
				loadState = 2;
				return;
			case 2:
				loadState = 3;
				return;
			// Clearing skidding removes any roaming body left from an earlier race.
			case 3:
				System.gc();
				player.skidding = false;
				TileFixer.normalizeTiles(tileMap);
				loadState = 4;
				return;
			default: break;
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage());
		}
		
	}
	
	/**
	 * Advances the race by dt milliseconds, and a dt of 0 does nothing. Outside phases 4 and 5 it
	 * first places the look-ahead window and handles the roaming body. It then moves the player
	 * and runs the per-phase logic.
	 */
	public final void step(int dt) {
		if (dt == 0) return;
		if(phase != 4 && phase != 5)
		{
			// A long frame is capped at 134 ms of movement.
			if(dt > 134)
				dt = 134;
			Car car;
			int screenCols  = MapRenderer.screenCols;
			int screenRows = MapRenderer.screenRows;
			// Shifting posX by 20 gives the tile column. The window starts as one screen's worth
			// of tiles centred on the player.
			int carX = (car = playerCar).posX >> 20;
			int carY = car.posY >> 20;
			CarBody.minX = carX - screenCols / 2;
			CarBody.minY = carY - screenRows / 2;
			CarBody.maxX = carX + screenCols / 2;
			CarBody.maxY = carY + screenRows / 2;
			// the spawn area is pushed one screen ahead; diagonal headings leave it empty
			boolean lookAhead = true;
			// Angles run 0 to 15. Headings 0, 1 and 15 move the window one screen along +x, 3 to 5
			// along -y, 7 to 9 along -x, and 11 to 13 along +y.
			if(car.angle < 2 || car.angle > 14)
			{
				CarBody.minX += screenCols;
				CarBody.maxX += screenCols;
			} else if(car.angle > 2 && car.angle < 6)
			{
				CarBody.minY -= screenRows;
				CarBody.maxY -= screenRows;
			} else if(car.angle > 6 && car.angle < 10)
			{
				CarBody.minX -= screenCols;
				CarBody.maxX -= screenCols;
			} else if(car.angle > 10 && car.angle < 14)
			{
				CarBody.minY += screenRows;
				CarBody.maxY += screenRows;
			} else
			{
				lookAhead = false;
			}
			CarBody.inBounds = false;
			if(lookAhead)
			{
				// The window is kept 3 tiles inside the map border. It only counts as a spawn area
				// if it still has positive width and height afterwards.
				if(CarBody.minX < 3)
					CarBody.minX = 3;
				else if(CarBody.maxX > CarBody.currentTrack.width - 3)
					CarBody.maxX = CarBody.currentTrack.width - 3;
				if(CarBody.minY < 3)
					CarBody.minY = 3;
				else if(CarBody.maxY > CarBody.currentTrack.height - 3)
					CarBody.maxY = CarBody.currentTrack.height - 3;
				if(CarBody.maxX - CarBody.minX > 0 && CarBody.maxY - CarBody.minY > 0)
					CarBody.inBounds = true;
			}
			// player is the roaming body, and skidding means it is active. A wrecked body
			// (tireState 3) moves under physics with delta 1024, so it travels its full offset
			// each frame.
			if(player.skidding)
			{
				CarBody body = player;
				if(body.tireState == 3)
					moveActor(body, 1024);
				screenCols = MapRenderer.screenCols;
				screenRows = MapRenderer.screenRows;
				carX = playerCar.posX >> 20;
				carY = playerCar.posY >> 20;
				// The body is dropped once its tile (wheelBase, trackWidth) is outside both the
				// look-ahead window and the screen-sized box around the player.
				if(!(body.wheelBase >= CarBody.minX && body.wheelBase <= CarBody.maxX && body.trackWidth >= CarBody.minY && body.trackWidth <= CarBody.maxY) && !(body.wheelBase >= carX - screenCols / 2 && body.wheelBase <= carX + screenCols / 2 && body.trackWidth >= carY - screenRows / 2 && body.trackWidth <= carY + screenRows / 2)) //is it near the view?
				{
					//far
					body.skidding = false;
				} else
				{
					//close
					if(body.tireState == 3) // wrecked
					{
						// A wreck slows by a fifth per frame and its spin rate driftTime decays
						// the same way. The spin accumulates in driftCount, whose bits 16 to 19
						// give the angle. Its tile is then resynced from the position.
						body.offsetX = body.offsetX * 4 / 5;
						body.offsetY = body.offsetY * 4 / 5;
						body.driftTime = body.driftTime * 4 / 5;
						body.driftCount += body.driftTime;
						body.angle = body.driftCount >> 16 & 15;
						body.wheelBase = (byte)(body.posX >> 20);
						body.trackWidth = (byte)(body.posY >> 20);
					} else //not wrecked
					{
						// follow the road tile by tile
						body.mass += body.inertia;
						if(body.mass >= 256)
						{
							body.wheelBase += body.lateralGrip;
							body.trackWidth += body.longitudinalGrip;
							byte sideX = (byte)-body.longitudinalGrip;
							byte sideY = body.lateralGrip;
							// A frameIndex divisible by 4 means a straight step. The body turns
							// onto a side tile of 40, or angles off when the side or ahead tile is
							// in 36 to 39. It reverses sideways when the tile ahead is neither.
							if(body.frameIndex % 4 == 0)
							{
								byte side = CarBody.currentTrack.getTile(body.wheelBase + sideX, body.trackWidth + sideY);
								byte ahead = CarBody.currentTrack.getTile(body.wheelBase + body.lateralGrip, body.trackWidth + body.longitudinalGrip);
								if(side == 40)
								{
									body.lateralGrip = sideX;
									body.longitudinalGrip = sideY;
									body.frameIndex -= 4;
								} else if(side >= 36 && side < 40)
								{
									body.lateralGrip += sideX;
									body.longitudinalGrip += sideY;
									body.inertia = 23;
									body.frameIndex -= 2;
								} else if(ahead >= 36 && ahead < 40)
								{
									body.lateralGrip -= sideX;
									body.longitudinalGrip -= sideY;
									body.inertia = 23;
									body.frameIndex += 2;
								} else if(ahead != 40)
								{
									body.lateralGrip = (byte)-sideX;
									body.longitudinalGrip = (byte)-sideY;
									body.frameIndex += 4;
								}
							} else
							{
								//diagonal heading
								byte stepX = (byte)(sideX + body.lateralGrip >> 1);
								byte stepY = (byte)(sideY + body.longitudinalGrip >> 1);
								byte tile;
								if((tile = CarBody.currentTrack.getTile(body.wheelBase + stepX, body.trackWidth + stepY)) == 40)
								{
									body.lateralGrip = (byte)((body.lateralGrip + stepX) / 2);
									body.longitudinalGrip = (byte)((body.longitudinalGrip + stepY) / 2);
									body.inertia = 19;
									body.frameIndex -= 2;
								} else if(tile < 36 || tile >= 40)
								{
									body.lateralGrip -= stepX;
									body.longitudinalGrip -= stepY;
									body.inertia = 19;
									body.frameIndex += 2;
								}
							}
							body.frameIndex &= 15;
							body.mass -= 256;
						}
						// The angle moves one notch per frame toward frameIndex the short way
						// round. For angle 15 and target 1 the gap is 14, so the target becomes
						// 17, the angle wraps to 0, and the next frame reaches 1.
						if(body.angle != body.frameIndex)
						{
							if (Math.abs(body.angle-body.frameIndex)>8) {
								if (body.angle<8) body.angle+=16; else body.frameIndex+=16;
							}
							if (body.angle>body.frameIndex) {
								body.angle=(byte)((body.angle-1)&15);
							} else body.angle=(byte)((body.angle+1)&15); //animation
							body.frameIndex&=15;
						}
						// ((wheelBase << 1) + 1) << 19 is the tile centre in 16.16. lateralGrip *
						// mass << 12 adds the fraction of a tile, so at mass 128 the body sits
						// half a tile toward the next centre.
						body.posX = (body.lateralGrip * body.mass << 12) + ((body.wheelBase << 1) + 1 << 19);
						body.posY = (body.longitudinalGrip * body.mass << 12) + ((body.trackWidth << 1) + 1 << 19);
					}
				}
			} else if(CarBody.inBounds)
			{
				CarBody body = player;
				// At most 3 random tiles are tried, and the range is positive because inBounds
				// requires it. A non-40 tile is retried. The first tile of 40 ends the loop, but
				// nothing spawns if all four of its neighbours are 40 too.
				for(int attempt = 0; attempt < 3; attempt++)
				{
					short randX = (short)(MathUtil.random() % (CarBody.maxX - CarBody.minX) + CarBody.minX);
					short randY = (short)(MathUtil.random() % (CarBody.maxY - CarBody.minY) + CarBody.minY);
					
					if(CarBody.currentTrack.getTile(randX, randY) != 40)
						continue;
					body.wheelBase = (byte)randX;
					body.trackWidth = (byte)randY;
					body.tireState = 1;
					byte tileUp = CarBody.currentTrack.getTile(randX, randY - 1);
					byte tileDown = CarBody.currentTrack.getTile(randX, randY + 1);
					byte tileLeft = CarBody.currentTrack.getTile(randX - 1, randY);
					byte tileRight = CarBody.currentTrack.getTile(randX + 1, randY);
					// Each neighbour in 36 to 39 adds 5 and each other non-40 neighbour adds 1. A
					// total above 4 therefore means at least one neighbour is in 36 to 39, and
					// that picks the longer direction table.
					int edges = 0;
					if(tileUp >= 36 && tileUp < 40)
						edges += 5;
					else if(tileUp != 40)
						edges++;
					if(tileDown >= 36 && tileDown < 40)
						edges += 5;
					else if(tileDown != 40)
						edges++;
					if(tileLeft >= 36 && tileLeft < 40)
						edges += 5;
					else if(tileLeft != 40)
						edges++;
					if(tileRight >= 36 && tileRight < 40)
						edges += 5;
					else if(tileRight != 40)
						edges++;
					if(edges != 0)
					{
						if(edges > 4)
						{
							if(tileUp == 36)
								body.setDirection(6);
							else if(tileUp == 38)
							{
								if(tileLeft == 37)
									body.setDirection(10);
								else if(tileLeft == 40)
									body.setDirection(8);
								else
									body.setDirection(12);
							}
							else if(tileLeft == 38)
								body.setDirection(10);
							else if(tileLeft == 37)
							{
								if(tileDown == 37)
									body.setDirection(14);
								else if(tileDown == 40)
									body.setDirection(12);
								else
									body.setDirection(0);
							}
							else if(tileDown == 37)
								body.setDirection(14);
							else if(tileDown != 39)
							{
								if(tileRight == 39)
									body.setDirection(2);
								else if(tileRight == 36)
								{
									if(tileUp == 38)
										body.setDirection(6);
									else if(tileUp == 40)
										body.setDirection(4);
									else
										body.setDirection(8);
								}
							}
							else if(tileRight == 39)
								body.setDirection(2);
							else if(tileRight != 40)
								body.setDirection(4);
							else
								body.setDirection(0);
						}
						else if(CarBody.currentTrack.getTile(randX + 1, randY) != 40)
						{
							if(CarBody.currentTrack.getTile(randX, randY - 1) != 40)
								body.setDirection(8);
							else
								body.setDirection(4);
						} else if(CarBody.currentTrack.getTile(randX, randY - 1) != 40)
						{
							if(CarBody.currentTrack.getTile(randX - 1, randY) != 40)
								body.setDirection(12);
							else
								body.setDirection(8);
						} else if(CarBody.currentTrack.getTile(randX - 1, randY) != 40)
						{
							if(CarBody.currentTrack.getTile(randX, randY + 1) != 40)
								body.setDirection(0);
							else
								body.setDirection(12);
						} else if(CarBody.currentTrack.getTile(randX, randY + 1) != 40)
						{
							if(CarBody.currentTrack.getTile(randX + 1, randY) != 40)
								body.setDirection(4);
							else
								body.setDirection(0);
						}
						body.posX = (body.lateralGrip * body.mass << 12) + ((body.wheelBase << 1) + 1 << 19);
						body.posY = (body.longitudinalGrip * body.mass << 12) + ((body.trackWidth << 1) + 1 << 19);
						// Setting inertia and skidding here makes the not-wrecked path move the
						// body from the next frame on.
						body.inertia = 19;
						body.skidding = true;
					}
					break;
				}
			}
		}
		playerCar.update(dt);
		moveActor(playerCar, dt);
		switch(phase)
		{
		case 0:
			// Once 4000 ms have passed, excluding pauses, the race starts. Enemies are staggered
			// by waitTimer, at 0 and 8 frames.
			if(System.currentTimeMillis() - startTime - GameScreen.pauseOffset > 4000)
			{
				for(int i = 0; i < GameState.enemyCount; i++)
				{
					GameState.enemies[i].waitTimer = i << 3;
				}
				phase = 1;
				GameScreen.pauseOffset = 0;
				return;
			}
			break;
		case 1: // race running
			// Each pair of enemies is tested from both sides, so a pair can be resolved twice in
			// one frame.
			timeLeft += (timed ? -dt : dt);
			for(int i = 0; i < GameState.enemyCount; i++) {
				Car carV;
				collideActors((carV = GameState.enemies[i]), playerCar);
				for(int other = 0; other < GameState.enemyCount; other++) {
					if (i!=other)
						collideActors(carV, GameState.enemies[other]);
				}
				
				if(RouteZones.tryCapture(carV))
				{
					// An enemy that has taken every zone is marked finished under its gear. Its
					// captures also rerank the actors.
					if(carV.zonesTaken == RouteZones.routeLength) {
						finished[carV.gear] = true;
					}
					sortActors();
				}
			}
			
			for(int i = 0; i < GameState.enemyCount; i++)
			{
				Enemy enemy;
				if((enemy = GameState.enemies[i]).waitTimer > 0)
				{
					// waitTimer counts frames, not milliseconds.
					enemy.waitTimer--;
					continue;
				}
				if (finished[enemy.gear]) {
					// A finished enemy stops thinking and coasts, losing a tenth of its speed each
					// frame.
					enemy.offsetX = enemy.offsetX * 9 / 10;
					enemy.offsetY = enemy.offsetY * 9 / 10;
				} else
					enemy.think();
				moveActor(enemy, dt);
				// AI (Map Trail)
				if(enemy.tickCount > 20)
				{
					// When driftCount is above 0, trail entries are filled from index driftCount -
					// 1 downward. Otherwise a new point is pushed to the front, shifting up to
					// trailCount + 1 entries, if both coordinates changed and trailCount is below
					// 39. trailLen holds the distance to the neighbouring point.
					if(enemy.driftCount > 0)
					{
						enemy.trailX[enemy.driftCount - 1] = (short)(enemy.posX >> 16);
						enemy.trailY[enemy.driftCount - 1] = (short)(enemy.posY >> 16);
						int dx = enemy.trailX[enemy.driftCount - 1] - enemy.trailX[enemy.driftCount];
						int dy = enemy.trailY[enemy.driftCount - 1] - enemy.trailY[enemy.driftCount];
						short len = (short)MathUtil.sqrt(dx * dx + dy * dy);
						enemy.trailLen[enemy.driftCount - 1] = len == 0 ? (short)1 : len;
						enemy.driftCount--;
					} else if(enemy.trailX[0] != enemy.posX >> 16 && enemy.trailY[0] != enemy.posY >> 16 && enemy.trailCount < 39)
					{
						for(int k = enemy.trailCount + 1; k >= 1; k--)
						{
							enemy.trailX[k] = enemy.trailX[k - 1];
							enemy.trailY[k] = enemy.trailY[k - 1];
							enemy.trailLen[k] = enemy.trailLen[k - 1];
						}

						enemy.trailX[0] = (short)(enemy.posX >> 16);
						enemy.trailY[0] = (short)(enemy.posY >> 16);
						int dx = enemy.trailX[1] - enemy.trailX[0];
						int dy = enemy.trailY[1] - enemy.trailY[0];
						enemy.trailLen[0] = (short)MathUtil.sqrt(dx * dx + dy * dy);
						
						enemy.trailCount++;
					}
					enemy.trailDelay = 10;
					enemy.tickCount = 0;
				}
			}
			TileMap tileMapA = tileMap;
			// hit tiles count down, then step 2 lower to the taken pickup, which normalizeTiles restores on
			// the next load
			for(int i = 0; i < TileFixer.flagByte; i++)
			{
				TileFixer.bufferC[i]--;
				if(TileFixer.bufferC[i] == 0)
				{
					tileMapA.tiles[TileFixer.bufferB[i] * tileMapA.width + TileFixer.bufferA[i]] -= 2;
					MapRenderer.dirtyX[MapRenderer.dirtyCount] = TileFixer.bufferA[i];
					MapRenderer.dirtyY[MapRenderer.dirtyCount] = TileFixer.bufferB[i];
					MapRenderer.dirtyCount++;
					// Removing an entry shifts the later ones down, and the i-- below rechecks the
					// entry moved into slot i.
					for(int k = i; k < TileFixer.flagByte - 1; k++)
					{
						TileFixer.bufferA[k] = TileFixer.bufferA[k + 1];
						TileFixer.bufferB[k] = TileFixer.bufferB[k + 1];
						TileFixer.bufferC[k] = TileFixer.bufferC[k + 1];
					}
					TileFixer.flagByte--;
					i--;
				}
			}
			// A display timer that is set to 1000 when the player takes a pickup.
			if(MapRenderer.score > 0)
				MapRenderer.score -= dt;
			if(RouteZones.tryCapture(playerCar))
			{
				MidiCanvas.playTrack(sfxDie, 1);
				// Ranked before mode 1 halves zonesTaken below, so a win keeps the player first.
				sortActors();
				// zonesTaken equal to routeLength means every checkpoint has been passed. The result is
				// a win (phase 2) unless an enemy has already finished, which gives phase 3.
				if(playerCar.zonesTaken == RouteZones.routeLength && phase == 1)
				{
					phase = 2;
					for(int i = 1; i < finished.length; i++)
					{
						if(!finished[i])
							continue;
						phase = 3;
						MidiCanvas.playTrack(sfxCheer, 1);
						break;
					}
					if(phase == 2)
					{
						MidiCanvas.playTrack(sfxWin, 1);
						if(mode == 1)
							playerCar.zonesTaken /= 2;
						bonusTimer = 500;
						// Scores are in hundredths of a second. For a timed win with maxTime 60000
						// and timeLeft 12340, the score is (60000 - 12340) / 10 = 4766. A lower
						// score replaces the stored best, with table 0 for mode 3 and table 1 for
						// mode 2.
						if(mode == 3)
							score = timeLeft / 10;
						else
							score = (maxTime - timeLeft) / 10;
						if(mode == 3 || mode == 2)
						{
							int table = mode == 3 ? 0 : 1;
							int[] bestTimes;
							if(score < (bestTimes = GameState.bestTimes[table])[GameState.selectedTrack])
								bestTimes[GameState.selectedTrack] = (short)score;
						}
					}
				} else
				{
					// Any capture that does not finish the route shows the hint for 1500 ms.
					GameState.hintTimer = 1500;
				}
			}
			RouteZones.findNearest(playerCar);
			if(GameState.hintTimer > 0)
				GameState.hintTimer -= dt;
			// Running out of time ends the race in phase 3, and mode 1 halves the zone count.
			if(timed && timeLeft <= 0)
			{
				if(mode == 1)
					playerCar.zonesTaken /= 2;
				phase = 3;
				return;
			}
			break;
		case 2:
		case 3:
			if(bonusTimer > 0)
				bonusTimer -= dt;
			// After the race the player's car is driven toward zero speed from either direction,
			// and the bonus display counts down.
			if(playerCar.forwardSpeed > 0)
			{
				playerCar.applyBrake();
			} else if(playerCar.forwardSpeed < 0)
			{
				playerCar.accelerate();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Orders the actors by race progress, leader first.
	 */
	private final void sortActors()
	{
		// An insertion sort by zonesTaken, with the most zones first.
		for(int i1 = 1; i1 <= GameState.enemyCount; i1++)
		{
			Car lb = actors[i1];
			int i2;
			// The comparison is strict, so cars with equal progress are not reordered. Only
			// actors[0..enemyCount] are read, so they must be filled first.
			for(i2 = i1; i2 > 0 && actors[i2 - 1].zonesTaken < lb.zonesTaken; i2--)
				actors[i2] = actors[i2 - 1];
			actors[i2] = lb;
		}
		System.currentTimeMillis();
	}
	
	/**
	 * Moves a car by delta * offset / 1024, pushes it out of walls, then applies any pickup under
	 * it. The roaming body wrecks on touching any car this is called for, and the device vibrates
	 * only for the player.
	 */
	private final void moveActor(Car car, int delta) {
		int newX;
		int newY;

		car.updateScreenPosition();
		if(player.skidding && collideActors(car, player) && car.gear == 0)
			MidiCanvas.vibrate(150);

		newX = car.posX + (delta * (car.offsetX >> 5) >> 5);
		newY = car.posY + (delta * (car.offsetY >> 5) >> 5);
		
		byte bounces = 0;
		int wallAngle = 0;

		int oldX = car.posX;
		int oldY = car.posY;
		// screenX << 6 >> 7 is half of screenX, so these are the tiles under the car's box edges
		// at the new position.
		int posXL = newX - (car.screenX << 6 >> 7) >> 20;
		int posXR = newX + (car.screenX << 6 >> 7) >> 20;
		int posYB = newY + (car.screenY << 6 >> 7) >> 20;
		int posYT = newY - (car.screenY << 6 >> 7) >> 20;
		int cT1 = tileMap.getWallMask(posXL, posYT);
		int cT2 = tileMap.getWallMask(posXR, posYT);
		int cB1 = tileMap.getWallMask(posXL, posYB);
		int cB2 = tileMap.getWallMask(posXR, posYB);
		// Mask bit 1 on a lower corner pushes the car up, bit 4 on an upper corner pushes it down,
		// bit 8 on a right corner pushes it left, and bit 2 on a left corner pushes it right. Each
		// push mirrors the attempted move back from the wall line with a further 2 units
		// (0x20000). It also reverses that speed component and halves it.
		if((cB2 & 1) != 0 || (cB1 & 1) != 0)
		{
			newY = (posYB << 20) - car.screenY - (oldY - newY) - 0x20000;
			car.offsetY = -car.offsetY / 2;
			bounces = 1;
			wallAngle = 0;
		} else if((cT2 & 4) != 0 || (cT1 & 4) != 0)
		{
			newY = (posYT + 1 << 20) + car.screenY + (oldY - newY) + 0x20000;
			car.offsetY = -car.offsetY / 2;
			bounces = 1;
			wallAngle = 0;
		}
		if((cT2 & 8) != 0 || (cB2 & 8) != 0)
		{
			newX = (posXR << 20) - car.screenX - (oldX - newX) - 0x20000;
			car.offsetX = -car.offsetX / 2;
			bounces++;
			wallAngle = 4;
		} else if((cT1 & 2) != 0 || (cB1 & 2) != 0)
		{
			newX = (posXL + 1 << 20) + car.screenX + (oldX - newX) + 0x20000;
			car.offsetX = -car.offsetX / 2;
			bounces++;
			wallAngle = 4;
		}
		if(bounces > 0 && car.gear == 0)
		{
			// For a one-axis bounce the player's heading turns one notch toward the nearest
			// wall-parallel direction. Angle 3 against wallAngle 0 becomes 2, and angle 13 becomes
			// 14. A heading exactly 4 away is left as it is.
			if(bounces == 1)
			{
				if(Math.abs(car.angle - wallAngle) > 8)
					car.angle -= 16;
				
				int sign = (car.angle - wallAngle) >= 0 ? 1 : -1;
				if(Math.abs(car.angle - wallAngle) > 0 && Math.abs(car.angle - wallAngle) < 4) {
					car.angle = wallAngle + (Math.abs(car.angle - wallAngle) - 1) * (sign);
				} else if(Math.abs(car.angle - wallAngle) > 4) {
					car.angle = wallAngle + (Math.abs(car.angle - wallAngle) + 1) * (sign);
				}
				car.angle &= 15;
			}
			MidiCanvas.vibrate(150);
		}
		TileMap map = tileMap;

		// Pickups are checked on the 2x2 tiles starting at the tile of (posX - screenX, posY -
		// screenY), using the position before this move.
		int startX = car.posX - car.screenX >> 20;
		int startY = car.posY - car.screenY >> 20;

		byte hit = 0;
		scan:
		for(int x = 0; x < 2; x++) {
			for(int y = 0; y < 2; y++) {
				int index = (startY + y) * map.width + startX + x;
				byte tile;
				// Tile values of 47 and above count as pickups. One is taken when its centre lies
				// within (worldWidth >> 16) + 5 units of the car.
				if((tile = map.tiles[index]) < 47)
					continue;
				
				//Contact detection
				
				int distX = (startX + x << 4) + 8 - (car.posX >> 16);
				int distY = (startY + y << 4) + 8 - (car.posY >> 16);
				int contactRange = (car.worldWidth >> 16) + 5;
				if(distX * distX + distY * distY <= contactRange * contactRange) {
					
					TileFixer.bufferA[TileFixer.flagByte] = (byte)(startX + x);
					TileFixer.bufferB[TileFixer.flagByte] = (byte)(startY + y);
					// The hit tile is queued to count down for 4 ticks of the running race, and
					// the car slows by carSpecs[carIndex][4]/256.
					TileFixer.bufferC[TileFixer.flagByte] = 4;
					MapRenderer.dirtyX[MapRenderer.dirtyCount] = TileFixer.bufferA[TileFixer.flagByte];
					MapRenderer.dirtyY[MapRenderer.dirtyCount] = TileFixer.bufferB[TileFixer.flagByte];
					MapRenderer.dirtyCount++;
					TileFixer.flagByte++;
					map.tiles[index] -= 2;
					
					car.offsetX = car.offsetX * GameState.carSpecs[car.carIndex][4] / 256;
					car.offsetY = car.offsetY * GameState.carSpecs[car.carIndex][4] / 256;
					hit = 1;
					if(car.gear == 0)
					{
						// The bonus is in steps of 10 ms, and it is negated in the count-up modes
						// 0 and 3. A bonus of 250 adds 2500 ms and shows "+2.5s". The player stops
						// scanning after one pickup, while enemies keep scanning.
						int bonus = TileFixer.speedSteps[tile - 47];
						if(this.mode == 0 || this.mode == 3)
							bonus = -bonus;
						
						timeLeft += bonus * 10;
						
						MapRenderer.score = 1000;
						MapRenderer.selectedUnit = (byte)startX;
						MapRenderer.cursorMode = (byte)startY;
						MapRenderer.statusText = bonus > 0 ? "+" : "-";
						
						int amount = Math.abs(bonus);
						
						MapRenderer.statusText = new StringBuffer(String.valueOf(MapRenderer.statusText))
								.append(Integer.toString(amount / 100)).append(".")
								.append(Integer.toString(amount / 10 % 10))
								.append("s").toString();
						break scan;
					}
				}
			}
		}
		// The new position is only written now, after the pickup scan.
		if(hit!=0 && car.gear==0) MidiCanvas.vibrate(50);
		car.posX = newX;
		car.posY = newY;
	}

	/**
	 * Collision detection between two cars.
	 * @param car1 the moving car
	 * @param car2 the car it may hit
	 * @return whether the cars touched
	 */
	private boolean collideActors(Car car1, Car car2) {
		// 1310720 is 20 << 16, so cars more than 20 units apart on either axis are skipped.
		int boxRange = 1310720; // bounding box pre-check
		if(Math.abs(car1.posX - car2.posX) > boxRange || Math.abs(car1.posY - car2.posY) > boxRange) {
			return false;
		}
		Car car3 = car1;
		Car car4 = car2;
		// both ends of each car are looked up in the first car's tables
		int x1 = (car3.posX >> 8) + (car3.cosTable[car3.angle] >> 9);
		int y1 = (car3.posY >> 8) + (car3.sinTable[car3.angle] >> 9);
		int x2 = (car4.posX >> 8) + (car3.cosTable[car4.angle] >> 9);
		int y2 = (car4.posY >> 8) + (car3.sinTable[car4.angle] >> 9);
		int x3 = (car3.posX >> 8) - (car3.cosTable[car3.angle] >> 9);
		int y3 = (car3.posY >> 8) - (car3.sinTable[car3.angle] >> 9);
		int x4 = (car4.posX >> 8) - (car3.cosTable[car4.angle] >> 9);
		int y4 = (car4.posY >> 8) - (car3.sinTable[car4.angle] >> 9);
		int collisionThreshold = (car3.worldWidth >> 9) + 2;
		boolean collided = false;
		if((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) <= collisionThreshold * 2 * collisionThreshold) {
			collided = true;
		} else if((x1 - x4) * (x1 - x4) + (y1 - y4) * (y1 - y4) <= collisionThreshold * 2 * collisionThreshold) {
			collided = true;
		} else if((x3 - x2) * (x3 - x2) + (y3 - y2) * (y3 - y2) <= collisionThreshold * 2 * collisionThreshold) {
			collided = true;
		} else if((x3 - x4) * (x3 - x4) + (y3 - y4) * (y3 - y4) <= collisionThreshold * 2 * collisionThreshold) {
			collided = true;
		}
		if(!collided) {
			return false;
		}
		int deltaX = (car2.posX >> 8) - (car1.posX >> 8);
		int deltaY = (car2.posY >> 8) - (car1.posY >> 8);
		int dist;
		
		// Cars at the same centre get no response and report no hit.
		if((dist = MathUtil.sqrt(deltaX * deltaX + deltaY * deltaY)) == 0) // impact vector
			return false;
		
		// n is the unit impact normal scaled by 256. friction works out to a quarter of the two
		// cars' summed speeds along the normal. tanspeed1 is car1's speed across the normal.
		int nX = (deltaX << 8) / dist;
		int nY = (deltaY << 8) / dist;
		int friction = (Math.abs((car1.offsetX >> 8) * nX + (car1.offsetY >> 8) * nY) + Math.abs((car2.offsetX >> 8) * nX + (car2.offsetY >> 8) * nY)) >> 10;
		int tanspeed1 = (car1.offsetX >> 8) * -nY + (car1.offsetY >> 8) * nX >> 8;
		if(car2 == player) {
			// the hit body is knocked away along the impact normal and starts spinning
			car1.offsetX = car1.offsetX * GameState.carSpecs[car1.carIndex][4] >> 8;
			car1.offsetY = car1.offsetY * GameState.carSpecs[car1.carIndex][4] >> 8;
			// The knock on the body is clamped to 2560 per axis. If both axes are below 96, the
			// larger one is raised to 256. The spin is randomly plus or minus 1 << 16.
			int force = friction * 3 / 4 * GameState.carSpecs[car1.carIndex][4] >> 8;
			
			int impulseX = force * nX >> 7;
			int impulseY = force * nY >> 7;

			int signX = impulseX > 0 ? 1 : -1;
			int velX = Math.min(Math.abs(impulseX), 2560);
			int signY = impulseY > 0 ? 1 : -1;
			int velY = Math.min(Math.abs(impulseY), 2560);
			if(velX < 96 && velY < 96) {
				if(velX > velY) {
					velX = 256;
				} else {
					velY = 256;
				}
			}
			velX *= signX;
			velY *= signY;
			CarBody carB;
			(carB = (CarBody)car2).tireState = 3; //wrecked
			carB.offsetX = velX << 8;
			carB.offsetY = velY << 8;
			carB.driftTime = ((MathUtil.random() & 1) << 1) - 1 << 16;
		} else {
			// Each car keeps its sideways speed and leaves along the normal away from the other.
			// The cars are also pushed one unit apart.
			car1.setOffset(-friction * nX + tanspeed1 * -nY, -friction * nY + tanspeed1 * nX);
			car1.posX -= nX << 8;
			car1.posY -= nY << 8;
			int tanspeed2 = (car2.offsetX >> 8) * -nY + (car2.offsetY >> 8) * nX >> 8;
			car2.setOffset(friction * nX + tanspeed2 * -nY, friction * nY + tanspeed2 * nX);
			car2.posX += nX << 8;
			car2.posY += nY << 8;
		}
		return true;
	}
}
