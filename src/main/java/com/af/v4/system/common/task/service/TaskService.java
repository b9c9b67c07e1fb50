/*
 * Turns task JSON requests into queued tasks and reports task progress, reading per-type settings
 * from the configuration that TaskProduct loads. send stores or creates the task record through
 * logic calls, keeps the original parameter object serialized in Redis, and can create a user
 * message first. It then loads the configured handler class and publishes it to TaskProduct's ring
 * buffer. interrupt and updateProgress pass ids on to TaskProduct or to the "taskUpdateProgress"
 * logic. Each logic call runs locally or remotely according to the type's "isLocal" flag.
 */
package com.af.v4.system.common.task.service;

import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.logic.service.LogicService;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.common.task.entity.Task;
import com.af.v4.system.common.task.entity.TaskHandler;
import com.af.v4.system.common.task.entity.vo.TaskResult;
import com.af.v4.system.common.task.enums.TaskStatus;
import com.af.v4.system.common.task.product.TaskProduct;
import com.af.v4.system.common.task.utils.LogicUtil;
import com.af.v4.system.common.task.utils.SerializationUtils;

import java.io.IOException;
import java.sql.Timestamp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TaskService {
    public static final String CONFIG_NAME = "taskManagement";
    public static final String SERVICE_NAME = "af-task";

    /**
     * Not read by the methods shown, which use the static isLocal(taskType) instead.
     */
    public static boolean isLocal = true;

    private final Logger LOGGER = LoggerFactory.getLogger(TaskService.class);

    private final TaskProduct taskProduct;
    @Autowired
    private RedisService redisService;
    @Autowired
    private LogicService logicService;

    public TaskService(TaskProduct taskProduct) {
        this.taskProduct = taskProduct;
    }

    public void updateProgress(Integer id, String userId, double taskProgress, String taskType) {
        // True when config has no "taskType" section or the type's entry has no "useWebSocket"
        // key. Otherwise the configured flag is used.
        Boolean useWebSocket = !(TaskProduct.config.has("taskType") && TaskProduct.config.getJSONObject("taskType").getJSONObject(taskType).has("useWebSocket")) || TaskProduct.config.getJSONObject("taskType").getJSONObject(taskType).optBoolean("useWebSocket", false);
        // Progress outside 0..1, for example 1.5, is dropped silently and no logic call is made.
        if (taskProgress < 0d || taskProgress > 1d) {
            return;
        }

        LogicUtil.run(logicService, "taskUpdateProgress",
                String.valueOf(new JSONObject().put("id", id).put("f_user_id", userId).put("f_task_progress", taskProgress).put("useWebSocket", useWebSocket)), isLocal(taskType));
    }

    /**
     * 任务类型是否在本地执行logic
     * @param taskType 任务类型
     * @return 是否本地执行
     */
    public static boolean isLocal(String taskType) {
        // Reads config.taskType.<taskType>.isLocal. A missing key defaults to true, meaning the
        // logic runs locally.
        return TaskProduct.config.getJSONObject("taskType").getJSONObject(taskType).optBoolean("isLocal", true);
    }

    /**
     * 任务发送
     * @param data            任务数据
     * @return 任务信息
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public JSONObject send(JSONObject data) throws IOException, ClassNotFoundException {
        LOGGER.info(">>>> 任务准备执行: " + data.optString("f_task_name"));

        boolean isLocal = isLocal(data.getString("f_task_type"));
        // 参数序列化处理
        Object f_param = data.opt("f_param");
        // The raw parameter is blanked before the record is saved. It reaches the handler only
        // through the serialized Redis copy written below.
        data.put("f_param", "");

        boolean sendMessage = TaskProduct.config.getJSONObject("taskType").getJSONObject(data.getString("f_task_type")).optBoolean("sendMessage");
        // When enabled, a "progress 0" message for the requesting user is created in the
        // "af-system" service. The id of the first returned message is kept as f_tag6 so later
        // progress can refer to it.
        if (sendMessage) {
            JSONObject param = new JSONObject("""
                    {
                        "type": "task",
                        "businessType": "任务"
                    }
                    """);
            JSONObject progressJson = new JSONObject().put("taskName", data.getString("f_task_name")).put("progress", 0);
            JSONObject message = new JSONObject().put("title", data.getString("f_task_name")).put("description", "进度 0").put("messageType", "task").put("progress", progressJson);
            param.put("event", String.valueOf(message));
            param.put("userId", data.getInt("f_user_id"));

            JSONArray targetUsers = new JSONArray();
            targetUsers.put(new JSONObject().put("id", data.getInt("f_user_id")));
            param.put("targetUsers", targetUsers);

            JSONObject extraParam = new JSONObject("""
                    {
                        "path": "_/buslll任务管理",
                        "batchUpdate": true
                    }
                    """);
            param.put("extra", String.valueOf(extraParam));

            JSONObject messageRes = logicService.remoteRun("af-system", "createMessage", String.valueOf(param));
            data.put("f_tag6", messageRes.getJSONArray("data").getJSONObject(0).getString("id"));
        }

        JSONObject taskSendRes = data;
        // Falls back to 60 * 60000 = 3600000 when the type sets no TTL. The same value is stored
        // on the record and used as the Redis lifetime.
        int TTL = TaskProduct.config.getJSONObject("taskType").getJSONObject(data.getString("f_task_type")).optInt("TTL", 60 * 60000);
        if (!data.has("id")) {
            data.put("TTL", TTL);
            // 发送任务
            taskSendRes = (JSONObject) LogicUtil.run(logicService, "taskSend", data.toString(), isLocal);
            // The "taskSend" logic reports an existing task through isExist. Its response is
            // returned as is and nothing is queued.
            if (taskSendRes.getBoolean("isExist")) {
                return taskSendRes;
            }
        } else {
            // A request that already has an id is saved as it is, and the request itself serves as
            // the response for the rest of the method.
            LogicUtil.run(logicService, "taskSave", String.valueOf(data), isLocal);
        }

        int taskId = taskSendRes.optInt("id");
        // 序列化后的参数缓存到Redis
        if (!redisService.hasKey("TASK-" + taskId + "-param")) {
            redisService.set("TASK-" + taskId + "-param", SerializationUtils.serialize(f_param), TTL);
        }

        // Timestamp.valueOf expects the "yyyy-mm-dd hh:mm:ss[.f]" form. When there is no create
        // time, the current time is used.
        Timestamp f_create_time = taskSendRes.has("f_create_time") && taskSendRes.get("f_create_time") != null ? Timestamp.valueOf(taskSendRes.getString("f_create_time"))
                : new Timestamp(System.currentTimeMillis());
        Task task = new Task(taskSendRes.getString("f_task_name"), f_create_time, TaskStatus.PENDING.getStatus(), taskSendRes.getString("f_task_type"), taskSendRes.getString("f_task_class"), taskSendRes.getString("f_user_id"));
        task.setId(taskSendRes.getInt("id"));
        task.setTag1(data.opt("f_tag1"));
        task.setTag2(data.opt("f_tag2"));
        task.setTag3(data.opt("f_tag3"));
        task.setTag4(data.opt("f_tag4"));
        task.setTag5(data.opt("f_tag5"));
        task.setTag6(data.opt("f_tag6"));

        // Loaded without initialization and checked against TaskHandler before any bean lookup, so
        // a wrong class name fails with a clear message.
        Class<?> taskClass = Class.forName(task.getTaskClass(), false, TaskService.class.getClassLoader());
        if (!TaskHandler.class.isAssignableFrom(taskClass)) {
            throw new IllegalArgumentException("任务处理类必须实现TaskHandler接口: " + task.getTaskClass());
        }
        // 发送任务
        TaskResult<Task> taskTaskResult = taskProduct.publishEvent(task, (TaskHandler) SpringUtils.getBean(taskClass));
        return Task.convertToJson(taskTaskResult.getData());
    }

    /**
     * 任务中断
     *
     * @param data 任务数据
     * @return 中断结果
     */
    public TaskResult<String> interrupt(JSONObject data) {
        return taskProduct.interrupt(data.getInt("id"));
    }
}
