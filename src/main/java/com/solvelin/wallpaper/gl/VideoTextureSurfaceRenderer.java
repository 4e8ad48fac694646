/*
 * Draws frames from an external OES texture, fed through a SurfaceTexture, onto a full-screen
 * square, applying center-crop positioning, optional sensor-driven pan and zoom, and color
 * effects. initGLComponents creates the shader, square and texture and registers this object as
 * the frame listener. onFrameAvailable raises a flag, and draw then latches the new image and
 * calls drawTexture. drawTexture reloads the stream's texture matrix every frame, but rebuilds the
 * position matrix and viewport only when setSize, setVideoSize, setOffset or updateEffectsParams
 * has marked them invalid. getSurfaceTexture blocks until initialization has published the
 * SurfaceTexture.
 */
package com.solvelin.wallpaper.gl;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.view.SurfaceHolder;

import com.solvelin.wallpaper.gl.shapes.GLSquare;
import com.solvelin.wallpaper.gl.shapes.GLTextureExternalOES;
import com.solvelin.wallpaper.utils.AndroidHelper;
import com.solvelin.wallpaper.xgl.XGL;
import com.zalvotec.debug.D;

import java.util.Calendar;
import java.util.Locale;

import static android.opengl.GLES20.GL_COLOR_BUFFER_BIT;

public class VideoTextureSurfaceRenderer extends TextureSurfaceRenderer implements SurfaceTexture.OnFrameAvailableListener {

    /**
     * Stays null until setEffectsParams is called; while null, no effect uniforms are pushed and
     * the stream's texture matrix is used unchanged.
     */
    protected EffectsShaderProgram.EffectsParams effectsParams;
    EffectsShaderProgram.EffectsParams defaultOrientationParams;
    protected int videoWidth, videoHeight;
    /**
     * Fractions of the cropped overflow placed before the left and bottom screen edges; 0.5
     * centers the video, and 0 shows its left or bottom edge.
     */
    protected float xOffset = 0.5f, yOffset = 0.5f;
    protected EffectsShaderProgram effectsShaderProgram;
    protected GLTextureExternalOES cameraGlTexture;
    protected GLSquare glSquare;
    protected volatile SurfaceTexture surfaceTexture;

    /**
     * Both flags are set by setters that may run on other threads, hence volatile, and are cleared
     * on the GL thread when the matching update runs.
     */
    protected volatile boolean invalidatedViewport = false;
    protected volatile boolean invalidatedPreTransformMatrix = true;
    protected float[] uTexTransformMatrix = new float[16]; // coords
    protected float[] uPosTransformMatrix = new float[16]; // positioning

    // Time of day YUV/W color deltas (Ys, Us, Vs, Ws) at day fractions Ts
    protected float[]
            Ts = {0f, 0.25f, 0.33f, 0.5f, 0.75f, 0.83f},
            Ys = {-0.6f, -0.6f, -0.25f, 0f, 0.06f, -0.6f},
            Us = {0f, 0f, -0.05f, 0, 0f, 0f},
            Vs = {0f, -0f, 0.01f, 0, 0.08f, 0f},
            Ws = {0.1f, 0.15f, 0.1f, 0f, -0.2f, 0.15f};

    /**
     * Counts frames actually drawn; it is incremented only when draw latched a frame.
     */
    int frameId = 0;

    public VideoTextureSurfaceRenderer(Context context, SurfaceHolder surfaceHolder) {
        // Uses the holder's current surface frame as the initial render size.
        this(context, surfaceHolder, surfaceHolder.getSurfaceFrame().width(), surfaceHolder.getSurfaceFrame().height());
    }

    public VideoTextureSurfaceRenderer(Context context, Object bindSurface, int width, int height) {
        super(context, bindSurface, width, height);
    }

    /**
     * Builds effect parameters from preferences, where sliders are centered at 100. Brightness and
     * contrast map the rounded value linearly from 0..200, so brightness 150 gives 0.25.
     * Saturation follows the parabola through (0,0), (100,1) and (200,5), so 150 gives 2.625.
     */
    public static EffectsShaderProgram.EffectsParams getEffectsParams(SharedPreferences ps) {
        EffectsShaderProgram.EffectsParams ret = new EffectsShaderProgram.EffectsParams();

        ret.presetNum = AndroidHelper.parseInt(ps.getString("effects_preset", "0"), 0);

        int mid = 100;
        ret.brightness = _rangeMap(AndroidHelper.roundNear(ps.getInt("effects_brightness", mid), mid, 2), 0, mid * 2, -0.5f, 0.5f); //[-0.5f, 0.5f]
        ret.contrast = _rangeMap(AndroidHelper.roundNear(ps.getInt("effects_contrast", mid), mid, 2), 0, mid * 2, -0.3f, 0.3f);
        ret.saturation = _rangeMap(AndroidHelper.roundNear(ps.getInt("effects_saturation", mid), mid, 2), 0, mid, mid * 2, 0, 1, 5);

        ret.timeofday = ps.getBoolean("effects_timeofday", false);

        return ret;
    }

    /**
     * Maps x through the parabola passing through (x1, y1), (x2, y2) and (x3, y3), rounded to 3 decimals.
     */
    protected static float _rangeMap(float x, float x1, float x2, float x3, float y1, float y2, float y3) {
        // Solves for a and b of y = ax² + bx + c through the three points, with c = y1 - a·x1² -
        // b·x1. The three x values must be distinct, or the divisions are by zero. For (0,0),
        // (100,1), (200,5) this gives a = 0.00015 and b = -0.005.
        float dy21 = y2 - y1;
        float dx13 = x1 - x3;
        float dx21 = x2 - x1;
        float x1Sq = x1 * x1;
        float dSq21 = x2 * x2 - x1Sq;
        float a = (dy21 * dx13 + (y3 - y1) * dx21) / (dx13 * dSq21 + (x3 * x3 - x1Sq) * dx21);
        float b = (dy21 - dSq21 * a) / dx21;
        return Math.round((a * x * x + b * x + (y1 - a * x1 * x1 - x1 * b)) * 1000.0f) / 1000.0f;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Called from whichever thread the SurfaceTexture posts on; it shares this lock with
        // updateTexImage in draw.
        synchronized(this) {
            frameAvailable = true;
        }
    }

    private volatile boolean frameAvailable = false;

    /**
     * Width and height feed both the viewport and the center-crop matrix, so a real change
     * invalidates both.
     */
    public void setSize(int width, int height) {
        if (width != this.width || height != this.height) {
            this.width = width;
            this.height = height;
            invalidatedViewport = true;
            invalidatedPreTransformMatrix = true;
        }
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        // Rejects non-positive sizes; the center-crop math divides by these values.
        if (videoWidth <= 0 || videoHeight <= 0)
            throw new IllegalArgumentException("Invalid video size: " + videoWidth + "x" + videoHeight);

        if (videoWidth != this.videoWidth ||
                videoHeight != this.videoHeight) {
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            D.w("videoWidth=" + videoWidth);
            D.w("videoHeight=" + videoHeight);
            invalidatedViewport = true;
        }
    }

    /**
     * Offsets only move the crop window, so only the position matrix is invalidated.
     */
    public void setOffset(float x, float y) {
        if (x != xOffset || y != yOffset) {
            xOffset = x;
            yOffset = y;
            invalidatedPreTransformMatrix = true;
        }
    }

    /**
     * Polls in 1 ms steps until initGLComponents has assigned the field. If interrupted, it stops
     * waiting and returns whatever is there, possibly null.
     */
    public SurfaceTexture getSurfaceTexture() {
        try {
            while (surfaceTexture == null)
                Thread.sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return surfaceTexture;
    }

    protected void _logMatrix(String name, float[] m) {
        D.printCallers(2);
        // Prints the column-major matrix one row per line: row i is m[i], m[i+4], m[i+8], m[i+12],
        // with the name printed on the first row only.
        for (int i = 0; i < 4; i++)
            D.w(String.format(Locale.ENGLISH, "%" + name.length() + "s %s%7.3f,%8.3f,%8.3f,%8.3f%s",
                    i == 0 ? name : "",
                    i == 0 ? "[" : " ",
                    m[i], m[i + 4], m[i + 8], m[i + 12],
                    i < 3 ? "," : "]"));
    }

    /**
     * Two exponential moving averages of the orientation. The gesture average keeps 90% of its old
     * value, while the position average keeps 98%. From 0 with a new reading of 1, they move to
     * 0.1 and 0.02, so their difference measures recent tilt against a slowly drifting rest pose.
     */
    double gestureSmooth = 0.9;
    double gestureSmoothInv = 1. - gestureSmooth;
    double positionSmooth = 0.98;
    double positionSmoothInv = 1. - positionSmooth;

    double azimuth, pitch, roll;
    double origAzimuth, origPitch, origRoll;
    /**
     * The first reading seeds both averages to the same value, so the first tilt difference is
     * zero.
     */
    boolean firstSensorData = true;

    double getGestureAvg(double orig, double xyz) {
        return orig * gestureSmooth + xyz * gestureSmoothInv;
    }

    double getPositionAvg(double orig, double xyz) {
        return orig * positionSmooth + xyz * positionSmoothInv;
    }

    /**
     * Precomputes the tex transform matrix according to sensor tilt and zoom effects args
     */
    protected void updateTexTransformMatrix() {
        // Until effect parameters are set, the stream's matrix is used as it is.
        if (effectsParams == null)
            return;

        double multi = 1;

        // adjustZoom multiplies both configured zoom factors by 2.5.
        if (effectsParams.adjustZoom)
            multi = 2.5;

        double multiZoomX = multi * effectsParams.zoomX;
        double multiZoomY = multi * effectsParams.zoomY;


        if (effectsParams.useSensors) {

            // Without both sensor vectors, the stream's own matrix is left untouched for this
            // frame.
            if (effectsParams.mGravity == null || effectsParams.mGeomagnetic == null)
                return;

            float R[] = new float[16];
            float I[] = new float[16];
            // getRotationMatrix returns false when the gravity and geomagnetic vectors cannot give
            // a valid rotation; that frame is then skipped.
            boolean success = SensorManager.getRotationMatrix(R, I, effectsParams.mGravity, effectsParams.mGeomagnetic);
            if (!success)
                return;

            float orientation[] = new float[3];
            SensorManager.getOrientation(R, orientation);

            if (firstSensorData) {
                firstSensorData = false;
                azimuth = orientation[0]; // orientation contains: azimuth, pitch and roll
                pitch = orientation[1];
                roll = orientation[2];
                origAzimuth = azimuth;
                origPitch = pitch;
                origRoll = roll;
            } else {
                azimuth = getGestureAvg(azimuth, orientation[0]); // orientation contains: azimuth, pitch and roll
                pitch = getGestureAvg(pitch, orientation[1]);
                roll = getGestureAvg(roll, orientation[2]);
                origAzimuth = getPositionAvg(origAzimuth, orientation[0]); // orientation contains: azimuth, pitch and roll
                origPitch = getPositionAvg(origPitch, orientation[1]);
                origRoll = getPositionAvg(origRoll, orientation[2]);
            }

            double diffroll = roll - origRoll;
            double diffpitch = pitch - origPitch;

            // When the roll difference is exactly zero, as on the first reading, neither pan nor
            // zoom is applied to this frame.
            if (diffroll != 0) {

                double sinr = Math.sin(diffroll);
                double sinp = Math.sin(diffpitch);
                double cosr = Math.cos(diffroll);
                double cosp = Math.cos(diffpitch);

                double cosra = Math.abs(cosr);
                double cospa = Math.abs(cosp);
                // Dividing by |cos| enlarges the zoom as tilt grows, so the panned view keeps
                // covering the screen; a tilt of 0.5 rad adds about 1.14×.
                double zoomextraX = 1.0f / cosra;
                double zoomextraY = 1.0f / cospa;

                double offsetX = sinr * multiZoomX * 2;
                // The vertical pan is scaled by the screen aspect ratio width/height.
                double offsetY = sinp * multiZoomY * 2 * width / height;

                // Zooms about texture point (0.5, 0), the bottom center, before the pan is
                // applied.
                if (multiZoomX != 1 || multiZoomY != 1)
                    zoomMatrix(
                            uTexTransformMatrix,
                            (float) (zoomextraX * multiZoomX),
                            (float) (zoomextraY * multiZoomY),
                            0.5f,
                            0.0f
                    );
                Matrix.translateM(uTexTransformMatrix, 0,
                        (float) offsetX,
                        (float) offsetY,
                        0
                );
            }

        } else {

            if (multiZoomX != 1 || multiZoomY != 1)
                zoomMatrix(uTexTransformMatrix, (float) multiZoomX, (float) multiZoomY, 0.5f, 0.0f);

        }

    }

    /**
     * The stream matrix is reloaded each frame because updateTexTransformMatrix multiplies into it
     * in place; without the reload, zoom and pan would compound from frame to frame.
     */
    protected void drawTexture() {
        updateEffectsParams();

        surfaceTexture.getTransformMatrix(uTexTransformMatrix);
        updateTexTransformMatrix();
        effectsShaderProgram.setTexTransform(uTexTransformMatrix);

        if (invalidatedPreTransformMatrix)
            updatePreTransformMatrix();
        if (invalidatedViewport)
            updateGLViewport();

        XGL.glClear(GL_COLOR_BUFFER_BIT);
        glSquare.draw();
    }

    @Override
    protected boolean draw() {
        // The volatile flag is read without the lock; until the first frame is signalled, nothing
        // is drawn and false is returned.
        if(!frameAvailable)
            return false;

        synchronized(this) {
            surfaceTexture.updateTexImage();
        }
        drawTexture();
        frameId++;
        return true;
    }

    /**
     * Allows arbitrary zoom calculations.
     */
    protected void zoomMatrix(float[] mMatrix, float zoomX, float zoomY, float pivotX, float pivotY) {

        // order is important, operations are actually reversed
        Matrix.translateM(mMatrix, 0, pivotX, pivotY, 0.0f);

        Matrix.scaleM(mMatrix, 0, 1 / zoomX, 1 / zoomY, 1);

        Matrix.translateM(mMatrix, 0, -pivotX, -pivotY, 0.0f);

    }

    /**
     * Allows arbitrary rotate calculations.
     */
    protected void rotateMatrix(float[] mMatrix, float angle, float pivotX, float pivotY) {

        // order is important, operations are actually reversed
        Matrix.translateM(mMatrix, 0, pivotX, pivotY, 0.0f);

        Matrix.rotateM(mMatrix, 0, angle, 0, 0, 1);

        Matrix.translateM(mMatrix, 0, -pivotX, -pivotY, 0.0f);
    }

    protected void updatePreTransformMatrix() {
        updatePreTransformMatrix(effectsShaderProgram);
    }

    /**
     * Computes a CENTER_CROP placement. For a 1080x1920 screen and 1920x1080 video, the ratios are
     * 0.5625 and 1.778, so wa = 3.16 and dw = 4.32. With xOffset 0.5 this gives left = -3.16 and
     * right = 3.16. Inverting the ortho matrix stretches the square to that span, and the part
     * outside [-1, 1] is cut off by the viewport.
     */
    protected void updatePreTransformMatrix(TextureShaderProgram textureShaderProgram) {
        invalidatedPreTransformMatrix = false;
        if (width > 0 && height > 0 && videoWidth > 0 && videoHeight > 0) {
            // CENTER_CROP
            float widthRatio = (float) width / videoWidth;
            float heightRatio = (float) height / videoHeight;
            float a = Math.max(widthRatio, heightRatio);
            float wa = a / widthRatio;
            float ha = a / heightRatio;
            float dw = (wa - 1) * 2;
            float dh = (ha - 1) * 2;
            float left = -1 - dw * xOffset;
            float right = 1 + dw * (1 - xOffset);
            float bottom = -1 - dh * yOffset;
            float top = 1 + dh * (1 - yOffset);
            Matrix.orthoM(
                    uPosTransformMatrix, 0,
                    left, right,
                    bottom, top,
                    -1, 1
            );
            Matrix.invertM(uPosTransformMatrix, 0, uPosTransformMatrix, 0);
        } else {
            // While any screen or video size is still zero, the square is drawn unscaled.
            Matrix.setIdentityM(uPosTransformMatrix, 0);
        }

        textureShaderProgram.setPosTransform(uPosTransformMatrix);
    }

    public void setEffectsParams(SharedPreferences ps) {
        setEffectsParams(getEffectsParams(ps));
    }

    public void setEffectsParams(EffectsShaderProgram.EffectsParams effectsParams) {
        this.effectsParams = effectsParams;
    }

    protected void updateEffectsParams() {
        // Whenever parameters exist, they are re-sent to the shader and both the position matrix
        // and the viewport are marked for rebuild on this frame.
        boolean paramsChanged = effectsParams != null;
        if (effectsParams != null) {
            effectsShaderProgram.setEffectsParams(effectsParams);
            invalidatedPreTransformMatrix = true;
            invalidatedViewport = true;
        }

        if (effectsParams != null && effectsParams.timeofday && (paramsChanged || frameId % (60 * 30) == 0)) {
            Calendar c = Calendar.getInstance();
            // Converts local wall-clock time to a day fraction; 18:00 gives 64800/86400 = 0.75,
            // where Ys gives 0.06 and Ws gives -0.2.
            int dayS = 24 * 60 * 60;
            int currTimeS = c.get(Calendar.HOUR_OF_DAY) * 60 * 60
                    + c.get(Calendar.MINUTE) * 60
                    + c.get(Calendar.SECOND);
            float currTimeDay = ((float) currTimeS) / dayS;
            XGL.glUniform4f(effectsShaderProgram.uEffectsTimeOfDayYuvDelta,
                    interp(Ts, Ys, currTimeDay),
                    interp(Ts, Us, currTimeDay),
                    interp(Ts, Vs, currTimeDay),
                    interp(Ts, Ws, currTimeDay)
            );
        }
    }

    protected float mix(float a, float b, float t) {
        return a + (b-a)*t;
    }
    /** Interpolate a series of values in range t over times Ts. */
    public float interp(float Ts[], float Xs[], float t) {

        if(t < Ts[0])
            t++;

        int n = Ts.length;
        for(int i = 0; i < n; i++) {
            float x1 = Xs[i];
            float t2;
            if(i+1 < n)
                t2 = Ts[i+1];
            else
                t2 = 1 + Ts[0];
            if(t <= t2) {
                return mix(x1, Xs[(i+1)%n], (t - Ts[i]) / (t2 - Ts[i]));
            }
        }
        throw new RuntimeException("Invalid time series at "+t);
    }

    protected void updateGLViewport() {
        // Cleared before the GL call so that a size change arriving meanwhile raises the flag
        // again for the next frame.
        invalidatedViewport = false;
        XGL.glViewport(0, 0, width, height);
        effectsShaderProgram.setScreenSize(width, height);
    }

    @Override
    protected void initGLComponents() {
        // Runs with the GL context current, since each component it creates is a GL object. The
        // listener is attached before the first frame can be latched, and the program is bound
        // with use() before its square and texture are set.
        D.w();

        effectsShaderProgram = new EffectsShaderProgram();
        glSquare = new GLSquare();

        cameraGlTexture = new GLTextureExternalOES();
        surfaceTexture = cameraGlTexture.getSurfaceTexture();
        surfaceTexture.setOnFrameAvailableListener(this);
        effectsShaderProgram.use();
        effectsShaderProgram.setSquareTexture(glSquare, cameraGlTexture);
    }

    @Override
    protected void deinitGLComponents() {
        // Each component is null-checked because this can run without a prior successful
        // initGLComponents.
        if (cameraGlTexture != null)
            cameraGlTexture.delete();
        if (effectsShaderProgram != null)
            effectsShaderProgram.delete();
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture.setOnFrameAvailableListener(null);
        }
    }

    /**
     * Linearly maps x from the range [x1, x2] to the range [min, max].
     */
    protected static float _rangeMap(float x, float x1, float x2, float min, float max) {
        // _rangeMap(150, 0, 200, -0.5, 0.5) = 150·1/200 - 0.5 = 0.25; x outside [x1, x2]
        // extrapolates.
        return (x - x1) * (max - min) / (x2 - x1) + min;
    }

}
