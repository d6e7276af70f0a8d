package com.liferay.tools.patching.agent;

/**
 * System property names and keys shared by the patching agent.
 */
public class AgentConstants {

	/**
	 * Options optionally provided when launching the Patching Agent.
	 */
	public static final String PATCHING_TOOL_AGENT_JVM_OPTS = "patching.tool.agent.jvm.opts";

	/**
	 * Properties optionally provided when launching the Patching Agent.
	 */
	public static final String PATCHING_TOOL_AGENT_PROPERTIES = "patching.tool.agent.properties";

	/**
	 * Key of the patching tool version.
	 */
	public static final String PATCHING_TOOL_VERSION_KEY = "Patching-Tool-Version";

}
