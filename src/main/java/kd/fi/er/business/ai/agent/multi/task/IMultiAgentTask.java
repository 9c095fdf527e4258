package kd.fi.er.business.ai.agent.multi.task;

/**
 * 多 agent 协作任务
 */
public interface IMultiAgentTask {

    /** 执行任务。 */
    void startProcess();
}
