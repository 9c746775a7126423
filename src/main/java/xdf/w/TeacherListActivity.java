/*
 * Shows a paged, category-filtered list of teachers, fetched ten at a time by
 * NetWork.NetWorkGetTeachers. RequestData starts at most one task at a time. Its finish callback
 * appends the page to two parallel lists, mDatas for the adapter and mInfos for the teacher
 * objects, then clears task so the next page may load. Scrolling onto the footer loads the next
 * page, and the right button opens the shared side menu, which edits the categories flags in
 * place; its hide listener reloads from the start. Tapping a row opens that teacher's detail, and
 * the row's button opens AskActivity for that teacher.
 */
package xdf.w;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import xdf.utility.AskDetailSimpleAdapter;
import xdf.utility.NetWork;
import xdf.utility.SideMenuView;
import xdf.utility.Utils;

public class TeacherListActivity extends Activity {

    private ListView listView;

    private AskDetailSimpleAdapter adapter;

    /**
     * Row maps keyed name, face, des and org for the adapter, kept index-aligned with mInfos so
     * one list position picks the same teacher in both.
     */
    private  ArrayList<Map<String, Object>> mDatas = new ArrayList<Map<String, Object>>();
    private  ArrayList<Utils.TeacherInfo> mInfos = new ArrayList<Utils.TeacherInfo>();

    private  View mLoadingView;

    /**
     * Set once a page returns fewer than ten teachers; it stops the scroll listener from asking
     * for more until a reload resets it.
     */
    private Boolean mAppToEnd=false;
    /**
     * True when the next response should replace the list rather than extend it. It is cleared
     * only after a successful load, so a failed reload is still a reload next time.
     */
    private Boolean mReload = true;

    private ProgressDialog mWaitingDialog;


    /**
     * One flag per entry of Utils.categories, at the same index; true means that category's id
     * goes into the request.
     */
    private ArrayList<Boolean> categories = new ArrayList<Boolean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.teacherlist);

        // Every category starts selected, and the count is fixed from Utils.categories at this
        // moment.
        for(int i=0;i<Utils.categories.size();i++)
            categories.add(true);

        Button attention = (Button) findViewById(R.id.right);
        attention.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // XdfwActivity.Click keeps this same categories list, and the menu's check rows
                // write straight into it, so the filter is already updated when the hide listener
                // restarts paging from offset zero.
                XdfwActivity.smActivity.sideMenuView.setOnHideListener(new SideMenuView.OnHideListener() {
                    @Override
                    public void onHideListener() {
                        mAppToEnd=false;
                        mReload=true;
                        RequestData();
                    }
                });
                XdfwActivity.smActivity.Click(categories);
            }
        });

        listView = (ListView) findViewById(R.id.questionsList);

        adapter = new AskDetailSimpleAdapter(this, mDatas,
                R.layout.teacherlistitem,
                new String[]{"name", "org", "des"},
                new int[]{R.id.name, R.id.org, R.id.des});

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLoadingView = inflater.inflate(R.layout.loadingappitem, null);
        listView.addFooterView(mLoadingView);

        listView.setOnScrollListener(new AbsListView.OnScrollListener(){
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Loads more only when no task is running, more pages remain, scrolling has
                // stopped, and the last visible position is the footer, which is the last item the
                // list's adapter counts.
                if(task == null && !mAppToEnd && view.getLastVisiblePosition() == view.getAdapter().getCount()-1 && scrollState ==  AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
                    RequestData();
                }
            }
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,  int totalItemCount) {}
        });

        adapter.imageRound = Utils.dip2px(this, 3);
        adapter.PushUrlImageData("face", R.id.face);
        adapter.PushButtonClick("button", R.id.button);
        adapter.setOnButtonClickListener(new AskDetailSimpleAdapter.OnButtonClickListener() {
            @Override
            public void onOnButtonClickListener(int position, String tag) {
                Intent intent = new Intent(TeacherListActivity.this, AskActivity.class );
                // position indexes mInfos directly because the two lists always grow together.
                intent.putExtra("userid", mInfos.get(position).mID);
                startActivity(intent);
            }
        });


        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the loading footer has no teacher behind it
                if(position >= mInfos.size())
                    return;
                Intent intent = new Intent(TeacherListActivity.this, TeacherDetailActivity.class );
                intent.putExtra("TeacherInfo", mInfos.get(position));
                startActivity(intent);
            }
        });




        // Hidden until the first page shows whether more exist.
        mLoadingView.setVisibility(View.INVISIBLE);
        RequestData();
    }

    /**
     * Non-null while a request is in flight; it acts as the guard that keeps RequestData and the
     * scroll listener from starting a second one.
     */
    NetWork.NetWorkGetTeachers task;
    private void RequestData()
    {
        // Calls made while a task runs are dropped, not queued.
        if(task == null) {

            // Modal and not cancelable, so the user waits out each page; both finish branches
            // dismiss it.
            mWaitingDialog = ProgressDialog.show(TeacherListActivity.this, "", "加载中...", true,
                    false);

            task = new NetWork.NetWorkGetTeachers();
            task.setOnFinishedListener(new NetWork.NewWorkTask.OnFinishedListener() {
                @Override
                public void onFinished(NetWork.NewWorkTask finishedTask) {
                    if (task.mCode == 1) {
                        if(mReload) {
                            // On reload both lists are cleared together to keep them aligned.
                            mDatas.clear();
                            mInfos.clear();
                        }

                        for (Utils.TeacherInfo info : task.datas) {
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("name", info.mName);
                            map.put("face", info.mFace);
                            map.put("des", info.mIntro);
                            map.put("org", info.mOrgnization);
                            mDatas.add(map);
                            mInfos.add(info);
                        }

                        adapter.notifyDataSetChanged();

                        // A short page marks the end. With 25 teachers the offsets are 0, 10 and
                        // 20, and the third page of 5 sets mAppToEnd and hides the footer.
                        if (task.datas.size() < 10) {
                            mAppToEnd = true;
                            mLoadingView.setVisibility(View.INVISIBLE);
                        } else {
                            mLoadingView.setVisibility(View.VISIBLE);
                        }
                        task = null;

                        if (mWaitingDialog != null)
                        {
                            if(mReload)
                            {
                                // A reload jumps back to the top because the old rows are gone.
                                listView.setSelection(0);
                            }
                            mReload=false;
                            mWaitingDialog.dismiss();
                            mWaitingDialog = null;
                        }

                    } else {
                        // On failure only the guard and the dialog are reset, and mReload keeps
                        // its value, so the next attempt repeats the same kind of request.
                        task = null;
                        if (mWaitingDialog != null) {
                            mWaitingDialog.dismiss();
                            mWaitingDialog = null;
                        }
                    }
                }
            });

            // Each selected id is appended after a comma, and the first character is removed
            // afterwards. Starting from an empty string, ids 3 and 7 give ",3,7" and then "3,7".
            for(int i=0;i<categories.size();i++)
            {
                if(categories.get(i))
                {
                    task.categorys += ","+ Utils.categories.get(i).mID;
                }
            }

            if(task.categorys.length()>0)
                task.categorys = task.categorys.substring(1);


            // A reload starts at offset 0. Otherwise the offset is the number of teachers already
            // held, so pages follow each other back to back.
            if(mReload)
                task.start = 0;
            else
                task.start=mInfos.size();

            task.count = 10;
            task.execute();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Only the first Back event is handled, so holding the key does not stack dialogs; other
        // keys get the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){

            AlertDialog.Builder alertbBuilder = new AlertDialog.Builder(this);
            // 设置Title的内容
            alertbBuilder.setTitle("真的要离开？");
            // 设置Content来显示一个信息
            alertbBuilder.setMessage("你确定要离开？");
            // 设置一个PositiveButton
            alertbBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int which) {

                    int nPid = android.os.Process.myPid();
                    // Confirming ends the whole process, not just this activity, so every tab
                    // closes at once.
                    android.os.Process.killProcess(nPid);
                }
            });
            // 设置一个NegativeButton
            alertbBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int which) {
                    dialog.cancel();
                }
            });
            // 显示出该对话框
            alertbBuilder.create();
            alertbBuilder.show();


            // Returning true consumes Back, so the activity is not finished while the dialog is
            // open.
            ret=true;
        }
        else{
            ret=super.onKeyDown(keyCode, event);
        }

        return ret;
    }
}
