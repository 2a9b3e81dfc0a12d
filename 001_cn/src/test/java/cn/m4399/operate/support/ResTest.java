/*
 * Checks that Res resolves string, layout and id resources by name in the app's package after
 * AlContext.init. A name that does not exist yields 0 rather than throwing, and a resolved layout
 * inflates with the expected view inside it.
 */
package cn.m4399.operate.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResTest {

    @Test
    public void findsResourcesByNameInAppPackage() {
        // Initialised before any Res lookup is made.
        AlContext.init(RuntimeEnvironment.getApplication(), new AlContext.Options());
        int id = Res.string("m4399_download_error_md5");
        assertNotEquals(0, id);
        assertEquals("下载的文件已损坏（MD5 不符）", Res.getString(id));
        int layout = Res.layout("m4399_ope_support_fragment_html");
        assertNotEquals(0, layout);
        View root = LayoutInflater.from(AlContext.appContext()).inflate(layout, null);
        assertNotEquals(null, root.findViewById(Res.id("m4399_webview_parent")));
        // An unknown name gives 0, so callers must check for it before using the id.
        assertEquals(0, Res.layout("no_such_layout"));
    }
}
