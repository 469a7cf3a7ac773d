package ru.melredor.shadowlantern;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for Android's PdfRenderer under Robolectric, whose native PDF renderer is absent here.
 * It reads the page count and page sizes from the PDF's page dictionaries (MediaBox, in points)
 * and draws each page as a plain white page. Register it with
 * {@code @Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})}.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    private static final Pattern BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-0-9.]+)\\s+([-0-9.]+)\\s+([-0-9.]+)\\s+([-0-9.]+)\\s*]");
    @RealObject private PdfRenderer real;
    private final List<int[]> sizes = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        String text;
        try (FileInputStream stream = new FileInputStream(input.getFileDescriptor())) {
            text = new String(stream.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        if (!text.startsWith("%PDF-")) throw new IOException("file not in PDF format or corrupted");
        // Each page dictionary runs from "/Type /Page" to the end of its object; a page without
        // its own MediaBox takes the document's first one.
        Matcher first = BOX.matcher(text);
        int[] fallback = first.find() ? size(first) : new int[]{612, 792};
        Matcher page = PAGE.matcher(text);
        while (page.find()) {
            int end = text.indexOf("endobj", page.end());
            int start = text.lastIndexOf(" obj", page.start());
            Matcher box = BOX.matcher(text.substring(Math.max(0, start), end < 0 ? text.length() : end));
            sizes.add(box.find() ? size(box) : fallback);
        }
    }

    private static int[] size(Matcher box) {
        float left = Float.parseFloat(box.group(1)), bottom = Float.parseFloat(box.group(2));
        return new int[]{Math.round(Float.parseFloat(box.group(3)) - left), Math.round(Float.parseFloat(box.group(4)) - bottom)};
    }

    @Implementation
    protected int getPageCount() { return sizes.size(); }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= sizes.size()) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {}

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private int index, width, height;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            ShadowPdfRenderer document = Shadow.extract(renderer);
            this.index = index;
            width = document.sizes.get(index)[0];
            height = document.sizes.get(index)[1];
        }

        @Implementation protected int getIndex() { return index; }

        @Implementation protected int getWidth() { return width; }

        @Implementation protected int getHeight() { return height; }

        /** A plain page: white, with a thin grey edge, over the clip or the whole bitmap. */
        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
            Canvas canvas = new Canvas(destination);
            Rect area = clip != null ? clip : new Rect(0, 0, destination.getWidth(), destination.getHeight());
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            canvas.drawRect(area, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.LTGRAY);
            canvas.drawRect(area, paint);
        }

        @Implementation protected void close() {}
    }
}
