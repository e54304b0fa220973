/*
 * Callers make a Configurator with fromAsset and call its load method. load releases any earlier
 * document, copies the asset to cache, opens a read-only descriptor and renderer, and installs a
 * new PageAdapter. The adapter reads the shared renderer field on every call. Both the adapter and
 * close depend on renderer and descriptor being set and cleared together. Detaching the view from
 * its window closes both.
 */
package com.pelvinia.pdfview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the pages of a PDF from the app's assets one below the other. The asset is copied to the
 * cache folder (PdfRenderer needs a seekable file) and each page is rendered, at the view's width,
 * by Android's PdfRenderer when the list shows it.
 */
public class PDFView extends ListView {
    /**
     * Open file handle that the renderer reads from, closed after the renderer in close.
     */
    private ParcelFileDescriptor descriptor;
    /**
     * Null before load and after close; while it is null the adapter reports zero pages.
     */
    private PdfRenderer renderer;

    public PDFView(Context context) {
        super(context);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PDFView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Nothing is read until load is called on the returned object.
     */
    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    public class Configurator {
        private final String assetName;

        Configurator(String assetName) {
            this.assetName = assetName;
        }

        /**
         * Throws IOException when the asset is missing or the copy fails. In that case the view is
         * left with no adapter, because close has already run.
         */
        public void load() throws IOException {
            // Releases the previous document first, so the old renderer is never left open or used
            // by an old adapter.
            close();
            // Slashes become underscores so a nested asset path becomes one flat cache file name;
            // for example, "pdf/a.pdf" becomes "pdf_a.pdf". Each load overwrites that file.
            File file = new File(getContext().getCacheDir(), assetName.replace('/', '_'));
            try (InputStream in = getContext().getAssets().open(assetName);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            // PdfRenderer takes a seekable descriptor, which is why the stream was first written
            // to a real file.
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            // A fresh adapter makes the list ask for the new page count and redraw from the top.
            setAdapter(new PageAdapter());
        }
    }

    private class PageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // With a null renderer the list shows no rows instead of failing.
            return renderer == null ? 0 : renderer.getPageCount();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows that scroll out are reused when they are ImageViews, so only the bitmap
            // changes.
            ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
            imageView.setAdjustViewBounds(true);
            // Before the first layout getWidth is 0, so the screen width is used instead.
            int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
            // Only one page may be open at a time; it is closed before the next is asked for.
            PdfRenderer.Page page = renderer.openPage(position);
            // Height keeps the page's aspect ratio with integer division. For example, width 1080
            // and a 612x792 page give 1080*792/612 = 1397 pixels.
            Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
            // Pages are transparent where nothing is printed.
            bitmap.eraseColor(Color.WHITE);
            // With no clip and no transform, the whole page is scaled to fill the bitmap.
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            imageView.setImageBitmap(bitmap);
            return imageView;
        }
    }

    /**
     * The adapter is removed first so no getView call can reach the renderer after it closes; the
     * renderer is closed before its descriptor.
     */
    private void close() throws IOException {
        setAdapter(null);
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        if (descriptor != null) {
            descriptor.close();
            descriptor = null;
        }
    }

    /**
     * Leaving the window releases the file handle and renderer; a later load reopens them.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
