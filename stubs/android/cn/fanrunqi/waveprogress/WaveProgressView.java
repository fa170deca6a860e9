/*
 * Small working replacement for the wave progress view library, which no registry serves: a round
 * view filled up to current/max by a wave in the wave colour, with the given text drawn over it in
 * the given colour and size. It holds only the members the app calls.
 */
package cn.fanrunqi.waveprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class WaveProgressView extends View {
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path circle = new Path();
    private final Path wave = new Path();
    private int maxProgress = 100;
    private int current;
    private String text = "";

    public WaveProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A dark ground keeps light text readable where the wave is low.
        backgroundPaint.setColor(Color.parseColor("#2c4a73"));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setWaveColor(String color) {
        wavePaint.setColor(Color.parseColor(color));
        invalidate();
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public void setText(String color, int size) {
        textPaint.setColor(Color.parseColor(color));
        textPaint.setTextSize(size);
        invalidate();
    }

    public void setCurrent(int current, String text) {
        this.current = current;
        this.text = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        float filled = Math.max(0, Math.min(current, maxProgress)) / (float) maxProgress;
        float level = height * (1 - filled);
        float amplitude = height / 30f;
        wave.reset();
        wave.moveTo(0, level);
        for (int x = 0; x <= width; x += 4) {
            wave.lineTo(x, level + amplitude * (float) Math.sin(2 * Math.PI * x / Math.max(width, 1)));
        }
        wave.lineTo(width, height);
        wave.lineTo(0, height);
        wave.close();
        circle.reset();
        circle.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);

        canvas.save();
        canvas.clipPath(circle);
        canvas.drawPaint(backgroundPaint);
        canvas.drawPath(wave, wavePaint);
        canvas.restore();
        canvas.drawText(text, width / 2f, height / 2f - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
