/*
 * Runs one HTTP POST exchange with Mid.serverUrl as a Runnable and leaves the outcome in status
 * and responseStream. run chooses a command and a fallback byte from requestType. execute sends
 * through sendRequest, then reads a length int, a status byte and the payload. sendRequest frames
 * and encodes the body, sends it, and scans the reply for a three-byte marker before decoding what
 * follows. Static counters are saved through Mid.saveRecord, and pending stays 1 from the start of
 * a type 0 request until it gets status 0.
 */
package app.physics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

import z.playw.pureRally3d.Mid;

public final class NetworkRequest implements Runnable {
   public static byte protocolVersion = 1;
   public static byte pending = 0;
   public static byte sessionCount = 0;
   private static long totalTime = 0L;
   private static int requestCount = 0;
   private static int errorCount = 0;
   private static int retryCount = 0;
   private int requestType = 0;
   private byte resultCode = 0;
   /**
    * Starts at 6, the value also set on failure, so a request that never runs reports the same
    * status as a failed one.
    */
   public int status;
   public ByteArrayInputStream responseStream;
   public ByteArrayOutputStream requestBody;
   public long contentLength;
   public static StringBuffer debugLog = new StringBuffer();
   public static StringBuffer debugTrace = new StringBuffer();
   public HttpConnection connection;

   public NetworkRequest(int type, ByteArrayOutputStream body) {
      this.status = 6;
      this.connection = null;
      this.requestType = type;
      this.requestBody = body;
   }

   public final void run() {
      // Only types 0, 2 and 3 do anything; any other type leaves status at 6 and responseStream
      // null. resultCode is the one byte handed back if execute throws.
      switch(this.requestType) {
      case 0:
         this.resultCode = -3;
         this.execute((short)123);
         break;
      case 2:
         this.resultCode = -2;
         this.execute((short)1);
         break;
      case 3:
         this.resultCode = -1;
         this.execute((short)3);
      }

   }

   private void execute(short command) {
      try {
         switch(this.requestType) {
         case 0:
            pending = 1;
            saveStats();
         }

         DataInputStream response;
         // The reply is a length int that counts the status byte plus the payload, then the status
         // byte, then length - 1 payload bytes. errorResponse builds {0,0,0,2,6,code}: length 2,
         // status 6 and a one-byte payload holding code.
         int length = (response = this.sendRequest(command, this.requestBody)).readInt();
         this.status = response.read();
         if(this.status == 0) {
            switch(this.requestType) {
            case 0:
               pending = 0;
               ++sessionCount;
               // sessionCount is a byte and wraps. Stepping from -1 lands on 0, which is bumped to
               // 1, so a completed session never leaves it at 0.
               if(sessionCount == 0) {
                  sessionCount = 1;
               }

               resetStats();
               saveStats();
            }
         }

         // With no payload, responseStream is left as it was. A declared length larger than what
         // remains throws, and the catch replaces the stream with the resultCode byte.
         if(length - 1 > 0) {
            if(length - 1 > response.available()) {
               throw new IOException("Response shorter than declared length");
            }

            byte[] payload = new byte[length - 1];

            for(int i = 0; i < payload.length; ++i) {
               payload[i] = response.readByte();
            }

            this.responseStream = new ByteArrayInputStream(payload);
         }

         response.close();
      } catch (Exception e) {
         this.status = 6;
         byte[] payload = new byte[]{this.resultCode};
         this.responseStream = new ByteArrayInputStream(payload);
      }

   }

   private DataInputStream sendRequest(short command, ByteArrayOutputStream body) {
      debugLog.delete(0, debugLog.length());
      debugTrace.delete(0, debugTrace.length());
      debugTrace.append("TXT: ");
      ByteArrayOutputStream buffer = null;
      DataOutputStream out = null;
      InputStream httpIn = null;
      byte[] bodyBytes = body.toByteArray();

      try {
         this.connection = (HttpConnection)Connector.open(Mid.serverUrl, 3, true);
         this.connection.setRequestMethod("POST");
         this.connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
         buffer = new ByteArrayOutputStream();
         // The inner packet holds the declared length, command, two zero bytes, the protocol
         // version, three strings from Mid, the timestamp and the body, all passed through
         // Mid.encode afterwards.
         int packetLength = 6 + Mid.userId.length() + 1 + Mid.deviceId.length() + 1 + Mid.sessionKey.length() + 8;
         packetLength += bodyBytes.length;
         (out = new DataOutputStream(buffer)).writeInt(packetLength);
         out.writeShort(command);
         out.writeByte(0);
         out.writeByte(0);
         out.writeByte(protocolVersion);
         out.write(Mid.toBytes(Mid.userId));
         out.write(Mid.toBytes(Mid.deviceId));
         out.write(Mid.toBytes(Mid.sessionKey));
         out.writeLong(Mid.timestamp);
         out.write(bodyBytes);
         byte[] packet = buffer.toByteArray();
         packet = Mid.encode(packet);
         int totalLength;
         // The outer frame adds three 0x05 marker bytes and a four-byte length, hence 7 plus the
         // encoded size.
         this.connection.setRequestProperty("Content-length", String.valueOf(totalLength = 7 + packet.length));
         buffer = new ByteArrayOutputStream();
         out = new DataOutputStream(buffer);
         out.writeByte(5);
         out.writeByte(5);
         out.writeByte(5);
         out.writeInt(packet.length);
         out.write(packet);
         OutputStream httpOut = ((OutputConnection)this.connection).openDataOutputStream();
         packet = buffer.toByteArray();
         httpOut.write(packet, 0, packet.length);
         out.close();
         buffer.close();
         body.close();
         httpOut.flush();
         httpOut.close();
         int responseCode;
         // A non-200 reply closes the connection, logs the code and returns the -6 error frame.
         if((responseCode = this.connection.getResponseCode()) != 200) {
            try {
               out.close();
               ((Connection)this.connection).close();
            } catch (Exception e) {
               this.status = 6;
            }

            debugLog.append("" + responseCode);
            return this.errorResponse((byte)-6);
         }

         this.contentLength = -1L;
         httpIn = ((InputConnection)this.connection).openInputStream();
         DataInputStream dataIn = new DataInputStream(httpIn);
         int markerCount = 0;

         // the payload follows three consecutive 0x05 bytes and a length int
         while(markerCount != 3) {
            // Any byte other than 0x05 resets the count, so the bytes 5 5 7 5 5 5 count 1, 2, 0,
            // 1, 2, 3. dataIn wraps httpIn, so the length int is read from right after the third
            // marker.
            int read;
            if((read = httpIn.read()) != -1) {
               debugLog.append(read);
               debugLog.append(" ");
               debugTrace.append(Character.toUpperCase((char)read));
               if(read == 5) {
                  ++markerCount;
                  if(markerCount == 3) {
                     this.contentLength = (long)dataIn.readInt();
                  }
               } else {
                  markerCount = 0;
               }
            } else {
               // End of stream ends the loop with contentLength still -1.
               markerCount = 3;
            }
         }

         debugLog.append("-LEN " + this.contentLength + " ");
         if(this.contentLength != -1L) {
            // A negative length throws and, through the outer catch, returns the -5 error frame.
            if(this.contentLength < 0L) {
               throw new IOException("Invalid content length");
            }

            ByteArrayOutputStream received = new ByteArrayOutputStream();

            // Stops early at end of stream, so fewer bytes than declared may be decoded;
            // contentLength is then reset to the decoded size.
            for(long i = 0L; i < this.contentLength; ++i) {
               int next;
               if((next = httpIn.read()) == -1) {
                  break;
               }

               received.write(next);
               debugLog.append((byte)next);
               debugLog.append(" ");
               debugTrace.append(Character.toUpperCase((char)(byte)next));
            }

            byte[] data = received.toByteArray();
            data = Mid.decode(data);
            this.contentLength = (long)data.length;
            ByteArrayInputStream decoded = new ByteArrayInputStream(data);
            dataIn.close();
            httpIn.close();
            DataInputStream result = new DataInputStream(decoded);
            return result;
         }

         // Reached in two cases. If the stream ended before three markers, nothing is left to read
         // and the empty result makes execute's readInt fail into its catch. If the int after the
         // markers was -1, the remaining bytes are returned undecoded.
         debugLog.append("PWHEADER NOT FOUND");
         ByteArrayOutputStream raw = new ByteArrayOutputStream();
         int read = 0;

         while((read = httpIn.read()) != -1) {
            raw.write(read);
            debugLog.append(read);
            debugLog.append(" ");
            debugTrace.append(Character.toUpperCase((char)read));
         }

         dataIn.close();
         httpIn.close();
         ByteArrayInputStream rawIn = new ByteArrayInputStream(raw.toByteArray());
         DataInputStream result = new DataInputStream(rawIn);
         return result;
      } catch (Exception e) {
         // Any failure while sending or receiving closes what was opened and returns the -5 error
         // frame.
         try {
            if(httpIn != null) {
               httpIn.close();
            }
            if(out != null) {
               out.close();
            }
            ((Connection)this.connection).close();
         } catch (Exception closeError) {
            this.status = 6;
         }

         return this.errorResponse((byte)-5);
      }
   }

   private DataInputStream errorResponse(byte code) {
      byte[] data = new byte[]{0, 0, 0, 2, 6, code};
      this.responseStream = new ByteArrayInputStream(data);
      DataInputStream result;
      return result = new DataInputStream(this.responseStream);
   }

   private static void resetStats() {
      totalTime = 0L;
      requestCount = 0;
      errorCount = 0;
      retryCount = 0;
   }

   /**
    * Layout is two bytes, a long and three ints, 22 bytes in all, which loadStats reads back in
    * the same order.
    */
   public static void writeStats(DataOutputStream out) throws IOException {
      out.writeByte(pending);
      out.writeByte(sessionCount);
      out.writeLong(totalTime);
      out.writeInt(requestCount);
      out.writeInt(errorCount);
      out.writeInt(retryCount);
   }

   private static void saveStats() {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);
         writeStats(out);
         Mid.saveRecord("hmgs", buffer);
         out.close();
         buffer.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static void loadStats() {
      try {
         DataInputStream in = Mid.openRecord("hmgs");
         // A missing record or any read error zeroes all counters and writes a fresh record.
         if(in != null) {
            pending = in.readByte();
            sessionCount = in.readByte();
            totalTime = in.readLong();
            requestCount = in.readInt();
            errorCount = in.readInt();
            retryCount = in.readInt();
         } else {
            pending = 0;
            sessionCount = 0;
            resetStats();
            saveStats();
         }
      } catch (Exception e) {
         pending = 0;
         sessionCount = 0;
         resetStats();
         saveStats();
      }

   }
}
