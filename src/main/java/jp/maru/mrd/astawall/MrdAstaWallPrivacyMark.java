/*
 * Draws a translucent tab with the text "ⓘprivacy policy", laid over a highlight while it is
 * pressed, and asks MrdAstaWallActivity to open the opt-out page when a touch is released inside
 * the tab. All the geometry is computed once in the constructor from the screen density.
 * _isInTouched records whether the tab is pressed, and changes to it trigger a redraw.
 */
package jp.maru.mrd.astawall;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

public class MrdAstaWallPrivacyMark extends View {

    public static final Paint.Align DEFAULT_TITLE_TEXT_ALIGN = Paint.Align.CENTER;
    public static final float DEFAULT_TITLE_TEXT_SIZE = 9;
    private Paint _privacyTextPaint = new Paint();
    private Paint _highlightPaint = new Paint();
    /**
     * This starting value is replaced in the constructor.
     */
    private Rect _privacyMarkBounds = new Rect(52, 1, 66, 15);
    private Path _privacyMarkPath = new Path();
    private Paint _privacyPaint = null;
    private boolean _isInTouched = false;

    private MrdAstaWallActivity _parentActivity = null;
    private Resources _resources = null;
    private int _privacyMarkPositionY = 0;
    private int _privacyMarkPositionX = 0;

    private static final String INFO_MARK_TEXT = "ⓘ";

    public MrdAstaWallPrivacyMark(MrdAstaWallActivity context, AttributeSet attr) {
        super(context, attr);
        this._parentActivity = context;
        this._resources = context.getResources();
        DisplayMetrics metrix = this._resources.getDisplayMetrics();
        float density = metrix.density;

        this._privacyTextPaint.setTextAlign(DEFAULT_TITLE_TEXT_ALIGN);

        // The 9-unit size is scaled by density; at density 2 the text is 18 px.
        this._privacyTextPaint.setTextSize(DEFAULT_TITLE_TEXT_SIZE * density);
        this._privacyTextPaint.setAntiAlias(true);
        this._privacyTextPaint.setFilterBitmap(true);
        this._privacyTextPaint.setARGB(0xaf, 0xff, 0xff, 0xff);
        this._privacyTextPaint.setStrokeWidth(0.1F);
        this._privacyPaint = new Paint();
        this._privacyPaint.setColor(0x33000000);

        this._highlightPaint.setColor(0x88ffffff);

        // At density 2, the bounds are 140 x 21 px (1.2 × 18), the baseline sits at 16 px (0.9 ×
        // 18), and the centred text is drawn at x = 70.
        int privacyNoticeWidth = (int) (70 * density);
        this._privacyMarkBounds = new Rect(0, 0, privacyNoticeWidth,
                (int) (DEFAULT_TITLE_TEXT_SIZE * density * 1.2F));
        this._privacyMarkPositionY = (int) (DEFAULT_TITLE_TEXT_SIZE * density * 0.9F);
        this._privacyMarkPositionX = this._privacyMarkBounds.width() / 2;
        // Square whose side is the tab height, used to round one corner.
        Rect arcRect = new Rect(0, 0, this._privacyMarkBounds.bottom, this._privacyMarkBounds.bottom);
        this._privacyMarkPath.reset();
        // The outline runs down the left edge for half the height, then an arc from 180 going back
        // 90 degrees rounds the bottom-left corner, then lines go to the bottom-right, the
        // top-right and back to the top-left.
        this._privacyMarkPath.moveTo(this._privacyMarkBounds.left, this._privacyMarkBounds.top);
        this._privacyMarkPath.lineTo(this._privacyMarkBounds.left, this._privacyMarkBounds.top
                + this._privacyMarkBounds.bottom / 2);
        this._privacyMarkPath.addArc(new RectF(arcRect), 180, -90);
        this._privacyMarkPath.lineTo(this._privacyMarkBounds.right, this._privacyMarkBounds.bottom);
        this._privacyMarkPath.lineTo(this._privacyMarkBounds.right, this._privacyMarkBounds.top);
        this._privacyMarkPath.lineTo(this._privacyMarkBounds.left, this._privacyMarkBounds.top);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The background is filled first and the text drawn over it, and the highlight is drawn on
        // top only while the tab is pressed.
        canvas.drawPath(this._privacyMarkPath, this._privacyPaint);
        canvas.drawText(INFO_MARK_TEXT + "privacy policy", this._privacyMarkPositionX,
                this._privacyMarkPositionY, this._privacyTextPaint);
        if (this._isInTouched) {
            canvas.drawPath(this._privacyMarkPath, this._highlightPaint);
        }
    }

    private void _processTouchUp() {
        if (this._parentActivity != null) {
            this._parentActivity.openOptoutInfoPage();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent evnt) {
        float x = evnt.getX();
        float y = evnt.getY();
        // The bounds start at the view's origin, so touch coordinates can be compared with them
        // directly.
        boolean privacyRectContainsEventPoint = this._privacyMarkBounds.contains((int) x, (int) y);

        boolean wasInTouched = this._isInTouched;

        switch (evnt.getAction()) {
        case MotionEvent.ACTION_UP:
            // The page opens only if the finger lifts inside the tab while it is still marked as
            // pressed.
            if (privacyRectContainsEventPoint == true && this._isInTouched == true) {
                this._processTouchUp();
            }
            this._isInTouched = false;
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
            this._isInTouched = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (privacyRectContainsEventPoint == true) {
                this._isInTouched = true;
            } else {
                this._isInTouched = false;
            }
            break;
        case MotionEvent.ACTION_DOWN:
            // A press that starts outside the tab leaves the state unchanged.
            if (privacyRectContainsEventPoint == true) {
                this._isInTouched = true;
            }
            break;
        }
        // The view is redrawn only when the pressed state changes.
        if (wasInTouched != this._isInTouched) {
            this.invalidate();
        }

        // Every event is consumed, so the view keeps receiving the later events of the same
        // gesture.
        return true;
    }

}
