/*
 * Copies a byte range of an MP3 file into a new file beside it on a background thread, adding
 * leading header bytes and a trailing ID3v1 tag around the range. start stores the range and
 * launches the worker, and cancel raises a flag the worker checks. run probes the source with
 * Mp3Probe, then writes in order: an optional Xing block, a 4-byte frame header, the range chunk
 * by chunk, and the tag. Progress and the final screen go through MP3Tools.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;

public final class Mp3Cutter2 implements Runnable{
    public Thread thread;    
    /**
     * cancel writes this on the caller's thread and the worker reads it between chunks, so
     * volatile makes the change visible there.
     */
    public volatile boolean cancelled      = false;
    public String            sourcePath, outputPath;
    /**
     * endOffset is a length counted from startOffset, not an absolute position; run moves
     * startOffset past copied headers and shortens endOffset by a trailing tag.
     */
    public int               startOffset, endOffset, chunkSize;
    public byte              format;
    public String           sourceName;
    
    
/**
 * The worker reads these fields on the new thread and adjusts startOffset in place, so each
 * further call starts another thread over the same fields.
 */
public final void start( String path, int startOffset, int endOffset, int chunkSize, byte format ){
        this.sourcePath  = path;
        this.startOffset = startOffset;
        this.endOffset   = endOffset;
        this.chunkSize   = chunkSize;
        this.format      = format;

        thread = new Thread( this, "Cut" );

        thread.start();
    }

    public final void cancel(){
        cancelled = true;
    }


public final void run(){
        // Drops the last four characters of the source path and appends the suffix, so /e/song.mp3
        // becomes /e/song_cut.mp3.
        outputPath = sourcePath.substring(0, sourcePath.length() - 4) + "_cut" + ".mp3";

        DataInputStream input   = null;
        long            xingHeaderLength = 0;
        Mp3Probe probe = new Mp3Probe();

        boolean HasId3v1 = probe.hasId3v1Tag( sourcePath );
        boolean HasXing;
        
        // The probe result is kept in HasXing for the copy below; when a Xing header is found, the
        // copied range starts after its length.
        if( HasXing = probe.hasXingHeader(sourcePath) ){
            xingHeaderLength = probe.xingHeaderLength( sourcePath );
            startOffset += xingHeaderLength;
        }

        int             total         = 0;

        FileConnection  srcFileConn = null,
                        outFileConn = null;

        OutputStream    outputStream  = null;
        DataInputStream inputStream   = null;

        try {
            srcFileConn  = (FileConnection) Connector.open( "file://" + sourcePath, Connector.READ );
            outFileConn  = (FileConnection) Connector.open( "file://" + outputPath, Connector.READ_WRITE );

            // An earlier cut at the same path is removed, so the output starts empty.
            if (outFileConn.exists()){
                outFileConn.delete();
            }
            outFileConn.create();

            outputStream  = outFileConn.openOutputStream();
            /*
             *  copy the Xing header from the start of the source file
             */
            if( HasXing && !cancelled ){
                // A newly opened stream starts at byte 0, so these are the first xingHeaderLength
                // bytes of the source.
                byte[] temp = new byte[(int) xingHeaderLength];
                input  = srcFileConn.openDataInputStream();

                input.readFully(temp);
                outputStream.write(temp);

                input.close();
            }
            /*
             * Если формат не 3, копируем 4 байта заголовка
             */
            if ( format != 3 ){
                // Reads the source's first 4 bytes from offset 0 on a fresh stream, writes them
                // after any Xing block, and moves the start of the range 4 bytes further on.
                input = srcFileConn.openDataInputStream();

                byte[] header = new byte[4];
                input.readFully(header);
                outputStream.write(header);

                input.close();

                startOffset += 4;
            }

            /*
             * Если встречены id3tags
             */
            if ( HasId3v1 ){
                // The last 128 bytes hold the tag, which is appended after the loop instead of
                // being copied inside the range.
                endOffset -= 128;
            }

            int current = startOffset;

            byte[] fileData = new byte[chunkSize];

            do {
                /*
                 * коррекция конца чанка
                 */
                if( (current + chunkSize) > (startOffset + endOffset) ){
                    fileData = new byte[Math.abs(startOffset + endOffset - current)];
                }

                // Each chunk opens a fresh stream from offset 0 and skips to current. skipBytes and
                // readFully go on until the stream has given all that was asked.
                inputStream = srcFileConn.openDataInputStream();
                inputStream.skipBytes(current);
                inputStream.readFully(fileData);
                
                outputStream.write(fileData);

                total += fileData.length;
                
                System.out.println( "Total = " + Long.toString(total) );
                current += chunkSize;

                inputStream.close();
                MP3Tools.pbForm.label = "Копирование файла";
                // Progress is reported as the count of range bytes written so far.
                MP3Tools.pbForm.setValue(total);

            } while ( total != endOffset && !cancelled );
            /*
             *  если встречены id3v1 тэги, переписываем их
             */
            if ( HasId3v1 && !cancelled ){
                // Takes the last 128 bytes of the source by skipping fileSize - 128 bytes on a
                // fresh stream.
                inputStream    = srcFileConn.openDataInputStream();

                long offset = srcFileConn.fileSize();

                byte[] id3tags = new byte[128];

                inputStream.skipBytes((int) (offset - 128));
                inputStream.readFully(id3tags);

                inputStream.close();
                outputStream.write(id3tags);
            }
            inputStream.close();
            srcFileConn.close();

            outputStream.close();
            outFileConn.close();

            System.gc();

            // A cancelled cut leaves a partial file, whose path is handed to CardFile for
            // deletion; a finished cut is reported to the song list.
            if( cancelled ){
                new CardFile( outputPath ).delete();
            } else {
                MP3Tools.updateSongList( sourceName, 1 );
            }
            MP3Tools.display.setCurrent( MP3Tools.songList );
        } catch(IOException e) {
            // An I/O failure at any step ends the cut with an alert over the progress form.
            MP3Tools.showAlert( "Ошибка", "" + e, AlertType.INFO, MP3Tools.pbForm );
            System.out.println( "" + e );
        }
    }
}
