/*
 * A two-state switch drawn from bitmaps: an on background, an off background and a knob. onTouch
 * turns touch events into nowX and the onSlip and nowStatus flags, and onDraw reads them to pick
 * the background and place the knob. nowX is the finger's x while sliding and the knob's resting x
 * afterwards. The background follows nowX, while the resting knob follows nowStatus. On every
 * touch up the listener gets the resulting state.
 */
package net.valvato.retie.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import net.valvato.framework.tools.DEBUG;
import net.valvato.retie.R;

public class SwitchView extends View implements View.OnTouchListener {
	
    private boolean onSlip = false;//是否正在滑动
    private float downX, nowX;//按下时的x，当前的x，
    private boolean nowStatus = false;//当前的状态 ，true为打开，false为关闭
    private OnChangedListener listener;//用于监听状态改变
    /**
     * bg_on's width serves as the track width for every knob position, and bg_off's size as the
     * touch area.
     */
    private Bitmap bg_on, bg_off, slipper_btn;//背景图片，按钮图片
    private Matrix matrix = new Matrix();
    private Paint paint = new Paint();
 
    public SwitchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
 
    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
 
    public SwitchView(Context context) {
        super(context);
        init();
    }
 
    public void init() {
    	bg_on = BitmapFactory.decodeResource(getResources(), R.drawable.slider_background_open);
        bg_off = BitmapFactory.decodeResource(getResources(), R.drawable.slider_background_close);
        slipper_btn = BitmapFactory.decodeResource(getResources(), R.drawable.slider);
        setOnTouchListener(this);
    }
 
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The background follows nowX, so during a drag it flips at the track's middle: with a 100
        // px track, nowX 49 draws off and 50 draws on.
        if (nowX < (bg_on.getWidth() / 2)) {
            canvas.drawBitmap(bg_off, matrix, paint);
        } else {
            canvas.drawBitmap(bg_on, matrix, paint);
        }
        //绘制按钮
        float btn_left = 0f;
        // While sliding, the knob centers on the finger: a 100 px track, a 40 px knob and a finger
        // at 30 give a left edge of 10.
        if (onSlip) {
            if (nowX >= bg_on.getWidth()) {
                btn_left = bg_on.getWidth() - slipper_btn.getWidth()/2;
            } else {
                btn_left = nowX - slipper_btn.getWidth()/2;
            }
        } else {
            if (nowStatus) {
                btn_left = bg_on.getWidth() - slipper_btn.getWidth();
            } else {
                btn_left = 0;
            }
        }
        
        // Keeps the knob inside the track: with those sizes the left edge stays within 0 to 60.
        if (btn_left < 0)
            btn_left = 0;
        else if (btn_left > bg_on.getWidth() - slipper_btn.getWidth()) {
            btn_left = bg_on.getWidth() - slipper_btn.getWidth();
        }
        canvas.drawBitmap(slipper_btn, btn_left, 0f, paint);
    }
 
    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	switch (event.getActionMasked()) {  
			case MotionEvent.ACTION_MOVE://滑动  
	    		nowX = event.getX();  
                DEBUG.d("===ACTION_MOVE===="+nowX+"  width:"+bg_on.getWidth());
	    		break;  
			case MotionEvent.ACTION_DOWN://按下  
                // Presses to the right of or below the off background are declined, leaving nowX
                // and onSlip unchanged.
                if (event.getX() > bg_off.getWidth() || event.getY() > bg_off.getHeight()) {  
                    return false;  
                }  
                onSlip = true;  
                downX = event.getX();  
                nowX = downX;  
                DEBUG.d("===ACTION_DOWN====");
	    		break;  
			case MotionEvent.ACTION_CANCEL:
                // A parent took the gesture: the knob goes back to the end of the unchanged state.
                onSlip = false;
                nowX = nowStatus ? bg_on.getWidth() - slipper_btn.getWidth() : 0;
				break;
			case MotionEvent.ACTION_UP://抬起  
                onSlip = false;  
                DEBUG.d("===ACTION_UP====");
                // A tap sends the knob to the other end; a drag leaves it at the end of the half
                // where the finger is released.
                if (Math.abs(event.getX() - downX) < ViewConfiguration.get(getContext()).getScaledTouchSlop() ? !nowStatus
                        : event.getX() >= (bg_on.getWidth() / 2)) {  
                    // With a 100 px track and a 40 px knob the on position is 60.
                    nowX = bg_on.getWidth() - slipper_btn.getWidth();//SWITCH_ON  
                } else {  
                    nowX = 0;//SWITCH_OFF  
                }  
                // The state follows the end the knob is sent to.
                if (nowX > 0) {  
                    nowStatus = true;  
                } else {  
                    nowStatus = false;  
                }  
                if (listener != null) {  
                    // The listener is told after every up.
                    listener.OnChanged(this, nowStatus);  
                }  
				break;
			default:  
				break;  
		} 
    	// Every handled event redraws, including the ones the switch ignores.
    	invalidate();
        return true;  
    }
 
    public void setOnChangedListener(OnChangedListener listener) {
        this.listener = listener;
    }
 
    /**
     * Sets the state without calling the listener. When both backgrounds are equally wide, nowX at
     * the full width selects the on background, and the knob rests where nowStatus puts it.
     */
    public void setChecked(boolean isChecked) {
        if (isChecked) {
            nowX = bg_off.getWidth();
        }else {
            nowX = 0;
        }
        nowStatus = isChecked;
    }
    
    public interface OnChangedListener {
        abstract void OnChanged(SwitchView switchView, boolean checkState);
    }
 
}
