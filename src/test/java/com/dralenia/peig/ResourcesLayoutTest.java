package com.dralenia.peig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralenia.peig.ui.common.BaseLayoutUtils;

import io.soltenix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcesLayoutTest {

    @Test
    public void layoutsInflateWithTheViewsTheirClassesLookUp() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Peig_Blue);
        // activity_html declares the QR fragment by a <fragment> tag: record it instead of creating it.
        final String[] fragmentClass = new String[1];
        LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context c, AttributeSet attrs) {
                if (!"fragment".equals(name)) {
                    return null;
                }
                fragmentClass[0] = attrs.getAttributeValue(null, "class");
                View host = new FrameLayout(c);
                host.setId(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "id", 0));
                return host;
            }

            @Override
            public View onCreateView(String name, Context c, AttributeSet attrs) {
                return onCreateView(null, name, c, attrs);
            }
        });

        // HtmlActivity
        View html = inflater.inflate(R.layout.activity_html, null);
        assertTrue(html.findViewById(R.id.webview_control) instanceof WebView);
        assertTrue(html.findViewById(R.id.content_container) instanceof LinearLayout);
        assertNotNull(html.findViewById(R.id.fgServerItemSetup).getLayoutParams());
        assertEquals("com.dralenia.peig.ui.peig.fragment.QRCodeFragment", fragmentClass[0]);

        // QRCodeFragment
        View qr = inflater.inflate(R.layout.fragment_qr_code, null);
        for (int id : new int[] {R.id.tap_to_scan, R.id.tap_to_cancel, R.id.camera_scan_qr_code}) {
            assertTrue(qr.findViewById(id) instanceof TextView);
        }
        for (int id : new int[] {R.id.cameraPreview, R.id.previewPaused, R.id.previewStopped,
                R.id.previewStarting, R.id.previewError}) {
            assertTrue(qr.findViewById(id) instanceof RelativeLayout);
        }
        assertTrue(qr.findViewById(R.id.previewSurface) instanceof SurfaceView);
        assertEquals("com.dralenia.peig.quick_code.ResultPointView",
                qr.findViewById(R.id.cameraPreview).findViewById(R.id.result_view).getClass().getName());
        assertTrue(qr.findViewById(R.id.QRStarting) instanceof ImageView);
        assertNotNull(AnimationUtils.loadAnimation(context, R.anim.rotate));

        // LogViewActivity
        View log = inflater.inflate(R.layout.activity_log_view, null);
        for (int id : new int[] {R.id.log_clazz, R.id.log_message, R.id.log_throwable}) {
            assertTrue(log.findViewById(id) instanceof TextView);
        }

        // BaseLayoutUtils and ImageIconAdapter
        View base = BaseLayoutUtils.loadBaseLayout(inflater, null);
        BaseLayoutUtils.setFullFrameContent(base, new View(context));
        assertEquals(1, ((FrameLayout) base.findViewById(R.id.content_frame)).getChildCount());
        View icon = inflater.inflate(R.layout.icon_element, null);
        assertNotNull(((ImageView) icon.findViewById(R.id.grid_item_image)).getLayoutParams());
    }
}
