/*
 * A MIDlet that browses the phone's storage as a list of folders and MP3 files and runs every menu
 * action through the single commandAction method. The current folder path is kept in nameP, and
 * nameP plus the selected entry of songList names the file that most actions work on. Settings
 * (block size piece, phone model index, two encoding choices in aCod, and a bookmarked folder
 * nameM) are read from the "mp3tools" record store in startApp and written back by saveRecords.
 * Cutting, tag saving and joining are handed to Mp3Cutter, Mp3Cutter2, Id3Tags and Mp3Joiner while
 * the shared ProgressForm pbForm is shown with a matching cancel command.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

 public class MP3Tools extends MIDlet implements CommandListener
 {

    /**
     * Commands are told apart by object identity in commandAction, not by label, so two commands
     * with the same text (the two OK commands, the three cut commands, the cancel commands) lead
     * to different branches.
     */
    private Command cmdExit               = new Command("Thoa\u0301t",                  Command.SCREEN, 2);
    private Command cmdNav                = new Command("Chuy\u00ea\u0309n h\u01b0\u01a1\u0301ng",        Command.SCREEN, 2);
    private Command cmdBack               = new Command("Tr\u01a1\u0309 la\u0323i",     Command.BACK, 1);
    /**
     * Shared back command for most secondary screens; its branch only switches back to songList
     * and rebuilds nothing.
     */
    private Command cmdCancel             = new Command("Hu\u0309y",                 Command.BACK, 1);
    /**
     * Unlike cmdCancel, this one also closes and drops the player canvas.
     */
    private Command cmdCancelSong         = new Command("Hu\u0309y",                 Command.BACK, 1);
    private Command cmdOk                 = new Command("OK",                    Command.SCREEN, 2);
    /**
     * Kept apart from cmdOk because the cmdOk branch reads navList's selection, which would be
     * wrong for the search box.
     */
    private Command cmdSearchOk           = new Command("OK",                    Command.SCREEN, 2);
    private Command cmdCutList            = new Command("C\u0103\u0301t",                  Command.SCREEN, 2);
    private Command cmdCutDialog          = new Command("C\u0103\u0301t",                  Command.SCREEN, 2);
    private Command cmdCutConfirm         = new Command("C\u0103\u0301t",                  Command.SCREEN, 2);
    /**
     * One cancel command per cutter, so the branch knows whether cCutTime or cCutBytes is running.
     */
    private Command cmdCancelCutTime      = new Command("Hu\u0309y",                  Command.SCREEN, 1);
    private Command cmdCancelCutBytes     = new Command("Hu\u0309y",                  Command.SCREEN, 1);
    private Command cmdFile               = new Command("File",                 Command.SCREEN, 2);
    private Command cmdFileOk             = new Command("Ok",                   Command.SCREEN, 2);
    private Command cmdRenameOk           = new Command("Ok",                   Command.SCREEN, 2);
    private Command cmdDeleteYes          = new Command("Co\u0301",                   Command.SCREEN, 2);
    private Command cmdDeleteNo           = new Command("Kh\u00f4ng",                Command.SCREEN, 2);
    private Command cmdTags               = new Command("Tags",                 Command.SCREEN, 2);
    private Command cmdSaveTag            = new Command("L\u01b0u",                  Command.SCREEN, 2);
    private Command cmdClearV1            = new Command("Xo\u0301a tags ID3v1",      Command.SCREEN, 2);
    private Command cmdClearV2            = new Command("Xo\u0301a tags ID3v2",      Command.SCREEN, 2);
    private Command cmdCopyV1ToV2         = new Command("ID3v1 -> ID3v2",       Command.SCREEN, 2);
    private Command cmdCopyV2ToV1         = new Command("ID3v2 -> ID3v1",       Command.SCREEN, 2);
    private Command cmdCancelTag          = new Command("Hu\u0309y",                  Command.SCREEN, 1);
    private Command cmdSetPiece           = new Command("Ca\u0300i \u0111\u0103\u0323t",           Command.SCREEN, 2);
    private Command cmdSaveSettings       = new Command("L\u01b0u",                  Command.SCREEN, 2);
    private Command cmdInfo               = new Command("Th\u00f4ng tin",        Command.SCREEN, 2);
    private Command cmdWatch              = new Command("Danh sa\u0301ch n\u00f4\u0301i",     Command.SCREEN, 2);
    private Command cmdAddWatch           = new Command("Th\u00eam va\u0300o danh sa\u0301ch n\u00f4\u0301i",     Command.SCREEN, 2);
    private Command cmdDelWatch           = new Command("Xo\u0301a kho\u0309i Watchlist",     Command.SCREEN, 2);
    private Command cmdClearWatch         = new Command("Xo\u0301a danh sa\u0301ch",     Command.SCREEN, 2);
    private Command cmdGlue               = new Command("N\u00f4\u0301i",     Command.SCREEN, 2);
    private Command cmdCancelGlue         = new Command("Hu\u0309y",                 Command.SCREEN, 1);

    /**
     * Assigned once at the end of the constructor; static so the static showAlert can use it.
     */
    public static Display    display;
    private Displayable pausedDisplayable;
    /**
     * Replaced by a new List on every buildSongList call; updateSongList edits whichever instance
     * is current.
     */
    public static List songList;
    /**
     * Created once and never rebuilt, so its entries (full paths) survive moving between folders.
     */
    private List watchList = new List("Danh sa\u0301ch n\u00f4\u0301i",List.IMPLICIT);
    private List fileMenu;
    private List navList;
    private TextBox searchBox;
    private Form form;
    public static Alert alert;
    private TextBox renameBox;
    private ChoiceGroup cgFrames;
    private PlayerCanvas cSDialog;
    private Mp3Cutter cCutTime;
    private Mp3Cutter2 cCutBytes;
    private Id3Tags cTag;
    private Mp3Joiner cGlue;
    /**
     * One progress screen shared by the cut, tag and join operations; each start replaces it.
     */
    public static ProgressForm pbForm;
    /**
     * Index 0 is the tag-reading encoding choice and index 1 the tag-writing choice, each 0 or 1
     * to match the settings choice groups; stored as record 3.
     */
    public static byte[] aCod = new byte[2];
    public Image[] aIcons     = null;
    public static Image iAudio;
    private Image iAudioTmp;
    private Image iDisk;
    private Image iFolder;
    private TextField  tfBitrate;

    private TextField  tfTime;
    private TextField  tfTime2;

    private TextField  tfArtist;
    private TextField  tfAlbum;
    private TextField  tfTitle;
    private TextField  tfArtist2;
    private TextField  tfAlbum2;
    private TextField  tfTitle2;
    private TextField  tfPiece;
    private ChoiceGroup cgModel;
    private ChoiceGroup cgCodR;
    private ChoiceGroup cgCodW;
    public RecordStore recordStore = null;
    /**
     * Entry names of the current listing; folders end with "/".
     */
    public String    nameT[];
    /**
     * Current folder path; empty means the list of roots. Folder names ending in "/" are appended
     * to it, so a non-empty path ends with "/".
     */
    public String    nameP;
    /**
     * Bookmarked folder, stored as record 4 and restored by the "go to bookmark" navigation item.
     */
    public String    nameM;
    /**
     * Block size in bytes handed to the cutters, the tag writer, the joiner and CardFile.copyTo.
     */
    public int     piece;
    public String   sPiece;
    /**
     * A one-element array so it can be passed straight to getRecord and addRecord; holds the
     * selected phone model index 0..3.
     */
    public byte[]  model = new byte[1];


    /**
     * Sets the defaults that stay in force when the record store is missing, loads the four icons
     * and prepares the screens that are built only once.
     */
    public MP3Tools()
    {
          nameP   = "";
          nameM   = "";
          piece   = 200000;
          sPiece  = "000200000";

          // Both encoding choices default to index 1 until record 3 overrides them.
          aCod[0] = 1;
          aCod[1] = 1;

          nameP = "";

          // A missing icon resource leaves that icon null; List accepts null images, so entries
          // just show without one.
          try{
          iAudio = Image.createImage("/fbrowser/audio.png");
              }
          catch(IOException ioe){
          iAudio=null;
              }
          try{
          iAudioTmp = Image.createImage("/fbrowser/audiotmp.png");
              }
          catch(IOException ioe){
          iAudioTmp=null;
              }
          try{
          iDisk = Image.createImage("/fbrowser/disk.png");
              }
          catch(IOException ioe){
          iDisk=null;
              }
          try{
          iFolder = Image.createImage("/fbrowser/folder.png");
              }
          catch(IOException ioe){
          iFolder=null;
              }


        // The watch list's listener is not set here; the cmdWatch branch sets it before showing
        // the list.
        watchList.addCommand(cmdCancel);
        watchList.addCommand(cmdGlue);
        watchList.addCommand(cmdDelWatch);
        watchList.addCommand(cmdClearWatch);
        // The search box gets its listener in the navigation branch just before it is shown.
        searchBox = new TextBox("B\u0103\u0301t \u0111\u00e2\u0300u v\u01a1\u0301i...", "", 255, TextField.ANY);
        searchBox.addCommand(cmdCancel);
        searchBox.addCommand(cmdSearchOk);

        display = Display.getDisplay(this);
    }

    /**
     * Remembering the current screen lets startApp resume it instead of reloading settings and
     * rebuilding the list.
     */
    public void pauseApp()
    {
        pausedDisplayable = display.getCurrent();
    }

    public void destroyApp(boolean unconditional)
    {
    }

    /**
     * Only the first start (nothing remembered by pauseApp) reads settings; later calls just
     * restore the saved screen.
     */
    public void startApp()
    {
        if (pausedDisplayable == null)
        {
            try{
            // Records are read by id 1..4 in the order saveRecords adds them. Any exception skips
            // the remaining reads, so fields not yet read keep their constructor defaults, e.g. on
            // first run when the store does not exist and openRecordStore is called with
            // createIfNecessary false.
            byte record[] = new byte[9];
            recordStore = RecordStore.openRecordStore("mp3tools",false);
            recordStore.getRecord(1,record,0);
            // The record holds nine ASCII digits, so "000200000" parses to 200000; a longer record
            // makes getRecord throw into the catch.
            piece=Integer.parseInt(new String(record));
            sPiece=new String(record);
            System.out.println("piece = "+piece);
            recordStore.getRecord(2,model,0);
            System.out.println("model = "+model[0]);
            recordStore.getRecord(3,aCod,0);
            System.out.println("codR = "+aCod[0]+"     codW = "+aCod[1]);
            byte record4[] = new byte[255];
            recordStore.getRecord(4,record4,0);
            nameM=(new String(record4)).trim();
            System.out.println("nameM = "+nameM);
            recordStore.closeRecordStore();
            }
            catch(Exception e)
            {
                      System.out.println(e+"");
            }
            // nameP is still empty here, so the first screen is the list of roots, not the
            // bookmark.
            buildSongList();
            display.setCurrent(songList);

        } else
        {
            display.setCurrent(pausedDisplayable);
        }
    }

    /**
     * Edits the shown songList in place instead of rebuilding it: mode 1 inserts s after the
     * selected entry unless an entry with the same text exists, mode 2 deletes the selected entry
     * (s ignored), mode 3 replaces the selected entry's text with s and the audio icon; other
     * modes do nothing. Modes 2 and 3 need a selected entry, since delete and set throw on index
     * -1.
     */
    public static void updateSongList(String s, int i)
    {
      boolean flag = false;
      switch(i)
      {
         case 1:

          // Compares whole entry texts; the scan continues past a match but only the flag matters.
          for(int k = 0; k < songList.size(); k++)
           if(songList.getString(k).equals(s))
    	     flag = true;

               if(flag == true)
                    break;
               // With no selection getSelectedIndex is -1, so the entry goes to index 0.
               songList.insert(songList.getSelectedIndex() + 1, s, iAudio);
                    break;


        case 2:
                  songList.delete(songList.getSelectedIndex());
                  break;
             case 3:
                  songList.set(songList.getSelectedIndex(), s, iAudio);
                  break;
        }
    }


    /**
     * Replaces songList with a new List, so callers must pass it to setCurrent again. An empty
     * nameP means the root, listed from CardFile.roots() with disk icons.
     */
    public final void buildSongList()
    {
        // Built for every call, but only the non-root branch lists it.
        CardFile files = new CardFile(nameP);

        String      sName;

        sName = nameP;

        if(nameP.equals(""))
        {
            sName = "MP3 Tools";

            // Every root entry gets the disk icon.
            nameT = CardFile.roots();
            aIcons = new Image[nameT.length];
            for (int n = 0; n < nameT.length; n++)
            {
             aIcons[n] = iDisk;

            }
        }
        else
        {
            nameT = files.list();
            aIcons = new Image[nameT.length];
            for (int n = 0; n < nameT.length; n++)
            {
             if (nameT[n].endsWith("/"))
             {
              aIcons[n] = iFolder;
             }
             else
             if (nameT[n].length() > 4)
             {
              if (nameT[n].toLowerCase().endsWith(".mp3"))
               aIcons[n] = iAudio;
              // A name cannot end with both ".mp3" and ".mp3x", so the two checks never both hit;
              // other extensions keep a null icon.
              if (nameT[n].toLowerCase().endsWith(".mp3x"))
               aIcons[n] = iAudioTmp;
             }
            }
        }
        // The icon array has the same length as nameT, which the List constructor requires.
        songList = new List(sName, List.IMPLICIT,nameT, aIcons);

        // At the root only exit and navigation apply, since the file actions need a folder path.
        if (nameP.equals(""))
        {
             songList.addCommand(cmdExit);
             songList.addCommand(cmdNav);
        } else
        {
             songList.addCommand(cmdBack);
             songList.addCommand(cmdNav);
             songList.addCommand(cmdFile);
             songList.addCommand(cmdCutList);
             songList.addCommand(cmdTags);
             songList.addCommand(cmdAddWatch);
             songList.addCommand(cmdWatch);
        }

        // cmdExit was already added for the root; adding a command a screen already has does
        // nothing.
        songList.addCommand(cmdInfo);
        songList.addCommand(cmdSetPiece);
        songList.addCommand(cmdExit);
        songList.setCommandListener(this);
    }

    /**
     * Each call builds a new Alert with no image, keeps it in the static alert field and shows
     * next once it is dismissed.
     */
    public static void showAlert(String Title, String message, AlertType type, Displayable next)
    {
             alert = new Alert(Title,message,null,type);
                display.setCurrent(alert, next);
    }


    /**
     * Builds the cut form for the selected entry, prefilling bitrate from the file's frame header
     * and the start and end times from the player's marks.
     */
    public final void showCutForm()
    {
      form = new Form("Narechik");

      FrameHeader s = new FrameHeader();

      try{
      // Read errors are swallowed, leaving FrameHeader at its defaults.
      s.read(nameP + songList.getString(songList.getSelectedIndex()));
      }
      catch(Exception ex){}



      // Item 0 of this checkbox, checked by default, decides in cmdCutConfirm between time-based
      // and byte-based cutting.
      cgFrames = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
      cgFrames.append("Ha\u0303y xem xe\u0301t khung", null);
      cgFrames.setSelectedIndex(0,true);
      try{
      // If FrameHeader could not read the file, s.bitrate() is 0.
      tfBitrate = new TextField("Bitrate", Integer.toString(s.bitrate()), 3, TextField.NUMERIC);
      }
      catch(Exception ex){
      tfBitrate = new TextField("Bitrate", "0", 3, TextField.NUMERIC);
      }
      try{
      // When the form is opened from the list (cmdCutList) cSDialog may be null, so reading
      // markStart throws NullPointerException and the field falls back to "0".
      tfTime    = new TextField("T.g b\u0103\u0301t \u0111\u00e2\u0300u s x 1000:", cSDialog.markStart+"", 10, TextField.NUMERIC);
      }
      catch(Exception ex){
      tfTime    = new TextField("T.g b\u0103\u0301t \u0111\u00e2\u0300u s x 1000:", "0", 10, TextField.NUMERIC);
      }
      try{
      tfTime2   = new TextField("T.g k\u00ea\u0301t thu\u0301c s x 1000:", cSDialog.markEnd+"",   10, TextField.NUMERIC);
      }
      catch(Exception ex){
      tfTime2   = new TextField("T.g k\u00ea\u0301t thu\u0301c s x 1000:", "0",   10, TextField.NUMERIC);
      }

      form.append(cgFrames);
      form.append(tfBitrate);
      form.append(tfTime);
      form.append(tfTime2);
      form.addCommand(cmdCancel);
      // cmdCutConfirm starts the cut; cmdCancel just returns to the list.
      form.addCommand(cmdCutConfirm);
      form.setCommandListener(this);
      display.setCurrent(form);
      System.gc();
    }


    /**
     * Rewrites the whole store rather than updating records, so ids restart at 1..4 in the order
     * startApp reads them.
     */
    public final void saveRecords()
    {
           // left-pad the piece size to nine digits
           while(sPiece.length()<9)
           sPiece="0"+sPiece;

           // E.g. "1024" is padded to "000001024"; digits are one byte each, giving the nine bytes
           // startApp reads back.
           byte[] bPiece = sPiece.getBytes();
           System.out.println("model "+model[0]);
           System.out.println("codR = "+aCod[0]+"     codW = "+aCod[1]);
           // A name over 255 bytes would not fit startApp's 255-byte buffer and its read would
           // fail there.
           byte[] bName  = nameM.getBytes();

          try{
           // Fails harmlessly on first run when the store does not exist yet.
           RecordStore.deleteRecordStore("mp3tools");
           }
           catch(Exception e)
           {
                   System.out.println(e+"");
           }
           try{
           recordStore = RecordStore.openRecordStore("mp3tools",true);
           }
           catch(Exception e)
           {
                   System.out.println(e+"");
           }
           try{
           // On a fresh store addRecord returns ids 1, 2, 3, 4 in call order, so this order must
           // match startApp.
           recordStore.addRecord(bPiece,0,bPiece.length);
           recordStore.addRecord(model,0,model.length);
           recordStore.addRecord(aCod,0,aCod.length);
           recordStore.addRecord(bName,0,bName.length);
           recordStore.closeRecordStore();
           // The confirmation appears only if all four writes and the close succeed; errors are
           // just printed.
           showAlert("Achieved","\u0110a\u0303 l\u01b0u ca\u0300i \u0111\u0103\u0323t",AlertType.INFO,songList);
           }
           catch(Exception e)
           {
                   System.out.println(e+"");
           }
    }


    /**
     * Every branch is a separate if, not else-if, and matches by command identity; the select
     * branch also checks that d is songList.
     */
    public void commandAction(Command c, Displayable d)
    {

         if (c == cmdExit)
         {
              destroyApp(false);
              notifyDestroyed();
         }
         if (c == cmdNav)
         {
            // Rebuilt on each call; setSelectCommand makes picking an item fire cmdOk instead of
            // List.SELECT_COMMAND.
            navList = new List("Chuy\u00ea\u0309n h\u01b0\u01a1\u0301ng", List.IMPLICIT);
            navList.append("\u01a0\u0309 \u0111\u00e2\u0300u danh sa\u0301ch", null);
            navList.append("\u01a0\u0309 cu\u00f4\u0301i danh sa\u0301ch", null);
            navList.append("Ti\u0300m ki\u00ea\u0301m", null);
            navList.append("\u0110\u00ea\u0301n chi\u0309 mu\u0323c", null);
            navList.append("Ta\u0323o chi\u0309 mu\u0323c", null);
            navList.addCommand(cmdCancel);
            navList.addCommand(cmdOk);
            navList.setSelectCommand(cmdOk);
            navList.setCommandListener(this);
            display.setCurrent(navList);
         }
         if (c == cmdOk)
         {
            // cmdOk is attached only to navList, so navList is set whenever this runs.
            switch(navList.getSelectedIndex())
            {
              case 0:
              songList.setSelectedIndex(0, true);
              display.setCurrent(songList);
              break;
              case 1:
              // On an empty list the index is -1 and setSelectedIndex throws.
              songList.setSelectedIndex(songList.size()-1, true);
              display.setCurrent(songList);
              break;
              case 2:
              searchBox.setCommandListener(this);
              display.setCurrent(searchBox);
              break;
              case 3:
              // An empty bookmark sends the user to the list of roots.
              nameP=nameM;

              buildSongList();
              display.setCurrent(songList);
              break;
              case 4:
              // Bookmarks the current folder; saveRecords also stores the current piece, model and
              // aCod values.
              nameM=nameP;
              saveRecords();
              break;
            }
         }
         // Case-sensitive prefix search that selects the first matching entry. q is the shorter of
         // the two lengths only to keep substring in range: an entry shorter than the query yields
         // its whole text, which cannot equal the longer query. An empty query gives q = 0 and
         // matches the first entry. With no match the search box stays shown.
         if (c == cmdSearchOk)
         {
           int q;

              for(int j=0; j<songList.size(); j++)
              {
                    if(searchBox.getString().length()>songList.getString(j).length())
                    q=songList.getString(j).length();
                    else
                    q=searchBox.getString().length();

              if(songList.getString(j).substring(0,q).equals(searchBox.getString()))
                 {
                 songList.setSelectedIndex(j, true);
                 display.setCurrent(songList);
                 break;
                 }
              }
         }

              if (c == List.SELECT_COMMAND && d == songList)
              {
              if (songList.getString(songList.getSelectedIndex()).endsWith("/"))
              {
              // Descends into the folder, e.g. "/a/" plus "music/" gives "/a/music/".
              nameP += songList.getString(songList.getSelectedIndex());

              System.out.println("OK: nameT = "+nameP);
              buildSongList();
              display.setCurrent(songList);
              }
              else
              if (!songList.getString(songList.getSelectedIndex()).endsWith("/"))
              {
                // If PlayerCanvas cannot open the file, the exception is dropped and the list stays
                // shown.
                try{
                // The canvas gets the model index and bare name, while loadTrack gets the full
                // path.
                cSDialog = new PlayerCanvas(model[0], songList.getString(songList.getSelectedIndex()));
                cSDialog.loadTrack(nameP + songList.getString(songList.getSelectedIndex()));
                cSDialog.addCommand(cmdCancelSong);
                cSDialog.addCommand(cmdCutDialog);
                cSDialog.setCommandListener(this);
                display.setCurrent(cSDialog);}
                catch(Exception ex)
                {
                }
              }
    	   }

         if (c == cmdBack)
         {
          // move to the parent folder, or back to the disk list
          int e = 0;

          // Counts every "/" in nameP, scanning from the end.
          for(int r=1; r<=nameP.length(); r++)
          {
           if(nameP.substring(nameP.length()-r,nameP.length()-r+1).equals("/"))
           e++;
          }
          // Exactly two slashes, e.g. "/a/", means a root, so going back shows the root list.
          if(e==2)
          {
           nameP = "";
          }
          else
          {
           // Starts at z = 2 to skip the trailing "/" and finds the previous one. E.g. "/a/music/"
           // (length 9) hits "/" at index 2 when z = 7, and the path becomes substring(0, 3) =
           // "/a/".
           for(int z=2; z<nameP.length(); z++)
           {
           String s=nameP.substring(nameP.length()-z,nameP.length()-z+1);
           if(s.equals("/"))
           {nameP = nameP.substring(0,nameP.length()-z+1);break;}
           }
          }
             System.out.println("BACK: nameT = "+nameP);
             buildSongList();
             display.setCurrent(songList);
        }
         if (c == cmdCancel)
         {
                   display.setCurrent(songList);
         }
         // Dropping the reference makes a later cut from the list fall back to 0 start and end
         // times.
         if (c == cmdCancelSong)
         {
                   display.setCurrent(songList);
                   cSDialog.close();
                   cSDialog = null;
                   System.gc();
         }
         if (c == cmdCutDialog)
         {
                  // Runs before showCutForm, which prefills the start and end fields from
                  // cSDialog.markStart and markEnd.
                  cSDialog.pause();
                  showCutForm();
                  // Closed only after showCutForm has copied the marks into the text fields.
                  cSDialog.close();
         }
         // No player is open on this path, so the time fields normally show 0.
         if (c == cmdCutList)
         {
                  showCutForm();
         }
         // Does nothing when a folder is selected.
         if (c == cmdCutConfirm && !songList.getString(songList.getSelectedIndex()).endsWith("/"))
         {     String  sFile = nameP + songList.getString(songList.getSelectedIndex());
               // Drops the last four characters (".mp3") and adds "_cut.mp3", e.g. "track.mp3"
               // becomes "track_cut.mp3"; it has no folder prefix, unlike sFile.
               String sFile2 = songList.getString(songList.getSelectedIndex()).substring(0,songList.getString(songList.getSelectedIndex()).length()-4)+"_cut.mp3";



               // The checkbox is on by default in showCutForm, so Mp3Cutter with time values is
               // the default path. Unchecked, Mp3Cutter2 gets byte offsets.
               if(cgFrames.isSelected(0)){
                 // An empty field makes parseInt throw NumberFormatException out of commandAction
                 // before any cutter starts.
                 int stH   = Integer.parseInt(tfTime.getString());
                 int enH   = Integer.parseInt(tfTime2.getString());

                     // The progress maximum is the end time value as typed.
                     pbForm = new ProgressForm(enH);
                     cCutTime = new Mp3Cutter();

                     pbForm.addCommand(cmdCancelCutTime);
                     pbForm.setCommandListener(this);

                     display.setCurrent(pbForm);

                     cCutTime.listPath=sFile2;
                     // Passes the full source path, the start and end times and the block size.
                     cCutTime.start(sFile,stH,enH,piece);
                   }
               else
               {
                 int bitrate   = Integer.parseInt(tfBitrate.getString());

                 // Converts the time field (the label says s x 1000) to a byte offset:
                 // value*1000/8000 is value/8, then times bitrate. E.g. 10000 at 128 kbit/s gives
                 // 1250*128 = 160000 bytes. The math is long, so any ten-digit value fits.
                 long stBL = Long.parseLong(tfTime.getString())*1000/8000*bitrate;
                 long enBL = Long.parseLong(tfTime2.getString())*1000/8000*bitrate;

                       // The cutter gets a start offset and a length, not an end: e.g.
                       // 10000..20000 at 128 kbit/s gives 160000..320000, a length of 160000
                       // bytes, which is also the progress maximum.
                       pbForm = new ProgressForm((int)(enBL-stBL));
                       cCutBytes = new Mp3Cutter2();
                       pbForm.addCommand(cmdCancelCutBytes);


                       pbForm.setCommandListener(this);
                       display.setCurrent(pbForm);
                       cCutBytes.sourceName=sFile2;
                       cCutBytes.start(sFile,(int)stBL,(int)(enBL-stBL),piece,model[0]);
               }
               System.gc();
         }

         // cmdCancelCutTime is only on the progress form made in the time branch, so cCutTime is
         // set.
         if (c == cmdCancelCutTime)
         {
                  cCutTime.cancel();
                  cCutTime = null;
                  display.setCurrent(songList);
         }
         if (c == cmdCancelCutBytes)
         {
                  cCutBytes.cancel();
                  cCutBytes = null;
                  display.setCurrent(songList);
         }
         // The menu's item order is the index order the cmdFileOk switch relies on.
         if (c == cmdFile)
         {
                  String sFiles[] = new String[6];
                  sFiles[0] = "Xo\u0301a";
                  sFiles[1] = "\u0110\u00f4\u0309i t\u00ean";
                  sFiles[2] = "Thu\u00f4\u0323c ti\u0301nh";
                  sFiles[3] = "Di chuy\u00ea\u0309n t\u01a1\u0301i a/mobile/audio/";
                  sFiles[4] = "Di chuy\u00ea\u0309n t\u01a1\u0301i /c/predefgallery/predeftones/predfringtones";
                  sFiles[5] = "Xo\u0301a MyToneDB.db va\u0300 TempToneDB.db";

                  fileMenu  = new List("File", List.IMPLICIT, sFiles, null);
                  fileMenu.addCommand(cmdCancel);
                  fileMenu.addCommand(cmdFileOk);
                  fileMenu.setSelectCommand(cmdFileOk);
                  fileMenu.setCommandListener(this);
                  display.setCurrent(fileMenu);
         }
         if (c == cmdFileOk)
         {
                  // Built once for the selected entry and used by the properties and move cases.
                  CardFile files = new CardFile(nameP + songList.getString(songList.getSelectedIndex()));
                  switch(fileMenu.getSelectedIndex())
                  {
                          case 0:
                               
                               // The alert carries its own Yes and No commands, whose branches
                               // pick the next screen themselves.
                               alert = new Alert("\u0110ang xo\u0301a","Xo\u0301a"+nameP + songList.getString(songList.getSelectedIndex())+"?",null,AlertType.WARNING);
                               alert.addCommand(cmdDeleteYes);
                               alert.addCommand(cmdDeleteNo);
                               alert.setCommandListener(this);
                               display.setCurrent(alert,songList);

                               break;

                          case 1:
                          
                          // Folders cannot be renamed here; choosing one just returns to the list.
                          if(!songList.getString(songList.getSelectedIndex()).endsWith("/"))
                          {
                               renameBox = new TextBox("\u0110\u00f4\u0309i t\u00ean t\u01a1\u0301i ",songList.getString(songList.getSelectedIndex()) , 255, TextField.ANY);
                               renameBox.addCommand(cmdCancel);
                               renameBox.addCommand(cmdRenameOk);
                               renameBox.setCommandListener(this);
                               display.setCurrent(renameBox);

                          }
                          else
                          {
                                songList.setCommandListener(this);
                                display.setCurrent(songList);
                          }
                               break;
                          case 2:
                          
                               // Unlike showCutForm, this read is not wrapped in a try block.
                               FrameHeader s=new FrameHeader();

                          
                               s.read(nameP + songList.getString(songList.getSelectedIndex()));

                               form	= new Form("Thu\u00f4\u0323c ti\u0301nh file");
                               StringItem sBitrate = new StringItem("Bitrate:  ",s.bitrate()+" Kbit/s.");
                               StringItem sFrequency = new StringItem("T\u00e2\u0300n s\u00f4\u0301 discr:    ",s.sampleRate+" Hz");
                               StringItem sVersion = new StringItem("Phi\u00ean ba\u0309n MPEG:  ",s.version());
                               StringItem sSubversion = new StringItem("Subversion MPEG:  ",s.layer());
                               StringItem sMode = new StringItem("Ch\u00ea\u0301 \u0111\u00f4\u0323 stereo:  ",s.mode());
                               // Size in kilobytes by integer division, e.g. 5,000,000 bytes shows
                               // 4882 Kb.
                               StringItem sSize = new StringItem("Ki\u0301ch c\u01a1\u0303 file:  ",files.size()/1024+" Kb");
                          
                               form.append(sBitrate);
                               form.append(sFrequency);
                               form.append(sVersion);
                               form.append(sSubversion);
                               form.append(sMode);
                               form.append(sSize);
                          
                               form.addCommand(cmdCancel);
                               form.setCommandListener(this);
                               display.setCurrent(form);
                          
                               break;

                               case 3:

                                    if(!songList.getString(songList.getSelectedIndex()).endsWith("/"))
                                    {
                                         // Move: copyTo copies to the target with block size piece.
                                         // Only on success is the source removed with delete, the
                                         // same call the delete confirmation uses, and its entry
                                         // dropped from the list.
                                         boolean rezult=files.copyTo("/a/mobile/audio/"+songList.getString(songList.getSelectedIndex()),piece);

                                         if(rezult){
                                         files.delete();
                                         updateSongList("",2);}
                                         else
                                         showAlert("Kh\u00f4ng \u0111a\u0323t \u0111\u01b0\u01a1\u0323c","File kh\u00f4ng chuy\u00ea\u0309n \u0111\u00ea\u0301n \u0111\u01b0\u01a1\u0323c /a/mobile/audio/",AlertType.INFO,songList);
                                    }
                                    else
                                    {
                                          songList.setCommandListener(this);
                                          display.setCurrent(songList);
                                    }
                               break;
                               case 4:

                                    if(!songList.getString(songList.getSelectedIndex()).endsWith("/"))
                                    {
                                         // Same move as the previous case, to a different target
                                         // folder.
                                         boolean rezult=files.copyTo("/c/predefgallery/predeftones/predfringtones/"+songList.getString(songList.getSelectedIndex()),piece);

                                         if(rezult){
                                         files.delete();
                                         updateSongList("",2);
                                         }
                                         else
                                         showAlert("Kh\u00f4ng \u0111a\u0323t \u0111\u01b0\u01a1\u0323c","File kh\u00f4ng chuy\u00ea\u0309n \u0111\u01b0\u01a1\u0323c t\u01a1\u0301i /c/predefgallery/predeftones/",AlertType.INFO,songList);
                                    }
                                    else
                                    {
                                          songList.setCommandListener(this);
                                          display.setCurrent(songList);
                                    }
                               break;
                               case 5:
                               
                               // Deletes two fixed files; the results are ignored and the list is
                               // not changed.
                               CardFile files1 = new CardFile("/a/mobile/audio/MyToneDB.db");
                               files1.delete();
                               files1 = new CardFile("/a/mobile/audio/TempToneDB.db");
                               files1.delete();
                               
                               songList.setCommandListener(this);
                               display.setCurrent(songList);
                               break;
                  }
            }

            if(c==cmdDeleteYes)
            {
                // The list is unchanged while the alert is up, so the selection still names the
                // file the alert asked about.
                CardFile files = new CardFile(nameP+ songList.getString(songList.getSelectedIndex()));
                if(files.delete()){
                // Removes the entry in place rather than rebuilding the listing.
                updateSongList("",2);
                display.setCurrent(songList);
                }
                else
                showAlert("Kh\u00f4ng \u0111a\u0323t \u0111\u01b0\u01a1\u0323c","Ch\u01b0a xo\u0301a \u0111\u01b0\u01a1\u0323c file!",AlertType.INFO,songList);
            }

            if(c==cmdDeleteNo)
            {

                display.setCurrent(songList);
            }



            if(c==cmdRenameOk)
            {
                CardFile files = new CardFile(nameP + songList.getString(songList.getSelectedIndex()));
                // The new name is joined with nameP, so the file stays in the current folder.
                if(files.renameTo(nameP+renameBox.getString())){
                // Mode 3 sets the audio icon whatever the new extension is.
                updateSongList(renameBox.getString(),3);
                display.setCurrent(songList);
                }
                else
                showAlert("Kh\u00f4ng \u0111a\u0323t \u0111\u01b0\u01a1\u0323c","Kh\u00f4ng \u0111\u00f4\u0309i \u0111\u01b0\u01a1\u0323c t\u00ean file",AlertType.INFO,songList);
            }

         if (c == cmdTags && !songList.getString(songList.getSelectedIndex()).endsWith("/"))
         {
                  Id3Tags tag = new Id3Tags();

                  form	= new Form("Tag Editor");


                  // readV1 fills artist1, title1 and album1.
                  tag.readV1(nameP + songList.getString(songList.getSelectedIndex()));
                  try{
                  // A value longer than the field's maximum (30 here) makes the TextField
                  // constructor throw IllegalArgumentException, and the field starts empty
                  // instead.
                  tfArtist	    = new TextField("Ngh\u00ea\u0323 si\u0303", tag.artist1, 30, TextField.ANY);
                  }
                  catch(Exception e)
                  {
                  tfArtist	    = new TextField("Ngh\u00ea\u0323 si\u0303", "", 30, TextField.ANY);
                  }
                  try{
                  tfTitle	    = new TextField("T\u00ean ba\u0300i ha\u0301t", tag.title1,  30, TextField.ANY);
                  }
                  catch(Exception e)
                  {
                  tfTitle	    = new TextField("T\u00ean ba\u0300i ha\u0301t", "",  30, TextField.ANY);
                  }
                  try{
                  tfAlbum	    = new TextField("Album", tag.album1,  30, TextField.ANY);
                  }
                  catch(Exception e)
                  {
                  tfAlbum	    = new TextField("Album", "",  30, TextField.ANY);
                  }


                  // The second read fills artist2, title2 and album2, which populate the ID3v2 fields
                  // with a 255 limit.
                  tag.readV2(nameP + songList.getString(songList.getSelectedIndex()));

                  try{
                  tfArtist2	    = new TextField("Ngh\u00ea\u0323 si\u0303", tag.artist2, 255, TextField.ANY);
                  }
                  catch(Exception e)
                  {
                  tfArtist2	    = new TextField("Ngh\u00ea\u0323 si\u0303 2", "", 255, TextField.ANY);
                  }
                  try{
                  tfTitle2	    = new TextField("T\u00ean ba\u0300i ha\u0301t", tag.title2,  255, TextField.ANY);
                  }
                  catch(Exception e)
                  {
                  tfTitle2	    = new TextField("T\u00ean ba\u0300i ha\u0301t", "",  255, TextField.ANY);
                  }
                  try{
                  tfAlbum2	    = new TextField("Album", tag.album2,  255, TextField.ANY);
                  }
                  catch(Exception e)
                  {
                  tfAlbum2	    = new TextField("Album", "",  255, TextField.ANY);
                  }
                  StringItem header1 = new StringItem("ID3v1",null);
                  StringItem header2 = new StringItem("ID3v2",null);

                  form.append(header1);

                  form.append(tfArtist);
                  form.append(tfTitle);
                  form.append(tfAlbum);

                  form.append(header2);

                  form.append(tfArtist2);
                  form.append(tfTitle2);
                  form.append(tfAlbum2);

                  // The clear and copy commands only change the fields; nothing is written until
                  // cmdSaveTag.
                  form.addCommand(cmdCancel);
                  form.addCommand(cmdSaveTag);
                  form.addCommand(cmdClearV1);
                  form.addCommand(cmdClearV2);
                  form.addCommand(cmdCopyV1ToV2);
                  form.addCommand(cmdCopyV2ToV1);
                  form.setCommandListener(this);
                  display.setCurrent(form);

         }

         if (c == cmdCancelTag)
         {
                  // cmdCancelTag is only on the progress form from cmdSaveTag, so cTag is set.
                  cTag.cancel();
                  cTag = null;
                  display.setCurrent(songList);
         }
         if (c == cmdSaveTag)
         {
                  // A fresh Id3Tags is filled only from the form fields. The artist1, title1 and
                  // album1 fields go to ID3v1, and artist2, title2 and album2 go to ID3v2.
                  cTag = new Id3Tags();

                  cTag.artist1 = tfArtist.getString();
                  cTag.title1  = tfTitle.getString();
                  cTag.album1  = tfAlbum.getString();

                  cTag.artist2 = tfArtist2.getString();
                  cTag.title2  = tfTitle2.getString();
                  cTag.album2  = tfAlbum2.getString();

                  CardFile files = new CardFile(nameP + songList.getString(songList.getSelectedIndex()));
                  // The progress maximum is the file size in bytes, cast to int.
                  pbForm	= new ProgressForm((int)files.size());
                  pbForm.addCommand(cmdCancelTag);
                  pbForm.setCommandListener(this);

                  display.setCurrent(pbForm);
                  // Runs with the selected file's full path and the block size; the form fields
                  // were already copied into cTag.
                  cTag.start(nameP + songList.getString(songList.getSelectedIndex()),piece);
                  System.gc();
         }


         if (c == cmdClearV1)
         {

                  // Clears the ID3v1 fields only in the form; the file is untouched until saved.
                  tfArtist.setString("");
                  tfTitle.setString("");
                  tfAlbum.setString("");

         }

         if (c == cmdClearV2)
         {
                  tfArtist2.setString("");
                  tfTitle2.setString("");
                  tfAlbum2.setString("");
         }

         if (c == cmdCopyV1ToV2)
         {
                  // Copies ID3v1 text into the 255-character ID3v2 fields, which always fits.
                  tfArtist2.setString(tfArtist.getString());
                  tfTitle2.setString(tfTitle.getString());
                  tfAlbum2.setString(tfAlbum.getString());
         }
         if (c == cmdCopyV2ToV1)
         {
                  // ID3v2 text longer than 30 characters makes setString throw
                  // IllegalArgumentException on the 30-character ID3v1 fields.
                  tfArtist.setString(tfArtist2.getString());
                  tfTitle.setString(tfTitle2.getString());
                  tfAlbum.setString(tfAlbum2.getString());

         }
         if (c == cmdSetPiece)
         {
                  form	= new Form("Ca\u0300i \u0111\u0103\u0323t");

                  // Nine digits at most, matching the nine-byte record that saveRecords writes.
                  tfPiece    = new TextField("C\u0103\u0301t kh\u00f4\u0301i, byte", piece+"", 9, TextField.NUMERIC);

                  String PhoneModel[] = new String[4];
                  PhoneModel[0] = "Motorola";
                  PhoneModel[1] = "Samsung";
                  PhoneModel[2] = "Nokia";
                  PhoneModel[3] = "Siemens";

                  // The choice index, not the label, is stored as model[0] and handed to
                  // PlayerCanvas and Mp3Cutter2, so the order of these four choices matters;
                  // setSelectedIndex requires model[0] in 0..3.
                  cgModel    = new ChoiceGroup("Ki\u00ea\u0309u \u0111i\u00ea\u0323n thoa\u0323i:", ChoiceGroup.EXCLUSIVE,PhoneModel,null);
                  cgModel.setSelectedIndex(model[0],true);
                  String Coder[] = new String[2];
                  Coder[0] = "M\u0103\u0323c \u0111i\u0323nh (Utf)";
                  Coder[1] = "ascii to Utf";
                  cgCodR    = new ChoiceGroup("Encoding tag reading", ChoiceGroup.EXCLUSIVE,Coder,null);
                  // aCod values must be 0 or 1 to select one of the two choices.
                  cgCodR.setSelectedIndex(aCod[0],true);
                  String Coder1[] = new String[2];
                  Coder1[0] = "M\u0103\u0323c \u0111i\u0323nh (Utf)";
                  Coder1[1] = "Utf to ascii";
                  cgCodW    = new ChoiceGroup("Encoding record tag", ChoiceGroup.EXCLUSIVE,Coder1,null);
                  cgCodW.setSelectedIndex(aCod[1],true);

                  form.append(cgModel);
                  form.append(tfPiece);


                  form.append(cgCodR);
                  form.append(cgCodW);
                  form.addCommand(cmdCancel);
                  form.addCommand(cmdSaveSettings);
                  form.setCommandListener(this);
                  display.setCurrent(form);
         }

         if (c == cmdSaveSettings)
         {
                  // An empty field makes parseInt throw NumberFormatException before anything is
                  // saved; sPiece keeps the unpadded text until saveRecords pads it.
                  piece=Integer.parseInt(tfPiece.getString());
                  sPiece = tfPiece.getString();
                  model[0]=(byte)cgModel.getSelectedIndex();

                  aCod[0]=(byte)cgCodR.getSelectedIndex();

                  aCod[1]=(byte)cgCodW.getSelectedIndex();


                  // Also rewrites the bookmark record with the current nameM.
                  saveRecords();

         }

         if (c == cmdInfo)
         {
                  // Collects garbage first so the heap figures below, in kilobytes by integer
                  // division, reflect live data.
                  System.gc();
                  form	= new Form("Th\u00f4ng tin");
                  StringItem sAuthor = new StringItem("MP3 Tools v2.5 ","\u01af\u0301ng du\u0323ng co\u0301 th\u00ea\u0309 c\u0103\u0301t, n\u00f4\u0301i, s\u01b0\u0309a tag. Vi\u00ea\u0323t ho\u0301a b\u01a1\u0309i Tran Van Khoa. translator.example");
                  StringItem sSub = new StringItem("Ta\u0301c gia\u0309: " ,"John Smith(dev01)");
                  StringItem sTotHeap = new StringItem("T\u00f4\u0309ng heap: ",Runtime.getRuntime().totalMemory()/1024+" Kb");
                  StringItem sFreeHeap = new StringItem("Co\u0300n tr\u00f4\u0301ng heap: ",Runtime.getRuntime().freeMemory()/1024+" Kb");
                  form.append(sAuthor);
                  form.append(sSub);
                  form.append(sTotHeap);
                  form.append(sFreeHeap);
                  form.addCommand(cmdCancel);
                  form.setCommandListener(this);
                  display.setCurrent(form);
         }

         if (c == cmdWatch)
         {
                  // The watch list's listener is set here because the constructor only added its
                  // commands.
                  watchList.setCommandListener(this);
                  display.setCurrent(watchList);
         }

         if (c == cmdAddWatch)
         {
          // Folders are skipped; the full path is stored and duplicates are allowed.
          if(!songList.getString(songList.getSelectedIndex()).endsWith("/"))
           watchList.append(nameP+songList.getString(songList.getSelectedIndex()),null);
         }

         if (c == cmdDelWatch)
         {
           // Needs a selected entry, since delete throws on index -1.
           watchList.delete(watchList.getSelectedIndex());
         }
         if (c == cmdClearWatch)
         {
           watchList.deleteAll();
         }
         if (c == cmdCancelGlue)
         {
           // Only asks the joiner to stop; the screen is not changed here.
           cGlue.cancel();
         }
         if (c == cmdGlue)
         {
           // Copies the watch list's full paths in list order for the joiner.
           String[] gList=new String[watchList.size()];

           for(int i=0;i<watchList.size();i++)
           gList[i]=watchList.getString(i);

           cGlue = new Mp3Joiner();

           // The progress maximum here is 1.
           pbForm = new ProgressForm(1);

           pbForm.addCommand(cmdCancelGlue);
           pbForm.setCommandListener(this);

           display.setCurrent(pbForm);

           // The joined output goes to "glue.mp3" in the current folder, with the same block size
           // as the other operations.
           cGlue.start(nameP+"glue.mp3",gList,piece);

         }

 }
 }
