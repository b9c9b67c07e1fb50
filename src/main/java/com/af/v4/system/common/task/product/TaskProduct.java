/*
 * Builds a Disruptor ring buffer with a pool of TaskManageHandler workers at startup, sized from
 * the shared configuration loaded in init. publishEvent puts a task and its handler into the next
 * ring slot and records which sequence the task took. interrupt uses that recorded sequence to
 * find the event again, asks it to interrupt, and then either interrupts the worker thread or
 * drops the slot's gating sequence. It saves the interrupted status through the "taskSave" logic.
 * The static config and sequence map are shared with TaskService and TaskManageHandler, so init
 * must run before any publish or interrupt.
 */
package com.af.v4.system.common.task.product;

import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;
import com.af.v4.system.common.logic.service.LogicService;
import com.af.v4.system.common.task.consumer.TaskManageHandler;
import com.af.v4.system.common.task.entity.Task;
import com.af.v4.system.common.task.entity.TaskHandler;
import com.af.v4.system.common.task.entity.vo.TaskResult;
import com.af.v4.system.common.task.enums.TaskStatus;
import com.af.v4.system.common.task.event.TaskEvent;
import com.af.v4.system.common.task.service.TaskService;
import com.af.v4.system.common.task.utils.LogicUtil;
import com.lmax.disruptor.IgnoreExceptionHandler;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.Sequence;
import com.lmax.disruptor.SequenceBarrier;
import com.lmax.disruptor.WorkHandler;
import com.lmax.disruptor.WorkerPool;
import com.lmax.disruptor.YieldingWaitStrategy;
import com.lmax.disruptor.dsl.ProducerType;

import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class TaskProduct {
    private static final Logger LOGGER = LoggerFactory.getLogger(TaskProduct.class);

    private static RingBuffer<TaskEvent> ringBuffer;              // Disruptor队列
    /**
     * Holds an entry only from publish until interrupt removes it. A missing id is reported by
     * interrupt as an already finished task.
     */
    public static Map<Integer, Long> taskIdRinBufferSequence = new ConcurrentHashMap<>();    // 用于记录任务Id和ringBuffer对应的队列Sequence数

    /**
     * Disruptor's RingBuffer.create rejects sizes that are not a power of two, so the configured
     * "ringBufferSize" must be one.
     */
    public static Integer DEFAULT_BUFFER_SIZE = 1024 * 1024;
    /**
     * Static so TaskService can read the per-task-type settings without a reference to this bean;
     * it stays empty until init runs.
     */
    public static JSONObject config = new JSONObject();

    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private LiuLiConfigService liuLiConfigService;
    @Autowired
    private LogicService logicService;

    @PostConstruct
    public void init() {
        config = liuLiConfigService.get(TaskService.CONFIG_NAME);

        LOGGER.info(">>>> liuLiConfig: " + config);

        // Overwrites the static default, so the slot index logged in publishEvent uses the real
        // buffer size.
        DEFAULT_BUFFER_SIZE = config.optInt("ringBufferSize", 1024 * 1024);
        int corePoolSize = config.optInt("corePoolSize", 1);
        int maximumPoolSize = config.optInt("maximumPoolSize", 2);

        // A SynchronousQueue holds no work, so each worker runnable needs a thread of its own. One
        // consumer is created per maximumPoolSize thread to match; with the defaults that gives
        // two consumers and two threads.
        ExecutorService executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 60L, TimeUnit.SECONDS,
                new SynchronousQueue<>(), new ThreadFactory() {
            private int counter = 0;
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "TASK-" + counter++);
            }
        });
        // Each consumer comes from the Spring context. Whether they are separate instances depends
        // on the bean's scope.
        WorkHandler<TaskEvent>[] consumers = new TaskManageHandler[maximumPoolSize];
        for (int i = 0; i < consumers.length; i++) {
            consumers[i] = applicationContext.getBean(TaskManageHandler.class);
        }

        ringBuffer = RingBuffer.create(ProducerType.MULTI, TaskEvent::new, DEFAULT_BUFFER_SIZE, new YieldingWaitStrategy());    // 创建buffer
        SequenceBarrier barrier = ringBuffer.newBarrier();                              // 创建序号栅栏
        // IgnoreExceptionHandler logs a handler exception and lets the worker continue to the next
        // event.
        WorkerPool<TaskEvent> workerPool = new WorkerPool<TaskEvent>(ringBuffer, barrier, new IgnoreExceptionHandler(), consumers);   // 构建多消费者组
        // Gating on the worker sequences stops the producer from overwriting slots that a worker
        // has not yet taken.
        ringBuffer.addGatingSequences(workerPool.getWorkerSequences());
        workerPool.start(executor);
    }

    /**
     * 任务发送
     * @param task     任务信息
     * @param taskHandler  任务执行接口
     * @return 发送结果
     */
    public TaskResult<Task> publishEvent(Task task, TaskHandler taskHandler) {

        // With MULTI producers, next() waits until a slot is free, so callers block while the
        // buffer is full.
        long sequence = ringBuffer.next();      // 申请序列号,分配一个序列号
        // For example, sequence 1048577 with a buffer of 1048576 is slot 1.
        LOGGER.info(">>>> ringBuffer队列当前序列: " + sequence % DEFAULT_BUFFER_SIZE);
        LOGGER.info(">>>> ringBuffer剩余容量: " + ringBuffer.remainingCapacity());
            TaskEvent event = ringBuffer.get(sequence);
            event.setTemplateTaskHandler(taskHandler);
            event.setTemplateTask(task);
            // Recorded before publish, so once a worker can see the event, interrupt can already
            // find its slot.
            taskIdRinBufferSequence.put(task.getId(), sequence);

            ringBuffer.publish(sequence);

        return new TaskResult<>(TaskStatus.SUCCESS, task).setCode(200);
    }


    /**
     * 任务中断
     * @param id     任务Id
     * @return 中断结果
     */
    public TaskResult<String> interrupt(Integer id) {
        TaskResult<String> taskResult = new TaskResult<>(TaskStatus.SUCCESS, "");

        Long sequence = taskIdRinBufferSequence.get(id);        // 任务对应ringBuffer的sequence序列号
        // No recorded sequence is treated as a finished task, and SUCCESS is returned without
        // touching the buffer.
        if (sequence == null) {
            taskResult.setMsg(TaskStatus.SUCCESS).setData("任务已执行完成");
            return taskResult;
        } else {
            TaskEvent taskEvent = ringBuffer.get(sequence);
            TaskResult<String> taskInterrupt = taskEvent.interruptTask(id);
            // The returned taskResult is always the SUCCESS one built above. The event's own
            // result only decides whether the cleanup runs.
            if (taskInterrupt.getMsg().getStatus().equals(TaskStatus.INTERRUPT.getStatus())) {
                Thread thread = TaskManageHandler.threadMap.get(id);
                // A thread registered for the id means a worker is running the task, so it gets a
                // thread interrupt. Otherwise the slot's sequence is removed from gating.
                if (thread != null) {
                    thread.interrupt();
                } else {
                    ringBuffer.removeGatingSequence(new Sequence(sequence));
                }

                Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                Task task = new Task();
                task.setId(id);
                task.setEndTime(timestamp);
                task.setTaskStatus(TaskStatus.INTERRUPT.getStatus());
                // The saved record carries only id, end time, INTERRUPT status and progress 0.
                task.setProgress(0d);
                LogicUtil.run(logicService, "taskSave", String.valueOf(Task.convertToJson(task)), TaskService.isLocal(taskEvent.getTemplateTask().getTaskType()));

                // Both maps are cleared, so a second interrupt for the same id takes the
                // finished-task branch.
                taskIdRinBufferSequence.remove(id);
                TaskManageHandler.threadMap.remove(id);
            }
        }

        return taskResult;
    }
}
