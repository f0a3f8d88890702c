/*
 * Reads an OBJ resource line by line. Each 'v' position is kept as a 16.16 vector, and each 'f'
 * line becomes a Triangle added to out0 or out1 depending on the last usemtl name. The result is
 * true when the stream is read to its end and false when any exception occurs; triangles already
 * added stay in place.
 */
package app.physics;

import java.io.ByteArrayInputStream;
import java.util.Vector;

/**
 * Cargador muy sencillo de archivos OBJ. Separa las caras de suelo del resto según los marcadores
 * "usemtl" que incluya el documento.
 */
public final class ObjLoader {
    public static boolean loadObj(String fileName, Vector out0, Vector out1) {
        boolean isFloor = true;
        Vector vertices = new Vector();
        try {
            byte[] data = ResourceStore.getInstance().getBytes(fileName);
            ByteArrayInputStream in = new ByteArrayInputStream(data);

            while (true) {
                char kind = (char)in.read();
                // The check follows the read, so the stream's last byte is never dispatched, and
                // an empty resource returns true at once.
                if (in.available() <= 0) {
                    return true;
                }

                if (kind == 'v') {
                    kind = (char)in.read();
                    if (kind == ' ') {
                        vertices.addElement(StreamParser.readVector(in, 3));
                    } else if (kind == 'n') {
                        StreamParser.readVector(in, 3);
                    } else if (kind == 't') {
                        StreamParser.readVector(in, 2);
                    }
                    continue;
                }

                if (kind == 'u') {
                    // readToken drops spaces and stops at the newline, so after the consumed 'u',
                    // the line 'usemtl Suelo_1' gives 'semtlSuelo_1' and suffix 'Suelo_1', which
                    // counts as floor; faces before any usemtl go to out0.
                    String token = StreamParser.readToken(in);
                    if (token.startsWith("semtl")) {
                        String suffix = token.substring(5);
                        isFloor = suffix.toLowerCase().startsWith("suelo");
                    }
                    continue;
                }

                if (kind == 'f') {
                    // Expects three vertices written as pos/tex pairs; the second number of each
                    // pair is read and dropped. Positions are 1-based, so 'f 1/1 2/2 3/3' uses
                    // elements 0, 1 and 2.
                    int v0 = StreamParser.readInt(in);
                    StreamParser.readInt(in);
                    int v1 = StreamParser.readInt(in);
                    StreamParser.readInt(in);
                    int v2 = StreamParser.readInt(in);
                    StreamParser.readInt(in);

                    Vector target = isFloor ? out0 : out1;
                    FixedVec3 a = (FixedVec3)vertices.elementAt(v0 - 1);
                    FixedVec3 b = (FixedVec3)vertices.elementAt(v1 - 1);
                    FixedVec3 c = (FixedVec3)vertices.elementAt(v2 - 1);
                    target.addElement(new Triangle(a, b, c, 0));
                    continue;
                }

                // (char)-1 is the end of the stream.
                while (kind != '\n' && kind != (char)-1) {
                    kind = (char)in.read();
                }
            }
        } catch (Exception e) {
            return false;
        }
    }
}
