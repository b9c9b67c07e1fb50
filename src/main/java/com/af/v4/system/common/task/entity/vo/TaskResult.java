/*
 * Carries a handler's outcome: a TaskStatus as msg and a payload such as a message text; setters
 * return this so calls can be chained.
 */
package com.af.v4.system.common.task.entity.vo;

import com.af.v4.system.common.task.enums.TaskStatus;

/**
 * 任务执行结果
 */
public class TaskResult<T> {
    private TaskStatus msg;
    private T data;
    private Integer code;

    /**
     * code stays null unless setCode is called.
     */
    public TaskResult(TaskStatus msg, T data) {
        this.msg = msg;
        this.data = data;
    }

    public TaskStatus getMsg() {
        return msg;
    }

    public TaskResult<T> setMsg(TaskStatus msg) {
        this.msg = msg;
        return this;
    }

    public T getData() {
        return data;
    }

    public TaskResult<T> setData(T data) {
        this.data = data;
        return this;
    }

    public TaskResult<T> setCode(Integer code) {
        this.code = code;
        return this;
    }
}
