/*
 * Example handler whose parameter is a step count: it sleeps 200 ms per step, reports progress
 * i/steps after each step, and always agrees to be interrupted.
 */
package com.af.v4.system.common.task.example;

import com.af.v4.system.common.task.entity.Task;
import com.af.v4.system.common.task.entity.TaskHandler;
import com.af.v4.system.common.task.entity.vo.TaskResult;
import com.af.v4.system.common.task.enums.TaskStatus;
import com.af.v4.system.common.task.service.TaskService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 示例任务处理: 参数为步数, 每步上报进度, 可以中断
 */
@Component
public class ExampleTaskHandler implements TaskHandler {
    @Autowired
    private transient TaskService taskService;

    @Override
    public TaskResult<String> run(Task task, TaskHandler taskHandler) throws Exception {
        // A non-Integer parameter throws ClassCastException here, which the consumer records as
        // FAIL.
        int steps = (Integer) task.getParam();
        for (int i = 1; i <= steps; i++) {
            // Interrupting the consumer thread makes sleep throw InterruptedException, which ends
            // the run early; with 4 steps, progress goes 0.25, 0.5, 0.75 and then 1.0.
            Thread.sleep(200);
            taskHandler.updateProgress(task.getId(), task.getUserId(), (double) i / steps, task.getTaskType());
        }
        return new TaskResult<>(TaskStatus.SUCCESS, "完成" + steps + "步");
    }

    @Override
    public TaskResult<String> interrupt(Integer taskId) {
        return new TaskResult<>(TaskStatus.INTERRUPT, "");
    }

    @Override
    public void updateProgress(Integer id, String userId, double taskProgress, String taskType) {
        taskService.updateProgress(id, userId, taskProgress, taskType);
    }
}
