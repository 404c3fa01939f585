/*
 * Gives android.graphics.Movie a Robolectric shadow that decodes GIFs with javax.imageio into one
 * bitmap per frame and keeps each frame's end time.
 */
package com.pritafen.android.CatOnScreen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.Node;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import static org.robolectric.shadow.api.Shadow.extract;

/**
 * Stand-in for the host's GIF renderer: Robolectric has no shadow of android.graphics.Movie, whose
 * work is native. This one decodes the GIF with the JDK's javax.imageio reader, each frame laid
 * over the one before at its place, and draws the frame of the set time.
 */
@Implements(Movie.class)
public class ShadowMovie {
    private final List<Bitmap> frames = new ArrayList<>();
    /** The time, in ms from the start, at which each frame ends. */
    private final List<Integer> ends = new ArrayList<>();
    private int time;

    @Implementation
    protected void __constructor__(long nativeMovie) {
    }

    @Implementation
    protected static Movie decodeStream(InputStream is) {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(is)) {
            reader.setInput(in);
            Node screen = reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0");
            Node size = child(screen, "LogicalScreenDescriptor");
            BufferedImage shown = new BufferedImage(number(size, "logicalScreenWidth"),
                    number(size, "logicalScreenHeight"), BufferedImage.TYPE_INT_ARGB);
            Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
            ShadowMovie shadow = extract(movie);
            int end = 0;
            for (int i = 0; i < reader.getNumImages(true); i++) {
                IIOMetadata data = reader.getImageMetadata(i);
                Node tree = data.getAsTree(data.getNativeMetadataFormatName());
                Node place = child(tree, "ImageDescriptor");
                Graphics2D g = shown.createGraphics();
                g.drawImage(reader.read(i), number(place, "imageLeftPosition"), number(place, "imageTopPosition"), null);
                g.dispose();
                int w = shown.getWidth();
                int h = shown.getHeight();
                shadow.frames.add(Bitmap.createBitmap(shown.getRGB(0, 0, w, h, null, 0, w), w, h, Bitmap.Config.ARGB_8888));
                Node control = child(tree, "GraphicControlExtension");
                end += control == null ? 0 : 10 * number(control, "delayTime");
                shadow.ends.add(end);
            }
            return shadow.frames.isEmpty() ? null : movie;
        } catch (IOException e) {
            return null;
        } finally {
            reader.dispose();
        }
    }

    @Implementation
    protected int duration() {
        return ends.get(ends.size() - 1);
    }

    @Implementation
    protected boolean setTime(int relativeMilliseconds) {
        int set = Math.max(0, Math.min(relativeMilliseconds, duration()));
        boolean changed = set != time;
        time = set;
        return changed;
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y) {
        int frame = 0;
        while (frame < ends.size() - 1 && ends.get(frame) <= time) {
            frame++;
        }
        canvas.drawBitmap(frames.get(frame), x, y, null);
    }

    private static Node child(Node node, String name) {
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    private static int number(Node node, String attribute) {
        return Integer.parseInt(node.getAttributes().getNamedItem(attribute).getNodeValue());
    }
}
