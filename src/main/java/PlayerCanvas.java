/*
 * Plays one audio file through an MMAPI Player and draws a progress bar with two cut marks on a
 * Canvas. loadTrack creates and starts the player and launches a thread that repaints every 100
 * ms, moves the playhead and updates position, which formatTime reads as milliseconds and which
 * the key handlers share. Holding left or right pauses playback and steps position inside that
 * loop; releasing the key seeks the player there and resumes. Fire records the end and start marks
 * in turn, and close stops the loop and frees the player.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class PlayerCanvas extends Canvas implements Runnable
{

    public Player player;
    public FrameHeader trackInfo = new FrameHeader();

    /**
     * Used only to measure the remaining-time text for right alignment.
     */
    public Font font = Font.getFont( Font.FONT_STATIC_TEXT );
    public boolean seekingForward = false;
    public boolean seekingBackward = false;
    public boolean paused = false;
    public boolean running = true;
    /**
     * The canvas size is captured once at construction; the bar, playhead and icon positions all
     * derive from these values.
     */
    public int width = this.getWidth();
    public int height = this.getHeight();

    public long position = 0;
    public long markStart = 0;
    public long markEnd = 0;

    public long duration = 0;

    /**
     * Grows by 100 on each 100 ms tick while a seek key is held and returns to 0 on release, so
     * seeking speeds up: steps of 1000, 1100 and 1200 add 3300 after three ticks.
     */
    public int seekStep = 0;

    /**
     * Pixel x of the playhead on the bar; the mark x fields copy it when fire records a mark.
     */
    public int playheadX = 10;
    public int markStartX = 10;
    public int markEndX = 10;

    /**
     * While true, paint fills from the start mark to the playhead; once an end mark is recorded it
     * is false and paint fills between the two marks.
     */
    public boolean markingStart = true;

    public String title = "";

    private Image playImage;
    private Image pauseImage;
    private Image markImageA;
    private Image markImageB;

    /**
     * Divisor from player time to position and duration; format 1 uses 1 and the others use 1000,
     * while keyReleased multiplies position by 1000 when seeking.
     */
    public int timeScale = 1000;
    public String urlPrefix = "file:/";


    public PlayerCanvas( byte format, String title ){

        if (format == 0) {
            this.timeScale = 1000;
            this.urlPrefix = "file:/";
        } else if (format == 1) {
            this.timeScale = 1;
            this.urlPrefix = "file://";
        } else if (format == 2) {
            this.timeScale = 1000;
            this.urlPrefix = "file://";
        } else if (format == 3) {
            this.timeScale = 1000;
            this.urlPrefix = "file://";
        }
        this.title = title;

        try {
            playImage = Image.createImage( "player/play.png" );
        } catch( Exception e ){
            playImage = null;
        }
        try {
            pauseImage = Image.createImage( "player/pause&stop.png" );
        } catch( Exception e ){
            pauseImage = null;
        }
        try{
            markImageA = Image.createImage( "player/M1.png" );
        } catch( Exception e ){
            markImageA = null;
        }
        try{
            markImageB = Image.createImage( "player/M2.png" );
        } catch( Exception e ){
            markImageB = null;
        }
    }


public final void loadTrack( String path ) throws IOException, MediaException
    {
        // Fills trackInfo, whose bitrate paint shows under the title.
        trackInfo.read( path );
        // A player that cannot be created throws to the caller, and no refresh thread starts.
        // play() itself ignores a failed start.
        player = Manager.createPlayer(urlPrefix + path);
        play();
        // Read after play has taken the player through realize and prefetch; an unknown duration
        // of -1 divided by 1000 becomes 0.
        duration = (player.getDuration() / timeScale);

        new Thread(this, "AudioPlayer").start();
    }


    // ------------------------------------------------------------------------
    public final void run() {
        // Runs until close clears running.
        while( running ){
            repaint();

            try {
                Thread.sleep(100);
            } catch( Exception e ){}

            // Maps position onto the bar from x=10 to width-10, multiplying before dividing. With
            // width 240, position 30000 and duration 120000: 220*30/120+10 = 65. Under one
            // second, or unknown, the duration has no whole seconds, and the playhead stays put.
            if( duration >= 1000 )
                playheadX = ( width - 20 ) * ( int )( position / 1000 ) / ( int )( duration / 1000 ) + 10;

            // The check comes before the step, so position can pass duration by one step and is
            // clamped on the next tick; seeking backward works the same way toward 0. pause runs
            // on every tick but only stops a started player.
            if( seekingForward ){
                pause();
                if (position < duration) {
                    position += 1000 + seekStep;
                    seekStep += 100;
                } else {
                    position = duration;
                }
            } else if( seekingBackward ){
                pause();
                if (position > 0) {
                    position -= 1000 + seekStep;
                    seekStep += 100;
                } else {
                    position = 0;
                }
            } else {
                try{
                    // Outside a seek, position follows the player. With timeScale 1 an unknown
                    // time of -1 is skipped; with 1000, integer division turns -1 into 0.
                    if( (player.getMediaTime() / timeScale) != -1 )
                        position = ( player.getMediaTime() / timeScale );
                } catch( Exception e ){}
            }
        }
    }


    // ------------------------------------------------------------------------
   public final void close(){
        // Clearing running ends the refresh loop after its current tick.
        running = false;

        if (player != null) {
            // Only a player in the realized, prefetched or started state is deallocated and
            // closed; any other state leaves it untouched.
            if ((player.getState() == player.PREFETCHED) || (player.getState() == player.REALIZED) || (player.getState() == player.STARTED)) {
                player.deallocate();
                player.close();
            }
        }
    }


    // ------------------------------------------------------------------------
    private void rewind(){
        // перематываем в начало
        try {
            // Moves playback to 0, marks it paused, then stops a started player, so UP later
            // resumes from the beginning.
            player.setMediaTime( 0 );
            paused = true;
        } catch (Exception ex) {}

        if( player != null ){
            if( player.getState() == player.STARTED ){
                try{
                    player.stop();
                } catch( MediaException me ){}
            }
        }
    }


    // ------------------------------------------------------------------------
    private void play(){
        // Walks the player up from its current state: UNREALIZED goes through realize and
        // prefetch, REALIZED through prefetch, then start; paused is cleared first in every case.
        paused = false;
        if (player != null) {
            if (player.getState() == player.PREFETCHED) {
                try{
                    player.start();
                } catch( MediaException me ){}
            } else {
                if (player.getState() == player.REALIZED) {
                    try {
                        player.prefetch();
                        player.start();
                    } catch (MediaException me) {}
                } else if (player.getState() == player.UNREALIZED) {
                    try {
                        player.realize();
                        player.prefetch();
                        player.start();
                    } catch (MediaException me) {}
                }
            }
        }
    }


   // ------------------------------------------------------------------------
    public final void pause(){
        if( player != null ){
            if( player.getState() == player.STARTED ){
                try{
                    // paused changes only when the player was STARTED, so the repeated pause calls
                    // during seek ticks set it once.
                    paused = true;
                    player.stop();
                } catch( MediaException me ){}
            }
        }
    }


    // ------------------------------------------------------------------------
    public final void paint( Graphics g ){
        // Keeps the playhead inside the bar drawn from x 9 to width - 9.
        if( playheadX > ( width - 10 ) ){
            playheadX = width - 10;
        }
        if( playheadX < 10 ){
            playheadX = 10;
        }

        g.setColor( 255, 255, 255 );
        g.fillRect( 0, 0, width, height );

        g.setColor(0,0,0);
        g.drawString(title, 10, 10, Graphics.TOP|Graphics.LEFT);
        g.drawString(trackInfo.bitrate() + " Кбит/с", 10, 30, Graphics.TOP|Graphics.LEFT);
        g.drawString(formatTime(duration), 10, 50, Graphics.TOP|Graphics.LEFT);
        g.drawString(formatTime(position), 10, height-40, Graphics.TOP|Graphics.LEFT);
        g.drawString(formatTime(duration - position), width - 10 - font.stringWidth((duration - position) / 1000 + " сек"), height - 40, Graphics.TOP|Graphics.LEFT);

        // playbar
        g.setColor(0,0,0);
        g.drawRect( 9, height - 20, width-18, 10 );

        // play / pause icons
        if( paused ){
            // The play or pause icon is centred horizontally with its bottom edge 25 pixels above
            // the canvas bottom, above the bar.
            g.drawImage( pauseImage, width / 2 - (pauseImage.getWidth()/2), (height - 25) - pauseImage.getHeight(), Graphics.TOP|Graphics.LEFT );
        } else {
            g.drawImage( playImage, width / 2 - (playImage.getWidth()/2), (height - 25) - playImage.getHeight(), Graphics.TOP|Graphics.LEFT );
        }

        // markers' region
        if( markingStart ){
            g.setColor( 0, 0, 255 );
            g.fillRect( markStartX, height - 19, playheadX - markStartX, 9 );

            g.drawImage( markImageA, width - markImageA.getWidth() - 10, 30, Graphics.TOP|Graphics.LEFT );

            g.setColor(0,0,0);

            g.drawString(formatTime(markStart), width - markImageA.getWidth() - 10, (30+2)+markImageA.getHeight(), Graphics.TOP|Graphics.LEFT);

        } else {
            // After an end mark is recorded, red fills between the two stored mark positions.
            g.setColor( 225, 0, 0);
            g.fillRect( markStartX, height-19, (markEndX - markStartX), 9);


            g.drawImage( markImageA, width - markImageA.getWidth() - 10, 30, Graphics.TOP|Graphics.LEFT );

            // Mark B's image is stacked below mark A's image and its time label.
            g.drawImage( markImageB, width - markImageB.getWidth() - 10, (32)+markImageA.getHeight()+22, Graphics.TOP|Graphics.LEFT );

            g.setColor(0,0,0);

            g.drawString(formatTime(markStart), width - markImageA.getWidth() - 10, (30+2)+markImageA.getHeight(), Graphics.TOP|Graphics.LEFT);

            g.drawString(formatTime(markEnd), width - markImageB.getWidth() - 10, (32)+markImageA.getHeight()+22+markImageB.getHeight()+2, Graphics.TOP|Graphics.LEFT);
        }

        // playhead
        g.setColor(0,0,0);
        // The playhead is 4 pixels wide and starts one pixel left of playheadX.
        g.fillRect(playheadX - 1, height-19, 4, 9);

        System.gc();
    }



    // ------------------------------------------------------------------------
    private static String formatTime( long msec ){
        String text = "";
        int sec;
        // Formats as mm:ss with both parts zero-padded to two digits, and minutes over 99 print in
        // full. For 125000: 2 minutes, 5000 left over, 5 seconds, giving 02:05.
        int sec1 = (int) (msec / 60000);

        if (sec1 < 10) {
            text += "0" + sec1;
        } else {
            text += sec1;
        }

        text += ":";

        sec = (int) (msec - sec1 * 60000);
        sec = sec / 1000;

        if (sec < 10)
            text += "0" + sec;
        else {
            text += sec;
        }

        return text;
    }

    // ------------------------------------------------------------------------
    public final void keyPressed( int keyCode ){
        int action = getGameAction( keyCode );

        if( action == Canvas.RIGHT ){
            seekingForward = true;
        }

        if( action == Canvas.LEFT ){
            seekingBackward = true;
        }

        // DOWN rewinds to 0 and leaves playback stopped.
        if( action == Canvas.DOWN ){
            rewind();
        }

        if( action == Canvas.UP ){
            if( paused )
                play();
            else
                pause();
        }

        if( action == Canvas.FIRE ){
            // Marks alternate with the end first: from the initial state the first fire records
            // the end mark while the start stays at 0 and x 10, and the next fire records the
            // start and reopens the blue fill from there.
            if( markingStart == true ){
                markEnd = position;
                markEndX = playheadX;
                markingStart = false;
            } else {
                markStart = position;
                markStartX = playheadX;
                markingStart = true;
            }
        }
    }


    // ------------------------------------------------------------------------
    public final void keyReleased( int keyCode ){
        int action = getGameAction( keyCode );

        // Sets the player to position * 1000, treating position as milliseconds and media time as
        // microseconds, then resumes playback.
        if( action == Canvas.RIGHT ){
            seekingForward = false;
            seekStep = 0;
            try{
                player.setMediaTime( position * 1000 );
            } catch( Exception e ){}
            play();
        }

        if( action == Canvas.LEFT ){
            seekingBackward = false;
            seekStep = 0;
            try{
                player.setMediaTime( position * 1000 );
            } catch( Exception e ){}
            play();
        }

    }


}
