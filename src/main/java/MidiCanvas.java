/*
 * Gives a Canvas whose paint defers to the subclass's drawScreen, plus static sound helpers shared
 * by the program. MIDI files are read once into trackData by loadTrack and played through one
 * shared Player. playTrack replaces that player when the track changes, while stopMusic and
 * resumeMusic pause and continue it by saving the media time. vibrate and the music calls do
 * nothing when their flags are off.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public abstract class MidiCanvas extends Canvas
{

    public static boolean vibrationEnabled = true;
    public static boolean musicEnabled = true;
    private static String[] trackPaths = {
                                             "/start.mid", "/win.mid", "/lose.mid", "/check.mid"
                                         };
    /**
     * One slot per entry of trackPaths; a track id is an index into trackPaths.
     */
    private static byte[][] trackData = new byte[trackPaths.length][];
    private static Player player;
    private static int currentTrack = -1;
    private static long savedMediaTime = 0L;

    static void pause(long ms)
    {
        try
        {
            // An interruption or any other exception ends the wait early without error.
            Thread.sleep(ms);
        }
        catch(Exception exception) { }
    }

    protected abstract void drawScreen(Graphics g);

    public void paint(Graphics g)
    {
        drawScreen(g);
    }

    public static void vibrate(int ms)
    {
        if(vibrationEnabled)
        {
            Display display = Midtown.display;
            // Durations below 300 ms are doubled, so 100 becomes 200 while 300 stays 300.
            if(ms < 300) ms <<= 1;
            display.vibrate(ms);
        }
    }

    public static void loadTrack(int trackId)
    {
        try
        {
            // readResource catches its own errors and returns null, so a missing file stores null
            // here; this catch covers an id outside trackPaths.
            trackData[trackId] = readResource(trackPaths[trackId]);
        }
        catch(Exception exception)
        {
            return;
        }
    }

    public static void playTrack(int trackId, int channel)
    {
        if(!musicEnabled || trackId == -1)
        {
            return;
        }
        // A different track stops, deallocates and closes the old player, each step in its own try
        // so one failure does not skip the rest. The same track is stopped through stopMusic and
        // its player is started again.
        if(currentTrack != trackId)
        {
            if(player != null)
            {
                try
                {
                    player.stop();
                }
                catch(Exception ex) { }
                try
                {
                    player.deallocate();
                }
                catch(Exception ex) { }
                try
                {
                    player.close();
                }
                catch(Exception ex) { }
                player = null;
            }
        }
        else
        {
            stopMusic();
        }
        try
        {
            if(player == null)
            {
                currentTrack = trackId;
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(trackData[trackId]);
                player = Manager.createPlayer(byteArrayInputStream, "audio/midi");
                player.realize();
                player.prefetch();
                // A loop count of 1 plays the track once.
                player.setLoopCount(1);
            }
            player.start();
        }
        catch(Exception exception) { }
    }

    public static void stopMusic()
    {
        if(!musicEnabled) return;
        if(player == null)
            return;
        // State 0 is Player.CLOSED and 400 is Player.STARTED; the loop yields until the stop has
        // taken effect before deallocating. The saved position lets resumeMusic continue from it.
        if(player.getState() == 0)
            return;
        try
        {
            savedMediaTime = player.getMediaTime();
            player.stop();
            while(player.getState() == 400)
                Thread.yield();
            player.deallocate();
        }
        catch(MediaException mediaException)
        {
            mediaException.printStackTrace();
        }
    }

    public static void resumeMusic()
    {
        if(!musicEnabled) return;
        if(player == null)
            return;
        try
        {
            player.setMediaTime(savedMediaTime);
            player.start();
            savedMediaTime = 0L;
        }
        catch(MediaException mediaException)
        {
            mediaException.printStackTrace();
        }
    }

    private static byte[] readResource(String path)
    {
        byte[] data = null;
        try
        {
            InputStream inputStream = Midtown.display.getClass().getResourceAsStream(path);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Reads one byte at a time. data is set only after the whole read, so a failure before
            // then returns null.
            for(int b = inputStream.read(); b >= 0; b = inputStream.read())
            {
                byteArrayOutputStream.write(b);
            }
            data = byteArrayOutputStream.toByteArray();
            inputStream.close();
        }
        catch(Exception exception) { }
        return data;
    }

}
