package xdf.w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherShowsFiveTabsWithHomeFirst() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("xdf.w");
		XdfwActivity activity = Robolectric.buildActivity(XdfwActivity.class, launcher).setup().get();
		TabHost tabs = activity.getTabHost();
		assertEquals(5, tabs.getTabWidget().getTabCount());
		assertEquals(XdfwActivity.TAB_HOME, tabs.getCurrentTabTag());
		assertTrue(activity.getCurrentActivity() instanceof HomeActivity);
	}
}
