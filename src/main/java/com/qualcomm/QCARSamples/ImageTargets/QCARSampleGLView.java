/*
 * A GLSurfaceView that is set up for GLES 2 by init. init must run before a renderer is set,
 * because the GLSurfaceView context version and config chooser have to be set before setRenderer.
 */
package com.qualcomm.QCARSamples.ImageTargets;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

public class QCARSampleGLView extends GLSurfaceView
{
    public QCARSampleGLView(Context context)
    {
        super(context);
    }

    // A GLES 2 surface: RGBA8888 over a translucent holder, or opaque RGB565.
    public void init(boolean translucent, int depth, int stencil)
    {
        DebugLog.LOGI("Using OpenGL ES 2.0, translucent: " + translucent);

        if (translucent)
        {
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }

        // Makes the view create an OpenGL ES 2.0 context.
        setEGLContextClientVersion(2);

        if (translucent)
        {
            setEGLConfigChooser(8, 8, 8, 8, depth, stencil);
        }
        else
        {
            setEGLConfigChooser(5, 6, 5, 0, depth, stencil);
        }
    }
}
