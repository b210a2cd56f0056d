/*
 * Paints a calendar day cell: optionally the parent's base cell drawing, then a background shape,
 * its outline, and a small mark on top. Setters store the shape, mark, button and flat settings,
 * mapping unknown shape or mark codes to none. draw reads those settings together with the current
 * pressed, focused, checked and enabled states and the colour palette. It computes one shape
 * rectangle, passes it to drawShape twice (first filled, then outlined), and finally passes it to
 * drawMark, which hands the same Paint object to the cross or bar painter.
 */
package com.quatefen.sdk_ui.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;

import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.util.ThemeColors;

/**
 * 日付セルに装飾を施すDrawableです。
 */
public class DayMarkDrawable extends CellDrawable {
    /**
     * Mark codes accepted by setMark; 3 and 4 are not among them, so setMark(3) or setMark(4)
     * stores MARK_NONE.
     */
    public static final int MARK_NONE = 0;
    public static final int MARK_CROSS = 1;
    public static final int MARK_STAR = 2;
    public static final int MARK_DIAGONAL_CROSS = 5;

    /** 背景立体 */
    public static final int SHAPE_NONE = 0;
    /** 背景立体 */
    public static final int SHAPE_CIRCLE = 1;
    /** 背景立体 */
    public static final int SHAPE_ROUND_RECT = 2;
    /** 背景立体 */
    public static final int SHAPE_SQUARE = 3;
    /** 背景立体 */
    public static final int SHAPE_TRIANGLE_UP = 4;
    /** 背景立体 */
    public static final int SHAPE_TRIANGLE_DOWN = 5;

    /* 設定値 */
    private int shape = SHAPE_NONE;
    /**
     * Current mark code; it stays one of the four MARK constants because it starts as MARK_NONE
     * and setMark maps anything else to MARK_NONE.
     */
    private int mark = MARK_NONE;
    /**
     * When true, the cross and bar marks take the palette's button colours instead of the colour
     * drawMark passes in.
     */
    private boolean buttonMode = false;
    /**
     * When true, draw skips the parent drawing and the 6dp margin, so the square is fitted to the
     * full bounds.
     */
    private boolean flat = false;
    private boolean highlighted = true;
    private boolean visible = true;

    /**
     * デフォルトコンストラクタ
     * @param context いずれかのContext
     */
    public DayMarkDrawable(Context context) {
        super(context);
    }

    /**
     * 装飾マークを設定します。
     * @param mark 未定義の値が指定された場合には{@link #MARK_NONE}が設定されたものとして扱われます。
     */
    public void setMark(int mark) {
        // Unknown codes reach the default branch and become MARK_NONE, so drawMark then draws
        // nothing.
        switch (mark) {
            case MARK_NONE:
            case MARK_CROSS:
            case MARK_STAR:
            case MARK_DIAGONAL_CROSS:
                this.mark = mark;
                break;
            default :
                this.mark = MARK_NONE;
        }
    }

    /**
     * セルに表示される立体の種類を設定します。
     * @param shape セルに表示される立体の種類
     */
    public void setShape(int shape) {
        // Codes outside the six listed, such as 6 or -1, store SHAPE_NONE, which leaves drawShape
        // doing nothing.
        switch(shape) {
            case SHAPE_NONE:
            case SHAPE_CIRCLE:
            case SHAPE_ROUND_RECT:
            case SHAPE_SQUARE:
            case SHAPE_TRIANGLE_UP:
            case SHAPE_TRIANGLE_DOWN:
                this.shape = shape;
                break;

            default :
                this.shape = SHAPE_NONE;
        }
    }

    /**
     * 押下されるボタン風に飾るかどうか。
     * @param buttonMode trueの場合のみボタン風に飾ります
     */
    public void setButtonMode(boolean buttonMode) {
        this.buttonMode = buttonMode;
    }

    /**
     * 背景の立体感を表示するかどうか。
     * @param flat trueの場合には立体感を表示しません
     */
    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    /*
     * 立体のステータスに応じて描画します。
     * @see android.graphics.drawable.Drawable#draw(android.graphics.Canvas)
     */
    @Override
    public void draw(Canvas canvas) {
        // The parent's cell drawing runs only for non-flat cells; a flat cell shows just the shape
        // and the mark.
        if (!flat) {
            super.draw(canvas);
        }

        Rect bounds = getBounds();
        if (!flat) {
            float boundsMarginDp = 6.0f;
            float boundsMarginPx = displayScale.scale(boundsMarginDp);
            /** 描画矩形を余白の分だけ縮める */
            bounds = new Rect(bounds);
            // The copy matters because getBounds can return the drawable's own rectangle, and
            // insetting that directly would shrink the real bounds on every draw. Example: 100x80
            // bounds at a scale of 1 become 88x68.
            bounds.inset(Math.round(boundsMarginPx), Math.round(boundsMarginPx));
        }

        float boundsWidth = bounds.width();
        float boundsHeight = bounds.height();
        float left = bounds.left;
        float top = bounds.top;
        float offsetXPx = displayScale.scale(1.0f);
        float offsetYPx = displayScale.scale(1.0f);
        // The shape must be square, so the longer side is cut to the shorter one and the excess is
        // split evenly into extra offset. Example: 88x68 gives 86x66 after the 1px offsets; width
        // is larger, so offsetX becomes 1 + 20/2 = 11 and the square is 66x66, centred
        // horizontally.
        float shapeWidthPx = boundsWidth - offsetXPx * 2f;
        float shapeHeightPx = boundsHeight - offsetYPx * 2f;
        if (shapeWidthPx > shapeHeightPx) {
            offsetXPx += (shapeWidthPx - shapeHeightPx) / 2f;
            shapeWidthPx = shapeHeightPx;
        } else if (shapeWidthPx < shapeHeightPx) {
            offsetYPx += (shapeHeightPx - shapeWidthPx) / 2f;
            shapeHeightPx = shapeWidthPx;
        }
        float insetPx = 0f;
        // Pressed cells shrink the square by one scaled unit on every side so it looks pushed in;
        // a 66px square becomes 64px.
        if (isPressed()) {
            insetPx = displayScale.scale(1.0f);
        }
        RectF shapeRect = new RectF(left + offsetXPx + insetPx,
                top + offsetYPx + insetPx,
                left + shapeWidthPx + offsetXPx - insetPx,
                top + shapeHeightPx + offsetYPx - insetPx);

        CalendarColorSet colors = getColorPalette();
        Paint paint = new Paint();

        // チェックされたセルの背景色を決定
        int checkedBackColor = colors.cell_back_color;
        int backColor = colors.cell_back_color;
        int cellBackColor = colors.cell_back_color.intValue();
        // Each channel is a 2:1 blend of the cell background and the selected background, with
        // integer division. Example: red 255 and 0 give (510 + 0) / 3 = 170.
        checkedBackColor = Color.rgb(
                (Color.red(cellBackColor)*2 + Color.red(colors.cell_back_color_selected.intValue()))/3,
                (Color.green(cellBackColor)*2 + Color.green(colors.cell_back_color_selected.intValue()))/3,
                (Color.blue(cellBackColor)*2 + Color.blue(colors.cell_back_color_selected.intValue()))/3
        );

        // 輪郭線の太さを決定
        if (isPressed() || isFocused()) {
            // ボタンにフォーカスがある場合には太さ2.5dp
            paint.setStrokeWidth(displayScale.scale(2.5f));
        } else if (isChecked()) {
            // 選択ボタンがチェックされている場合には太さ2.8dp
            paint.setStrokeWidth(displayScale.scale(2.8f));
        } else {
            // Default outline width for cells that are neither pressed, focused nor checked.
            paint.setStrokeWidth(displayScale.scale(1.8f));
        }

        paint.setAntiAlias(true);
        // FILL_AND_STROKE makes the first shape pass cover the stroke width too, so the fill
        // reaches under the outline drawn next.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // 立体の背景色を決定
        int baseColor = colors.title_color;
        if (isPressed()) {
            // ボタンが押されている場合にはタイトル色
            backColor = baseColor;
        } else if (isFocused()) {
            // ボタンにフォーカスがある場合にはセルの背景色のまま
        } else if (isEnabled()) {
            // ボタンが有効な場合にはセルの背景色のまま
        }
        // ボタンが選択状態なら透過率100%で立体背景色
        // ボタンが通常状態なら透過率80%で立体背景色
        int backColorAlpha = 200;
        // Active cells keep alpha 200; all others get 200 × 0.8 = 160.
        if (isChecked() || isPressed() || isFocused()) {
            backColorAlpha = (int)(200);
        } else {
            backColorAlpha = (int)(200 * 0.8f);
        }
        if (!isEnabled()) {
            // ボタンが無効ならさらに透過率15%でタイトル色
            baseColor = colors.title_color;
            // Disabled cells cut that alpha further and use the title colour: 200 becomes 30 and
            // 160 becomes 24 after truncation.
            backColorAlpha = (int)(backColorAlpha * 0.15);
            paint.setColor(Color.argb(backColorAlpha, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor)));
        } else {
            // ボタンが有効なら立体背景色
            baseColor = backColor;
            paint.setColor(Color.argb(backColorAlpha, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor)));
        }
        paint.setShader(null);
        // First pass draws the filled shape in the background colour and alpha chosen above.
        drawShape(canvas, paint, shapeRect);

        // 立体の枠線色を決定
        baseColor = colors.title_color;
        // The second pass switches to STROKE, so the same rectangle gets only an outline, at the
        // width chosen earlier.
        paint.setStyle(Paint.Style.STROKE);

        // ボタンが有効なら濃さ200、無効なら濃さ100で枠線色
        int alpha = 200;
        alpha = 100;
        if (isEnabled()) {
            alpha = 200;
            baseColor = colors.title_color;
        }
        // ボタンが選択状態なら透過率100%で枠線色
        // ボタンが通常状態なら透過率75%で枠線色
        if (isChecked() || isPressed() || isFocused()) {
            paint.setColor(Color.argb(alpha, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor)));
        } else {
            // Inactive cells scale the outline alpha by 0.75: 200 becomes 150 and 100 becomes 75.
            paint.setColor(Color.argb((int)(alpha * 0.75f), Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor)));
        }

        // 描画します
        drawShape(canvas, paint, shapeRect);

        if (isChecked()) {
            // ボタンが選択状態の場合にはペイントスタイルを改める
            paint.setStyle(Paint.Style.FILL);
        } else {
            // ボタンが通常状態の場合には透過率を下げる
            paint.setAlpha((int)(paint.getAlpha() * 0.25f));
            paint.setStyle(Paint.Style.STROKE);
        }
        paint.setStrokeWidth(displayScale.scale(1.0f));
        // The mark is drawn last so it sits above the filled and outlined shape; the cross and bar
        // painters set the fill style, stroke width and colour on this shared paint themselves
        // before drawing.
        drawMark(canvas, paint, shapeRect);
    }

    /**
     * 背景の立体を描画します。
     * @param canvas 背景立体の描画対象となるキャンバス
     * @param paint 描画に使用されるペイント
     * @param bounds 背景立体のおさまるべき境界矩形
     */
    private void drawShape(Canvas canvas, Paint paint, RectF bounds) {
        // The shape is drawn with the given paint; SHAPE_NONE leaves the cell without a shape.
        switch (shape) {
            case SHAPE_NONE:
                break;

            case SHAPE_CIRCLE:
                drawCircle(canvas, paint, bounds);
                break;

            case SHAPE_ROUND_RECT:
                drawRoundRect(canvas, paint, bounds);
                break;

            case SHAPE_SQUARE:
                drawSquare(canvas, paint, bounds);
                break;

            case SHAPE_TRIANGLE_UP:
                drawTriangleUp(canvas, paint, bounds);
                break;

            case SHAPE_TRIANGLE_DOWN:
                drawTriangleDown(canvas, paint, bounds);
                break;

            default :
                break;
        }
    }

    /**
     * 背景の立体を描画します。立体のおさまる矩形のうち、最大の大きさの円を描画します。
     * @param canvas 背景立体の描画対象となるキャンバス
     * @param paint 描画に使用されるペイント
     * @param bounds 描画矩形
     */
    private void drawCircle(Canvas canvas, Paint paint, RectF bounds) {
        // The radius is half the width; because draw always passes a square, the circle touches
        // all four sides.
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width()/2f, paint);
    }

    /**
     * 背景の立体を描画します。立体のおさまる矩形のうち、最大の大きさの角丸長方形を描画します。
     * @param canvas 背景立体の描画対象となるキャンバス
     * @param paint 描画に使用されるペイント
     * @param bounds 描画矩形
     */
    private void drawRoundRect(Canvas canvas, Paint paint, RectF bounds) {
        float density = 1.0f;
        density = displayScale.scale(density);
        // The corner radius is two scaled units on both axes, a fixed size that does not grow with
        // the cell.
        float radiusXPx = 2f * density;
        float radiusYPx = 2f * density;
        canvas.drawRoundRect(bounds, radiusXPx, radiusYPx, paint);
    }

    /**
     * 背景の立体を描画します。立体のおさまる矩形のうち、最大の大きさの四角形を描画します。
     * @param canvas 背景立体の描画対象となるキャンバス
     * @param paint 描画に使用されるペイント
     * @param bounds 描画矩形
     */
    private void drawSquare(Canvas canvas, Paint paint, RectF bounds) {
        canvas.drawRect(bounds, paint);
    }

    /**
     * 背景の立体を描画します。立体のおさまる矩形のうち、最大のサイズの上向き三角形を描画します。
     * @param canvas 背景立体の描画対象となるキャンバス
     * @param paint 描画に使用されるペイント
     * @param bounds 描画矩形
     */
    private void drawTriangleUp(Canvas canvas, Paint paint, RectF bounds) {
        // The apex and base are each pulled in by 8% of the height, e.g. 5.28px on a 66px square.
        // The apex sits at the top centre, and the final lineTo returns to it to close the
        // outline.
        float boundsMargin = bounds.height()*0.08f;
        Path path = new Path();
        path.moveTo(bounds.centerX(), bounds.top + boundsMargin);
        path.lineTo(bounds.left, bounds.bottom - boundsMargin);
        path.lineTo(bounds.right, bounds.bottom - boundsMargin);
        path.lineTo(bounds.centerX(), bounds.top + boundsMargin);
        canvas.drawPath(path, paint);
    }

    /**
     * 背景の立体を描画します。立体のおさまる矩形のうち、最大のサイズの下向き三角形を描画します。
     * @param canvas 背景立体の描画対象となるキャンバス
     * @param paint 描画に使用されるペイント
     * @param bounds 描画矩形
     */
    private void drawTriangleDown(Canvas canvas, Paint paint, RectF bounds) {
        // Mirror of the upward triangle: apex at the bottom centre and base along the top, each
        // inset by 8% of the height.
        float boundsMargin = bounds.height()*0.08f;
        Path path = new Path();
        path.moveTo(bounds.centerX(), bounds.bottom - boundsMargin);
        path.lineTo(bounds.left, bounds.top + boundsMargin);
        path.lineTo(bounds.right, bounds.top + boundsMargin);
        path.lineTo(bounds.centerX(), bounds.bottom - boundsMargin);
        canvas.drawPath(path, paint);
    }

    /**
     * 装飾マークを描画します。
     */
    private void drawMark(Canvas canvas, Paint paint, RectF bounds) {
        CalendarColorSet colors = getColorPalette();
        ThemeColors cellSet = new ThemeColors(getTheme(), colors);
        // The cross uses the blue day-number colour and the bar the red one, each passed through
        // ThemeColors.withAlpha with 160; the diagonal cross uses red with 180.
        switch (mark) {
            case MARK_NONE:
                break;

            case MARK_CROSS:
                drawCross(canvas, paint, bounds, ThemeColors.withAlpha(colors.day_number_color_blue, 160));
                break;

            case MARK_STAR:
                drawStar(canvas, paint, bounds, ThemeColors.withAlpha(colors.day_number_color_red, 160));
                break;

            case MARK_DIAGONAL_CROSS:
                // 十字を45度回転させて描く
                canvas.save();
                // The surrounding save and restore keep this 45-degree rotation about the square's
                // centre from affecting anything drawn later on the canvas.
                canvas.rotate(45.0f, bounds.centerX(), bounds.centerY());
                drawCross(canvas, paint, bounds, ThemeColors.withAlpha(colors.day_number_color_red, 180));
                canvas.restore();
                break;

            default :
                break;
        }
    }

    /**
     * 十字のマークを描画します。
     */
    private void drawCross(Canvas canvas, Paint paint, RectF bounds, int color) {
        CalendarColorSet colors = getColorPalette();
        // The mark area is the shape square shrunk by 4 scaled units on each side.
        float boundsMarginPx = displayScale.scale(4.0f);
        RectF markBounds = new RectF(
                bounds.left + boundsMarginPx,
                bounds.top + boundsMarginPx,
                bounds.right - boundsMarginPx,
                bounds.bottom - boundsMarginPx);
        float boundsHeight = markBounds.height();
        // The cross is laid out on a 10-unit grid taken from the height; because the area is
        // square, the same unit also serves for x. Example: a 66px square gives a 58px area and a
        // 5.8px unit.
        float partHeight = boundsHeight/10f;
        paint.setStrokeWidth(displayScale.scale(1.0f));
        Path path = new Path();
        // Twelve vertices trace a plus sign: a vertical bar from unit 4 to 6 across, spanning 1 to
        // 9 down, and a horizontal bar from 4 to 6 down, spanning 1 to 9 across.
        path.moveTo(markBounds.left + partHeight*4f, markBounds.top + partHeight*1f);
        path.lineTo(markBounds.left + partHeight*6f, markBounds.top + partHeight*1f);
        path.lineTo(markBounds.left + partHeight*6f, markBounds.top + partHeight*4f);
        path.lineTo(markBounds.left + partHeight*9f, markBounds.top + partHeight*4f);
        path.lineTo(markBounds.left + partHeight*9f, markBounds.top + partHeight*6f);
        path.lineTo(markBounds.left + partHeight*6f, markBounds.top + partHeight*6f);
        path.lineTo(markBounds.left + partHeight*6f, markBounds.top + partHeight*9f);
        path.lineTo(markBounds.left + partHeight*4f, markBounds.top + partHeight*9f);
        path.lineTo(markBounds.left + partHeight*4f, markBounds.top + partHeight*6f);
        path.lineTo(markBounds.left + partHeight*1f, markBounds.top + partHeight*6f);
        path.lineTo(markBounds.left + partHeight*1f, markBounds.top + partHeight*4f);
        path.lineTo(markBounds.left + partHeight*4f, markBounds.top + partHeight*4f);
        path.close();
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // CornerPathEffect rounds each corner of the shape by one scaled unit.
        PathEffect pathEffect = new CornerPathEffect(displayScale.scale(1.0f));
        paint.setPathEffect(pathEffect);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        // In button mode the mark takes the button border colour when pressed and the button text
        // colour otherwise; a missing palette colour falls back to black.
        if (buttonMode) {
            if (isPressed()) {
                paint.setColor(colors.button_border_color == null ? Color.BLACK : colors.button_border_color);
            } else {
                paint.setColor(colors.button_text_color == null ? Color.BLACK : colors.button_text_color);
            }
        } else if (isPressed()) {
            // 押下時は色を反転
            paint.setColor(colors.cell_back_color);
        } else {
            // Normal case: the colour chosen by drawMark, including its alpha, replaces whatever
            // colour the paint held.
            paint.setColor(color);
        }

        // マークを描く
        canvas.drawPath(path, paint);
    }

    /**
     * 横棒のマークを描画します。
     */
    private void drawStar(Canvas canvas, Paint paint, RectF bounds, int color) {
        CalendarColorSet colors = getColorPalette();
        float boundsMarginPx = displayScale.scale(4.0f);
        RectF markBounds = new RectF(
                bounds.left + boundsMarginPx,
                bounds.top + boundsMarginPx,
                bounds.right - boundsMarginPx,
                bounds.bottom - boundsMarginPx);
        float boundsHeight = markBounds.height();
        float partHeight = boundsHeight/10f;
        paint.setStrokeWidth(displayScale.scale(1.0f));
        Path path = new Path();
        // Four vertices outline a horizontal bar spanning units 1 to 9 across and 4 to 6 down,
        // matching the cross's horizontal arm.
        path.moveTo(markBounds.left + partHeight*1f, markBounds.top + partHeight*4f);
        path.lineTo(markBounds.left + partHeight*9f, markBounds.top + partHeight*4f);
        path.lineTo(markBounds.left + partHeight*9f, markBounds.top + partHeight*6f);
        path.lineTo(markBounds.left + partHeight*1f, markBounds.top + partHeight*6f);
        path.close();
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        PathEffect pathEffect = new CornerPathEffect(displayScale.scale(1.0f));
        paint.setPathEffect(pathEffect);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        // Colour choice follows the same rules as in drawCross.
        if (buttonMode) {
            if (isPressed()) {
                paint.setColor(colors.button_border_color == null ? Color.BLACK : colors.button_border_color);
            } else {
                paint.setColor(colors.button_text_color == null ? Color.BLACK : colors.button_text_color);
            }
        } else if (isPressed()) {
            // 押下時は色を反転
            paint.setColor(colors.cell_back_color);
        } else {
            paint.setColor(color);
        }

        // マークを描く
        canvas.drawPath(path, paint);
    }

}
