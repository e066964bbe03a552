/*
 * Follows a car with a scrolling top-down tile map and draws zone markers, car sprites and the HUD
 * over it. Tiles of 16 pixels are kept in mapImage, drawn through gfx, as a ring buffer of
 * screenCols by screenRows tiles. Its seam is at scrollCol/scrollRow. drawMap repaints only the
 * newly exposed column or row when the view moves one tile, and refills the whole buffer on larger
 * jumps. It then copies the buffer to the screen in up to four pieces. drawWrappedTile and
 * redrawDirtyTiles patch single tiles into the same buffer. centerOn sets the static viewX/viewY
 * that every draw method subtracts.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer
{

    int state;
    /**
     * Top-left of the visible area in map pixels; the draw methods turn map coordinates into
     * screen coordinates by subtracting these.
     */
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    int panelX;
    int panelY;
    /**
     * Size of the ring buffer in tiles. scrollCol and scrollRow name the buffer tile that holds
     * the view's top-left map tile.
     */
    public static int screenCols;
    public static int screenRows;
    int scrollCol = 0;
    int scrollRow = 0;
    /**
     * Starts at Integer.MIN_VALUE so the first drawMap sees a jump of far more than one tile and
     * fills the whole buffer. For viewX >> 4 = 5, 5 - MIN_VALUE overflows to -2147483643, which is
     * below -1.
     */
    int lastCol = 0x80000000;
    int lastRow = 0x80000000;
    GameLevel game;
    byte[] tiles;
    int mapWidth;
    int mapHeight;
    Image tileSheet;
    Image mapImage;
    Graphics gfx;
    int frameCount;
    int elapsed;
    /**
     * Tile coordinates waiting for redrawDirtyTiles: six slots of signed bytes, with dirtyCount of
     * them in use.
     */
    public static byte[] dirtyX = new byte[6];
    public static byte[] dirtyY = new byte[6];
    public static byte dirtyCount = 0;
    public static byte selectedUnit;
    public static byte cursorMode;
    public static short score;
    public static String statusText;
    int miniWidth;
    int miniHeight;
    Image miniImage;
    /**
     * Toggled by GameController on key 6; drawHud draws the minimap only while it is true.
     */
    public static boolean hudVisible = true;

    public MapRenderer()
    {
        System.currentTimeMillis();
        state = 0;
    }

    public final void centerOn(Car car)
    {
        // Positions are 16.16 fixed point, so >> 16 gives whole map pixels.
        int i = car.posX >> 16;
        int j = car.posY >> 16;
        int k = viewX;
        int i1 = viewY;
        viewX = i - (viewWidth >> 1);
        viewY = j - (viewHeight >> 1);
        // The view is clamped to the map's pixel width (mapWidth tiles of 16) minus the view width
        // minus one; height is clamped the same way.
        int j1 = (mapWidth << 4) - viewWidth - 1;
        if(viewX > j1)
            viewX = j1;
        else
        if(viewX < 0)
            viewX = 0;
        j1 = (mapHeight << 4) - viewHeight - 1;
        if(viewY > j1)
            viewY = j1;
        else
        if(viewY < 0)
            viewY = 0;
        // A jump of more than 8 pixels on either axis is halved. >> binds after +, so this is (old
        // + new) / 2: an old value of 100 and a target of 120 give 110.
        if(Math.abs(viewX - k) > 8 || Math.abs(viewY - i1) > 8)
        {
            viewX = k + viewX >> 1;
            viewY = i1 + viewY >> 1;
        }
    }

    private static void drawClippedImage(Graphics g, Image image, int x, int y, int iw, int ih, int frameW, int frameH)
    {
        // Images lying wholly outside the view are skipped. The clip is iw by ih at (x, y), and
        // the image is shifted left by frameW so that slice of a horizontal strip shows; anchor 20
        // is TOP | LEFT.
        if(x <= -iw || x >= viewWidth || y <= -ih || y >= viewHeight)
            return;
        g.setClip(x, y, iw, ih);
        g.drawImage(image, x - frameW, y, 20);
    }

    // Draws a 16x16 tile into the wrapping back buffer, split across the scroll seams
    final void drawWrappedTile(Image image, int x, int y, int w, int h, int srcX, int srcY)
    {
        // i1/j1 are the view's offset inside its tile and k3/l3 its tile-aligned origin. l1/j2 are
        // the seam in buffer pixels, k1/i2 the buffer space right of and below the seam, and i4/j4
        // the whole buffer. i3/j3 are set when the view crosses the seam.
        int i1 = viewX & 0xf;
        int j1 = viewY & 0xf;
        int k1 = screenCols - scrollCol << 4;
        int l1 = scrollCol << 4;
        int i2 = screenRows - scrollRow << 4;
        int j2 = scrollRow << 4;
        int k2 = k1 - i1;
        int l2 = i2 - j1;
        int i3 = k2 < viewWidth ? 1 : 0;
        int j3 = l2 < viewHeight ? 1 : 0;
        int k3 = viewX >> 4 << 4;
        int l3 = viewY >> 4 << 4;
        int i4 = screenCols << 4;
        int j4 = screenRows << 4;
        int l4;
        int j6;
        // The tile lands at l1 + x - k3 in the buffer, clipped to the area right of and below the
        // seam. With scrollCol 2, view origin 160 and a tile at x 176, it lands at 32 + 16 = 48.
        if((l4 = l1 + x - k3) > -16 && l4 < i4 && (j6 = j2 + y - l3) > -16 && j6 < j4)
        {
            gfx.setClip(l1 + x - k3, j2 + y - l3, 16, 16);
            gfx.clipRect(l1, j2, k1, i2);
            gfx.drawImage(image, l1 + x - k3 - srcX, j2 + y - l3, 20);
        }
        // When the view crosses the vertical seam, the tile is drawn again one buffer width
        // further left (x - k3 - k1 equals l1 + x - k3 - i4), clipped to the area left of the
        // seam. The nested block covers the corner where both seams are crossed, and the block
        // after it the area above the horizontal seam.
        if(i3 != 0)
        {
            int i5 = x - k3 - k1;
            int k6 = j2 + y - l3;
            if(i5 > -16 && i5 < i4 && k6 > -16 && k6 < j4)
            {
                gfx.setClip(x - k3 - k1, j2 + y - l3, 16, 16);
                gfx.clipRect(0, j2, l1, i2);
                gfx.drawImage(image, x - k3 - k1 - srcX, j2 + y - l3, 20);
            }
            if(j3 != 0)
            {
                int j5 = x - k3 - k1;
                int l5 = y - l3 - i2;
                if(j5 > -16 && j5 < i4 && l5 > -16 && l5 < j4)
                {
                    gfx.setClip(x - k3 - k1, y - l3 - i2, 16, 16);
                    gfx.clipRect(0, 0, l1, j2);
                    gfx.drawImage(image, x - k3 - k1 - srcX, y - l3 - i2, 20);
                }
            }
        }
        if(j3 != 0)
        {
            int k5 = l1 + x - k3;
            int i6 = y - l3 - i2;
            if(k5 > -16 && k5 < i4 && i6 > -16 && i6 < j4)
            {
                gfx.setClip(l1 + x - k3, y - l3 - i2, 16, 16);
                gfx.clipRect(l1, 0, k1, j2);
                gfx.drawImage(image, l1 + x - k3 - srcX, y - l3 - i2, 20);
            }
        }
    }

    final void redrawDirtyTiles()
    {
        // Each dirty tile is looked up in tiles, stored row by row with mapWidth entries per row.
        // It is taken from the sheet at tile index times 16, since the sheet is one row of
        // 16-pixel tiles.
        for(int i = 0; i < dirtyCount; i++)
        {
            int j = dirtyX[i] + dirtyY[i] * mapWidth;
            byte byte0 = tiles[j];
            int k = dirtyX[i] << 4;
            int l = dirtyY[i] << 4;
            drawWrappedTile(tileSheet, k, l, 16, 16, byte0 << 4, 0);
        }

        dirtyCount = 0;
    }

    final void drawLayer(Graphics g, int layer)
    {
        // In route mode 1 only the current target zone, indexed by game.playerCar.routeIndex, is
        // marked.
        if(RouteZones.mode == 1 && game.playerCar.routeIndex < RouteZones.routeLength)
        {
            int i = game.playerCar.routeIndex;
            drawUnitMarker(g, RouteZones.route[i]);
            return;
        }
        // Otherwise each zone of this layer, from cellFirstZone[layer] for cellZoneCount[layer]
        // entries, is marked when bit 0 of its flags is set.
        int j = GameState.cellZoneCount[layer];
        for(int k = 0; k < j; k++)
        {
            int l = GameState.cellFirstZone[layer] + k;
            if((RouteZones.zoneFlags[l] & 1) != 0)
                drawUnitMarker(g, l);
        }

    }

    private final void drawUnitMarker(Graphics g, int i)
    {
        // Outside beginner mode the zone shows as a green (0x00FF00) line between its two
        // endpoints. The line is drawn three times, offset one pixel left and one up, to thicken
        // it.
        if(!game.isBeginner())
        {
            int j = RouteZones.zoneX1[i] - viewX;
            int l = RouteZones.zoneY1[i] - viewY;
            int k1 = RouteZones.zoneX2[i] - viewX;
            int j2 = RouteZones.zoneY2[i] - viewY;
            g.setColor(65280);
            g.setClip(0, 0, viewWidth, viewHeight);
            g.drawLine(j, l, k1, j2);
            g.drawLine(j - 1, l, k1 - 1, j2);
            g.drawLine(j, l - 1, k1, j2 - 1);
        }
        // Markers are placed from the zone midpoint. Beginners get a 31x19 image centred on it
        // (image 19 in mode 0, 20 otherwise). Others get a 15x26 image drawn 29 pixels above it,
        // plus a bob.
        int k = (RouteZones.zoneX1[i] + RouteZones.zoneX2[i]) / 2 - viewX;
        int i1 = (RouteZones.zoneY1[i] + RouteZones.zoneY2[i]) / 2 - viewY;
        if(game.isBeginner())
        {
            k -= 15;
            i1 -= 10;
            drawClippedImage(g, game.mode != 0 ? ImageBank.getImage(20) : ImageBank.getImage(19), k, i1, 31, 19, 0, 0);
        } else
        {
            k -= 7;
            i1 -= 29;
            int l1;
            // (frameCount >> 1) % 4 steps through 0,1,2,3 every two counts. Mapping 3 to 1 gives a
            // 0,1,2,1 bob.
            if((l1 = (GameState.frameCount >> 1) % 4) == 3)
                l1 = 1;
            drawClippedImage(g, ImageBank.getImage(18), k, i1 + l1, 15, 26, 0, 0);
        }
    }

    static void drawIcon(Graphics g, Car car)
    {
        // 0x90000 is 9.0 in 16.16, half of the 18-pixel sprite, so the sprite is centred on the
        // car. angle picks the frame column of ImageBank image car.image.
        int i = (car.posX - 0x90000 >> 16) - viewX;
        int j = (car.posY - 0x90000 >> 16) - viewY;
        int k = car.angle;
        int l = car.image;
        int i1 = k;
        int j1 = j;
        int k1 = i;
        g.setClip(k1, j1, 18, 18);
        g.drawImage(ImageBank.getImage(l), k1 - i1 * 18, j1, 20);
    }

    // Refreshes the ring-buffered tile image and blits it to the screen in up to four parts
    final void drawMap(Graphics g)
    {
        // i/j is the view's top-left map tile, i1/j1 the pixel offset inside it, and i2/j2 the
        // tile movement since the last call.
        int i = viewX >> 4;
        int j = viewY >> 4;
        int i1 = viewX & 0xf;
        int j1 = viewY & 0xf;
        int i2 = i - lastCol;
        int j2 = j - lastRow;
        // A move of more than one tile on either axis, or the first call, refills the buffer from
        // tile (i, j). After each row, k2 skips the mapWidth - screenCols map tiles that fall
        // outside the buffer. The seam is then reset to the buffer origin.
        if(i2 > 1 || i2 < -1 || j2 > 1 || j2 < -1)
        {
            int k2 = i + j * mapWidth;
            int l2 = mapWidth - screenCols;
            for(int k = 0; k < screenRows; k++)
            {
                for(int i3 = 0; i3 < screenCols; i3++)
                {
                    drawTile(gfx, k2, i3 << 4, k << 4);
                    k2++;
                }

                k2 += l2;
            }

            scrollCol = 0;
            scrollRow = 0;
        } else
        {
            // One tile right: map column i + screenCols - 1 overwrites the buffer column at the
            // seam, which held the column that just left on the left. Rows start at lastRow and
            // are written from scrollRow downward, wrapping, so each map row keeps its buffer row.
            // The seam then moves right; scrollCol 15 of 16 wraps to 0.
            if(i2 == 1)
            {
                Graphics g1 = gfx;
                int k3 = lastRow;
                int i5 = i;
                Graphics g17 = g1;
                MapRenderer aclass17 = this;
                int i6 = i5 + screenCols - 1 + k3 * aclass17.mapWidth;
                int s = aclass17.scrollCol << 4;
                for(int i4 = aclass17.scrollRow; i4 < screenRows; i4++)
                {
                    aclass17.drawTile(g17, i6, s, i4 << 4);
                    i6 += aclass17.mapWidth;
                }

                for(int j4 = 0; j4 < aclass17.scrollRow; j4++)
                {
                    aclass17.drawTile(g17, i6, s, j4 << 4);
                    i6 += aclass17.mapWidth;
                }

                aclass17.scrollCol++;
                if(aclass17.scrollCol == screenCols)
                    aclass17.scrollCol = 0;
            } else
            if(i2 == -1)
            {
                // One tile left: the seam moves left first, wrapping -1 to screenCols - 1, and
                // column i is written into it.
                Graphics g2 = gfx;
                int j3 = lastRow;
                int j5 = i;
                Graphics g18 = g2;
                MapRenderer aclass18 = this;
                aclass18.scrollCol--;
                if(aclass18.scrollCol == -1)
                    aclass18.scrollCol = screenCols - 1;
                int l6 = j5 + j3 * aclass18.mapWidth;
                int t = aclass18.scrollCol << 4;
                for(int k4 = aclass18.scrollRow; k4 < screenRows; k4++)
                {
                    aclass18.drawTile(g18, l6, t, k4 << 4);
                    l6 += aclass18.mapWidth;
                }

                for(int l4 = 0; l4 < aclass18.scrollRow; l4++)
                {
                    aclass18.drawTile(g18, l6, t, l4 << 4);
                    l6 += aclass18.mapWidth;
                }

            }
            // The vertical step runs after the horizontal one. It uses the new column i and the
            // updated scrollCol, while the horizontal step used lastRow with the still-unchanged
            // scrollRow, so a diagonal one-tile move stays consistent. Moving down writes map row
            // j + screenRows - 1 at the seam row, then moves the seam down.
            if(j2 == 1)
            {
                Graphics g3 = gfx;
                int k5 = j;
                int l3 = i;
                Graphics g19 = g3;
                MapRenderer aclass19 = this;
                int i7 = l3 + (k5 + screenRows - 1) * aclass19.mapWidth;
                int u = aclass19.scrollRow << 4;
                for(int i5 = aclass19.scrollCol; i5 < screenCols; i5++)
                {
                    aclass19.drawTile(g19, i7, i5 << 4, u);
                    i7++;
                }

                for(int j6 = 0; j6 < aclass19.scrollCol; j6++)
                {
                    aclass19.drawTile(g19, i7, j6 << 4, u);
                    i7++;
                }

                aclass19.scrollRow++;
                if(aclass19.scrollRow == screenRows)
                    aclass19.scrollRow = 0;
            } else
            if(j2 == -1)
            {
                // One tile up: the seam row moves up first, wrapping to screenRows - 1, and row j
                // is written there.
                Graphics g4 = gfx;
                int l5 = j;
                int k3 = i;
                Graphics g20 = g4;
                MapRenderer aclass20 = this;
                aclass20.scrollRow--;
                if(aclass20.scrollRow == -1)
                    aclass20.scrollRow = screenRows - 1;
                int j7 = k3 + l5 * aclass20.mapWidth;
                int v = aclass20.scrollRow << 4;
                for(int k5 = aclass20.scrollCol; k5 < screenCols; k5++)
                {
                    aclass20.drawTile(g20, j7, k5 << 4, v);
                    j7++;
                }

                for(int l6 = 0; l6 < aclass20.scrollCol; l6++)
                {
                    aclass20.drawTile(g20, j7, l6 << 4, v);
                    j7++;
                }

            }
        }
        lastCol = i;
        lastRow = j;
        // The buffer seam is placed at panelX - i1, so i3 pixels of its right part show before the
        // buffer runs out. Any remaining width comes from the buffer's left part drawn i4 pixels
        // further right, and likewise below. With 16 columns (256 px), scrollCol 4 and i1 5, i4 is
        // 192 and i3 is 187; with viewWidth 240 the second piece covers the last 53 pixels.
        int k1 = panelX - i1;
        int l1 = panelY - j1;
        int i4 = screenCols - scrollCol << 4;
        int j4 = scrollCol << 4;
        int k2 = screenRows - scrollRow << 4;
        int l2 = scrollRow << 4;
        int i3 = i4 - i1;
        int j3 = k2 - j1;
        int k3 = i3 < viewWidth ? 1 : 0;
        int l3 = j3 < viewHeight ? 1 : 0;
        g.setClip(panelX, panelY, Math.min(i3, viewWidth), Math.min(j3, viewHeight));
        g.drawImage(mapImage, k1 - j4, l1 - l2, 20);
        if(k3 != 0)
        {
            g.setClip(panelX + i3, panelY, viewWidth - i3, Math.min(j3, viewHeight));
            g.drawImage(mapImage, k1 + i4, l1 - l2, 20);
            if(l3 != 0)
            {
                g.setClip(panelX + i3, panelY + j3, viewWidth - i3, viewHeight - j3);
                g.drawImage(mapImage, k1 + i4, l1 + k2, 20);
            }
        }
        if(l3 != 0)
        {
            g.setClip(panelX, panelY + j3, Math.min(i3, viewWidth), viewHeight - j3);
            g.drawImage(mapImage, k1 - j4, l1 + k2, 20);
        }
    }

    private final void drawTile(Graphics g, int i, int i1, int j1)
    {
        // An index outside tiles draws nothing, so that buffer cell keeps its previous contents.
        if(i < 0)
            return;
        if(i >= tiles.length)
        {
            return;
        } else
        {
            byte byte0 = tiles[i];
            g.setClip(i1, j1, 16, 16);
            g.drawImage(tileSheet, i1 - (byte0 << 4), j1, 20);
            return;
        }
    }

    final void drawHud(Graphics g, PlayerCar car)
    {
        // width is |forwardSpeed| * 7 / maxSpeed, 0 to 7 while speed is within maxSpeed. Image 14
        // holds two bars stacked. The top half is drawn whole; the bottom half is shifted up by
        // one half and shown through a clip 4 + width * 3 wide. At half speed, width is 3 and the
        // clip is 13 pixels.
        int i = Math.abs(car.forwardSpeed);
        int width = (i * 7) / car.maxSpeed;
        Image image = ImageBank.getImage(14);
        int height = image.getHeight() / 2;
        g.setClip(1, (viewHeight - height - 21) - 5, image.getWidth(), height);
        g.drawImage(image, 1, (viewHeight - height - 21) - 5, 20);
        g.setClip(1, (viewHeight - height - 21) - 5, 4 + width * 3, height);
        g.drawImage(image, 1, ((viewHeight - (height << 1)) - 21) - 5, 20);
        g.setClip(0, 0, viewWidth, viewHeight);
        g.drawImage(ImageBank.getImage(16), 3, 2, 20);
        // In mode 2, once timeLeft is 10000 ms or less, the timer blinks and is hidden while bit 3
        // of frameCount is set.
        if(game.mode != 2 || game.timeLeft > 0x2710 || (GameState.frameCount >> 3 & 1) == 0)
        {
            drawClippedImage(g, ImageBank.getImage(17), 25, 3, 4, 10, 70, 0);
            drawClippedImage(g, ImageBank.getImage(17), 43, 3, 4, 10, 70, 0);
            // timeLeft is split as milliseconds: 83456 gives 1 minute, 23 seconds and 45
            // hundredths. The two separators are slices of image 17 at offset 70.
            ImageBank.drawNumber(g, game.timeLeft / 60000, 18, 2, 17, 7, 1, false);
            ImageBank.drawNumber(g, Math.max(0, game.timeLeft / 1000 % 60), 28, 2, 17, 7, 2, true);
            ImageBank.drawNumber(g, game.timeLeft / 10 % 100, 46, 2, 17, 7, 2, true);
        }
        drawClippedImage(g, ImageBank.getImage(21), 3, 15, 10, 10, 0, 0);
        int j = car.zonesTaken;
        int total = RouteZones.routeLength;
        // In mode 1 both counts are halved, so 7 of 10 shows as 3 of 5. The total moves right when
        // it has two digits.
        if(game.mode == 1)
        {
            j /= 2;
            total /= 2;
        }
        ImageBank.drawNumber(g, j, 15, 15, 17, 7, 1, false);
        drawClippedImage(g, ImageBank.getImage(17), 23, 15, 4, 10, 74, 0);
        ImageBank.drawNumber(g, total, total < 10 ? 28 : 34, 15, 17, 7, 1, false);
        if(game.playerCar.zonesTaken < RouteZones.routeLength && game.mode != 2)
        {
            // The arrow aims at RouteZones.target: its midpoint when shape is 0, otherwise its
            // first endpoint. The TrigTable direction is folded to one of eight 15-pixel frames of
            // image 22. A direction of 3 becomes (8 - 2) % 8 = 6, and both 0 and 15 become 0.
            int index = RouteZones.target;
            int dx, dy;
            if(RouteZones.shape == 0)
            {
                dx = ((RouteZones.zoneX1[index] + RouteZones.zoneX2[index]) >> 1) - (car.posX >> 16);
                dy = ((RouteZones.zoneY1[index] + RouteZones.zoneY2[index]) >> 1) - (car.posY >> 16);
            }
            else
            {
                dx = RouteZones.zoneX1[index] - (car.posX >> 16);
                dy = RouteZones.zoneY1[index] - (car.posY >> 16);
            }
            int dir = TrigTable.directionOf(dx, dy);
            dir = (8 - ((dir + 1) >> 1)) % 8;
            int x1 = viewWidth - 15 - 5;
            int y1 = 5;
            short arrowW = 15;
            short arrowH = 15;
            g.setClip(0, 0, viewWidth, viewHeight);
            g.setClip(x1 - 7, y1, arrowW, arrowH);
            g.drawImage(ImageBank.getImage(22), x1 - 7 - dir * arrowW, y1, 20);
        }
        if(hudVisible && miniImage != null)
        {
            int x = viewWidth - miniWidth - 1;
            int y = viewHeight - miniHeight - 1;
            g.setClip(x + 1, y + 1, miniWidth, miniHeight);
            // >> 21 turns the 16.16 position into map pixels divided by 32, the same scale drawDot
            // gets by shifting zone coordinates right by 5.
            int k = car.posX >> 21;
            int l = car.posY >> 21;
            g.drawImage(miniImage, x + 1, y, 20);
            g.setColor(65280);
            // Outside route mode 1, each route zone with flag bit 0 set gets a dot, and the target
            // blinks. In mode 1 only the current route entry is shown, always highlighted.
            if(RouteZones.mode != 1)
            {
                for(int i1 = 0; i1 < RouteZones.routeLength; i1++)
                {
                    int j1 = RouteZones.route[i1];
                    if((RouteZones.zoneFlags[j1] & 1) != 0)
                        drawDot(g, j1, x, y, j1 == RouteZones.target);
                }

            } else
            if(game.playerCar.routeIndex < RouteZones.routeLength)
            {
                int k1 = game.playerCar.routeIndex;
                drawDot(g, RouteZones.route[k1], x, y, true);
            }
            g.setClip(x + 1, y + 1, viewWidth, viewHeight);
            g.setColor(0xff4040);
            // Enemies are drawn as red squares, then the player is drawn in black last so it sits
            // on top.
            for(int j2 = 0; j2 < GameState.enemyCount; j2++)
            {
                Car car2 = GameState.enemies[j2];
                g.drawRect((x + (car2.posX >> 21)) - 1, (y + (car2.posY >> 21)) - 1, 2, 2);
            }

            g.setColor(0);
            g.drawRect((x + k) - 1, (y + l) - 1, 2, 2);
        }
    }

    /**
     * Marks the zone centre on the minimap. The target blinks between 5 and 3 pixels on bit 3 of
     * frameCount, and l >> 1 keeps the square centred.
     */
    private static void drawDot(Graphics g, int i, int j, int k, boolean flag)
    {
        int x = (RouteZones.zoneX1[i] + RouteZones.zoneX2[i]) / 2 >> 5;
        int y = (RouteZones.zoneY1[i] + RouteZones.zoneY2[i]) / 2 >> 5;
        int l = flag && (GameState.frameCount >> 3 & 1) != 0 ? 5 : 3;
        g.setClip(j + 1, k + 1, viewWidth, viewHeight);
        g.fillRect((j + x) - (l >> 1), (k + y) - (l >> 1), l, l);
    }
}
