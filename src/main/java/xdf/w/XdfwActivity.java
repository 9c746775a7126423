/*
 * Hosts the app's five tabs and a side menu that the tab activities reach through the static
 * smActivity. On creation it registers with JPush, logs in again when stored credentials exist,
 * and starts a category request. It then builds the check-list filter menu and a two-level
 * category panel, and adds the tabs. The filter menu keeps no flags of its own: Click(selected)
 * fills mDatas from Utils.categories and stores the caller's list in mSelected, so every tick in
 * the menu edits that caller's list. Umeng analytics is told of each resume and pause.
 */
package xdf.w;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import xdf.utility.CheckAdapter;
import xdf.utility.NetWork;
import xdf.utility.SideMenuView;
import xdf.utility.SideViewLayout;
import xdf.utility.TabView;
import xdf.utility.Utils;

public class XdfwActivity extends TabActivity
{
    private TabHost m_tabHost;

    public final static String TAB_HOME = "tab_home";
    public final static String TAB_ASK = "tab_ask";
    public final static String TAB_ANSWER = "tab_answer";
    public final static String TAB_PERSON = "tab_person";
    public final static String TAB_MORE = "tab_more";

    /**
     * Filter menu rows keyed name, bg and check, rebuilt by each Click(selected). Index i matches
     * both Utils.categories and mSelected.
     */
    ArrayList<Map<String, Object>> mDatas = new ArrayList<Map<String, Object>>();

    public SideMenuView sideMenuView;
    CheckBox checkBox;
    CheckAdapter simpleAdapter;
    ListView listView;
    /**
     * Holds the last caller's own list rather than a copy, so the menu's listeners write through
     * it into that caller's flags. It is null until the first Click(selected).
     */
    ArrayList<Boolean> mSelected;

    public static boolean bFirstTime =false;

    SideViewLayout sideView;



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        JPushInterface.init(this);
        // The alias is the device id reported by JPush, and the tags are left null.
        JPushInterface.setAliasAndTags(this, JPushInterface.getUdid(this), null);
        Log.v("uuid", JPushInterface.getUdid(this));

        SharedPreferences pref = getSharedPreferences("xdfw", MODE_PRIVATE);
        String userID = pref.getString("m_uID", "");
        String refreshToken = pref.getString("refreshToken", "");

        // A login starts only when both the stored user id and the refresh token are non-empty.
        if(userID.length()>0 && refreshToken.length()>0)
        {

            NetWork.NetWorkLogin task = new NetWork.NetWorkLogin();
            task.type = 1;
            task.context = this;
            task.execute(userID, refreshToken);
        }

        NetWork.RequestCategoryTask1 task = new NetWork.RequestCategoryTask1();
        task.execute();

        sideMenuView = (SideMenuView) findViewById(R.id.sideview);
        View menu = RelativeLayout.inflate(this, R.layout.menu, null);
        checkBox = (CheckBox) menu.findViewById(R.id.checkBox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

            }
        });
        // A click, not a check change, drives select-all. The user's click sets every row and
        // every flag to the box's new state, while the setChecked calls elsewhere change only the
        // box. Before any Click(selected) call, mDatas is empty, so the loop never touches the
        // null mSelected.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for(int i=0;i<mDatas.size();i++)
                {
                    Map<String, Object> info = mDatas.get(i);
                    info.put("check", checkBox.isChecked());
                    mSelected.set(i, checkBox.isChecked());
                }
                simpleAdapter.notifyDataSetChanged();
            }
        });
        listView = (ListView) menu.findViewById(R.id.listView);
        simpleAdapter = new CheckAdapter(this, mDatas, R.layout.checklistitem, new String[]{"name","bg",}, new int[]{R.id.name,R.id.bg});

        listView.setAdapter(simpleAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Toggles one row and its flag, then leaves the select-all box checked only if
                // every flag is true. With three categories, unticking any one clears the box.
                Map<String, Object> info = mDatas.get(i);
                info.put("check", ! (Boolean)info.get("check"));
                mSelected.set(i,  (Boolean)info.get("check"));
                simpleAdapter.notifyDataSetChanged();

                checkBox.setChecked(true);
                for(int j=0;j<mSelected.size();j++)
                {
                    if(!mSelected.get(j))
                    {
                        checkBox.setChecked(false);
                        break;
                    }
                }
            }
        });

        View main = findViewById(R.id.main);

        View[] views = new View[]{main, menu};
        sideMenuView.percent=0.55f;
        sideMenuView.initViews(views, SideMenuView.SideMenuViewType.MT_RIGHT);


        SharedPreferences sp =this.getSharedPreferences("config", MODE_PRIVATE);
        bFirstTime = sp.getBoolean("bTeach", true);

        bFirstTime = false;

        // Written at once, so any later launch reads false for bTeach.
        sp.edit().putBoolean("bTeach", false).commit();

        m_tabHost = this.getTabHost();

        // Tabs are added in this order, which fixes their indices from 0 to 4. TAB_PERSON hosts
        // TeacherListActivity, and TAB_MORE hosts PersonActivity.
        m_tabHost.addTab(m_tabHost.newTabSpec(TAB_HOME)
                .setIndicator(new TabView(this, R.drawable.tab1,
                                R.drawable.tab1sel))
                .setContent(new Intent(this, HomeActivity.class)));

        TabView ask = new TabView(this, R.drawable.tab2, R.drawable.tab2sel);

        m_tabHost.addTab(m_tabHost
                .newTabSpec(TAB_ASK)
                .setIndicator(ask)
                .setContent(
                        new Intent(this, AskActivity.class)));
        m_tabHost.addTab(m_tabHost
                .newTabSpec(TAB_ANSWER)
                .setIndicator(
                        new TabView(this, R.drawable.tab3, R.drawable.tab3sel))
                .setContent(new Intent(this, AnswerActivity.class)));
        TabView person = new TabView(this, R.drawable.tab4, R.drawable.tab4sel);

        m_tabHost.addTab(m_tabHost
                .newTabSpec(TAB_PERSON)
                .setIndicator(person)
                .setContent(
                        new Intent(this,TeacherListActivity.class)));

        m_tabHost.addTab(m_tabHost
                .newTabSpec(TAB_MORE)
                .setIndicator(new TabView(this, R.drawable.tab5,	R.drawable.tab5sel))
                .setContent(new Intent(this, PersonActivity.class)));


        // Set only after the menu and tabs exist; child tabs call Click through this reference,
        // and onDestroy clears it.
        XdfwActivity.smActivity = this;

        if(bFirstTime){
            findViewById(R.id.teachView).setVisibility(View.VISIBLE);

            ViewPager topicViewPager = (ViewPager) findViewById(R.id.mainViewPage);

            topicViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {


                }

                @Override
                public void onPageScrollStateChanged(int position1) {


                }

                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {
                }
            });

        }


        sideView = (SideViewLayout)findViewById(R.id.mainSideView);
        // Ten top-level categories named "0" to "9", each with ten children named by both indices;
        // for example, child 7 of category 3 is named "3 7".
        ArrayList<Utils.Category> categorys = new ArrayList<Utils.Category>();
        for(int i=0;i<10;i++){
            Utils.Category category = new Utils.Category();
            category.mName = String.format("%d", i);
            ArrayList<Utils.Category> subCategories = new ArrayList<Utils.Category>();

            for(int j=0;j<10;j++)
            {
                Utils.Category subCategory = new Utils.Category();
                subCategory.mName = String.format("%d %d", i,j);
                subCategories.add(subCategory);
            }
            if(subCategories.size()>0)
                category.subCategories = subCategories;

            categorys.add(category);
        }

        LinearLayout mainlayout = (LinearLayout)findViewById(R.id.mainlayout);
        ImageView mainCover = (ImageView)findViewById(R.id.mainCoverView);

        sideView.init(mainlayout, mainCover, categorys);
    }


    /**
     * Opens the side menu as it stands, without rebuilding its rows.
     */
    public void Click() {
        sideMenuView.showMenu(SideMenuView.SideMenuViewType.MT_LEFT);
    }

    /**
     * Rebuilds the rows from Utils.categories and the caller's flags. The select-all box starts
     * checked and is unchecked on any false flag, then the menu opens. selected needs at least as
     * many entries as Utils.categories, or get(i) throws.
     */
    public void Click(ArrayList<Boolean> selected) {
        mDatas.clear();
        checkBox.setChecked(true);
        mSelected = selected;
        for(int i=0;i< Utils.categories.size();i++)
        {
            Utils.Category category = Utils.categories.get(i);

            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("name", category.mName);
            // Backgrounds alternate by row regardless of the check state: even rows use the
            // unselected drawable and odd rows the selected one.
            map.put("bg", i%2==0? R.drawable.bottom_unselected_shaixuan : R.drawable.bottom_selected_shaixuan);
            map.put("check", selected.get(i));
            if(!selected.get(i)){
                checkBox.setChecked(false);
            }
            mDatas.add(map);
        }
        simpleAdapter.notifyDataSetChanged();
        sideMenuView.showMenu(SideMenuView.SideMenuViewType.MT_LEFT);
    }

    @Override
    protected void onDestroy()
    {
        // Cleared so the static field does not keep a destroyed activity reachable.
        XdfwActivity.smActivity = null;
        super.onDestroy();
    }
    public static XdfwActivity smActivity;

    public void onResume()
    {
        super.onResume();
        // Paired with the onPause call so the analytics library can time each visible session.
        MobclickAgent.onResume(this);
    }



    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }



}
