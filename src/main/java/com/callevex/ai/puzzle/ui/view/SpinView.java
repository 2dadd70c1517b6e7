/*
 * Draws an 8-sector wheel around the view center, with each sector showing an icon and a numeric
 * label turned to face outward. setSpins supplies the items and decodes one icon resource per
 * item, onSizeChanged fixes the center and the icon radius, and onDraw walks the sectors in order.
 * A dimmed item gets a translucent dark wedge, a faint icon and no label. Nothing is drawn until
 * both icons and spins are set, and recycleIcons releases the decoded bitmaps and clears the
 * array.
 */
package com.callevex.ai.puzzle.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import app.util.BitmapHelper;
import app.util.ScreenUtil;

/**
 * 大转盘
 */
public class SpinView extends View {


    public SpinView(Context context) {
        super(context);
        initPaints();
    }

    public SpinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public SpinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private Paint textPaint;
    private Paint strokePaint;
    private Paint highlightPaint;
    private Paint iconPaint;
    private float radius;
    private float centerX;
    private float centerY;
    //默认用8份来划分
    private final int count = 8;
    /**
     * Indexed by sector, like labels; slot i holds the icon decoded for the i-th item passed to
     * setSpins.
     */
    private Bitmap[] icons;
    private String[] labels;
    private float padding;
    private List<SpinItem> spins;
    private final Rect textBounds = new Rect();
    //用于绘制icons的matrix
    private final Matrix iconMatrix = new Matrix();

    private void initPaints()
    {
        icons=new Bitmap[count];
        labels=new String[count];
        padding = ScreenUtil.dpToPx(5);
        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float textSize = ScreenUtil.dpToPx(20);
        //绘制文字
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        //绘制文字外面的空心边
        strokePaint =new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setColor(Color.parseColor("#65108F"));
        strokePaint.setTextSize(textSize);
        strokePaint.setFakeBoldText(true);
        strokePaint.setTextAlign(Paint.Align.CENTER);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(ScreenUtil.dpToPx(3.2f));
        //绘制被点灭扇形区域
        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setStrokeJoin(Paint.Join.ROUND);
        // Alpha 0x80 makes the black wedge half transparent, so it darkens rather than hides what
        // lies under that sector.
        highlightPaint.setColor(0x80000000);
        highlightPaint.setStyle(Paint.Style.FILL);
    }
    /**
     * After this call icons is null, which makes onDraw return without drawing.
     */
    public void recycleIcons()
    {
        if(icons!=null)
        {
            BitmapHelper.recycleAll(icons);
            icons=null;
        }
    }

    /**
     * 刷新显示
     */
    public void refresh() {
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (icons == null || spins == null) return;
        for (int i = 0; i < count; i++) {
            // Sector 0 sits at the top: canvas angles grow clockwise from the positive x axis, so
            // subtracting 90 starts at 12 o'clock, and with 8 sectors each step is 45 degrees.
            float angle = i * 360f / count - 90;
            float angleInRadians = (float) Math.toRadians(angle);
            // spins is read by position 0 to 7, so the list must hold at least count items.
            boolean dim= spins.get(i).dimmed;
            // The wedge is centered on the sector angle, running from angle - 22.5 to angle + 22.5
            // over an oval the size of the whole view; the fixed 45-degree sweep equals 360 /
            // count.
            if(dim)
            {
                //绘制被禁用的扇形区域
                canvas.drawArc(
                        centerX - getWidth() / 2f,  // left
                        centerY - getHeight() / 2f, // top
                        centerX + getWidth() / 2f,  // right
                        centerY + getHeight() / 2f, // bottom
                        angle - 45f / 2, // start angle
                        45f, // sweep angle
                        true, // useCenter
                        highlightPaint);
            }
            //icon的位置
            float x = centerX + radius * (float) Math.cos(angleInRadians);
            // The icon anchor lies on the circle of the given radius at the sector's angle.
            float y = centerY + radius * (float) Math.sin(angleInRadians);
            // Save the current state and apply transformations for rotation
            canvas.save();
            canvas.translate(x, y);
            // Rotating by angle + 90 turns the local negative y axis to point away from the
            // center, so sector 0 at the top needs no turn and icon and text stay upright relative
            // to their sector.
            canvas.rotate(angle+90);
            // Vertical offset of the icon inside the rotated sector
            float height= -radius + icons[i].getHeight() * 0.8f / 2 + padding * 3.5f;
            //draw icon
            iconMatrix.setScale(0.8f, 0.8f);
            // Centers the 0.8-scaled icon horizontally on the anchor; its top edge is offset
            // radius outward along the rotated axis, then brought back by 0.4 of the icon height
            // plus 3.5 paddings.
            iconMatrix.postTranslate(-icons[i].getWidth()*0.8f/2, height);
            // Dimmed icons are drawn at alpha 80 out of 255.
            iconPaint.setAlpha(dim?80:255);
            canvas.drawBitmap(icons[i], iconMatrix, iconPaint);
            //draw text
            if(!dim) {
                //绘制文字
                textPaint.getTextBounds(labels[i], 0, labels[i].length(), textBounds);
                // The label baseline lies 4 paddings plus half the measured text height toward the
                // center from the anchor, and x is 0 because both paints use centered alignment.
                float baseY = padding * 4 + textBounds.height() / 2f;
                // The purple stroke is drawn first and the white fill over it, which gives
                // outlined text.
                canvas.drawText(labels[i], 0, baseY, strokePaint);
                canvas.drawText(labels[i], 0, baseY, textPaint);
            }
            //，恢复translate和rotate之前的
            canvas.restore();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        // Icons sit on a circle whose radius is a third of the shorter side.
        radius = Math.min(w, h) / 3f;

    }

    /**
     * Fills icons and labels by list position, so the list may hold at most count items, the size
     * of both arrays.
     */
    public void setSpins(List<SpinItem> spins) {
        this.spins = spins;
        int k=0;
        for (SpinItem spinItem : spins) {
            icons[k] = BitmapFactory.decodeResource(getResources(), spinItem.resId);
            // String concatenation turns the int label into its decimal text.
            labels[k] = spinItem.label + "";
            k++;
        }
    }


    /**
     * One wheel sector: a drawable resource for the icon, an int shown as the label, and whether
     * the sector is drawn dimmed; this view does not read code.
     */
    public static class SpinItem {
        public int resId;
        public int code;
        public int label;
        public boolean dimmed;
    }
}
