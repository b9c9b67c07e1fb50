/*
 * Exercises TaskService end to end in the Spring context built by TaskExample, using the example
 * handler whose parameter is a step count. Each test sends tasks, then polls the stored record
 * until it reaches an expected state. It then checks the status, the progress, or the reply of
 * send and interrupt.
 */
package com.af.v4.system.common.task;

import static com.af.v4.system.common.task.example.TaskExample.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.af.v4.system.common.logic.service.LogicService;
import com.af.v4.system.common.task.enums.TaskStatus;
import com.af.v4.system.common.task.example.TaskExample;
import com.af.v4.system.common.task.service.TaskService;

import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TaskServiceTest {
    private static final TaskService taskService = TaskExample.CONTEXT.getBean(TaskService.class);
    private static final LogicService logicService = TaskExample.CONTEXT.getBean(LogicService.class);

    /**
     * 等待任务记录满足条件, 最多10秒
     */
    private static JSONObject await(int id, Predicate<JSONObject> until) throws InterruptedException {
        // Polls every 100 ms for up to 100 rounds, about 10 seconds. It returns the last record
        // even if the condition never held, which leaves the failure to the caller's assertion.
        for (int i = 0; i < 100 && !until.test(logicService.record(id)); i++) {
            Thread.sleep(100);
        }
        return logicService.record(id);
    }

    private static Predicate<JSONObject> status(TaskStatus status) {
        // optString gives an empty string for a missing status, so the predicate is then simply
        // false.
        return record -> status.getStatus().equals(record.optString("f_task_status"));
    }

    @Test
    void sendRunsTaskWithItsParameter() throws Exception {
        int id = taskService.send(task("发送", "local", 2)).getInt("id");
        JSONObject record = await(id, status(TaskStatus.SUCCESS));
        assertEquals(TaskStatus.SUCCESS.getStatus(), record.getString("f_task_status"));
        // Two steps report 0.5 and then 1.0; success also sets progress to 1 in TaskManageHandler.
        assertEquals(1d, record.getDouble("f_task_progress"));
    }

    @Test
    void sendErrorPaths() throws Exception {
        // Parameter x fails the example handler's Integer cast, so the task ends FAIL; waiting on
        // f_end_time works because failed tasks also get an end time.
        int failed = taskService.send(task("参数错误", "local", "x")).getInt("id");
        assertTrue(status(TaskStatus.FAIL).test(await(failed, record -> record.has("f_end_time"))));

        assertThrows(IllegalArgumentException.class, () -> taskService.send(task("非任务类", "local", 1).put("f_task_class", "java.lang.String")));

        int id = taskService.send(task("重复", "local", 3)).getInt("id");
        // The same request sent while the first has not finished returns the existing id with
        // isExist true instead of creating a new task.
        JSONObject duplicate = taskService.send(task("重复", "local", 3));
        assertTrue(duplicate.getBoolean("isExist"));
        assertEquals(id, duplicate.getInt("id"));

        // 带id重发, 使用Redis中缓存的参数再次执行
        String endTime = await(id, status(TaskStatus.SUCCESS)).getString("f_end_time");
        // A null parameter with an existing id reruns the task with the 3 cached in Redis; a
        // changed f_end_time shows the second run has finished.
        taskService.send(task("重复", "local", null).put("id", id));
        JSONObject record = await(id, r -> !endTime.equals(r.getString("f_end_time")));
        assertEquals(TaskStatus.SUCCESS.getStatus(), record.getString("f_task_status"));
    }

    @Test
    void interruptStopsRunningAndQueuedTasks() throws Exception {
        int running = taskService.send(task("执行中断", "local", 10)).getInt("id");
        int busy = taskService.send(task("占用", "local", 10)).getInt("id");
        // Sent third, so it is expected to wait in the queue while the first two occupy the
        // consumers.
        JSONObject queued = taskService.send(task("排队中断", "local", 10));
        await(running, status(TaskStatus.RUNNING));
        await(busy, status(TaskStatus.RUNNING));

        taskService.interrupt(queued);
        taskService.interrupt(new JSONObject().put("id", running));
        // A task that succeeds after the interrupts shows the interrupted consumer is free again.
        int next = taskService.send(task("下一个", "local", 1)).getInt("id");
        assertTrue(status(TaskStatus.SUCCESS).test(await(next, status(TaskStatus.SUCCESS))));
        await(busy, status(TaskStatus.SUCCESS));
        for (int id : new int[]{running, queued.getInt("id")}) {
            JSONObject record = logicService.record(id);
            assertEquals(TaskStatus.INTERRUPT.getStatus(), record.getString("f_task_status"));
            assertEquals(0d, record.getDouble("f_task_progress"));
        }
        assertEquals("任务已执行完成", taskService.interrupt(new JSONObject().put("id", busy)).getData());
    }

    @Test
    void updateProgressKeepsRangeAndTypeSetting() throws Exception {
        int id = taskService.send(task("进度", "local", 1)).getInt("id");
        await(id, status(TaskStatus.SUCCESS));
        taskService.updateProgress(id, "1", 0.5, "local");
        // 1.5 is out of range and is expected to leave the stored 0.5 unchanged.
        taskService.updateProgress(id, "1", 1.5, "local");
        JSONObject record = logicService.record(id);
        assertEquals(0.5, record.getDouble("f_task_progress"));
        assertFalse(record.getBoolean("useWebSocket"));
    }
}
