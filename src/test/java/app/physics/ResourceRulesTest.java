/*
 * Feeds hand-made bytes to the data readers. StreamParser reads text with # comments, SpriteSheet
 * reads a sheet built in memory around a blank PNG, and the shared SoundPlayer's slots are filled
 * and freed.
 */
package app.physics;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The readers of the shipped data: the numbers of the car and circuit text files, sprite sheets
 * (the menus' arrows are one) and the sound slots.
 */
public class ResourceRulesTest {
    /**
     * The time limit makes a reader that never stops at the end of the data fail rather than hang.
     */
    @Test(timeout = 10000)
    public void numbersSkipCommentsEvenAtTheirStartAndReadZeroAtTheEndOfTheData() {
        // The leading "# 4 gears" line is skipped and 5 is read. The "# 6" after it on the same
        // line is skipped as well. 1.5 is read in fixed point as 1.5 × 65536 = 98304, and past the
        // end both readers give 0.
        ByteArrayInputStream in = new ByteArrayInputStream("# 4 gears\n5 # 6\n1.5".getBytes());
        assertEquals(5, StreamParser.readInt(in));
        assertEquals(98304, StreamParser.readFixed(in));
        assertEquals(0, StreamParser.readFixed(in));
        assertEquals(0, StreamParser.readInt(in));
    }

    private static void entry(DataOutputStream out, boolean wide, int value) throws IOException {
        if (wide)
            out.writeShort(value);
        else
            out.writeByte(value);
    }

    /** A sheet of blank frames width x 1 and one sequence of (frame, x, y) vertices. */
    private static SpriteSheet sheet(boolean wide, int frames, int width, int... vertices) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, 1, BufferedImage.TYPE_INT_ARGB), "png", png);
        byte[] p = png.toByteArray();
        // 45 is the PNG's bytes outside its data chunks: the 8-byte signature, the 25-byte header
        // chunk (33 in all) and the 12-byte end chunk. body is everything between them.
        int body = p.length - 45;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Sizes follow: per frame, a width and a height of two bytes each when wide, one byte each
        // otherwise.
        out.writeByte(1);
        out.writeByte(wide ? 1 : 0);
        out.writeShort(frames);
        for (int i = 0; i < frames; i++) {
            entry(out, wide, width);
            entry(out, wide, 1);
        }
        // The PNG up to its header's CRC, its end chunk, then each frame's chunks between them.
        out.writeInt(16);
        out.write(p, 0, 16);
        out.writeInt(17);
        out.write(p, 16, 17);
        out.writeInt(12);
        out.write(p, p.length - 12, 12);
        out.writeInt(body);
        for (int i = 0; i < frames; i++) {
            out.writeInt(body);
            out.write(p, 33, body);
        }
        // One sequence of vertices.length / 3 (frame, x, y) entries, written wide or narrow like
        // the sizes, closed by a short 0.
        out.writeByte(0);
        out.writeShort(1);
        out.writeShort(vertices.length / 3);
        for (int v : vertices)
            entry(out, wide, v);
        out.writeShort(0);
        return new SpriteSheet(bytes.toByteArray(), 0);
    }

    @Test
    public void spriteEntriesAboveOneByteAndFrameNumbersAbove127AreReadUnsigned() throws Exception {
        Emulator.device();
        // A 400-wide frame placed at x 0 and again at 384 spans 384 + 400 = 784, which only
        // unsigned two-byte reads give.
        assertEquals("frame 400 wide, at x 0 and 384", 784, sheet(true, 1, 400, 0, 0, 0, 0, 384, 0).frameWidth(0));
        // The 129 frames are numbered by one byte each, so frame 128 is stored as 0x80, which a
        // signed read would make −128. Drawing it must not fail.
        sheet(false, 129, 2, 128, 0, 0).drawFrameSequence(Image.createImage(10, 10).getGraphics(), 0, 0, 0, (byte) 0);
    }

    @Test
    public void aThirteenthSoundFindsNoSlotAndAllAreReleased() {
        SoundPlayer sounds = SoundPlayer.getInstance();
        // Twelve loads take slots 0 to 11, a thirteenth gets −1, and after releaseAll slot 0 is
        // free again.
        for (int i = 0; i < 12; i++)
            assertEquals(i, sounds.load("ZG_PureRally_3D.mid"));
        assertEquals(-1, sounds.load("ZG_PureRally_3D.mid"));
        sounds.releaseAll();
        assertEquals(0, sounds.load("ZG_PureRally_3D.mid"));
    }
}
