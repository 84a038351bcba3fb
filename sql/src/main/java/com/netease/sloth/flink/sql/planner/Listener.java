package com.netease.sloth.flink.sql.planner;

/**
 * Told of a job's state at a point of its run.
 */
public interface Listener<T> {

    void notify(T t);
}
