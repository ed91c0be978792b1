/*
 * Lays a translucent dark overlay over the activity's window, with a circular hole centred on a
 * target view and a title, text and close button that fade in. show inflates the layout into the
 * decor view and defers placing the hole until after layout. The hole then shrinks from wider than
 * the view down to the target's size while the three children slide in. The close button runs the
 * reverse: the hole grows back and the view fades out, then removes itself when the fade ends or
 * is cancelled. onDraw paints the overlay into an offscreen bitmap and clears the hole from it.
 */
package ru.welsavia.channelone.ui.custom;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.welsavia.channelone.R;
import ru.welsavia.channelone.util.UiUtils;

/**
 * <pre>
 *  example to use:
 *      ShowCaseView.show(activity, caseLayout, targetViewId);
 *
 * where caseLayout is a layout with a ShowCaseView root containing:
 *      title - TextView with id R.id.show_case_title,
 *      text - TextView with id R.id.show_case_text,
 *      close_button - Button with id R.id.show_case_close_button.
 *
 * other views add at your desire.
 * There should be a view with id targetViewId to put its coordinates into hole.
 * </pre>
 */
public class ShowCaseView extends RelativeLayout {
    private Paint mBgPaint = new Paint();
    /**
     * CLEAR mode makes the pixels under the circle fully transparent in the offscreen bitmap.
     * Because the circle is drawn on that bitmap, only the overlay is cut.
     */
    private Paint mEraser = new Paint();
    private Canvas mBitmapCanvas;
    private Bitmap bitmap;
    /**
     * Final hole size. It is replaced by the target's half-diagonal once the target is measured.
     */
    private float mHoleRadius;
    /**
     * Radius drawn each frame. Both animators move it between mHoleRadius and mHoleRadius plus the
     * view height.
     */
    private float mAnimatedHoleRadius;
    /**
     * Centre of the hole, relative to this view. It stays null until the target is measured, and
     * onDraw paints no overlay while it is null.
     */
    private Point mHolePoint;
    private float mMarginForHole;
    /**
     * How far above their final place the children start before sliding down.
     */
    private int mWidgetYInitialOffset;

    private TextView mTitle;
    private TextView mText;
    private Button mCloseButton;

    public ShowCaseView(Context context) {
        super(context);
        init(context);
    }

    public ShowCaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ShowCaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ShowCaseView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // ViewGroups skip onDraw by default; without this the overlay would never be painted.
        setWillNotDraw(false);

        mBgPaint.setColor(context.getResources().getColor(R.color.translucent_black_90_percent));
        mBgPaint.setAntiAlias(true);

        mEraser.setColor(0xFFFFFFFF);
        mEraser.setAntiAlias(true);
        mEraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        mHoleRadius = UiUtils.dpToPx(74);
        mAnimatedHoleRadius = mHoleRadius;
        mMarginForHole = UiUtils.dpToPx(0);
        mWidgetYInitialOffset = UiUtils.dpToPx(24);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The case layout must contain these three ids. The views stay invisible until the enter
        // animation starts.
        mTitle = (TextView) findViewById(R.id.show_case_title);
        mText = (TextView) findViewById(R.id.show_case_text);
        mCloseButton = (Button) findViewById(R.id.show_case_close_button);
        mCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startExitAnimation();
            }
        });

        mTitle.setVisibility(INVISIBLE);
        mText.setVisibility(INVISIBLE);
        mCloseButton.setVisibility(INVISIBLE);
    }

    public static void show(Activity activity, int caseLayout, int targetViewId) {
        ViewGroup container = (ViewGroup) activity.getWindow().getDecorView();
        if (container != null) {
            // Inflating against the container gives layout params without attaching. The target is
            // then looked up inside the inflated case layout, not in the activity.
            ShowCaseView showCaseView = (ShowCaseView) LayoutInflater.from(activity).inflate(caseLayout, container, false);
            container.addView(showCaseView);
            showCaseView.setVisibility(VISIBLE);
            showCaseView.addHoleWithAnimation(showCaseView.findViewById(targetViewId));
        }
    }

    private void addHoleWithAnimation(final View view) {
        // Posted so it runs after layout, when sizes and screen positions are valid.
        post(new Runnable() {
            @Override
            public void run() {
                int[] coord = new int[2];
                getLocationOnScreen(coord);
                int parentAbsoluteY = coord[1];
                view.getLocationOnScreen(coord);
                // y becomes relative to this view by subtracting this view's own screen top; x is
                // kept as the screen x.
                mHolePoint = new Point(coord[0] + view.getWidth() / 2, coord[1] + view.getHeight() / 2 - parentAbsoluteY);

                double halfWidth = view.getWidth() / 2d;
                double halfHeight = view.getHeight() / 2d;
                // Half the diagonal reaches the target's corners. A 100 by 60 target gives
                // sqrt(50*50 + 30*30), about 58.3.
                mHoleRadius = (float) (Math.sqrt(halfWidth * halfWidth + halfHeight * halfHeight)) + mMarginForHole;

                startAnimation();
            }
        });
    }

    private void startAnimation() {
        ValueAnimator animation = ValueAnimator.ofFloat(1f, 0f);
        animation.setDuration(800);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The value runs from 1 to 0. With height 1000 and a hole of 58, the radius
                // shrinks from 1058, wider than the view, down to 58.
                mAnimatedHoleRadius = mHoleRadius + (Float) animation.getAnimatedValue() * getHeight();
                invalidate();
            }
        });
        animation.start();

        // Each child starts invisible and 24 dp too high, then slides down while fading in,
        // staggered by 100 ms. The title finishes at 800 ms together with the hole, and the button
        // finishes at 1000 ms.
        mTitle.setVisibility(VISIBLE);
        mTitle.setAlpha(0f);
        mTitle.setTranslationY(-mWidgetYInitialOffset);
        mTitle.animate()
                .translationY(0)
                .setStartDelay(400)
                .setDuration(400)
                .alpha(1f);

        mText.setVisibility(VISIBLE);
        mText.setAlpha(0f);
        mText.setTranslationY(-mWidgetYInitialOffset);
        mText.animate()
                .translationY(0)
                .setStartDelay(500)
                .setDuration(400)
                .alpha(1f);

        mCloseButton.setVisibility(VISIBLE);
        mCloseButton.setAlpha(0f);
        mCloseButton.setTranslationY(-mWidgetYInitialOffset);
        mCloseButton.animate()
                .translationY(0)
                .setStartDelay(600)
                .setDuration(400)
                .alpha(1f);
    }

    private void startExitAnimation() {
        // Runs from 0 to 1, growing the hole back past the view's height while the whole view
        // fades out over 600 ms.
        ValueAnimator animation = ValueAnimator.ofFloat(0f, 1f);
        animation.setDuration(800);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mAnimatedHoleRadius = mHoleRadius + (Float) animation.getAnimatedValue() * getHeight();
                invalidate();
            }
        });
        animation.start();

        animate()
                .alpha(0)
                .setDuration(600)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Removing on cancel as well as on end means an interrupted fade still
                        // detaches the view.
                        removeFromParent();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        removeFromParent();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .start();
    }

    private void removeFromParent() {
        if (getParent() instanceof ViewGroup){
            ViewGroup parent = (ViewGroup)getParent();
            parent.removeView(this);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The bitmap follows the view size: the old one is recycled before a new w by h bitmap is
        // made.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mBitmapCanvas = new Canvas(bitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mHolePoint != null) {
            // Fallback for a draw that happens before onSizeChanged has created a bitmap.
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                mBitmapCanvas = new Canvas(bitmap);
            }

            // Each frame clears the bitmap to transparent, fills it with the overlay colour, then
            // cuts the circle, so the previous radius leaves no trace.
            bitmap.eraseColor(0);
            mBitmapCanvas.drawPaint(mBgPaint);
            mBitmapCanvas.drawCircle(mHolePoint.x, mHolePoint.y, mAnimatedHoleRadius, mEraser);

            // Children are drawn after onDraw, so the title, text and button appear above the
            // overlay.
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }


}
