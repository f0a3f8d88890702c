package app.physics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text drawn with the phone's own font. An .ajofont record names it: face, style and size bytes
 * (the lcdui Font constants), then the font's own colour and its mark colour as RGB ints.
 * In a text '\n' breaks the line, '\t' indents by four spaces and '\b' switches between the
 * colour in use and the mark colour.
 */
public final class AjoFont
{
    /** Colour to draw with; -1 keeps the font's own colour. */
    public int color = -1;

    /** Line height in pixels. */
    public int height;

    private int face;
    private int size;
    private int ownColor;
    private int markColor;
    private Font font;

    public static AjoFont load(byte[] data)
    {
        AjoFont f = new AjoFont();
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            f.face = in.readByte();
            int style = in.readByte();
            f.size = in.readByte();
            f.ownColor = in.readInt();
            f.markColor = in.readInt();
            f.setStyle(style);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return f;
    }

    /** style is an lcdui Font style: 0 plain, 1 bold. */
    public void setStyle(int style)
    {
        font = Font.getFont(face, style, size);
        height = font.getHeight();
    }

    /** Draws s without wrapping; (x, y) and anchor as in drawText. */
    public void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        drawText(g, s, x, y, 0, 0, anchor);
    }

    /**
     * Draws s as lines, wrapping words wider than w (no wrapping when w is 0). (x, y) is the
     * anchor point of the whole block as in Graphics.drawString, VCENTER included. h is not
     * needed: lines past it are drawn too.
     */
    public void drawText(Graphics g, String s, int x, int y, int w, int h, int anchor)
    {
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i <= s.length(); i++)
        {
            if (i == s.length() || s.charAt(i) == '\n')
            {
                wrap(s.substring(start, i), w, lines);
                start = i + 1;
            }
        }
        if ((anchor & Graphics.BOTTOM) != 0)
            y -= lines.size() * height;
        else if ((anchor & Graphics.VCENTER) != 0)
            y -= lines.size() * height / 2;
        else if ((anchor & Graphics.BASELINE) != 0)
            y -= font.getBaselinePosition();
        g.setFont(font);
        int rgb = color == -1 ? ownColor : color;
        int other = markColor;
        for (int l = 0; l < lines.size(); l++, y += height)
        {
            String line = (String) lines.elementAt(l);
            int lx = x;
            if ((anchor & Graphics.RIGHT) != 0)
                lx -= width(line);
            else if ((anchor & Graphics.HCENTER) != 0)
                lx -= width(line) / 2;
            int from = 0;
            for (int i = 0; i <= line.length(); i++)
            {
                char c = i < line.length() ? line.charAt(i) : '\n';
                if (c == '\t' || c == '\b' || c == '\n')
                {
                    String part = line.substring(from, i);
                    g.setColor(rgb);
                    g.drawString(part, lx, y, Graphics.TOP | Graphics.LEFT);
                    lx += width(part) + (c == '\t' ? width("    ") : 0);
                    if (c == '\b')
                    {
                        int t = rgb;
                        rgb = other;
                        other = t;
                    }
                    from = i + 1;
                }
            }
        }
    }

    /** Adds s to lines, cut at spaces into pieces no wider than w where the words allow. */
    private void wrap(String s, int w, Vector lines)
    {
        while (w > 0 && width(s) > w)
        {
            int cut = s.lastIndexOf(' ');
            while (cut > 0 && width(s.substring(0, cut)) > w)
                cut = s.lastIndexOf(' ', cut - 1);
            if (cut <= 0)
                break;
            lines.addElement(s.substring(0, cut));
            s = s.substring(cut + 1);
        }
        lines.addElement(s);
    }

    private int width(String s)
    {
        int w = 0;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '\t')
                w += font.stringWidth("    ");
            else if (c != '\b')
                w += font.charWidth(c);
        }
        return w;
    }
}
