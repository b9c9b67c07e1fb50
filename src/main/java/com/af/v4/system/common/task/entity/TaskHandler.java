package com.af.v4.system.common.task.entity;

import com.af.v4.system.common.task.entity.vo.TaskResult;

import java.io.Serializable;

import org.springframework.stereotype.Component;

/**
 * 任务处理接口
 */
@Component
public interface TaskHandler extends Serializable {
    /**
     * 用于业务执行异步任务的接口
     *
     * @param task        业务参数
     * @param taskHandler 任务处理接口
     * @return 任务执行结果
     */
    public TaskResult<String> run(Task task, TaskHandler taskHandler) throws Exception;

    /**
     * 用于业务执行中断任务的接口
     *
     * @param taskId 任务ID
     * @return 任务中断结果
     */
    public TaskResult<String> interrupt(Integer taskId);

    /**
     * Reports progress for a task. The implementation in TaskService ignores any value below 0 or
     * above 1, so callers pass a fraction.
     */
    public void updateProgress(Integer id, String userId, double taskProgress, String taskType);
}
