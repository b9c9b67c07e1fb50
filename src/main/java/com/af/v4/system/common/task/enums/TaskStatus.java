/*
 * Lists the task states, each with the Chinese label that task records store and that tests
 * compare as text.
 */
package com.af.v4.system.common.task.enums;

/**
 * 任务状态
 */
public enum TaskStatus {
    PENDING("待执行"),
    RUNNING("执行中"),
    SUCCESS("执行成功"),
    FAIL("执行失败"),
    INTERRUPT("已中断");

    private final String status;

    TaskStatus(String status) {
        this.status = status;
    }

    /**
     * @return 任务记录中的状态值
     */
    public String getStatus() {
        return status;
    }
}
