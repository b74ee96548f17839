/*
 * Holds one playing card on screen: its rank, its suit, a point value capped at 10, and a 20x28
 * image buffer with the card face drawn on it. Frame sequences are loaded into the shared
 * frameTable by loadFrames. reset must run first because it creates the buffer that setCard draws
 * into. startMove begins a straight-line slide along one sequence, and update moves the position
 * forward from the time that has passed. paint then draws either the current sequence image or the
 * card itself, centred on posX, posY.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class AnimatedSprite {

    /**
     * Zero to 12, from card % 13.
     */
    int rank;

    int suit;

    boolean visible;
    boolean faceDown;

    /**
     * Rank plus one, capped at 10, so a king counts 10.
     */
    int value;
    int frameIndex;
    int posX;
    int posY;
    private Image buffer;
    /**
     * Current animation sequence of image indices, or null when the sprite is at rest.
     */
    short[] frames;
    /**
     * Milliseconds since startMove, stored as int even though update adds a long delta.
     */
    int elapsed;
    int targetX;
    int targetY;
    int startX;
    int startY;
    /**
     * Per-millisecond movement in 16.16 fixed point, set by startMove.
     */
    int stepX;
    int stepY;
    // 16.16 fixed-point factor converting elapsed milliseconds into a frame index
    private static int timeScale = 1310;
    /**
     * A two-frame sequence of -1, which paint treats as "draw the card buffer instead of a
     * sequence image".
     */
    static short[] emptyFrame = { -1, -1 };
    /**
     * One short array per sequence, indexed by the sequence number passed to startMove.
     */
    static short[][] frameTable;
    private static int sequenceCount = 0;

    /**
     * Reads a count byte, then for each sequence a length byte followed by that many big-endian
     * shorts. readByte is signed, so a length byte above 127 gives a negative array size, which
     * the catch turns into a false return.
     */
    public static boolean loadFrames(InputStream stream) {
        try {
            DataInputStream in = new DataInputStream(stream);
            sequenceCount = in.readByte();
            frameTable = new short[sequenceCount][];

            for (int i = 0; i < sequenceCount; ++i) {
                int len = in.readByte();
                frameTable[i] = new short[len];
                for (int j = 0; j < frameTable[i].length; ++j) {
                    frameTable[i][j] = in.readShort();
                }
            }
            in.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Splits the card into 13 ranks per suit, so card 27 gives rank 1, suit 2. The value is
     * capped at 10, then the buffer is redrawn.
     */
    final void setCard(int card) {
        // Precondition: reset must have created buffer, or the redraw below fails.
        rank = (card % 13);
        suit = (card / 13);

        value = rank + 1;
        if (value > 10) value = 10;
        // Clearing the sequence makes paint show the freshly drawn buffer at once.
        this.frames = null;
        renderBuffer(buffer.getGraphics());
    }

    final void reset() {
        this.rank = 0;
        this.suit = 0;
        this.posX = 0;
        this.posY = 0;
        this.frameIndex = 0;
        this.frames = null;
        this.visible = false;
        this.faceDown = false;
        this.targetX = 0;
        this.targetY = 0;
        this.startX = 0;
        this.startY = 0;
        this.stepX = 0;
        this.stepY = 0;
        this.elapsed = 0;
        // A new mutable image each time, so the card face is redrawn from scratch after the next
        // setCard.
        buffer = Image.createImage(20, 28);
    }

    final void startMove(int sequence, int startPos[], int endPos[], int moveTime) {
        int length;
        visible = true;
        // Only zero is tested: the sprite jumps to endPos with no animation.
        if (moveTime == 0) {
            this.frames = null;
            this.posX = endPos[0];
            this.posY = endPos[1];
            return;
        }
        if (sequence == -1) {
            this.frames = emptyFrame;
        } else {
            this.frames = frameTable[sequence];
        }
        this.frameIndex = 0;
        this.elapsed = 0;
        this.targetX = endPos[0];
        this.targetY = endPos[1];
        // A null startPos continues from wherever the sprite already is.
        if (startPos != null) {
            this.startX = startPos[0];
            this.startY = startPos[1];
            this.posX = startPos[0];
            this.posY = startPos[1];
        } else {
            this.startX = this.posX;
            this.startY = this.posY;
        }
        // Total duration is 50 ms per frame, matching timeScale. A 4-frame sequence lasts 200 ms.
        length = 1000 / 20 * this.frames.length;
        // Shift binds looser than minus, so the distance is shifted. For 100 px over 200 ms:
        // (100<<16)/200 = 32768, or half a pixel per millisecond.
        this.stepX = (endPos[0] - this.startX << 16) / length;
        this.stepY = (endPos[1] - this.startY << 16) / length;
    }

    final boolean update(long delta) {
        if (this.frames != null) {
            this.elapsed += delta;
            // For example, 100 ms gives 131000 >> 16 = 1.
            this.frameIndex = this.elapsed * timeScale >> 16;
            // Once the index passes the last frame, the sprite snaps to the exact target so
            // rounding leaves no gap.
            if (this.frameIndex >= this.frames.length) {
                this.frames = null;
                this.posX = this.targetX;
                this.posY = this.targetY;
            } else {
                this.posX = this.startX + (this.elapsed * this.stepX >> 16);
                this.posY = this.startY + (this.elapsed * this.stepY >> 16);
            }
        }
        // True while still animating.
        return this.frames != null;
    }

    /**
     * Each part uses the same trick: clip to the target rectangle, then draw the whole sheet
     * shifted so the wanted cell lands inside the clip.
     */
    private void renderBuffer(Graphics g) {

        Image image = pngMidlet.images[60];
        g.setClip(0, 0, 20, 28);
        g.drawImage(image, 0 - (20 * 4), -22, 0);
        // Ranks 10 and above always take their face from the top row of the sheet, whatever the
        // suit.
        if (rank < 10) {
            g.setClip(9, 3, 8, 22);
            g.drawImage(image, 9 - rank * 8, 3 - suit * 22, 0);
        } else {
            g.setClip(9, 3, 8, 22);
            g.drawImage(image, 9 - rank * 8, 3, 0);
        }
        // Suit symbol, 6x6, taken from the cell column for this suit.
        g.setClip(2, 9, 6, 6);
        g.drawImage(image, 2 - ((20 * 4) + suit * 6), -41, 0);

        Image pipImage = pngMidlet.images[61];
        // Rank pips for suits 0 and 1 come from the top row of images[61], and the other suits
        // from the row 6 px lower.
        if (suit < 2) {
            g.setClip(2, 2, 5, 6);
            g.drawImage(pipImage, 2 - rank * 5, 2, 0);
        } else {
            g.setClip(2, 2, 5, 6);
            g.drawImage(pipImage, 2 - rank * 5, -4, 0);
        }
    }

    final void paint(Graphics g) {
        short index;
        if (!this.visible) return;
        // Offsets by half the 20x28 card so posX, posY is the card centre.
        int transX = this.posX - 10;
        int transY = this.posY - 14;
        g.translate(transX, transY);
        // A null sequence or a -1 entry shows the card itself, either the face-down image or the
        // prerendered buffer.
        if (this.frames == null || (index = this.frames[this.frameIndex]) == -1) {
            if (this.faceDown) {
                Image image = pngMidlet.images[60];
                g.setClip(0, 0, 20, 28);
                g.drawImage(image, 0 - (20 * 4), 0 - (28 * 2), 0);
            } else {
                g.drawImage(this.buffer, 0, 0, 0);
            }
        } else {
            g.drawImage(pngMidlet.images[index], 0, 0, 0);
        }
        g.translate(-transX, -transY);
        // Clip is reset to a fixed 132x176 area rather than restored from before.
        g.setClip(0, 0, 132, 176);
    }
}
