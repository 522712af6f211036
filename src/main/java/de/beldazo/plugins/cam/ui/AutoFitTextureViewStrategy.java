package de.beldazo.plugins.cam.ui;

import android.util.Size;
import android.view.TextureView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.cordova.CordovaInterface;

/**
 * Camera preview, keeping the aspect ratio of the preview size
 */
public class AutoFitTextureViewStrategy extends TextureView {

    private Size previewSize = null;

    public AutoFitTextureViewStrategy(CordovaInterface cordova) {
        super(cordova.getActivity());
    }

    /* Vorschau unter die übrigen Views der Kameraansicht legen */
    public void addToLayout(RelativeLayout layout, SurfaceTextureListener listener) {
        setSurfaceTextureListener(listener);
        layout.addView(this, 0, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    }

    public void setPreviewSize(Size previewSize) {
        this.previewSize = previewSize;
        requestLayout();
    }

    public boolean isReady() {
        return isAvailable();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (previewSize != null) {
            // the camera delivers landscape frames, the screen is portrait
            int width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, width * previewSize.getWidth() / previewSize.getHeight());
        }
    }

    /**
     * Chooses the smallest size that has the aspect ratio and is at least as large as the view,
     * else the largest that has the aspect ratio, within the maximum size
     */
    public static Size chooseOptimalSize(Size[] choices, int viewWidth, int viewHeight, int maxWidth, int maxHeight, Size aspectRatio) {
        List<Size> bigEnough = new ArrayList<>();
        List<Size> notBigEnough = new ArrayList<>();
        for (Size option : choices) {
            if (option.getWidth() <= maxWidth && option.getHeight() <= maxHeight
                    && (long) option.getHeight() * aspectRatio.getWidth() == (long) option.getWidth() * aspectRatio.getHeight()) {
                if (option.getWidth() >= viewWidth && option.getHeight() >= viewHeight) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }
        Comparator<Size> byArea = new Comparator<Size>() {
            @Override
            public int compare(Size lhs, Size rhs) {
                return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
            }
        };
        if (!bigEnough.isEmpty()) {
            return Collections.min(bigEnough, byArea);
        }
        if (!notBigEnough.isEmpty()) {
            return Collections.max(notBigEnough, byArea);
        }
        return choices[0];
    }
}
