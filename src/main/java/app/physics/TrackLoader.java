/*
 * Parses a binary track resource from ResourceStore into a Bundle of three Vectors. The first
 * holds checkpoints from type 0 records; the other two hold per-checkpoint groups of type 1 and
 * type 2 records, each attached to the latest type 0 record. A header of an int and two bytes
 * comes first, then records that each start with a type byte, ended by the byte 99. sortMarkers
 * then reorders only the type 1 groups. Any exception, including reaching the end of data without
 * 99, prints a trace and returns null.
 */
package app.physics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public final class TrackLoader {
   public static final Bundle loadTrack(String name) {
      Vector segments = new Vector();
      Vector linked = new Vector();
      Vector events = new Vector();
      ByteArrayInputStream byteStream = null;
      DataInputStream in = null;
      // Index of the latest type 0 record. A type 1 or 2 record before any such record hits
      // elementAt(-1), which throws inside the reader's own catch after its fields were read. The
      // record is dropped and the stream stays aligned.
      int index = -1;

      try {
         byteStream = new ByteArrayInputStream(ResourceStore.getInstance().getBytes(name));
         in = new DataInputStream(byteStream);
         in.readInt();
         in.readByte();
         in.readByte();

         byte type;
         // Types other than 0, 1 and 2 consume only their type byte, so the byte after them is
         // read as the next type.
         while((type = in.readByte()) != 99) {
            if(type == 0) {
               readSegment(in, segments);
               ++index;
               linked.insertElementAt(new Vector(), index);
               events.insertElementAt(new Vector(), index);
            } else if(type == 1) {
               readLinkedSegment(in, linked, index);
            } else if(type == 2) {
               readEventMarker(in, events, index);
            }
         }

         sortMarkers(linked);
         in.close();
         GameCanvas.collectGarbage();
         Bundle bundle = new Bundle(segments, linked, events);
         return bundle;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   private static void readSegment(DataInputStream in, Vector target) {
      try {
         String line = readLine(in);
         // The second-to-last character is the kind and everything before it is the label; the
         // last character is dropped, so "abcQZ" gives kind 'Q' and label "abc".
         char kind = line.charAt(line.length() - 2);
         String label = line.substring(0, line.length() - 2);
         int first = in.readInt();
         int second = in.readInt();
         int third = in.readInt();
         int value = in.readInt();
         double amount = in.readDouble();
         Checkpoint checkpoint;
         (checkpoint = new Checkpoint(label, kind, 0, first, second, third, amount)).angle = value;
         target.addElement(checkpoint);
      } catch (Exception e) {
      }

   }

   private static void readLinkedSegment(DataInputStream in, Vector target, int index) {
      try {
         String line = readLine(in);
         char kind = line.charAt(line.length() - 2);
         String label = line.substring(0, line.length() - 2);
         int first = in.readInt();
         int second = in.readInt();
         int value = in.readInt();
         Checkpoint checkpoint;
         (checkpoint = new Checkpoint(label, kind, 1, first, second)).angle = value;
         Vector group;
         (group = (Vector)target.elementAt(index)).addElement(checkpoint);
         target.removeElementAt(index);
         target.insertElementAt(group, index);
      } catch (Exception e) {
      }

   }

   private static void readEventMarker(DataInputStream in, Vector target, int index) {
      try {
         String line = readLine(in);
         // Only the last character is dropped here, and no kind is read.
         String label = line.substring(0, line.length() - 1);
         int first = in.readInt();
         int second = in.readInt();
         int value = in.readInt();
         Checkpoint checkpoint;
         (checkpoint = new Checkpoint(label, 2, first, second)).angle = value;
         Vector group;
         (group = (Vector)target.elementAt(index)).addElement(checkpoint);
         target.removeElementAt(index);
         target.insertElementAt(group, index);
      } catch (Exception e) {
      }

   }

   // moves the metaStart/metaFinish entries of each group to its end
   private static void sortMarkers(Vector groups) {
      // Names match without regard to case, and each part keeps its relative order, so [a,
      // metaStart, b, metaFinish] becomes [a, b, metaStart, metaFinish].
      for(int i = 0; i < groups.size(); ++i) {
         Vector group = (Vector)groups.elementAt(i);
         Vector regular = new Vector();
         Vector meta = new Vector();

         for(int j = 0; j < group.size(); ++j) {
            Checkpoint checkpoint;
            (!(checkpoint = (Checkpoint)group.elementAt(j)).name.equalsIgnoreCase("metaFinish") && !checkpoint.name.equalsIgnoreCase("metaStart")
                  ? regular
                  : meta)
               .addElement(checkpoint);
         }

         for(int j = 0; j < meta.size(); ++j) {
            regular.addElement(meta.elementAt(j));
         }

         groups.removeElementAt(i);
         groups.insertElementAt(regular, i);
      }

   }

   private static String readLine(DataInputStream in) {
      try {
         boolean done = false;
         String result = "";

         while(!done) {
            // Each byte is cast straight to char without charset decoding, and the ending '\n' is
            // not kept. If data ends before '\n', "" is returned, and the caller's character
            // lookups on it throw into the caller's own catch.
            byte b = in.readByte();
            String ch;
            if((ch = new StringBuffer().append((char)b).append("").toString()).equalsIgnoreCase("\n")) {
               done = true;
            } else {
               result = new StringBuffer().append(result).append(ch).toString();
            }
         }

         return result;
      } catch (Exception e) {
         return "";
      }
   }
}
