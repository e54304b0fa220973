/*
 * Construction reads every byte behind the descriptor into a PDFBox document that the renderer
 * shadow keeps, along with the descriptor. openPage builds a real Page through its constructor,
 * which this shadow's page part intercepts to record the owning renderer's shadow and the index;
 * each page then reads its size and content from the owner's document. close releases the
 * document, then the descriptor, while a page's close does nothing because a page holds nothing of
 * its own.
 */
package com.pelvinia.srimadbhagvadgita;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The host's part of Android's PdfRenderer under Robolectric (registered in robolectric.properties):
 * on a device it draws through pdfium, a native library the host lacks, so here PDFBox reads the
 * document and rasterises each page into the bitmap, keeping the renderer's rules (page size in
 * points, a null transform fills the bitmap, drawing over what the bitmap holds).
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    /**
     * Passed to the Page constructor so the page shadow can extract this shadow and reach the
     * document.
     */
    @RealObject private PdfRenderer realRenderer;
    private ParcelFileDescriptor input;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        // The stream is not closed: that would close the descriptor, which the renderer owns.
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // The index is not checked here; an index outside the document fails later, when PDFBox is
        // asked for that page's box.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
        // The document is closed before the descriptor it was read from.
        input.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer owner;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.owner = Shadow.extract(renderer);
            this.index = index;
        }

        private PDRectangle box() {
            // The crop box is in points and the sizes are rounded: a 595.28 by 841.89 box gives
            // 595 by 842.
            return owner.document.getPage(index).getCropBox();
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return Math.round(box().getWidth());
        }

        @Implementation
        protected int getHeight() {
            return Math.round(box().getHeight());
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
            int width = destination.getWidth(), height = destination.getHeight();
            int[] pixels = new int[width * height];
            // The bitmap's pixels are copied into an ARGB image first, so what it already holds
            // survives under the page.
            destination.getPixels(pixels, 0, width, 0, 0, width, height);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, width, height, pixels, 0, width);
            // The page is drawn on a clear layer, then over what the bitmap holds.
            BufferedImage page = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = page.createGraphics();
            graphics.setBackground(new Color(0, 0, 0, 0));
            // The clip is set before any transform, so it is in bitmap pixels.
            if (destClip != null) graphics.setClip(destClip.left, destClip.top, destClip.width(), destClip.height());
            // Without a transform the page is stretched to fill the bitmap: a 595 by 842 page into
            // a 1190 by 1684 bitmap gives 2.0 on each axis.
            float scaleX = (float) width / getWidth(), scaleY = (float) height / getHeight();
            if (transform != null) {
                float[] m = new float[9];
                transform.getValues(m);
                // Android's matrix is row major (scaleX, skewX, transX; skewY, scaleY, transY),
                // while AffineTransform takes m00, m10, m01, m11, m02, m12, hence this order; the
                // perspective row is dropped.
                graphics.transform(new AffineTransform(m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y], m[Matrix.MSKEW_X],
                        m[Matrix.MSCALE_Y], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]));
                // The matrix already maps page points into the bitmap, so no further scaling is
                // applied.
                scaleX = scaleY = 1;
            }
            new PDFRenderer(owner.document).renderPageToGraphics(index, graphics, scaleX, scaleY);
            graphics.dispose();
            graphics = image.createGraphics();
            // drawImage composites source over, so the page's transparent areas leave the old
            // pixels showing.
            graphics.drawImage(page, 0, 0, null);
            graphics.dispose();
            image.getRGB(0, 0, width, height, pixels, 0, width);
            // Writes the composite back into the bitmap the caller passed.
            destination.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        @Implementation
        protected void close() {
        }
    }
}
