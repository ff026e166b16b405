// Stand-in for the host platform: the running workflow step of a bill.
package kd.bos.workflow.api;

public interface AgentExecution {
    String getBusinessKey();

    String getEntityNumber();
}
