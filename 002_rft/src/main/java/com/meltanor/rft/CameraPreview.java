/*
 * A SurfaceView that shows the live camera preview for CameraView and turns taps into focus
 * regions. Once the surface exists it binds the camera and starts previewing. On each size change
 * it picks a picture size that fits the view's shape and applies it. restartPreview then stops the
 * preview, rebinds the surface, switches on continuous focus where supported, and starts again.
 * Releasing the camera is left to the hosting activity.
 */
package com.meltanor.rft;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder holder;
    /**
     * The same Camera instance CameraView opened. It is replaced only through setCamera, which
     * restartPreview calls.
     */
    private Camera camera;

    public CameraPreview(Context context, Camera camera) {

        super(context);

        this.camera = camera;

        // get the holder and set this class as the callback, so we can get camera data here
        this.holder = this.getHolder();

        this.holder.addCallback(this);
        // SURFACE_TYPE_PUSH_BUFFERS is deprecated from API 11, where the platform sets the type
        // itself. It is kept here for older devices.
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

        try {
            // With no camera yet, surface creation does nothing. The preview then starts only
            // through restartPreview or the activity.
            if(this.camera != null){
                // create the surface and start camera preview
                this.camera.setPreviewDisplay(surfaceHolder);
                this.camera.startPreview();
            }
        }
        catch (IOException e) {
            Log.d("View", "Error setting camera preview: " + e.getMessage());
        }
    }

    public void restartPreview(Camera newCam){

        // Without a surface there is nothing to display into, so the camera is left untouched.
        if (this.holder.getSurface() == null)
            return;

        // stopPreview can fail when no preview is running, and that case is harmless here, so the
        // error is dropped.
        try {
            this.camera.stopPreview();
        }
        catch (Exception e){
            // ignore
        }

        setCamera(newCam);

        try {
            this.camera.setPreviewDisplay(this.holder);
            Camera.Parameters params = this.camera.getParameters();
            // Continuous-picture focus is requested only when the camera lists it. Setting an
            // unsupported mode would make setParameters fail.
            if (params.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                // set the focus mode
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(params);
            this.camera.startPreview();

        } catch (Exception e){
            Log.d("View", "Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // empty. Take care of releasing the Camera preview in your activity.
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // This sets the picture size, which is used for captured JPEGs, not the preview size. The
        // preview is then restarted on the same camera.
        Camera.Parameters params = this.camera.getParameters();
        Camera.Size size = chooseOptimalSize(params.getSupportedPictureSizes(), w, h);
        params.setPictureSize(size.width, size.height);
        camera.setParameters(params);
        this.restartPreview(camera);
    }

    public void setCamera(Camera camera) {
        //method to set a camera instance
        this.camera = camera;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Takes whatever size the parent offers, whatever the measure mode, so the preview fills
        // its container.
        final int width = View.MeasureSpec.getSize(widthMeasureSpec);
        final int height = View.MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

    }

    @Override
    public boolean onTouchEvent(MotionEvent e){

        if(e.getAction() == MotionEvent.ACTION_DOWN){
            float x = e.getX();
            float y = e.getY();

            float touchMajor = e.getTouchMajor();
            float touchMinor = e.getTouchMinor();

            // Centres the rectangle on the finger, using the touch ellipse's axes. For example,
            // x=500, y=800, major 40 and minor 20 give (480, 790, 520, 810). The cast requires
            // this view to be hosted by a CameraView.
            Rect touchRect = new Rect(
                    (int)(x - touchMajor/2),
                    (int)(y - touchMinor/2),
                    (int)(x + touchMajor/2),
                    (int)(y + touchMinor/2)
            );
            ((CameraView)this.getContext()).focusOnArea(touchRect);
        }

        // Returning true for every event keeps later events of the gesture coming to this view.
        return true;

    }

    /**
     * Chooses the size whose aspect ratio is closest to height / width of the view.
     */
    private Camera.Size chooseOptimalSize(List<Camera.Size> sizes, int viewWidth,
                                          int viewHeight) {

        Camera.Size bestSize = null;

        // A null list yields null.
        if(sizes == null){
            return bestSize;
        }

        double minDiff = Double.MAX_VALUE;

        double targetAspectRatio = (double)viewHeight / viewWidth;

        for(Camera.Size size : sizes){
            // Compares each size's width/height with the view's height/width. For a 1080x1920 view
            // the target is 1.778: a 1920x1080 size differs by 0 and a 1280x960 one by 0.444. The
            // strict < keeps the first of any equally close sizes.
            double thisAspectRatio = (double)size.width / (double)size.height;
            double difference = Math.abs(thisAspectRatio - targetAspectRatio);
            if(difference < minDiff){
                minDiff = difference;
                bestSize = size;
            }
        }

        return bestSize;
    }


}
