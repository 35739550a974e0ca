/*
 * Renders one Cube for a GLSurfaceView, rotated by angles that setRotation derives from a
 * three-component input. Depth testing is set up once in onSurfaceCreated and the perspective
 * projection in onSurfaceChanged. Each onDrawFrame rebuilds the model-view matrix from the stored
 * rotations.
 */
package com.galsator.application.bluemeter.measure;

import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CubeRenderer implements GLSurfaceView.Renderer {

    private Cube mCube = new Cube();
    float mRotationX;
    float mRotationY;
    float mRotationZ;
    float mX;
    float mY;
    float mZ;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.5f);
        gl.glClearDepthf(1.0f);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glLoadIdentity();
        // Moves the cube 7 units away so it sits inside the 0.1 to 100 depth range of the
        // projection.
        gl.glTranslatef(0, 0, -7.0f);
        gl.glRotatef(mRotationX, 1f, 0f, 0f);
        gl.glRotatef(mRotationY, 0f, 1f, 0f);
        gl.glRotatef(mRotationZ, 0f, 0f, 1f);
        mCube.draw(gl);
        gl.glLoadIdentity();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        gl.glViewport(0, 0, w, h);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        GLU.gluPerspective(gl, 45.0f, (float) w / (float) h, 0.1f, 100.0f);
        gl.glViewport(0, 0, w, h);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    public void setRotation(double x, double y, double z) {
        mX = (float) (x * 180 / Math.PI);
        mY = (float) (y * 180 / Math.PI);
        mZ = (float) (z * 180 / Math.PI);
        // The tilt angles come from ratios between the components, not from their sizes: for x =
        // 0, y = 1, z = 1 the X rotation is 45 degrees and the Z rotation is 0.
        mRotationX = (float) (Math.atan2(y, z) * 180 / Math.PI);
        mRotationY = 0f;
        mRotationZ = (float) (Math.atan2(x, z) * 180 / Math.PI);
    }
}
