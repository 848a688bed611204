// Stand-in for the test automation agent's SDK: one step of a launcher's call.
package com.zenrano.xagent.launcher;

public class CExecutionStep
{
	private final short status;
	private final String message;

	public CExecutionStep (short status, String message)
	{
		this.status = status;
		this.message = message;
	}

	public short getStatus()
	{
		return status;
	}

	public String getMessage()
	{
		return message;
	}
}
