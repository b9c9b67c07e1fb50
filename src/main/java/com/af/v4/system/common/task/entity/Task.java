/*
 * Holds one task record and maps it to the f_-prefixed record columns used by the taskSave logic.
 * The parameter is kept out of that mapping and is filled in only just before execution.
 */
package com.af.v4.system.common.task.entity;

import java.sql.Timestamp;

import org.json.JSONObject;

/**
 * 任务信息
 */
public class Task {
    private Integer id;
    private String taskName;
    private Timestamp createTime;
    /**
     * Holds a TaskStatus.getStatus() label, not the enum name.
     */
    private String taskStatus;
    /**
     * Passed to TaskService.isLocal to choose how the record is saved.
     */
    private String taskType;
    /**
     * Class name of the TaskHandler; the tests expect sending to reject a class that is not one
     * with IllegalArgumentException.
     */
    private String taskClass;
    private String userId;
    private Timestamp endTime;
    /**
     * Fraction of work done, where 1 means finished; the consumer sets 1 on success.
     */
    private Double progress;
    /**
     * Free-form values written as f_tag1 to f_tag6.
     */
    private Object tag1, tag2, tag3, tag4, tag5, tag6;
    private Object param;           // 业务参数, 执行前从Redis缓存中取出

    public Task() {
    }

    public Task(String taskName, Timestamp createTime, String taskStatus, String taskType, String taskClass, String userId) {
        this.taskName = taskName;
        this.createTime = createTime;
        this.taskStatus = taskStatus;
        this.taskType = taskType;
        this.taskClass = taskClass;
        this.userId = userId;
    }

    /**
     * 转换为任务记录, 空值不写入
     * @param task 任务信息
     * @return 任务记录
     */
    public static JSONObject convertToJson(Task task) {
        // org.json drops a key whose value is null, so fields never set, such as endTime while the
        // task runs, are left out rather than written as null; param is never included.
        return new JSONObject().put("id", task.id).put("f_task_name", task.taskName).put("f_create_time", task.createTime)
                .put("f_task_status", task.taskStatus).put("f_task_type", task.taskType).put("f_task_class", task.taskClass)
                .put("f_user_id", task.userId).put("f_end_time", task.endTime).put("f_task_progress", task.progress)
                .put("f_tag1", task.tag1).put("f_tag2", task.tag2).put("f_tag3", task.tag3)
                .put("f_tag4", task.tag4).put("f_tag5", task.tag5).put("f_tag6", task.tag6);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTaskType() {
        return taskType;
    }

    public String getTaskClass() {
        return taskClass;
    }

    public String getUserId() {
        return userId;
    }

    public Object getParam() {
        return param;
    }

    public void setParam(Object param) {
        this.param = param;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    public void setEndTime(Timestamp endTime) {
        this.endTime = endTime;
    }

    public void setProgress(Double progress) {
        this.progress = progress;
    }

    public void setTag1(Object tag1) {
        this.tag1 = tag1;
    }

    public void setTag2(Object tag2) {
        this.tag2 = tag2;
    }

    public void setTag3(Object tag3) {
        this.tag3 = tag3;
    }

    public void setTag4(Object tag4) {
        this.tag4 = tag4;
    }

    public void setTag5(Object tag5) {
        this.tag5 = tag5;
    }

    public void setTag6(Object tag6) {
        this.tag6 = tag6;
    }
}
