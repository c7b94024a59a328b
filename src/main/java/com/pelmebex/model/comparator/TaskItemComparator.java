/*
 * Orders tasks by creation time compared as strings, task2 against task1, so the larger text sorts
 * first.
 */
package com.pelmebex.model.comparator;

import com.pelmebex.model.TaskItem;

import java.util.Comparator;

public class TaskItemComparator  implements Comparator<TaskItem> {

    // Newest first
    @Override
    public int compare(TaskItem task1, TaskItem task2) {
        return String.valueOf(task2.getCreateTime()).compareTo(String.valueOf(task1.getCreateTime()));
    }
}
