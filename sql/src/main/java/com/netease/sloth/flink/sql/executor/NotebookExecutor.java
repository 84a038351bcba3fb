/*
 * Runs a prepared notebook job and surfaces any failure as an exception.
 */
package com.netease.sloth.flink.sql.executor;

/**
 * notebook执行器
 */
public interface NotebookExecutor {


  void execute()throws Exception;

}
