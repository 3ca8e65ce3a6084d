/*
 * Animates a small hollow circle orbiting a ring drawn at the center of the view. A Timer ticks
 * every 500 ms on its own thread and only posts a message to the Handler. The Handler runs on the
 * thread that built the view, advances the angle, recomputes the satellite's coordinates and
 * invalidates so that onDraw repaints. onMeasure sets the center and radius that both the Handler
 * and onDraw read. Detaching from the window stops the timer.
 */
package com.ralvelin.lanroza.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import cn.zalnera.AppUtils;

import java.util.Timer;
import java.util.TimerTask;

public class SatelliteView extends View {
    private static String TAG = "卫星图";
    private Paint paint;
    private Context context;
    private int mWidth;
    private int mHeight;
    private int minSide;//以宽或者高中最小值作为卫星图的大小
    private int r_run;//运行半径
    private int satelliteX;//卫星的x坐标
    private int satelliteY;//卫星的y坐标
    private int centerX;//中心X坐标
    private int centerY;//中心Y坐标
    private double degree;//卫星当前角度
    private Timer timer;
    private TimerTask timerTask;
    private double speed = 0.04;//卫星每次移动的角度增量
    /**
     * A Handler created without a Looper binds to the thread that constructs the view, so position
     * updates and invalidate run there rather than on the Timer thread.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            degree = degree + speed;
            if (degree >= 360) {
                degree = degree - 360;
            }
            // At angle 0 this gives (centerX, centerY - r_run), the top of the ring. As the angle
            // grows, x increases while y stays near the top, so on screen the satellite moves
            // clockwise; Math.sin and Math.cos read the angle in radians, so each tick moves it
            // 0.04 rad.
            satelliteY = (int) (centerY - r_run * Math.cos(degree));
            satelliteX = (int) (centerX + r_run * Math.sin(degree));
            invalidate();
        }
    };

    public SatelliteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        paint=new Paint();
        paint.setAntiAlias(true);//打开抗锯齿
        degree =0;//初始角度赋值为0
        // Fields start null in a new instance, so this branch always runs; the first tick comes
        // after 500 ms and then one every 500 ms.
        if(timer==null){
            timer=new Timer();
            timerTask=new TimerTask() {
                @Override
                public void run() {
                    Message message=new Message();
                    message.what=1;
                    handler.sendMessage(message);
                }
            };
        }
        timer.schedule(timerTask,500,500);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The timer is only created in the constructor, so once it is cancelled here a re-attached
        // view no longer animates.
        if (timer!=null){
            timer.cancel();
            timer=null;
        }
        if (timerTask!=null){
            timerTask.cancel();
            timerTask=null;
        }
        super.onDetachedFromWindow();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //画空心圆轨道
        paint.setColor(Color.parseColor("#00a1e9"));//设置画笔颜色
        paint.setStrokeWidth(5f);//设置画笔宽度
        paint.setStyle(Paint.Style.STROKE);//设置画笔模式为空心
        // The ring radius minSide / 4 equals r_run, so the satellite's center stays on the ring
        // line.
        canvas.drawCircle(centerX, centerY, minSide / 4, paint);
        //画卫星--小圆
        paint.setColor(Color.parseColor("#00a1e9"));
        canvas.drawCircle(satelliteX, satelliteY, 10, paint);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //指定的尺寸大小
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int modeWidth=MeasureSpec.getMode(widthMeasureSpec);//获取模式
        int sizeHeight=MeasureSpec.getSize(heightMeasureSpec);
        int modeHeight=MeasureSpec.getMode(heightMeasureSpec);//获取模式
        //初始化宽高
        if(modeWidth == MeasureSpec.EXACTLY){//模式为match_parent或精确数值
            mWidth = sizeWidth;
        }else{//其他模式使用默认大小
            // Any mode other than EXACTLY, such as wrap_content, falls back to 200dp converted to
            // pixels.
            mWidth = AppUtils.dpToPx(context, 200);
        }
        if(modeHeight == MeasureSpec.EXACTLY){
            mHeight = sizeHeight;
        }else{
            mHeight = AppUtils.dpToPx(context, 200);
        }
        setMeasuredDimension(mWidth,mHeight);
        //初始绘制相关点坐标、半径
        minSide = mWidth;
        if(mHeight < minSide)
            minSide = mHeight;
        //运行半径设置为最小边长的1/4
        r_run = minSide / 4;
        satelliteX = mWidth / 2;
        centerX = satelliteX;
        centerY = mHeight / 2;
        satelliteY = centerY - r_run;
    }
}
