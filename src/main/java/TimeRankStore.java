/*
 * Keeps two MIDP record stores: one holds a single int for the highest unlocked level, and the
 * other holds ranking entries, each written as an int time followed by a UTF level string. The
 * class is its own RecordFilter and RecordComparator. The filter keeps entries whose level string
 * equals the levelName field, and the comparator orders them by ascending time. Both draw methods
 * set levelName before enumerating, so matches only accepts the level being drawn, and the entries
 * are then painted fastest first. Each storage method opens and closes its store within the call
 * and prints or ignores storage errors instead of throwing them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class TimeRankStore
    implements RecordComparator, RecordFilter
{

    /**
     * Name of the store that holds the single unlocked-level record.
     */
    private String unlockedStoreName;
    /**
     * Name of the store that holds the ranking entries for every level in one place.
     */
    private String rankStoreName;
    /**
     * Level string the filter compares against; while it is null, matches rejects every record,
     * and after a draw call it keeps the last level drawn.
     */
    private String levelName = null;


    public TimeRankStore(String unlockedName, String rankName)
    {

        unlockedStoreName = unlockedName;
        rankStoreName = rankName;
    }


    /**
     * Stores level as a four-byte big-endian int in the store's only record; every error is
     * ignored, so a failed save gives no signal to the caller.
     */
    public final void saveUnlockedLevel(int level)
    {

        RecordStore rs = null;
        ByteArrayOutputStream bio = null;
        DataOutputStream dio = null;

        // open the record store
        try
        {
            // Created on demand so the very first save succeeds on a device with no store yet.
            rs = RecordStore.openRecordStore(unlockedStoreName, true);

            // set up the DataOutputStream
            bio = new ByteArrayOutputStream();
            dio = new DataOutputStream(bio);

            // write generic data into a byte array
            dio.writeInt(level);

            // obtain the byte array
            byte[] recData = bio.toByteArray();

            // write the byte array into the RecordStore
            if(rs.getNumRecords() == 0)
            {
                // A new store gives its first record ID 1, so this branch and the overwrite below
                // address the same record.
                rs.addRecord(recData, 0, recData.length);
            } else
            {
                // Later saves overwrite record 1 in place, so the store never grows past one
                // record through this method.
                rs.setRecord(1, recData, 0, recData.length);
            }

        } catch (Exception e)
        {
        } finally
        {
            if(dio != null)
            {
                try
                {
                    dio.close();
                } catch (IOException e)
                {
                }
            }
            if(bio != null)
            {
                try
                {
                    bio.close();
                } catch (IOException e)
                {
                }
            }
            if(rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                } catch (RecordStoreException e)
                {
                }
            }
        }
    }


    /**
     * Reads back the int written by saveUnlockedLevel, keeping the default of 1 when any step
     * fails.
     */
    public final int loadUnlockedLevel()
    {

        RecordStore rs = null;
        ByteArrayInputStream bis = null;
        DataInputStream dis = null;
        int level = 1;



        // open the RecordStore
        try
        {
            // Opened without create, so a missing store throws and the default level 1 is
            // returned; a missing record 1 or a record shorter than four bytes also falls back to
            // 1.
            rs = RecordStore.openRecordStore(unlockedStoreName, false);

            // get the byte array
            byte[] recData = rs.getRecord(1);

            // set up the DataInputStream
            bis = new ByteArrayInputStream(recData);
            dis = new DataInputStream(bis);

            // extract the data from the byte array
            level = dis.readInt();

        } catch (Exception e)
        {
        } finally
        {
            if(dis != null)
            {
                try
                {
                    dis.close();
                } catch (IOException e)
                {
                }
            }
            if(bis != null)
            {
                try
                {
                    bis.close();
                } catch (IOException e)
                {
                }
            }
            if(rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                } catch (RecordStoreException e)
                {
                }
            }
        }

        return level;
    }


    /**
     * Filter callback for enumerateRecords: accepts a record only when its level string equals
     * levelName.
     */
    public final boolean matches(byte[] candidate)
    {

        if(levelName == null) return false;


        // get an input stream to the candidate byte array
        ByteArrayInputStream bis = new ByteArrayInputStream(candidate);
        DataInputStream dis = new DataInputStream(bis);

        // extract the first String field
        String level = null;

        try
        {
            // Reads and discards the time so the stream is positioned at the level string.
            dis.readInt();
            // If this read fails, level stays null, and equals(null) returns false, so a malformed
            // record is excluded rather than crashing the enumeration.
            level = dis.readUTF();

        } catch (EOFException eof)
        {
            System.out.println(eof);
            eof.printStackTrace();

        } catch (IOException d)
        {
            System.out.println(d);
            d.printStackTrace();
        } finally
        {
            try
            {
                dis.close();
            } catch (IOException e)
            {
            }
            try
            {
                bis.close();
            } catch (IOException e)
            {
            }
        }

        // if there is a match, return true, else return false
        return this.levelName.equals(level);
    }


    /**
     * Comparator callback that looks only at the leading int time of each record. Example: times
     * 30 and 45 return PRECEDES, so enumerations list the faster entry first.
     */
    public final int compare(byte[] recordA, byte[] recordB)
    {

        int timeA = 0;
        int timeB = 0;

        // create input streams for each record
        ByteArrayInputStream bis1 = new ByteArrayInputStream(recordA);
        DataInputStream dis1 = new DataInputStream(bis1);

        ByteArrayInputStream bis2 = new ByteArrayInputStream(recordB);
        DataInputStream dis2 = new DataInputStream(bis2);

        // extract data from each record
        try
        {
            timeA = dis1.readInt();
            // If either read fails, any time not yet read stays 0, which sorts that record as if
            // it had a zero time.
            timeB = dis2.readInt();

        } catch (EOFException eof)
        {
            System.out.println(eof);
            eof.printStackTrace();

        } catch (IOException d)
        {
            System.out.println(d);
            d.printStackTrace();
        } finally
        {
            try
            {
                dis2.close();
            } catch (IOException e)
            {
            }
            try
            {
                bis2.close();
            } catch (IOException e)
            {
            }
            try
            {
                dis1.close();
            } catch (IOException e)
            {
            }
            try
            {
                bis1.close();
            } catch (IOException e)
            {
            }
        }

        // sort in ascending order of time
        if(timeA > timeB)
        {
            return RecordComparator.FOLLOWS;
        }
        if(timeA < timeB)
        {
            return RecordComparator.PRECEDES;
        }
        return RecordComparator.EQUIVALENT;
    }


    /**
     * Appends one entry in the layout that matches and compare read: int time, then UTF level.
     * Nothing here caps the number of entries per level; drawLevelRanking trims them when it runs.
     */
    public final void addRankEntry(int time, String level)
    {

        RecordStore rs = null;
        ByteArrayOutputStream bio = null;
        DataOutputStream dio = null;

        // open the record store
        try
        {

            rs = RecordStore.openRecordStore(rankStoreName, true);

            // set up the DataOutputStream
            bio = new ByteArrayOutputStream();
            dio = new DataOutputStream(bio);

            // write generic data into a byte array
            dio.writeInt(time);
            // writeUTF adds a two-byte length prefix, which the readUTF calls in the readers
            // depend on.
            dio.writeUTF(level);

        } catch (Exception e)
        {

            System.out.println(e);
            e.printStackTrace();
        }

        // obtain the byte array
        byte[] recData = bio.toByteArray();

        // write the byte array into the RecordStore
        try
        {
            rs.addRecord(recData, 0, recData.length);
        } catch (RecordStoreException ex)
        {
            System.out.println(ex);
            ex.printStackTrace();

        } finally
        {
            if(dio != null)
            {
                try
                {
                    dio.close();
                } catch (IOException e)
                {
                }
            }
            if(bio != null)
            {
                try
                {
                    bio.close();
                } catch (IOException e)
                {
                }
            }
            if(rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                } catch (RecordStoreException e)
                {
                }
            }
        }
    }


    /**
     * Clears the screen, draws a header, then shows one row for each of levels 1 to 6 holding that
     * level's fastest entry; a level with no entries leaves its row blank.
     */
    public final void drawRanking(Graphics g, int width, int height)
    {

        g.setColor(0x0000);
        // Fills the whole area with black so earlier drawing is erased.
        g.fillRect(0, 0, width, height);
        g.setColor(0x00ff0000);
        // Header is centred horizontally 10 pixels from the top; text after it is drawn in white.
        g.drawString("\u82f1\u96c4\u699c", width / 2, 10, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0x00ffffff);

        StringBuffer sb = new StringBuffer();
        RecordStore rs = null;
        RecordEnumeration re;
        int recId;
        ByteArrayInputStream bis = null;
        DataInputStream dis = null;

        try
        {

            // Opened with create, so drawing with no saved entries yields an empty store and blank
            // rows instead of an exception.
            rs = RecordStore.openRecordStore(this.rankStoreName, true);
            for(int i = 0; i < 6; i++)
            {
                // Must be set before enumerateRecords, because matches reads this field for each
                // record it filters.
                this.levelName = Integer.toString(i + 1);
                // Filter and comparator are both this object, so the enumeration holds only this
                // level's entries, sorted by time; the first element is the fastest.
                re = rs.enumerateRecords(this, this, true);

                if(re.hasNextElement())
                {
                    recId = re.nextRecordId();

                    bis = new ByteArrayInputStream(rs.getRecord(recId));
                    dis = new DataInputStream(bis);
                    try
                    {
                        int time = dis.readInt();
                        String level = dis.readUTF();
                        sb.append('\u7b2c');
                        sb.append(level);
                        sb.append("\u5173: ");
                        sb.append(time);
                        sb.append("\u79d2");
                        String line = sb.toString();
                        // Empties the buffer so the next level's row starts fresh.
                        sb.delete(0, sb.length());
                        // Rows step 45 pixels at x=68: level 1 is drawn at y=45 and level 6 at
                        // y=270.
                        g.drawString(line, 68, 45 * (i + 1), Graphics.LEFT | Graphics.TOP);


                    } catch (EOFException ex)
                    {
                        // A truncated record only skips this level's row; the loop moves on to the
                        // next level.
                        System.out.println(ex);
                        ex.printStackTrace();
                    }
                }
            }
        } catch (RecordStoreException ex)
        {   System.out.println(ex);
            // Any store error or other read error ends the loop here, so the remaining levels are
            // not drawn.
            ex.printStackTrace();

        } catch (IOException e)
        {
            System.out.println(e);
            e.printStackTrace();
        } finally
        {
            if(dis != null)
            {
                try
                {
                    dis.close();
                } catch (IOException e)
                {
                }
            }
            if(bis != null)
            {
                try
                {
                    bis.close();
                } catch (IOException e)
                {
                }
            }
            if(rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                } catch (RecordStoreException e)
                {
                }
            }
        }
    }


    /**
     * Draws every entry of one level, fastest first with a running rank, and deletes entries
     * beyond the tenth while walking them.
     */
    public final void drawLevelRanking(String levelName, Graphics g, int width,
            int height)
    {
        StringBuffer sb = new StringBuffer();

        sb.append('\u7b2c');
        sb.append(levelName);
        sb.append("\u5173\u65f6\u95f4\u6392\u884c");
        String header = sb.toString();
        // Buffer is cleared so it can be reused for the rank lines below.
        sb.delete(0, sb.length());

        g.setColor(0x0000);
        g.fillRect(0, 0, width, height);
        g.setColor(0x00ff0000);
        g.drawString(header, width / 2, 10, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0x00ffffff);

        // The argument is copied into the field that matches reads, and it stays set after this
        // method returns.
        this.levelName = levelName;
        RecordStore rs = null;
        ByteArrayInputStream bis = null;
        DataInputStream dis = null;
        int recId;
        int time;
        int rank = 1;

        try
        {

            rs = RecordStore.openRecordStore(this.rankStoreName, true);
            // Same filter and comparator as drawRanking, so entries arrive in ascending time for
            // this level only.
            RecordEnumeration re = rs.enumerateRecords(this, this, true);

            while(re.hasNextElement())
            {

                recId = re.nextRecordId();

                bis = new ByteArrayInputStream(rs.getRecord(recId));
                dis = new DataInputStream(bis);

                time = dis.readInt();
                // The level string is read only to move past it; every record reaching here
                // already matches levelName.
                dis.readUTF();

                sb.append(rank);
                sb.append(")- ");
                sb.append(time);
                sb.append("\u79d2");
                String line = sb.toString();
                sb.delete(0, sb.length());
                // Line position grows 20 pixels per rank: rank 1 at y=35, rank 10 at y=215.
                g.drawString(line, 82, (20 * rank) + 15,
                             Graphics.LEFT | Graphics.TOP);
                // keep only the best entries, drop the rest
                if(++rank > 11)
                {
                    // Trace: drawing rank 11 raises rank to 12, so that entry and every slower one
                    // is drawn once and then deleted, leaving at most ten entries for the next
                    // call.
                    rs.deleteRecord(recId);
                }

            }
        } catch (RecordStoreException ex)
        {
            System.out.println(ex);
            ex.printStackTrace();

        } catch (IOException e)
        {
            System.out.println(e);
            e.printStackTrace();
        } finally
        {
            if(dis != null)
            {
                try
                {
                    dis.close();
                } catch (IOException e)
                {
                }
            }
            if(bis != null)
            {
                try
                {
                    bis.close();
                } catch (IOException e)
                {
                }
            }
            if(rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                } catch (RecordStoreException e)
                {
                }
            }
        }
    }
}
