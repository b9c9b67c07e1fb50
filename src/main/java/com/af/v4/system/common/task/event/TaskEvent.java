/*
 * One reusable ring buffer slot that carries a task, its handler and an interrupt flag between the
 * producer, a consumer thread and interrupt callers.
 */
package com.af.v4.system.common.task.event;

import com.af.v4.system.common.task.entity.Task;
import com.af.v4.system.common.task.entity.TaskHandler;
import com.af.v4.system.common.task.entity.vo.TaskResult;
import com.af.v4.system.common.task.enums.TaskStatus;

/**
 * ringBuffer中的任务事件
 */
public class TaskEvent {
    private Task templateTask;
    private TaskHandler templateTaskHandler;
    /**
     * volatile because interruptTask and the consumer's isInterrupted checks run on different
     * threads.
     */
    private volatile boolean interrupted;      // 任务是否已被中断

    public Task getTemplateTask() {
        return templateTask;
    }

    public void setTemplateTask(Task templateTask) {
        this.templateTask = templateTask;
        // Without this reset, a reused slot would keep the previous task's interrupt flag and skip
        // the new task.
        this.interrupted = false;
    }

    public TaskHandler getTemplateTaskHandler() {
        return templateTaskHandler;
    }

    public void setTemplateTaskHandler(TaskHandler templateTaskHandler) {
        this.templateTaskHandler = templateTaskHandler;
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    /**
     * 任务中断, 由业务的任务处理接口决定是否可以中断
     * @param id 任务Id
     * @return 中断结果
     */
    public TaskResult<String> interruptTask(Integer id) {
        TaskResult<String> taskResult = templateTaskHandler.interrupt(id);
        // Assigned, not only set: a reply other than INTERRUPT clears an earlier flag.
        interrupted = taskResult.getMsg() == TaskStatus.INTERRUPT;
        return taskResult;
    }
}
