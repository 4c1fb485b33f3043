/*
 * One gallery page. It loads the image URL it was created with through Fresco into a
 * SimpleDraweeView, centred in a full-size LinearLayout. Once the final image arrives, the view is
 * sized from the image's dimensions and shrunk to fit the screen width. The URL is held in
 * mContent, set by newInstance and kept across recreation through the saved-instance Bundle. A
 * null or empty URL gives an empty page.
 */
package com.soltedex.dragoncity;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.facebook.common.logging.FLog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

public class FragmentGallery extends Fragment {

    private static final String KEY_CONTENT = "TestFragment:Content";
    private static final int IMAGE_MARGINS = 40;

    private String mContent = "???";

    public static FragmentGallery newInstance(String content) {
        FragmentGallery fragment = new FragmentGallery();

        // The URL is kept in a field, not in the arguments, so it survives recreation only through
        // onSaveInstanceState and the restore in onCreate.
        fragment.mContent = content;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After the system recreates the page, the URL comes back from the Bundle written by
        // onSaveInstanceState.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getString(KEY_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setGravity(Gravity.CENTER);

        final SimpleDraweeView image = new SimpleDraweeView(getActivity());

        if (mContent != null && !mContent.isEmpty()) {

            ControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
                    // Without image info there is no size to apply, so the view keeps the layout
                    // it was added with.
                    if (imageInfo == null) {
                        return;
                    }

                    int imageWidth = imageInfo.getWidth();
                    int imageHeight = imageInfo.getHeight();

                    // The image's pixel size is scaled by the screen density as if it were dp. For
                    // example, 400 by 300 at density 2 gives 800 by 600.
                    imageWidth = Math.round(Utils.convertDpToPixel(imageWidth, getContext()));
                    imageHeight = Math.round(Utils.convertDpToPixel(imageHeight, getContext()));

                    DisplayMetrics metrics = new DisplayMetrics();

                    // Without an activity, for example when the page is detached, the shrink step
                    // is skipped and the converted size is used as is.
                    if (getActivity() != null) {
                        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                        Display d = wm.getDefaultDisplay();
                        d.getMetrics(metrics);

                        Log.d("FragmentGallery", "W, H: " + imageWidth + "," + imageHeight);

                        // Shrink to the screen width, keeping the aspect ratio
                        if (imageWidth > (metrics.widthPixels - IMAGE_MARGINS)) {
                            // Continuing the example on a screen 720 pixels wide: 800 exceeds 720
                            // − 40 = 680, so the ratio is 800/600 ≈ 1.333, the width becomes 680
                            // and the height becomes (int)(680 / 1.333) = 510.
                            float ratio = imageWidth / (float) imageHeight;
                            imageWidth = metrics.widthPixels - IMAGE_MARGINS;
                            imageHeight = (int) (imageWidth / ratio);

                            Log.d("FragmentGallery", "New W, H: " + imageWidth + "," + imageHeight);
                        }
                    }

                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(imageWidth, imageHeight);

                    // The params are applied from the listener, after the image is known, so the
                    // view's size follows the loaded image.
                    image.setLayoutParams(p);
                }

                @Override
                public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {

                }

                @Override
                public void onFailure(String id, Throwable throwable) {
                    // A load failure is only logged, with the controller id.
                    FLog.e(getClass(), throwable, "Error loading %s", id);
                }
            };

            Uri uri = Uri.parse(mContent);
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setControllerListener(controllerListener)
                    .setUri(uri)
                    .build();
            image.setController(controller);
            layout.addView(image);
        }

        return layout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CONTENT, mContent);
    }

}
