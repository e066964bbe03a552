/*
 * Holds the game's shared state as static fields: screen state and timing, menu selections, fonts,
 * car tables, unlock flags, a 4x4 progress grid and best times. advanceProgress reads and updates
 * progress and locked for a given row and column and reports an unlock code. saveGame and loadGame
 * store and restore the music and vibration switches, locked, progress, bestTimes and the player
 * name as one RMS record with id 1. loadGame must read each field in the same order and width that
 * saveGame writes it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameState {
    public static int state = 0;
    public static int nextState = 0;
    public static long stateStartTime = 0;
    public static int frameCount = 0;
    public static int cursor = 0;
    public static int selectedTrack = 0;
    public static int selectedCar = 0;

    /**
     * The 8 matches the eight chars that saveGame writes and loadGame reads back for the name.
     */
    public static Log playerName = new Log(8, "玩家");
    public static final int[] splashImages = { 0, 1, 2 };
    public static final int[] portraitImages = { 37, 38, 39, 40 };
    /**
     * Font.getFont takes face, style and size; 8 is MIDP's small size and 16 its large size, so
     * smallFont and mediumFont are built from the same arguments.
     */
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font mediumFont = Font.getFont(0, 0, 8);
    public static Font largeFont = Font.getFont(0, 0, 16);
    public static final int[] visibleCells = new int[4];
    public static int[] cellFirstZone;
    public static int[] cellZoneCount;
    public static int viewCellX = -1;
    public static int viewCellY = 0;
    public static int gridSize = 0;
    public static int cellSize = 0;
    public static Enemy[] enemies;
    public static int enemyCount = 0;
    public static String[] carNames = {"玛丝丽达", "米歇尔", "玛琳", "爱米莉"};
    public static int hintTimer = -1;
    public static final byte[][] trackLevels = {
        {0, 1, 2, 3}, 
        {0, 1, 2, 3}, 
        {0, 1, 2, 3}, 
        {0, 1, 2, 3}
    };
    /**
     * Each best time is saved in two bytes, so a value must stay within 0..65535 to survive a save
     * and load.
     */
    public static final int[][] bestTimes = {
        {18000, 18000, 18000, 18000}, 
        {18000, 18000, 18000, 18000}
    };
    /**
     * Cells hold 0, 1 or 2; advanceProgress fires unlocks on 2 and only ever writes 1, and only
     * into cells that are 0.
     */
    public static final byte[][] progress = {
        {0, 0, 0, 0}, 
        {1, 1, 0, 0}, 
        {0, 0, 0, 0}, 
        {1, 1, 0, 0}
    };
    public static final int[] carImages = {4, 3, 5, 6};
    /**
     * The static block below leaves index 0 unlocked and locks the rest; advanceProgress or
     * loadGame can clear them.
     */
    public static final boolean[] locked = new boolean[4];
    public static final int[][] carRatings = {
        {4, 3, 8, 2}, 
        {6, 5, 1, 4}, 
        {7, 6, 4, 8}, 
        {7, 7, 4, 8}
    };
    public static final int[][] carSpecs = {
        {3000000, 196608, 210, 25, 255}, 
        {4000000, 327680, 150, 50, 128}, 
        {6000000, 393216, 170, 75, 196}, 
        {6000000, 458752, 170, 75, 212}
    };

    public static final String[] keyLabels = {
        "左", "右", "上", "下", "0", "*或左软键", "#"
    };

    static {
    	locked[0] = false;
        for (int i = 1; i < 4; i++) {
            locked[i] = true;
        }
    }
    /**
     * Returns 60 or 61 when an unlock fires, or -1 when none does. Only the first matching branch
     * of the chain fires per call, and each one clears its locked flag or needs a 0 cell, so it
     * cannot fire twice. The all-rows check below can still replace the result with 60.
     */
    public static int advanceProgress(int i, int i2) {
        // i3 carries the unlock code and stays -1 unless a branch or the all-rows check sets it;
        // the fourth branch writes a cell but leaves it at -1.
        int i3 = -1;
        if (progress[1][0] == 2 && progress[1][1] == 2 && locked[1]) {
            locked[1] = false;
            progress[1][2] = 1;
            i3 = 60;
        } else if (progress[1][3] == 2 && progress[0][0] == 0) {
            progress[0][0] = 1;
            i3 = 61;
        } else if (progress[0][3] == 2 && locked[2]) {
            locked[2] = false;
            i3 = 60;
        } else if (progress[3][0] == 2 && progress[3][1] == 2 && progress[3][2] == 0) {
            progress[3][2] = 1;
        } else if (progress[3][3] == 2 && progress[2][0] == 0) {
            progress[2][0] = 1;
            i3 = 61;
        }
        // locked[3] opens only when column 3 of all four rows is 2; because this runs after the
        // chain, it can replace a 61 from the same call with 60.
        if (locked[3]) {
            boolean z = true;
            for (int i4 = 0; i4 < 4; i4++) {
                if (progress[i4][3] != 2) {
                    z = false;
                }
            }
            if (z && locked[3]) {
                locked[3] = false;
                i3 = 60;
            }
        }
        // Sets the cell after (i, i2) to 1 if it is 0; i2 below 3 keeps i2 + 1 inside the row.
        // Rows 0 and 2 open the next cell from any column, rows 1 and 3 only from column 2: i = 1,
        // i2 = 1 changes nothing, while i = 1, i2 = 2 sets progress[1][3].
        if (i2 < 3 && ((i == 0 || (i == 1 && i2 >= 2) || i == 2 || (i == 3 && i2 >= 2)) && progress[i][i2 + 1] == 0)) {
            progress[i][i2 + 1] = 1;
        }
        return i3;
    }

    public static void loadGame() {
        RecordStore store = null;
        try {
            // false means no store is created, so when no save exists the open throws, the catch
            // below ignores it and every field keeps its default.
            store = RecordStore.openRecordStore("MidtownMadness3", false);
            if (store != null) {
                byte[] record = store.getRecord(1);
                // Offsets run as follows: music at 0, vibration at 1, locked at 2..5, progress at
                // 6..21, best times at 22..37, name length at 38 and name chars from 39. i3, i6
                // and i9 hand the next offset from one loop to the next.
                int i2 = 0 + 1;
                MidiCanvas.musicEnabled = record[0] == 1;
                int i3 = i2 + 1;
                MidiCanvas.vibrationEnabled = record[i2] == 1;
                int i4 = 0;
                for (int pos = i3; i4 < 4; pos++) {
                    locked[i4] = record[pos] == 1;
                    i4++;
                    i3 = pos + 1;
                }
                int i5 = 0;
                int i6 = i3;
                for (int length = progress.length; i5 < length; length = length) {
                    int i7 = 0;
                    while (i7 < progress[i5].length) {
                        progress[i5][i7] = record[i6];
                        i7++;
                        i6++;
                    }
                    i5++;
                }
                int i8 = 0;
                int i9 = i6;
                for (int length2 = bestTimes.length; i8 < length2; length2 = length2) {
                    int i10 = 0;
                    while (i10 < bestTimes[i8].length) {
                        // Rebuilds each time from its high byte first; the masks remove the sign
                        // Java gives a byte, so bytes 70 and 80 give 70*256+80 = 18000.
                        bestTimes[i8][i10] = ((record[i9] << 8) & 65280) | (record[i9 + 1] & 255);
                        i9 += 2;
                        i10++;
                    }
                    i8++;
                }
                // player name: byte length followed by up to 8 chars
                byte nameLength = record[i9];
                int i11 = i9 + 1;
                ByteArrayInputStream stream = new ByteArrayInputStream(record, i11, nameLength);
                DataInputStream dataStream = new DataInputStream(stream);
                char[] chars = new char[8];
                try {
                    for (int i12 = 0; i12 < 8; i12++) {
                        chars[i12] = dataStream.readChar();
                    }
                } catch (Exception e) {
                }
                String name = new String(chars).trim();
                playerName = new Log(8, name);
            }
        } catch (RecordStoreException e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
    }

    /**
     * Writes the one save record in the order loadGame reads it back: music, vibration, four
     * locked flags, the 4x4 progress bytes, each best time as two high-first bytes, then the
     * name. This adds up to 2+4+16+16+1+16 = 55 bytes. Exceptions are swallowed, so a failure
     * before the record is written leaves the stored record as it was.
     */
    public static void saveGame() {
        RecordStore rs = null;
        try {
            // true creates the store on the first save.
            rs = RecordStore.openRecordStore("MidtownMadness3", true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.write(MidiCanvas.musicEnabled ? 1 : 0);
            dos.write(MidiCanvas.vibrationEnabled ? 1 : 0);
            for (int i = 0; i < 4; i++) {
                dos.write(locked[i] ? 1 : 0);
            }
            for (int i2 = 0; i2 < progress.length; i2++) {
                for (int i3 = 0; i3 < progress[i2].length; i3++) {
                    dos.write(progress[i2][i3]);
                }
            }
            for (int i4 = 0; i4 < bestTimes.length; i4++) {
                for (int i5 = 0; i5 < bestTimes[i4].length; i5++) {
                    // Only the low 16 bits go out, high byte first, which is the order loadGame
                    // rebuilds them in.
                    dos.write((bestTimes[i4][i5] & 65280) >> 8);
                    dos.write(bestTimes[i4][i5] & 255);
                }
            }
            // name length in bytes, then 8 chars padded with spaces
            String name = playerName.getText();
            // writeChar uses two bytes per char, so the length byte is the char count times two.
            // loadGame reads only that many bytes, so the space padding is written but never read
            // back.
            dos.write(name.length() << 1);
            for (int i6 = 0; i6 < 8; i6++) {
                try {
                    dos.writeChar(i6 < name.length() ? name.charAt(i6) : ' ');
                } catch (Exception e) {
                }
            }
            byte[] data = bos.toByteArray();
            // A new store has no records, and addRecord gives its first record id 1, the id that
            // setRecord and loadGame use afterwards.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
    }
}
