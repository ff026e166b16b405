// Stand-in for the host platform: the workflow engine. Bills register plug-ins; when a bill passes
// audit, each plug-in registered for its entity is notified.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

public class WorkflowServiceHelper {
    private static final Map<String, Set<String>> PLUGINS = new HashMap<>();

    public static void registerPlugin(String entityNumber, String pluginClass) {
        PLUGINS.computeIfAbsent(entityNumber, k -> new LinkedHashSet<>()).add(pluginClass);
    }

    public static void removePlugin(String entityNumber, String pluginClass) {
        PLUGINS.getOrDefault(entityNumber, new LinkedHashSet<>()).remove(pluginClass);
    }

    public static List<String> getPlugins(String entityNumber) {
        return new ArrayList<>(PLUGINS.getOrDefault(entityNumber, new LinkedHashSet<>()));
    }

    public static void clear() {
        PLUGINS.clear();
    }

    /** The bill passed audit: its registered plug-ins are notified. */
    public static void auditPass(String entityNumber, String billId) throws ReflectiveOperationException {
        AgentExecution execution = new AgentExecution() {
            @Override
            public String getBusinessKey() {
                return billId;
            }

            @Override
            public String getEntityNumber() {
                return entityNumber;
            }
        };
        for (String plugin : getPlugins(entityNumber)) {
            ((IWorkflowPlugin) Class.forName(plugin).getDeclaredConstructor().newInstance()).notify(execution);
        }
    }
}
