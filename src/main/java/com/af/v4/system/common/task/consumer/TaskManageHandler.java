/*
 * Runs tasks taken off a Disruptor ring buffer, with one handler instance per consumer thread. For
 * each TaskEvent it marks the task RUNNING, loads its parameter from Redis, calls the event's
 * TaskHandler and saves the final status through the taskSave logic. The static threadMap lets
 * other code find the thread that runs a given task id. The event's interrupted flag, set from
 * outside, decides two things: whether the task is skipped before it starts, and whether it keeps
 * its interrupt record after it ends.
 */
package com.af.v4.system.common.task.consumer;

import com.af.v4.system.common.logic.service.LogicService;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.common.task.entity.Task;
import com.af.v4.system.common.task.entity.TaskHandler;
import com.af.v4.system.common.task.entity.vo.TaskResult;
import com.af.v4.system.common.task.enums.TaskStatus;
import com.af.v4.system.common.task.event.TaskEvent;
import com.af.v4.system.common.task.product.TaskProduct;
import com.af.v4.system.common.task.service.TaskService;
import com.af.v4.system.common.task.utils.LogicUtil;
import com.af.v4.system.common.task.utils.SerializationUtils;
import com.lmax.disruptor.WorkHandler;

import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 任务执行者, 每个消费线程一个
 */
@Component
@Scope("prototype")
public class TaskManageHandler implements WorkHandler<TaskEvent> {
    private static final Logger LOGGER = LoggerFactory.getLogger(TaskManageHandler.class);

    /**
     * Static and concurrent because all consumer threads share it; an entry exists only from the
     * start of onEvent until its cleanup.
     */
    public static Map<Integer, Thread> threadMap = new ConcurrentHashMap<>();     // 用于记录任务Id和执行它的线程

    @Autowired
    private LogicService logicService;
    @Autowired
    private RedisService redisService;

    @Override
    public void onEvent(TaskEvent event) {
        Task task = event.getTemplateTask();
        Integer id = task.getId();
        if (event.isInterrupted()) {
            LOGGER.info(">>>> 任务排队时已中断, 跳过: " + id);
            return;
        }
        threadMap.put(id, Thread.currentThread());
        task.setTaskStatus(TaskStatus.RUNNING.getStatus());
        save(task);
        try {
            // The parameter travels apart from the record, as Base64 Java serialization under
            // TASK-<id>-param; a missing key makes decoding throw, and the catch turns that into
            // FAIL.
            task.setParam(SerializationUtils.deserialize(redisService.get("TASK-" + id + "-param")));
            TaskHandler taskHandler = event.getTemplateTaskHandler();
            TaskResult<String> taskResult = taskHandler.run(task, taskHandler);
            LOGGER.info(">>>> 任务执行结束: " + id + ", " + taskResult.getMsg() + ": " + taskResult.getData());
            task.setTaskStatus(taskResult.getMsg().getStatus());
            if (taskResult.getMsg() == TaskStatus.SUCCESS) {
                task.setProgress(1d);
            }
        } catch (Exception e) {
            // Any exception marks the task FAIL, including a ClassCastException from a wrong
            // parameter type or an InterruptedException raised by an interrupt.
            LOGGER.error(">>>> 任务执行异常: " + id, e);
            task.setTaskStatus(TaskStatus.FAIL.getStatus());
        }
        // 已中断的任务保留中断记录
        if (!event.isInterrupted()) {
            task.setEndTime(new Timestamp(System.currentTimeMillis()));
            save(task);
        }
        threadMap.remove(id);
        TaskProduct.taskIdRinBufferSequence.remove(id);
        // Clears the thread's interrupt flag so that an interrupt aimed at this task does not hit
        // the next task run on the same pooled thread.
        Thread.interrupted();
    }

    private void save(Task task) {
        LogicUtil.run(logicService, "taskSave", String.valueOf(Task.convertToJson(task)), TaskService.isLocal(task.getTaskType()));
    }
}
