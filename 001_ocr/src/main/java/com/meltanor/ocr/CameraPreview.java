/*
 * Shows a live camera preview on a surface and turns taps into focus requests. The constructor
 * registers the view as its own surface callback. When the surface is created, the camera is
 * attached and the preview starts. When the surface changes, picture and preview sizes are chosen
 * and applied, then restartPreview stops the preview, switches to continuous-picture focus where
 * the device supports it, and starts again. The camera field is shared by all these callbacks and
 * is replaced by restartPreview.
 */
package com.meltanor.ocr;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder holder;
    private Camera camera;
    private RelativeLayout container;

    public CameraPreview(CameraView cameraView, Camera camera, RelativeLayout container) {
        super(cameraView);
        this.camera = camera;
        this.holder = getHolder();
        this.holder.addCallback(this);
        // Older Android versions need push-buffer surfaces for a camera preview; newer ones ignore
        // this setting.
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        this.container = container;
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // A camera passed in as null leaves the surface blank until restartPreview supplies
            // one.
            if (camera != null) {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
        } catch (IOException e) {

        }
    }

    public void restartPreview(Camera camera) {
        // With no surface there is nothing to draw the preview on, so the call returns before the
        // held camera is replaced.
        if (holder.getSurface() == null) {
            return;
        }

        try {
            // Stops the camera held so far, which may not be the argument; an exception here does
            // not stop the restart.
            this.camera.stopPreview();
        } catch (Exception e) {

        }

        // From here on the argument is the camera used by the other callbacks.
        setCamera(camera);

        try {
            camera.setPreviewDisplay(holder);
            Camera.Parameters parameters = camera.getParameters();
            // The focus mode is changed only when the device lists continuous-picture focus;
            // otherwise it stays as it is.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(parameters);
            camera.startPreview();
        } catch (Exception e) {

        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
        Camera.Size selectedSize = null;
        Camera.Size largestSize = null;

        try {
            // Picks the tallest picture size whose width equals the current preview width, for
            // both preview and picture; e.g. preview 1280x720 with picture sizes 1280x720 and
            // 1280x960 gives 1280x960. When nothing matches, the null result makes the next line
            // throw, which leads to the fallback.
            selectedSize = findPictureSizeByWidth(pictureSizes, parameters.getPreviewSize().width);
            parameters.setPreviewSize(selectedSize.width, selectedSize.height);
            parameters.setPictureSize(selectedSize.width, selectedSize.height);
        } catch (Exception e){
            // The fallback chooses the tallest picture size and the tallest preview size on their
            // own, so the two may differ.
            largestSize = findLargestSize(pictureSizes);
            Camera.Size previewSize = findLargestSize(parameters.getSupportedPreviewSizes());
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            parameters.setPictureSize(largestSize.width, largestSize.height);
        }

        camera.setParameters(parameters);
        // Restarting with the same camera applies the new sizes and the focus mode to a running
        // preview.
        restartPreview(camera);
    }

    /**
     * Returns null when the list is empty or has no exact width match; among equal heights the
     * first one found is kept.
     */
    private Camera.Size findPictureSizeByWidth(List<Camera.Size> pictureSizes, int width) {
        Camera.Size selectedSize = null;
        for(Camera.Size size : pictureSizes){
            if(size.width == width){
                if(selectedSize == null){
                    selectedSize = size;
                }else{
                    if(selectedSize.height < size.height){
                        selectedSize = size;
                    }
                }
            }
        }
        return selectedSize;
    }

    /**
     * Here "largest" means tallest: 1920x1080 listed after 1440x1080 does not replace it, because
     * the heights are equal. An empty list gives null.
     */
    private Camera.Size findLargestSize(List<Camera.Size> pictureSizes) {
        Camera.Size selectedSize = null;
        for(Camera.Size size : pictureSizes) {
            if(selectedSize == null){
                selectedSize = size;
            }else{
                if(selectedSize.height < size.height){
                    selectedSize = size;
                }
            }
        }
        return selectedSize;
    }


    /**
     * Only swaps the reference; the preview is neither stopped nor restarted here.
     */
    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Takes the full size the parent offers, with no correction for the camera's aspect ratio.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    public void surfaceDestroyed(SurfaceHolder holder) { }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the lift of the finger asks for focus, so a drag gives one request at the point of
        // release.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float x = event.getX();
            float y = event.getY();
            float touchMajor = event.getTouchMajor();
            float touchMinor = event.getTouchMinor();

            // Centres a box on the touch point, touchMajor wide and touchMinor tall; e.g. x=200,
            // y=300, major 40, minor 20 gives (180, 290, 220, 310) in view pixels. The context
            // must be a CameraView.
            Rect touchRect = new Rect((int)(x - touchMajor / 2), (int)(y - touchMinor / 2), (int)(x + touchMajor / 2), (int)(y + touchMinor / 2));
            ((CameraView)getContext()).focusAt(touchRect);
        }
        // Returning true for every action keeps the view receiving the gesture through ACTION_UP.
        return true;
    }

}
