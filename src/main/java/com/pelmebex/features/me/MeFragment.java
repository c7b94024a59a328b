/*
 * Shows the app's conversion and download tasks in a list, loads them off the main thread and
 * keeps visible rows current while the view exists. onCreateView inflates the layout once, starts
 * a thread that merges and sorts both database lists and hands them to mHandler as message 1,
 * which fills taskList and refreshes the adapter. A poller, reposted every second while run is
 * true, fetches tasks changed since lastQueryTime and broadcasts each one; downloadStatusReceiver
 * receives those broadcasts and repaints the matching visible row through updateView.
 * onDestroyView unregisters the receiver and stops the poller, and the next onCreateView starts
 * both again.
 */
package com.pelmebex.features.me;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.pelmebex.R;
import com.pelmebex.adapter.me.TaskAdapter;
import com.pelmebex.database.DownloadTaskDAOImpl;
import com.pelmebex.database.FFmpegTaskDAOImpl;
import com.pelmebex.features.common.AppSettingActivity;
import com.pelmebex.model.TaskItem;
import com.pelmebex.model.comparator.TaskItemComparator;
import com.pelmebex.utils.ApiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MeFragment extends Fragment{

    private View contentView;
    private ListView audioConvertTaskListView;
    private ImageView settingImageView;
    private ArrayList<TaskItem> taskList = new ArrayList<>();
    private TaskAdapter taskAdapter;
    private ProgressBar loadingProgressBar;
    private ImageView noDataImageView;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept in a field across view re-creation, so initUI builds the
        // adapter and listeners only on the first call; later calls reuse the same views.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.convert_task_manage, container, false);
            initUI();
        }
        ApiUtils.sendAccessLog("10_0_0_0_12", getContext());
        // startListViewThread uses taskAdapter, which initUI creates, so it has to run after the
        // inflate block.
        startListViewThread();
        // The poller reposts itself only while run is true, so it is set before the first post
        // after onDestroyView has cleared it.
        run = true;
        handler.postDelayed(task, 1000);
        IntentFilter intentFilter = new IntentFilter("com.pelmebex.converter.audio.converting_msg");
        // Registration happens on every onCreateView and onDestroyView undoes it, giving one
        // registration per view lifetime; RECEIVER_NOT_EXPORTED keeps broadcasts from other apps
        // out.
        ContextCompat.registerReceiver(getActivity(), downloadStatusReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        return contentView;
    }

    private void startListViewThread() {
        // Emptying and refreshing first makes a reload show an empty list while the thread works,
        // instead of appending the loaded tasks to the old rows.
        if (taskList.size() > 0) {
            taskList.clear();
        }
        taskAdapter.notifyDataSetChanged();
        new Thread(new Runnable(){
            @Override
            public void run() {
                FFmpegTaskDAOImpl ffmpegTaskDAO = new FFmpegTaskDAOImpl(getContext());
                DownloadTaskDAOImpl downloadTaskDAO = new DownloadTaskDAOImpl(getContext());
                // Filled here in a list of its own; message 1 adds it to the adapter's list on
                // the main thread.
                List<TaskItem> list = new ArrayList<>();
                list.addAll(ffmpegTaskDAO.queryAudioConvertTaskList());
                list.addAll(downloadTaskDAO.queryAll());
                // Both sources are merged before sorting so the comparator orders them as one list
                // rather than two blocks.
                Collections.sort(list, new TaskItemComparator());
                Message message = mHandler.obtainMessage();
                message.what = 1;
                message.obj = list;
                mHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * The no-argument Handler runs handleMessage on the looper of the thread that builds the
     * fragment, which is what lets it touch views that the loader thread cannot.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                loadingProgressBar.setVisibility(View.GONE);
                taskList.addAll((List<TaskItem>) msg.obj);
                // The empty marker is only shown here; the poller hides it once it finds any task.
                if (taskList == null || taskList.size() <= 0) {
                    noDataImageView.setVisibility(View.VISIBLE);
                }
                // The adapter and the fragment share this one list object, so the indexes the
                // receiver finds in taskList are the adapter's row positions.
                taskAdapter.taskList = taskList;
                taskAdapter.notifyDataSetChanged();
            }
        }
    };

    private void initUI() {
        loadingProgressBar = contentView.findViewById(R.id.loading_progressBar);
        noDataImageView = contentView.findViewById(R.id.no_data_imageView);
        settingImageView = contentView.findViewById(R.id.setting_imageView);
        taskAdapter = new TaskAdapter(getContext(), taskList);
        audioConvertTaskListView = contentView.findViewById(R.id.audio_convert_task_list_view);
        audioConvertTaskListView.setAdapter(taskAdapter);
        setOnClickListener();
    }

    private void setOnClickListener() {
        settingImageView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), AppSettingActivity.class);
                MeFragment.this.startActivity(intent);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (contentView != null) {
            ((ViewGroup)contentView.getParent()).removeView(contentView);
            getActivity().unregisterReceiver(downloadStatusReceiver);
        }
        // The posted poller run is dropped; one already running sees run as false and does not post
        // again.
        handler.removeCallbacks(task);
        run = false;
    }

    private final Handler handler = new Handler();
    private boolean run = true;
    /**
     * Each poll asks only for tasks changed after this time, then moves it to the time of the
     * poll; with polls at 5000 and 6000 ms, the second poll queries from 5000.
     */
    private long lastQueryTime = System.currentTimeMillis();

    private final Runnable task = new Runnable() {
        @Override
        public void run() {
            if (run) {
                FFmpegTaskDAOImpl ffmpegTaskDAO = new FFmpegTaskDAOImpl(getContext());
                DownloadTaskDAOImpl downloadTaskDAO = new DownloadTaskDAOImpl(getContext());
                List<TaskItem> taskList = new ArrayList<>();
                taskList.addAll(ffmpegTaskDAO.queryFFmpegTask(lastQueryTime));
                taskList.addAll(downloadTaskDAO.queryByTime(lastQueryTime));
                if (taskList.size() > 0) {
                    noDataImageView.setVisibility(View.INVISIBLE);
                }

                // Changes go out as broadcasts with the action the receiver listens on, so rows
                // are updated in one place, the receiver, rather than straight from the poller.
                for (TaskItem taskItem : taskList ) {
                    Intent intent = new Intent("com.pelmebex.converter.audio.converting_msg");
                    // Setting the package limits delivery to this app.
                    intent.setPackage(getActivity().getPackageName());
                    intent.putExtra("taskItem", taskItem);
                    getActivity().sendBroadcast(intent);
                }
                lastQueryTime = System.currentTimeMillis();
                handler.postDelayed(this,1000);
            }
        }
    };

    private BroadcastReceiver downloadStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TaskItem taskItem = (TaskItem) intent.getSerializableExtra("taskItem");
            if (taskItem == null) {
                return;
            }
            System.out.println("*********************************downloadStatusReceiver " + taskItem.getOutputName());
            // A task that is not in the list has no row to repaint; -1 makes updateView skip it.
            int idx = -1;
            for (TaskItem item : taskList) {
                // Rows are matched by equal task id, not by object identity, since the received
                // item is a separate object from the one in the list.
                if (item.getTaskId().equals(taskItem.getTaskId())) {
                    idx = taskList.indexOf(item);
                    break;
                }
            }
            updateView(idx, taskItem);
        }
    };

    /**
     * Only rows on screen have child views, and the ListView numbers its children from the first
     * visible position; with first 3, last 8 and index 5 the row is child 2, while index 9 or -1
     * returns without drawing.
     */
    private void updateView(int index, TaskItem taskItem) {
        //Getting the first visible position
        final int first = audioConvertTaskListView.getFirstVisiblePosition();
        //Getting the last visible position
        final int last = audioConvertTaskListView.getLastVisiblePosition();

        //Checking if the position is in between first and last
        //If the position is less than first or if position is more than last
        //We don't need to update the view
        if (index < first || index > last) {
            return;
        }
        //Else we need to update
        View itemView = audioConvertTaskListView.getChildAt(index - first);
        // Only the row's views are repainted with the new item; the entry in taskList itself is
        // not replaced.
        taskAdapter.updateView(itemView, index, taskItem);
    }
}
