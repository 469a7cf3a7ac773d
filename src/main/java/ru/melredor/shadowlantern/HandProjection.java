/*
 * Draws one of three hand figures on a 640×360 stage, either as a solid shadow projected from a 3D
 * hand mesh or as a prepared PNG illustration. draw() loads the needed asset from hand-poses on
 * first use and caches it per figure in static arrays, so later calls only paint. readShadow()
 * parses the binary mesh, projects each vertex from a point lamp onto the screen plane, maps it
 * into stage pixels and builds one Path of triangles wound the same way. A failed load is logged
 * and nothing is cached, so the next draw() tries again.
 */
package ru.melredor.shadowlantern;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class HandProjection {
    private static final int MESH_FORMAT = 0x54485031; // THP1
    static final String FIGURES[] = {"bird", "hare", "dog"};
    /**
     * Destination for the guide bitmap; its size matches the 640 and 360 used when mapping mesh
     * points.
     */
    private static final RectF STAGE = new RectF(0, 0, 640, 360);
    private static final Path SHADOWS[] = new Path[FIGURES.length];
    private static final Bitmap GUIDES[] = new Bitmap[FIGURES.length];

    private HandProjection() {}

    /**
     * figure must index FIGURES; any other value throws ArrayIndexOutOfBoundsException before the
     * try, so it is not logged.
     */
    static void draw(Canvas canvas, AssetManager assets, int figure,
                     boolean hardShadow, Paint paint) {
        String base = "hand-poses/" + FIGURES[figure];
        try {
            if (hardShadow) {
                if (SHADOWS[figure] == null) {
                    SHADOWS[figure] = readShadow(assets, base + ".thp");
                }
                // Only the colour of the caller's paint is changed; its other settings still apply
                // to the path.
                paint.setColor(0xFF182034);
                canvas.drawPath(SHADOWS[figure], paint);
            } else {
                if (GUIDES[figure] == null) {
                    try (InputStream input = assets.open(base + "-hands.png")) {
                        GUIDES[figure] = BitmapFactory.decodeStream(input);
                    }
                }
                // decodeStream yields null for undecodable data; this routes it to the logged
                // error, and the empty slot makes the next call retry.
                if (GUIDES[figure] == null) throw new IOException("Invalid hand illustration");
                paint.setColor(0xFFFFFFFF);
                canvas.drawBitmap(GUIDES[figure], null, STAGE, paint);
            }
        } catch (IOException error) {
            Log.e("HandProjection", "Could not load " + base, error);
        }
    }

    private static Path readShadow(AssetManager assets, String asset)
            throws IOException {
        // Big-endian layout: magic int, lamp x, y, z, stage left, top, width, height as floats,
        // vertex and triangle counts as unsigned shorts, then vertices and index triples.
        try (var input = new DataInputStream(new BufferedInputStream(assets.open(asset)))) {
            if (input.readInt() != MESH_FORMAT) {
                throw new IOException("Unknown hand mesh format");
            }
            float lampX = input.readFloat(), lampY = input.readFloat();
            float lampZ = input.readFloat(), left = input.readFloat();
            float top = input.readFloat(), width = input.readFloat();
            float height = input.readFloat();
            // The negated comparisons also reject NaN, and a positive size keeps the stage mapping
            // free of division by zero.
            if (!(width > 0) || !(height > 0)) throw new IOException("Invalid hand stage");
            int vertices = input.readUnsignedShort();
            int triangles = input.readUnsignedShort();
            float[] screenX = new float[vertices];
            float[] screenY = new float[vertices];
            // Each hand vertex (x, y, depth) is projected from the lamp onto
            // the screen plane: L + (P - L) * Lz / (Lz - depth). The shadow
            // is the union of the projected triangles.
            for (int index = 0; index < vertices; index++) {
                float x = input.readFloat(), y = input.readFloat();
                float depth = input.readFloat();
                // Depth must lie strictly between the screen at 0 and the lamp; at lampZ the
                // divisor is zero and beyond it the shadow would flip.
                if (!(depth > 0) || !(depth < lampZ)) {
                    throw new IOException("Hand vertex outside the screen-lamp interval");
                }
                // Example: lampZ 10, depth 5 gives projection 2, so x 1 with lampX 0 lands at
                // stageX 2.
                float projection = lampZ / (lampZ - depth);
                float stageX = lampX + (x - lampX) * projection;
                float stageY = lampY + (y - lampY) * projection;
                // Example: left 0, width 4, stageX 2 gives 320; y is flipped, so stageY equal to
                // top maps to 360 and top plus height to 0.
                screenX[index] = (stageX - left) * 640f / width;
                screenY[index] = 360f - (stageY - top) * 360f / height;
            }
            var shadow = new Path();
            // With every triangle wound the same way, overlaps add to the winding count and never
            // cancel, so the fill is their union.
            shadow.setFillType(Path.FillType.WINDING);
            for (int triangle = 0; triangle < triangles; triangle++) {
                int a = input.readUnsignedShort();
                int b = input.readUnsignedShort();
                int c = input.readUnsignedShort();
                if (a >= vertices || b >= vertices || c >= vertices) {
                    throw new IOException("Invalid hand triangle");
                }
                // Cross product of the two edges from a; for a (0,0), b (1,0), c (0,1) it is 1.
                float signedArea = (screenX[b] - screenX[a])
                        * (screenY[c] - screenY[a])
                        - (screenY[b] - screenY[a])
                        * (screenX[c] - screenX[a]);
                // Collinear points enclose nothing and are skipped.
                if (signedArea == 0) continue;
                // A negative area swaps b and c so this triangle winds like the positive ones.
                int second = signedArea > 0 ? b : c;
                int third = signedArea > 0 ? c : b;
                shadow.moveTo(screenX[a], screenY[a]);
                shadow.lineTo(screenX[second], screenY[second]);
                shadow.lineTo(screenX[third], screenY[third]);
                shadow.close();
            }
            return shadow;
        }
    }
}
