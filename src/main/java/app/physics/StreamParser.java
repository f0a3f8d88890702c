package app.physics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Utilidades sencillas para interpretar flujos de texto.
 */
public final class StreamParser {
    /**
     * Lee el resto de la línea sin espacios ni saltos; si encuentra un comentario lo consume y termina.
     */
    public static String readToken(ByteArrayInputStream in) {
        // At end of stream read() gives -1, which becomes char 0xFFFF and is appended.
        String buffer = new String();
        while (true) {
            char c = (char)in.read();
            if (c != '#') {
                // Spaces and line breaks are dropped inside the token, so "usemtl a b" yields
                // "usemtlab".
                if (c != '\n' && c != '\r' && c != ' ') {
                    buffer = new StringBuffer().append(buffer).append(c).toString();
                }
                if (c == '\n' || in.available() <= 0) {
                    break;
                }
            } else {
                // On '#' the rest of the line is consumed and the text read so far is returned.
                while (c != '\n' && in.available() > 0) {
                    c = (char)in.read();
                }
                break;
            }
        }
        return buffer;
    }

    /**
     * Lee un valor booleano codificado como texto.
     */
    public static boolean readBoolean(ByteArrayInputStream in) {
        String token = readToken(in);
        return token.equalsIgnoreCase("true");
    }

    /**
     * Lee un número en punto fijo. Ignora comentarios durante la lectura.
     */
    public static int readFixed(ByteArrayInputStream in) {
        // The blank start makes the loop below read the first character, so a leading '#' is
        // skipped too.
        char c = ' ';
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (;;) {
            // Skips until '-', '.', a digit or the end of the stream ((char)-1, which gives 0); a
            // '#' skips to the end of the line.
            if (c == '-' || c == '.' || Character.isDigit(c) || c == (char)-1) {
                break;
            }
            if ((c = (char)in.read()) == '#') {
                while (c != '\n' && in.available() > 0) {
                    c = (char)in.read();
                }
            }
        }
        for (;;) {
            // Exponent notation is not accepted: 'e' ends the number. The terminating character is
            // consumed.
            if (c != '-' && c != '.' && !Character.isDigit(c)) {
                break;
            }
            buf.write(c);
            c = (char)in.read();
        }
        try {
            String text = new String(buf.toByteArray(), "ISO-8859-1");
            Float f = Float.valueOf(text);
            // "1.5" gives 98304. A malformed token such as "-" or "1.2.3" gives 0.
            return (int)(f.floatValue() * 65536.0f);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Lee un entero sin signo. Ignora comentarios cuando se encuentran.
     */
    public static int readInt(ByteArrayInputStream in) {
        // As in readFixed, the loop below reads the first character.
        char c = ' ';
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (;;) {
            // A minus sign is skipped as a non-digit, so "-3" reads as 3. The end of the stream
            // gives 0.
            if (Character.isDigit(c) || c == (char)-1) {
                break;
            }
            if ((c = (char)in.read()) == '#') {
                while (c != '\n' && in.available() > 0) {
                    c = (char)in.read();
                }
            }
        }
        for (;;) {
            if (!Character.isDigit(c)) {
                break;
            }
            buf.write(c);
            c = (char)in.read();
        }
        try {
            String text = new String(buf.toByteArray(), "ISO-8859-1");
            // Values beyond int range fail to parse and give 0.
            return Integer.valueOf(text).intValue();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Lee un vector en punto fijo desde el flujo. Si {@code dims} es menor que 3, z vale 1.
     */
    public static FixedVec3 readVector(ByteArrayInputStream in, int dims) {
        int x = readFixed(in);
        int y = readFixed(in);
        // With fewer than three dims, z is the raw integer 1, not 1.0 in 16.16 (65536).
        int z = 1;
        if (dims >= 3) {
            z = readFixed(in);
        }
        return new FixedVec3(x, y, z);
    }
}
