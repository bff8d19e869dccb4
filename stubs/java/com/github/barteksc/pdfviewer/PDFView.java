// Stand-in for the PDF view com.github.barteksc.pdfviewer.PDFView (android-pdf-viewer, which no registry this
// build reaches serves). A plain stand-in, called members only: fromBytes(...).load() keeps the document's
// bytes; the view draws a light background with the text "PDF" and the document's size, no pages.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PDFView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private byte[] document;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(18 * context.getResources().getDisplayMetrics().density);
    }

    public Configurator fromBytes(byte[] bytes) {
        return new Configurator(bytes);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(0xF2, 0xF2, 0xF2));
        String text = document == null ? "PDF" : "PDF (" + document.length + " bytes)";
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2f, paint);
    }

    public class Configurator {
        private final byte[] bytes;

        private Configurator(byte[] bytes) {
            this.bytes = bytes;
        }

        public void load() {
            document = bytes;
            invalidate();
        }
    }
}
