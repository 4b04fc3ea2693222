/*
 * Stand-in for the dm7 barcodescanner ZXingScannerView, written for this project. There is no
 * camera behind it: the view shows only its view finder over an empty preview, no frame is ever
 * decoded, so the result handler is never called, and the camera calls have nothing to act on.
 */
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.Result;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;

public class ZXingScannerView extends FrameLayout {

    public ZXingScannerView(Context context) {
        super(context);
        addView((View) createViewFinderView(context));
    }

    protected IViewFinder createViewFinderView(Context context) {
        return new ViewFinderView(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
    }

    public void setAutoFocus(boolean state) {
    }

    public void setFlash(boolean flag) {
    }

    public void startCamera() {
    }

    public void stopCamera() {
    }

    public void resumeCameraPreview(ResultHandler resultHandler) {
    }

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }
}
