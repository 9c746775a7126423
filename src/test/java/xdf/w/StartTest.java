package xdf.w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import xdf.utility.Utils;

public class StartTest extends AppTest {
	@Test
	public void launcherShowsFiveTabsWithHomeFirst() {
		XdfwActivity activity = launch();
		TabHost tabs = activity.getTabHost();
		assertEquals(5, tabs.getTabWidget().getTabCount());
		assertEquals(XdfwActivity.TAB_HOME, tabs.getCurrentTabTag());
		HomeActivity home = (HomeActivity) activity.getCurrentActivity();
		TextView count = (TextView) home.findViewById(R.id.count);
		waitFor("the question count", () -> count.getText().length() > 0);
		assertEquals("已有0个问题", count.getText().toString());
		waitFor("the categories", () -> Utils.categories.size() == 4);
	}

	@Test
	public void everyDefinedResourceHasItsOwnName() throws Exception {
		android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
		int defined = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (java.lang.reflect.Field field : type.getFields()) {
				int id = field.getInt(null);
				String name;
				try {
					name = res.getResourceEntryName(id);
				} catch (android.content.res.Resources.NotFoundException e) {
					continue; // not defined by the project
				}
				assertEquals(type.getSimpleName() + "." + field.getName(), field.getName(), name);
				assertEquals(type.getSimpleName(), res.getResourceTypeName(id));
				defined++;
			}
		}
		assertTrue("resources defined: " + defined, defined >= 200);
	}
}
